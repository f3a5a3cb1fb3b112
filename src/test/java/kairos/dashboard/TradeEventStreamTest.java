/*
 * Opens the dashboard's event stream with the JDK HTTP client and collects its "data:" lines on a
 * background thread into a queue. It sends trade probes until one comes through, so the stream is
 * known to be connected. Then it logs a non-trade event and two trade events and checks that the
 * next two lines, after leftover probes, are exactly those two trade events in order. The
 * connection is cancelled and its body closed at the end.
 */
package kairos.dashboard;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/** GET /dashboard/events stays open and pushes one event per trade activity, none for other categories. */
class TradeEventStreamTest extends DashboardTest {

    @LocalServerPort
    int port;

    @Autowired
    ActivityLogger activityLogger;

    /**
     * Filled by the reader thread and drained by the test thread, so it must be a thread-safe
     * queue.
     */
    private final BlockingQueue<String> data = new LinkedBlockingQueue<>();

    @Test
    void streamPushesEachTradeActivityOnceAndNothingElse() throws Exception {
        // Asynchronous, because the stream stays open and a blocking send would never return.
        CompletableFuture<HttpResponse<InputStream>> response = HttpClient.newHttpClient().sendAsync(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/dashboard/events")).build(),
                BodyHandlers.ofInputStream());
        // A separate task reads the body line by line until the stream closes; only SSE data lines
        // go to the queue.
        response.thenAcceptAsync(r -> new BufferedReader(new InputStreamReader(r.body(), StandardCharsets.UTF_8))
                .lines().filter(line -> line.startsWith("data:")).forEach(data::add));
        try {
            // Connected once a probe logged after the emitter registered comes through.
            String probe = null;
            // Up to 50 probes, each waiting 200 ms, about ten seconds in all, because there is no
            // other sign of when the server registered the emitter; probes sent before then are
            // never pushed.
            for (int i = 0; i < 50 && probe == null; i++) {
                activityLogger.logSuccess(ActivityCategory.TRADE, "stream.probe", null, null);
                probe = data.poll(200, TimeUnit.MILLISECONDS);
            }
            assertThat(probe).as("stream connected").isNotNull();

            // A platform event is logged first; if it were pushed, it would be the next line read.
            activityLogger.logSuccess(ActivityCategory.PLATFORM, "not.a.trade", "Other", Map.of());
            activityLogger.logSuccess(ActivityCategory.TRADE, "agent.decision", "Decision", Map.of("action", "hold"));
            activityLogger.logSuccess(ActivityCategory.TRADE, "stream.end", null, null);

            // Events arrive in order: a pushed non-trade or a repeated decision would come next.
            assertThat(nextAfterProbes()).contains("\"category\":\"TRADE\"", "\"event\":\"agent.decision\"");
            assertThat(nextAfterProbes()).contains("\"event\":\"stream.end\"");
        } finally {
            // Cancelling and closing the body ends the reader task and the open connection.
            response.cancel(true);
            // join would throw if the future failed or was cancelled before completing, so the
            // body is closed only after a normal completion.
            if (response.isDone() && !response.isCompletedExceptionally()) {
                response.join().body().close();
            }
        }
    }

    /**
     * Later probes may still be in the queue, so they are skipped; each poll waits up to ten
     * seconds, and a null means nothing arrived.
     */
    private String nextAfterProbes() throws InterruptedException {
        String line;
        do {
            line = data.poll(10, TimeUnit.SECONDS);
        } while (line != null && line.contains("\"event\":\"stream.probe\""));
        assertThat(line).as("next event within 10 s").isNotNull();
        return line;
    }
}
