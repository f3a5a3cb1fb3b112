/*
 * Registers AnthropicTradingAgent as the TradingAgent bean that AgentDecisionStep receives.
 */
package kairos.agent.decide;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AgentBeans {

    @Bean
    TradingAgent tradingAgent() {
        return new AnthropicTradingAgent();
    }
}
