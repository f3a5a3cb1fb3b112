package kairos.config;

/**
 * Thresholds for the RSI pipeline. Null fields fall back to
 * {@link #defaults()}.
 *
 * @param period             RSI indicator period in candles.
 * @param dailyOversold      Daily-RSI level at or below which the asset is flagged oversold.
 * @param dailyOverbought    Daily-RSI level at or above which the asset is flagged overbought.
 * @param longerOversold     RSI oversold threshold on the longer timeframes.
 * @param longerOverbought   RSI overbought threshold on the longer timeframes.
 * @param zoneOversold       RSI level marking an oversold zone.
 * @param zoneOverbought     RSI level marking an overbought zone.
 * @param divergenceLookback Number of candles scanned when checking for RSI divergence from price.
 * @param vetoEnabled        When true, an opposing RSI reading can veto a trade signal.
 */
public record RsiConfig(
        Integer period,
        Integer dailyOversold,
        Integer dailyOverbought,
        Integer longerOversold,
        Integer longerOverbought,
        Integer zoneOversold,
        Integer zoneOverbought,
        Integer divergenceLookback,
        Boolean vetoEnabled
) {
    public static RsiConfig defaults() {
        // The daily levels 18/82 and the longer-timeframe levels 15/85 are stricter than the 30/70
        // zone bands, so a flag needs a deeper extreme than a zone. Period and divergence lookback
        // are both 14 candles.
        return new RsiConfig(14, 18, 82, 15, 85, 30, 70, 14, true);
    }

    public RsiConfig orDefaults() {
        // Each null field falls back on its own, so overriding only dailyOversold leaves
        // dailyOverbought at 82.
        RsiConfig d = defaults();
        return new RsiConfig(
                period == null ? d.period() : period,
                dailyOversold == null ? d.dailyOversold() : dailyOversold,
                dailyOverbought == null ? d.dailyOverbought() : dailyOverbought,
                longerOversold == null ? d.longerOversold() : longerOversold,
                longerOverbought == null ? d.longerOverbought() : longerOverbought,
                zoneOversold == null ? d.zoneOversold() : zoneOversold,
                zoneOverbought == null ? d.zoneOverbought() : zoneOverbought,
                divergenceLookback == null ? d.divergenceLookback() : divergenceLookback,
                vetoEnabled == null ? d.vetoEnabled() : vetoEnabled
        );
    }
}
