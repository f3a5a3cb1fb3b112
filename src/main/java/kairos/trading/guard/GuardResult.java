package kairos.trading.guard;

/** Outcome of a guard evaluation; {@code failedCheck} names the refusing check, null when passed. */
public record GuardResult(boolean passed, String failedCheck) {
}
