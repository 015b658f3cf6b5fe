/*
 * Drives SydeVexPlugin through the host's lifecycle against a data directory under the working
 * directory: each test first wipes that directory, then writes a config if it needs one before
 * construction. The tests cover how setup handles a missing, empty or malformed config, the /vote
 * command's replies, a start with no secret, and a vote for an offline player that is queued,
 * saved at shutdown, loaded by a new instance and paid when the player is ready. Output is
 * captured through TestSupport.Output and closed after each test.
 */
package gg.sydevex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plugin as the host runs it: constructor, setup(), start(), events, commands, shutdown(),
 * in the working directory that holds mods/.
 */
class SydeVexPluginTest {

    /**
     * The plugin resolves this path against the working directory rather than a TempDir, so state
     * left on disk by one test would reach the next without the wipe below.
     */
    private static final Path DATA_DIR = Path.of("mods", "SydeVex");
    private static final Path CONFIG = DATA_DIR.resolve("SydeVexPlugin.json");

    private final TestSupport.Output out = new TestSupport.Output();

    @BeforeEach
    void clearDataDir() throws IOException {
        if (Files.exists(DATA_DIR)) {
            try (Stream<Path> files = Files.walk(DATA_DIR)) {
                // In reverse order each file comes before its parent directory, so every directory
                // is empty by the time it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @AfterEach
    void restoreOutput() {
        out.close();
    }

    /**
     * A null configJson leaves no file, so setup writes the defaults; otherwise the file must
     * exist before construction because setup reads it.
     */
    private static SydeVexPlugin loadPlugin(String configJson) throws IOException {
        if (configJson != null) {
            Files.createDirectories(DATA_DIR);
            Files.writeString(CONFIG, configJson);
        }
        SydeVexPlugin plugin = new SydeVexPlugin(new JavaPluginInit());
        plugin.setup();
        return plugin;
    }

    private static List<String> runVoteCommand() {
        List<String> messages = new ArrayList<>();
        // The sender is a lambda that collects each reply rendered with toString, which is where
        // the color and link markup asserted below comes from.
        CommandManager.get().handleCommand((Message message) -> messages.add(message.toString()), "/vote");
        return messages;
    }

    @Test
    void setupWritesDefaultConfigAndAnEmptyOrBrokenFileGivesDefaults() throws Exception {
        loadPlugin(null);
        String written = Files.readString(CONFIG);
        assertTrue(written.contains("\"SharedSecret\": \"CHANGE_ME\""), written);
        // This exact text shows the defaults are written pretty-printed with two-space
        // indentation.
        assertTrue(written.contains("\"VoteCommands\": [\n    \"give {player} rock_gem_diamond\"\n  ]"), written);

        // An empty file yields the default VoteUrl, which the second /vote message shows.
        loadPlugin("");
        assertTrue(runVoteCommand().get(1).contains("[link https://serverlist.example/servers/your-server/vote]"));

        // This JSON has no comma between its two members, so it cannot be parsed and the defaults
        // apply, not the configured URL.
        loadPlugin("{\"VoteUrl\": \"https://vote.test/my-server\" \"Debug\": true}");
        assertTrue(runVoteCommand().get(1).contains("[link https://serverlist.example/servers/your-server/vote]"));
    }

    @Test
    void startWithoutSecretBindsNoPort() throws Exception {
        int port = TestSupport.freePort();
        SydeVexPlugin plugin = loadPlugin("{\"ListenPort\": " + port + "}");
        plugin.start();
        // Waiting for the warning first means the connect below is not racing a bind that is still
        // in progress.
        out.waitFor("Shared secret is not configured!");
        // With no listener on the port, the connection is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        plugin.shutdown();
    }

    @Test
    void voteCommandSendsThreeMessagesWithTheConfiguredLink() throws Exception {
        loadPlugin("{\"VoteUrl\": \"https://vote.test/my-server\"}");
        List<String> messages = runVoteCommand();
        // /vote answers with three messages, and the middle one carries the configured link in a
        // color.
        assertEquals(3, messages.size());
        assertEquals("Click here to vote! [color #55FFFF] [link https://vote.test/my-server]", messages.get(1));
    }

    @Test
    void offlineVoteIsSavedAtShutdownAndDeliveredAfterJoinOnTheNextStart() throws Exception {
        int port = TestSupport.freePort();
        String config = "{\"SharedSecret\": \"s3cret\", \"ListenHost\": \"127.0.0.1\", \"ListenPort\": " + port
            + ", \"StatusPingEnabled\": false}";
        SydeVexPlugin plugin = loadPlugin(config);
        plugin.start();
        // The player was never tracked, so the server replies with success but queues the reward.
        String reply = TestSupport.send(port, TestSupport.sign(TestSupport.notification("vote", "Alex"), "s3cret"));
        assertTrue(reply.contains("\"success\":true"), reply);
        out.waitFor("Alex is offline, vote reward queued");
        // The queue file is read right after shutdown, so shutdown must have saved the queue by
        // the time it returns.
        plugin.shutdown();
        assertTrue(Files.readString(DATA_DIR.resolve("offline-queue.json")).contains("\"Alex\""));

        // A new plugin instance from the same config loads the saved queue in setup; start is not
        // needed for event handling.
        SydeVexPlugin restarted = loadPlugin(config);
        restarted.getEventRegistry().dispatch(new PlayerReadyEvent(new Player(new PlayerRef("Alex"))));
        // Right after dispatch the command has not yet been printed, which shows delivery runs
        // after the event handler returns rather than inside it.
        assertFalse(out.text().contains("give Alex"));
        out.waitFor("[command] give Alex rock_gem_diamond");
        out.waitFor("Delivered 1 pending reward(s) to Alex");
        restarted.shutdown();
    }
}
