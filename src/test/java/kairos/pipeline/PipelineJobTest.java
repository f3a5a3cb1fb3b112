package kairos.pipeline;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kairos.IntegrationTest;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The pipeline cycle: steps in order, a failing step isolated, an overlapping run skipped. */
class PipelineJobTest extends IntegrationTest {

    @Autowired
    private ActivityLogger activityLogger;

    private final List<String> ran = new CopyOnWriteArrayList<>();

    @BeforeEach
    void clean() {
        truncate("activity_log");
    }

    @Test
    void runsEveryStepInOrderAndIsolatesAFailingOne() {
        PipelineJob job = new PipelineJob(activityLogger, List.of(
                step(30, "third", c -> { }),
                step(10, "first", c -> { }),
                step(20, "second", c -> {
                    throw new IllegalStateException("feed down");
                })));

        job.runCycle();

        assertThat(ran).containsExactly("first", "second", "third");
        assertThat(events()).containsExactly(
                "pipeline.run.started",
                "pipeline.step.first.completed",
                "pipeline.step.second.failed",
                "pipeline.step.third.completed",
                "pipeline.run.completed");
        assertThat(jdbc.queryForObject("SELECT error FROM activity_log WHERE event = 'pipeline.step.second.failed'",
                String.class)).isEqualTo("IllegalStateException: feed down");
        assertThat(jdbc.queryForObject("SELECT category FROM activity_log WHERE event = 'pipeline.step.first.completed'",
                String.class)).isEqualTo("signal");
    }

    @Test
    void anOverlappingRunIsSkippedNotQueued() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        PipelineJob job = new PipelineJob(activityLogger, List.of(step(1, "slow", c -> {
            entered.countDown();
            await(release);
        })));

        CompletableFuture<Void> first = CompletableFuture.runAsync(job::runCycle);
        assertThat(entered.await(10, TimeUnit.SECONDS)).isTrue();
        job.runCycle();
        release.countDown();
        first.get(10, TimeUnit.SECONDS);

        assertThat(ran).containsExactly("slow");
        assertThat(events()).contains("pipeline.run.skipped_overlap").containsOnlyOnce("pipeline.run.started");
    }

    private List<String> events() {
        return jdbc.queryForList("SELECT event FROM activity_log ORDER BY id", String.class);
    }

    private PipelineStep step(int order, String name, Consumer<CycleContext> body) {
        return new PipelineStep() {
            public int order() {
                return order;
            }

            public String name() {
                return name;
            }

            public ActivityCategory category() {
                return ActivityCategory.SIGNAL;
            }

            public void run(CycleContext context) {
                ran.add(name);
                body.accept(context);
            }
        };
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
