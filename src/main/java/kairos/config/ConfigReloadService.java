package kairos.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.InputStream;
import java.util.Map;

import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * Loads and parses the kairos-config.yml file from the configured source
 * resource (property kairos.config.sources-path).
 *
 * <p>Swap strategy: the active {@link PipelineConfig.Active} is replaced in a
 * single atomic reference swap only AFTER the new file parses AND validates —
 * a malformed rewrite can never leave active state partially updated.
 * Every reload logs a success or failure activity row.
 */
@Service
public class ConfigReloadService {

    private final ResourceLoader resourceLoader;
    private final PipelineConfig pipelineConfig;
    private final ActivityLogger activityLogger;
    private final ObjectMapper yamlMapper;
    private final String sourcesPath;

    public ConfigReloadService(ResourceLoader resourceLoader,
                               PipelineConfig pipelineConfig,
                               ActivityLogger activityLogger,
                               ObjectMapper objectMapper,
                               @Value("${kairos.config.sources-path}") String sourcesPath) {
        this.resourceLoader = resourceLoader;
        this.pipelineConfig = pipelineConfig;
        this.activityLogger = activityLogger;
        // Copy of the application mapper backed by a YAML factory.
        this.yamlMapper = objectMapper.copyWith(new YAMLFactory());
        this.sourcesPath = sourcesPath;
    }

    /**
     * Loads kairos-config.yml once the application is ready.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void loadOnStartup() {
        // A failed first load leaves PipelineConfig on its in-code defaults, with empty sources
        // and trading disabled, and the application keeps running.
        reload();
    }

    /**
     * Full re-read of the sources file → parse → validate → atomic swap.
     * Returns the {@link ReloadResult}; on any parse/validation failure the
     * previously active configuration is left completely untouched.
     */
    public ReloadResult reload() {
        // The resource is resolved on every call, so a rewritten file is picked up without a
        // restart. A missing file throws inside the try and counts as a failed reload.
        Resource res = resourceLoader.getResource(sourcesPath);
        try (InputStream in = res.getInputStream()) {
            KairosConfigFile parsed = yamlMapper.readValue(in, KairosConfigFile.class);

            // Validation gate — a structurally incomplete rewrite is treated
            // exactly like a parse error (fail closed).
            validate(parsed);

            // This is never null here, because validate rejected a missing sources section.
            SourcesConfig sources = parsed.sources();
            // An absent block gets its defaults, and orDefaults then fills the nulls inside a
            // present block. Trading falls back to safeDefaults, which keep trading disabled and
            // testnet on.
            TradingConfig trading = (parsed.trading() != null
                            ? parsed.trading() : TradingConfig.safeDefaults())
                    .orDefaults();
            ScoringConfig scoring = (parsed.scoring() != null
                            ? parsed.scoring() : ScoringConfig.defaults())
                    .orDefaults();
            CompositeConfig composite = (parsed.composite() != null
                            ? parsed.composite() : CompositeConfig.defaults())
                    .orDefaults();
            RsiConfig rsi = (parsed.rsi() != null
                            ? parsed.rsi() : RsiConfig.defaults())
                    .orDefaults();
            MempoolConfig mempool = (parsed.mempool() != null
                            ? parsed.mempool() : MempoolConfig.defaults())
                    .orDefaults();
            MacdConfig macd = (parsed.macd() != null
                            ? parsed.macd() : MacdConfig.defaults())
                    .orDefaults();
            ScalpConfig scalp = (parsed.scalp() != null
                            ? parsed.scalp() : ScalpConfig.defaults())
                    .orDefaults();
            AgentConfig agent = (parsed.agent() != null
                            ? parsed.agent() : AgentConfig.defaults())
                    .orDefaults();
            AdxConfig adx = (parsed.adx() != null
                            ? parsed.adx() : AdxConfig.defaults())
                    .orDefaults();

            // The single atomic replacement: everything the parse produced lands
            // together or not at all.
            pipelineConfig.swap(new PipelineConfig.Active(
                    sources, trading, scoring, composite, rsi, mempool, macd, scalp, agent, adx));

            // This is logged only after the swap, so a success row means the new configuration is
            // active.
            activityLogger.logSuccess(ActivityCategory.CONFIG, "config.reload.succeeded",
                    "Configuration reloaded",
                    Map.of("rss", sources.rssCount(), "html", sources.htmlCount()));

            return ReloadResult.success(sources);

        } catch (Exception e) {
            // The logged reason is sanitized: the validation message, or the
            // exception type only — never the raw exception or file content.
            String reason = sanitize(e);
            activityLogger.logFailure(ActivityCategory.CONFIG, "config.reload.failed",
                    "Configuration reload rejected; active configuration unchanged",
                    reason);
            return ReloadResult.failure(reason);
        }
    }

    /**
     * Only two rules are enforced: sources must exist, and leverage may not exceed
     * TradingConfig.LEVERAGE_CEILING (5). An omitted trading block is not checked, because
     * safeDefaults uses leverage 2.
     */
    private void validate(KairosConfigFile config) {
        if (config == null || config.sources() == null) {
            throw new IllegalArgumentException("Missing required 'sources' section");
        }
        // Reject leverage above the hard ceiling before it can reach trade sizing.
        TradingConfig trading = config.trading();
        if (trading != null && trading.leverage() > TradingConfig.LEVERAGE_CEILING) {
            throw new IllegalArgumentException("leverage exceeds hard ceiling of 5");
        }
    }

    /** Only the validation message is surfaced; any other exception reports
     *  its class name only — never the raw message, which may contain input
     *  fragments. */
    private static String sanitize(Exception e) {
        // Any IllegalArgumentException raised inside the try surfaces its message, not only those
        // thrown by validate.
        if (e instanceof IllegalArgumentException) {
            return e.getMessage();
        }
        return "Could not parse configuration (" + e.getClass().getSimpleName() + ")";
    }
}
