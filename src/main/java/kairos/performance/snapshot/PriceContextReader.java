package kairos.performance.snapshot;

import java.math.BigDecimal;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads BTC-USD price context from {@code btc_daily_prices}.
 */
@Repository
public class PriceContextReader {

    private final JdbcTemplate jdbc;

    public PriceContextReader(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The most recent BTC-USD close in the daily-prices table, or {@code null} if empty. */
    public BigDecimal latestDailyClose() {
        // query plus findFirst gives null on an empty table, where queryForObject would throw
        // EmptyResultDataAccessException.
        return jdbc.query("SELECT close_usd FROM btc_daily_prices ORDER BY date DESC LIMIT 1",
            (rs, rowNum) -> rs.getBigDecimal("close_usd")).stream().findFirst().orElse(null);
    }
}
