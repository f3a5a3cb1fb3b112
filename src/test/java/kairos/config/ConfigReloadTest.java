/*
 * Writes a configuration file, posts to the reload endpoint and checks what becomes active. A
 * valid file answers 200 with the source counts and replaces the active configuration, with
 * defaults for absent blocks and null fields. Each invalid file answers 422, leaves the very same
 * active object in place, and has its reason logged as a config.reload.failed activity.
 */
package kairos.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import kairos.IntegrationTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** POST /admin/reload-sources: a valid file becomes active; an invalid one is refused and the active one stays. */
class ConfigReloadTest extends IntegrationTest {

    /**
     * Two RSS sources, one HTML source and a trading block that leaves minReserveSats out; there
     * is no composite block, so both defaults are exercised.
     */
    private static final String VALID = """
            sources:
              rss:
                - {name: feed-a, url: "http://localhost/a.xml"}
                - {name: feed-b, url: "http://localhost/b.xml"}
              html:
                - {name: page, url: "http://localhost/page", articleLinkSelector: a}
            trading:
              enabled: true
              leverage: 3
            """;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private PipelineConfig pipelineConfig;

    @Test
    void reloadActivatesTheFileAndAnswersTheSourceCounts() {
        writeConfig(VALID);

        // The endpoint re-reads the file that writeConfig just wrote, with no request body.
        ResponseEntity<Map> response = rest.postForEntity("/admin/reload-sources", null, Map.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).containsEntry("status", "reloaded")
                .containsEntry("sources", Map.of("rss", 2, "html", 1));
        assertThat(pipelineConfig.sources().rss()).extracting(SourcesConfig.RssSource::name)
                .containsExactly("feed-a", "feed-b");
        assertThat(pipelineConfig.trading().leverage()).isEqualTo(3);
        // Blocks the file leaves out take their defaults, and null fields of a present block too.
        assertThat(pipelineConfig.trading().minReserveSats()).isEqualTo(10_000L);
        assertThat(pipelineConfig.composite()).isEqualTo(CompositeConfig.defaults());
    }

    /**
     * Three refusals: a file with no sources block, one with an empty RSS list and leverage 6, and
     * one whose YAML does not parse.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "trading: {enabled: true}\n",
        "sources: {rss: []}\ntrading: {leverage: 6}\n",
        "sources: [unclosed\n",
    })
    void invalidFileIsRefusedWith422AndTheActiveConfigurationStays(String invalid) {
        // A known valid configuration is activated first, so there is an object whose identity can
        // be checked after the refused reload.
        activateConfig(VALID);
        PipelineConfig.Active before = pipelineConfig.get();
        writeConfig(invalid);

        ResponseEntity<Map> response = rest.postForEntity("/admin/reload-sources", null, Map.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNPROCESSABLE_ENTITY);
        assertThat(response.getBody()).containsEntry("status", "rejected")
                .containsEntry("activeUnchanged", true);
        // Identity rather than equality: the active object must not even be rebuilt.
        assertThat(pipelineConfig.get()).isSameAs(before);
        // The reason in the response body must equal the error of the newest config.reload.failed
        // row, so the log and the answer cannot diverge.
        assertThat(jdbc.queryForObject(
                "SELECT error FROM activity_log WHERE event = 'config.reload.failed' ORDER BY id DESC LIMIT 1",
                String.class)).isEqualTo(response.getBody().get("reason"));
    }
}
