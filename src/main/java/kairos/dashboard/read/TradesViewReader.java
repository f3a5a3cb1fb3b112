/*
 * Builds the Trades tab data from the trades table. Four count queries give the closed,
 * profitable, losing and open totals, and the win rate is derived from the profitable and closed
 * counts. A separate query loads the newest rows as the history. The counts and the history come
 * from separate queries on the injected template.
 */
package kairos.dashboard.read;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import kairos.dashboard.view.TradeRow;
import kairos.dashboard.view.TradesView;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class TradesViewReader {

    private final NamedParameterJdbcTemplate jdbc;

    public TradesViewReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public TradesView read(int historyLimit) {
        // A closed trade with pnl_sats exactly 0 counts as closed but neither profitable nor
        // losing, so profitable + losing can be less than closed.
        int closed = count("status = 'closed'");
        int profitable = count("status = 'closed' AND pnl_sats > 0");
        int losing = count("status = 'closed' AND pnl_sats < 0");
        int open = count("status = 'open'");
        // Win rate is a fraction rounded to four decimals, e.g. 2 profitable of 3 closed gives
        // 0.66666… → 6666.67 → 6667 → 0.6667. With no closed trades it is 0.0, which avoids a
        // division by zero.
        double winRate = closed == 0 ? 0.0
                : Math.round(((double) profitable / closed) * 10000.0) / 10000.0;

        // Newest trades come first by descending id, capped at historyLimit rows. The nullable
        // sats columns are read with getObject so SQL NULL stays null instead of becoming 0, while
        // leverage uses getInt and reads NULL as 0.
        List<TradeRow> history = jdbc.query("""
                SELECT side, quantity_usd, leverage, margin_sats, liquidation_price, entry_price,
                    stop_loss, take_profit, exit_price, pnl_sats, opening_fee_sats, closing_fee_sats,
                    close_reason, status, opened_at, closed_at
                FROM trades ORDER BY id DESC LIMIT :limit
                """,
                new MapSqlParameterSource("limit", historyLimit),
                (rs, rowNum) -> new TradeRow(
                        rs.getString("side"),
                        rs.getBigDecimal("quantity_usd"),
                        rs.getInt("leverage"),
                        (Long) rs.getObject("margin_sats"),
                        rs.getBigDecimal("liquidation_price"),
                        rs.getBigDecimal("entry_price"),
                        rs.getBigDecimal("stop_loss"),
                        rs.getBigDecimal("take_profit"),
                        rs.getBigDecimal("exit_price"),
                        (Long) rs.getObject("pnl_sats"),
                        (Long) rs.getObject("opening_fee_sats"),
                        (Long) rs.getObject("closing_fee_sats"),
                        rs.getString("close_reason"),
                        rs.getString("status"),
                        instant(rs.getTimestamp("opened_at")),
                        instant(rs.getTimestamp("closed_at"))));
        return new TradesView(winRate, closed, profitable, losing, open, history);
    }

    /**
     * Runs count(*) with the given predicate appended to the WHERE clause, and turns a null result
     * into 0.
     */
    private int count(String predicate) {
        Integer n = jdbc.getJdbcTemplate()
                .queryForObject("SELECT count(*) FROM trades WHERE " + predicate, Integer.class);
        return n == null ? 0 : n;
    }

    /**
     * A NULL timestamp column such as closed_at maps to a null Instant rather than failing.
     */
    private static Instant instant(Timestamp ts) {
        return ts == null ? null : ts.toInstant();
    }
}
