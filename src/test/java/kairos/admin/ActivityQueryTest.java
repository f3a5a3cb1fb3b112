/*
 * Exercises `GET /admin/activity` over HTTP against three rows written through ActivityLogger
 * before each test. Some columns are then changed in SQL so that the entity and time filters have
 * something to match. The tests compare the returned messages in order, inspect the detail map,
 * and check that bad timestamps are rejected.
 */
package kairos.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import kairos.IntegrationTest;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** GET /admin/activity over rows written through ActivityLogger: filters, order, limit, bad timestamps. */
class ActivityQueryTest extends IntegrationTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ActivityLogger activityLogger;

    @BeforeEach
    void logSomeActivity() {
        // Truncating first leaves exactly the three rows below, and restarting identity makes
        // their ids follow write order.
        truncate("activity_log");
        activityLogger.logSuccess(ActivityCategory.CONFIG, "config.reload.succeeded", "first", Map.of("rss", 1));
        activityLogger.logFailure(ActivityCategory.CONFIG, "config.reload.failed", "second", "bad file");
        // The "apiKey" key matches the secret pattern, so its value should not come back.
        activityLogger.logSuccess(ActivityCategory.TRADE, "agent.decision", "third",
                Map.of("agent", "a1", "apiKey", "sk-123"));
        // Gives the third row an entity, so the entityType and entityId filters have a match (and
        // entityId=8 has none).
        jdbc.update("UPDATE activity_log SET entity_type = 'trade', entity_id = 7 WHERE message = 'third'");
        // Moves the first row to an earlier fixed instant. The from/to boundary used below lies
        // between it and the moment the other two rows are written.
        jdbc.update("UPDATE activity_log SET occurred_at = '2026-01-01T00:00:00Z' WHERE message = 'first'");
    }

    @Test
    void filtersApplyTogetherAndRowsComeNewestFirst() {
        // Newest first: third, second, then first, now the oldest after its timestamp was moved.
        assertThat(messages("")).containsExactly("third", "second", "first");
        assertThat(messages("?category=config")).containsExactly("second", "first");
        assertThat(messages("?category=config&status=failure")).containsExactly("second");
        assertThat(messages("?event=agent.decision&entityType=trade&entityId=7")).containsExactly("third");
        assertThat(messages("?entityId=8")).isEmpty();
        // `from` keeps rows at or after the boundary, so first is dropped; `to` keeps only first.
        assertThat(messages("?from=2026-06-01T00:00:00Z")).containsExactly("third", "second");
        assertThat(messages("?to=2026-06-01T00:00:00Z")).containsExactly("first");
        assertThat(messages("?limit=2")).containsExactly("third", "second");
    }

    @Test
    @SuppressWarnings("unchecked")
    void detailComesBackAsJsonWithSecretsMasked() {
        // Detail comes back as parsed JSON, so it arrives as a map rather than as text.
        Map<String, Object> detail = (Map<String, Object>) entries("?event=agent.decision").get(0).get("detail");

        assertThat(detail).containsEntry("agent", "a1").doesNotContainValue("sk-123");
    }

    @Test
    void malformedTimestampIs400() {
        // "yesterday" is not a timestamp, and the second value has no offset or zone, so it cannot
        // be read as an instant.
        for (String bad : List.of("?from=yesterday", "?to=2026-06-29T19:00:00")) {
            ResponseEntity<String> response = rest.getForEntity("/admin/activity" + bad, String.class);
            assertThat(response.getStatusCode()).as(bad).isEqualTo(HttpStatus.BAD_REQUEST);
        }
    }

    private List<String> messages(String query) {
        return entries(query).stream().map(e -> (String) e.get("message")).toList();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> entries(String query) {
        // The endpoint's JSON object holds the rows under "entries", each one as a map.
        return (List<Map<String, Object>>) rest.getForObject("/admin/activity" + query, Map.class).get("entries");
    }
}
