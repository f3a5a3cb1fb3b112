package kairos.trading.guard;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kairos.IntegrationTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** RiskGuard: each check refuses on its own, the first failure wins, and every evaluation is logged. */
class RiskGuardTest extends IntegrationTest {

    private static final TypeReference<Map<String, Object>> DETAIL = new TypeReference<>() { };
    private static final BigDecimal STOP = new BigDecimal("58000");

    @Autowired
    private RiskGuard guard;

    @Autowired
    private ObjectMapper objectMapper;

    @BeforeEach
    void clean() {
        truncate("activity_log");
    }

    @Test
    void passesWhenEveryCheckHoldsAndLogsNoFailedCheck() throws Exception {
        GuardResult result = guard.evaluate(inputs(true, 20_000, 0, 50, 5, STOP));

        assertThat(result.passed()).isTrue();
        assertThat(lastDetail()).doesNotContainKey("failedCheck");
    }

    @Test
    void refusesOnTheFirstFailedCheckAndLogsItsName() throws Exception {
        assertRefused(inputs(false, 20_000, 0, 50, 5, null), "tradingEnabled");
        assertRefused(inputs(true, 20_000, 0, 50, 5, null), "stopPresent");
        assertRefused(inputs(true, 20_000, 0, 50, 6, STOP), "leverageCeiling");
        assertRefused(inputs(true, 20_000, 1, 50, 5, STOP), "maxOpenPositions");
        assertRefused(inputs(true, 20_000, 0, 51, 5, STOP), "maxPositionUsd");
        assertRefused(inputs(true, 10_000, 0, 50, 5, STOP), "minReserve");
        assertThat(jdbc.queryForObject(
                "SELECT count(*) FROM activity_log WHERE category = 'risk_guard' AND event = 'guard.evaluated'",
                Integer.class)).isEqualTo(6);
    }

    private void assertRefused(GuardInputs inputs, String check) throws Exception {
        assertThat(guard.evaluate(inputs)).isEqualTo(new GuardResult(false, check));
        assertThat(lastDetail()).containsEntry("failedCheck", check);
    }

    /** Balance against a 10 000 sat reserve, at most one open position and 50 USD, ceiling 5. */
    private static GuardInputs inputs(boolean enabled, long balance, int open, int size, int leverage,
                                      BigDecimal stop) {
        return new GuardInputs(enabled, balance, 10_000, open, 1, size, 50, leverage, 5, stop);
    }

    private Map<String, Object> lastDetail() throws Exception {
        return objectMapper.readValue(jdbc.queryForObject(
                "SELECT detail::text FROM activity_log ORDER BY id DESC LIMIT 1", String.class), DETAIL);
    }
}
