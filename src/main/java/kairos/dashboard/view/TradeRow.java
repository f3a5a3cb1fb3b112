package kairos.dashboard.view;

import java.math.BigDecimal;
import java.time.Instant;

/** One row of the trade history table (Trades tab). */
public record TradeRow(String side,
                       BigDecimal quantityUsd,
                       int leverage,
                       Long marginSats,
                       BigDecimal liquidationPrice,
                       BigDecimal entryPrice,
                       BigDecimal stopLoss,
                       BigDecimal takeProfit,
                       BigDecimal exitPrice,
                       Long pnlSats,
                       Long openingFeeSats,
                       Long closingFeeSats,
                       String closeReason,
                       String status,
                       Instant openedAt,
                       Instant closedAt) {
}
