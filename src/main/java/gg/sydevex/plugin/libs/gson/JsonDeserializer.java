package gg.sydevex.plugin.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom deserializer for Json.
 *
 * @param <T> the type for which the deserializer is being registered.
 */
public interface JsonDeserializer<T> {
  /**
   * Implementations can call the context to deserialize nested elements with the default handling.
   */
  T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
