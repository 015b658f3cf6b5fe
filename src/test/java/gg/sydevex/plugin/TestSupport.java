package gg.sydevex.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.logger.HytaleLogger;

import gg.sydevex.plugin.config.PluginConfig;
import gg.sydevex.plugin.libs.gson.Gson;
import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.util.HmacUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Shared test helpers: configs, ports, signed notifications and the console output that the
 * stand-in server prints (commands run, messages to players, log lines).
 */
public final class TestSupport {

    public static final HytaleLogger LOGGER = new HytaleLogger("test");

    private TestSupport() {}

    public static PluginConfig config(String json) {
        return new Gson().fromJson(json, PluginConfig.class);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A notification of the given type for the player, timestamped now and signed. */
    public static JsonObject notification(String type, String player) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("player", player);
        json.addProperty("timestamp", System.currentTimeMillis() / 1000);
        return json;
    }

    public static String sign(JsonObject json, String secret) throws Exception {
        json.addProperty("signature", HmacUtil.computeHmac(HmacUtil.canonicalize(json), secret));
        return json.toString();
    }

    /** Sends JSON framed as the listing site does and returns the reply's JSON. */
    public static String send(int port, String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        return sendFrame(port, "HSVR", payload.length, payload);
    }

    /** Sends a raw frame and returns the reply's JSON, or "" when the server sent none. */
    public static String sendFrame(int port, String header, int length, byte[] payload) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(ByteBuffer.allocate(6 + payload.length)
                .put(header.getBytes(StandardCharsets.US_ASCII)).putShort((short) length).put(payload).array());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (in.readNBytes(4).length < 4) {
                return "";
            }
            byte[] reply = new byte[in.readUnsignedShort()];
            in.readFully(reply);
            return new String(reply, StandardCharsets.UTF_8);
        }
    }

    /**
     * Copies standard output while open, for the lines the stand-in server prints.
     */
    public static final class Output implements AutoCloseable {
        private final PrintStream original = System.out;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public Output() {
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    original.write(b);
                    buffer.write(b);
                }
            }, true, StandardCharsets.UTF_8));
        }

        public String text() {
            return buffer.toString(StandardCharsets.UTF_8);
        }

        /** Waits up to 5 s for the text to be printed. */
        public void waitFor(String expected) throws InterruptedException {
            for (int i = 0; i < 100 && !text().contains(expected); i++) {
                Thread.sleep(50);
            }
            assertTrue(text().contains(expected), "expected output: " + expected);
        }

        @Override
        public void close() {
            System.setOut(original);
        }
    }
}
