package kairos.pipeline;

import kairos.trace.ActivityCategory;

/**
 * One pipeline stage. Steps run in {@link #order()} order each cycle.
 */
public interface PipelineStep {

    /** Execution order within a cycle (lower runs first). */
    int order();

    /** Stable step name used in {@code pipeline.step.<name>.*} events. */
    String name();

    /** Activity category the step's lifecycle events are recorded under. */
    ActivityCategory category();

    /** Executes the step for the given cycle. Failures are isolated by {@link PipelineJob}. */
    void run(CycleContext context);
}
