package kairos.dashboard.sse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kairos.trace.ActivityRecorded;

import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Keeps the open event-stream emitters and sends each recorded trade activity to all of them. */
@Component
public class TradeEventBroadcaster {

    private final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();

    /** A new emitter, kept until it completes, times out or fails. */
    public SseEmitter register() {
        SseEmitter emitter = new SseEmitter(0L);
        emitters.add(emitter);
        emitter.onCompletion(() -> emitters.remove(emitter));
        emitter.onTimeout(() -> emitters.remove(emitter));
        emitter.onError(e -> emitters.remove(emitter));
        return emitter;
    }

    /** Ends every stream when the service stops, so an open dashboard does not hold up the shutdown. */
    @EventListener(ContextClosedEvent.class)
    public void completeAll() {
        emitters.forEach(SseEmitter::complete);
    }

    @EventListener
    public void onActivity(ActivityRecorded activity) {
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(SseEmitter.event().name("trade").data(activity));
            } catch (IOException | IllegalStateException e) {
                emitters.remove(emitter);
            }
        }
    }
}
