package gg.sydevex.plugin.network;

import com.hypixel.hytale.logger.HytaleLogger;

import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.rewards.RewardExecutor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Responds to HyQuery discovery broadcasts on UDP.
 * <p>
 * Protocol:
 * <pre>
 * REQUEST:  [HYQUERY\0] (8 bytes magic header)
 *           [type]      (1 byte, request type - unused)
 *
 * RESPONSE: [HYREPLY\0] (8 bytes magic header)
 *           [type]      (1 byte, response type - 0x00 for basic)
 *
 * BASIC RESPONSE FIELDS (type 0x00):
 * +------------------+----------------------+-------------+
 * | FIELD            | Encoding             | Description |
 * +------------------+----------------------+-------------+
 * | serverName       | Length + UTF-8       | Server name |
 * | serverMotd       | Length + UTF-8       | MOTD/description |
 * | onlinePlayerCount| 4 bytes (little-end) | Current players |
 * | maxPlayers       | 4 bytes (little-end) | Max slots |
 * | serverPort       | 4 bytes (little-end) | TCP game port |
 * | gameVersion      | Length + UTF-8       | Version string |
 * +------------------+----------------------+-------------+
 * </pre>
 */
public class HyQueryResponder {

    /**
     * The trailing NUL is part of the 8-byte magic, and receiveLoop compares all 8 bytes exactly.
     */
    private static final byte[] REQUEST_MAGIC = "HYQUERY\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] RESPONSE_MAGIC = "HYREPLY\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * The type byte must be present to pass the length check, but its value is never read.
     */
    private static final int REQUEST_LENGTH = 9; // 8 bytes magic + 1 byte type
    private static final byte TYPE_BASIC = 0x00;

    private final PluginConfig config;
    private final RewardExecutor rewardExecutor;
    private final HytaleLogger logger;

    private DatagramSocket socket;
    private Thread listenerThread;
    private volatile boolean running;

    public HyQueryResponder(PluginConfig config, RewardExecutor rewardExecutor, HytaleLogger logger) {
        this.config = config;
        this.rewardExecutor = rewardExecutor;
        this.logger = logger;
    }

    /**
     * Start listening for HyQuery broadcasts.
     */
    public void start() throws IOException {
        if (running) {
            throw new IllegalStateException("HyQuery responder is already running");
        }

        // The socket is bound before running is set. If the bind fails, the exception leaves
        // running false, so start can be called again.
        socket = new DatagramSocket(config.getHyQueryPort());

        running = true;
        listenerThread = new Thread(this::receiveLoop, "SydeVex-HyQuery");
        // The thread is a daemon, so the listener never keeps the JVM alive on its own.
        listenerThread.setDaemon(true);
        listenerThread.start();

        logger.atInfo().log("HyQuery responder listening on UDP port %d", config.getHyQueryPort());
    }

    /**
     * Stop listening for HyQuery broadcasts.
     */
    public void stop() {
        // Cleared before the socket is closed. The SocketException that close causes in receive()
        // is then not logged.
        running = false;

        if (socket != null && !socket.isClosed()) {
            socket.close();
        }

        if (listenerThread != null) {
            listenerThread.interrupt();
        }

        logger.atInfo().log("HyQuery responder stopped");
    }

    /**
     * Main receive loop - handles incoming UDP packets.
     */
    private void receiveLoop() {
        // One buffer is reused for every packet. Longer datagrams are truncated to 256 bytes,
        // which does not matter because only the first 9 bytes are inspected.
        byte[] buffer = new byte[256]; // Enough for request

        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);

                // Validate request
                if (packet.getLength() < REQUEST_LENGTH) {
                    continue; // Too short
                }

                // The copy honours the packet offset. With this buffer the offset is 0.
                byte[] magic = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + 8);
                if (!Arrays.equals(magic, REQUEST_MAGIC)) {
                    continue; // Invalid magic
                }

                // Build and send response
                byte[] response = buildResponse();

                // The reply goes back to the sender's own address and port.
                DatagramPacket reply = new DatagramPacket(
                    response,
                    response.length,
                    packet.getAddress(),
                    packet.getPort()
                );

                socket.send(reply);

                if (config.isDebug()) {
                    logger.atInfo().log("[HyQuery] Responded to query from %s:%d",
                        packet.getAddress().getHostAddress(), packet.getPort());
                }

            } catch (SocketException e) {
                // While running, errors are logged and the loop keeps serving. After stop they are
                // expected, so they stay silent.
                if (running) {
                    logger.atWarning().withCause(e).log("Socket error in HyQuery responder");
                }
            } catch (IOException e) {
                if (running) {
                    logger.atWarning().withCause(e).log("I/O error in HyQuery responder");
                }
            } catch (Exception e) {
                if (running) {
                    logger.atWarning().withCause(e).log("Error in HyQuery responder");
                }
            }
        }
    }

    /**
     * Build the response packet with server info.
     */
    private byte[] buildResponse() {
        // Prepare string data
        byte[] nameBytes = config.getServerName().getBytes(StandardCharsets.UTF_8);
        byte[] motdBytes = config.getServerMotd().getBytes(StandardCharsets.UTF_8);
        byte[] versionBytes = config.getServerVersion().getBytes(StandardCharsets.UTF_8);

        // Read on every request, so each reply reflects the current player count.
        int onlinePlayers = rewardExecutor.getOnlinePlayerCount();
        int maxPlayers = config.getMaxPlayers();
        int serverPort = config.getServerPort();

        // Calculate buffer size
        int size = 8 + 1 + // magic + type
            2 + nameBytes.length +
            2 + motdBytes.length +
            4 + 4 + 4 +
            2 + versionBytes.length;

        // The size must match the writes below exactly, or put throws BufferOverflowException.
        // Example: a 1-byte name, an empty MOTD and a 3-byte version give 9 + 3 + 2 + 12 + 5 = 31
        // bytes.
        ByteBuffer buf = ByteBuffer.allocate(size);
        // Little-endian applies to both the 4-byte ints and the 2-byte string length prefixes.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(RESPONSE_MAGIC);
        buf.put(TYPE_BASIC);

        // Length-prefixed UTF-8 strings
        writeLPString(buf, nameBytes);
        writeLPString(buf, motdBytes);

        // Numeric fields (little-endian)
        buf.putInt(onlinePlayers);
        buf.putInt(maxPlayers);
        buf.putInt(serverPort);

        // Version string
        writeLPString(buf, versionBytes);

        // The buffer is filled to exactly its capacity, so the backing array has no trailing
        // slack.
        return buf.array();
    }

    /**
     * Write a length-prefixed UTF-8 string.
     */
    private void writeLPString(ByteBuffer buf, byte[] utf8Bytes) {
        // Write 2-byte length prefix (in the buffer's byte order)
        buf.putShort((short) utf8Bytes.length);
        // The length prefix comes first, so a reader knows how many bytes of string follow.
        buf.put(utf8Bytes);
    }
}
