/*
 * Holds every plugin setting as a field with a built-in default. Gson maps each field to the
 * PascalCase key named in its SerializedName, so adding a setting takes a field, a key and a
 * getter. There are no setters, so values come only from these initializers or from the JSON file
 * read by ConfigManager. An empty ServerId, the default, keeps the status pinger and the reward
 * poller from starting.
 */
package gg.sydevex.plugin.config;

import gg.sydevex.plugin.libs.gson.annotations.SerializedName;

/**
 * Configuration model for the SydeVex plugin.
 * Serialized to/from JSON in the mods/SydeVex/ directory.
 */
public class PluginConfig {

    // ========== Connection Settings ==========

    @SerializedName("ServerId")
    private String serverId = "";

    @SerializedName("ApiBaseUrl")
    private String apiBaseUrl = "https://serverlist.example";

    @SerializedName("ListenHost")
    private String listenHost = "0.0.0.0";

    /**
     * Port of the notification listener; a bind failure on it makes SydeVexPlugin.start abandon
     * every later step.
     */
    @SerializedName("ListenPort")
    private int listenPort = 5520;

    /**
     * SydeVexPlugin.start opens no listener while this equals its default or is blank.
     */
    @SerializedName("SharedSecret")
    private String sharedSecret = "CHANGE_ME";

    // ========== Status Ping Settings ==========

    @SerializedName("StatusPingEnabled")
    private boolean statusPingEnabled = true;

    /**
     * SydeVexPlugin uses this value only in its start log lines; the pinger and the poller each
     * receive the whole config.
     */
    @SerializedName("StatusPingIntervalSeconds")
    private int statusPingIntervalSeconds = 300; // 5 minutes

    @SerializedName("ServerName")
    private String serverName = "My Server";

    @SerializedName("ServerMotd")
    private String serverMotd = "A Hytale Server";

    @SerializedName("ServerVersion")
    private String serverVersion = "1.0";

    @SerializedName("MaxPlayers")
    private int maxPlayers = 100;

    /**
     * A separate setting from ListenPort even though both default to 5520; nothing in
     * SydeVexPlugin reads it directly.
     */
    @SerializedName("ServerPort")
    private int serverPort = 5520;

    // ========== HyQuery Settings ==========

    @SerializedName("HyQueryEnabled")
    private boolean hyQueryEnabled = false;

    /**
     * Only used when HyQueryEnabled is true; it is also the port named in the error logged if the
     * responder fails to start.
     */
    @SerializedName("HyQueryPort")
    private int hyQueryPort = 5521;

    // ========== Vote Rewards ==========

    @SerializedName("VoteUrl")
    private String voteUrl = "https://serverlist.example/servers/your-server/vote";

    /**
     * Console command strings, each default carrying a {player} token.
     */
    @SerializedName("VoteCommands")
    private String[] voteCommands = {"give {player} rock_gem_diamond"};

    @SerializedName("VoteMessage")
    private String voteMessage = "Thanks for voting, {player}!";

    @SerializedName("VoteAcknowledge")
    private boolean voteAcknowledge = true;

    // ========== Review Rewards ==========

    @SerializedName("ReviewCommands")
    private String[] reviewCommands = {"give {player} rock_gem_emerald"};

    @SerializedName("ReviewMessage")
    private String reviewMessage = "Thanks for your review, {player}!";

    @SerializedName("ReviewAcknowledge")
    private boolean reviewAcknowledge = true;

    // ========== Broadcast Settings ==========

    @SerializedName("BroadcastVotes")
    private boolean broadcastVotes = true;

    @SerializedName("BroadcastMessage")
    private String broadcastMessage = "{player} just voted! Use /vote to support the server!";

    // ========== Offline Queue Settings ==========

    @SerializedName("MaxQueueSize")
    private int maxQueueSize = 1000;

    /**
     * Read together with MaxQueueSize only when setup builds OfflineQueue, so changing either
     * takes effect on the next setup; 168 hours is seven days.
     */
    @SerializedName("QueueExpiryHours")
    private int queueExpiryHours = 168; // 7 days

    // ========== Debug ==========

    @SerializedName("Debug")
    private boolean debug = false;

    // ========== Getters ==========

    public String getServerId() { return serverId; }
    public String getApiBaseUrl() { return apiBaseUrl; }
    public String getListenHost() { return listenHost; }
    public int getListenPort() { return listenPort; }
    public String getSharedSecret() { return sharedSecret; }
    public boolean isStatusPingEnabled() { return statusPingEnabled; }
    public int getStatusPingIntervalSeconds() { return statusPingIntervalSeconds; }
    public String getServerName() { return serverName; }
    public String getServerMotd() { return serverMotd; }
    public String getServerVersion() { return serverVersion; }
    public int getMaxPlayers() { return maxPlayers; }
    public int getServerPort() { return serverPort; }
    public boolean isHyQueryEnabled() { return hyQueryEnabled; }
    public int getHyQueryPort() { return hyQueryPort; }
    public String getVoteUrl() { return voteUrl; }
    /**
     * Returns the stored array itself, so changing an element changes the config that every
     * component shares; the same holds for getReviewCommands.
     */
    public String[] getVoteCommands() { return voteCommands; }
    public String getVoteMessage() { return voteMessage; }
    public boolean isVoteAcknowledge() { return voteAcknowledge; }
    public String[] getReviewCommands() { return reviewCommands; }
    public String getReviewMessage() { return reviewMessage; }
    public boolean isReviewAcknowledge() { return reviewAcknowledge; }
    public boolean isBroadcastVotes() { return broadcastVotes; }
    public String getBroadcastMessage() { return broadcastMessage; }
    public int getMaxQueueSize() { return maxQueueSize; }
    public int getQueueExpiryHours() { return queueExpiryHours; }
    /**
     * Passed to NotificationServer as its debug flag.
     */
    public boolean isDebug() { return debug; }
}
