package kairos.agent.live;

import java.math.BigDecimal;
import java.util.Set;

import kairos.agent.decide.TradeDecision;
import kairos.client.lnmarkets.Account;
import kairos.client.lnmarkets.ClosedTrade;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.client.lnmarkets.OpenOrder;
import kairos.client.lnmarkets.RunningTrade;
import kairos.config.AgentSpec;
import kairos.config.PipelineConfig;
import kairos.config.TradingConfig;
import kairos.trading.execute.TradeRepository;
import kairos.trading.guard.GuardInputs;
import kairos.trading.guard.GuardResult;
import kairos.trading.guard.RiskGuard;

import org.springframework.stereotype.Component;

/**
 * Real execution for a live-mode agent on LN Markets. Opens pass the shared {@link RiskGuard} gate,
 * but are sized and guarded against the agent's own caps ({@code agentSpec.maxPositionUsd()} /
 * {@code leverage()}). Rows are tagged {@code kind='agent'}.
 */
@Component
public class AgentLiveExecutor {

    private final RiskGuard riskGuard;
    private final LnMarketsClient lnMarkets;
    private final TradeRepository tradeRepository;
    private final PipelineConfig config;

    public AgentLiveExecutor(
            RiskGuard riskGuard,
            LnMarketsClient lnMarkets,
            TradeRepository tradeRepository,
            PipelineConfig config) {
        this.riskGuard = riskGuard;
        this.lnMarkets = lnMarkets;
        this.tradeRepository = tradeRepository;
        this.config = config;
    }

    /**
     * Applies one decision on the live account. A close closes the agent's running trades; an open is
     * guarded against the account balance and the agent's own caps.
     *
     * @return the local trade id opened by this call, or {@code null} if nothing opened
     */
    public Long apply(AgentSpec spec, TradeDecision d, BigDecimal price) {
        // Agent-kind order ids recorded locally. They both block a second open and pick which
        // exchange trades a CLOSE may touch, so running trades without an agent row are never
        // closed here.
        Set<String> openIds = tradeRepository.openOrderIdsByKind("agent");

        if (d.isOpen()) {
            // At most one agent-kind open position: never stack on top of an existing one.
            if (openIds.isEmpty() && d.stopLossPrice() != null) {
                return tryOpen(spec, d);
            }
            return null;
        }
        if ("CLOSE".equals(d.action())) {
            // The exchange's running list is walked and filtered by the local ids. An agent row
            // whose trade is no longer running is left as it is.
            for (RunningTrade t : lnMarkets.running()) {
                if (openIds.contains(t.id())) {
                    // Each trade is closed on the exchange before its local row is updated,
                    // because the exit price, pnl and closing fee come from the close response. If
                    // a close throws, the loop stops and the remaining trades stay open.
                    ClosedTrade closed = lnMarkets.close(t.id());
                    tradeRepository.closeByOrderId(
                            t.id(), closed.exitPrice(), closed.pnlSats(), "signal", closed.closingFeeSats());
                }
            }
        }
        return null;
    }

    private Long tryOpen(AgentSpec spec, TradeDecision d) {
        TradingConfig cfg = config.trading();
        // Clamped to [minPositionUsd, maxPositionUsd], and a missing size means the minimum. With
        // min 10 and max 100, a request of 250 gives 100 and a request of 5 gives 10. If min
        // exceeds max, min wins.
        int size = Math.max(spec.minPositionUsd(),
                Math.min(spec.maxPositionUsd(), d.sizeUsd() == null ? spec.minPositionUsd() : d.sizeUsd()));
        // Any open action other than OPEN_LONG is placed as a sell.
        boolean isLong = "OPEN_LONG".equals(d.action());
        // apply only calls this when stopLossPrice is non-null.
        BigDecimal stop = BigDecimal.valueOf(d.stopLossPrice());
        BigDecimal take = d.takeProfitPrice() == null ? null : BigDecimal.valueOf(d.takeProfitPrice());

        Account account = lnMarkets.account();
        GuardInputs inputs = new GuardInputs(
                cfg.enabled(),
                account.balanceSats(),
                cfg.minReserveSats(),
                0,                         // no agent position open (openIds was checked above)
                cfg.maxOpenPositions(),
                size,
                spec.maxPositionUsd(),     // guard against the agent's own cap
                spec.leverage(),           // and the agent's own leverage
                TradingConfig.LEVERAGE_CEILING,
                stop);
        // A refused guard returns null before any order reaches the exchange.
        GuardResult guard = riskGuard.evaluate(inputs);
        if (!guard.passed()) {
            return null;
        }

        // The exchange order comes first because the local row needs its id, margin, entry price,
        // fee and liquidation price.
        RunningTrade opened = lnMarkets.open(new OpenOrder(
                isLong ? "buy" : "sell", size, spec.leverage(), stop, take));
        // The "agent" kind is what lets the next apply find this row and refuse to stack.
        return tradeRepository.insertOpen(
                null, opened.id(), isLong ? "long" : "short", size, spec.leverage(),
                opened.marginSats(), opened.entryPrice(), stop, take, opened.openingFeeSats(),
                opened.liquidationPrice(), "agent");
    }
}
