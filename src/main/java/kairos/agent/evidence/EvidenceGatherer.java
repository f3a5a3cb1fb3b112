/*
 * Builds one agent's EvidenceBundle from the newest signal rows, the LN Markets price and account
 * balance, and that agent's own open and closed paper positions. Missing score or technical rows
 * are replaced by all-null records, so the bundle is still built, just with null fields.
 */
package kairos.agent.evidence;

import kairos.client.lnmarkets.LnMarketsClient;

import org.springframework.stereotype.Component;

/**
 * Assembles the {@link EvidenceBundle} for one agent. Read-only: paper state is written by
 * {@link kairos.agent.paper.PaperLedger}, not here.
 */
@Component
public class EvidenceGatherer {

    /**
     * At most 24 price points, newest first, and the 10 most recent closed trades are included.
     */
    private static final int PRICE_POINTS = 24;
    private static final int RECENT_TRADES = 10;

    private final AgentEvidenceRepository repo;
    private final LnMarketsClient lnMarkets;

    public EvidenceGatherer(AgentEvidenceRepository repo, LnMarketsClient lnMarkets) {
        this.repo = repo;
        this.lnMarkets = lnMarkets;
    }

    public EvidenceBundle gather(String agentLabel) {
        var p = repo.latestPillars().orElse(new AgentEvidenceRepository.Pillars(null, null, null, null));
        var t = repo.latestTechnicals().orElse(
                new AgentEvidenceRepository.Technicals(null, null, null, null, null, null, null, null, null, null));

        // Each gather makes two LN Markets requests, price and account, plus six repository
        // queries.
        return new EvidenceBundle(
                lnMarkets.price(),
                lnMarkets.account().balanceSats(),
                p.news(), p.social(), p.technical(), p.composite(),
                t.rsiDaily(), t.rsiWeekly(), t.rsiMonthly(),
                t.macdHistogram(), t.macdState(),
                t.adx(), t.plusDi(), t.minusDi(), t.regime(),
                t.drawdownFromAth(),
                repo.latestMempoolContext().orElse(null),
                repo.recentPrices(PRICE_POINTS),
                repo.openPaperPositions(agentLabel),
                repo.recentClosedPaperTrades(agentLabel, RECENT_TRADES)
        );
    }
}
