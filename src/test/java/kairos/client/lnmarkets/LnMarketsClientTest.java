/*
 * Drives the exchange client against the exchange stub that Stubs starts before each test, with
 * the price set to 60000 unless a test moves it. One test takes a trade through open, stop update,
 * close and the closed list. One reads the price, account, funding rate and index history. One
 * checks that an order without a stop fails locally, and one that a client holding another secret
 * is refused by the stub.
 */
package kairos.client.lnmarkets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import kairos.IntegrationTest;
import kairos.Stubs;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.HttpClientErrorException;

/** The exchange client's calls against the exchange stand-in, signed as the client signs them. */
class LnMarketsClientTest extends IntegrationTest {

    @Autowired
    private LnMarketsClient client;

    @BeforeEach
    void startExchange() {
        Stubs.startExchange();
        // The 60000 asserted for the price and every index point comes from this call.
        Stubs.setPrice("60000");
    }

    @Test
    void opensMovesTheStopClosesAndListsTheClosedTrade() {
        RunningTrade opened = client.open(new OpenOrder("buy", 20, 2, new BigDecimal("57000.00"), null));
        // The running list read next must carry this new stop of 58000.
        client.updateStop(opened.id(), new BigDecimal("58000"));

        assertThat(client.running()).filteredOn(t -> t.id().equals(opened.id()))
                .singleElement().satisfies(t -> assertThat(t.stopLoss()).isEqualByComparingTo("58000"));

        // The price moves before closing, so the trade closes at 61000 against its entry at 60000.
        Stubs.setPrice("61000");
        ClosedTrade closed = client.close(opened.id());

        // Inverse contract: 20 USD × (1/60000 − 1/61000) BTC ≈ 546 sats.
        assertThat(closed.pnlSats()).isEqualTo(546);
        // The closed trade just produced must head the list of up to ten.
        assertThat(client.closed(10)).first().isEqualTo(closed);
        assertThat(client.running()).noneMatch(t -> t.id().equals(opened.id()));
    }

    @Test
    void readsPriceAccountFundingAndIndexHistory() {
        Instant to = Instant.now();
        List<LnMarketsClient.IndexPoint> points = client.indexHistory(to.minus(Duration.ofHours(3)), to);

        assertThat(client.price()).isEqualByComparingTo("60000");
        assertThat(client.account().balanceSats()).isPositive();
        assertThat(client.fundingRate().rate()).isEqualByComparingTo("0.0001");
        assertThat(points).isNotEmpty().allSatisfy(p -> assertThat(p.index()).isEqualByComparingTo("60000"));
    }

    @Test
    void refusesAnOrderWithoutAStopBeforeItReachesTheExchange() {
        // The count is taken first so the unchanged size after the refusal shows nothing was
        // placed on the exchange.
        int running = client.running().size();

        assertThatThrownBy(() -> client.open(new OpenOrder("buy", 20, 2, null, null)))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(client.running()).hasSize(running);
    }

    @Test
    void aWrongSecretIsRefused() {
        // Built directly, outside the Spring context, against the stub's port with a secret the
        // stub does not accept, so the signed request is answered 401.
        LnMarketsClient wrong = new LnMarketsClient("http://127.0.0.1:" + Stubs.EXCHANGE_PORT,
                "test-key", "other-secret", "test-passphrase");

        assertThatThrownBy(wrong::account).isInstanceOf(HttpClientErrorException.Unauthorized.class);
    }
}
