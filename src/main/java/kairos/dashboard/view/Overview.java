package kairos.dashboard.view;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;

/**
 * Latest composite decision, prices and today's P&L shown on the Overview tab.
 * Reference-typed fields may be null, e.g. when there is no open position.
 */
public record Overview(BigDecimal composite,
                       Instant compositeAt,
                       String signal,
                       BigDecimal confidence,
                       Instant signalAt,
                       BigDecimal newsScore,
                       BigDecimal socialScore,
                       BigDecimal technicalScore,
                       BigDecimal btcPriceUsd,
                       BigDecimal btcPriceChangePct,
                       BigDecimal fundingRate,
                       String fundingSignal,
                       Long portfolioValueSats,
                       Long balanceSats,
                       Long unrealisedPnlSats,
                       Long realisedPnlDaySats,
                       LocalDate snapshotDate,
                       OpenPosition openPosition) {
}
