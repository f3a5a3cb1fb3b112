/*
 * Stores one audit row per agent decision in agent_decisions and later attaches the outcome to it.
 * Callers insert first to get the generated id. They then pass that id to linkPaperPosition or
 * linkTrade once a paper position or live trade exists; the link methods only update a row that
 * already exists.
 */
package kairos.agent;

import java.math.BigDecimal;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class AgentDecisionRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public AgentDecisionRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Column values for one insert, one field per column. The boxed fields may be null and are
     * then written as SQL NULL; evidenceJson is plain text that the insert casts to jsonb.
     */
    public record AgentDecisionRow(
            String agentLabel,
            String model,
            String playbookVersion,
            String mode,
            String action,
            Integer sizeUsd,
            BigDecimal stopPrice,
            BigDecimal takeProfitPrice,
            Double confidence,
            String rationale,
            String evidenceJson,
            BigDecimal btcPrice) {
    }

    /**
     * Inserts one decision row and returns its generated id. {@code evidenceJson} must be valid
     * JSON — it is cast to jsonb by the SQL, so an invalid payload fails the insert.
     */
    public long insert(AgentDecisionRow r) {
        MapSqlParameterSource p = new MapSqlParameterSource()
                .addValue("label", r.agentLabel())
                .addValue("model", r.model())
                .addValue("playbook", r.playbookVersion())
                .addValue("mode", r.mode())
                .addValue("action", r.action())
                .addValue("size", r.sizeUsd())
                .addValue("stop", r.stopPrice())
                .addValue("tp", r.takeProfitPrice())
                .addValue("confidence", r.confidence())
                .addValue("rationale", r.rationale())
                .addValue("evidence", r.evidenceJson())
                .addValue("price", r.btcPrice());

        // Naming the id column limits the keys the driver returns to that column, so getKey() sees
        // a single key instead of every column of the new row.
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update("""
                INSERT INTO agent_decisions (agent_label, model, playbook_version, mode, action,
                    size_usd, stop_price, take_profit_price, confidence, rationale, evidence, btc_price)
                VALUES (:label, :model, :playbook, :mode, :action, :size, :stop, :tp, :confidence,
                    :rationale, CAST(:evidence AS jsonb), :price)
                """, p, keys, new String[] {"id"});
        return keys.getKey().longValue();
    }

    /**
     * The update count is not checked, so an unknown decisionId changes nothing and raises no
     * error; linkTrade behaves the same way.
     */
    public void linkPaperPosition(long decisionId, long paperId) {
        jdbc.update("UPDATE agent_decisions SET paper_position_id = :p WHERE id = :id",
                new MapSqlParameterSource("p", paperId).addValue("id", decisionId));
    }

    public void linkTrade(long decisionId, long tradeId) {
        jdbc.update("UPDATE agent_decisions SET trade_id = :t WHERE id = :id",
                new MapSqlParameterSource("t", tradeId).addValue("id", decisionId));
    }
}
