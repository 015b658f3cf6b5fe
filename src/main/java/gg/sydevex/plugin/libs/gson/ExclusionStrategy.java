package gg.sydevex.plugin.libs.gson;

/**
 * A strategy (or policy) definition that is used to decide whether or not a
 * field or class should be serialized or deserialized as part of the
 * JSON output/input.
 */
public interface ExclusionStrategy {

    /**
     * Returns {@code true} if the field should be skipped
     * from serialization or deserialization.
     */
    boolean shouldSkipField(FieldAttributes f);

    /**
     * Returns {@code true} if the class should be skipped from serialization or
     * deserialization.
     */
    boolean shouldSkipClass(Class<?> clazz);
}
