package kairos.trace;

import java.time.Instant;
import java.util.Map;

/** Read-side projection of one activity-log row. */
public record ActivityEntry(
        long id,
        Instant occurredAt,
        String category,
        String event,
        String status,
        String entityType,
        Long entityId,
        String source,
        String message,
        Map<String, Object> detail,
        Integer durationMs,
        String error) {
}
