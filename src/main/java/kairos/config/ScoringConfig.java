package kairos.config;

/**
 * Model and batching parameters for Claude scoring. A blank model or a
 * non-positive size falls back to {@link #defaults()}.
 */
public record ScoringConfig(
        String model,
        int batchSize,
        int truncateWords
) {
    public static ScoringConfig defaults() {
        return new ScoringConfig("claude-sonnet-4-6", 10, 500);
    }

    public ScoringConfig orDefaults() {
        ScoringConfig d = defaults();
        // The sizes are primitive ints, so an omitted key typically arrives as 0. Zero or a
        // negative value falls back; for example, batchSize 0 becomes 10.
        return new ScoringConfig(
                model == null || model.isBlank() ? d.model() : model,
                batchSize <= 0 ? d.batchSize() : batchSize,
                truncateWords <= 0 ? d.truncateWords() : truncateWords
        );
    }
}
