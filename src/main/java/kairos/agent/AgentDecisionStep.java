/*
 * Runs as the pipeline step named agent, with order 55, in the TRADE category. The LN Markets
 * price is read once per run and passed to every agent, so ledger marking, the stored decision and
 * execution all use the same figure. For each roster entry, decideFor marks the paper ledger
 * (shadow agents only), gathers evidence and asks the TradingAgent for a decision. It then inserts
 * the audit row, executes through PaperLedger or AgentLiveExecutor, and links the resulting id
 * back to that row.
 */
package kairos.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.Map;

import kairos.agent.decide.TradeDecision;
import kairos.agent.decide.TradingAgent;
import kairos.agent.evidence.EvidenceBundle;
import kairos.agent.evidence.EvidenceGatherer;
import kairos.agent.live.AgentLiveExecutor;
import kairos.agent.paper.PaperLedger;
import kairos.agent.playbook.AgentPlaybook;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.config.AgentConfig;
import kairos.config.AgentSpec;
import kairos.config.PipelineConfig;
import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.stereotype.Component;

/**
 * Runs every agent in the roster for one cycle.
 *
 * <p>Each agent's full decision is isolated (gather → decide → execute): a failure in one is
 * logged and does not stop the others. Shadow agents trade on the paper ledger, live agents
 * through {@link AgentLiveExecutor}.
 */
@Component
public class AgentDecisionStep implements PipelineStep {

    private final PipelineConfig config;
    private final EvidenceGatherer gatherer;
    private final AgentPlaybook playbook;
    private final TradingAgent agent;
    private final PaperLedger ledger;
    private final AgentLiveExecutor live;
    private final AgentDecisionRepository decisions;
    private final LnMarketsClient lnMarkets;
    private final ObjectMapper objectMapper;
    private final ActivityLogger activityLogger;

    public AgentDecisionStep(PipelineConfig config, EvidenceGatherer gatherer, AgentPlaybook playbook,
            TradingAgent agent, PaperLedger ledger, AgentLiveExecutor live,
            AgentDecisionRepository decisions, LnMarketsClient lnMarkets, ObjectMapper objectMapper,
            ActivityLogger activityLogger) {
        this.config = config;
        this.gatherer = gatherer;
        this.playbook = playbook;
        this.agent = agent;
        this.ledger = ledger;
        this.live = live;
        this.decisions = decisions;
        this.lnMarkets = lnMarkets;
        this.objectMapper = objectMapper;
        this.activityLogger = activityLogger;
    }

    @Override
    public int order() {
        return 55;
    }

    @Override
    public String name() {
        return "agent";
    }

    @Override
    public ActivityCategory category() {
        return ActivityCategory.TRADE;
    }

    @Override
    public void run(CycleContext context) {
        AgentConfig cfg = config.agent();
        // A null enabled flag counts as disabled, and an empty roster returns before any LN
        // Markets call is made.
        if (!Boolean.TRUE.equals(cfg.enabled()) || cfg.roster().isEmpty()) {
            return;
        }
        // This call sits outside the per-agent try, so if it throws, run exits and no agent
        // decides this cycle.
        BigDecimal price = lnMarkets.price();
        for (AgentSpec spec : cfg.roster()) {
            // A failure after decisions.insert leaves that decision row in place without a paper
            // or trade link.
            try {
                decideFor(spec, price);
            } catch (RuntimeException e) {
                // One agent's failure must not stop the rest of the roster.
                activityLogger.logFailure(ActivityCategory.TRADE, "agent.decision.failed",
                        "Agent %s failed this cycle".formatted(spec.label()),
                        e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    private void decideFor(AgentSpec spec, BigDecimal price) {
        boolean shadow = !spec.live();

        // A paper agent's ledger is marked to the current price before evidence is gathered.
        if (shadow) {
            ledger.mark(spec.label(), price);
        }

        // The gatherer reads its own price from LN Markets, so the btcPrice inside the evidence
        // can differ from the price stored on the row and used for execution.
        EvidenceBundle evidence = gatherer.gather(spec.label());
        TradeDecision d = agent.decide(spec, playbook.load(spec.playbook()), evidence);
        long decisionId = decisions.insert(new AgentDecisionRepository.AgentDecisionRow(
                spec.label(), spec.model(), spec.playbook(), shadow ? "shadow" : "live",
                d.action(), d.sizeUsd(), bd(d.stopLossPrice()), bd(d.takeProfitPrice()),
                d.confidence(), d.rationale(), toJson(evidence), price));

        // A null id from the ledger leaves paper_position_id unset; the equity snapshot is taken
        // whether or not a position was opened.
        if (shadow) {
            Long paperId = ledger.apply(spec, decisionId, d, price);
            if (paperId != null) {
                decisions.linkPaperPosition(decisionId, paperId);
            }
            ledger.snapshotEquity(spec.label(), price);
        } else {
            Long tradeId = live.apply(spec, d, price);
            if (tradeId != null) {
                decisions.linkTrade(decisionId, tradeId);
            }
        }

        // Map.of throws on null values, so a null label or action fails here, after the decision
        // was already stored and applied, and run then logs it as a failure; a null sizeUsd
        // becomes the string null.
        activityLogger.logSuccess(ActivityCategory.TRADE, "agent.decision",
                "%s -> %s".formatted(spec.label(), d.action()),
                Map.of("agent", spec.label(), "mode", shadow ? "shadow" : "live",
                        "action", d.action(), "sizeUsd", String.valueOf(d.sizeUsd())));
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 65000.1 becomes 65000.1
     * rather than the long binary expansion that new BigDecimal(double) would give.
     */
    private static BigDecimal bd(Double v) {
        return v == null ? null : BigDecimal.valueOf(v);
    }

    private String toJson(EvidenceBundle evidence) {
        try {
            // The fallback {} is valid JSON, so the jsonb cast in the insert still succeeds.
            return objectMapper.writeValueAsString(evidence);
        } catch (JsonProcessingException e) {
            // Fall back to an empty object rather than dropping the audit row entirely.
            return "{}";
        }
    }
}
