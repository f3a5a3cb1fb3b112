/*
 * Decides whether an order may be opened and records every decision. `evaluate` asks
 * `firstFailedCheck` for the first refusing check and logs the inputs through ActivityLogger, as a
 * success when all checks pass and as a warning otherwise. It returns the same outcome as a
 * GuardResult. The checks run in a fixed order, so only the first failure is ever reported.
 */
package kairos.trading.guard;

import java.util.LinkedHashMap;
import java.util.Map;

import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.stereotype.Component;

/**
 * The gate every open passes: refuses on the first failed check and logs each evaluation as
 * {@code guard.evaluated}, with the failed check under {@code failedCheck}.
 */
@Component
public class RiskGuard {

    private final ActivityLogger activityLogger;

    public RiskGuard(ActivityLogger activityLogger) {
        this.activityLogger = activityLogger;
    }

    /**
     * The detail always holds size, leverage, balance and open-position count; failedCheck is
     * added only on refusal. A pass returns passed=true with a null failedCheck.
     */
    public GuardResult evaluate(GuardInputs in) {
        String failed = firstFailedCheck(in);
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("sizeUsd", in.sizeUsd());
        detail.put("leverage", in.leverage());
        detail.put("balanceSats", in.balanceSats());
        detail.put("openPositions", in.openPositions());
        if (failed == null) {
            activityLogger.logSuccess(ActivityCategory.RISK_GUARD, "guard.evaluated", "Guard passed", detail);
        } else {
            detail.put("failedCheck", failed);
            activityLogger.logWarning(ActivityCategory.RISK_GUARD, "guard.evaluated",
                    "Guard refused: " + failed, detail);
        }
        return new GuardResult(failed == null, failed);
    }

    /**
     * Order decides which name is reported; with trading off and no stop, the result is
     * "tradingEnabled". At equal values, leverage and size pass but open positions and balance
     * refuse. For example, a balance of 1000 sats against a reserve of 1000 returns "minReserve".
     */
    private static String firstFailedCheck(GuardInputs in) {
        if (!in.tradingEnabled()) {
            return "tradingEnabled";
        }
        if (in.stopPrice() == null) {
            return "stopPresent";
        }
        if (in.leverage() > in.leverageCeiling()) {
            return "leverageCeiling";
        }
        if (in.openPositions() >= in.maxOpenPositions()) {
            return "maxOpenPositions";
        }
        if (in.sizeUsd() > in.maxPositionUsd()) {
            return "maxPositionUsd";
        }
        if (in.balanceSats() <= in.minReserveSats()) {
            return "minReserve";
        }
        // Null means every check passed.
        return null;
    }
}
