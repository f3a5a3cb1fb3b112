/*
 * Average and maximum latency in milliseconds over count measured entries.
 */
package kairos.dashboard.view;

public record Latency(double avgMs, long maxMs, int count) {
}
