package kairos.dashboard.view;

import java.util.List;

/** Log activity summarised for the dashboard. */
public record ActivitySummary(List<CategoryCount> byCategory,
                              List<GuardStat> guardSummary,
                              Latency latency) {
}
