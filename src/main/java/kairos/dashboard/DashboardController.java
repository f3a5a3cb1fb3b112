package kairos.dashboard;

import java.util.List;
import java.util.Map;

import kairos.dashboard.read.ActivitySummaryReader;
import kairos.dashboard.read.IndicatorHistoryReader;
import kairos.dashboard.read.OverviewReader;
import kairos.dashboard.read.SentimentViewReader;
import kairos.dashboard.read.TradesViewReader;
import kairos.dashboard.view.ActivitySummary;
import kairos.dashboard.view.IndicatorPoint;
import kairos.dashboard.view.Overview;
import kairos.dashboard.view.SentimentView;
import kairos.dashboard.view.TradesView;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only dashboard endpoints. Each call returns the latest/recent state
 * straight from the database and records the request in the activity log.
 */
@RestController
@RequestMapping("/dashboard")
public class DashboardController {

  private final ActivityLogger activityLogger;
  private final OverviewReader overviewReader;
  private final TradesViewReader tradesViewReader;
  private final SentimentViewReader sentimentViewReader;
  private final ActivitySummaryReader activitySummaryReader;
  private final IndicatorHistoryReader indicatorHistoryReader;

  public DashboardController(ActivityLogger activityLogger,
      OverviewReader overviewReader,
      TradesViewReader tradesViewReader,
      SentimentViewReader sentimentViewReader,
      ActivitySummaryReader activitySummaryReader,
      IndicatorHistoryReader indicatorHistoryReader) {
    this.activityLogger = activityLogger;
    this.overviewReader = overviewReader;
    this.tradesViewReader = tradesViewReader;
    this.sentimentViewReader = sentimentViewReader;
    this.activitySummaryReader = activitySummaryReader;
    this.indicatorHistoryReader = indicatorHistoryReader;
  }

  /**
   * Overview: composite+pillars, signal, price, funding, portfolio, open trade.
   */
  @GetMapping("/overview")
  public Overview overview() {
    // The request is logged before the read runs, so it is recorded even when the read throws.
    trace("overview", Map.of());
    return overviewReader.read();
  }

  /**
   * Trades view.
   *
   * @param history number of history rows to return (default 50)
   */
  @GetMapping("/trades")
  public TradesView trades(@RequestParam(defaultValue = "50") int history) {
    // The history count goes to the reader unchecked; the default of 50 applies only when the
    // parameter is absent.
    trace("trades", Map.of("history", history));
    return tradesViewReader.read(history);
  }

  /**
   * Sentiment: pillar scores, scored articles, per-source breakdown, funding,
   * the latest technical indicators (MA, momentum, volatility, RSI, MACD, ADX)
   * and the latest mempool snapshot.
   *
   * @param articles number of recent articles to return (default 20)
   * @param funding number of recent funding snapshots to return (default 30)
   */
  @GetMapping("/sentiment")
  public SentimentView sentiment(
      @RequestParam(defaultValue = "20") int articles,
      @RequestParam(defaultValue = "30") int funding) {
    trace("sentiment", Map.of("articles", articles, "funding", funding));
    return sentimentViewReader.read(articles, funding);
  }

  /**
   * Indicator history (RSI, MACD, ADX), oldest to newest.
   *
   * @param days trailing window in days (default 800)
   */
  @GetMapping("/indicators-history")
  public List<IndicatorPoint> indicatorsHistory(@RequestParam(defaultValue = "800") int days) {
    // The trailing window is in days and is passed to the reader unchanged.
    trace("indicators-history", Map.of("days", days));
    return indicatorHistoryReader.read(days);
  }

  /**
   * Activity log summary over the trailing window: counts by category, guard
   * outcome distribution, and duration (avg/max).
   *
   * @param window trailing window in hours (default 24)
   */
  @GetMapping("/activity-summary")
  public ActivitySummary activitySummary(@RequestParam(defaultValue = "24") int window) {
    // The window is in hours here; the reader converts it to seconds.
    trace("activity-summary", Map.of("window", window));
    return activitySummaryReader.read(window);
  }

  /**
   * Records that the dashboard was read (category PLATFORM, event
   * dashboard.request).
   */
  void trace(String view, Map<String, Object> detail) {
    // This always logs a success, because it runs before the read and records only that the view
    // was requested. It does not record what the read returned. A value that cannot bind to an int
    // fails before the handler runs, so nothing is logged.
    activityLogger.logSuccess(ActivityCategory.PLATFORM, "dashboard.request", "Dashboard " + view, detail);
  }
}
