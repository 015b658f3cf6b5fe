/*
 * Runs StatusPinger and PendingRewardPoller against a local HttpServer that records each request
 * as its last path segment plus body, and answers pending-rewards with two queued votes and every
 * other path with an empty object. The scheduler subclass removes the initial delay, so each
 * client's first run comes at once. Every recorded request is checked for a valid HMAC under the
 * shared secret. Two players are tracked, which gives the online count and lets both pending votes
 * be rewarded at once.
 */
package gg.sydevex.plugin.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.sun.net.httpserver.HttpServer;

import gg.sydevex.plugin.TestSupport;
import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.libs.gson.JsonParser;
import gg.sydevex.plugin.rewards.OfflineQueue;
import gg.sydevex.plugin.rewards.RewardExecutor;
import gg.sydevex.plugin.util.HmacUtil;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StatusPinger and PendingRewardPoller against a local HTTP server in place of the listing site.
 */
class ListingApiClientsTest {

    private static final String SECRET = "s3cret";
    /**
     * The second vote's commands array holds a JSON object instead of a string, so rewarding it
     * throws and only v1 may be confirmed.
     */
    private static final String PENDING = "{\"pending\": [{\"vote_id\": \"v1\", \"username\": \"Steve\"},"
        + " {\"vote_id\": \"v2\", \"username\": \"Steve\", \"reward\": {\"commands\": [{}]}}]}";

    @TempDir
    Path dataDir;

    private final TestSupport.Output out = new TestSupport.Output();
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** Runs the first task at once instead of after 30 or 60 seconds. */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1) {
        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
            // Only the delay is replaced with 0; the period is kept, and at 3600 seconds no second
            // ping runs during a test.
            return super.scheduleAtFixedRate(task, 0, period, unit);
        }
    };
    private HttpServer http;
    private PluginConfig config;
    private RewardExecutor executor;

    @BeforeEach
    void startSite() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for ApiBaseUrl.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Both pending-rewards and confirm-rewards fall under this context, because the path is
        // matched as a prefix.
        http.createContext("/api/v1/servers/srv-1/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Everything after the last slash identifies the endpoint, so "/…/srv-1/plugin-status"
            // is recorded as "plugin-status {body}".
            requests.add(path.substring(path.lastIndexOf('/') + 1) + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = (path.endsWith("/pending-rewards") ? PENDING : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        config = TestSupport.config("{\"ServerId\": \"srv-1\", \"SharedSecret\": \"" + SECRET
            + "\", \"StatusPingIntervalSeconds\": 3600, \"ApiBaseUrl\": \"http://127.0.0.1:"
            + http.getAddress().getPort() + "/\"}");
        executor = new RewardExecutor(config, new OfflineQueue(dataDir, 10, 1, TestSupport.LOGGER), TestSupport.LOGGER);
        executor.trackPlayer(new PlayerRef("Steve"));
        executor.trackPlayer(new PlayerRef("Alex"));
    }

    @AfterEach
    void stopSite() {
        // The scheduler stops before the server so no task is still sending when the HTTP server
        // goes down.
        scheduler.shutdownNow();
        http.stop(0);
        out.close();
    }

    /** Takes the next request to the endpoint and checks its signature. */
    private JsonObject nextSignedRequest(String endpoint) throws InterruptedException {
        // A null result after 10 seconds means the client never made the call.
        String request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request, "no request to " + endpoint);
        assertTrue(request.startsWith(endpoint + " "), request);
        String body = request.substring(endpoint.length() + 1);
        // The signature is checked against the body exactly as received.
        assertTrue(HmacUtil.validate(body, SECRET), body);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    void statusPingIsSignedAndReportsTheOnlineCount() throws Exception {
        new StatusPinger(config, executor, TestSupport.LOGGER).start(scheduler);
        JsonObject ping = nextSignedRequest("plugin-status");
        // Two players were tracked in setup, so the ping reports 2.
        assertEquals(2, ping.get("online_players").getAsInt());
        // No MOTD is configured, so the ping carries the default.
        assertEquals("A Hytale Server", ping.get("motd").getAsString());
    }

    @Test
    void pendingVotesAreProcessedAndOnlyProcessedOnesConfirmed() throws Exception {
        new PendingRewardPoller(config, executor, TestSupport.LOGGER).start(scheduler);
        // The pending-rewards request must be signed too; its body is not examined further.
        nextSignedRequest("pending-rewards");
        JsonObject confirm = nextSignedRequest("confirm-rewards");
        // Only v1 ran without error, so the confirmation lists it alone.
        assertEquals("[\"v1\"]", confirm.get("vote_ids").toString());
        // No waiting is needed here: the confirmation arrives after both votes were handled, so
        // their output has already been printed.
        assertTrue(out.text().contains("[command] give Steve rock_gem_diamond"));
        assertTrue(out.text().contains("Failed to process reward for Steve (vote_id: v2)"));
    }
}
