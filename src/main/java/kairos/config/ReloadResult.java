package kairos.config;

/**
 * Outcome of a reload attempt. On {@code success=false} the active
 * configuration is unchanged; the reason string is sanitized (the
 * validation message or the exception type only, never file content).
 */
public record ReloadResult(boolean success, String reason, int rssCount, int htmlCount) {

    public static ReloadResult success(SourcesConfig sources) {
        return new ReloadResult(true, null, sources.rssCount(), sources.htmlCount());
    }

    public static ReloadResult failure(String reason) {
        // Counts are zero on failure, the same as a success with no sources, so check success
        // rather than the counts.
        return new ReloadResult(false, reason, 0, 0);
    }
}
