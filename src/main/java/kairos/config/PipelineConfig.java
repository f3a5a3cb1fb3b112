/*
 * Holds the reloadable configuration as one immutable Active tuple behind an AtomicReference,
 * which ConfigReloadService replaces whole through swap after a parse and validation succeed.
 * Until the first swap, readers see in-code defaults, with empty sources and trading disabled.
 * Each per-block accessor reads the reference afresh, so two calls in a row may return blocks from
 * different reloads.
 */
package kairos.config;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

/**
 * Holds the active reloadable configuration. Starts from the in-code
 * defaults; every accessor reads the current snapshot, which a successful
 * reload replaces.
 */
@Component
public class PipelineConfig {

        /**
         * The immutable tuple of every reloadable configuration block;
         * reload swaps this atomically so a partially-applied rewrite is
         * impossible.
         */
        public record Active(
                        SourcesConfig sources,
                        TradingConfig trading,
                        ScoringConfig scoring,
                        CompositeConfig composite,
                        RsiConfig rsi,
                        MempoolConfig mempool,
                        MacdConfig macd,
                        ScalpConfig scalp,
                        AgentConfig agent,
                        AdxConfig adx) {
        }

        /**
         * Starting snapshot, so callers that read before the startup reload, or after a failed
         * first reload, still get a non-null value for every block.
         */
        private final AtomicReference<Active> active = new AtomicReference<>(new Active(
                        SourcesConfig.empty(),
                        TradingConfig.safeDefaults(),
                        ScoringConfig.defaults(),
                        CompositeConfig.defaults(),
                        RsiConfig.defaults(),
                        MempoolConfig.defaults(),
                        MacdConfig.defaults(),
                        ScalpConfig.defaults(),
                        AgentConfig.defaults(),
                        AdxConfig.defaults()));

        /**
         * Returns the whole snapshot; take it once when several blocks must come from the same
         * reload.
         */
        public Active get() {
                return active.get();
        }

        public SourcesConfig sources() {
                return active.get().sources();
        }

        public TradingConfig trading() {
                return active.get().trading();
        }

        public ScoringConfig scoring() {
                return active.get().scoring();
        }

        public CompositeConfig composite() {
                return active.get().composite();
        }

        public RsiConfig rsi() {
                return active.get().rsi();
        }

        public MempoolConfig mempool() {
                return active.get().mempool();
        }

        public MacdConfig macd() {
                return active.get().macd();
        }

        public ScalpConfig scalp() {
                return active.get().scalp();
        }

        public AgentConfig agent() {
                return active.get().agent();
        }

        public AdxConfig adx() {
                return active.get().adx();
        }

        /** Package-private — ConfigReloadService swaps state on reload. */
        void swap(Active next) {
                // A plain set rather than compare-and-set: the last successful reload wins, and
                // readers already holding an earlier Active keep that reference.
                active.set(next);
        }
}
