package kairos.agent.paper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kairos.agent.decide.TradeDecision;
import kairos.config.AgentSpec;
import kairos.config.PipelineConfig;

import org.springframework.stereotype.Component;

/**
 * Simulates a managing agent against a real BTC price. Pure simulation: nothing touches
 * LN Markets. {@link #mark(String, BigDecimal)} closes a position whose stop or take-profit was
 * crossed, {@link #apply(AgentSpec, long, TradeDecision, BigDecimal)} opens or closes on the agent's
 * decision, and {@link #snapshotEquity} records equity.
 *
 * <p>PnL uses the inverse-contract formula:
 * {@code pnlBtc = sizeUsd * (1/entry - 1/exit)} for a long, negated for a short; converted to sats
 * at 1e8 per BTC.
 */
@Component
public class PaperLedger {

    /**
     * Sats in one BTC; pnl and fees are computed in BTC and scaled by this.
     */
    private static final BigDecimal SATS_PER_BTC = new BigDecimal("100000000");

    private final PaperPositionRepository positions;
    private final PaperEquityRepository equity;
    private final PipelineConfig config;

    public PaperLedger(PaperPositionRepository positions, PaperEquityRepository equity, PipelineConfig config) {
        this.positions = positions;
        this.equity = equity;
        this.config = config;
    }

    /**
     * Inverse-contract pnl in sats, half-up rounded. A long of 1000 USD from 50000 to 55000: 1000
     * × (0.00002 − 0.0000181818…) ≈ 0.00181818 BTC = 181818 sats. Any side other than "short" (any
     * case) counts as long.
     */
    public static long pnlSats(String side, BigDecimal entry, BigDecimal exit, int sizeUsd) {
        BigDecimal usd = BigDecimal.valueOf(sizeUsd);
        BigDecimal btc = usd.multiply(inv(entry).subtract(inv(exit)));
        if ("short".equalsIgnoreCase(side)) {
            btc = btc.negate();
        }
        return btc.multiply(SATS_PER_BTC).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /** Simulated fee on a leg's notional in sats, at {@code feeRate}. */
    public static long feeSats(int sizeUsd, BigDecimal price, double feeRate) {
        // Fee is notional in sats times the rate. 1000 USD at 50000 is 0.02 BTC = 2,000,000 sats,
        // and at rate 0.001 that is 2000 sats.
        BigDecimal notionalSats = BigDecimal.valueOf(sizeUsd).multiply(inv(price)).multiply(SATS_PER_BTC);
        return notionalSats.multiply(BigDecimal.valueOf(feeRate)).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    private static BigDecimal inv(BigDecimal price) {
        // The inverse is kept to 12 places. A zero price throws ArithmeticException.
        return BigDecimal.ONE.divide(price, 12, RoundingMode.HALF_UP);
    }

    /** Closes the agent's open position if {@code price} has crossed its stop or take-profit. */
    public void mark(String label, BigDecimal price) {
        double rate = config.agent().simFeeRate();
        for (PaperPosition p : positions.findOpen(label)) {
            String reason = hitReason(p, price);
            if (reason != null) {
                // The position books at the trigger level, not the observed price, so a move
                // through the stop still exits at the stop.
                BigDecimal exit = "stop_loss".equals(reason) ? p.stopPrice() : p.takeProfitPrice();
                long pnl = pnlSats(p.side(), p.entryPrice(), exit, p.sizeUsd());
                // Fees are charged on both legs, each at its own price. The stored pnl is net of
                // these fees, and the fees are also stored apart.
                long fee = feeSats(p.sizeUsd(), p.entryPrice(), rate)
                        + feeSats(p.sizeUsd(), exit, rate);
                positions.close(p.id(), exit, pnl - fee, reason, fee);
            }
        }
    }

    private String hitReason(PaperPosition p, BigDecimal price) {
        boolean isLong = "long".equalsIgnoreCase(p.side());
        if (isLong) {
            // The stop is tested before take-profit, and touching a level counts as crossing it.
            if (price.compareTo(p.stopPrice()) <= 0) return "stop_loss";
            if (p.takeProfitPrice() != null && price.compareTo(p.takeProfitPrice()) >= 0) return "take_profit";
        } else {
            if (price.compareTo(p.stopPrice()) >= 0) return "stop_loss";
            if (p.takeProfitPrice() != null && price.compareTo(p.takeProfitPrice()) <= 0) return "take_profit";
        }
        return null;
    }

    /**
     * Applies the agent's decision. A close closes the open position at {@code price}; an open is
     * taken only when flat and a stop is present.
     *
     * @return the paper position id opened by this call, or {@code null} if nothing opened
     */
    public Long apply(AgentSpec spec, long decisionId, TradeDecision d, BigDecimal price) {
        double rate = config.agent().simFeeRate();
        List<PaperPosition> open = positions.findOpen(spec.label());

        if (d.isOpen()) {
            if (open.isEmpty() && d.stopLossPrice() != null) {
                String side = "OPEN_LONG".equals(d.action()) ? "long" : "short";
                int size = clampSize(d.sizeUsd(), spec);
                BigDecimal tp = d.takeProfitPrice() == null
                        ? null : BigDecimal.valueOf(d.takeProfitPrice());
                // Entry is the given price with no slippage or fee; fees are charged only at
                // close.
                return positions.insertOpen(spec.label(), side, size, spec.leverage(), price,
                        BigDecimal.valueOf(d.stopLossPrice()), tp, decisionId);
            }
            return null;
        }
        if ("CLOSE".equals(d.action())) {
            // Every open position is closed, not just the oldest.
            for (PaperPosition p : open) {
                long pnl = pnlSats(p.side(), p.entryPrice(), price, p.sizeUsd());
                long fee = feeSats(p.sizeUsd(), p.entryPrice(), rate)
                        + feeSats(p.sizeUsd(), price, rate);
                positions.close(p.id(), price, pnl - fee, "signal", fee);
            }
        }
        return null;
    }

    private int clampSize(Integer sizeUsd, AgentSpec spec) {
        // Same clamp as live opens: a missing size falls to the minimum.
        int s = sizeUsd == null ? spec.minPositionUsd() : sizeUsd;
        return Math.max(spec.minPositionUsd(), Math.min(spec.maxPositionUsd(), s));
    }

    /** Marks the agent's open position to {@code price} and snapshots realized + unrealized equity. */
    public void snapshotEquity(String label, BigDecimal price) {
        long unrealized = 0;
        for (PaperPosition p : positions.findOpen(label)) {
            // Unrealized pnl is gross of fees, while realized pnl is net, as stored by close.
            unrealized += pnlSats(p.side(), p.entryPrice(), price, p.sizeUsd());
        }
        long realized = positions.realizedSats(label);
        equity.insert(label, price, realized, unrealized, realized + unrealized);
    }
}
