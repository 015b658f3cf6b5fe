package gg.sydevex.plugin.libs.gson;

import java.lang.reflect.Type;

/**
 * Creates instances of a type for which Gson has no other way of constructing them.
 *
 * @param <T> the kind of object for which this instance creator will create instances of.
 */
public interface InstanceCreator<T> {

  /**
   * Creates an instance of type {@code type}.
   */
  T createInstance(Type type);
}
