/*
 * Wires the plugin into the Hytale server lifecycle. setup loads the JSON config and the offline
 * reward queue, builds the RewardExecutor, registers /vote, and hooks the player ready and
 * disconnect events so that joining players are tracked and get their queued rewards. start opens
 * the network side only when a shared secret is set and the notification server binds. Only then
 * does it create the single scheduler thread that saves the queue, prunes expired entries and runs
 * the optional status pinger and pending reward poller. shutdown stops whatever is non-null and
 * then writes the queue one last time.
 */
package gg.sydevex.plugin;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import gg.sydevex.plugin.commands.VoteCommand;
import gg.sydevex.plugin.config.ConfigManager;
import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.network.HyQueryResponder;
import gg.sydevex.plugin.network.NotificationServer;
import gg.sydevex.plugin.network.PendingRewardPoller;
import gg.sydevex.plugin.network.StatusPinger;
import gg.sydevex.plugin.rewards.OfflineQueue;
import gg.sydevex.plugin.rewards.RewardExecutor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Server listing plugin for Hytale.
 *
 * <p>This plugin:
 * <ul>
 *   <li>Runs a notification server that listens for vote/review notifications from the server listing</li>
 *   <li>Executes configured console commands when players vote or review</li>
 *   <li>Stores rewards offline for players who are not currently connected</li>
 *   <li>Sends clickable vote links from the /vote command</li>
 *   <li>Sends periodic status pings to the server listing</li>
 *   <li>Responds to HyQuery server listing queries (if enabled)</li>
 * </ul>
 */
public class SydeVexPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private OfflineQueue offlineQueue;
    private RewardExecutor rewardExecutor;
    private NotificationServer notificationServer;
    private StatusPinger statusPinger;
    private PendingRewardPoller pendingRewardPoller;
    private HyQueryResponder hyQueryResponder;
    /**
     * Created only in start after the notification server is up, so it stays null, along with the
     * two task handles, whenever start returned early.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> saveTask;
    private ScheduledFuture<?> cleanupTask;

    public SydeVexPlugin(@Nonnull JavaPluginInit init) {
        super(init);
        getLogger().atInfo().log("SydeVexPlugin loaded");
    }

    @Override
    protected void setup() {
        // Initialize config
        Path dataDir = Path.of("mods", "SydeVex");
        this.configManager = new ConfigManager(dataDir, getLogger());
        this.configManager.init();

        PluginConfig config = configManager.get();

        // Initialize offline queue
        this.offlineQueue = new OfflineQueue(dataDir,
            config.getMaxQueueSize(), config.getQueueExpiryHours(), getLogger());
        // Saved entries are loaded before any player event is registered, because the ready
        // handler below asks the queue whether a joining player has pending rewards.
        this.offlineQueue.load();

        // Initialize reward executor
        this.rewardExecutor = new RewardExecutor(config, offlineQueue, getLogger());

        // Register commands
        getCommandRegistry().registerCommand(new VoteCommand(config));

        // Register event listeners
        getEventRegistry().registerGlobal(
            PlayerReadyEvent.class,
            event -> {
                PlayerRef playerRef = event.getPlayer().getPlayerRef();
                String playerName = playerRef.getUsername();

                // Track player
                rewardExecutor.trackPlayer(playerRef);

                // Deliver any pending offline rewards after a short delay
                if (offlineQueue.hasPending(playerName)) {
                    // Delivery runs two seconds later on the server's shared scheduler, not inside
                    // the event handler; the pending check only decides whether to schedule it,
                    // and the delayed call captures the username.
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(
                        () -> rewardExecutor.deliverPending(playerName),
                        2, TimeUnit.SECONDS
                    );
                }
            }
        );

        // Undoes the trackPlayer call made on ready, keyed by username rather than by PlayerRef.
        getEventRegistry().registerGlobal(
            PlayerDisconnectEvent.class,
            event -> rewardExecutor.untrackPlayer(event.getPlayerRef().getUsername())
        );

        getLogger().atInfo().log("SydeVexPlugin setup complete");
    }

    @Override
    protected void start() {
        // This is the same PluginConfig object that setup handed to the reward executor and the
        // vote command.
        PluginConfig config = configManager.get();

        // Validate shared secret
        if ("CHANGE_ME".equals(config.getSharedSecret()) || config.getSharedSecret().isBlank()) {
            // Reached when the secret equals the default from PluginConfig or is blank. The method
            // returns before any listener or scheduler exists, so the queue is then written only
            // by the final save in shutdown.
            getLogger().atWarning().log("========================================");
            getLogger().atWarning().log("  SydeVexPlugin: Shared secret is not configured!");
            getLogger().atWarning().log("  Edit your config and set a unique secret.");
            getLogger().atWarning().log("  The notification server will NOT start.");
            getLogger().atWarning().log("========================================");
            return;
        }

        // Start notification server
        this.notificationServer = new NotificationServer(
            config.getListenHost(),
            config.getListenPort(),
            config.getSharedSecret(),
            config.isDebug(),
            rewardExecutor,
            getLogger()
        );

        // If binding fails, the method returns here too, which also skips the scheduler, status
        // pings, the reward poller and the HyQuery responder.
        try {
            notificationServer.start();
        } catch (IOException e) {
            getLogger().atSevere().withCause(e).log(
                "Failed to start notification server on port %d", config.getListenPort());
            return;
        }

        // Start scheduler for background tasks
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            // A daemon thread, so this scheduler cannot by itself keep the JVM alive. The
            // fixed-delay save and cleanup tasks and the pinger and poller all share this one
            // thread, so a slow task delays the others.
            Thread t = new Thread(r, "SydeVex-Scheduler");
            t.setDaemon(true);
            return t;
        });

        // Save queue every 5 minutes
        this.saveTask = scheduler.scheduleWithFixedDelay(
            offlineQueue::save, 5, 5, TimeUnit.MINUTES
        );

        // Clean expired queue entries every hour
        this.cleanupTask = scheduler.scheduleWithFixedDelay(
            offlineQueue::cleanExpired, 1, 1, TimeUnit.HOURS
        );

        // Start status pinger if enabled
        if (config.isStatusPingEnabled() && !config.getServerId().isEmpty()) {
            // Needs both the toggle and a non-empty ServerId. The poller is started only inside
            // this branch, and its log line reuses the status ping interval.
            this.statusPinger = new StatusPinger(config, rewardExecutor, getLogger());
            statusPinger.start(scheduler);
            getLogger().atInfo().log("Status pinger started (interval: %ds)",
                config.getStatusPingIntervalSeconds());

            // Start pending reward poller
            this.pendingRewardPoller = new PendingRewardPoller(config, rewardExecutor, getLogger());
            pendingRewardPoller.start(scheduler);
            getLogger().atInfo().log("Pending reward poller started (interval: %ds)",
                config.getStatusPingIntervalSeconds());
        } else if (config.isStatusPingEnabled() && config.getServerId().isEmpty()) {
            getLogger().atWarning().log("Status pings enabled but ServerId is empty — skipping. Set ServerId in your config.");
        }

        // Start HyQuery responder if enabled
        if (config.isHyQueryEnabled()) {
            this.hyQueryResponder = new HyQueryResponder(config, rewardExecutor, getLogger());
            try {
                // A bind failure here is only logged; unlike the notification server, it does not
                // stop start, so the success message below still appears.
                hyQueryResponder.start();
            } catch (IOException e) {
                getLogger().atSevere().withCause(e).log(
                    "Failed to start HyQuery responder on port %d", config.getHyQueryPort());
            }
        }

        getLogger().atInfo().log("SydeVexPlugin started successfully");
    }

    @Override
    protected void shutdown() {
        // Stop status pinger
        if (statusPinger != null) {
            // Each of these fields is null when its feature was disabled or start returned before
            // creating it, which is why every stop is guarded.
            statusPinger.stop();
        }

        // Stop pending reward poller
        if (pendingRewardPoller != null) {
            pendingRewardPoller.stop();
        }

        // Stop HyQuery responder
        if (hyQueryResponder != null) {
            hyQueryResponder.stop();
        }

        // Stop notification server
        if (notificationServer != null) {
            notificationServer.stop();
        }

        // Cancel scheduled tasks
        if (saveTask != null) saveTask.cancel(false);
        // cancel(false) lets a save or cleanup that is already running finish instead of
        // interrupting it.
        if (cleanupTask != null) cleanupTask.cancel(false);

        // Shutdown scheduler
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // Waits up to 3 seconds for running work to end, then interrupts what is left; if
                // this thread is interrupted while waiting, it forces shutdown and restores its
                // interrupt flag.
                if (!scheduler.awaitTermination(3, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Final queue save
        if (offlineQueue != null) {
            // Runs after the listeners and scheduler were told to stop, and also when start exited
            // early, so the queue is written even if the periodic save never ran.
            offlineQueue.save();
        }

        getLogger().atInfo().log("SydeVexPlugin shut down");
    }
}
