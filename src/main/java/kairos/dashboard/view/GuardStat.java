/*
 * Count of log entries for one guard outcome, for the guard summary.
 */
package kairos.dashboard.view;

public record GuardStat(String outcome, int count) {
}
