package kairos.dashboard.view;

/** Number of log entries in one category. */
public record CategoryCount(String category, int count) {
}
