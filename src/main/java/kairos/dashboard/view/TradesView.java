package kairos.dashboard.view;

import java.util.List;

/** Trade statistics + history for the Trades tab. */
public record TradesView(double winRate,
                         int totalClosed,
                         int profitable,
                         int losing,
                         int openCount,
                         List<TradeRow> history) {
}
