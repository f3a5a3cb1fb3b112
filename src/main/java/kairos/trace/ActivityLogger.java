/*
 * Single entry point for writing activity-log rows. Each public method assembles an ActivityEvent
 * with a fixed status and passes it to record(), which inserts it into the repository. For TRADE
 * entries, record() also publishes an ActivityRecorded application event. Success, warning and
 * skipped entries pass their detail map through the redactor. Failure entries carry only a message
 * and an error string. timed() wraps an operation in started, completed and failed entries with
 * the elapsed milliseconds.
 */
package kairos.trace;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/** Writes entries to the activity log. */
@Service
public class ActivityLogger {

    private final ActivityLogRepository repository;
    private final SecretRedactor redactor;
    private final ApplicationEventPublisher publisher;

    public ActivityLogger(ActivityLogRepository repository, SecretRedactor redactor,
                          ApplicationEventPublisher publisher) {
        this.repository = repository;
        this.redactor = redactor;
        this.publisher = publisher;
    }

    public void logSuccess(ActivityCategory category, String event, String message, Map<String, Object> detail) {
        record(ActivityEvent.builder(category, event)
                .status(ActivityStatus.SUCCESS)
                .message(message)
                .detail(redactor.redact(detail))
                .build());
    }

    public void logWarning(ActivityCategory category, String event, String message, Map<String, Object> detail) {
        record(ActivityEvent.builder(category, event)
                .status(ActivityStatus.WARNING)
                .message(message)
                .detail(redactor.redact(detail))
                .build());
    }

    public void logSkipped(ActivityCategory category, String event, String message, Map<String, Object> detail) {
        record(ActivityEvent.builder(category, event)
                .status(ActivityStatus.SKIPPED)
                .message(message)
                .detail(redactor.redact(detail))
                .build());
    }

    /**
     * No detail map here, and the error text is stored as given without going through the
     * redactor.
     */
    public void logFailure(ActivityCategory category, String event, String message, String error) {
        record(ActivityEvent.builder(category, event)
                .status(ActivityStatus.FAILURE)
                .message(message)
                .error(error)
                .build());
    }

    /**
     * Records a started lifecycle event, runs the operation, then records a completed
     * (success) or failed event carrying the elapsed duration; failures are rethrown so
     * callers still see errors.
     */
    public <T> T timed(ActivityCategory category, String event, Supplier<T> operation) {
        // The started row is written before the clock starts, so its insert time is not counted in
        // durationMs.
        logSuccess(category, event + ".started", null, null);
        long startNanos = System.nanoTime();
        try {
            T result = operation.get();
            // This insert is inside the try, so a RuntimeException it throws is handled by the
            // catch below, which writes a .failed row too.
            recordTimed(category, event + ".completed", ActivityStatus.SUCCESS, elapsedMillis(startNanos), null);
            return result;
        } catch (RuntimeException ex) {
            recordTimed(category, event + ".failed", ActivityStatus.FAILURE, elapsedMillis(startNanos), describe(ex));
            // Rethrown unchanged after logging, which is why PipelineJob still sees failures that
            // happen outside its per-step catch.
            throw ex;
        }
    }

    /**
     * Adapter for void operations that yields null so the generic overload can be reused.
     */
    public void timed(ActivityCategory category, String event, Runnable operation) {
        timed(category, event, () -> {
            operation.run();
            return null;
        });
    }

    private void recordTimed(ActivityCategory category, String event, ActivityStatus status, int durationMs,
                             String error) {
        record(ActivityEvent.builder(category, event).status(status).durationMs(durationMs).error(error).build());
    }

    private void record(ActivityEvent event) {
        // The insert happens first; if it throws, nothing is published and the exception reaches
        // the caller.
        repository.insert(event);
        if (event.category() == ActivityCategory.TRADE) {
            // Trade activities are additionally published as application events.
            try {
                // Any RuntimeException from a listener is swallowed, so a trade row that is
                // already inserted stays recorded.
                publisher.publishEvent(new ActivityRecorded(event.category(), event.event(), event.status()));
            } catch (RuntimeException ignored) {
                // publishing is best-effort
            }
        }
    }

    private static int elapsedMillis(long startNanos) {
        // Truncates to whole milliseconds, for example 2,500,000 ns gives 2.
        return (int) ((System.nanoTime() - startNanos) / 1_000_000);
    }

    private static String describe(Throwable t) {
        // A null message becomes the text "null", for example "IllegalStateException: null".
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }
}
