/*
 * Seeds the dashboard tables with plain SQL and reads each dashboard endpoint through HTTP,
 * starting from the empty tables that DashboardTest leaves before each test. The fixtures include
 * older or out-of-window rows, so each endpoint must pick the newest row, honour its count or
 * window parameter, and leave the extra rows out. The sentiment test changes the active RSI bands,
 * and the risk-guard test calls RiskGuard directly, so its log rows join the activity summary.
 */
package kairos.dashboard;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.math.BigDecimal;

import kairos.dashboard.view.ActivitySummary;
import kairos.dashboard.view.Article;
import kairos.dashboard.view.CategoryCount;
import kairos.dashboard.view.Funding;
import kairos.dashboard.view.GuardStat;
import kairos.dashboard.view.IndicatorPoint;
import kairos.dashboard.view.Indicators;
import kairos.dashboard.view.Latency;
import kairos.dashboard.view.OpenPosition;
import kairos.dashboard.view.Overview;
import kairos.dashboard.view.SentimentView;
import kairos.dashboard.view.SourceScore;
import kairos.dashboard.view.TradeRow;
import kairos.dashboard.view.TradesView;
import kairos.trading.guard.GuardInputs;
import kairos.trading.guard.RiskGuard;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Each dashboard endpoint over rows written with plain SQL. */
class DashboardEndpointsTest extends DashboardTest {

    /**
     * Called directly so its evaluations write risk_guard rows into the activity log that the
     * summary must count.
     */
    @Autowired
    RiskGuard riskGuard;

    /**
     * The sentiment test activates other RSI bands, and the active configuration outlives a single
     * test, so the base one is put back after each.
     */
    @AfterEach
    void restoreConfig() {
        activateConfig(BASE_CONFIG);
    }

    @Test
    void overviewShowsTheNewestOfEachAndTheOpenTrade() {
        // Each table gets an older row with different values, so only picking the newest one gives
        // the expected figures; the closed trade must not become the open position.
        jdbc.execute("""
                INSERT INTO composite_scores (computed_at, news_score, social_score, technical_score, composite)
                VALUES (now() - interval '2 hours', 0.9, 0.9, 0.9, 0.9), (now(), 0.4, 0.2, -0.3, 0.25);
                INSERT INTO trade_signals (generated_at, signal, confidence)
                VALUES (now() - interval '2 hours', 'SELL', 0.9), (now(), 'BUY', 0.7);
                INSERT INTO btc_price_snapshots (recorded_at, price_usd)
                VALUES (now() - interval '2 hours', 59000), (now(), 61200);
                INSERT INTO btc_daily_prices VALUES (current_date - 2, 50000), (current_date - 1, 60000);
                INSERT INTO btc_funding_rates (recorded_at, rate, signal)
                VALUES (now() - interval '8 hours', 0.0002, 'longs_pay'), (now(), -0.0001, 'shorts_pay');
                INSERT INTO portfolio_snapshots (snapshot_date, portfolio_value_sats, balance_sats,
                    unrealised_pnl_sats, realised_pnl_day_sats)
                VALUES (current_date - 1, 1, 1, 1, 1), (current_date, 898500, 900000, -1500, 2500);
                INSERT INTO trades (side, quantity_usd, entry_price, stop_loss, status)
                VALUES ('buy', 100, 60500, 59000, 'open'), ('sell', 50, 61000, 62000, 'closed');
                """);

        Overview o = get("/dashboard/overview", Overview.class);

        // The change is measured against the newest daily close, not the one two days back: (61200
        // − 60000) / 60000 × 100 = 2.00; 50000 would give 22.40.
        assertThat(o).extracting(Overview::composite, Overview::newsScore, Overview::socialScore,
                Overview::technicalScore, Overview::signal, Overview::confidence, Overview::btcPriceUsd,
                Overview::btcPriceChangePct, Overview::fundingRate, Overview::fundingSignal,
                Overview::portfolioValueSats, Overview::balanceSats, Overview::unrealisedPnlSats,
                Overview::realisedPnlDaySats).map(String::valueOf).containsExactly("0.25", "0.4", "0.2", "-0.3",
                "BUY", "0.7", "61200", "2.00", "-0.0001", "shorts_pay", "898500", "900000", "-1500", "2500");
        // The last field, −1500, equals today's snapshot's unrealised PnL; a long bought at 60500
        // with the price at 61200 would be in profit, so it is not worked out from the prices.
        assertThat(o.openPosition()).isEqualTo(new OpenPosition("buy", new BigDecimal("100"),
                new BigDecimal("60500"), new BigDecimal("59000"), -1500L));
    }

    @Test
    void tradesCountsOutcomesAndListsHistoryNewestFirst() {
        // Three closed trades with PnL 1500, 200 and 0, and one open trade whose PnL is still
        // NULL.
        jdbc.execute("INSERT INTO trades (side, leverage, pnl_sats, status) VALUES ('buy', 2, 1500, 'closed'), "
                + "('buy', 2, 200, 'closed'), ('sell', 2, 0, 'closed'), ('buy', 3, NULL, 'open')");

        // history=2 caps the list at two rows, so the two trades inserted first are left out of it
        // while all four still count.
        TradesView t = get("/dashboard/trades?history=2", TradesView.class);

        // 2 of 3 closed won: a zero PnL is neither a win nor a loss; the rate is rounded to 4 places.
        assertThat(t).extracting(TradesView::winRate, TradesView::totalClosed, TradesView::profitable,
                TradesView::losing, TradesView::openCount).containsExactly(0.6667, 3, 2, 0, 1);
        // Newest first: the open trade inserted last comes first, then the zero-PnL sell; a null
        // PnL reaches the view as null, not 0.
        assertThat(t.history()).extracting(TradeRow::status, TradeRow::pnlSats, TradeRow::leverage)
                .containsExactly(tuple("open", null, 3), tuple("closed", 0L, 2));
    }

    @Test
    void sentimentReadsPillarsIndicatorsWithTheActiveRsiBandsSourcesArticlesFundingAndMempool() {
        // Under the default bands (30 and 18) an RSI of 33 is neutral with no veto.
        activateConfig(BASE_CONFIG + "rsi: {zoneOversold: 35, dailyOversold: 40}\n");
        // Article 1 was scored three days ago, outside the 24-hour window; articles 2 and 3 were
        // scored now, one per source.
        jdbc.execute("""
                INSERT INTO composite_scores (news_score, social_score, technical_score, composite, window_hours)
                VALUES (0.4, 0.2, -0.3, 0.25, 24);
                INSERT INTO btc_technical_sentiment (date, rsi_14d, macd_line, adx_regime)
                VALUES (current_date, 33, -120.5, 'trending');
                INSERT INTO btc_intraday_adx (bar_time, regime) VALUES (now(), 'trending_up');
                INSERT INTO articles (id, title, source, published_at, scraped_at) VALUES
                    (1, 'Old', 'feed-a', now() - interval '3 days', now() - interval '3 days'),
                    (2, 'Mid', 'feed-a', now() - interval '2 hours', now() - interval '1 hour'),
                    (3, 'New', 'feed-b', now() - interval '1 hour', now());
                INSERT INTO sentiment_scores (article_id, sentiment, score, scored_at) VALUES
                    (1, 'bearish', -0.9, now() - interval '3 days'), (2, 'bullish', 0.5, now()),
                    (3, 'bullish', 0.8, now());
                INSERT INTO btc_funding_rates (recorded_at, signal) VALUES
                    (now() - interval '16 hours', 'a'), (now() - interval '8 hours', 'b'), (now(), 'c');
                INSERT INTO btc_mempool_snapshots (recorded_at, fee_next_block, congestion_state)
                VALUES (now() - interval '1 hour', 50, 'congested'), (now(), 8, 'clear');
                """);

        // articles=2 and funding=2 cap those lists, so the oldest article and the oldest funding
        // row fall away.
        SentimentView s = get("/dashboard/sentiment?articles=2&funding=2", SentimentView.class);

        assertThat(s).extracting(SentimentView::newsScore, SentimentView::socialScore, SentimentView::technicalScore,
                SentimentView::composite, SentimentView::windowHours).map(String::valueOf)
                .containsExactly("0.4", "0.2", "-0.3", "0.25", "24");
        assertThat(s.indicators()).extracting(Indicators::rsi, Indicators::rsiZone, Indicators::rsiVeto,
                Indicators::macdLine, Indicators::regime, Indicators::intradayRegime).map(String::valueOf)
                .containsExactly("33", "oversold", "shorts_blocked", "-120.5", "trending", "trending_up");
        // The score older than 24 hours stays out of the per-source average.
        assertThat(s.bySource()).extracting(SourceScore::source, x -> x.score().doubleValue(), SourceScore::count)
                .containsExactly(tuple("feed-b", 0.8, 1), tuple("feed-a", 0.5, 1));
        // Only article 3 is flagged new; both returned articles are newer than the limit-dropped
        // one.
        assertThat(s.recentArticles()).extracting(Article::title, Article::direction, Article::isNew)
                .containsExactly(tuple("New", "bullish", true), tuple("Mid", "bullish", false));
        // Newest first; the limit of two drops "a".
        assertThat(s.fundingHistory()).extracting(Funding::signal).containsExactly("c", "b");
        // Only the newest mempool snapshot is shown, not the congested one from an hour earlier.
        assertThat(s.mempool()).extracting("feeNextBlock", "congestionState").containsExactly(8, "clear");
    }

    @Test
    void indicatorsHistoryKeepsTheTrailingDaysOldestFirst() {
        // Rows are inserted out of date order, one, ten, four and five days back.
        jdbc.execute("INSERT INTO btc_technical_sentiment (date, rsi_14d, adx) VALUES (current_date - 1, 43, 23), "
                + "(current_date - 10, 40, 20), (current_date - 4, 42, 22), (current_date - 5, 41, 21)");

        // With days=5 the row exactly five days back is dropped and the one four days back kept,
        // so only dates after today minus five count.
        IndicatorPoint[] points = get("/dashboard/indicators-history?days=5", IndicatorPoint[].class);

        assertThat(points).extracting(p -> p.rsiDaily().intValue(), IndicatorPoint::adx)
                .containsExactly(tuple(42, 22.0), tuple(43, 23.0));
    }

    @Test
    void activitySummaryCountsCategoriesGuardOutcomesAndLatencyInTheWindowOfHours() {
        // One passing and one refused evaluation; only the refused one logs a failedCheck.
        riskGuard.evaluate(new GuardInputs(true, 1_000_000, 100_000, 0, 1, 100, 1000, 2, 5, BigDecimal.ONE));
        riskGuard.evaluate(new GuardInputs(true, 1_000_000, 100_000, 1, 1, 100, 1000, 2, 5, BigDecimal.ONE));
        // The 90-minute row lies outside the one-hour window, so its 5000 ms neither counts as
        // scoring nor reaches the latency figures.
        jdbc.execute("""
                INSERT INTO activity_log (occurred_at, category, event, duration_ms) VALUES
                    (now() - interval '30 minutes', 'trade', 'a', 10), (now() - interval '20 minutes', 'trade', 'b', 11),
                    (now() - interval '10 minutes', 'scoring', 'c', 11),
                    (now() - interval '90 minutes', 'scoring', 'd', 5000);
                """);

        ActivitySummary a = get("/dashboard/activity-summary?window=1", ActivitySummary.class);

        // The request itself is logged (platform) before the summary is read.
        assertThat(a.byCategory()).containsExactlyInAnyOrder(new CategoryCount("trade", 2),
                new CategoryCount("risk_guard", 2), new CategoryCount("scoring", 1), new CategoryCount("platform", 1));
        assertThat(a.guardSummary()).containsExactlyInAnyOrder(
                new GuardStat("passed", 1), new GuardStat("maxOpenPositions", 1));
        // 10.67 is the mean of the in-window durations, (10 + 11 + 11) / 3 = 10.666…, rounded to
        // two places, and 3 is how many there are; the guard and request rows add none.
        assertThat(a.latency()).isEqualTo(new Latency(10.67, 11, 3));
    }
}
