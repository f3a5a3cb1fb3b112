package kairos.agent.evidence;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

/**
 * Everything an agent sees when deciding, assembled fresh each cycle from the existing signal tables
 * and the agent's own paper ledger. It is persisted (as JSONB) onto the decision row, so every
 * model call is inspectable.
 *
 * @param btcPrice                  current spot from LN Markets
 * @param accountBalanceSats        the LN Markets account balance
 * @param newsPillar                latest composite news pillar; null when no score row exists yet
 * @param socialPillar              composite social pillar
 * @param technicalPillar           composite technical pillar
 * @param composite                 composite score
 * @param rsiDaily                  14d RSI
 * @param rsiWeekly                 weekly RSI
 * @param rsiMonthly                monthly RSI
 * @param macdHistogram             MACD histogram
 * @param macdState                 MACD state
 * @param adx                       ADX
 * @param plusDi                    +DI
 * @param minusDi                   -DI
 * @param regime                    ADX regime
 * @param drawdownFromAth           drawdown from all-time high
 * @param mempoolContext            mempool fee context label
 * @param recentPrices              trailing price points, newest first
 * @param openPositions             this agent's currently open paper positions
 * @param recentClosedTrades        this agent's most recent closed paper trades, with the rationale
 *                                  that opened them
 */
public record EvidenceBundle(
        BigDecimal btcPrice,
        long accountBalanceSats,
        Double newsPillar,
        Double socialPillar,
        Double technicalPillar,
        Double composite,
        Double rsiDaily,
        Double rsiWeekly,
        Double rsiMonthly,
        Double macdHistogram,
        String macdState,
        Double adx,
        Double plusDi,
        Double minusDi,
        String regime,
        Double drawdownFromAth,
        String mempoolContext,
        List<PricePoint> recentPrices,
        List<OpenPositionView> openPositions,
        List<ClosedTradeView> recentClosedTrades) {

    /**
     * Component names here and in the bundle become the JSON keys of the stored evidence column,
     * so renaming one changes the stored shape.
     */
    public record PricePoint(Instant at, BigDecimal price) {
    }

    /**
     * sizeUsd is a primitive int, so a NULL size_usd arrives as 0.
     */
    public record OpenPositionView(String side, int sizeUsd, BigDecimal entryPrice, BigDecimal stopPrice) {
    }

    /**
     * pnlSats and rationale may be null. rationale is null when no decision row matches the
     * opening decision id.
     */
    public record ClosedTradeView(
            String side, BigDecimal entryPrice, BigDecimal exitPrice, Long pnlSats,
            String exitReason, String rationale) {
    }
}
