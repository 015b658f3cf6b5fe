package gg.sydevex.plugin.libs.gson;

import gg.sydevex.plugin.libs.gson.reflect.TypeToken;

/**
 * Creates type adapters for a set of related types.
 */
public interface TypeAdapterFactory {

  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
