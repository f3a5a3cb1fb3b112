/*
 * Stores one row of portfolio figures per snapshot date in portfolio_snapshots and reads those
 * rows back through one shared row mapper. upsert binds the snapshot's values as named parameters
 * and lets the database either insert the row or replace the one already held for that date. The
 * read methods differ only in filter and order: recent returns newest first with a row cap, while
 * since and all return oldest first. count reports how many rows are stored.
 */
package kairos.performance.snapshot;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository for {@link PortfolioSnapshot} using explicit SQL.
 *
 * <p>{@code upsert} is keyed on {@code snapshot_date}, so writing the same date
 * again overwrites that row with the latest values rather than failing on a
 * duplicate key.</p>
 */
@Repository
public class PortfolioSnapshotRepository {

    /**
     * Used by every method; count reaches the plain JdbcTemplate underneath because its query
     * takes no parameters.
     */
    private final NamedParameterJdbcTemplate jdbc;

    public PortfolioSnapshotRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Numeric columns are read with getObject and cast rather than getLong or getInt, so a SQL
     * NULL stays null instead of turning into 0. The casts require the driver to hand back Long
     * and Integer for these columns, or a ClassCastException is thrown. Columns are looked up by
     * name, so the SELECT * queries can return extra columns without breaking the mapping.
     */
    private static final RowMapper<PortfolioSnapshot> MAPPER = (rs, rowNum) -> new PortfolioSnapshot(
        rs.getObject("snapshot_date", LocalDate.class),
        (Long) rs.getObject("balance_sats"),
        (Long) rs.getObject("margin_used_sats"),
        (Long) rs.getObject("margin_available_sats"),
        (Long) rs.getObject("realised_pnl_day_sats"),
        (Long) rs.getObject("realised_pnl_week_sats"),
        (Long) rs.getObject("realised_pnl_month_sats"),
        (Long) rs.getObject("realised_pnl_total_sats"),
        (Integer) rs.getObject("open_position_count"),
        (Long) rs.getObject("unrealised_pnl_sats"),
        (Long) rs.getObject("portfolio_value_sats"),
        rs.getBigDecimal("btc_price_usd"),
        (Integer) rs.getObject("trades_opened_today"),
        (Integer) rs.getObject("trades_closed_today"),
        (Integer) rs.getObject("stop_losses_hit_today"),
        (Integer) rs.getObject("take_profits_hit_today"),
        (Long) rs.getObject("funding_paid_day_sats"),
        (Long) rs.getObject("funding_paid_month_sats")
    );

    /** Insert or overwrite the snapshot for its date. */
    public void upsert(PortfolioSnapshot s) {
        // Date.valueOf throws NullPointerException on a null snapshot date, so every snapshot must
        // carry its date before it is written. The parameter names here must match the
        // placeholders in the SQL below.
        MapSqlParameterSource p = new MapSqlParameterSource()
            .addValue("date", Date.valueOf(s.snapshotDate()))
            .addValue("balance", s.balanceSats())
            .addValue("marginUsed", s.marginUsedSats())
            .addValue("marginAvail", s.marginAvailableSats())
            .addValue("rDay", s.realisedPnlDaySats())
            .addValue("rWeek", s.realisedPnlWeekSats())
            .addValue("rMonth", s.realisedPnlMonthSats())
            .addValue("rTotal", s.realisedPnlTotalSats())
            .addValue("openCount", s.openPositionCount())
            .addValue("unrealised", s.unrealisedPnlSats())
            .addValue("value", s.portfolioValueSats())
            .addValue("btc", s.btcPriceUsd())
            .addValue("opened", s.tradesOpenedToday())
            .addValue("closed", s.tradesClosedToday())
            .addValue("sl", s.stopLossesHitToday())
            .addValue("tp", s.takeProfitsHitToday())
            .addValue("fDay", s.fundingPaidDaySats())
            .addValue("fMonth", s.fundingPaidMonthSats());
        // ON CONFLICT (snapshot_date) needs a unique constraint or index on snapshot_date, and
        // EXCLUDED is the row this call tried to insert. Writing 2024-style duplicates of one date
        // twice leaves one row holding the second call's values, with computed_at refreshed. A new
        // column must be added to the column list, VALUES and SET alike, or overwrites keep its
        // old value.
        jdbc.update("""
                INSERT INTO portfolio_snapshots (snapshot_date, balance_sats, margin_used_sats,
                    margin_available_sats, realised_pnl_day_sats, realised_pnl_week_sats,
                    realised_pnl_month_sats, realised_pnl_total_sats, open_position_count,
                    unrealised_pnl_sats, portfolio_value_sats, btc_price_usd, trades_opened_today,
                    trades_closed_today, stop_losses_hit_today, take_profits_hit_today,
                    funding_paid_day_sats, funding_paid_month_sats)
                VALUES (:date, :balance, :marginUsed, :marginAvail, :rDay, :rWeek, :rMonth, :rTotal,
                    :openCount, :unrealised, :value, :btc, :opened, :closed, :sl, :tp, :fDay, :fMonth)
                ON CONFLICT (snapshot_date) DO UPDATE SET
                    balance_sats = EXCLUDED.balance_sats,
                    margin_used_sats = EXCLUDED.margin_used_sats,
                    margin_available_sats = EXCLUDED.margin_available_sats,
                    realised_pnl_day_sats = EXCLUDED.realised_pnl_day_sats,
                    realised_pnl_week_sats = EXCLUDED.realised_pnl_week_sats,
                    realised_pnl_month_sats = EXCLUDED.realised_pnl_month_sats,
                    realised_pnl_total_sats = EXCLUDED.realised_pnl_total_sats,
                    open_position_count = EXCLUDED.open_position_count,
                    unrealised_pnl_sats = EXCLUDED.unrealised_pnl_sats,
                    portfolio_value_sats = EXCLUDED.portfolio_value_sats,
                    btc_price_usd = EXCLUDED.btc_price_usd,
                    trades_opened_today = EXCLUDED.trades_opened_today,
                    trades_closed_today = EXCLUDED.trades_closed_today,
                    stop_losses_hit_today = EXCLUDED.stop_losses_hit_today,
                    take_profits_hit_today = EXCLUDED.take_profits_hit_today,
                    funding_paid_day_sats = EXCLUDED.funding_paid_day_sats,
                    funding_paid_month_sats = EXCLUDED.funding_paid_month_sats,
                    computed_at = now()
                """, p);
    }

    /** The most recent {@code days} snapshot rows (most recent first). */
    public List<PortfolioSnapshot> recent(int days) {
        // LIMIT counts rows, not calendar days, so gaps reach further back: recent(7) with two
        // days missing spans nine days. A value of 0 returns an empty list.
        return jdbc.query("SELECT * FROM portfolio_snapshots ORDER BY snapshot_date DESC LIMIT :n",
            new MapSqlParameterSource("n", days), MAPPER);
    }

    /** All snapshots in chronological order, from {@code start} to most recent. */
    public List<PortfolioSnapshot> since(LocalDate start) {
        // start is inclusive, and a null start throws from Date.valueOf before any query runs.
        return jdbc.query("SELECT * FROM portfolio_snapshots WHERE snapshot_date >= :start ORDER BY snapshot_date ASC",
            new MapSqlParameterSource("start", Date.valueOf(start)), MAPPER);
    }

    /** All snapshots, oldest first. */
    public List<PortfolioSnapshot> all() {
        // No limit is applied, so the whole table is loaded into memory at once.
        return jdbc.query("SELECT * FROM portfolio_snapshots ORDER BY snapshot_date ASC", MAPPER);
    }

    /** Number of rows currently stored. */
    public long count() {
        Long n = jdbc.getJdbcTemplate().queryForObject("SELECT count(*) FROM portfolio_snapshots", Long.class);
        // count(*) returns one row even on an empty table; the null check only guards the boxed
        // result before unboxing.
        return n == null ? 0 : n;
    }
}
