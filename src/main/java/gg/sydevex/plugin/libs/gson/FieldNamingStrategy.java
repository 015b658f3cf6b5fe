package gg.sydevex.plugin.libs.gson;

import java.lang.reflect.Field;

/**
 * This provides a mechanism to rename fields during Json serialization and
 * deserialization.
 */
public interface FieldNamingStrategy {

    /**
     * Translates the specified field name into its JSON field name.
     *
     * @param f the field object that we are translating
     * @return the translated field name.
     */
    String translateName(Field f);
}
