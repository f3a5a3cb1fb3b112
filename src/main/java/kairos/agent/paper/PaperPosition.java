package kairos.agent.paper;

import java.math.BigDecimal;

/** One simulated position an agent holds against the real price feed. */
public record PaperPosition(
        long id,
        String agentLabel,
        String side, // 'long' | 'short'
        int sizeUsd,
        int leverage,
        BigDecimal entryPrice,
        BigDecimal stopPrice,
        BigDecimal takeProfitPrice) {}
