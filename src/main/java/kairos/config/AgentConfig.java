package kairos.config;

import java.util.List;

/**
 * {@code agent} configuration block: the multi-agent trader settings. When
 * absent, every field resolves to {@link #defaults()}, which is disabled and
 * carries an empty roster.
 *
 * @param enabled       Global master switch for the agent roster.
 * @param roster        The configured agent rows; each row is completed with
 *                      {@link AgentSpec#orDefaults()}. Empty by default.
 * @param simFeeRate    Simulated fee-plus-slippage rate charged per side.
 */
public record AgentConfig(
        Boolean enabled,
        List<AgentSpec> roster,
        Double simFeeRate
) {
    public static AgentConfig defaults() {
        // A fee rate of 0.0005 per side is 0.05%, so a round trip costs 0.1%.
        return new AgentConfig(false, List.of(), 0.0005);
    }

    public AgentConfig orDefaults() {
        AgentConfig d = defaults();
        // A missing roster becomes an empty list. Every row is completed, so a null row in the
        // list throws here, and reload reports that as a failure.
        List<AgentSpec> r = (roster == null ? d.roster() : roster)
                .stream().map(AgentSpec::orDefaults).toList();
        return new AgentConfig(
                enabled == null ? d.enabled() : enabled,
                r,
                simFeeRate == null ? d.simFeeRate() : simFeeRate
        );
    }
}
