package gg.sydevex.plugin.network;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shared constants for the SydeVex vote notification protocol.
 */
public final class ProtocolConstants {

    /**
     * Constants holder; cannot be instantiated.
     */
    private ProtocolConstants() {}

    // Magic header bytes to validate incoming connections
    public static final byte[] MAGIC_HEADER = { 'H', 'S', 'V', 'R' };

    // Fixed header: MAGIC_HEADER followed by a 2-byte payload length
    public static final int HEADER_LENGTH = MAGIC_HEADER.length;
    /**
     * Two bytes could hold up to 65535, but payloads are capped at MAX_PAYLOAD_SIZE. The full
     * fixed header is 4 + 2 = 6 bytes.
     */
    public static final int LENGTH_FIELD_SIZE = 2;
    public static final int FIXED_HEADER_SIZE = HEADER_LENGTH + LENGTH_FIELD_SIZE;

    // Limits
    public static final int MAX_PAYLOAD_SIZE = 4096;
    /**
     * 300 seconds is five minutes.
     */
    public static final int MAX_TIMESTAMP_AGE_SECONDS = 300;

    // HMAC
    public static final String HMAC_ALGORITHM = "HmacSHA256";

    // Payload charset
    public static final Charset PAYLOAD_CHARSET = StandardCharsets.UTF_8;

    // Notification types
    public static final String TYPE_VOTE = "vote";
    public static final String TYPE_REVIEW = "review";
}
