package kairos.agent.playbook;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/** Loads an agent's playbook text from {@code playbooks/<version>.md} on the classpath. */
@Component
public class AgentPlaybook {

    /** The playbook's text; an unknown version throws, so only that agent fails its cycle. */
    public String load(String version) {
        ClassPathResource resource = new ClassPathResource("playbooks/" + version + ".md");
        if (!resource.exists()) {
            throw new IllegalArgumentException("Unknown playbook version: " + version);
        }
        try (InputStream in = resource.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read playbook " + version, e);
        }
    }
}
