/*
 * Exposes two admin HTTP endpoints: one triggers a configuration reload and turns its result into
 * a 200 or 422 JSON body, the other builds an activity query from optional request parameters and
 * returns the matching entries with their count. Timestamp parameters are parsed as ISO-8601
 * instants. A malformed timestamp raises DateTimeParseException, which the local handler turns
 * into a 400 with a fixed message. The controller keeps no state beyond its two injected
 * collaborators.
 */
package kairos.admin;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import kairos.config.ConfigReloadService;
import kairos.config.ReloadResult;
import kairos.trace.ActivityEntry;
import kairos.trace.ActivityLogRepository;
import kairos.trace.ActivityQuery;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Administration endpoints: source configuration reload and activity log queries.
 */
@RestController
@RequestMapping("/admin")
public class AdminController {

    private final ActivityLogRepository repository;
    private final ConfigReloadService configReloadService;

    public AdminController(ActivityLogRepository repository, ConfigReloadService configReloadService) {
        this.repository = repository;
        this.configReloadService = configReloadService;
    }

    /** Reload the source configuration; an invalid one is rejected with 422 and the active one stays unchanged. */
    @PostMapping("/reload-sources")
    public ResponseEntity<Map<String, Object>> reloadSources() {
        ReloadResult result = configReloadService.reload();
        // On success the body reports the per-type source counts and the reload time; otherwise it
        // reports the rejection reason.
        if (result.success()) {
            return ResponseEntity.ok(Map.of(
                    "status", "reloaded",
                    "sources", Map.of("rss", result.rssCount(), "html", result.htmlCount()),
                    "reloadedAt", Instant.now().toString()));
        }
        // Map.of throws NullPointerException on a null value, so a missing reason is replaced with
        // a default text.
        return ResponseEntity.unprocessableEntity().body(Map.of(
                "status", "rejected",
                "reason", result.reason() == null ? "invalid configuration" : result.reason(),
                "activeUnchanged", true));
    }

    /** Query the activity log with optional filters. */
    @GetMapping("/activity")
    public ActivityResponse activity(
            @RequestParam(required = false) String from,
            @RequestParam(required = false) String to,
            @RequestParam(required = false) String category,
            @RequestParam(required = false) String event,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String entityType,
            @RequestParam(required = false) Long entityId,
            @RequestParam(required = false) Integer limit) {
        // Absent parameters reach the query as null, and limit is passed exactly as given.
        ActivityQuery query = new ActivityQuery(parseInstant(from), parseInstant(to),
                category, event, status, entityType, entityId, limit);
        List<ActivityEntry> entries = repository.query(query);
        // The count is the size of the returned list, so three entries give a count of 3.
        return new ActivityResponse(entries, entries.size());
    }

    /** A malformed timestamp filter is a client error (400). */
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(DateTimeParseException.class)
    public String badTimestamp(DateTimeParseException ex) {
        // On a REST controller this string is written as the response body under the 400 status.
        return "Invalid timestamp; expected UTC ISO-8601 (e.g. 2026-06-29T19:00:00Z)";
    }

    private static Instant parseInstant(String value) {
        // A null value stays null instead of failing, while any non-null text that Instant.parse
        // rejects throws DateTimeParseException, which badTimestamp handles.
        return value == null ? null : Instant.parse(value);
    }

    public record ActivityResponse(List<ActivityEntry> entries, int count) {
    }
}
