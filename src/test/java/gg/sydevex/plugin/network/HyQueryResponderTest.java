/*
 * Checks the UDP query reply field by field: a plugin config sets the name, MOTD, version, player
 * limit and port, a RewardExecutor tracks one player, and a HyQueryResponder is started on a port
 * taken from a probe socket. A second query with a wrong magic must get no reply at all, which
 * shows up as a receive timeout.
 */
package gg.sydevex.plugin.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import gg.sydevex.plugin.TestSupport;
import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.rewards.OfflineQueue;
import gg.sydevex.plugin.rewards.RewardExecutor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HyQuery over UDP: the reply's fields and the silence for a wrong magic.
 */
class HyQueryResponderTest {

    @TempDir
    Path dataDir;

    @Test
    void queryIsAnsweredAndWrongMagicIsIgnored() throws Exception {
        // The probe socket is closed before the responder binds, so the port is very likely free
        // but is not reserved.
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // The MOTD holds a non-ASCII letter, so its length prefix must count UTF-8 bytes rather
        // than characters.
        PluginConfig config = TestSupport.config("{\"HyQueryPort\": " + port
            + ", \"ServerName\": \"Sky Isles\", \"ServerMotd\": \"Welcome, ünd hi\", \"ServerVersion\": \"2.1\","
            + " \"MaxPlayers\": 50, \"ServerPort\": 5600}");
        RewardExecutor executor = new RewardExecutor(config,
            new OfflineQueue(dataDir, 10, 1, TestSupport.LOGGER), TestSupport.LOGGER);
        executor.trackPlayer(new PlayerRef("Steve"));
        HyQueryResponder responder = new HyQueryResponder(config, executor, TestSupport.LOGGER);
        responder.start();
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(2000);
            // Multi-byte fields are read little-endian, matching the order the responder writes
            // them in.
            ByteBuffer reply = ByteBuffer.wrap(query(client, port, "HYQUERY\0")).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("HYREPLY\0", string(reply, 8));
            // A single zero byte sits between the magic and the first length-prefixed string.
            assertEquals(0, reply.get());
            assertEquals("Sky Isles", string(reply, reply.getShort()));
            assertEquals("Welcome, ünd hi", string(reply, reply.getShort()));
            // One player is tracked, so the online count comes from
            // RewardExecutor.getOnlinePlayerCount.
            assertEquals(1, reply.getInt());
            assertEquals(50, reply.getInt());
            assertEquals(5600, reply.getInt());
            assertEquals("2.1", string(reply, reply.getShort()));
            // Nothing may follow the version string.
            assertEquals(0, reply.remaining());

            // For a wrong magic the receive waits the 2 second timeout and throws, because the
            // responder sends nothing back.
            assertThrows(SocketTimeoutException.class, () -> query(client, port, "HYQUERX\0"));
        } finally {
            responder.stop();
        }
    }

    private static byte[] query(DatagramSocket client, int port, String magic) throws Exception {
        // The request is the given magic plus one extra zero byte.
        byte[] request = (magic + "\0").getBytes(StandardCharsets.US_ASCII);
        client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), port));
        // A reply longer than 512 bytes would be cut off at the buffer size, so only the received
        // length is copied out.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        client.receive(packet);
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, data, 0, data.length);
        return data;
    }

    private static String string(ByteBuffer buffer, int length) {
        // Reads exactly length bytes from the current position, so the fields must be read in
        // reply order.
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
