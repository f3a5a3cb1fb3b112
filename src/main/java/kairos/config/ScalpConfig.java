package kairos.config;

/**
 * {@code scalp} configuration block: the RSI and MACD scalp rails. A missing
 * nested block resolves to its own defaults, in which both rails are
 * disabled; each nested block gates its rail via its own {@code enabled}
 * field.
 */
public record ScalpConfig(RsiScalpConfig rsi, MacdScalpConfig macd) {

    public static ScalpConfig defaults() {
        return new ScalpConfig(RsiScalpConfig.defaults(), MacdScalpConfig.defaults());
    }

    public ScalpConfig orDefaults() {
        // Both paths pass through orDefaults, so a present nested block with nulls is completed
        // too, not just an absent one.
        return new ScalpConfig(
                (rsi == null ? RsiScalpConfig.defaults() : rsi).orDefaults(),
                (macd == null ? MacdScalpConfig.defaults() : macd).orDefaults()
        );
    }
}
