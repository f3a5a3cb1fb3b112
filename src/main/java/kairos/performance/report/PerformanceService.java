/*
 * Turns report requests into UTC date windows, loads snapshot rows plus trade-derived fees or win
 * counts for them, and leaves the arithmetic to PerformanceAggregator. Weekly and monthly lists
 * are cut to the requested count after the aggregator sorts them newest first, and metrics spans
 * the whole history.
 */
package kairos.performance.report;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Stream;

import kairos.performance.snapshot.PortfolioSnapshot;
import kairos.performance.snapshot.PortfolioSnapshotRepository;
import kairos.performance.snapshot.TradePnlReader;

import org.springframework.stereotype.Service;

/**
 * Report reads, read-only. Date windows are taken from "today" in UTC to match
 * the UTC-keyed snapshot table.
 */
@Service
public class PerformanceService {

    private final PortfolioSnapshotRepository repository;
    private final TradePnlReader tradePnl;

    public PerformanceService(PortfolioSnapshotRepository repository, TradePnlReader tradePnl) {
        this.repository = repository;
        this.tradePnl = tradePnl;
    }

    public List<DailyEntry> daily(int days) {
        // recent(days) bounds the rows, which reach further back than days when dates are missing,
        // so the fee map starts at the oldest row returned.
        List<PortfolioSnapshot> rows = repository.recent(days);
        LocalDate start = rows.isEmpty() ? today() : rows.get(rows.size() - 1).snapshotDate();
        return PerformanceAggregator.daily(rows, tradePnl.feesByCloseDate(start));
    }

    public List<WeeklySummary> weekly(int weeks) {
        // Today minus 12 weeks falls inside a thirteenth Monday-anchored bucket when the current
        // week is counted, so the limit keeps the newest 12 and drops that oldest, partial bucket.
        LocalDate start = today().minusWeeks(weeks);
        return limit(PerformanceAggregator.weekly(repository.since(start), tradePnl.feesByCloseDate(start)).stream(),
                weeks);
    }

    public List<MonthlySummary> monthly(int months) {
        // Anchors on the first of this month and steps back months − 1, so months = 6 covers
        // exactly six calendar months including the current one.
        LocalDate start = today().withDayOfMonth(1).minusMonths(months - 1L);
        return limit(PerformanceAggregator.monthly(
                repository.since(start),
                tradePnl.feesByCloseDate(start),
                tradePnl.winCountsByMonth(start)).stream(),
                months);
    }

    public PerformanceMetrics metrics() {
        List<PortfolioSnapshot> curve = repository.all();
        // drawdown expects the series oldest first, so this relies on all() returning rows in that
        // order.
        PerformanceAggregator.Drawdown dd = PerformanceAggregator.drawdown(curve);
        long realisedTotal = tradePnl.sumClosedAllTime();
        // Funding comes from the per-day snapshot columns, whereas realised P&L and fees come from
        // closed trades.
        long fundingTotal = curve.stream().mapToLong(s -> PerformanceAggregator.or0(s.fundingPaidDaySats())).sum();
        long feesTotal = tradePnl.feesAllTime();
        int closed = tradePnl.closedCount();
        int profitable = tradePnl.profitableCount();
        // Rounded to four decimals, e.g. 2 profitable of 3 closed gives 0.6667; zero closed trades
        // gives 0.0 instead of dividing by zero.
        double winRate = closed == 0 ? 0.0 : Math.round((double) profitable / closed * 10_000.0) / 10_000.0;
        return new PerformanceMetrics(winRate, closed, realisedTotal - fundingTotal - feesTotal, fundingTotal,
                dd.peakValueSats(), dd.maxDrawdownSats(), dd.maxDrawdownPct());
    }

    private static <T> List<T> limit(Stream<T> stream, int n) {
        return stream.limit(n).toList();
    }

    private static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }
}
