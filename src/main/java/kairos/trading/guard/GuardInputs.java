package kairos.trading.guard;

import java.math.BigDecimal;

/** Everything {@link RiskGuard} checks before an order may reach the exchange. */
public record GuardInputs(
        boolean tradingEnabled,
        long balanceSats,
        long minReserveSats,
        int openPositions,
        int maxOpenPositions,
        int sizeUsd,
        int maxPositionUsd,
        int leverage,
        int leverageCeiling,
        BigDecimal stopPrice) {
}
