package kairos.dashboard.view;

import java.math.BigDecimal;
import java.util.List;

/**
 * Read-only data for the Sentiment tab: the current scores, the
 * {@link Indicators}, and the supporting datasets the tab renders.
 */
public record SentimentView(BigDecimal newsScore,
                            BigDecimal socialScore,
                            BigDecimal technicalScore,
                            BigDecimal composite,
                            Integer windowHours,
                            Indicators indicators,
                            List<SourceScore> bySource,
                            List<Article> recentArticles,
                            List<Funding> fundingHistory,
                            Mempool mempool) {
}
