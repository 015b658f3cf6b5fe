/*
 * Verifies a signed JSON payload by recomputing its HMAC with a shared secret. validate strips
 * "signature" and "reward", canonicalizes the remaining object by recursively sorting keys and
 * serializing with Gson, then hashes that text with computeHmac and compares against the supplied
 * Base64 signature. Any parse or crypto failure yields false.
 */
package gg.sydevex.plugin.util;

import gg.sydevex.plugin.libs.gson.Gson;
import gg.sydevex.plugin.libs.gson.JsonElement;
import gg.sydevex.plugin.libs.gson.JsonObject;
import gg.sydevex.plugin.libs.gson.JsonParser;
import gg.sydevex.plugin.network.ProtocolConstants;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacUtil {

    private static final Gson GSON = new Gson();

    private HmacUtil () {}

    public static boolean validate (String jsonPayload, String secret) {
        try {
            JsonObject json = JsonParser.parseString(jsonPayload).getAsJsonObject();

            JsonElement sigElement = json.get("signature");
            // A missing or JSON-null signature is rejected before any hashing.
            if (sigElement == null || sigElement.isJsonNull()) return false;

            String providedSignature = sigElement.getAsString();

            // These fields are not part of the signed content
            json.remove("signature");
            json.remove("reward");

            String canonical = canonicalize(json);
            String computed = computeHmac(canonical, secret);

            // Both sides are Base64 text, so comparing their bytes matches equal signatures;
            // isEqual does not stop at the first differing byte.
            return MessageDigest.isEqual(
                    providedSignature.getBytes(ProtocolConstants.PAYLOAD_CHARSET),
                    computed.getBytes(ProtocolConstants.PAYLOAD_CHARSET)
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String computeHmac (String data, String secret) throws Exception {
        Mac mac = Mac.getInstance(ProtocolConstants.HMAC_ALGORITHM);
        SecretKeySpec keySpec = new SecretKeySpec(
                secret.getBytes(ProtocolConstants.PAYLOAD_CHARSET),
                ProtocolConstants.HMAC_ALGORITHM
        );
        mac.init(keySpec);
        byte[] hash = mac.doFinal(data.getBytes(ProtocolConstants.PAYLOAD_CHARSET));
        return Base64.getEncoder().encodeToString(hash);
    }

    public static String canonicalize (JsonObject json) {
        JsonObject canonical = sortJsonObject(json);
        return GSON.toJson(canonical);
    }

    /**
     * TreeMap orders keys by String order, so {"b":1,"a":{"d":2,"c":3}} becomes
     * {"a":{"c":3,"d":2},"b":1}. Objects inside arrays keep their original key order.
     */
    private static JsonObject sortJsonObject (JsonObject json) {
        Map<String, JsonElement> sorted = new TreeMap<>();

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                sorted.put(entry.getKey(), sortJsonObject(value.getAsJsonObject()));
            } else {
                sorted.put(entry.getKey(), value);
            }
        }

        JsonObject result = new JsonObject();
        // Adding entries in TreeMap iteration order fixes the order Gson serializes them in.
        sorted.forEach(result::add);
        return result;
    }

}
