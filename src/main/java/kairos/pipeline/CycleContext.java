package kairos.pipeline;

import java.time.Instant;

/** What every step of one pipeline cycle shares: the instant the cycle started. */
public record CycleContext(Instant startedAt) {
}
