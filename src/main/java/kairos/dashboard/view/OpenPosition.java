/*
 * Currently open position for the Overview tab: side, USD size, entry and stop-loss prices, and
 * unrealised P&L in sats.
 */
package kairos.dashboard.view;

import java.math.BigDecimal;

public record OpenPosition(String side,
                           BigDecimal quantityUsd,
                           BigDecimal entryPrice,
                           BigDecimal stopLoss,
                           Long unrealisedPnlSats) {
}
