package kairos.performance.report;

import java.math.BigDecimal;

/**
 * Aggregates over the whole recorded history: win rate over closed trades,
 * net P&L after funding and fees, peak value and worst drawdown off the
 * recorded value series.
 */
public record PerformanceMetrics(
        double winRate,
        int totalClosedTrades,
        long netPnlAfterFeesSats,
        long fundingPaidSats,
        long peakValueSats,
        long maxDrawdownSats,
        BigDecimal maxDrawdownPct
) {
}
