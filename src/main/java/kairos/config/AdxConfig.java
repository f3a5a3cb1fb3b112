package kairos.config;

/**
 * {@code adx} configuration block: the ADX regime classifier's settings.
 * When absent, every field resolves to {@link #defaults()}.
 *
 * @param period                  ADX smoothing period.
 * @param trendingThreshold       ADX value at or above which the market is classed
 *                                as trending.
 * @param rangingThreshold        ADX value at or below which the market is classed
 *                                as ranging.
 * @param intradayLookbackHours   Intraday ADX lookback window in hours.
 * @param intradayStaleAfterHours Age in hours after which an intraday snapshot is
 *                                treated as stale.
 * @param scalpFilterEnabled      Master switch for the regime filter on scalp entries;
 *                                off by default.
 */
public record AdxConfig(
        Integer period,
        Double trendingThreshold,
        Double rangingThreshold,
        Integer intradayLookbackHours,
        Integer intradayStaleAfterHours,
        Boolean scalpFilterEnabled
) {
    /**
     * Between the two thresholds neither class applies: with 20 and 25, an ADX of 22 is neither
     * trending nor ranging. Staleness after 3 hours sits well inside the 48-hour lookback.
     */
    public static AdxConfig defaults() {
        return new AdxConfig(14, 25.0, 20.0, 48, 3, false);
    }

    /**
     * Each null field is filled on its own, so a block that sets only period keeps the other five
     * defaults.
     */
    public AdxConfig orDefaults() {
        AdxConfig d = defaults();
        return new AdxConfig(
                period == null ? d.period() : period,
                trendingThreshold == null ? d.trendingThreshold() : trendingThreshold,
                rangingThreshold == null ? d.rangingThreshold() : rangingThreshold,
                intradayLookbackHours == null ? d.intradayLookbackHours() : intradayLookbackHours,
                intradayStaleAfterHours == null ? d.intradayStaleAfterHours() : intradayStaleAfterHours,
                scalpFilterEnabled == null ? d.scalpFilterEnabled() : scalpFilterEnabled
        );
    }
}
