/*
 * Fixed set of activity categories, each with a lowercase code, for example "risk_guard" for
 * RISK_GUARD.
 */
package kairos.trace;

import java.util.Locale;

public enum ActivityCategory {
    SYSTEM,
    CONFIG,
    SCHEDULING,
    SCRAPING,
    SCORING,
    PRICE,
    TECHNICAL,
    COMPOSITE,
    SIGNAL,
    RISK_GUARD,
    TRADE,
    MEMPOOL,
    PLATFORM;

    /** Lowercase form of the constant name. */
    public String code() {
        return name().toLowerCase(Locale.ROOT);
    }
}
