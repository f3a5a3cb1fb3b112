package kairos.trace;

import java.time.Instant;

/** Read-side criteria for activity-log queries. */
public record ActivityQuery(
        Instant from,
        Instant to,
        String category,
        String event,
        String status,
        String entityType,
        Long entityId,
        Integer limit) {

    public static final int DEFAULT_LIMIT = 100;
    public static final int MAX_LIMIT = 500;

    /** Returns the effective result limit, defaulted and capped. */
    public int effectiveLimit() {
        if (limit == null || limit <= 0) {
            return DEFAULT_LIMIT;
        }
        return Math.min(limit, MAX_LIMIT);
    }
}
