package kairos.dashboard.view;

import java.math.BigDecimal;

/**
 * Technical indicators for the Sentiment tab KPI strip and trend chart.
 * Every field may be null.
 */
public record Indicators(BigDecimal ma7,
                         BigDecimal ma30,
                         BigDecimal momentum,
                         BigDecimal roc7,
                         BigDecimal roc30,
                         BigDecimal volatility,
                         BigDecimal rsi,
                         BigDecimal drawdown,
                         BigDecimal technicalScore,
                         BigDecimal rsiWeekly,
                         BigDecimal rsiMonthly,
                         String rsiZone,
                         String rsiVeto,
                         String rsiDivergence,
                         BigDecimal macdLine,
                         BigDecimal macdSignal,
                         BigDecimal macdHistogram,
                         String macdCross,
                         String macdZero,
                         String macdDivergence,
                         Double adx,
                         Double plusDi,
                         Double minusDi,
                         String regime,
                         String intradayRegime) {
}
