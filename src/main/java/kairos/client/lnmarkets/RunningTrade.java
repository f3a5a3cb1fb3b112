package kairos.client.lnmarkets;

import java.math.BigDecimal;

/** A running isolated futures trade. */
public record RunningTrade(String id, String side, int quantityUsd, int leverage,
                           long marginSats, BigDecimal entryPrice, BigDecimal stopLoss,
                           BigDecimal takeProfit, long unrealizedPnlSats, long openingFeeSats,
                           BigDecimal liquidationPrice) {
}
