/*
 * Runs every registered PipelineStep once per cycle in ascending order(), triggered by a cron
 * schedule or a direct runCycle() call. A non-blocking lock lets only one cycle run at a time.
 * Each cycle is wrapped in a timed activity, and every step gets its own completed or failed
 * entry. A failing step is logged and the loop moves on to the next step, so one bad step does not
 * stop the rest.
 */
package kairos.pipeline;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Drives the ordered pipeline cycle over all registered steps. */
@Component
public class PipelineJob {

    /**
     * Base event name: ActivityLogger.timed appends ".started", ".completed" or ".failed" to it.
     */
    static final String CYCLE_EVENT = "pipeline.run";

    private final ActivityLogger activityLogger;
    private final List<PipelineStep> steps;
    private final ReentrantLock runLock = new ReentrantLock();

    public PipelineJob(ActivityLogger activityLogger, List<PipelineStep> steps) {
        this.activityLogger = activityLogger;
        // Sorted once at construction, so later changes to order() values are not seen. Stream
        // sorting is stable, so steps with equal order keep their injected order.
        this.steps = steps.stream().sorted(Comparator.comparingInt(PipelineStep::order)).toList();
    }

    /**
     * The cron expression comes from the kairos.schedule.pipeline-cron property and is evaluated
     * in UTC.
     */
    @Scheduled(cron = "${kairos.schedule.pipeline-cron}", zone = "UTC")
    public void runScheduledCycle() {
        runCycle();
    }

    /** Runs one full cycle; overlapping triggers are skipped, not queued. */
    public void runCycle() {
        // tryLock returns at once instead of waiting, so a trigger that arrives mid-cycle writes a
        // SKIPPED entry and is dropped.
        if (!runLock.tryLock()) {
            activityLogger.logSkipped(ActivityCategory.SCHEDULING, "pipeline.run.skipped_overlap",
                    "Previous pipeline run still in progress", null);
            return;
        }
        try {
            // executeCycle returns void, so the method reference binds to the Runnable overload of
            // timed.
            activityLogger.timed(ActivityCategory.SCHEDULING, CYCLE_EVENT, this::executeCycle);
        } finally {
            // The unlock sits in finally so the lock is released even when timed rethrows;
            // otherwise every later cycle would be skipped.
            runLock.unlock();
        }
    }

    protected void executeCycle() {
        // One context per cycle, stamped with the cycle start and shared by all steps in sequence.
        CycleContext context = new CycleContext(Instant.now());
        for (PipelineStep step : steps) {
            runStep(step, context);
        }
    }

    private void runStep(PipelineStep step, CycleContext context) {
        // For example, a step named "prices" produces "pipeline.step.prices.completed" or
        // "pipeline.step.prices.failed".
        String event = "pipeline.step." + step.name();
        long startNanos = System.nanoTime();
        try {
            step.run(context);
            activityLogger.logSuccess(step.category(), event + ".completed", null,
                    Map.of("durationMs", elapsedMillis(startNanos)));
        } catch (RuntimeException ex) {
            activityLogger.logFailure(step.category(), event + ".failed",
                    "Pipeline step '" + step.name() + "' failed",
                    ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    private static int elapsedMillis(long startNanos) {
        // Integer division truncates, so 1,999,999 ns elapsed gives 1 ms.
        return (int) ((System.nanoTime() - startNanos) / 1_000_000);
    }
}
