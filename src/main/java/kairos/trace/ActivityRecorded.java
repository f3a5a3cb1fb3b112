package kairos.trace;

/** Application event published after a trade activity is recorded. */
public record ActivityRecorded(ActivityCategory category, String event, ActivityStatus status) {
}
