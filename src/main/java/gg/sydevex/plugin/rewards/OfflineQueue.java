package gg.sydevex.plugin.rewards;

import com.hypixel.hytale.logger.HytaleLogger;

import gg.sydevex.plugin.libs.gson.Gson;
import gg.sydevex.plugin.libs.gson.GsonBuilder;
import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.libs.gson.JsonParseException;
import gg.sydevex.plugin.libs.gson.reflect.TypeToken;
import gg.sydevex.plugin.network.ProtocolConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewards for players who were offline, kept until they join and saved in the plugin's data
 * directory.
 */
public class OfflineQueue {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path queueFile;
    private final int maxQueueSize;
    private final int queueExpiryHours;
    private final HytaleLogger logger;
    private final List<Entry> entries = new ArrayList<>();

    public OfflineQueue(Path dataDir, int maxQueueSize, int queueExpiryHours, HytaleLogger logger) {
        this.queueFile = dataDir.resolve("offline-queue.json");
        this.maxQueueSize = maxQueueSize;
        this.queueExpiryHours = queueExpiryHours;
        this.logger = logger;
    }

    /**
     * A queued vote or review for one player.
     */
    public static class Entry {
        String player;
        /** {@link ProtocolConstants#TYPE_VOTE} or {@link ProtocolConstants#TYPE_REVIEW}. */
        String type;
        JsonObject reward;
        int rating;
        /** Epoch milliseconds. */
        long queuedAt;

        Entry(String player, String type, JsonObject reward, int rating) {
            this.player = player;
            this.type = type;
            this.reward = reward;
            this.rating = rating;
            this.queuedAt = System.currentTimeMillis();
        }
    }

    /**
     * Loads the queue from disk; a missing file is an empty queue.
     */
    public synchronized void load() {
        entries.clear();
        if (!Files.exists(queueFile)) {
            return;
        }
        try {
            List<Entry> loaded = GSON.fromJson(Files.readString(queueFile), new TypeToken<List<Entry>>() {}.getType());
            if (loaded != null) {
                entries.addAll(loaded);
            }
            logger.atInfo().log("Loaded %d queued reward(s) from %s", entries.size(), queueFile);
        } catch (IOException | JsonParseException e) {
            logger.atSevere().withCause(e).log("Failed to load offline queue from %s", queueFile);
        }
    }

    /**
     * Writes the queue to disk.
     */
    public synchronized void save() {
        try {
            Files.createDirectories(queueFile.getParent());
            Files.writeString(queueFile, GSON.toJson(entries));
        } catch (IOException e) {
            logger.atSevere().withCause(e).log("Failed to save offline queue to %s", queueFile);
        }
    }

    /**
     * Queues a reward, unless MaxQueueSize entries are already queued.
     *
     * @return whether the entry was queued
     */
    public synchronized boolean add(Entry entry) {
        if (entries.size() >= maxQueueSize) {
            logger.atWarning().log("Offline queue is full (%d), dropping %s reward for %s",
                maxQueueSize, entry.type, entry.player);
            return false;
        }
        entries.add(entry);
        return true;
    }

    /**
     * Whether the player has queued rewards.
     */
    public synchronized boolean hasPending(String player) {
        return entries.stream().anyMatch(e -> e.player.equals(player));
    }

    /**
     * Removes and returns the player's queued rewards that have not expired.
     */
    public synchronized List<Entry> take(String player) {
        List<Entry> taken = new ArrayList<>();
        entries.removeIf(e -> {
            if (!e.player.equals(player)) {
                return false;
            }
            if (!isExpired(e)) {
                taken.add(e);
            }
            return true;
        });
        return taken;
    }

    /**
     * Drops the entries queued more than QueueExpiryHours ago.
     */
    public synchronized void cleanExpired() {
        int before = entries.size();
        entries.removeIf(this::isExpired);
        if (entries.size() < before) {
            logger.atInfo().log("Removed %d expired reward(s) from the offline queue", before - entries.size());
        }
    }

    private boolean isExpired(Entry entry) {
        return System.currentTimeMillis() - entry.queuedAt > queueExpiryHours * 3_600_000L;
    }
}
