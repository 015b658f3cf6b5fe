/*
 * Fetches the vote rewards the remote API holds for this server, runs each one through
 * RewardExecutor, and reports back which ones succeeded. start schedules poll on a scheduler the
 * caller owns. Each run calls fetchPendingRewards, passes every entry's username and optional
 * reward object to processVote, and collects the vote_ids whose processing did not throw. It then
 * calls confirmRewards once with that list. Both requests carry a seconds timestamp and an HMAC
 * signature keyed by the shared secret from PluginConfig, and stop cancels the scheduled task
 * while leaving the scheduler to the caller.
 */
package gg.sydevex.plugin.network;

import com.hypixel.hytale.logger.HytaleLogger;

import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.libs.gson.Gson;
import gg.sydevex.plugin.libs.gson.JsonArray;
import gg.sydevex.plugin.libs.gson.JsonElement;
import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.libs.gson.JsonParser;
import gg.sydevex.plugin.rewards.RewardExecutor;
import gg.sydevex.plugin.util.HmacUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Polls the SydeVex.gg API periodically to fetch pending vote rewards.
 * On each poll cycle this class fetches pending rewards and executes them
 * via {@link RewardExecutor}.
 */
public class PendingRewardPoller {

    /**
     * One Gson instance serializes the request bodies for every poll and confirmation.
     */
    private static final Gson GSON = new Gson();

    private final PluginConfig config;
    private final RewardExecutor rewardExecutor;
    private final HytaleLogger logger;
    /**
     * Built once per poller and reused for both endpoints; its 10 second connect limit is separate
     * from the 15 second timeout set on each request.
     */
    private final HttpClient httpClient;
    /**
     * Null until start runs, so stop checks for that and calling it first does nothing.
     */
    private ScheduledFuture<?> task;

    public PendingRewardPoller(PluginConfig config, RewardExecutor rewardExecutor, HytaleLogger logger) {
        this.config = config;
        this.rewardExecutor = rewardExecutor;
        this.logger = logger;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Starts periodic polling at the configured interval.
     * Waits 60 seconds before the first poll.
     */
    public void start(ScheduledExecutorService scheduler) {
        // The period is in seconds; scheduleAtFixedRate throws IllegalArgumentException if this
        // value is zero or below.
        int interval = config.getStatusPingIntervalSeconds();
        task = scheduler.scheduleAtFixedRate(this::poll, 60, interval, TimeUnit.SECONDS);
    }

    /**
     * Stops the polling task.
     */
    public void stop() {
        if (task != null) {
            // Passing false lets a poll that is already running finish, including its confirmation
            // request, instead of interrupting the HTTP call.
            task.cancel(false);
        }
    }

    /**
     * Main poll cycle: fetch pending rewards, execute them, then confirm delivery.
     */
    private void poll() {
        // Everything is caught here because an exception escaping a scheduleAtFixedRate task would
        // stop all later runs.
        try {
            JsonArray pending = fetchPendingRewards();
            // Null covers every non-200 status and any 200 body without a pending array, so those
            // cycles end quietly here after fetchPendingRewards has logged any error.
            if (pending == null || pending.isEmpty()) {
                if (config.isDebug()) {
                    logger.atInfo().log("[PendingRewardPoller] No pending rewards");
                }
                return;
            }

            if (config.isDebug()) {
                logger.atInfo().log("[PendingRewardPoller] Received %d pending reward(s)", pending.size());
            }

            List<String> confirmedVoteIds = new ArrayList<>();

            for (JsonElement element : pending) {
                // vote_id and username are read outside the inner try. If either is missing, get
                // returns null and the call throws, so the outer catch ends the cycle and none of
                // the ids gathered so far are confirmed.
                JsonObject vote = element.getAsJsonObject();
                String voteId = vote.get("vote_id").getAsString();
                String username = vote.get("username").getAsString();

                JsonObject rewardData = null;
                // rewardData stays null when reward is absent or JSON null, and processVote
                // receives it as is.
                if (vote.has("reward") && !vote.get("reward").isJsonNull()) {
                    rewardData = vote.getAsJsonObject("reward");
                }

                // A failure for one vote is logged and skipped so the remaining entries still run,
                // and its id is left out of the confirmation.
                try {
                    rewardExecutor.processVote(username, rewardData);
                    confirmedVoteIds.add(voteId);
                } catch (Exception e) {
                    logger.atWarning().withCause(e).log(
                            "[PendingRewardPoller] Failed to process reward for %s (vote_id: %s)",
                            username, voteId);
                }
            }

            // No confirmation request is sent when every entry failed.
            if (!confirmedVoteIds.isEmpty()) {
                confirmRewards(confirmedVoteIds);
            }
        } catch (Exception e) {
            // Debug mode logs the full stack trace; otherwise only the exception message is
            // logged.
            if (config.isDebug()) {
                logger.atWarning().withCause(e).log("[PendingRewardPoller] Poll cycle failed");
            } else {
                logger.atWarning().log("[PendingRewardPoller] Poll cycle failed: %s", e.getMessage());
            }
        }
    }

    /**
     * Sends a signed request to the pending-rewards endpoint and parses the response.
     * Returns null if the request fails or no pending array is present.
     */
    private JsonArray fetchPendingRewards() throws Exception {
        // Whole seconds, truncated by integer division: 12345678 ms becomes 12345.
        long timestamp = System.currentTimeMillis() / 1000;

        JsonObject payload = new JsonObject();
        payload.addProperty("timestamp", timestamp);

        // The signature is computed before it is added, so it covers only the timestamp field, and
        // it then travels in the same body.
        String canonical = HmacUtil.canonicalize(payload);
        String signature = HmacUtil.computeHmac(canonical, config.getSharedSecret());
        payload.addProperty("signature", signature);

        String body = GSON.toJson(payload);

        // The regex strips one trailing slash from the base, so a base ending in a slash still
        // gives a single slash before api, while a base ending in two slashes keeps one.
        String url = config.getApiBaseUrl().replaceAll("/$", "")
                + "/api/v1/servers/" + config.getServerId() + "/pending-rewards";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(15))
                .build();

        // send blocks the scheduler thread for up to the 15 second timeout, and IO and interrupt
        // exceptions propagate to the catch in poll.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        int status = response.statusCode();
        if (status == 200) {
            // A 200 body that is not a JSON object throws here, and poll handles it as a failed
            // cycle.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (json.has("pending") && json.get("pending").isJsonArray()) {
                return json.getAsJsonArray("pending");
            }
            return null;
        } else if (status == 401) {
            logger.atSevere().log("[PendingRewardPoller] Authentication failed (401) — check that SharedSecret matches your server's config on SydeVex.gg");
        } else if (status == 404) {
            logger.atWarning().log("[PendingRewardPoller] Server not found (404) — check that ServerId is correct");
        } else if (status == 429) {
            logger.atWarning().log("[PendingRewardPoller] Rate limited (429) — will retry at next interval");
        } else {
            // HTML pages and bodies over 200 characters are dropped from the log, so a
            // 250-character error body shows only the status code.
            String respBody = response.body();
            if (respBody != null && (respBody.contains("<html") || respBody.length() > 200)) {
                respBody = null;
            }
            logger.atWarning().log("[PendingRewardPoller] Unexpected response from pending-rewards: %d%s",
                    status, respBody != null ? " — " + respBody : "");
        }
        return null;
    }

    /**
     * Confirms successfully delivered rewards to the API.
     *
     * @param voteIds list of vote_id strings that were successfully processed
     */
    private void confirmRewards(List<String> voteIds) {
        // Errors are logged and swallowed here, so a failed confirmation never turns into a
        // poll-cycle failure message. The rewards have already been executed either way.
        try {
            long timestamp = System.currentTimeMillis() / 1000;

            JsonObject payload = new JsonObject();
            payload.addProperty("timestamp", timestamp);

            // The ids go out as a JSON array under vote_ids, in processing order, next to the
            // timestamp.
            JsonArray voteIdsJson = new JsonArray();
            for (String id : voteIds) {
                voteIdsJson.add(id);
            }
            payload.add("vote_ids", voteIdsJson);

            // Signed the same way as the fetch: the canonical form covers timestamp and vote_ids,
            // and the signature is appended afterwards.
            String canonical = HmacUtil.canonicalize(payload);
            String signature = HmacUtil.computeHmac(canonical, config.getSharedSecret());
            payload.addProperty("signature", signature);

            String body = GSON.toJson(payload);

            String url = config.getApiBaseUrl().replaceAll("/$", "")
                    + "/api/v1/servers/" + config.getServerId() + "/confirm-rewards";

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .timeout(Duration.ofSeconds(15))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            int status = response.statusCode();
            // Non-200 answers are only logged, and nothing retries the confirmation.
            if (status == 200) {
                logger.atInfo().log("[PendingRewardPoller] Confirmed %d reward(s)", voteIds.size());
            } else {
                String respBody = response.body();
                if (respBody != null && (respBody.contains("<html") || respBody.length() > 200)) {
                    respBody = null;
                }
                logger.atWarning().log("[PendingRewardPoller] Failed to confirm rewards: %d%s",
                        status, respBody != null ? " — " + respBody : "");
            }
        } catch (Exception e) {
            if (config.isDebug()) {
                logger.atWarning().withCause(e).log("[PendingRewardPoller] Failed to confirm rewards");
            } else {
                logger.atWarning().log("[PendingRewardPoller] Failed to confirm rewards: %s", e.getMessage());
            }
        }
    }
}
