package kairos.client.lnmarkets;

import java.math.BigDecimal;

/** A closed trade with its exit price, realized P&amp;L and closing fee in sats. */
public record ClosedTrade(String id, BigDecimal exitPrice, long pnlSats, long closingFeeSats) {
}
