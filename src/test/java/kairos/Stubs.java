/*
 * Launches the exchange and Anthropic stub programs as child processes on fixed ports, and moves
 * the exchange stub's price. Each start method launches its process at most once per test JVM,
 * using a null check under the class lock. `start` runs the stub from source, waits until its port
 * accepts connections, and registers a shutdown hook to destroy it. `setPrice` needs
 * `startExchange` to have run first; otherwise the connection fails and it throws
 * UncheckedIOException.
 */
package kairos;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

/** Starts the stand-ins once per test run, the way a user does: {@code java stubs/NAME.java PORT}. */
public final class Stubs {

    /**
     * Fixed ports that the tests and the stub command line must agree on.
     */
    public static final int EXCHANGE_PORT = 18091;
    public static final int ANTHROPIC_PORT = 18092;

    /**
     * Static, so one process per stub serves every test class in the JVM; each field stays null
     * until its stub is started.
     */
    private static Process exchange;
    private static Process anthropic;

    private Stubs() {
    }

    /** The exchange stand-in, signing with the secret that application-test.yml gives the client. */
    public static synchronized void startExchange() {
        // Being synchronized with this null check means parallel or repeated calls never launch a
        // second exchange process.
        if (exchange == null) {
            exchange = start("LnMarketsStub", EXCHANGE_PORT, "LNM_ACCESS_SECRET", "test-secret");
        }
    }

    /** The Anthropic stand-in; the SDK reaches it through the anthropic.* system properties. */
    public static synchronized void startAnthropic() {
        if (anthropic == null) {
            anthropic = start("AnthropicStub", ANTHROPIC_PORT, "ANTHROPIC_API_KEY", "test-key");
            // These properties are set only on the first start and then remain for the rest of the
            // JVM.
            System.setProperty("anthropic.baseUrl", "http://127.0.0.1:" + ANTHROPIC_PORT);
            System.setProperty("anthropic.apiKey", "test-key");
        }
    }

    /** Moves the exchange stand-in's price through its control endpoint. */
    public static void setPrice(String price) {
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + EXCHANGE_PORT + "/stub/price?value=" + price))
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            // A refused price is turned into an exception that carries the stub's response body.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Price not set: " + response.body());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static Process start(String name, int port, String envName, String envValue) {
        try {
            // Uses the same Java installation that runs the tests. Source-file mode runs
            // `stubs/NAME.java`, resolved from the working directory.
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            ProcessBuilder builder = new ProcessBuilder(java, "stubs/" + name + ".java", String.valueOf(port))
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/" + name + ".log"));
            builder.environment().put(envName, envValue);
            Process process = builder.start();
            // The hook destroys the child when the test JVM exits, so a stub does not outlive the
            // run.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Up to 300 connection attempts 100 ms apart, about 30 seconds. The first accepted
            // connection counts as ready, and a process that has exited fails at once.
            for (int i = 0; i < 300; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return process;
                } catch (IOException notYet) {
                    if (!process.isAlive()) {
                        throw new IllegalStateException(name + " exited; see target/" + name + ".log");
                    }
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException(name + " did not open port " + port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
