package gg.sydevex.plugin.libs.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer for a Json object.
 *
 * @param <T> the type for which the serializer is being registered.
 */
public interface JsonSerializer<T> {

  /**
   * Converts the given object to a JSON element.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type of the source object.
   * @param context context for serialization.
   * @return a JsonElement corresponding to the specified object.
   */
  JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
