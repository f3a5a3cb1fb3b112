package kairos.performance.snapshot;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import kairos.IntegrationTest;
import kairos.Stubs;
import kairos.client.lnmarkets.Account;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.client.lnmarkets.OpenOrder;
import kairos.client.lnmarkets.RunningTrade;
import kairos.trace.ActivityLogger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The daily portfolio snapshot job: realised P&L windows from closed trades, today's counts and
 * funding from the activity log, the last daily close, the live columns from the exchange
 * stand-in, the upsert by date, and the degraded row when the exchange can't be reached.
 */
class PortfolioSnapshotJobTest extends IntegrationTest {

    @Autowired
    private PortfolioSnapshotJob portfolioSnapshotJob;

    @Autowired
    private LnMarketsClient lnMarketsClient;

    @Autowired
    private TradePnlReader tradePnlReader;

    @Autowired
    private ActivityCountReader activityCountReader;

    @Autowired
    private PriceContextReader priceContextReader;

    @Autowired
    private PortfolioSnapshotRepository repository;

    @Autowired
    private ActivityLogger activityLogger;

    @BeforeAll
    static void exchange() {
        Stubs.startExchange();
    }

    @BeforeEach
    void clean() {
        truncate("portfolio_snapshots", "trades", "activity_log", "btc_daily_prices");
        closedTrade("1 hour", 500);
        closedTrade("3 days", -200);
        closedTrade("20 days", 300);
        closedTrade("60 days", 1000);
        jdbc.update("INSERT INTO trades (side, status, pnl_sats) VALUES ('buy', 'open', 7777)");

        activity("0 hours", "trade.opened", null);
        activity("0 hours", "trade.opened", null);
        activity("0 hours", "trade.closed", null);
        activity("0 hours", "trade.reconciled", "{\"reason\": \"stop_loss\"}");
        activity("0 hours", "trade.reconciled", "{\"reason\": \"take_profit\"}");
        activity("1 hour", "funding.paid", "{\"fundingPaidSats\": 40}");
        activity("10 days", "funding.paid", "{\"fundingPaidSats\": 60}");
        activity("40 days", "funding.paid", "{\"fundingPaidSats\": 1000}");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        jdbc.update("INSERT INTO activity_log (occurred_at, category, event) VALUES (?, 'trade', 'trade.opened')",
                today.minusDays(1).atTime(12, 0).atOffset(ZoneOffset.UTC));
        jdbc.update("INSERT INTO btc_daily_prices (date, close_usd) VALUES (?, 51000.5), (?, 50000)",
                today.minusDays(1), today.minusDays(2));
    }

    @Test
    void writesOneRowForTodayFromTradesActivityPricesAndTheExchange() {
        String price = lnMarketsClient.price().toPlainString();
        BigDecimal stop = new BigDecimal(price).divide(BigDecimal.valueOf(2));
        RunningTrade mine = lnMarketsClient.open(new OpenOrder("buy", 100, 10, stop, null));
        try {
            // Move the price so the running trade carries a non-zero unrealised P&L.
            Stubs.setPrice(new BigDecimal(price).multiply(new BigDecimal("1.01")).toPlainString());
            portfolioSnapshotJob.computePortfolioSnapshot();
            Account account = lnMarketsClient.account();
            long balance = account.balanceSats();
            List<RunningTrade> open = lnMarketsClient.running();
            long unrealised = open.stream().mapToLong(RunningTrade::unrealizedPnlSats).sum();
            assertThat(unrealised).isNotZero();

            Map<String, Object> row = jdbc.queryForMap("SELECT * FROM portfolio_snapshots");
            assertThat(row).containsEntry("snapshot_date", Date.valueOf(LocalDate.now(ZoneOffset.UTC)))
                    .containsEntry("realised_pnl_day_sats", 500L)
                    .containsEntry("realised_pnl_week_sats", 300L)
                    .containsEntry("realised_pnl_month_sats", 600L)
                    .containsEntry("realised_pnl_total_sats", 1600L)
                    .containsEntry("trades_closed_today", 3)
                    .containsEntry("stop_losses_hit_today", 1)
                    .containsEntry("take_profits_hit_today", 1)
                    .containsEntry("funding_paid_day_sats", 40L)
                    .containsEntry("funding_paid_month_sats", 100L)
                    .containsEntry("balance_sats", balance)
                    .containsEntry("margin_available_sats", account.marginAvailableSats())
                    .containsEntry("open_position_count", open.size())
                    .containsEntry("margin_used_sats", open.stream().mapToLong(RunningTrade::marginSats).sum())
                    .containsEntry("unrealised_pnl_sats", unrealised)
                    .containsEntry("portfolio_value_sats", balance + unrealised);
            assertThat((BigDecimal) row.get("btc_price_usd")).isEqualByComparingTo("51000.5");
        } finally {
            Stubs.setPrice(price);
            lnMarketsClient.close(mine.id());
        }

        closedTrade("2 hours", 25);
        portfolioSnapshotJob.computePortfolioSnapshot();

        assertThat(jdbc.queryForObject("SELECT count(*) FROM portfolio_snapshots", Long.class)).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT realised_pnl_day_sats FROM portfolio_snapshots", Long.class))
                .isEqualTo(525);
    }

    @Test
    void exchangeUnreachableLeavesLiveColumnsNullAndLogsIt() {
        PortfolioSnapshotJob offline = new PortfolioSnapshotJob(
                new LnMarketsClient("http://127.0.0.1:1", "k", "s", "p"),
                tradePnlReader, activityCountReader, priceContextReader, repository, activityLogger);

        offline.computePortfolioSnapshot();

        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM portfolio_snapshots");
        assertThat(row).containsEntry("realised_pnl_total_sats", 1600L)
                .containsEntry("balance_sats", null)
                .containsEntry("margin_used_sats", null)
                .containsEntry("margin_available_sats", null)
                .containsEntry("open_position_count", null)
                .containsEntry("unrealised_pnl_sats", null)
                .containsEntry("portfolio_value_sats", null);
        assertThat(jdbc.queryForList(
                "SELECT category || ' ' || status FROM activity_log WHERE event = 'snapshot.live_unavailable'",
                String.class)).containsExactly("platform failure");
    }

    private void closedTrade(String ago, long pnl) {
        jdbc.update("INSERT INTO trades (side, status, pnl_sats, closed_at) "
                + "VALUES ('buy', 'closed', ?, now() - ?::interval)", pnl, ago);
    }

    private void activity(String ago, String event, String detail) {
        jdbc.update("INSERT INTO activity_log (occurred_at, category, event, detail) "
                + "VALUES (now() - ?::interval, 'trade', ?, ?::jsonb)", ago, event, detail);
    }
}
