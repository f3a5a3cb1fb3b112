/*
 * Serves a text/event-stream endpoint at /dashboard/events. Each request is answered with the
 * emitter that the broadcaster's register call returns, and events reach the client through that
 * emitter.
 */
package kairos.dashboard.sse;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
public class SseController {

    private final TradeEventBroadcaster broadcaster;

    public SseController(TradeEventBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @GetMapping(value = "/dashboard/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter events() {
        return broadcaster.register();
    }
}
