/*
 * Builds the sentiment view from independent reads: the latest composite pillar row, the latest
 * technical indicator row, a per-source average over the last 24 hours, recent scored articles,
 * recent funding rates and the latest mempool snapshot. RSI zone and veto labels are derived in
 * Java from thresholds in PipelineConfig. Single-row reads go through first, which returns null
 * for an empty table, while list reads return empty lists. The latest intraday ADX regime is read
 * first and attached to the indicators, so it appears only when a technical row exists.
 */
package kairos.dashboard.read;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import kairos.config.PipelineConfig;
import kairos.config.RsiConfig;
import kairos.dashboard.view.Article;
import kairos.dashboard.view.Funding;
import kairos.dashboard.view.Indicators;
import kairos.dashboard.view.Mempool;
import kairos.dashboard.view.SentimentView;
import kairos.dashboard.view.SourceScore;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Sentiment view: latest pillar scores, stored scored articles with the
 * sentiment read-outs, the per-source breakdown, recent funding snapshots,
 * the latest technical indicators (MA, momentum, volatility, RSI, MACD, ADX)
 * and the latest mempool snapshot.
 */
@Repository
public class SentimentViewReader {

  /** Look-back window for the per-source breakdown. */
  private static final int SOURCE_WINDOW_HOURS = 24;

  /**
   * Used both for the named-parameter list queries and, through getJdbcTemplate, for the
   * parameterless single-row reads.
   */
  private final NamedParameterJdbcTemplate jdbc;
  /**
   * Source of the RSI zone and veto thresholds.
   */
  private final PipelineConfig config;

  public SentimentViewReader(NamedParameterJdbcTemplate jdbc, PipelineConfig config) {
    this.jdbc = jdbc;
    this.config = config;
  }

  public SentimentView read(int articleLimit, int fundingLimit) {
    // Array layout: 0 news, 1 social, 2 technical, 3 composite, 4 window_hours. window_hours is
    // read with getObject so that NULL stays null, and it is cast to Integer at the end.
    Object[] pillars = first(
        "SELECT news_score, social_score, technical_score, composite, window_hours "
            + "FROM composite_scores ORDER BY computed_at DESC LIMIT 1",
        (rs, i) -> new Object[] {
            rs.getBigDecimal("news_score"), rs.getBigDecimal("social_score"),
            rs.getBigDecimal("technical_score"), rs.getBigDecimal("composite"),
            rs.getObject("window_hours") });

    // RSI zones and vetoes are computed here, with thresholds from the config.
    RsiConfig rsiCfg = config.rsi();
    // Read before the indicator query because the mapper lambda captures it; it is dropped when
    // btc_technical_sentiment has no rows.
    String intradayRegime = first(
        "SELECT regime FROM btc_intraday_adx ORDER BY bar_time DESC LIMIT 1",
        (rs, i) -> rs.getString("regime"));

    // Null when btc_technical_sentiment is empty; then neither the zone nor the veto is computed.
    Indicators indicators = first(
        """
        SELECT ma_7d, ma_30d, momentum_score, roc_7d, roc_30d, volatility_14d, rsi_14d,
            drawdown_ath, technical_score, rsi_weekly, rsi_monthly, rsi_divergence,
            macd_line, macd_signal, macd_histogram, macd_cross, macd_zero, macd_divergence,
            adx, plus_di, minus_di, adx_regime
        FROM btc_technical_sentiment ORDER BY date DESC LIMIT 1
        """,
        (rs, i) -> {
          // The raw RSI values are both returned and passed to rsiZone and rsiVeto.
          BigDecimal daily = rs.getBigDecimal("rsi_14d");
          BigDecimal weekly = rs.getBigDecimal("rsi_weekly");
          BigDecimal monthly = rs.getBigDecimal("rsi_monthly");
          // The zone is derived from the daily RSI alone, while the veto looks at all three
          // timeframes.
          return new Indicators(
              rs.getBigDecimal("ma_7d"), rs.getBigDecimal("ma_30d"),
              rs.getBigDecimal("momentum_score"), rs.getBigDecimal("roc_7d"),
              rs.getBigDecimal("roc_30d"), rs.getBigDecimal("volatility_14d"),
              daily, rs.getBigDecimal("drawdown_ath"), rs.getBigDecimal("technical_score"),
              weekly, monthly, rsiZone(daily, rsiCfg), rsiVeto(daily, weekly, monthly, rsiCfg),
              rs.getString("rsi_divergence"),
              rs.getBigDecimal("macd_line"), rs.getBigDecimal("macd_signal"),
              rs.getBigDecimal("macd_histogram"), rs.getString("macd_cross"),
              rs.getString("macd_zero"), rs.getString("macd_divergence"),
              toDouble(rs.getBigDecimal("adx")), toDouble(rs.getBigDecimal("plus_di")),
              toDouble(rs.getBigDecimal("minus_di")), rs.getString("adx_regime"),
              intradayRegime);
        });

    // Ordered by the unrounded average, so the ranking keeps full precision while the shown
    // avg_score is rounded to three places.
    List<SourceScore> bySource = jdbc.query(
        """
        SELECT a.source, round(avg(s.score), 3) AS avg_score, count(*) AS n
        FROM sentiment_scores s JOIN articles a ON a.id = s.article_id
        WHERE s.scored_at >= now() - make_interval(hours => :hours)
        GROUP BY a.source ORDER BY avg(s.score) DESC
        """,
        new MapSqlParameterSource("hours", SOURCE_WINDOW_HOURS),
        (rs, i) -> new SourceScore(
            rs.getString("source"), rs.getBigDecimal("avg_score"), rs.getInt("n")));

    // is_new: scraped within 10 minutes of the most recent scrape.
    List<Article> articles = jdbc.query(
        """
        SELECT a.title, a.source, a.published_at, s.sentiment, s.score, s.relevance, s.reasoning,
            (a.scraped_at >= (SELECT max(scraped_at) FROM articles) - interval '10 minutes')
                AS is_new
        FROM sentiment_scores s JOIN articles a ON a.id = s.article_id
        ORDER BY a.published_at DESC NULLS LAST, s.scored_at DESC LIMIT :limit
        """,
        new MapSqlParameterSource("limit", articleLimit),
        (rs, i) -> new Article(
            rs.getString("title"), rs.getString("source"),
            instant(rs.getTimestamp("published_at")), rs.getString("sentiment"),
            rs.getBigDecimal("score"), rs.getString("relevance"),
            rs.getString("reasoning"), rs.getBoolean("is_new")));

    // Newest first, up to fundingLimit rows.
    List<Funding> funding = jdbc.query(
        """
        SELECT rate, signal, recorded_at FROM btc_funding_rates
        ORDER BY recorded_at DESC LIMIT :limit
        """,
        new MapSqlParameterSource("limit", fundingLimit),
        (rs, i) -> new Funding(
            rs.getBigDecimal("rate"), rs.getString("signal"),
            instant(rs.getTimestamp("recorded_at"))));

    Mempool mempool = latestMempool();

    return new SentimentView(
        pillars == null ? null : (BigDecimal) pillars[0],
        pillars == null ? null : (BigDecimal) pillars[1],
        pillars == null ? null : (BigDecimal) pillars[2],
        pillars == null ? null : (BigDecimal) pillars[3],
        pillars == null ? null : (Integer) pillars[4],
        indicators, bySource, articles, funding, mempool);
  }

  /** Latest mempool/fee snapshot, or null when none recorded. */
  private Mempool latestMempool() {
    // Fee columns go through intOrNull so a missing fee stays null rather than 0.
    return first(
        """
        SELECT size_vmb, fee_next_block, fee_30min, fee_1hour, fee_economy,
               congestion_state, context_label, recorded_at
        FROM btc_mempool_snapshots ORDER BY recorded_at DESC LIMIT 1
        """,
        (rs, i) -> new Mempool(
            rs.getBigDecimal("size_vmb"),
            intOrNull(rs, "fee_next_block"), intOrNull(rs, "fee_30min"),
            intOrNull(rs, "fee_1hour"), intOrNull(rs, "fee_economy"),
            rs.getString("congestion_state"), rs.getString("context_label"),
            instant(rs.getTimestamp("recorded_at"))));
  }

  private static Double toDouble(BigDecimal bd) {
    return bd == null ? null : bd.doubleValue();
  }

  /**
   * getInt returns 0 for SQL NULL. wasNull tells a stored 0 apart from a missing value.
   */
  private static Integer intOrNull(ResultSet rs, String col) throws SQLException {
    int v = rs.getInt(col);
    return rs.wasNull() ? null : v;
  }

  /** First result of a LIMIT-1 query, or null when empty. */
  private <T> T first(String sql, RowMapper<T> rowMapper) {
    // Goes through the plain JdbcTemplate because these queries have no named parameters. The SQL
    // must carry its own LIMIT.
    return jdbc.getJdbcTemplate().query(sql, rowMapper).stream().findFirst().orElse(null);
  }

  private static Instant instant(Timestamp ts) {
    return ts == null ? null : ts.toInstant();
  }

  /** RSI zone label for the dashboard (overbought / oversold / neutral). */
  private static String rsiZone(BigDecimal rsi, RsiConfig cfg) {
    // No RSI means no zone label.
    if (rsi == null) {
      return null;
    }
    double v = rsi.doubleValue();
    // Both bounds are inclusive and oversold is checked first. With thresholds of 30 and 70, an
    // RSI of exactly 30 is oversold and exactly 70 is overbought.
    if (v <= cfg.zoneOversold()) {
      return "oversold";
    }
    if (v >= cfg.zoneOverbought()) {
      return "overbought";
    }
    return "neutral";
  }

  /**
   * Multi-timeframe RSI veto: longs are blocked when any timeframe is
   * overbought, otherwise shorts when any timeframe is oversold.
   */
  private static String rsiVeto(BigDecimal daily, BigDecimal weekly, BigDecimal monthly, RsiConfig cfg) {
    // Null only when all three timeframes are missing. A single missing timeframe is simply
    // skipped by ge and le.
    if (daily == null && weekly == null && monthly == null) {
      return null;
    }
    // Overbought is checked first, so a daily overbought with a weekly oversold gives
    // longs_blocked. Daily uses its own bands, and weekly and monthly share the longer bands.
    if (ge(daily, cfg.dailyOverbought()) || ge(weekly, cfg.longerOverbought())
        || ge(monthly, cfg.longerOverbought())) {
      return "longs_blocked";
    }
    if (le(daily, cfg.dailyOversold()) || le(weekly, cfg.longerOversold())
        || le(monthly, cfg.longerOversold())) {
      return "shorts_blocked";
    }
    return "none";
  }

  /**
   * Inclusive comparison of the value as a double against an integer band; null never counts as
   * crossing.
   */
  private static boolean ge(BigDecimal v, int band) {
    return v != null && v.doubleValue() >= band;
  }

  /**
   * Inclusive mirror of ge for the oversold side; null never counts as crossing.
   */
  private static boolean le(BigDecimal v, int band) {
    return v != null && v.doubleValue() <= band;
  }
}
