package gg.sydevex.plugin.libs.gson.internal.bind;

import gg.sydevex.plugin.libs.gson.TypeAdapter;

/**
 * Type adapter that exposes the adapter it uses for serialization.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /**
   * Returns the adapter that actually writes values, so callers can look past this wrapper.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
