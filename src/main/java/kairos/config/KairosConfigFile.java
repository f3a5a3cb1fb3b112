package kairos.config;

/**
 * Parsed representation of the kairos-config.yml file.
 */
public record KairosConfigFile(SourcesConfig sources,
                               TradingConfig trading,
                               ScoringConfig scoring,
                               CompositeConfig composite,
                               RsiConfig rsi,
                               MempoolConfig mempool,
                               MacdConfig macd,
                               ScalpConfig scalp,
                               AgentConfig agent,
                               AdxConfig adx) {
}
