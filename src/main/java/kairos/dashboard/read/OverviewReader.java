/*
 * Assembles the current-state overview from separate latest-row queries: composite scores, trade
 * signal, BTC price, funding rate, portfolio snapshot and the newest open trade. A query that
 * finds no row gives null through first, so its fields come out null instead of failing. Rows are
 * held in Object arrays that the final constructor call reads by index, so each mapper's element
 * order must match the indices used there. The snapshot's unrealised PnL is also attached to the
 * open position.
 */
package kairos.dashboard.read;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import kairos.dashboard.view.OpenPosition;
import kairos.dashboard.view.Overview;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * "Now" view: latest composite+pillars, signal, live price (change vs the
 * last daily close), funding stance, portfolio headline, and the open trade.
 */
@Repository
public class OverviewReader {

  private final JdbcTemplate jdbc;

  public OverviewReader(JdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  public Overview read() {
    // Array layout: 0 composite, 1 news, 2 social, 3 technical, 4 computed_at as an Instant.
    Object[] composite = first(
        "SELECT composite, news_score, social_score, technical_score, computed_at "
            + "FROM composite_scores ORDER BY computed_at DESC LIMIT 1",
        (rs, i) -> new Object[] {
            rs.getBigDecimal("composite"), rs.getBigDecimal("news_score"),
            rs.getBigDecimal("social_score"), rs.getBigDecimal("technical_score"),
            instant(rs.getTimestamp("computed_at")) });

    // Array layout: 0 signal, 1 confidence, 2 generated_at.
    Object[] signal = first(
        "SELECT signal, confidence, generated_at FROM trade_signals "
            + "ORDER BY generated_at DESC LIMIT 1",
        (rs, i) -> new Object[] {
            rs.getString("signal"), rs.getBigDecimal("confidence"),
            instant(rs.getTimestamp("generated_at")) });

    // Price now = latest snapshot (falls back to the last daily close);
    // change = now vs the last daily close.
    List<BigDecimal> priceSnap = jdbc.query(
        "SELECT price_usd FROM btc_price_snapshots ORDER BY recorded_at DESC LIMIT 1",
        (rs, i) -> rs.getBigDecimal("price_usd"));
    // The newest daily close is both the fallback price and the baseline for the change.
    List<BigDecimal> closes = jdbc.query(
        "SELECT close_usd FROM btc_daily_prices ORDER BY date DESC LIMIT 1",
        (rs, i) -> rs.getBigDecimal("close_usd"));
    BigDecimal lastClose = closes.isEmpty() ? null : closes.get(0);
    // The snapshot price wins. With no snapshot, price equals the last close, so the change works
    // out to 0.00.
    BigDecimal btcPrice = !priceSnap.isEmpty() ? priceSnap.get(0) : lastClose;
    BigDecimal changePct = null;
    // Change is left null when either price is missing or the close is zero, which avoids dividing
    // by zero. Example: price 101000 and close 100000 give 1000 * 100 / 100000 = 1.00, at scale 2
    // with HALF_UP.
    if (btcPrice != null && lastClose != null && lastClose.signum() != 0) {
      changePct = btcPrice.subtract(lastClose).multiply(BigDecimal.valueOf(100))
          .divide(lastClose, 2, RoundingMode.HALF_UP);
    }

    // Array layout: 0 rate, 1 signal.
    Object[] funding = first(
        "SELECT rate, signal FROM btc_funding_rates ORDER BY recorded_at DESC LIMIT 1",
        (rs, i) -> new Object[] { rs.getBigDecimal("rate"), rs.getString("signal") });

    // getObject keeps SQL NULL as null, where getLong would give 0.
    Object[] snap = first(
        "SELECT portfolio_value_sats, balance_sats, unrealised_pnl_sats, "
            + "realised_pnl_day_sats, snapshot_date "
            + "FROM portfolio_snapshots ORDER BY snapshot_date DESC LIMIT 1",
        (rs, i) -> new Object[] {
            rs.getObject("portfolio_value_sats"),
            rs.getObject("balance_sats"),
            rs.getObject("unrealised_pnl_sats"),
            rs.getObject("realised_pnl_day_sats"),
            rs.getObject("snapshot_date", LocalDate.class) });

    // Read out before the trade query, so the same value feeds both the open position and the
    // portfolio fields below.
    Long unrealised = snap == null ? null : (Long) snap[2];

    // Takes the open trade with the highest id; null when no trade has status 'open'.
    OpenPosition open = first(
        "SELECT side, quantity_usd, entry_price, stop_loss FROM trades "
            + "WHERE status = 'open' ORDER BY id DESC LIMIT 1",
        (rs, i) -> new OpenPosition(
            rs.getString("side"), rs.getBigDecimal("quantity_usd"),
            rs.getBigDecimal("entry_price"), rs.getBigDecimal("stop_loss"), unrealised));

    // A null array turns every field taken from it into null. The indices here follow the array
    // layouts built above.
    return new Overview(
        composite == null ? null : (BigDecimal) composite[0],
        composite == null ? null : (Instant) composite[4],
        signal == null ? null : (String) signal[0],
        signal == null ? null : (BigDecimal) signal[1],
        signal == null ? null : (Instant) signal[2],
        composite == null ? null : (BigDecimal) composite[1],
        composite == null ? null : (BigDecimal) composite[2],
        composite == null ? null : (BigDecimal) composite[3],
        btcPrice, changePct,
        funding == null ? null : (BigDecimal) funding[0],
        funding == null ? null : (String) funding[1],
        snap == null ? null : (Long) snap[0],
        snap == null ? null : (Long) snap[1],
        unrealised,
        snap == null ? null : (Long) snap[3],
        snap == null ? null : (LocalDate) snap[4],
        open);
  }

  /** First result of a LIMIT-1 query, or null when empty. */
  private <T> T first(String sql, RowMapper<T> rowMapper) {
    // Adds no LIMIT itself, so the SQL must limit the rows; an empty result gives null.
    return jdbc.query(sql, rowMapper).stream().findFirst().orElse(null);
  }

  /**
   * Maps a SQL NULL timestamp to null instead of calling toInstant on it.
   */
  private static Instant instant(Timestamp ts) {
    return ts == null ? null : ts.toInstant();
  }
}
