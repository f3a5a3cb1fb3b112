package kairos.config;

/**
 * {@code macd} configuration block. When absent, every field resolves to
 * {@link #defaults()}.
 *
 * @param fastPeriod          EMA span of the MACD fast line.
 * @param slowPeriod          EMA span of the MACD slow line.
 * @param signalPeriod        EMA span of the signal line.
 * @param earlyReversalWeight weight for a first histogram-sign flip.
 * @param continuationWeight  weight when the histogram stayed on its side.
 * @param dailyWeight         daily-scale histogram weight.
 * @param weeklyWeight        weekly-scale histogram weight.
 * @param monthlyWeight       monthly-scale histogram weight.
 * @param divergenceLookback  candle lookback for the divergence check.
 */
public record MacdConfig(
        Integer fastPeriod,
        Integer slowPeriod,
        Integer signalPeriod,
        Double earlyReversalWeight,
        Double continuationWeight,
        Double dailyWeight,
        Double weeklyWeight,
        Double monthlyWeight,
        Integer divergenceLookback
) {
    public static MacdConfig defaults() {
        // 12/26/9 are the conventional MACD spans. A first sign flip weighs 3.0, three times a
        // continuation, and the weights rise with the timeframe: daily 1.0, weekly 1.5, monthly
        // 2.0.
        return new MacdConfig(12, 26, 9, 3.0, 1.0, 1.0, 1.5, 2.0, 30);
    }

    // Null fields fall back to their in-code defaults.
    public MacdConfig orDefaults() {
        // Fields fall back one by one, so a block that overrides only fastPeriod still gets
        // slowPeriod 26 and signalPeriod 9.
        MacdConfig d = defaults();
        return new MacdConfig(
                fastPeriod == null ? d.fastPeriod() : fastPeriod,
                slowPeriod == null ? d.slowPeriod() : slowPeriod,
                signalPeriod == null ? d.signalPeriod() : signalPeriod,
                earlyReversalWeight == null ? d.earlyReversalWeight() : earlyReversalWeight,
                continuationWeight == null ? d.continuationWeight() : continuationWeight,
                dailyWeight == null ? d.dailyWeight() : dailyWeight,
                weeklyWeight == null ? d.weeklyWeight() : weeklyWeight,
                monthlyWeight == null ? d.monthlyWeight() : monthlyWeight,
                divergenceLookback == null ? d.divergenceLookback() : divergenceLookback
        );
    }
}
