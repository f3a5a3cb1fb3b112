/*
 * Builds the activity summary from three aggregate queries over activity_log that share one
 * trailing window on occurred_at: row counts per category, guard outcomes, and duration
 * statistics. Each query runs on its own, and the three results are combined into one
 * ActivitySummary.
 */
package kairos.dashboard.read;

import java.util.List;

import kairos.dashboard.view.ActivitySummary;
import kairos.dashboard.view.CategoryCount;
import kairos.dashboard.view.GuardStat;
import kairos.dashboard.view.Latency;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Activity log summary over the trailing window: counts by category, guard
 * outcomes, and duration stats.
 */
@Repository
public class ActivitySummaryReader {

  private final NamedParameterJdbcTemplate jdbc;

  public ActivitySummaryReader(NamedParameterJdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  public ActivitySummary read(int windowHours) {
    // The int is promoted to double before multiplying, so 24 hours becomes 86400.0 seconds with
    // no int overflow; all three queries reuse this one parameter source.
    var since = new MapSqlParameterSource("secs", windowHours * 3600.0);

    List<CategoryCount> byCategory = jdbc.query("""
        SELECT category, count(*) AS n FROM activity_log
        WHERE occurred_at > now() - make_interval(secs => :secs)
        GROUP BY category ORDER BY n DESC
        """, since, (rs, i) -> new CategoryCount(rs.getString("category"), rs.getInt("n")));

    // Guard events whose detail has no failedCheck key are counted as 'passed', and the rest are
    // grouped by the name of the failed check.
    List<GuardStat> guardSummary = jdbc.query("""
        SELECT COALESCE(detail->>'failedCheck', 'passed') AS outcome, count(*) AS n
        FROM activity_log
        WHERE event = 'guard.evaluated'
          AND occurred_at > now() - make_interval(secs => :secs)
        GROUP BY outcome ORDER BY n DESC
        """, since, (rs, i) -> new GuardStat(rs.getString("outcome"), rs.getInt("n")));

    // An aggregate with no GROUP BY returns one row even when nothing matches, so get(0) finds a
    // row: avg and max then fall back to 0 and n is 0. The average is rounded to two decimals, so
    // 12.3456 gives round(1234.56) = 1235, which becomes 12.35.
    Latency latency = jdbc.query("""
        SELECT COALESCE(avg(duration_ms), 0) AS avg_ms, COALESCE(max(duration_ms), 0) AS max_ms,
            count(duration_ms) AS n
        FROM activity_log
        WHERE duration_ms IS NOT NULL AND occurred_at > now() - make_interval(secs => :secs)
        """, since, (rs, i) -> new Latency(
        Math.round(rs.getDouble("avg_ms") * 100.0) / 100.0, rs.getLong("max_ms"), rs.getInt("n"))).get(0);

    return new ActivitySummary(byCategory, guardSummary, latency);
  }
}
