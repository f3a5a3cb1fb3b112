/*
 * Builds an EvidenceBundle with a single trailing price point and checks, without starting Spring,
 * that the rendered prompt shows that price in `price=` form.
 */
package kairos.agent.decide;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import kairos.agent.evidence.EvidenceBundle;

import org.junit.jupiter.api.Test;

/** The prompt hands the model the evidence that is stored with its decision. */
class AnthropicTradingAgentTest {

    @Test
    void thePromptCarriesTheTrailingPrices() {
        EvidenceBundle evidence = new EvidenceBundle(new BigDecimal("60000"), 1_000_000L,
                null, null, null, 0.5, null, null, null, null, null, null, null, null, null, null, null,
                List.of(new EvidenceBundle.PricePoint(Instant.parse("2026-12-17T10:00:00Z"), new BigDecimal("59876.5"))),
                List.of(), List.of());

        // BigDecimal keeps the digits as written, so this passes only if rendering prints 59876.5
        // unchanged.
        assertThat(new AnthropicTradingAgent().renderForTest(evidence))
                .contains("price=59876.5");
    }
}
