package kairos.agent.decide;

/**
 * The structured decision an agent returns each cycle, enforced by the Anthropic SDK via
 * {@code MessageCreateParams.outputConfig(TradeDecision.class)}.
 *
 * @param action          the action to take, e.g. OPEN_LONG or OPEN_SHORT
 * @param sizeUsd         USD size to commit when opening a position
 * @param stopLossPrice   stop price for an opened position
 * @param takeProfitPrice target price for an opened position
 * @param confidence      the model's confidence in the decision
 * @param rationale       free-text explanation stored with the decision
 */
public record TradeDecision(
        String action,
        Integer sizeUsd,
        Double stopLossPrice,
        Double takeProfitPrice,
        Double confidence,
        String rationale) {

    /**
     * The match is exact and case-sensitive, so a null or lower-case action is not an open.
     */
    public boolean isOpen() {
        return "OPEN_LONG".equals(action) || "OPEN_SHORT".equals(action);
    }
}
