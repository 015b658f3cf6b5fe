package gg.sydevex.plugin.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The signing rule, checked against an HMAC computed here over the sorted, compact JSON.
 */
class HmacUtilTest {

    @Test
    void validateChecksTheSortedFieldsWithoutSignatureAndReward() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(
            "{\"data\":{\"rating\":5,\"text\":\"ok\"},\"player\":\"Steve\",\"timestamp\":1700000000,\"type\":\"review\"}"
                .getBytes(StandardCharsets.UTF_8)));
        String payload = "{\"type\":\"review\",\"timestamp\":1700000000,\"reward\":{\"commands\":[]},"
            + "\"player\":\"Steve\",\"data\":{\"text\":\"ok\",\"rating\":5},\"signature\":\"" + signature + "\"}";

        assertTrue(HmacUtil.validate(payload, "s3cret"));
        assertFalse(HmacUtil.validate(payload.replace("\"rating\":5", "\"rating\":1"), "s3cret"));
        assertFalse(HmacUtil.validate(payload, "other-secret"));
        assertFalse(HmacUtil.validate(payload.replace(",\"signature\":\"" + signature + "\"", ""), "s3cret"));
    }
}
