/*
 * Runs `PipelineJob.runCycle` against both stub processes, with a seeded composite_scores row and
 * a configuration activated per test. Each test then checks the agent, paper and trade tables,
 * along with the exchange stub's running trades. The tests cover a shadow agent trading on paper,
 * a live agent opening and closing on the exchange, a refusal by the guard, and a failing agent
 * that does not stop the rest of the roster. Tables are truncated before each test so every test
 * starts empty, but the exchange stub keeps its own trades between tests.
 */
package kairos.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.Map;

import kairos.IntegrationTest;
import kairos.Stubs;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.pipeline.PipelineJob;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An agent cycle as the pipeline runs it, against both stand-ins: evidence from the tables and the
 * exchange, a decision through the Anthropic SDK, then the paper ledger or the exchange.
 */
class AgentCycleTest extends IntegrationTest {

    /**
     * `%s` sets trading.enabled, so the same limits can be used with trading on or off.
     */
    private static final String TRADING = "trading: {enabled: %s, leverage: 2, maxPositionUsd: 50, maxOpenPositions: 1}\n";

    @Autowired
    private PipelineJob pipelineJob;

    @Autowired
    private LnMarketsClient exchange;

    @BeforeEach
    void clean() {
        // The stubs start only once, but the price is reset every time because earlier tests move
        // it.
        Stubs.startExchange();
        Stubs.startAnthropic();
        Stubs.setPrice("60000");
        // Only local tables are cleared; trades already open on the exchange stub remain.
        truncate("activity_log", "agent_decisions", "agent_paper_positions", "agent_paper_equity", "trades",
                "composite_scores");
    }

    @Test
    void shadowAgentOpensOnPaperAndIsStoppedOutAtItsStop() {
        activateConfig("sources: {}\nagent: {enabled: true, roster: [{label: paper-1}]}\n");
        // The stored evidence must carry this composite and the stub's 60000 price.
        composite("0.5");

        pipelineJob.runCycle();

        Map<String, Object> decision = jdbc.queryForMap(
                "SELECT action, mode, paper_position_id, evidence->>'composite' AS composite,"
                        + " evidence->>'btcPrice' AS price FROM agent_decisions");
        assertThat(decision).containsEntry("action", "OPEN_LONG").containsEntry("mode", "shadow")
                .containsEntry("composite", "0.5").containsEntry("price", "60000");
        // Size 25 and a stop at 58800, which is 2% below the 60000 entry, are what the ledger is
        // expected to store.
        assertThat(jdbc.queryForMap("SELECT id, side, size_usd, stop_price, status FROM agent_paper_positions"))
                .containsEntry("id", decision.get("paper_position_id")).containsEntry("side", "long")
                .containsEntry("size_usd", 25).containsEntry("status", "open")
                .satisfies(p -> assertThat((BigDecimal) p.get("stop_price")).isEqualByComparingTo("58800"));

        // 58000 is below the 58800 stop, so the next cycle should close the paper position.
        Stubs.setPrice("58000");
        pipelineJob.runCycle();

        // Booked at the stop, not at 58000: 25 USD × (1/60000 − 1/58800) = −850 sats, less 21 + 21 fees.
        assertThat(jdbc.queryForMap("SELECT exit_price, pnl_sats, exit_reason, sim_fees_sats"
                + " FROM agent_paper_positions WHERE id = 1"))
                .containsEntry("pnl_sats", -892L).containsEntry("exit_reason", "stop_loss")
                .containsEntry("sim_fees_sats", 42L)
                .satisfies(p -> assertThat((BigDecimal) p.get("exit_price")).isEqualByComparingTo("58800"));
        // An equity row is written each cycle: 0 after the first, since nothing had closed, then
        // the realised loss.
        assertThat(jdbc.queryForList("SELECT realized_sats FROM agent_paper_equity ORDER BY id", Long.class))
                .containsExactly(0L, -892L);
    }

    @Test
    void liveAgentOpensOnceOnTheExchangeAndClosesOnClose() {
        // The agent's maxPositionUsd of 20 replaces the trading limit of 50, so the exchange
        // quantity is 20.
        activateConfig("sources: {}\n" + TRADING.formatted(true)
                + "agent: {enabled: true, roster: [{label: live-1, mode: live, maxPositionUsd: 20}]}\n");
        composite("0.5");

        // The second cycle, with the same composite, must not open again: only one trade exists,
        // and the second decision has a null trade_id.
        pipelineJob.runCycle();
        pipelineJob.runCycle();

        Map<String, Object> trade = jdbc.queryForMap(
                "SELECT id, order_id, side, quantity_usd, kind, status, stop_loss FROM trades");
        assertThat(trade).containsEntry("kind", "agent").containsEntry("side", "long").containsEntry("status", "open")
                .satisfies(t -> assertThat((BigDecimal) t.get("quantity_usd")).isEqualByComparingTo("20"));
        assertThat(jdbc.queryForList("SELECT trade_id FROM agent_decisions ORDER BY id", Long.class))
                .containsExactly((Long) trade.get("id"), null);
        String orderId = (String) trade.get("order_id");
        // The order id links the local row to the exchange's running trade, which must carry the
        // 58800 stop.
        assertThat(exchange.running()).filteredOn(t -> t.id().equals(orderId)).singleElement()
                .satisfies(t -> assertThat(t.stopLoss()).isEqualByComparingTo("58800"));

        // A composite of 0.05 leads to a close, booked with reason "signal" at the current 60000
        // price.
        composite("0.05");
        pipelineJob.runCycle();

        assertThat(exchange.running()).noneMatch(t -> t.id().equals(orderId));
        assertThat(jdbc.queryForMap("SELECT status, close_reason, exit_price FROM trades"))
                .containsEntry("status", "closed").containsEntry("close_reason", "signal")
                .satisfies(t -> assertThat((BigDecimal) t.get("exit_price")).isEqualByComparingTo("60000"));
    }

    @Test
    void liveAgentWithTradingDisabledIsRefusedByTheGuard() {
        activateConfig("sources: {}\n" + TRADING.formatted(false)
                + "agent: {enabled: true, roster: [{label: live-1, mode: live}]}\n");
        composite("0.5");
        // Counted before the cycle because the exchange stub still holds trades from earlier
        // tests.
        int running = exchange.running().size();

        pipelineJob.runCycle();

        // tradingEnabled is the first check, so it is the reported failure.
        assertThat(jdbc.queryForObject("SELECT detail->>'failedCheck' FROM activity_log"
                + " WHERE event = 'guard.evaluated'", String.class)).isEqualTo("tradingEnabled");
        assertThat(exchange.running()).hasSize(running);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM trades", Integer.class)).isZero();
    }

    @Test
    void aFailingAgentFailsAloneWhileTheRosterGoesOn() {
        // The "broken" agent is listed first, so a failure that stopped the roster would also stop
        // "paper-1".
        activateConfig("sources: {}\n"
                + "agent: {enabled: true, roster: [{label: broken, playbook: v0}, {label: paper-1}]}\n");
        composite("0.5");

        pipelineJob.runCycle();

        assertThat(jdbc.queryForList("SELECT agent_label FROM agent_decisions", String.class))
                .containsExactly("paper-1");
        assertThat(jdbc.queryForList("SELECT message FROM activity_log WHERE event = 'agent.decision.failed'",
                String.class)).containsExactly("Agent broken failed this cycle");
        // The agent step still ends as completed even though one agent failed.
        assertThat(jdbc.queryForList("SELECT event FROM activity_log WHERE event LIKE 'pipeline.step.agent.%'",
                String.class)).containsExactly("pipeline.step.agent.completed");
    }

    /**
     * The value is passed as a string and cast to numeric, so the composite is stored with exactly
     * the digits given.
     */
    private void composite(String value) {
        jdbc.update("INSERT INTO composite_scores (news_score, social_score, technical_score, composite)"
                + " VALUES (0.1, 0.2, 0.3, CAST(? AS numeric))", value);
    }
}
