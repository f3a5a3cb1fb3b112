package kairos.config;

/**
 * One {@code agent.roster} row: a config-driven trader identity. Blank or
 * missing fields fall back to {@link #defaults()}.
 *
 * @param label            Row label identifying the agent within the roster.
 * @param model            Claude model name the agent uses.
 * @param playbook         Playbook label.
 * @param mode             {@code shadow} (the default) or {@code live}.
 * @param maxPositionUsd   USD ceiling for a position opened by this agent.
 * @param minPositionUsd   USD floor for a position opened by this agent.
 * @param leverage         Leverage for this agent's positions.
 */
public record AgentSpec(
        String label,
        String model,
        String playbook,
        String mode,
        Integer maxPositionUsd,
        Integer minPositionUsd,
        Integer leverage
) {
    public static AgentSpec defaults() {
        // The defaults keep the floor below the ceiling: 10 to 50 USD at leverage 2.
        return new AgentSpec("agent", "claude-sonnet-4-6", "v1", "shadow",
                50, 10, 2);
    }

    public AgentSpec orDefaults() {
        AgentSpec d = defaults();
        // Strings fall back when null or blank, numbers only when null. A blank mode therefore
        // becomes shadow, never live.
        return new AgentSpec(
                label == null || label.isBlank() ? d.label() : label,
                model == null || model.isBlank() ? d.model() : model,
                playbook == null || playbook.isBlank() ? d.playbook() : playbook,
                mode == null || mode.isBlank() ? d.mode() : mode,
                maxPositionUsd == null ? d.maxPositionUsd() : maxPositionUsd,
                minPositionUsd == null ? d.minPositionUsd() : minPositionUsd,
                leverage == null ? d.leverage() : leverage
        );
    }

    /** True when the mode is {@code live} (case-insensitive). Anything else is
     *  shadow, so live is an explicit opt-in. */
    public boolean live() {
        // This is an exact match that ignores case only. "LIVE" is live, but " live" with padding
        // or any typo stays shadow, and so does a null mode.
        return "live".equalsIgnoreCase(mode);
    }
}
