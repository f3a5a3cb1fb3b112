package kairos.performance.snapshot;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One day's recorded portfolio state, as computed by the snapshot job.
 * Null columns mean "not recorded", never zero.
 */
public record PortfolioSnapshot(
        LocalDate snapshotDate,
        Long balanceSats,
        Long marginUsedSats,
        Long marginAvailableSats,
        Long realisedPnlDaySats,
        Long realisedPnlWeekSats,
        Long realisedPnlMonthSats,
        Long realisedPnlTotalSats,
        Integer openPositionCount,
        Long unrealisedPnlSats,
        Long portfolioValueSats,
        BigDecimal btcPriceUsd,
        Integer tradesOpenedToday,
        Integer tradesClosedToday,
        Integer stopLossesHitToday,
        Integer takeProfitsHitToday,
        Long fundingPaidDaySats,
        Long fundingPaidMonthSats
) {
}
