/*
 * Reads the per-day RSI, MACD and ADX columns of btc_technical_sentiment within a trailing number
 * of days, oldest first, and maps each row to one IndicatorPoint.
 */
package kairos.dashboard.read;

import java.math.BigDecimal;
import java.util.List;

import kairos.dashboard.view.IndicatorPoint;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Indicator history (RSI, MACD, ADX) over a trailing number of days.
 */
@Repository
public class IndicatorHistoryReader {

  private final NamedParameterJdbcTemplate jdbc;

  public IndicatorHistoryReader(NamedParameterJdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  /**
   * The strict > leaves out the boundary day. With days = 3 and today D, the cut-off is D-3 at
   * midnight, so the rows start at D-2. RSI and MACD stay BigDecimal, while ADX, +DI and -DI
   * become Double.
   */
  public List<IndicatorPoint> read(int days) {
    return jdbc.query("""
        SELECT date, rsi_14d, rsi_weekly, rsi_monthly, macd_line, macd_signal, macd_histogram,
            adx, plus_di, minus_di
        FROM btc_technical_sentiment
        WHERE date > (now()::date - make_interval(days => :days))
        ORDER BY date ASC
        """, new MapSqlParameterSource("days", days),
        (rs, i) -> new IndicatorPoint(
            rs.getDate("date").toLocalDate(),
            rs.getBigDecimal("rsi_14d"),
            rs.getBigDecimal("rsi_weekly"),
            rs.getBigDecimal("rsi_monthly"),
            rs.getBigDecimal("macd_line"),
            rs.getBigDecimal("macd_signal"),
            rs.getBigDecimal("macd_histogram"),
            toDouble(rs.getBigDecimal("adx")),
            toDouble(rs.getBigDecimal("plus_di")),
            toDouble(rs.getBigDecimal("minus_di"))));
  }

  /**
   * Keeps SQL NULL as null. doubleValue rounds the stored decimal to the nearest double.
   */
  private static Double toDouble(BigDecimal bd) {
    return bd == null ? null : bd.doubleValue();
  }
}
