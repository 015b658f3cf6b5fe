/*
 * Runs a TCP listener for signed vote and review notifications and hands each accepted one to a
 * RewardExecutor. start binds the socket and submits the accept loop to a two-thread pool, and
 * that loop submits each client socket back to the same pool. handleConnection then reads one
 * framed request: a magic header, a 2-byte big-endian length and the payload. It checks the
 * header, length, HMAC signature, timestamp and duplicates before dispatching on the "type" field.
 * Replies use the same framing with a small JSON body. processedPayloads is shared by all handler
 * threads, and stop depends on start having created the socket and pool.
 */
package gg.sydevex.plugin.network;

import com.hypixel.hytale.logger.HytaleLogger;

import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.libs.gson.JsonParser;
import gg.sydevex.plugin.rewards.RewardExecutor;
import gg.sydevex.plugin.util.HmacUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * TCP notification server that listens for incoming vote/review notifications.
 */
public class NotificationServer {
    private final String host;
    private final int port;
    /**
     * Secret passed to HmacUtil.validate for every payload received.
     */
    private final String sharedSecret;
    /**
     * When set, raw payloads, connection addresses and I/O errors are also logged.
     */
    private final boolean debug;
    private final RewardExecutor rewardExecutor;
    private final HytaleLogger logger;

    /** Payloads already processed, mapped to the epoch second after which they expire. */
    private final Map<String, Long> processedPayloads = new ConcurrentHashMap<>();

    private ServerSocket serverSocket;
    private ExecutorService executor;
    /**
     * Volatile because the accept loop runs on a pool thread and must see stop() clear it.
     */
    private volatile boolean running;

    public NotificationServer(String host, int port, String sharedSecret, boolean debug,
                              RewardExecutor rewardExecutor, HytaleLogger logger) {
        this.host = host;
        this.port = port;
        this.sharedSecret = sharedSecret;
        this.debug = debug;
        this.rewardExecutor = rewardExecutor;
        this.logger = logger;
    }

    /**
     * Start the notification server.
     */
    public void start() throws IOException {
        if (running) {
            throw new IllegalStateException("Notification server is already running");
        }

        serverSocket = new ServerSocket();
        // Set before bind so a restarted server can rebind a port whose earlier connections are
        // still in TIME_WAIT.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port));

        // The accept loop occupies one of the two threads for its whole life, so connection
        // handlers run one at a time on the other and further clients queue.
        executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "SydeVex-Network");
            t.setDaemon(true);
            return t;
        });

        // Set before submitting the loop, which would otherwise exit at once on its while check.
        running = true;
        executor.submit(this::acceptLoop);

        logger.atInfo().log("SydeVex notification server listening on %s:%d", host, port);
    }

    /**
     * Stop the notification server.
     */
    public void stop() {
        // Cleared first so the SocketException that closing the socket causes in accept() is
        // treated as shutdown and not logged as a warning.
        running = false;

        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                logger.atWarning().withCause(e).log("Error closing server socket");
            }
        }

        if (executor != null) {
            // Stops new tasks, waits up to 5 seconds for running handlers, then interrupts
            // whatever remains.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag for the caller after forcing shutdown.
                Thread.currentThread().interrupt();
            }
        }

        logger.atInfo().log("SydeVex notification server stopped");
    }

    /**
     * Accept loop - runs in a background thread.
     */
    private void acceptLoop() {
        while (running) {
            try {
                Socket client = serverSocket.accept();
                // Read timeout in milliseconds; a silent client makes readFully throw after 5
                // seconds instead of holding the only handler thread.
                client.setSoTimeout(5000); // 5 second timeout

                executor.submit(() -> handleConnection(client));

            } catch (SocketException e) {
                if (running) {
                    logger.atWarning().withCause(e).log("Socket error in accept loop");
                }
            } catch (IOException e) {
                if (running) {
                    logger.atWarning().withCause(e).log("Error accepting connection");
                }
            }
        }
    }

    /**
     * Handle a client connection.
     */
    private void handleConnection(Socket client) {
        // Captured before the try block because the socket is closed when it exits.
        String clientAddr = client.getRemoteSocketAddress().toString();

        // Try-with-resources closes both streams and the socket on every return path, including
        // early rejections.
        try (client;
             DataInputStream in = new DataInputStream(client.getInputStream());
             DataOutputStream out = new DataOutputStream(client.getOutputStream())) {

            if (debug) {
                logger.atInfo().log("[Debug] Connection from %s", clientAddr);
            }

            // 1. Validate header
            byte[] header = new byte[ProtocolConstants.HEADER_LENGTH];
            // readFully blocks until exactly HEADER_LENGTH bytes arrive, or throws EOFException if
            // the client disconnects first.
            in.readFully(header);

            if (!Arrays.equals(header, ProtocolConstants.MAGIC_HEADER)) {
                sendError(out, "Invalid protocol header");
                if (debug) {
                    logger.atInfo().log("[Debug] Invalid header from %s", clientAddr);
                }
                return;
            }

            // 2. Read payload length (2 bytes, big-endian)
            int payloadLength = in.readUnsignedShort();

            // readUnsignedShort yields 0 to 65535, so the lower check only rejects an empty
            // payload and the upper bound comes from MAX_PAYLOAD_SIZE.
            if (payloadLength <= 0 || payloadLength > ProtocolConstants.MAX_PAYLOAD_SIZE) {
                sendError(out, "Invalid payload size: " + payloadLength);
                logger.atWarning().log("Invalid payload size %d from %s", payloadLength, clientAddr);
                return;
            }

            // 3. Read payload
            byte[] payloadBytes = new byte[payloadLength];
            in.readFully(payloadBytes);
            String jsonPayload = new String(payloadBytes, ProtocolConstants.PAYLOAD_CHARSET);

            if (debug) {
                logger.atInfo().log("[Debug] Received payload: %s", jsonPayload);
            }

            // 4. Validate HMAC signature
            if (!HmacUtil.validate(jsonPayload, sharedSecret)) {
                // The signature is checked on the raw string before any JSON parsing, so unsigned
                // input never reaches the parser.
                sendError(out, "Invalid signature");
                logger.atWarning().log("Invalid signature from %s", clientAddr);
                return;
            }

            // 5. Parse JSON
            JsonObject json = JsonParser.parseString(jsonPayload).getAsJsonObject();

            // 6. Check timestamp (reject packets older than 300 seconds)
            long timestamp = json.get("timestamp").getAsLong();
            // Epoch seconds, so the payload timestamp must also be in seconds.
            long now = System.currentTimeMillis() / 1000;
            // Absolute difference rejects future timestamps as well as old ones; with a 300-second
            // limit, timestamp 1400 at now 1000 gives age 400 and is rejected.
            long age = Math.abs(now - timestamp);

            if (age > ProtocolConstants.MAX_TIMESTAMP_AGE_SECONDS) {
                sendError(out, "Packet expired (age: " + age + "s)");
                logger.atWarning().log("Expired packet from %s (age: %ds)", clientAddr, age);
                return;
            }

            // Reject packets that were already processed within their validity window
            processedPayloads.values().removeIf(expiry -> expiry < now);
            // Entries expire at timestamp plus the age limit and are pruned first. putIfAbsent is
            // atomic, so of two identical payloads arriving together only one is processed. The
            // key is the whole payload string, so any change to it counts as a new packet.
            if (processedPayloads.putIfAbsent(jsonPayload, timestamp + ProtocolConstants.MAX_TIMESTAMP_AGE_SECONDS) != null) {
                sendError(out, "Duplicate packet");
                logger.atWarning().log("Duplicate packet from %s", clientAddr);
                return;
            }

            // 7. Process notification
            String type = json.get("type").getAsString();
            // A missing field makes JsonObject.get return null and this call throw, which the
            // generic catch below logs without sending a reply.
            String player = json.get("player").getAsString();

            if (player == null || player.isBlank()) {
                sendError(out, "Missing player name");
                return;
            }

            // Switching on a String needs the ProtocolConstants type values to be compile-time
            // constants.
            switch (type) {
                case ProtocolConstants.TYPE_VOTE -> {
                    // Extract reward if present
                    JsonObject rewardObj = (json.has("reward") && !json.get("reward").isJsonNull())
                        ? json.getAsJsonObject("reward")
                        : null;

                    // rewardObj is null when "reward" is absent or JSON null.
                    rewardExecutor.processVote(player, rewardObj);
                    sendSuccess(out, "Vote processed for " + player);

                    logger.atInfo().log("Vote received for %s from %s", player, clientAddr);
                }
                case ProtocolConstants.TYPE_REVIEW -> {
                    JsonObject data = json.getAsJsonObject("data");
                    // Rating falls back to 0 when "data" is missing or has no "rating".
                    int rating = data != null && data.has("rating") ? data.get("rating").getAsInt() : 0;

                    rewardExecutor.processReview(player, rating);
                    sendSuccess(out, "Review processed for " + player);

                    logger.atInfo().log("Review received for %s (rating: %d) from %s", player, rating, clientAddr);
                }
                default -> {
                    sendError(out, "Unknown notification type: " + type);
                    logger.atWarning().log("Unknown notification type '%s' from %s", type, clientAddr);
                }
            }

        } catch (IOException e) {
            // Covers timeouts, early disconnects and write failures; they are logged only in debug
            // mode, and no reply is sent.
            if (debug) {
                logger.atWarning().withCause(e).log("I/O error handling connection from %s", clientAddr);
            }
        } catch (Exception e) {
            // Parse failures, missing fields and wrong JSON types land here and are always logged.
            logger.atWarning().withCause(e).log("Error handling connection from %s", clientAddr);
        }
    }

    /**
     * Send a success response.
     */
    private void sendSuccess(DataOutputStream out, String message) throws IOException {
        // The message is escaped so player names containing quotes or backslashes keep the JSON
        // valid.
        String response = "{\"success\":true,\"message\":\"" + escapeJson(message) + "\"}";
        sendResponse(out, response);
    }

    /**
     * Send an error response.
     */
    private void sendError(DataOutputStream out, String error) throws IOException {
        String response = "{\"success\":false,\"error\":\"" + escapeJson(error) + "\"}";
        sendResponse(out, response);
    }

    /**
     * Send a response packet.
     */
    private void sendResponse(DataOutputStream out, String json) throws IOException {
        // Encoded once up front so the length prefix counts bytes, not characters.
        byte[] payload = json.getBytes(ProtocolConstants.PAYLOAD_CHARSET);

        // Write header
        out.write(ProtocolConstants.MAGIC_HEADER);

        // Write payload length (2 bytes, big-endian)
        out.writeShort(payload.length);

        // Write payload
        out.write(payload);
        // Flushes before the handler returns and try-with-resources closes the socket.
        out.flush();
    }

    /**
     * Simple JSON string escaping.
     */
    private String escapeJson(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
