package kairos.performance.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kairos.performance.snapshot.PortfolioSnapshot;

/**
 * Pure aggregation over daily {@link PortfolioSnapshot} rows and fee totals
 * keyed by close date. Net P&L is {@code realised − funding − fees}; drawdown
 * is taken off the recorded {@code portfolio_value_sats} series.
 */
public final class PerformanceAggregator {

    private PerformanceAggregator() {
    }

    /** Maps each snapshot row to a report line, attaching the date's fee total. */
    public static List<DailyEntry> daily(List<PortfolioSnapshot> snapshots, Map<LocalDate, Long> feesByDate) {
        // Output follows the order of the given snapshots. Null columns become 0, and a date with
        // no fee entry is charged 0 fees.
        List<DailyEntry> out = new ArrayList<>();
        for (PortfolioSnapshot s : snapshots) {
            long realised = or0(s.realisedPnlDaySats());
            long funding = or0(s.fundingPaidDaySats());
            long fees = feesByDate.getOrDefault(s.snapshotDate(), 0L);
            out.add(new DailyEntry(
                    s.snapshotDate(),
                    realised,
                    or0(s.unrealisedPnlSats()),
                    realised - funding - fees,
                    or0(s.stopLossesHitToday()),
                    or0(s.takeProfitsHitToday()),
                    or0(s.portfolioValueSats()),
                    funding,
                    s.btcPriceUsd()
            ));
        }
        return out;
    }

    /**
     * Rolls daily snapshots up by ISO week (Monday anchor), newest first, with
     * the highest and lowest recorded value of each week.
     */
    public static List<WeeklySummary> weekly(List<PortfolioSnapshot> snapshots, Map<LocalDate, Long> feesByDate) {
        // sum fees by week (Monday anchor)
        Map<LocalDate, Long> feesByWeek = new LinkedHashMap<>();
        // getValue() is 1 for Monday through 7 for Sunday, so this steps back to that week's
        // Monday; a Sunday goes back 6 days. Fees in weeks with no snapshot are summed but never
        // read.
        feesByDate.forEach((d, f) -> feesByWeek.merge(d.minusDays(d.getDayOfWeek().getValue() - 1), f, Long::sum));

        Map<LocalDate, List<PortfolioSnapshot>> byWeek = new LinkedHashMap<>();
        for (PortfolioSnapshot s : snapshots) {
            LocalDate week = s.snapshotDate().minusDays(s.snapshotDate().getDayOfWeek().getValue() - 1);
            byWeek.computeIfAbsent(week, k -> new ArrayList<>()).add(s);
        }

        List<WeeklySummary> out = new ArrayList<>();
        byWeek.forEach((week, rows) -> {
            long realised = 0, funding = 0;
            int sl = 0, tp = 0, profitable = 0, losing = 0;
            // Unrecorded values are passed over, so they pull neither the peak nor the trough; a week
            // with no recorded value reports 0 for both rather than the sentinels.
            long peak = Long.MIN_VALUE, trough = Long.MAX_VALUE;
            for (PortfolioSnapshot s : rows) {
                long d = or0(s.realisedPnlDaySats());
                realised += d;
                funding += or0(s.fundingPaidDaySats());
                sl += or0(s.stopLossesHitToday());
                tp += or0(s.takeProfitsHitToday());
                // A day with exactly zero realised P&L counts as neither profitable nor losing.
                if (d > 0) profitable++;
                else if (d < 0) losing++;
                if (s.portfolioValueSats() != null) {
                    peak = Math.max(peak, s.portfolioValueSats());
                    trough = Math.min(trough, s.portfolioValueSats());
                }
            }
            long fees = feesByWeek.getOrDefault(week, 0L);
            out.add(new WeeklySummary(week, realised, realised - funding - fees,
                    peak == Long.MIN_VALUE ? 0 : peak, trough == Long.MAX_VALUE ? 0 : trough,
                    sl, tp, profitable, losing, funding));
        });
        // Map order is insertion order. This sort alone puts the newest week first.
        out.sort(Comparator.comparing(WeeklySummary::week).reversed());
        return out;
    }

    /**
     * Rolls daily snapshots up by calendar month, newest first. Win rate comes
     * from {@code winCountsByMonth} as {@code [wins, total]} per month.
     */
    public static List<MonthlySummary> monthly(List<PortfolioSnapshot> snapshots,
                                               Map<LocalDate, Long> feesByDate,
                                               Map<LocalDate, int[]> winCountsByMonth) {
        Map<LocalDate, Long> feesByMonth = new LinkedHashMap<>();
        feesByDate.forEach((d, f) -> feesByMonth.merge(d.withDayOfMonth(1), f, Long::sum));

        Map<LocalDate, List<PortfolioSnapshot>> byMonth = new LinkedHashMap<>();
        for (PortfolioSnapshot s : snapshots) {
            byMonth.computeIfAbsent(s.snapshotDate().withDayOfMonth(1), k -> new ArrayList<>()).add(s);
        }

        List<MonthlySummary> out = new ArrayList<>();
        byMonth.forEach((month, rows) -> {
            long realised = 0, funding = 0, fees = feesByMonth.getOrDefault(month, 0L);
            int profitable = 0, losing = 0;
            for (PortfolioSnapshot s : rows) {
                long d = or0(s.realisedPnlDaySats());
                realised += d;
                funding += or0(s.fundingPaidDaySats());
                if (d > 0) profitable++;
                else if (d < 0) losing++;
            }
            // A month with no closed trades gets [0, 0], which gives a win rate of 0.0 rather than
            // a division by zero.
            int[] wins = winCountsByMonth.getOrDefault(month, new int[] {0, 0});
            // Rounded to 4 decimal places, so 2 wins of 3 gives 0.6667.
            double winRate = wins[1] == 0 ? 0.0 : Math.round((double) wins[0] / wins[1] * 10_000.0) / 10_000.0;
            out.add(new MonthlySummary(month, realised, funding, realised - funding - fees,
                    winRate, profitable, losing));
        });
        out.sort(Comparator.comparing(MonthlySummary::month).reversed());
        return out;
    }

    /**
     * Worst drawdown off the recorded {@code portfolio_value_sats} series,
     * given oldest first.
     */
    public static Drawdown drawdown(List<PortfolioSnapshot> ascending) {
        // Drawdown is measured from the highest value seen so far. Values 100, 120, 90, 130 give a
        // max drawdown of -30 from the peak 120, which is -25.00%.
        long runningPeak = Long.MIN_VALUE, overallPeak = Long.MIN_VALUE;
        long maxDrawdown = 0, peakAtMaxDrawdown = 0;
        for (PortfolioSnapshot s : ascending) {
            // A day whose value was not recorded (a failed live read) is no fall to 0.
            if (s.portfolioValueSats() == null) {
                continue;
            }
            long value = s.portfolioValueSats();
            runningPeak = Math.max(runningPeak, value);
            overallPeak = Math.max(overallPeak, value);
            long dd = value - runningPeak; // <= 0
            if (dd < maxDrawdown) {
                maxDrawdown = dd;
                peakAtMaxDrawdown = runningPeak;
            }
        }
        // With no recorded value the Long.MIN_VALUE sentinel would leak out, so the peak is reported
        // as 0.
        long peak = overallPeak == Long.MIN_VALUE ? 0 : overallPeak;
        // The percentage is negative, like the sats figure. It is worked out in double and set to
        // 2 places HALF_UP. It is 0 when there was no drawdown or the peak it fell from was not
        // positive.
        BigDecimal pct = peakAtMaxDrawdown > 0
                ? BigDecimal.valueOf(maxDrawdown * 100.0 / peakAtMaxDrawdown).setScale(2, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        return new Drawdown(peak, maxDrawdown, pct);
    }

    /** Peak value, worst drawdown (sats, ≤ 0), and the same as % of the peak it fell from. */
    public record Drawdown(long peakValueSats, long maxDrawdownSats, BigDecimal maxDrawdownPct) {
    }

    /**
     * A null column means "not recorded". Every report total treats it as 0.
     */
    static long or0(Long v) {
        return v == null ? 0 : v;
    }

    static int or0(Integer v) {
        return v == null ? 0 : v;
    }
}
