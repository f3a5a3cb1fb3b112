package kairos.config;

/**
 * The {@code mempool} block: the mempool.space feed endpoint and the
 * congestion, modifier and gate settings derived from it. Null fields
 * fall back to {@link #defaults()}.
 *
 * @param baseUrl                Base URL of the mempool.space REST feed.
 * @param congestionVmb          Threshold above which the mempool counts as congested.
 * @param congestedBlocks        Blocks above {@code congestionVmb} required to flag congestion.
 * @param clearBlocks            Blocks below the threshold required to clear a congestion flag.
 * @param emptyVmb               Threshold at or below which the mempool counts as empty.
 * @param contextWindow          Rolling window size in intervals for mempool context.
 * @param surgeRisePct           Proportional rise over the {@code contextWindow} baseline that
 *                               flags a surge.
 * @param modifierEnabled        Master switch for the mempool modifier.
 * @param modifierMagnitude      Coefficient of the mempool modifier.
 * @param gateEnabled            Master switch for the congestion gate.
 */
public record MempoolConfig(
        String baseUrl,
        Integer congestionVmb,
        Integer congestedBlocks,
        Integer clearBlocks,
        Integer emptyVmb,
        Integer contextWindow,
        Double surgeRisePct,
        Boolean modifierEnabled,
        Double modifierMagnitude,
        Boolean gateEnabled
) {
    public static MempoolConfig defaults() {
        // Both the modifier and the congestion gate ship enabled. A surgeRisePct of 0.5 is a 50%
        // rise: over a baseline of 40, a surge is a reading near 60.
        return new MempoolConfig("https://mempool.space", 100, 30, 2, 3, 6, 0.5, true, 0.15, true);
    }

    public MempoolConfig orDefaults() {
        // Only null falls back. Unlike AgentSpec, a blank baseUrl is kept as given. Each field
        // falls back on its own.
        MempoolConfig d = defaults();
        return new MempoolConfig(
                baseUrl == null ? d.baseUrl() : baseUrl,
                congestionVmb == null ? d.congestionVmb() : congestionVmb,
                congestedBlocks == null ? d.congestedBlocks() : congestedBlocks,
                clearBlocks == null ? d.clearBlocks() : clearBlocks,
                emptyVmb == null ? d.emptyVmb() : emptyVmb,
                contextWindow == null ? d.contextWindow() : contextWindow,
                surgeRisePct == null ? d.surgeRisePct() : surgeRisePct,
                modifierEnabled == null ? d.modifierEnabled() : modifierEnabled,
                modifierMagnitude == null ? d.modifierMagnitude() : modifierMagnitude,
                gateEnabled == null ? d.gateEnabled() : gateEnabled
        );
    }
}
