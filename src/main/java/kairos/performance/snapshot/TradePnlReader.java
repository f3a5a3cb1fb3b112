package kairos.performance.snapshot;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads PnL, fee and win-count aggregates for closed rows in {@code trades}.
 */
@Repository
public class TradePnlReader {

    private final NamedParameterJdbcTemplate jdbc;

    public TradePnlReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Sum of pnl_sats for closed trades whose {@code closed_at > now() - window}. */
    public long sumClosedSince(Duration window) {
        // The window is measured from the database's now(), not the JVM clock, and the bound is
        // strict. toSeconds drops sub-second parts, and the value is passed as a double for
        // make_interval's secs argument.
        Long n = jdbc.queryForObject("""
                SELECT COALESCE(SUM(pnl_sats), 0) FROM trades
                WHERE status = 'closed' AND closed_at > now() - make_interval(secs => :secs)
                """,
            new MapSqlParameterSource("secs", (double) window.toSeconds()), Long.class);
        // COALESCE makes an empty match return 0, so null is not expected here.
        return n == null ? 0 : n;
    }

    /** All-time realised PnL in sats across closed trades. */
    public long sumClosedAllTime() {
        Long n = jdbc.getJdbcTemplate().queryForObject(
            "SELECT COALESCE(SUM(pnl_sats), 0) FROM trades WHERE status = 'closed'", Long.class);
        return n == null ? 0 : n;
    }

    /** Total closed trades all-time. */
    public int closedCount() {
        Integer n = jdbc.getJdbcTemplate().queryForObject(
            "SELECT count(*) FROM trades WHERE status = 'closed'", Integer.class);
        return n == null ? 0 : n;
    }

    /** Closed trades with pnl_sats > 0. */
    public int profitableCount() {
        // Break-even trades (pnl_sats = 0) and trades with null pnl_sats are not counted as
        // profitable.
        Integer n = jdbc.getJdbcTemplate().queryForObject(
            "SELECT count(*) FROM trades WHERE status = 'closed' AND pnl_sats > 0", Integer.class);
        return n == null ? 0 : n;
    }

    /** Per-day sum of (opening_fee + closing_fee) for trades closed since {@code since}. */
    public Map<LocalDate, Long> feesByCloseDate(LocalDate since) {
        // Only days that have closed trades get a key, so callers must treat a missing date as
        // zero fees. The UTC date of closed_at decides which day a trade belongs to, matching the
        // UTC-keyed snapshots whatever the session time zone, and since is inclusive.
        Map<LocalDate, Long> out = new HashMap<>();
        jdbc.query("""
                SELECT (closed_at AT TIME ZONE 'UTC')::date AS d,
                    COALESCE(SUM(COALESCE(opening_fee_sats, 0) + COALESCE(closing_fee_sats, 0)), 0) AS fees
                FROM trades WHERE status = 'closed' AND closed_at IS NOT NULL
                    AND (closed_at AT TIME ZONE 'UTC')::date >= :since
                GROUP BY 1
                """,
            new MapSqlParameterSource("since", since),
            (RowCallbackHandler) rs -> out.put(rs.getObject("d", LocalDate.class), rs.getLong("fees")));
        return out;
    }

    /** All-time fees paid (opening + closing) across closed trades, in sats. */
    public long feesAllTime() {
        Long n = jdbc.getJdbcTemplate().queryForObject(
            "SELECT COALESCE(SUM(COALESCE(opening_fee_sats, 0) + COALESCE(closing_fee_sats, 0)), 0) " +
                "FROM trades WHERE status = 'closed'", Long.class);
        return n == null ? 0 : n;
    }

    /** Per-month win/total counts for trades closed since {@code since}. Map value: {@code [wins, total]}. */
    public Map<LocalDate, int[]> winCountsByMonth(LocalDate since) {
        // Keys are the first day of each UTC month. If since falls mid-month, that month counts only
        // trades from since onward. Trades with zero or null PnL add to total but not to wins.
        // Months without closed trades are absent.
        Map<LocalDate, int[]> out = new HashMap<>();
        jdbc.query("""
                SELECT date_trunc('month', closed_at AT TIME ZONE 'UTC')::date AS m,
                    count(*) FILTER (WHERE pnl_sats > 0) AS wins, count(*) AS total
                FROM trades WHERE status = 'closed' AND closed_at IS NOT NULL
                    AND (closed_at AT TIME ZONE 'UTC')::date >= :since
                GROUP BY 1
                """,
            new MapSqlParameterSource("since", since),
            (RowCallbackHandler) rs -> out.put(rs.getObject("m", LocalDate.class),
                new int[]{rs.getInt("wins"), rs.getInt("total")}));
        return out;
    }
}
