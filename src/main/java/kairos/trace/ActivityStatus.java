package kairos.trace;

import java.util.Locale;

public enum ActivityStatus {
    SUCCESS,
    FAILURE,
    WARNING,
    SKIPPED;

    /** Lowercase form of the constant name. */
    public String code() {
        return name().toLowerCase(Locale.ROOT);
    }
}
