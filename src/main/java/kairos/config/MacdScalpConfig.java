package kairos.config;

/**
 * {@code scalp.macd} configuration block: the MACD scalp rail's settings.
 * When absent, every field resolves to {@link #defaults()}, which ships
 * with {@code enabled: false}.
 *
 * @param enabled                   Master switch of the MACD scalp rail.
 * @param fastPeriod                MACD fast-EMA span.
 * @param slowPeriod                MACD slow-EMA span.
 * @param signalPeriod              MACD signal-EMA span.
 * @param zeroFilter                Trade crossovers only on the side of zero
 *                                  the line is on.
 * @param marginSats                Margin per scalp trade in sats.
 * @param leverage                  Scalp leverage.
 * @param stopLossPct               Stop-loss fraction (default 0.005 = 0.5%).
 * @param takeProfitPct             Take-profit fraction (default 0.008 = 0.8%).
 * @param maxOpenPositions          Cap on open MACD scalp positions.
 */
public record MacdScalpConfig(
        Boolean enabled,
        Integer fastPeriod,
        Integer slowPeriod,
        Integer signalPeriod,
        Boolean zeroFilter,
        Long marginSats,
        Integer leverage,
        Double stopLossPct,
        Double takeProfitPct,
        Integer maxOpenPositions
) {
    /**
     * A take-profit of 0.008 over a stop-loss of 0.005 is a 1.6 reward-to-risk ratio. zeroFilter
     * defaults on, and at most one position may be open.
     */
    public static MacdScalpConfig defaults() {
        // Ships disabled.
        return new MacdScalpConfig(false, 12, 26, 9, true,
                3000L, 2, 0.005, 0.008, 1);
    }

    /**
     * A present block that omits enabled resolves to false, just like an absent block. The rail
     * therefore runs only when enabled is explicitly true, and the other fields fall back one by
     * one.
     */
    public MacdScalpConfig orDefaults() {
        MacdScalpConfig d = defaults();
        return new MacdScalpConfig(
                enabled == null ? d.enabled() : enabled,
                fastPeriod == null ? d.fastPeriod() : fastPeriod,
                slowPeriod == null ? d.slowPeriod() : slowPeriod,
                signalPeriod == null ? d.signalPeriod() : signalPeriod,
                zeroFilter == null ? d.zeroFilter() : zeroFilter,
                marginSats == null ? d.marginSats() : marginSats,
                leverage == null ? d.leverage() : leverage,
                stopLossPct == null ? d.stopLossPct() : stopLossPct,
                takeProfitPct == null ? d.takeProfitPct() : takeProfitPct,
                maxOpenPositions == null ? d.maxOpenPositions() : maxOpenPositions
        );
    }
}
