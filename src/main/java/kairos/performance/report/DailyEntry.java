package kairos.performance.report;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One row of the daily report: a stored snapshot plus the day's net P&L after
 * funding and fees.
 */
public record DailyEntry(
        LocalDate date,
        long realisedPnlSats,
        long unrealisedPnlSats,
        long netPnlSats,
        int stopLossesToday,
        int takeProfitsToday,
        long portfolioValueSats,
        long fundingPaidSats,
        BigDecimal btcPriceUsd
) {
}
