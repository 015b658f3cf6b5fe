package gg.sydevex.plugin.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during
 * invocation of its {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
 * method.
 *
 * @see JsonSerializationContext
 */
public interface JsonDeserializationContext {

  /**
   * Invokes default deserialization on the specified object.
   */
  <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;

}
