/*
 * Exposes four read-only GET endpoints under /performance; each writes a trace entry and then
 * returns the PerformanceService result unchanged. The daily, weekly and monthly views take a
 * count with defaults of 30, 12 and 6, and metrics takes none.
 */
package kairos.performance.report;

import java.util.List;
import java.util.Map;

import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Portfolio performance report, read-only. Every call is traced as a success.
 */
@RestController
@RequestMapping("/performance")
public class PerformanceController {

    private final PerformanceService service;
    private final ActivityLogger activityLogger;

    public PerformanceController(PerformanceService service, ActivityLogger activityLogger) {
        this.service = service;
        this.activityLogger = activityLogger;
    }

    @GetMapping("/daily")
    public List<DailyEntry> daily(@RequestParam(defaultValue = "30") int days) {
        // The trace is written before the service runs, so a request whose service call throws
        // still leaves a success entry behind.
        trace("daily", Map.of("days", days));
        return service.daily(days);
    }

    @GetMapping("/weekly")
    public List<WeeklySummary> weekly(@RequestParam(defaultValue = "12") int weeks) {
        trace("weekly", Map.of("weeks", weeks));
        return service.weekly(weeks);
    }

    @GetMapping("/monthly")
    public List<MonthlySummary> monthly(@RequestParam(defaultValue = "6") int months) {
        trace("monthly", Map.of("months", months));
        return service.monthly(months);
    }

    @GetMapping("/metrics")
    public PerformanceMetrics metrics() {
        trace("metrics", Map.of());
        return service.metrics();
    }

    /**
     * All views log under the same category and event name and differ only in the message text and
     * the parameter map.
     */
    private void trace(String view, Map<String, Object> detail) {
        activityLogger.logSuccess(ActivityCategory.PLATFORM, "performance.report", "Report " + view, detail);
    }
}
