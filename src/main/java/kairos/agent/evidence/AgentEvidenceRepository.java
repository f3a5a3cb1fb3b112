package kairos.agent.evidence;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the latest signal rows ({@code composite_scores}, {@code btc_technical_sentiment},
 * {@code btc_mempool_snapshots}) plus this agent's own paper positions and its recent closed
 * trades joined to their decision rationale.
 */
@Repository
public class AgentEvidenceRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public AgentEvidenceRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Latest composite-score reading. Any field is null when its column is null. */
    public record Pillars(Double news, Double social, Double technical, Double composite) {}

    /** Latest technical-sentiment reading. Any field is null when absent. */
    public record Technicals(
            Double rsiDaily, Double rsiWeekly, Double rsiMonthly,
            Double macdHistogram, String macdState,
            Double drawdownFromAth, Double adx, Double plusDi, Double minusDi, String regime) {}

    /**
     * getDouble would turn SQL NULL into 0.0; going through getBigDecimal keeps it null.
     */
    private static Double dbl(ResultSet rs, String col) throws SQLException {
        BigDecimal v = rs.getBigDecimal(col);
        return v == null ? null : v.doubleValue();
    }

    /** The most recent composite-score row; empty when none has been written yet. */
    public Optional<Pillars> latestPillars() {
        // query plus findFirst returns an empty Optional on an empty table. queryForObject would
        // throw instead.
        return jdbc.query("""
                SELECT news_score, social_score, technical_score, composite
                FROM composite_scores ORDER BY computed_at DESC LIMIT 1
                """, (rs, n) -> new Pillars(
                        dbl(rs, "news_score"), dbl(rs, "social_score"),
                        dbl(rs, "technical_score"), dbl(rs, "composite")))
                .stream().findFirst();
    }

    /** The most recent technical-sentiment row; empty when none has been written yet. */
    public Optional<Technicals> latestTechnicals() {
        // Column rsi_14d maps to rsiDaily and adx_regime maps to regime.
        return jdbc.query("""
                SELECT rsi_14d, rsi_weekly, rsi_monthly, macd_histogram, macd_state, drawdown_ath,
                       adx, plus_di, minus_di, adx_regime
                FROM btc_technical_sentiment ORDER BY date DESC LIMIT 1
                """, (rs, n) -> new Technicals(
                        dbl(rs, "rsi_14d"), dbl(rs, "rsi_weekly"), dbl(rs, "rsi_monthly"),
                        dbl(rs, "macd_histogram"), rs.getString("macd_state"), dbl(rs, "drawdown_ath"),
                        dbl(rs, "adx"), dbl(rs, "plus_di"), dbl(rs, "minus_di"),
                        rs.getString("adx_regime")))
                .stream().findFirst();
    }

    /** The most recent mempool context label; empty when none yet. */
    public Optional<String> latestMempoolContext() {
        return jdbc.query("""
                SELECT context_label FROM btc_mempool_snapshots ORDER BY recorded_at DESC LIMIT 1
                """, (rs, n) -> rs.getString("context_label"))
                .stream().findFirst();
    }

    /** Recent BTC prices, newest first. */
    public List<EvidenceBundle.PricePoint> recentPrices(int limit) {
        // Rows come newest first, and limit counts rows rather than a time span.
        return jdbc.query("""
                SELECT recorded_at, price_usd FROM btc_price_snapshots ORDER BY recorded_at DESC LIMIT :limit
                """, new MapSqlParameterSource("limit", limit),
                (rs, n) -> new EvidenceBundle.PricePoint(
                        rs.getTimestamp("recorded_at").toInstant(), rs.getBigDecimal("price_usd")));
    }

    /** This agent's currently open paper positions ({@code agent_paper_positions}). */
    public List<EvidenceBundle.OpenPositionView> openPaperPositions(String label) {
        // getInt reads a NULL size_usd as 0. Ordering by id keeps the list order the same across
        // cycles.
        return jdbc.query("""
                SELECT side, size_usd, entry_price, stop_price FROM agent_paper_positions
                WHERE agent_label = :label AND status = 'open' ORDER BY id
                """, new MapSqlParameterSource("label", label),
                (rs, n) -> new EvidenceBundle.OpenPositionView(
                        rs.getString("side"), rs.getInt("size_usd"),
                        rs.getBigDecimal("entry_price"), rs.getBigDecimal("stop_price")));
    }

    /**
     * This agent's most recent closed paper trades, each joined to the {@code rationale} of the
     * decision that opened it.
     */
    public List<EvidenceBundle.ClosedTradeView> recentClosedPaperTrades(String label, int limit) {
        // The LEFT JOIN keeps trades with no matching decision row, and their rationale is null.
        // The (Long) cast keeps a NULL pnl_sats as null, but it needs the driver to return a Long
        // for that column.
        return jdbc.query("""
                SELECT p.side, p.entry_price, p.exit_price, p.pnl_sats, p.exit_reason, d.rationale
                FROM agent_paper_positions p
                LEFT JOIN agent_decisions d ON d.id = p.entry_decision_id
                WHERE p.agent_label = :label AND p.status = 'closed'
                ORDER BY p.closed_at DESC LIMIT :limit
                """, new MapSqlParameterSource("label", label).addValue("limit", limit),
                (rs, n) -> new EvidenceBundle.ClosedTradeView(
                        rs.getString("side"), rs.getBigDecimal("entry_price"),
                        rs.getBigDecimal("exit_price"), (Long) rs.getObject("pnl_sats"),
                        rs.getString("exit_reason"), rs.getString("rationale")));
    }
}
