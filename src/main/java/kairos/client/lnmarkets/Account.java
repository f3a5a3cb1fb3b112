package kairos.client.lnmarkets;

/** Bitcoin-native account balance, in sats. */
public record Account(long balanceSats, long marginAvailableSats) {
}
