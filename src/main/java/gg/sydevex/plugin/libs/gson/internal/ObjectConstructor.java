package gg.sydevex.plugin.libs.gson.internal;

/**
 * Defines a generic object construction factory.
 */
public interface ObjectConstructor<T> {

  /**
   * Constructs an object.
   *
   * @return the newly constructed object instance
   */
  T construct();
}
