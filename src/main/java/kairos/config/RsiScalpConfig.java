package kairos.config;

/**
 * {@code scalp.rsi} configuration block: the RSI scalp rail's settings.
 * When absent, every field resolves to {@link #defaults()}, which ships
 * with {@code enabled: false}.
 *
 * @param enabled           Master switch of the RSI scalp rail.
 * @param period            RSI period.
 * @param oversold          Long-entry threshold.
 * @param overbought        Short-entry threshold.
 * @param exitRsi           RSI recovery level that closes a position.
 * @param marginSats        Margin per scalp trade in sats.
 * @param leverage          Scalp leverage.
 * @param stopLossPct       Stop-loss fraction (default 0.004 = 0.4%).
 * @param takeProfitPct     Take-profit fraction (default 0.006 = 0.6%).
 * @param maxOpenPositions  Cap on open RSI scalp positions.
 */
public record RsiScalpConfig(
        Boolean enabled,
        Integer period,
        Integer oversold,
        Integer overbought,
        Integer exitRsi,
        Long marginSats,
        Integer leverage,
        Double stopLossPct,
        Double takeProfitPct,
        Integer maxOpenPositions
) {
    /**
     * A take-profit of 0.006 over a stop-loss of 0.004 gives a 1.5 reward-to-risk ratio. The exit
     * level of 50 sits midway between the entry levels of 30 and 70. Margin of 3000 sats at
     * leverage 2 matches the MACD rail.
     */
    public static RsiScalpConfig defaults() {
        // Ships disabled.
        return new RsiScalpConfig(false, 14, 30, 70, 50,
                3000L, 2, 0.004, 0.006, 1);
    }

    public RsiScalpConfig orDefaults() {
        // A present block without enabled resolves to false, like an absent block, so the rail
        // runs only on an explicit true.
        RsiScalpConfig d = defaults();
        return new RsiScalpConfig(
                enabled == null ? d.enabled() : enabled,
                period == null ? d.period() : period,
                oversold == null ? d.oversold() : oversold,
                overbought == null ? d.overbought() : overbought,
                exitRsi == null ? d.exitRsi() : exitRsi,
                marginSats == null ? d.marginSats() : marginSats,
                leverage == null ? d.leverage() : leverage,
                stopLossPct == null ? d.stopLossPct() : stopLossPct,
                takeProfitPct == null ? d.takeProfitPct() : takeProfitPct,
                maxOpenPositions == null ? d.maxOpenPositions() : maxOpenPositions
        );
    }
}
