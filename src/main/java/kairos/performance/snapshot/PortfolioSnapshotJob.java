/*
 * On each scheduled run (cron from kairos.schedule.portfolio-cron, in UTC), collects realised P&L
 * from closed trades, today's activity-log counts, funding totals, the latest daily BTC close and
 * live account state. It then upserts them as that UTC date's snapshot row and traces the run.
 * Only the live account read is guarded: its failure is traced and leaves those columns null, and
 * the row is still written. A failure in any other read propagates, so no row is written for that
 * run.
 */
package kairos.performance.snapshot;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kairos.client.lnmarkets.Account;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.client.lnmarkets.RunningTrade;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Daily portfolio-state snapshot. A failed live account read leaves its
 * snapshot columns null. The row is upserted by date, one row per day.
 */
@Component
public class PortfolioSnapshotJob {

    private final LnMarketsClient lnMarkets;
    private final TradePnlReader tradePnl;
    private final ActivityCountReader activityCounts;
    private final PriceContextReader priceContext;
    private final PortfolioSnapshotRepository repository;
    private final ActivityLogger activityLogger;

    public PortfolioSnapshotJob(
            LnMarketsClient lnMarkets,
            TradePnlReader tradePnl,
            ActivityCountReader activityCounts,
            PriceContextReader priceContext,
            PortfolioSnapshotRepository repository,
            ActivityLogger activityLogger
    ) {
        this.lnMarkets = lnMarkets;
        this.tradePnl = tradePnl;
        this.activityCounts = activityCounts;
        this.priceContext = priceContext;
        this.repository = repository;
        this.activityLogger = activityLogger;
    }

    @Scheduled(cron = "${kairos.schedule.portfolio-cron}", zone = "UTC")
    public void computePortfolioSnapshot() {
        // Taken once so the activity counts and the upsert key name the same UTC day even if the
        // run straddles midnight.
        LocalDate date = LocalDate.now(ZoneOffset.UTC);

        // realised P&L over rolling windows and all time
        long realisedDay = tradePnl.sumClosedSince(Duration.ofDays(1));
        long realisedWeek = tradePnl.sumClosedSince(Duration.ofDays(7));
        long realisedMonth = tradePnl.sumClosedSince(Duration.ofDays(30));
        long realisedTotal = tradePnl.sumClosedAllTime();

        // activity-log counts for today (UTC) and funding over rolling windows
        int opened = activityCounts.opened(date);
        int closed = activityCounts.closed(date);
        int stopLosses = activityCounts.stopLosses(date);
        int takeProfits = activityCounts.takeProfits(date);
        // Funding windows end at the moment of the run, so the day figure is the 24 hours before
        // the cron fires, not the UTC calendar day the counts above use. The month figure is 30
        // days, not a calendar month.
        long fundingDay = activityCounts.fundingSince(Duration.ofDays(1));
        long fundingMonth = activityCounts.fundingSince(Duration.ofDays(30));

        BigDecimal btcPrice = priceContext.latestDailyClose();

        // live account facts — unavailable degrades to nulls, recorded in the trace
        Long balance = null;
        Long marginUsed = null;
        Long marginAvailable = null;
        Integer openCount = null;
        Long unrealised = null;
        Long portfolioValue = null;
        // Fields are assigned only after both account() and running() return, so a failure in
        // either leaves all six live fields null rather than a partial mix.
        try {
            Account account = lnMarkets.account();
            List<RunningTrade> open = lnMarkets.running();
            long unrealisedSum = open.stream().mapToLong(RunningTrade::unrealizedPnlSats).sum();
            balance = account.balanceSats();
            marginAvailable = account.marginAvailableSats();
            marginUsed = open.stream().mapToLong(RunningTrade::marginSats).sum();
            openCount = open.size();
            unrealised = unrealisedSum;
            // Value is cash balance plus open unrealised P&L, e.g. a 1,000,000 balance with
            // −20,000 unrealised gives 980,000.
            portfolioValue = balance + unrealisedSum;
        } catch (RuntimeException e) {
            activityLogger.logFailure(ActivityCategory.PLATFORM, "snapshot.live_unavailable",
                    "Live account/position read failed for " + date,
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // The upsert is keyed by date, so a second run on the same UTC day replaces that day's
        // row.
        repository.upsert(new PortfolioSnapshot(
                date, balance, marginUsed, marginAvailable,
                realisedDay, realisedWeek, realisedMonth, realisedTotal,
                openCount, unrealised, portfolioValue, btcPrice,
                opened, closed, stopLosses, takeProfits,
                fundingDay, fundingMonth));

        // HashMap rather than Map.of because portfolioValue and openCount are null after a failed
        // live read, and Map.of rejects null values.
        Map<String, Object> detail = new HashMap<>();
        detail.put("realisedTotalSats", realisedTotal);
        detail.put("portfolioValueSats", portfolioValue);
        detail.put("openPositions", openCount);
        // Success is logged even after a live-read failure, so such a day carries both a failure
        // and a success trace.
        activityLogger.logSuccess(ActivityCategory.PLATFORM, "snapshot.computed",
                "Portfolio snapshot for " + date, detail);
    }
}
