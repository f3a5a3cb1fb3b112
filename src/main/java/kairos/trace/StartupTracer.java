/*
 * Writes one SYSTEM success entry, "app.started", once Spring Boot publishes its ready event.
 */
package kairos.trace;

import java.util.Map;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/** Emits the "application started" activity once the context is ready. */
@Component
public class StartupTracer {

    private final ActivityLogger activityLogger;

    public StartupTracer(ActivityLogger activityLogger) {
        this.activityLogger = activityLogger;
    }

    /**
     * ApplicationReadyEvent fires after startup completes. The detail map carries a fixed
     * iteration label, which goes through the redactor like any success detail.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        activityLogger.logSuccess(ActivityCategory.SYSTEM,
                "app.started",
                "Kairos started",
                Map.of("iteration", "001-foundation-activity-tracing"));
    }
}
