package kairos.performance.report;

import java.time.LocalDate;

/**
 * Weekly rollup of daily snapshots, with the highest and lowest recorded
 * portfolio value within the week.
 */
public record WeeklySummary(
        LocalDate week,
        long realisedPnlSats,
        long netPnlSats,
        long peakValueSats,
        long troughValueSats,
        int stopLosses,
        int takeProfits,
        int profitableDays,
        int losingDays,
        long fundingPaidSats
) {
}
