package gg.sydevex.plugin.libs.gson;

import gg.sydevex.plugin.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Defines how numbers should be read.
 */
public interface ToNumberStrategy {

    /**
     * Reads a {@link Number} from the given {@link JsonReader}.
     *
     * @throws IOException if a read or parse error occurs.
     */
    Number readNumber(JsonReader in) throws IOException;
}
