/*
 * Keeps the local record of exchange trades, with the exchange order id linking each row to its
 * exchange trade. `insertOpen` writes a row with status 'open' and returns its generated id.
 * `closeByOrderId` later finds that row by order id, sets it to 'closed' and stamps it with the
 * database's `now()`. `openOrderIdsByKind` lists the order ids still open for one kind. Because
 * both reads and updates require status 'open', a closed row is never listed or closed again.
 */
package kairos.trading.execute;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/** Exchange trades as recorded locally in the {@code trades} table, keyed by the exchange order id. */
@Repository
public class TradeRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public TradeRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Exchange order ids of the open trades of one kind. */
    public Set<String> openOrderIdsByKind(String kind) {
        // The list is copied into a HashSet, so callers get set lookups. When nothing is open the
        // result is an empty set.
        return new HashSet<>(jdbc.queryForList(
                "SELECT order_id FROM trades WHERE kind = :kind AND status = 'open'",
                new MapSqlParameterSource("kind", kind), String.class));
    }

    /** Records a trade just opened on the exchange; returns its row id. */
    public long insertOpen(Long signalId, String orderId, String side, int quantityUsd, int leverage,
                           long marginSats, BigDecimal entryPrice, BigDecimal stopLoss, BigDecimal takeProfit,
                           long openingFeeSats, BigDecimal liquidationPrice, String kind) {
        // `signalId` is a boxed Long and may be null; it is then bound as SQL NULL.
        MapSqlParameterSource p = new MapSqlParameterSource()
                .addValue("signal", signalId)
                .addValue("order", orderId)
                .addValue("side", side)
                .addValue("qty", quantityUsd)
                .addValue("lev", leverage)
                .addValue("margin", marginSats)
                .addValue("entry", entryPrice)
                .addValue("stop", stopLoss)
                .addValue("tp", takeProfit)
                .addValue("fee", openingFeeSats)
                .addValue("liq", liquidationPrice)
                .addValue("kind", kind);
        // Naming only the "id" column asks the driver to return just that key. `getKey` needs a
        // single key to give one value.
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update("""
                INSERT INTO trades (signal_id, order_id, side, quantity_usd, leverage, margin_sats, entry_price,
                    stop_loss, take_profit, opening_fee_sats, liquidation_price, kind, status)
                VALUES (:signal, :order, :side, :qty, :lev, :margin, :entry, :stop, :tp, :fee, :liq, :kind, 'open')
                """, p, keys, new String[] {"id"});
        // `longValue` converts whatever numeric type the driver reports for the generated id.
        return keys.getKey().longValue();
    }

    /** Marks the open trade with this order id closed, with its exit, realised P&amp;L and closing fee. */
    public void closeByOrderId(String orderId, BigDecimal exitPrice, long pnlSats, String reason,
                               long closingFeeSats) {
        // When no open row carries the order id, because it is unknown or already closed, zero
        // rows change and the call still returns normally.
        jdbc.update("""
                UPDATE trades SET status = 'closed', exit_price = :exit, pnl_sats = :pnl, close_reason = :reason,
                    closing_fee_sats = :fee, closed_at = now()
                WHERE order_id = :order AND status = 'open'
                """, new MapSqlParameterSource("order", orderId)
                .addValue("exit", exitPrice)
                .addValue("pnl", pnlSats)
                .addValue("reason", reason)
                .addValue("fee", closingFeeSats));
    }
}
