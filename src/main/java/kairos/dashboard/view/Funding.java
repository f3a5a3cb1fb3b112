/*
 * Funding rate reading with its signal label and record time.
 */
package kairos.dashboard.view;

import java.math.BigDecimal;
import java.time.Instant;

public record Funding(BigDecimal rate, String signal, Instant recordedAt) {
}
