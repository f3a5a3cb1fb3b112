/*
 * Lists the ingest sources as RSS feeds and HTML sites with selectors; either list is null when
 * its YAML key is absent.
 */
package kairos.config;

import java.util.List;

/**
 * The subset of kairos-config.yml that drives the ingest pipeline:
 * source names, URLs and selectors.
 */
public record SourcesConfig(List<RssSource> rss, List<HtmlSource> html) {

    public record RssSource(String name, String url) {
    }

    public record HtmlSource(String name, String url,
                             String articleLinkSelector,
                             String titleSelector,
                             String bodySelector,
                             String dateSelector,
                             String dateAttribute) {
    }

    /**
     * A null list counts as zero, so the reload success log and ReloadResult never throw on an
     * omitted section.
     */
    public int rssCount() {
        return rss == null ? 0 : rss.size();
    }

    public int htmlCount() {
        return html == null ? 0 : html.size();
    }

    /**
     * Used as the pre-reload starting value.
     */
    public static SourcesConfig empty() {
        return new SourcesConfig(List.of(), List.of());
    }
}
