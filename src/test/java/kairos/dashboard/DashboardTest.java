/*
 * Base for the dashboard tests: it empties every table the dashboard reads before each test, and
 * offers a GET helper that fails unless the answer is 200. It also holds BASE_CONFIG, which the
 * subclasses activate to put back the default RSI bands.
 */
package kairos.dashboard;

import static org.assertj.core.api.Assertions.assertThat;

import kairos.IntegrationTest;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The dashboard's tables emptied before each test, and a GET that must answer 200. */
abstract class DashboardTest extends IntegrationTest {

    /** The configuration with no overrides: every RSI band at its default. */
    static final String BASE_CONFIG = "sources: {rss: [], html: []}\n";

    @Autowired
    protected TestRestTemplate rest;

    @BeforeEach
    void cleanTables() {
        // activity_log is emptied too, so counts of logged requests start from zero in every test.
        truncate("activity_log", "trades", "portfolio_snapshots", "composite_scores", "trade_signals",
                "btc_price_snapshots", "btc_daily_prices", "btc_funding_rates", "btc_technical_sentiment",
                "btc_intraday_adx", "btc_mempool_snapshots", "sentiment_scores", "articles");
    }

    protected <T> T get(String path, Class<T> type) {
        ResponseEntity<T> response = rest.getForEntity(path, type);
        // The path labels a failed assertion, so it shows which endpoint did not answer 200.
        assertThat(response.getStatusCode()).as("GET " + path).isEqualTo(HttpStatus.OK);
        return response.getBody();
    }
}
