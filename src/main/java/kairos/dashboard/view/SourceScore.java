package kairos.dashboard.view;

import java.math.BigDecimal;

/** Score and article count per news source. */
public record SourceScore(String source, BigDecimal score, int count) {
}
