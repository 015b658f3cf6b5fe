/*
 * Exercises RewardExecutor with a real OfflineQueue in a TempDir, built the way the plugin builds
 * them: the queue is loaded first and the executor tracks the listed players. The tests cover live
 * votes with their broadcast and acknowledgement, a reward that overrides the vote commands, and
 * reviews with their rating. They also cover queued rewards that survive save and load and are
 * paid only once, a full queue that refuses an entry, and expired entries that are dropped without
 * running.
 */
package gg.sydevex.plugin.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import gg.sydevex.plugin.TestSupport;
import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.libs.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RewardExecutor and OfflineQueue as SydeVexPlugin builds them.
 */
class RewardExecutorTest {

    @TempDir
    Path dataDir;

    private final TestSupport.Output out = new TestSupport.Output();

    @AfterEach
    void restoreOutput() {
        out.close();
    }

    private RewardExecutor executor(PluginConfig config, OfflineQueue queue, String... online) {
        RewardExecutor executor = new RewardExecutor(config, queue, TestSupport.LOGGER);
        for (String name : online) {
            executor.trackPlayer(new PlayerRef(name));
        }
        return executor;
    }

    /**
     * load runs on each new queue; with no file in dataDir the queue starts empty, and after a
     * save it reads that file.
     */
    private OfflineQueue queue(int maxSize, int expiryHours) {
        OfflineQueue queue = new OfflineQueue(dataDir, maxSize, expiryHours, TestSupport.LOGGER);
        queue.load();
        return queue;
    }

    @Test
    void onlineVoteRunsCommandsAcknowledgesAndBroadcasts() {
        // With the default config, broadcasting and acknowledgement are both on, so the voter gets
        // a thank-you and the other player gets the broadcast.
        executor(new PluginConfig(), queue(10, 1), "Steve", "Alex").processVote("Steve", null);
        String text = out.text();
        assertTrue(text.contains("[command] give Steve rock_gem_diamond"), text);
        assertTrue(text.contains("[to Steve] Thanks for voting, Steve!"), text);
        assertTrue(text.contains("[to Alex] Steve just voted! Use /vote to support the server!"), text);
    }

    @Test
    void rewardCommandsReplaceVoteCommands() {
        executor(new PluginConfig(), queue(10, 1), "Steve").processVote("Steve",
            JsonParser.parseString("{\"commands\": [\"eco give {player} 100\"]}").getAsJsonObject());
        assertTrue(out.text().contains("[command] eco give Steve 100"));
        assertFalse(out.text().contains("rock_gem_diamond"));
    }

    @Test
    void reviewFillsPlayerAndRatingWithoutBroadcast() {
        PluginConfig config = TestSupport.config(
            "{\"ReviewCommands\": [\"crate {player} {rating}\"], \"ReviewMessage\": \"{rating} stars, {player}!\"}");
        // Reviews never broadcast, so the second tracked player gets nothing.
        executor(config, queue(10, 1), "Steve", "Alex").processReview("Steve", 4);
        assertTrue(out.text().contains("[command] crate Steve 4"));
        assertTrue(out.text().contains("[to Steve] 4 stars, Steve!"));
        assertFalse(out.text().contains("[to Alex]"));
    }

    @Test
    void offlineRewardsSurviveSaveAndLoadAndAreDeliveredOnce() {
        OfflineQueue queue = queue(10, 1);
        // No players are tracked, so both rewards go to the queue and no command runs.
        RewardExecutor offline = executor(new PluginConfig(), queue);
        offline.processVote("Alex", null);
        offline.processReview("Alex", 5);
        assertFalse(out.text().contains("[command]"));
        queue.save();

        // A second queue on the same directory reads what the first one saved.
        OfflineQueue reloaded = queue(10, 1);
        assertTrue(reloaded.hasPending("Alex"));
        RewardExecutor executor = executor(new PluginConfig(), reloaded, "Alex");
        executor.deliverPending("Alex");
        // The second call finds nothing left, because the first take removed the entries.
        executor.deliverPending("Alex");
        String text = out.text();
        assertEquals(1, text.split("give Alex rock_gem_diamond", -1).length - 1, text);
        // The review was paid through the default review command.
        assertEquals(1, text.split("give Alex rock_gem_emerald", -1).length - 1, text);
        assertTrue(text.contains("Delivered 2 pending reward(s) to Alex"));
        assertFalse(reloaded.hasPending("Alex"));
    }

    @Test
    void fullQueueRefusesAnEntry() {
        // With room for one entry, the first vote fills the queue and the second is refused.
        OfflineQueue queue = queue(1, 1);
        RewardExecutor executor = executor(new PluginConfig(), queue);
        executor.processVote("Alex", null);
        executor.processVote("Bob", null);
        assertTrue(out.text().contains("Offline queue is full (1), dropping vote reward for Bob"));
        assertFalse(queue.hasPending("Bob"));
    }

    @Test
    void expiredEntriesAreCleanedAndNeverDelivered() throws InterruptedException {
        // An expiry of 0 hours makes every entry expired once any time has passed; the 5 ms sleep
        // makes that elapsed time greater than zero.
        OfflineQueue queue = queue(10, 0);
        RewardExecutor executor = executor(new PluginConfig(), queue);
        executor.processVote("Alex", null);
        executor.processVote("Bob", null);
        Thread.sleep(5);
        executor.trackPlayer(new PlayerRef("Alex"));
        // take removes the expired entry for this player without returning it, so no command runs
        // and "Delivered 0" is logged.
        executor.deliverPending("Alex");
        // Only the other player's entry is left for cleanExpired, so it reports 1 removed.
        queue.cleanExpired();
        assertTrue(out.text().contains("Removed 1 expired reward(s)"));
        assertFalse(out.text().contains("[command]"));
        assertFalse(queue.hasPending("Bob"));
    }
}
