package gg.sydevex.plugin.libs.gson;

/**
 * The level of strictness to apply while parsing JSON data.
 */
public enum Strictness {
    /**
     * Constants are listed from least to most strict.
     */
    LENIENT,

    LEGACY_STRICT,

    STRICT,
}
