/*
 * Turns vote and review notifications into console commands and player messages built from the
 * config's templates, with {player} and {rating} filled in. Each notification is matched by exact
 * username against the players registered through trackPlayer; when no match is found, the reward
 * becomes an OfflineQueue.Entry instead. deliverPending later drains that queue for a player who
 * has joined and replays each entry through the same private reward methods, so queued and live
 * rewards run the same commands. Commands run as the console through CommandManager.
 */
package gg.sydevex.plugin.rewards;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.libs.gson.JsonElement;
import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.network.ProtocolConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the configured reward commands and messages for votes and reviews, and queues them for
 * players who are not online.
 */
public class RewardExecutor {

    private final PluginConfig config;
    private final OfflineQueue offlineQueue;
    private final HytaleLogger logger;

    /** Online players by username, the same key the offline queue uses. */
    private final Map<String, PlayerRef> onlinePlayers = new ConcurrentHashMap<>();

    public RewardExecutor(PluginConfig config, OfflineQueue offlineQueue, HytaleLogger logger) {
        this.config = config;
        this.offlineQueue = offlineQueue;
        this.logger = logger;
    }

    /**
     * Marks a player as online.
     */
    public void trackPlayer(PlayerRef playerRef) {
        // A later PlayerRef with the same username replaces the earlier one. Lookups must pass
        // exactly this string, because both this map and OfflineQueue compare names with
        // case-sensitive equals.
        onlinePlayers.put(playerRef.getUsername(), playerRef);
    }

    /**
     * Marks a player as offline.
     */
    public void untrackPlayer(String username) {
        onlinePlayers.remove(username);
    }

    /**
     * Returns the number of players online.
     */
    public int getOnlinePlayerCount() {
        // Counts tracked entries only, so it is correct only if every join reaches trackPlayer and
        // every leave reaches untrackPlayer; the status ping and query tests read their online
        // figure from here.
        return onlinePlayers.size();
    }

    /**
     * Rewards a vote, or queues it when the player is not online.
     *
     * @param reward the notification's reward object, or null; its "commands" array replaces
     *               VoteCommands
     */
    public void processVote(String player, JsonObject reward) {
        // The broadcast goes to every tracked player, the voter included, and it is sent before
        // the online check, so a vote for an offline player is still announced.
        if (config.isBroadcastVotes()) {
            Message broadcast = Message.raw(config.getBroadcastMessage().replace("{player}", player));
            onlinePlayers.values().forEach(p -> p.sendMessage(broadcast));
        }
        PlayerRef playerRef = onlinePlayers.get(player);
        if (playerRef == null) {
            // Votes have no rating, so 0 fills that field. The reward object is stored as given,
            // null included, so a commands override still applies after the queue is saved and
            // loaded again.
            queue(new OfflineQueue.Entry(player, ProtocolConstants.TYPE_VOTE, reward, 0));
        } else {
            rewardVote(playerRef, reward);
        }
    }

    /**
     * Rewards a review, or queues it when the player is not online.
     */
    public void processReview(String player, int rating) {
        PlayerRef playerRef = onlinePlayers.get(player);
        if (playerRef == null) {
            // Reviews carry no reward object, so a queued review is always paid from
            // ReviewCommands.
            queue(new OfflineQueue.Entry(player, ProtocolConstants.TYPE_REVIEW, null, rating));
        } else {
            rewardReview(playerRef, rating);
        }
    }

    /**
     * Delivers the player's queued rewards, if the player is still online.
     */
    public void deliverPending(String player) {
        PlayerRef playerRef = onlinePlayers.get(player);
        // If the player left before this runs, nothing is taken and the entries stay queued for a
        // later join.
        if (playerRef == null) {
            return;
        }
        // take removes all of this player's entries but returns only the unexpired ones, so
        // expired rewards are discarded here without running.
        List<OfflineQueue.Entry> pending = offlineQueue.take(player);
        for (OfflineQueue.Entry entry : pending) {
            // Any type other than review goes down the vote path.
            if (ProtocolConstants.TYPE_REVIEW.equals(entry.type)) {
                rewardReview(playerRef, entry.rating);
            } else {
                rewardVote(playerRef, entry.reward);
            }
        }
        // This is logged even when nothing was pending, as "Delivered 0 pending reward(s)".
        logger.atInfo().log("Delivered %d pending reward(s) to %s", pending.size(), player);
    }

    private void queue(OfflineQueue.Entry entry) {
        // add returns false when the queue is full and logs the drop itself, so only a successful
        // queueing is logged here.
        if (offlineQueue.add(entry)) {
            logger.atInfo().log("%s is offline, %s reward queued", entry.player, entry.type);
        }
    }

    private void rewardVote(PlayerRef playerRef, JsonObject reward) {
        String player = playerRef.getUsername();
        // Arrays.asList gives a fixed-size view of the configured array, so an override builds a
        // new ArrayList instead of changing this one.
        List<String> commands = Arrays.asList(config.getVoteCommands());
        // Only a JSON array under "commands" overrides the defaults; a null reward, a missing key
        // or a non-array value keeps VoteCommands. An empty array runs no commands at all. An
        // element that is a JSON object makes getAsString throw, so no command of that reward runs
        // and the exception reaches the caller.
        if (reward != null && reward.has("commands") && reward.get("commands").isJsonArray()) {
            commands = new ArrayList<>();
            for (JsonElement command : reward.getAsJsonArray("commands")) {
                commands.add(command.getAsString());
            }
        }
        for (String command : commands) {
            // For example, "give {player} rock_gem_diamond" for player Steve runs "give Steve
            // rock_gem_diamond".
            runCommand(command.replace("{player}", player));
        }
        if (config.isVoteAcknowledge()) {
            playerRef.sendMessage(Message.raw(config.getVoteMessage().replace("{player}", player)));
        }
    }

    private void rewardReview(PlayerRef playerRef, int rating) {
        String player = playerRef.getUsername();
        for (String command : config.getReviewCommands()) {
            runCommand(fillReview(command, player, rating));
        }
        if (config.isReviewAcknowledge()) {
            playerRef.sendMessage(Message.raw(fillReview(config.getReviewMessage(), player, rating)));
        }
    }

    /**
     * String.replace substitutes every literal occurrence: "crate {player} {rating}" with Steve
     * and 4 becomes "crate Steve 4".
     */
    private static String fillReview(String template, String player, int rating) {
        return template.replace("{player}", player).replace("{rating}", String.valueOf(rating));
    }

    private void runCommand(String command) {
        // Each command runs as the console sender, and its outcome is not checked.
        CommandManager.get().handleCommand(ConsoleSender.INSTANCE, command);
    }
}
