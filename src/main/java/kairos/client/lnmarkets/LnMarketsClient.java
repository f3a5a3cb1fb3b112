package kairos.client.lnmarkets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * LN Markets v3 client: funding settlements via {@code GET /v3/futures/funding-settlements}, balance via
 * {@code GET /v3/account}, price via {@code GET /v3/futures/ticker}, and isolated-margin trading under
 * {@code /v3/futures/isolated/...}.
 *
 * <p><b>Auth.</b> Every request is signed: {@code signature = Base64(HMAC-SHA256(timestamp + method
 * (lower case) + path + data, secret))}, where {@code path} is {@code /v3/...} (without the host). For
 * requests with a query and no body {@code data} is the query string prefixed with {@code "?"}; for
 * requests carrying a body {@code data} is the JSON string. Headers: {@code LNM-ACCESS-KEY},
 * {@code LNM-ACCESS-PASSPHRASE}, {@code LNM-ACCESS-TIMESTAMP}, {@code LNM-ACCESS-SIGNATURE}.
 *
 * <p><b>Money rule.</b> Every trade is created as a <b>market isolated trade with a required stop
 * loss</b>; {@link #open} refuses to open without a non-null stop.
 *
 * <p>Credentials come from {@code LNM_ACCESS_KEY} / {@code LNM_ACCESS_SECRET} /
 * {@code LNM_ACCESS_PASSPHRASE}.
 */
@Component
public class LnMarketsClient {

    private static final String VERSION = "v3";
    private static final String USER = "/account";
    private static final String TICKER = "/futures/ticker";
    private static final String FUNDING = "/futures/funding-settlements";
    private static final String RUNNING = "/futures/isolated/trades/running";
    private static final String CLOSED = "/futures/isolated/trades/closed";
    private static final String NEW_TRADE = "/futures/isolated/trade";
    private static final String CLOSE_TRADE = "/futures/isolated/trade/close";
    private static final String STOPLOSS = "/futures/isolated/trade/stoploss";

    private final RestClient rest = RestClient.create();
    /**
     * stripTrailingZeros turns 76000.00 into 7.6E+4. Plain writing makes it go out as 76000 rather
     * than in exponent form.
     */
    private final ObjectMapper mapper = JsonMapper.builder()
            .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
            .build();
    private final String baseUrl;
    private final String accessKey;
    private final String accessSecret;
    private final String accessPassphrase;

    public LnMarketsClient(@Value("${kairos.lnmarkets.base-url:https://api.testnet4.lnmarkets.com}") String baseUrl,
                           @Value("${LNM_ACCESS_KEY:}") String accessKey,
                           @Value("${LNM_ACCESS_SECRET:}") String accessSecret,
                           @Value("${LNM_ACCESS_PASSPHRASE:}") String accessPassphrase) {
        this.baseUrl = baseUrl;
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
        this.accessPassphrase = accessPassphrase;
    }

    /** Latest funding rate, taken from the first numeric field found in the newest settlement. */
    @SuppressWarnings("unchecked")
    public FundingRate fundingRate() {
        Map<String, Object> resp = get(FUNDING, "limit=1",
                new ParameterizedTypeReference<Map<String, Object>>() { });
        // Zero is returned both for a real zero rate and when the response is null, has no data
        // rows, or the first row is not an object.
        BigDecimal rate = BigDecimal.ZERO;
        if (resp != null && resp.get("data") instanceof List<?> data && !data.isEmpty()
                && data.get(0) instanceof Map<?, ?> row) {
            Map<String, Object> latest = (Map<String, Object>) row;
            // Keys are tried in this order, and the first one holding a number wins. A non-numeric
            // value under an earlier key is skipped.
            rate = firstNumber(latest, "fundingRate", "rate", "carry_fees", "value", "fee");
        }
        return new FundingRate(rate, Instant.now());
    }

    /** Account balance in sats; available margin falls back to the balance when reported as zero. */
    public Account account() {
        // An empty query adds no "?" to either the URI or the signed data.
        UserResponse user = get(USER, "", UserResponse.class);
        if (user == null) {
            throw new IllegalStateException("Empty LN Markets user response");
        }
        // A primitive long reads a missing margin_available as 0, which also falls back. For
        // example, balance 50000 with margin 0 gives Account(50000, 50000).
        return new Account(user.balance(),
                user.marginAvailable() != 0 ? user.marginAvailable() : user.balance());
    }

    /** Last price, or the index when no last price is given. */
    public BigDecimal price() {
        Ticker ticker = get(TICKER, "", Ticker.class);
        if (ticker == null || ticker.price() == null) {
            throw new IllegalStateException("Empty LN Markets ticker response");
        }
        return ticker.price();
    }

    /** Historical oracle index points over {@code [from, to]} (unsigned request). */
    public List<IndexPoint> indexHistory(Instant from, Instant to) {
        // This request bypasses signed(), so no auth headers are sent. URL-encoding turns the
        // colons of the ISO instant into %3A.
        URI uri = URI.create(baseUrl + "/" + VERSION + "/oracle/index"
                + "?from=" + URLEncoder.encode(DateTimeFormatter.ISO_INSTANT.format(from), StandardCharsets.UTF_8)
                + "&to=" + URLEncoder.encode(DateTimeFormatter.ISO_INSTANT.format(to), StandardCharsets.UTF_8));
        List<IndexPoint> points = rest.get().uri(uri).retrieve()
                .body(new ParameterizedTypeReference<List<IndexPoint>>() { });
        // A null body is returned as an empty list, so callers never get null.
        return points == null ? List.of() : points;
    }

    /** A historical oracle index point; only {@code time}/{@code index} are modeled. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record IndexPoint(@JsonProperty("time") Instant time, @JsonProperty("index") BigDecimal index) {
    }

    /** All running isolated futures trades. */
    public List<RunningTrade> running() {
        List<TradeResponse> trades = get(RUNNING, "", new ParameterizedTypeReference<List<TradeResponse>>() { });
        return toRunning(trades);
    }

    /** Closed isolated futures trades, up to {@code limit}. */
    public List<ClosedTrade> closed(int limit) {
        // limit is part of the signed data as "?limit=N", so the URI and the signature must carry
        // the same string.
        ClosedPage page = get(CLOSED, "limit=" + limit, ClosedPage.class);
        List<ClosedTrade> out = new ArrayList<>();
        if (page != null && page.data() != null) {
            for (TradeResponse t : page.data()) {
                out.add(new ClosedTrade(t.id(), t.exitPrice(), t.pl(), t.closingFee()));
            }
        }
        return out;
    }

    /** The closed-trades page envelope (only {@code data} is modeled). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record ClosedPage(List<TradeResponse> data) {
    }

    /**
     * Open a market isolated trade carrying a <b>mandatory</b> stop loss (fails without one).
     */
    public RunningTrade open(OpenOrder order) {
        // The check runs before any body is built, so an order without a stop never reaches the
        // exchange.
        if (order.stopLoss() == null) {
            throw new IllegalArgumentException("Refusing to open a position without a stop loss");
        }
        // Insertion order fixes the JSON key order. Optional takeprofit is omitted entirely rather
        // than sent as null.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", "market");
        body.put("side", order.side());
        body.put("quantity", order.quantityUsd());
        body.put("leverage", order.leverage());
        body.put("stoploss", canonical(order.stopLoss()));
        if (order.takeProfit() != null) {
            body.put("takeprofit", canonical(order.takeProfit()));
        }
        TradeResponse opened = send("POST", NEW_TRADE, body, TradeResponse.class);
        // Single-element wrap reuses the running-trade mapping, including the entry-price
        // fallback.
        return toRunning(List.of(opened)).get(0);
    }

    /** Move the stop loss of a running trade to {@code newStop}. */
    public void updateStop(String id, BigDecimal newStop) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        body.put("value", canonical(newStop));
        send("PUT", STOPLOSS, body, TradeResponse.class);
    }

    /** Market-close a running trade. */
    public ClosedTrade close(String id) {
        TradeResponse closed = send("POST", CLOSE_TRADE, Map.of("id", id), TradeResponse.class);
        return new ClosedTrade(closed.id(), closed.exitPrice(), closed.pl(), closed.closingFee());
    }

    // --- transport ---

    private <T> T get(String path, String query, Class<T> type) {
        return signed("GET", path, query, null).retrieve().body(type);
    }

    private <T> T get(String path, String query, ParameterizedTypeReference<T> type) {
        return signed("GET", path, query, null).retrieve().body(type);
    }

    private <T> T send(String method, String path, Map<String, Object> body, Class<T> type) {
        // The body is serialized once, and this exact string is both signed and sent.
        // Re-serializing it could change the bytes and break the signature.
        String json = toJson(body);
        return signed(method, path, "", json).contentType(MediaType.APPLICATION_JSON).body(json)
                .retrieve().body(type);
    }

    private RestClient.RequestBodySpec signed(String method, String path, String query, String body) {
        // Milliseconds since the epoch. The same string goes into the header and the signature.
        String timestamp = String.valueOf(Instant.now().toEpochMilli());
        String fullPath = "/" + VERSION + path;
        boolean hasBody = body != null && !body.isEmpty();
        // GET callers pass a null body, and send always passes an empty query, so exactly one of
        // the two feeds the signed data.
        boolean hasQuery = !hasBody && query != null && !query.isEmpty();
        // When a body is present, the query is dropped from both the signature and the URI. For
        // example, GET closed with limit=10 signs timestamp + "get" +
        // "/v3/futures/isolated/trades/closed" + "?limit=10".
        String data = hasBody ? body : (hasQuery ? "?" + query : "");
        String signature = sign(timestamp, method, fullPath, data);
        String uri = baseUrl + fullPath + (hasQuery ? "?" + query : "");
        return rest.method(HttpMethod.valueOf(method)).uri(uri)
                .header("LNM-ACCESS-KEY", accessKey)
                .header("LNM-ACCESS-PASSPHRASE", accessPassphrase)
                .header("LNM-ACCESS-SIGNATURE", signature)
                .header("LNM-ACCESS-TIMESTAMP", timestamp);
    }

    /** {@code Base64(HMAC-SHA256(timestamp + method.lower() + fullPath + data))}. */
    String sign(String timestamp, String method, String path, String data) {
        // Locale.ROOT keeps lowercasing of the method independent of the default locale.
        String prehash = timestamp + method.toLowerCase(Locale.ROOT) + path + data;
        try {
            byte[] keyBytes = accessSecret.isEmpty() ? new byte[]{0}
                    : accessSecret.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(prehash.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Checked crypto exceptions are wrapped so callers see a single unchecked failure
            // type.
            throw new IllegalStateException("Failed to sign LN Markets request", e);
        }
    }

    /** Strips trailing zeros so a price such as {@code 76000.00} is sent as {@code 76000}. */
    static BigDecimal canonical(BigDecimal value) {
        return value == null ? null : value.stripTrailingZeros();
    }

    String toJson(Map<String, Object> body) {
        try {
            return mapper.writeValueAsString(body);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize LN Markets request body", e);
        }
    }

    private List<RunningTrade> toRunning(List<TradeResponse> trades) {
        List<RunningTrade> out = new ArrayList<>();
        if (trades != null) {
            for (TradeResponse t : trades) {
                // Quantity from the response is carried as the USD quantity, and entry uses
                // entryPrice with price as the fallback.
                out.add(new RunningTrade(t.id(), t.side(), t.quantity(), t.leverage(), t.margin(),
                        t.entry(), t.stopLoss(), t.takeProfit(), t.pl(), t.openingFee(), t.liquidation()));
            }
        }
        return out;
    }

    private static BigDecimal firstNumber(Map<String, Object> row, String... keys) {
        for (String k : keys) {
            Object v = row.get(k);
            if (v instanceof Number n) {
                // Goes through double. BigDecimal.valueOf uses the double's shortest decimal
                // string, so 0.0001 stays 0.0001, but longs above 2^53 lose digits.
                return BigDecimal.valueOf(n.doubleValue());
            }
        }
        return BigDecimal.ZERO;
    }

    // --- v3 response DTOs (unknown fields are ignored) ---

    @JsonIgnoreProperties(ignoreUnknown = true)
    record UserResponse(@JsonProperty("balance") long balance,
                        @JsonProperty("margin_available") long marginAvailable) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record Ticker(@JsonProperty("lastPrice") BigDecimal lastPrice,
                  @JsonProperty("index") BigDecimal index) {
        BigDecimal price() {
            // Both lastPrice and index null yields null, which price() rejects with an exception.
            return lastPrice != null ? lastPrice : index;
        }
    }

    /**
     * Numeric primitives read as 0 when absent, while BigDecimal fields read as null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record TradeResponse(
            String id, String side,
            @JsonProperty("quantity") int quantity,
            @JsonProperty("leverage") int leverage,
            @JsonProperty("margin") long margin,
            @JsonProperty("entryPrice") BigDecimal entryPrice,
            @JsonProperty("price") BigDecimal price,
            @JsonProperty("stoploss") BigDecimal stopLoss,
            @JsonProperty("takeprofit") BigDecimal takeProfit,
            @JsonProperty("exitPrice") BigDecimal exitPrice,
            @JsonProperty("pl") long pl,
            @JsonProperty("openingFee") long openingFee,
            @JsonProperty("closingFee") long closingFee,
            @JsonProperty("liquidation") BigDecimal liquidation) {
        BigDecimal entry() {
            return entryPrice != null ? entryPrice : price;
        }
    }
}
