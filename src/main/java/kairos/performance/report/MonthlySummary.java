package kairos.performance.report;

import java.time.LocalDate;

/**
 * Monthly rollup of daily snapshots, with fees and win counts taken from
 * closed trades.
 */
public record MonthlySummary(
        LocalDate month,
        long realisedPnlSats,
        long fundingPaidSats,
        long netPnlAfterFeesSats,
        double winRate,
        int profitableDays,
        int losingDays
) {
}
