package kairos.performance.snapshot;

import java.sql.Date;
import java.time.Duration;
import java.time.LocalDate;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Per-day activity counts over the activity log.
 * All counts are UTC days, matching the UTC-keyed portfolio table.
 *
 * <p>The closed count covers both {@code trade.closed} and
 * {@code trade.reconciled}; stop-loss and take-profit counts come from
 * reconciliations only.
 */
@Repository
public class ActivityCountReader {

    private final NamedParameterJdbcTemplate jdbc;

    public ActivityCountReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public int opened(LocalDate date) {
        // The predicates are fixed literals joined into the SQL. Only the date is bound as a
        // parameter.
        return countForDay(date, "event = 'trade.opened'");
    }

    public int closed(LocalDate date) {
        // A reconciled trade is counted here and may also be counted in the stop-loss or
        // take-profit figures.
        return countForDay(date, "event IN ('trade.closed', 'trade.reconciled')");
    }

    public int stopLosses(LocalDate date) {
        return countForDay(date, "event = 'trade.reconciled' AND detail->>'reason' = 'stop_loss'");
    }

    public int takeProfits(LocalDate date) {
        return countForDay(date, "event = 'trade.reconciled' AND detail->>'reason' = 'take_profit'");
    }

    /**
     * Sum of funding paid, in sats, recorded in the activity log within the
     * given window before now.
     */
    public long fundingSince(Duration window) {
        Long n = jdbc.queryForObject(
                """
                SELECT COALESCE(SUM((detail->>'fundingPaidSats')::bigint), 0) FROM activity_log
                WHERE event = 'funding.paid' AND occurred_at > now() - make_interval(secs => :secs)
                """,
                new MapSqlParameterSource("secs", (double) window.toSeconds()),
                Long.class);
        return n == null ? 0 : n;
    }

    private int countForDay(LocalDate date, String predicate) {
        Integer n = jdbc.queryForObject(
                "SELECT count(*) FROM activity_log WHERE (occurred_at AT TIME ZONE 'UTC')::date = :date AND " + predicate,
                new MapSqlParameterSource("date", Date.valueOf(date)),
                Integer.class);
        return n == null ? 0 : n;
    }
}
