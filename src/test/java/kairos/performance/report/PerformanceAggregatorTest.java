package kairos.performance.report;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import kairos.performance.snapshot.PortfolioSnapshot;

import org.junit.jupiter.api.Test;

/**
 * The drawdown rule: the worst fall is measured from the running peak, not the overall one, an
 * empty or flat history gives zeros rather than sentinels or a division by zero, and a day whose
 * value was not recorded is passed over, in the drawdown as in the weekly trough.
 */
class PerformanceAggregatorTest {

    @Test
    void drawdownIsTakenFromTheRunningPeak() {
        PerformanceAggregator.Drawdown dd = PerformanceAggregator.drawdown(values(100L, 120L, 90L, 130L));

        assertThat(dd.peakValueSats()).isEqualTo(130);
        assertThat(dd.maxDrawdownSats()).isEqualTo(-30);
        assertThat(dd.maxDrawdownPct()).isEqualByComparingTo("-25.00");
    }

    @Test
    void drawdownWithoutAFallIsZero() {
        for (List<PortfolioSnapshot> curve : List.of(values(), values(null, null))) {
            PerformanceAggregator.Drawdown dd = PerformanceAggregator.drawdown(curve);

            assertThat(dd.peakValueSats()).isZero();
            assertThat(dd.maxDrawdownSats()).isZero();
            assertThat(dd.maxDrawdownPct()).isEqualByComparingTo(BigDecimal.ZERO);
        }
    }

    @Test
    void anUnrecordedValueIsNoFallToZero() {
        List<PortfolioSnapshot> curve = values(1_000_000L, null, 1_010_000L);

        PerformanceAggregator.Drawdown dd = PerformanceAggregator.drawdown(curve);
        assertThat(dd.maxDrawdownSats()).isZero();
        assertThat(dd.maxDrawdownPct()).isEqualByComparingTo(BigDecimal.ZERO);
        assertThat(PerformanceAggregator.weekly(curve, Map.of())).singleElement()
                .extracting(WeeklySummary::peakValueSats, WeeklySummary::troughValueSats)
                .containsExactly(1_010_000L, 1_000_000L);
    }

    private static List<PortfolioSnapshot> values(Long... values) {
        LocalDate day = LocalDate.of(2024, 1, 1);
        PortfolioSnapshot[] out = new PortfolioSnapshot[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = new PortfolioSnapshot(day.plusDays(i), null, null, null, null, null, null, null, null,
                    null, values[i], null, null, null, null, null, null, null);
        }
        return List.of(out);
    }
}
