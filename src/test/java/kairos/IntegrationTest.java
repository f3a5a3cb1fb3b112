package kairos;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kairos.config.ConfigReloadService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/** The started service against the kairos_test database, scheduled jobs off, one shared context. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class IntegrationTest {

    /** The file that {@code kairos.config.sources-path} points at in tests. */
    protected static final Path CONFIG_FILE = Path.of("target/test-config/kairos-config.yml");

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected ConfigReloadService configReloadService;

    protected void truncate(String... tables) {
        jdbc.execute("TRUNCATE " + String.join(", ", tables) + " RESTART IDENTITY CASCADE");
    }

    /** Writes the configuration file without reloading it. */
    protected static void writeConfig(String yaml) {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            Files.writeString(CONFIG_FILE, yaml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the configuration file and makes it the active configuration. */
    protected void activateConfig(String yaml) {
        writeConfig(yaml);
        assertThat(configReloadService.reload().success()).isTrue();
    }
}
