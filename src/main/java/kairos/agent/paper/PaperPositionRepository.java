/*
 * Keeps simulated positions in agent_paper_positions as rows that move from status 'open' to
 * 'closed'. insertOpen adds an 'open' row and returns its generated id, which close later takes to
 * settle that row. findOpen and realizedSats read by agent label and split on status: open rows
 * are returned as positions, closed rows only add their pnl_sats to the realized total. Nothing in
 * these queries limits how many open rows one agent may have.
 */
package kairos.agent.paper;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * Stores each agent's simulated positions. At most one open position per agent is kept by the
 * ledger, which checks {@link #findOpen} before opening.
 */
@Repository
public class PaperPositionRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public PaperPositionRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Inserts a new open position; returns its id. */
    public long insertOpen(
            String label,
            String side,
            int sizeUsd,
            int leverage,
            BigDecimal entry,
            BigDecimal stop,
            BigDecimal takeProfit,
            Long entryDecisionId) {
        // takeProfit and entryDecisionId may be null; they are bound as SQL NULL parameters.
        MapSqlParameterSource p = new MapSqlParameterSource()
                .addValue("label", label)
                .addValue("side", side)
                .addValue("size", sizeUsd)
                .addValue("lev", leverage)
                .addValue("entry", entry)
                .addValue("stop", stop)
                .addValue("tp", takeProfit)
                .addValue("decision", entryDecisionId);
        // Naming only the id column as the generated key keeps the holder to one value, so
        // getKey() below returns the id the database assigned.
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(
                """
                INSERT INTO agent_paper_positions (agent_label, side, size_usd, leverage, entry_price,
                    stop_price, take_profit_price, entry_decision_id, status)
                VALUES (:label, :side, :size, :lev, :entry, :stop, :tp, :decision, 'open')
                """,
                p,
                keys,
                new String[] {"id"});
        return keys.getKey().longValue();
    }

    /** The agent's currently open positions, oldest first. */
    public List<PaperPosition> findOpen(String label) {
        // The mapper reads take_profit_price with getBigDecimal, which yields null for a NULL
        // column, so an open position may have no take-profit.
        return jdbc.query(
                """
                SELECT id, agent_label, side, size_usd, leverage, entry_price, stop_price, take_profit_price
                FROM agent_paper_positions WHERE agent_label = :label AND status = 'open' ORDER BY id
                """,
                new MapSqlParameterSource("label", label),
                (rs, n) -> new PaperPosition(
                        rs.getLong("id"),
                        rs.getString("agent_label"),
                        rs.getString("side"),
                        rs.getInt("size_usd"),
                        rs.getInt("leverage"),
                        rs.getBigDecimal("entry_price"),
                        rs.getBigDecimal("stop_price"),
                        rs.getBigDecimal("take_profit_price")));
    }

    /** Sum of realized pnl sats across the agent's closed positions. */
    public long realizedSats(String label) {
        // COALESCE turns the SUM over zero closed rows into 0 instead of NULL; open rows never
        // count, since their pnl_sats is written only by close.
        Long v = jdbc.queryForObject(
                """
                SELECT COALESCE(SUM(pnl_sats), 0) FROM agent_paper_positions
                WHERE agent_label = :label AND status = 'closed'
                """,
                new MapSqlParameterSource("label", label),
                Long.class);
        return v == null ? 0L : v;
    }

    /**
     * Writes pnlSats as given, so the stored value is whatever net figure the caller passes, and
     * closed_at comes from the database clock; an id with no row updates nothing and raises no
     * error here.
     */
    public void close(long id, BigDecimal exit, long pnlSats, String reason, long feeSats) {
        MapSqlParameterSource p = new MapSqlParameterSource()
                .addValue("id", id)
                .addValue("exit", exit)
                .addValue("pnl", pnlSats)
                .addValue("reason", reason)
                .addValue("fee", feeSats);
        jdbc.update(
                """
                UPDATE agent_paper_positions SET status = 'closed', exit_price = :exit, pnl_sats = :pnl,
                    exit_reason = :reason, sim_fees_sats = :fee, closed_at = now() WHERE id = :id
                """,
                p);
    }
}
