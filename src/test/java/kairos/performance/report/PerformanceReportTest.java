/*
 * Writes portfolio snapshots and trades with SQL and reads the performance reports, mostly over
 * HTTP through report, which also checks that each request logged one platform trace row. Net P&L
 * is the realised P&L less funding and less the fees of trades closed on that day, week or month,
 * with null fees and funding taken as zero. Before each test the tables are emptied and an open
 * trade with large PnL and fees is inserted, which no expected figure counts. One test builds the
 * service on its own connection, with a far-east session time zone, to show that days and months
 * are taken in UTC.
 */
package kairos.performance.report;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import kairos.IntegrationTest;
import kairos.performance.snapshot.PortfolioSnapshotRepository;
import kairos.performance.snapshot.TradePnlReader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * The performance report endpoints over stored snapshots and closed trades: the daily, weekly and
 * monthly windows relative to today (UTC), net P&L after funding and the fees of trades closed on
 * each day, week and month bucketing, win rates, drawdown, and the trace of each request.
 */
class PerformanceReportTest extends IntegrationTest {

    /**
     * Read once when the class loads, in UTC, because the reports bucket by UTC date.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

    @Autowired
    private TestRestTemplate rest;

    /**
     * Gives the URL and credentials for opening a connection apart from the shared pool.
     */
    @Autowired
    private DataSourceProperties dataSource;

    @BeforeEach
    void clean() {
        truncate("portfolio_snapshots", "trades", "activity_log");
        // Open trades never count, whatever they carry.
        jdbc.update("INSERT INTO trades (side, status, pnl_sats, opening_fee_sats, closing_fee_sats) "
                + "VALUES ('buy', 'open', 999, 500, 500)");
    }

    @Test
    void dailyChargesEachDayTheFeesOfTradesClosedThatDay() {
        // Today: 1000 realised − 50 funding − fees 10 + 12 of today's trade = 928.
        snapshot(TODAY, 1000L, 50L, 1_010_000L);
        // Yesterday: −300 − 20 = −320 with no trade; its null value is reported as 0.
        snapshot(TODAY.minusDays(1), -300L, 20L, null);
        // Days without a snapshot: the three newest rows reach back five days, and so do the fees.
        snapshot(TODAY.minusDays(5), 400L, null, 990_000L);
        // Dropped by days=3, along with its 00:30 trade, although it lies inside the date range.
        snapshot(TODAY.minusDays(6), 9999L, 0L, 980_000L);
        closedTrade(TODAY, LocalTime.of(0, 5), 10, 10L, 12L);
        closedTrade(TODAY.minusDays(5), LocalTime.of(23, 30), 10, null, 10L);
        closedTrade(TODAY.minusDays(6), LocalTime.of(0, 30), 10, 7L, 7L);

        List<DailyEntry> days = report("/performance/daily?days=3", new ParameterizedTypeReference<>() { });

        assertThat(days).extracting(DailyEntry::date)
                .containsExactly(TODAY, TODAY.minusDays(1), TODAY.minusDays(5));
        // The trades' own PnL of 10 never counts; the realised figure comes from the snapshots.
        assertThat(days).extracting(DailyEntry::netPnlSats).containsExactly(928L, -320L, 390L);
        assertThat(days).extracting(DailyEntry::portfolioValueSats).containsExactly(1_010_000L, 0L, 990_000L);
    }

    @Test
    void weeklyBucketsByIsoWeekNewestFirst() {
        // The Monday starting today's ISO week, or today if it is Monday.
        LocalDate monday = TODAY.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        // Inside the window but in a third, older week: the limit drops it.
        snapshot(TODAY.minusWeeks(2), 5000L, 0L, 5000L);
        snapshot(monday.minusDays(7), 100L, 10L, 1000L);
        snapshot(monday.minusDays(1), -40L, 5L, 900L);
        snapshot(monday, 70L, null, 1100L);
        closedTrade(monday.minusDays(1), LocalTime.of(23, 30), 10, 4L, 4L);
        closedTrade(monday, LocalTime.of(0, 30), 10, 1L, 2L);

        // This week: 70 realised − 0 funding − fees 1 + 2 = 67, peak and trough 1100. Last week:
        // 100 − 40 = 60 realised, 10 + 5 = 15 funding, fees 4 + 4 = 8, so 60 − 15 − 8 = 37, peak
        // 1000 and trough 900.
        List<WeeklySummary> weeks = report("/performance/weekly?weeks=2", new ParameterizedTypeReference<>() { });

        assertThat(weeks).containsExactly(
                new WeeklySummary(monday, 70, 67, 1100, 1100, 0, 0, 1, 0, 0),
                new WeeklySummary(monday.minusDays(7), 60, 37, 1000, 900, 0, 0, 1, 1, 15));
    }

    @Test
    void monthlyBucketsByCalendarMonthWithWinRateFromClosedTrades() {
        // The first day of this month; the day before it belongs to the previous month.
        LocalDate month = TODAY.withDayOfMonth(1);
        LocalDate previous = month.minusMonths(1);
        snapshot(previous, 200L, 20L, 1L);
        snapshot(month.minusDays(1), -50L, 0L, 1L);
        snapshot(month, 10L, 1L, 1L);
        closedTrade(previous, LocalTime.NOON, 200, 3L, 3L);
        closedTrade(previous, LocalTime.NOON, 0, 0L, 0L);
        closedTrade(month.minusDays(1), LocalTime.of(23, 30), -50, 2L, 2L);

        // This month: 10 − 1 = 9, with no trades closed and a win rate of 0.0. Last month: 200 −
        // 50 = 150 realised, 20 funding, fees 6 + 0 + 4 = 10, so 120; of the trades with PnL 200,
        // 0 and −50, the zero is neither a win nor a loss, which gives 1/3, 0.3333.
        List<MonthlySummary> months = report("/performance/monthly?months=2", new ParameterizedTypeReference<>() { });

        assertThat(months).containsExactly(
                new MonthlySummary(month, 10, 1, 9, 0.0, 1, 0),
                new MonthlySummary(previous, 150, 20, 120, 0.3333, 1, 1));
    }

    @Test
    void feesAndWinsFallOnTheUtcDayWhateverTheSessionTimeZone() {
        LocalDate lastOfPrevious = TODAY.withDayOfMonth(1).minusDays(1);
        snapshot(lastOfPrevious, 100L, 0L, 1000L);
        // Noon UTC on the last day of a month is already the next day and month at UTC+14.
        closedTrade(lastOfPrevious, LocalTime.NOON, 100, 3L, 4L);
        // The last argument suppresses closing, so the one connection, and the time zone set on
        // it, serves every query the service makes.
        SingleConnectionDataSource kiritimati = new SingleConnectionDataSource(
                dataSource.getUrl(), dataSource.getUsername(), dataSource.getPassword(), true);
        try {
            NamedParameterJdbcTemplate session = new NamedParameterJdbcTemplate(kiritimati);
            session.getJdbcTemplate().execute("SET TIME ZONE 'Pacific/Kiritimati'");
            // Built by hand on that connection, outside the Spring context, so the session zone
            // governs every date the service computes.
            PerformanceService service = new PerformanceService(
                    new PortfolioSnapshotRepository(session), new TradePnlReader(session));

            // 100 − 0 − fees 3 + 4 = 93, only if the fees fall on the UTC day of the snapshot and
            // not on the local next day.
            assertThat(service.daily(30)).extracting(DailyEntry::netPnlSats).containsExactly(93L);
            // A win rate of 1.0 means the winning trade was counted in the UTC month.
            assertThat(service.monthly(2)).extracting(MonthlySummary::winRate).containsExactly(1.0);
        } finally {
            kiritimati.destroy();
        }
    }

    @Test
    void metricsOverTheWholeHistory() {
        // With no closed trades or snapshots the metrics are zeros, not errors.
        PerformanceMetrics empty = report("/performance/metrics", new ParameterizedTypeReference<>() { });
        assertThat(empty.winRate()).isZero();
        assertThat(empty.peakValueSats()).isZero();
        assertThat(empty.maxDrawdownSats()).isZero();

        snapshot(TODAY.minusDays(2), 0L, 1L, 1000L);
        snapshot(TODAY.minusDays(1), 0L, 2L, 1300L);
        snapshot(TODAY, 0L, null, 1200L);
        // Closed forty days ago, yet it counts, because the metrics span the whole history.
        closedTrade(TODAY.minusDays(40), LocalTime.NOON, 500, 10L, 10L);
        closedTrade(TODAY, LocalTime.MIDNIGHT, -100, 5L, 5L);
        closedTrade(TODAY, LocalTime.MIDNIGHT, 0, null, 5L);

        // PnL 500, −100 and 0 give one win in three, 0.3333. Funding is 1 + 2 + null = 3, fees 20
        // + 10 + 5 = 35, and net is 400 − 3 − 35. From the peak of 1300 the fall to 1200 is −100,
        // and −100 / 1300 × 100 = −7.69.
        PerformanceMetrics m = report("/performance/metrics", new ParameterizedTypeReference<>() { });

        assertThat(m.winRate()).isEqualTo(0.3333);
        assertThat(m.totalClosedTrades()).isEqualTo(3);
        assertThat(m.fundingPaidSats()).isEqualTo(3);
        assertThat(m.netPnlAfterFeesSats()).isEqualTo(400 - 3 - 35);
        assertThat(m.peakValueSats()).isEqualTo(1300);
        assertThat(m.maxDrawdownSats()).isEqualTo(-100);
        assertThat(m.maxDrawdownPct()).isEqualByComparingTo("-7.69");
    }

    /** GETs a report and checks that exactly this request was traced as a platform report. */
    private <T> T report(String path, ParameterizedTypeReference<T> type) {
        // Counting before and after the call shows exactly one trace row was added, whatever
        // earlier requests left.
        int before = traced();
        ResponseEntity<T> response = rest.exchange(path, HttpMethod.GET, null, type);
        assertThat(response.getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(traced()).isEqualTo(before + 1);
        return response.getBody();
    }

    private int traced() {
        return jdbc.queryForObject("SELECT count(*) FROM activity_log WHERE category = 'platform' "
                + "AND event = 'performance.report' AND status = 'success'", Integer.class);
    }

    private void snapshot(LocalDate date, Long realised, Long funding, Long value) {
        // Null arguments are stored as SQL NULLs, the case where a day recorded no funding or
        // value.
        jdbc.update("INSERT INTO portfolio_snapshots (snapshot_date, realised_pnl_day_sats, funding_paid_day_sats, "
                + "portfolio_value_sats) VALUES (?, ?, ?, ?)", date, realised, funding, value);
    }

    private void closedTrade(LocalDate day, LocalTime at, long pnl, Long openingFee, Long closingFee) {
        // closed_at is stored as an instant with a UTC offset, so its UTC date is always the given
        // day, whatever the session zone.
        jdbc.update("INSERT INTO trades (side, status, pnl_sats, opening_fee_sats, closing_fee_sats, closed_at) "
                + "VALUES ('buy', 'closed', ?, ?, ?, ?)",
                pnl, openingFee, closingFee, day.atTime(at).atOffset(ZoneOffset.UTC));
    }
}
