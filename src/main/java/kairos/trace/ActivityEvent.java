/*
 * Immutable description of one activity to be written, built through a fluent Builder. The builder
 * takes category and event up front as required fields. Every other field is optional and stays
 * null unless its setter is called. build() copies the builder's current field values into a new
 * record.
 */
package kairos.trace;

import java.util.Map;

/** Write-side value describing one recorded activity. */
public record ActivityEvent(
        ActivityCategory category,
        String event,
        ActivityStatus status,
        String entityType,
        Long entityId,
        String source,
        String message,
        Map<String, Object> detail,
        Integer durationMs,
        String error) {

    public static Builder builder(ActivityCategory category, String event) {
        return new Builder(category, event);
    }

    /**
     * Mutable and not synchronized, so one builder belongs to one thread while it is being filled.
     */
    public static final class Builder {

        private final ActivityCategory category;
        private final String event;
        private ActivityStatus status;
        private String entityType;
        private Long entityId;
        private String source;
        private String message;
        private Map<String, Object> detail;
        private Integer durationMs;
        private String error;

        private Builder(ActivityCategory category, String event) {
            this.category = category;
            this.event = event;
        }

        public Builder status(ActivityStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Type and id are set together so an entry never gets one without the other through this
         * builder; passing null clears both.
         */
        public Builder entity(String type, Long id) {
            this.entityType = type;
            this.entityId = id;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Stores the map reference exactly as given, so changing that map afterwards also changes
         * what the built record sees.
         */
        public Builder detail(Map<String, Object> detail) {
            this.detail = detail;
            return this;
        }

        public Builder durationMs(Integer durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder error(String error) {
            this.error = error;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns a separate record reflecting the setters
         * applied so far.
         */
        public ActivityEvent build() {
            return new ActivityEvent(category, event, status, entityType, entityId, source, message,
                    detail, durationMs, error);
        }
    }
}
