/*
 * Reports this server's status to the remote API on a fixed schedule. start hands ping to a
 * scheduler the caller owns, with a 30 second initial delay. Each run builds a JSON body from
 * PluginConfig values plus the online player count from RewardExecutor, signs it with an HMAC
 * keyed by the shared secret, and POSTs it to the plugin-status endpoint. Responses are only
 * logged by status, and no state carries from one ping to the next. stop cancels the task without
 * interrupting a ping that is already running.
 */
package gg.sydevex.plugin.network;

import com.hypixel.hytale.logger.HytaleLogger;

import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.libs.gson.Gson;
import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.rewards.RewardExecutor;
import gg.sydevex.plugin.util.HmacUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Periodically pings the SydeVex.gg API with server status data.
 * Runs every configured interval and sends player count,
 * MOTD, max players, and version info.
 */
public class StatusPinger {

    private static final Gson GSON = new Gson();

    private final PluginConfig config;
    /**
     * Used only to read the current online player count.
     */
    private final RewardExecutor rewardExecutor;
    private final HytaleLogger logger;
    private final HttpClient httpClient;
    /**
     * Null before start, and stop does nothing in that case.
     */
    private ScheduledFuture<?> task;

    public StatusPinger(PluginConfig config, RewardExecutor rewardExecutor, HytaleLogger logger) {
        this.config = config;
        this.rewardExecutor = rewardExecutor;
        this.logger = logger;
        // Reused for every ping; its 10 second connect limit applies alongside the 15 second
        // request timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Starts the periodic status ping task.
     */
    public void start(ScheduledExecutorService scheduler) {
        int interval = config.getStatusPingIntervalSeconds();
        // The period is in seconds from config; a value of zero or below makes scheduleAtFixedRate
        // throw IllegalArgumentException.
        task = scheduler.scheduleAtFixedRate(this::ping, 30, interval, TimeUnit.SECONDS);
    }

    /**
     * Stops the periodic status ping task.
     */
    public void stop() {
        if (task != null) {
            task.cancel(false);
        }
    }

    /**
     * Sends a single status ping to the API.
     */
    private void ping() {
        // The catch-all keeps the schedule alive, because a thrown exception would cancel every
        // later run of a fixed-rate task.
        try {
            long timestamp = System.currentTimeMillis() / 1000;

            JsonObject payload = new JsonObject();
            // Keys are added in alphabetical order before canonicalizing.
            payload.addProperty("max_players", config.getMaxPlayers());
            payload.addProperty("motd", config.getServerMotd());
            payload.addProperty("online_players", rewardExecutor.getOnlinePlayerCount());
            payload.addProperty("server_version", config.getServerVersion());
            payload.addProperty("timestamp", timestamp);

            // The signature is added only after the HMAC is computed, so it is not part of the
            // signed text.
            String canonical = HmacUtil.canonicalize(payload);
            String signature = HmacUtil.computeHmac(canonical, config.getSharedSecret());
            payload.addProperty("signature", signature);

            String body = GSON.toJson(payload);

            // One trailing slash on the base URL is removed so the path joins with a single slash.
            String url = config.getApiBaseUrl().replaceAll("/$", "")
                    + "/api/v1/servers/" + config.getServerId() + "/plugin-status";

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .timeout(Duration.ofSeconds(15))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            int status = response.statusCode();
            if (status == 200) {
                // The count logged on success is read again, so it can differ from the value that
                // was sent.
                if (config.isDebug()) {
                    logger.atInfo().log("[StatusPing] Success (%d players online)", rewardExecutor.getOnlinePlayerCount());
                }
            } else if (status == 429) {
                logger.atWarning().log("[StatusPing] Rate limited (429) — will retry at next interval");
            } else if (status == 401) {
                logger.atSevere().log("[StatusPing] Authentication failed (401) — check that SharedSecret matches your server's config on SydeVex.gg");
            } else if (status == 404) {
                logger.atWarning().log("[StatusPing] Server not found (404) — check that ServerId is correct");
            } else {
                // HTML pages or bodies longer than 200 characters are omitted, leaving only the
                // status code in the log.
                String respBody = response.body();
                if (respBody != null && (respBody.contains("<html") || respBody.length() > 200)) {
                    respBody = null;
                }
                logger.atWarning().log("[StatusPing] Unexpected response: %d%s",
                        status, respBody != null ? " — " + respBody : "");
            }
        } catch (Exception e) {
            // Debug mode adds the stack trace; otherwise only the exception message is logged.
            if (config.isDebug()) {
                logger.atWarning().withCause(e).log("[StatusPing] Failed to send status ping");
            } else {
                logger.atWarning().log("[StatusPing] Failed to send status ping: %s", e.getMessage());
            }
        }
    }
}
