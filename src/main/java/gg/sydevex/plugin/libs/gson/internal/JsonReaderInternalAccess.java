package gg.sydevex.plugin.libs.gson.internal;

import gg.sydevex.plugin.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Internal JSON reader access for Gson internal needs.
 */
public abstract class JsonReaderInternalAccess {
  /**
   * Volatile, so an instance assigned on one thread is visible to readers on other threads.
   */
  public static volatile JsonReaderInternalAccess INSTANCE;

  /**
   * Promotes the last consumed member name to a value.
   * @param reader The reader instance.
   */
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
