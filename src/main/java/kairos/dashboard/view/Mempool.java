/*
 * Mempool snapshot with backlog size, fee estimates for four confirmation targets, congestion
 * state, context label and record time. The Integer fees can hold null.
 */
package kairos.dashboard.view;

import java.math.BigDecimal;
import java.time.Instant;

public record Mempool(BigDecimal sizeVmb,
                      Integer feeNextBlock,
                      Integer fee30min,
                      Integer fee1hour,
                      Integer feeEconomy,
                      String congestionState,
                      String contextLabel,
                      Instant recordedAt) {
}
