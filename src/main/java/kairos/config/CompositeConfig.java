package kairos.config;

/**
 * The {@code composite} block: the composite scorer's channel weights and
 * trading thresholds. All-zero weights, or all-zero thresholds, fall back
 * as a group to {@link #defaults()}.
 *
 * @param newsWeight       How much the news channel contributes to the composite score.
 * @param socialWeight     Weight given to the social-media channel.
 * @param technicalWeight  Weight given to technical-analysis signals.
 * @param longThreshold    Composite score above which the system goes long.
 * @param shortThreshold   Composite score below which the system goes short.
 */
public record CompositeConfig(
        double newsWeight,
        double socialWeight,
        double technicalWeight,
        double longThreshold,
        double shortThreshold
) {
    /**
     * In-code fallback when no {@code composite} block exists.
     */
    public static CompositeConfig defaults() {
        // The default weights sum to 0.8, not 1. The thresholds are symmetric at plus and minus
        // 0.35.
        return new CompositeConfig(0.25, 0.15, 0.4, 0.35, -0.35);
    }

    /** Weights fall back together when all are zero; thresholds likewise. */
    public CompositeConfig orDefaults() {
        // Primitive doubles cannot be null, so an omitted key typically reads as 0. Checking the
        // whole group means a single deliberate zero weight is kept.
        boolean noWeights = newsWeight == 0 && socialWeight == 0 && technicalWeight == 0;
        // Thresholds are judged apart from the weights: a block with weights but no thresholds
        // keeps its weights and gets plus and minus 0.35.
        boolean noThresholds = longThreshold == 0 && shortThreshold == 0;
        CompositeConfig d = defaults();
        return new CompositeConfig(
                noWeights ? d.newsWeight() : newsWeight,
                noWeights ? d.socialWeight() : socialWeight,
                noWeights ? d.technicalWeight() : technicalWeight,
                noThresholds ? d.longThreshold() : longThreshold,
                noThresholds ? d.shortThreshold() : shortThreshold
        );
    }
}
