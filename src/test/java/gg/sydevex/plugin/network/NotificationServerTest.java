/*
 * Sends framed, signed notifications over TCP to a NotificationServer in front of a RewardExecutor
 * that tracks one player and uses a custom review command. The tests check the reply JSON for a
 * vote and for a review with a rating, and that malformed, wrongly signed, stale, nameless,
 * unknown-type or repeated packets each get their error and run no command. Each test gets a fresh
 * server on a free port, stopped afterwards along with the output capture.
 */
package gg.sydevex.plugin.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import gg.sydevex.plugin.TestSupport;
import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.rewards.OfflineQueue;
import gg.sydevex.plugin.rewards.RewardExecutor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notifications from the listing site, framed and signed, through NotificationServer into
 * RewardExecutor.
 */
class NotificationServerTest {

    private static final String SECRET = "s3cret";

    @TempDir
    Path dataDir;

    private final TestSupport.Output out = new TestSupport.Output();
    private NotificationServer server;
    private int port;

    @BeforeEach
    void startServer() throws Exception {
        // Only ReviewCommands is overridden, so votes use the default VoteCommands.
        RewardExecutor executor = new RewardExecutor(
            TestSupport.config("{\"ReviewCommands\": [\"crate {player} {rating}\"]}"),
            new OfflineQueue(dataDir, 10, 1, TestSupport.LOGGER), TestSupport.LOGGER);
        executor.trackPlayer(new PlayerRef("Steve"));
        port = TestSupport.freePort();
        server = new NotificationServer("127.0.0.1", port, SECRET, false, executor, TestSupport.LOGGER);
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
        out.close();
    }

    @Test
    void signedVoteIsRewardedAndAcknowledged() throws Exception {
        // The whole reply is compared, which pins down the field order and the message text.
        String reply = TestSupport.send(port, TestSupport.sign(TestSupport.notification("vote", "Steve"), SECRET));
        assertEquals("{\"success\":true,\"message\":\"Vote processed for Steve\"}", reply);
        out.waitFor("[command] give Steve rock_gem_diamond");
    }

    @Test
    void reviewPassesItsRating() throws Exception {
        JsonObject review = TestSupport.notification("review", "Steve");
        // The rating travels in a nested "data" object, not at the top level.
        JsonObject data = new JsonObject();
        data.addProperty("rating", 4);
        review.add("data", data);
        assertTrue(TestSupport.send(port, TestSupport.sign(review, SECRET)).contains("\"success\":true"));
        out.waitFor("[command] crate Steve 4");
    }

    @Test
    void refusedNotificationsGetAnErrorAndNoReward() throws Exception {
        String vote = TestSupport.sign(TestSupport.notification("vote", "Steve"), SECRET);
        byte[] voteBytes = vote.getBytes(StandardCharsets.UTF_8);
        // A wrong four-byte header is refused even though the payload is a valid signed vote.
        assertRefused("Invalid protocol header", TestSupport.sendFrame(port, "HTTP", voteBytes.length, voteBytes));
        // A declared length of 0 is refused.
        assertRefused("Invalid payload size: 0", TestSupport.sendFrame(port, "HSVR", 0, new byte[0]));
        // A declared length of 4097 is refused from the length field alone; no payload is sent.
        assertRefused("Invalid payload size: 4097", TestSupport.sendFrame(port, "HSVR", 4097, new byte[0]));
        assertRefused("Invalid signature", TestSupport.send(port, TestSupport.sign(
            TestSupport.notification("vote", "Steve"), "other-secret")));

        JsonObject expired = TestSupport.notification("vote", "Steve");
        // Timestamps are in seconds, and one 301 seconds old is refused as expired.
        expired.addProperty("timestamp", System.currentTimeMillis() / 1000 - 301);
        assertRefused("Packet expired", TestSupport.send(port, TestSupport.sign(expired, SECRET)));
        // A name of a single space counts as missing.
        assertRefused("Missing player name", TestSupport.send(port, TestSupport.sign(
            TestSupport.notification("vote", " "), SECRET)));
        assertRefused("Unknown notification type: like", TestSupport.send(port, TestSupport.sign(
            TestSupport.notification("like", "Steve"), SECRET)));
        // None of the refused packets above ran a command.
        assertFalse(out.text().contains("[command]"));

        // This vote was signed at the start of the test but is still within the time window, so it
        // is accepted.
        assertTrue(TestSupport.send(port, vote).contains("\"success\":true"));
        // Resending the same signed bytes is refused as a duplicate.
        assertRefused("Duplicate packet", TestSupport.send(port, vote));
        // Splitting with limit -1 keeps trailing empties, so parts minus one is the number of
        // occurrences: exactly one reward ran.
        assertEquals(1, out.text().split("give Steve", -1).length - 1);
    }

    private static void assertRefused(String error, String reply) {
        assertTrue(reply.startsWith("{\"success\":false,\"error\":\"" + error), reply);
    }
}
