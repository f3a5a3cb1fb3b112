/*
 * Drives PaperLedger directly: `apply` turns a decision into an open or closed paper position, and
 * `mark` moves a price against open positions. Results are read back through
 * PaperPositionRepository and SQL. Before each test the configuration sets a simulated fee rate of
 * 0.001 and the positions table is emptied, so the fee arithmetic in the comments is exact.
 */
package kairos.agent.paper;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.Map;

import kairos.IntegrationTest;
import kairos.agent.decide.TradeDecision;
import kairos.config.AgentSpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The paper ledger's rules: when it opens, the size clamp, stop/take-profit crossing and fee-net P&L. */
class PaperLedgerTest extends IntegrationTest {

    /**
     * The assertions below show that a requested size of 500 is clamped to 50 and that a missing
     * size becomes 10.
     */
    private static final AgentSpec SPEC = new AgentSpec("p", "m", "v1", "shadow", 50, 10, 2);

    @Autowired
    private PaperLedger ledger;

    @Autowired
    private PaperPositionRepository positions;

    @BeforeEach
    void clean() {
        activateConfig("sources: {}\nagent: {simFeeRate: 0.001}\n");
        truncate("agent_paper_positions");
    }

    @Test
    void opensOnlyWhenFlatAndWithAStopAndClampsTheSize() {
        // An open without a stop returns null and records nothing.
        assertThat(ledger.apply(SPEC, 1, open("OPEN_LONG", 500, null), price("60000"))).isNull();
        assertThat(ledger.apply(SPEC, 1, open("OPEN_LONG", 500, 58000.0), price("60000"))).isNotNull();
        // While the long is open, a second open is refused, so the single position keeps the
        // clamped size of 50.
        assertThat(ledger.apply(SPEC, 2, open("OPEN_SHORT", 20, 62000.0), price("60000"))).isNull();
        assertThat(positions.findOpen("p")).singleElement()
                .satisfies(p -> assertThat(p.sizeUsd()).isEqualTo(50));

        // CLOSE leaves the agent flat, so the next open is accepted.
        ledger.apply(SPEC, 3, new TradeDecision("CLOSE", null, null, null, null, null), price("60000"));
        ledger.apply(SPEC, 4, open("OPEN_SHORT", null, 62000.0), price("60000"));

        assertThat(positions.findOpen("p")).singleElement().satisfies(p -> {
            assertThat(p.side()).isEqualTo("short");
            assertThat(p.sizeUsd()).isEqualTo(10);
        });
    }

    @Test
    void shortIsTakenAtItsTargetWhenTouchedNetOfFees() {
        // For a short, the stop (62000) sits above the entry and the target (57000) below it.
        ledger.apply(SPEC, 1, new TradeDecision("OPEN_SHORT", 30, 62000.0, 57000.0, 0.5, "r"), price("60000"));

        // 61999 crosses neither level, so the position stays open.
        ledger.mark("p", price("61999"));
        assertThat(positions.findOpen("p")).hasSize(1);
        // Fees are 0.1% of the notional in sats. Opening: 30/60000 BTC is 50000 sats, giving 50.
        // Closing: 30/57000 BTC is about 52632 sats, giving 53.
        ledger.mark("p", price("57000"));

        // 30 USD short from 60000 to 57000: 30 × (1/57000 − 1/60000) BTC = 2632 sats, less 50 + 53 fees.
        assertThat(closed()).containsEntry("exit_reason", "take_profit").containsEntry("pnl_sats", 2529L)
                .containsEntry("sim_fees_sats", 103L);
        // The only closed position makes the agent's realised total equal to its P&L.
        assertThat(positions.realizedSats("p")).isEqualTo(2529L);
    }

    private Map<String, Object> closed() {
        return jdbc.queryForMap("SELECT exit_reason, pnl_sats, sim_fees_sats FROM agent_paper_positions"
                + " WHERE status = 'closed'");
    }

    /**
     * Builds a decision with no take-profit, so only the stop can close it.
     */
    private static TradeDecision open(String action, Integer size, Double stop) {
        return new TradeDecision(action, size, stop, null, 0.5, "r");
    }

    private static BigDecimal price(String value) {
        return new BigDecimal(value);
    }
}
