package kairos.agent.decide;

import kairos.agent.evidence.EvidenceBundle;
import kairos.config.AgentSpec;

/**
 * Pluggable decision-maker: turns evidence + a playbook into a structured {@link TradeDecision}.
 * The real implementation calls the Anthropic API.
 */
public interface TradingAgent {

    /**
     * Called once per agent per cycle. A RuntimeException skips only that agent.
     */
    TradeDecision decide(AgentSpec spec, String playbook, EvidenceBundle evidence);
}
