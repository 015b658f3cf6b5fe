package gg.sydevex.plugin.libs.gson.stream;

/**
 * A structure, name, or value type in a JSON-encoded string.
 */
public enum JsonToken {

  /**
   * The opening of a JSON array: <code>[</code>
   */
  BEGIN_ARRAY,

  /**
   * The closing of a JSON array: <code>]</code>
   */
  END_ARRAY,

  /**
   * The opening of a JSON object: <code>{</code>
   */
  BEGIN_OBJECT,

  /**
   * The closing of a JSON object: <code>}</code>
   */
  END_OBJECT,

  /**
   * A JSON property name.
   */
  NAME,

  /**
   * A JSON string.
   */
  STRING,

  /**
   * A JSON number.
   */
  NUMBER,

  /**
   * A JSON {@code true} or {@code false}.
   */
  BOOLEAN,

  /**
   * A JSON {@code null}.
   */
  NULL,

  /**
   * The end of the JSON stream.
   */
  END_DOCUMENT
}
