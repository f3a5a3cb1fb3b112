package kairos.agent.decide;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.StructuredMessageCreateParams;

import kairos.agent.evidence.EvidenceBundle;
import kairos.config.AgentSpec;

/**
 * Real decision-maker backed by the Anthropic SDK. Resolves its API key from the environment via
 * {@code AnthropicOkHttpClient.fromEnv()} on first use, so a missing credential only fails when an
 * agent actually decides. Forces a typed {@link TradeDecision} via structured output and throws
 * {@link IllegalStateException} when no structured block is returned.
 */
public class AnthropicTradingAgent implements TradingAgent {

    /**
     * Caps the reply length, so the whole structured decision has to fit within this many tokens.
     */
    private static final long MAX_TOKENS = 1024;

    private final Object initLock = new Object();
    /**
     * volatile is needed for the double-checked locking in sdk(). A thread that sees a non-null
     * value also sees a fully built client.
     */
    private volatile AnthropicClient sdk;

    @Override
    public TradeDecision decide(AgentSpec spec, String playbook, EvidenceBundle evidence) {
        // The playbook comes first, then the rendered evidence, then the instruction, all sent as
        // one user message.
        String userMessage = playbook + "\n\n## Current evidence\n" + render(evidence) + "\n\nDecide the single best action now.";

        StructuredMessageCreateParams<TradeDecision> params = MessageCreateParams.builder()
                .model(spec.model())
                .maxTokens(MAX_TOKENS)
                .outputConfig(TradeDecision.class)
                .addUserMessage(userMessage)
                .build();

        // Only the first text block is used and any later blocks are ignored. A reply with no text
        // block throws IllegalStateException, which the step logs as that agent's failure.
        return sdk().messages().create(params).content().stream()
                .flatMap(block -> block.text().stream())
                .map(typed -> typed.text())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No structured decision returned"));
    }

    /** Test seam — exercises the evidence→prompt rendering without an API key. */
    String renderForTest(EvidenceBundle e) {
        return render(e);
    }

    /**
     * A null field is appended as the literal text "null", so missing readings reach the model as
     * "null". Lists are rendered through their record toString.
     */
    private String render(EvidenceBundle e) {
        StringBuilder sb = new StringBuilder();
        sb.append("BTC price: ").append(e.btcPrice()).append('\n');
        sb.append("Recent prices (newest first): ").append(e.recentPrices()).append('\n');
        sb.append("Account balance (sats): ").append(e.accountBalanceSats()).append('\n');
        sb.append("Pillars — news=").append(e.newsPillar())
                .append(" social=").append(e.socialPillar())
                .append(" technical=").append(e.technicalPillar())
                .append(" composite=").append(e.composite()).append('\n');
        sb.append("RSI — daily=").append(e.rsiDaily())
                .append(" weekly=").append(e.rsiWeekly())
                .append(" monthly=").append(e.rsiMonthly()).append('\n');
        sb.append("MACD — histogram=").append(e.macdHistogram())
                .append(" state=").append(e.macdState()).append('\n');
        sb.append("ADX — adx=").append(e.adx())
                .append(" +DI=").append(e.plusDi())
                .append(" -DI=").append(e.minusDi())
                .append(" regime=").append(e.regime()).append('\n');
        sb.append("Drawdown from ATH: ").append(e.drawdownFromAth()).append('\n');
        sb.append("Mempool context: ").append(e.mempoolContext()).append('\n');
        sb.append("Open positions: ").append(e.openPositions()).append('\n');
        sb.append("My recent closed trades (outcome + my prior rationale): ")
                .append(e.recentClosedTrades()).append('\n');
        return sb.toString();
    }

    /** Lazy resolve so construction never requires an API key; credentials come from the env. */
    private AnthropicClient sdk() {
        // The volatile field is read into a local so the fast path costs only one volatile read.
        AnthropicClient local = sdk;
        if (local == null) {
            synchronized (initLock) {
                local = sdk;
                if (local == null) {
                    local = AnthropicOkHttpClient.fromEnv();
                    sdk = local;
                }
            }
        }
        return local;
    }
}
