package gg.sydevex.plugin.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method.
 *
 * @see JsonDeserializationContext
 */
public interface JsonSerializationContext {

  /**
   * Invokes default serialization on the specified object.
   */
  JsonElement serialize(Object src);

  /**
   * Invokes default serialization on the specified object passing the specific type information.
   */
  JsonElement serialize(Object src, Type typeOfSrc);
}
