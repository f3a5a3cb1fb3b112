package kairos.config;

/**
 * Execution rails: whether and where trading runs, position sizing, exits
 * and the short rail. Configured leverage above 5 is rejected on reload.
 *
 * @param enabled             Master rail switch.
 * @param testnet             When true, orders route to the test environment.
 * @param leverage            Leverage applied to positions.
 * @param maxPositionUsd      USD ceiling on a single position.
 * @param maxOpenPositions    Maximum simultaneous open positions.
 * @param minPositionUsd      USD floor for a single position.
 * @param closeThreshold      Composite-score magnitude below which an open position is closed.
 * @param stopLossPct         Price move fraction that triggers a stop-loss exit.
 * @param takeProfitPct       Price gain fraction at which the position is closed for profit.
 * @param trailingTriggerPct  Unrealized gain fraction at which the trailing stop activates.
 * @param trailingDistancePct Distance behind the price peak that the trailing stop follows.
 * @param minReserveSats      Sats that must remain unallocated as reserve.
 * @param shortsEnabled       Short rail switch.
 * @param shortEntryThreshold Composite score below which a short may open.
 * @param regimeMomentumCeiling Momentum ceiling for opening shorts.
 * @param shortFundingGate    Funding-rate gate for opening shorts.
 * @param shortMaxPositionUsd USD ceiling on a single short position.
 * @param shortStopLossPct    Stop-loss fraction for shorts.
 * @param shortTakeProfitPct  Take-profit fraction for shorts.
 */
public record TradingConfig(
        boolean enabled,
        boolean testnet,
        int leverage,
        int maxPositionUsd,
        int maxOpenPositions,
        Integer minPositionUsd,
        Double closeThreshold,
        Double stopLossPct,
        Double takeProfitPct,
        Double trailingTriggerPct,
        Double trailingDistancePct,
        Long minReserveSats,
        Boolean shortsEnabled,
        Double shortEntryThreshold,
        Double regimeMomentumCeiling,
        Double shortFundingGate,
        Integer shortMaxPositionUsd,
        Double shortStopLossPct,
        Double shortTakeProfitPct
) {
    /** Hard leverage ceiling. */
    public static final int LEVERAGE_CEILING = 5;

    /** Conservative in-code fallback: trading disabled, testnet on, shorts off. */
    public static TradingConfig safeDefaults() {
        // Stops and targets are fractions: 0.08 is 8% and 0.25 is 25%. The trailing stop activates
        // at a 10% gain and follows 5% behind the peak. Shorts are off by default and use tighter
        // 5% and 15% exits with a 25 USD ceiling. Leverage 2 stays below the ceiling of 5.
        return new TradingConfig(false, true, 2, 50, 1, 10, 0.1, 0.08, 0.25, 0.1, 0.05, 10_000L,
                false, -0.55, 0.0, 0.0, 25, 0.05, 0.15);
    }

    /** Primitive fields are kept as parsed; null boxed fields fall back to
        {@link #safeDefaults()}. */
    public TradingConfig orDefaults() {
        // The five primitive fields have no null state, so whatever the parse gave is kept. A
        // trading block that omits testnet or leverage typically yields false or 0 rather than the
        // fallback values true and 2.
        TradingConfig d = safeDefaults();
        return new TradingConfig(
                enabled, testnet, leverage, maxPositionUsd, maxOpenPositions,
                minPositionUsd != null ? minPositionUsd : d.minPositionUsd(),
                closeThreshold != null ? closeThreshold : d.closeThreshold(),
                stopLossPct != null ? stopLossPct : d.stopLossPct(),
                takeProfitPct != null ? takeProfitPct : d.takeProfitPct(),
                trailingTriggerPct != null ? trailingTriggerPct : d.trailingTriggerPct(),
                trailingDistancePct != null ? trailingDistancePct : d.trailingDistancePct(),
                minReserveSats != null ? minReserveSats : d.minReserveSats(),
                shortsEnabled != null ? shortsEnabled : d.shortsEnabled(),
                shortEntryThreshold != null ? shortEntryThreshold : d.shortEntryThreshold(),
                regimeMomentumCeiling != null ? regimeMomentumCeiling : d.regimeMomentumCeiling(),
                shortFundingGate != null ? shortFundingGate : d.shortFundingGate(),
                shortMaxPositionUsd != null ? shortMaxPositionUsd : d.shortMaxPositionUsd(),
                shortStopLossPct != null ? shortStopLossPct : d.shortStopLossPct(),
                shortTakeProfitPct != null ? shortTakeProfitPct : d.shortTakeProfitPct()
        );
    }
}
