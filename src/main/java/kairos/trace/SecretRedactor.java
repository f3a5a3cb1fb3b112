package kairos.trace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/** Masks the values of secret-looking keys before an activity detail is stored. */
@Component
public class SecretRedactor {

    static final String MASK = "***";

    private static final Pattern SECRET_KEY = Pattern.compile(
            "(?i).*(secret|password|passphrase|token|api[-_]?key|access[-_]?key|authorization|signature|credential).*");

    /** A copy of {@code detail} with secret values masked; null stays null. */
    public Map<String, Object> redact(Map<String, Object> detail) {
        if (detail == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        detail.forEach((key, value) -> out.put(key, SECRET_KEY.matcher(key).matches() ? MASK : value));
        return out;
    }
}
