package kairos.client.lnmarkets;

import java.math.BigDecimal;

/**
 * A market isolated trade to open. {@code stopLoss} is mandatory; {@link LnMarketsClient#open} refuses
 * an order without one.
 */
public record OpenOrder(String side, int quantityUsd, int leverage,
                        BigDecimal stopLoss, BigDecimal takeProfit) {
}
