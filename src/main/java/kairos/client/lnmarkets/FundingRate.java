package kairos.client.lnmarkets;

import java.math.BigDecimal;
import java.time.Instant;

/** Latest funding rate for the perpetual and the time it was read. */
public record FundingRate(BigDecimal rate, Instant at) {
}
