package kairos.dashboard.view;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One daily point of the RSI, MACD and ADX indicator time series.
 */
public record IndicatorPoint(LocalDate date,
                              BigDecimal rsiDaily,
                              BigDecimal rsiWeekly,
                              BigDecimal rsiMonthly,
                              BigDecimal macdLine,
                              BigDecimal macdSignal,
                              BigDecimal macdHistogram,
                              Double adx,
                              Double plusDi,
                              Double minusDi) {
}
