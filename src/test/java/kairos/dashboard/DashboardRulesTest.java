/*
 * Checks the dashboard's edge rules over tables that DashboardTest empties before each test. Empty
 * tables give all-null views, zero counts and empty lists, and every request leaves one platform
 * log row. Two helpers each reset a table, insert one row and read a single derived pair through
 * the endpoint: the price and its change against today's close, or the RSI zone and veto.
 */
package kairos.dashboard;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;

import kairos.dashboard.view.ActivitySummary;
import kairos.dashboard.view.CategoryCount;
import kairos.dashboard.view.IndicatorPoint;
import kairos.dashboard.view.Indicators;
import kairos.dashboard.view.Latency;
import kairos.dashboard.view.Overview;
import kairos.dashboard.view.SentimentView;
import kairos.dashboard.view.TradesView;

import org.junit.jupiter.api.Test;

/**
 * The rules behind the dashboard: empty tables and the logging of each request, the price change
 * against the last close, and the RSI zone and veto bands.
 */
class DashboardRulesTest extends DashboardTest {

    @Test
    void emptyTablesGiveNullsZerosAndEmptyListsAndEachRequestIsLogged() {
        // Every field of the overview is null, none of them 0 or an empty string.
        assertThat(get("/dashboard/overview", Overview.class)).hasAllNullFieldsOrProperties();
        // With no trades the win rate is 0.0, not NaN from dividing by zero.
        assertThat(get("/dashboard/trades", TradesView.class)).isEqualTo(new TradesView(0.0, 0, 0, 0, 0, List.of()));
        SentimentView s = get("/dashboard/sentiment", SentimentView.class);
        // The three list fields come back as empty lists while every scalar stays null.
        assertThat(s).hasAllNullFieldsOrPropertiesExcept("bySource", "recentArticles", "fundingHistory");
        assertThat(s.bySource()).isEmpty();
        assertThat(s.recentArticles()).isEmpty();
        assertThat(s.fundingHistory()).isEmpty();
        assertThat(get("/dashboard/indicators-history", IndicatorPoint[].class)).isEmpty();
        ActivitySummary a = get("/dashboard/activity-summary", ActivitySummary.class);
        // The log holds this test's five requests, the last one logged before its own read.
        assertThat(a.byCategory()).containsExactly(new CategoryCount("platform", 5));
        // Only dashboard.request rows exist, so nothing but request logging wrote to the log.
        assertThat(jdbc.queryForList("SELECT DISTINCT event FROM activity_log", String.class))
                .containsExactly("dashboard.request");
        assertThat(a.guardSummary()).isEmpty();
        // An empty window gives zeros rather than nulls.
        assertThat(a.latency()).isEqualTo(new Latency(0.0, 0, 0));
    }

    @Test
    void priceChangeRoundsHalfUpAndNeedsANonZeroClose() {
        // (201.01 − 200) / 200 × 100 = 0.505, which half-up rounding to two places makes 0.51.
        assertThat(price("201.01", "200")).containsExactly(new BigDecimal("201.01"), new BigDecimal("0.51"));
        // With no snapshot the close stands in as the price, so the change is 0.00.
        assertThat(price(null, "60000")).containsExactly(new BigDecimal("60000"), new BigDecimal("0.00"));
        // A zero close leaves the change null instead of dividing by zero.
        assertThat(price("100", "0")).containsExactly(new BigDecimal("100"), null);
    }

    private BigDecimal[] price(String snapshot, String close) {
        // Both tables are emptied on every call, so each case sees only its own rows.
        truncate("btc_price_snapshots", "btc_daily_prices");
        if (snapshot != null) {
            jdbc.update("INSERT INTO btc_price_snapshots (price_usd) VALUES (CAST(? AS numeric))", snapshot);
        }
        if (close != null) {
            jdbc.update("INSERT INTO btc_daily_prices VALUES (current_date, CAST(? AS numeric))", close);
        }
        Overview o = get("/dashboard/overview", Overview.class);
        return new BigDecimal[] {o.btcPriceUsd(), o.btcPriceChangePct()};
    }

    @Test
    void rsiZoneAndVetoUseInclusiveBandsWithLongsBlockedFirst() {
        // Defaults: zone 30/70, daily veto 18/82, weekly and monthly veto 15/85.
        activateConfig(BASE_CONFIG);
        // 30 and 70 both count inside their zones: the bounds are inclusive.
        assertThat(rsi("30", null, null)).containsExactly("oversold", "none");
        assertThat(rsi("70", null, null)).containsExactly("overbought", "none");
        // Just past 30 the daily RSI leaves the oversold zone.
        assertThat(rsi("30.01", null, null)).containsExactly("neutral", "none");
        assertThat(rsi("82", null, null)).containsExactly("overbought", "longs_blocked");
        assertThat(rsi("18", null, null)).containsExactly("oversold", "shorts_blocked");
        // A weekly RSI of 85 alone reaches its veto band, though the daily value is neutral.
        assertThat(rsi("50", "85", null)).containsExactly("neutral", "longs_blocked");
        assertThat(rsi("50", null, "15")).containsExactly("neutral", "shorts_blocked");
        // 84 and 16 sit just inside the weekly and monthly veto bands, whichever way round they
        // are given.
        assertThat(rsi("50", "84", "16")).containsExactly("neutral", "none");
        assertThat(rsi("50", "16", "84")).containsExactly("neutral", "none");
        // The daily RSI calls for blocking longs and the weekly for blocking shorts; longs_blocked
        // wins because it is checked first.
        assertThat(rsi("82", "15", null)).containsExactly("overbought", "longs_blocked");
        // Without a daily RSI there is no zone, but the veto is still worked out from the weekly
        // value.
        assertThat(rsi(null, "50", null)).containsExactly(null, "none");
        // With no RSI at all both answers are null, not "none".
        assertThat(rsi(null, null, null)).containsExactly(null, null);
    }

    private String[] rsi(String daily, String weekly, String monthly) {
        truncate("btc_technical_sentiment");
        // Null strings become SQL NULLs through the casts, so a missing RSI is a NULL column.
        jdbc.update("INSERT INTO btc_technical_sentiment (date, rsi_14d, rsi_weekly, rsi_monthly) "
                + "VALUES (current_date, CAST(? AS numeric), CAST(? AS numeric), CAST(? AS numeric))",
                daily, weekly, monthly);
        Indicators i = get("/dashboard/sentiment", SentimentView.class).indicators();
        return new String[] {i.rsiZone(), i.rsiVeto()};
    }
}
