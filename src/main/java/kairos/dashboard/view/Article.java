package kairos.dashboard.view;

import java.math.BigDecimal;
import java.time.Instant;

/** A scored news article surfaced on the Sentiment tab feed. */
public record Article(String title,
                      String source,
                      Instant publishedAt,
                      String direction,
                      BigDecimal score,
                      String relevance,
                      String summary,
                      boolean isNew) {
}
