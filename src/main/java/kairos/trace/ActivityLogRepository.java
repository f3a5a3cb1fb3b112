/*
 * Stores activity events as rows and reads them back as entries. `insert` turns the event's
 * category and status into their codes and writes the detail map as JSON text, which the SQL casts
 * to jsonb. `query` starts from a fixed SELECT and adds one AND clause per non-null filter,
 * binding every value by name. It then maps each row back, parsing the detail text into a map
 * again. The shared ObjectMapper does both conversions, with DETAIL as the read target.
 */
package kairos.trace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Writes and queries the {@code activity_log} table. */
@Repository
public class ActivityLogRepository {

    /**
     * The anonymous subclass keeps the full generic type at runtime, so `readValue` yields a
     * string-keyed map without unchecked casts.
     */
    private static final TypeReference<Map<String, Object>> DETAIL = new TypeReference<>() { };

    private final NamedParameterJdbcTemplate jdbc;
    private final ObjectMapper objectMapper;

    public ActivityLogRepository(NamedParameterJdbcTemplate jdbc, ObjectMapper objectMapper) {
        this.jdbc = jdbc;
        this.objectMapper = objectMapper;
    }

    /** Inserts one row; category and status are stored as their codes, detail as jsonb. */
    public void insert(ActivityEvent e) {
        // Status and detail may be null and are bound as SQL NULL. Category is dereferenced
        // directly, so an event without one throws before any SQL runs.
        MapSqlParameterSource p = new MapSqlParameterSource()
                .addValue("category", e.category().code())
                .addValue("event", e.event())
                .addValue("status", e.status() == null ? null : e.status().code())
                .addValue("entityType", e.entityType())
                .addValue("entityId", e.entityId())
                .addValue("source", e.source())
                .addValue("message", e.message())
                .addValue("detail", e.detail() == null ? null : toJson(e.detail()))
                .addValue("durationMs", e.durationMs())
                .addValue("error", e.error());
        // Neither id nor occurred_at is supplied, so both are left to the database. `query`
        // depends on them for its ordering.
        jdbc.update("""
                INSERT INTO activity_log (category, event, status, entity_type, entity_id, source, message,
                    detail, duration_ms, error)
                VALUES (:category, :event, :status, :entityType, :entityId, :source, :message,
                    CAST(:detail AS jsonb), :durationMs, :error)
                """, p);
    }

    /** Rows matching every non-null filter, newest first, at most {@code effectiveLimit()}. */
    public List<ActivityEntry> query(ActivityQuery q) {
        // `WHERE TRUE` lets each filter append `AND ...` the same way, and keeps the statement
        // valid when no filter applies.
        StringBuilder sql = new StringBuilder("""
                SELECT id, occurred_at, category, event, status, entity_type, entity_id, source, message,
                    detail::text AS detail, duration_ms, error
                FROM activity_log WHERE TRUE""");
        // The limit is bound up front because the closing ORDER BY clause always uses it.
        MapSqlParameterSource p = new MapSqlParameterSource("limit", q.effectiveLimit());
        // Instants become SQL timestamps for binding. Both bounds are inclusive, so a row exactly
        // at `from` or `to` is returned.
        filter(sql, p, "occurred_at >=", "from", q.from() == null ? null : Timestamp.from(q.from()));
        filter(sql, p, "occurred_at <=", "to", q.to() == null ? null : Timestamp.from(q.to()));
        filter(sql, p, "category =", "category", q.category());
        filter(sql, p, "event =", "event", q.event());
        filter(sql, p, "status =", "status", q.status());
        filter(sql, p, "entity_type =", "entityType", q.entityType());
        filter(sql, p, "entity_id =", "entityId", q.entityId());
        // `id DESC` orders rows that share an occurred_at value, so the newest-first order stays
        // the same from one call to the next.
        sql.append(" ORDER BY occurred_at DESC, id DESC LIMIT :limit");
        // entity_id and duration_ms are read with `getObject` and cast, so a NULL column stays
        // null instead of becoming the 0 that `getLong` or `getInt` would return. Detail was
        // selected as text and is parsed here.
        return jdbc.query(sql.toString(), p, (rs, n) -> new ActivityEntry(
                rs.getLong("id"),
                rs.getTimestamp("occurred_at").toInstant(),
                rs.getString("category"),
                rs.getString("event"),
                rs.getString("status"),
                rs.getString("entity_type"),
                (Long) rs.getObject("entity_id"),
                rs.getString("source"),
                rs.getString("message"),
                fromJson(rs.getString("detail")),
                (Integer) rs.getObject("duration_ms"),
                rs.getString("error")));
    }

    /** Adds {@code AND <condition> :name} with the value bound, when the value is present. */
    private static void filter(StringBuilder sql, MapSqlParameterSource p, String condition, String name,
                               Object value) {
        // For example, category "config" appends ` AND category = :category` and binds "config". A
        // null value adds nothing, so that filter is skipped.
        if (value != null) {
            sql.append(" AND ").append(condition).append(" :").append(name);
            p.addValue(name, value);
        }
    }

    /**
     * A serialisation failure becomes unchecked, so `insert` fails with IllegalStateException and
     * writes no row.
     */
    private String toJson(Map<String, Object> detail) {
        try {
            return objectMapper.writeValueAsString(detail);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Activity detail is not serializable", e);
        }
    }

    /**
     * A NULL detail column gives a null map. Text that does not parse makes the whole `query` call
     * fail.
     */
    private Map<String, Object> fromJson(String json) {
        try {
            return json == null ? null : objectMapper.readValue(json, DETAIL);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Stored activity detail is not JSON", e);
        }
    }
}
