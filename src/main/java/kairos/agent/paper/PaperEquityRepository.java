/*
 * Adds one row to agent_paper_equity per call, with the agent label, BTC price, and realized,
 * unrealized and total equity in sats; nothing here reads the table back.
 */
package kairos.agent.paper;

import java.math.BigDecimal;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/** Writes equity points for a paper-trading agent. */
@Repository
public class PaperEquityRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public PaperEquityRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public void insert(
            String label, BigDecimal price, long realized, long unrealized, long equity) {
        // Stores equity exactly as passed, without checking it against realized plus unrealized,
        // so the caller must compute the sum.
        jdbc.update(
                """
                INSERT INTO agent_paper_equity (agent_label, btc_price, realized_sats, unrealized_sats, equity_sats)
                VALUES (:label, :price, :realized, :unrealized, :equity)
                """,
                new MapSqlParameterSource("label", label)
                        .addValue("price", price)
                        .addValue("realized", realized)
                        .addValue("unrealized", unrealized)
                        .addValue("equity", equity));
    }
}
