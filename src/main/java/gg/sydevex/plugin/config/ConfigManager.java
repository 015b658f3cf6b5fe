/*
 * Keeps a single PluginConfig read from SydeVexPlugin.json in the given directory, stored as
 * pretty-printed JSON through the bundled Gson. init must run before get: it creates the
 * directory, then either loads the file or writes defaults on first run. Read, parse and directory
 * failures leave built-in defaults in memory instead of stopping the server.
 */
package gg.sydevex.plugin.config;

import com.hypixel.hytale.logger.HytaleLogger;

import gg.sydevex.plugin.libs.gson.Gson;
import gg.sydevex.plugin.libs.gson.GsonBuilder;
import gg.sydevex.plugin.libs.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Manages the plugin's configuration file.
 * Handles creation of defaults and loading/saving.
 */
public class ConfigManager {

    private final Path configDir;
    private final Path configFile;
    private final Gson gson;
    private final HytaleLogger logger;
    /**
     * Null until init or load has run; each load replaces it with a new object.
     */
    private PluginConfig config;

    public ConfigManager(Path configDir, HytaleLogger logger) {
        this.configDir = configDir;
        this.configFile = configDir.resolve("SydeVexPlugin.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.logger = logger;
    }

    /**
     * Initializes the config directory and loads or creates the config file.
     */
    public void init() {
        try {
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
            }
        } catch (IOException e) {
            logger.atSevere().withCause(e).log("Failed to create config directory: %s", configDir);
            // The defaults stay in memory only; no save is attempted because the directory could
            // not be created.
            this.config = new PluginConfig();
            return;
        }

        if (Files.exists(configFile)) {
            load();
        } else {
            this.config = new PluginConfig();
            save();
            logger.atInfo().log("Default configuration created at %s", configFile);
        }
    }

    /**
     * Loads configuration from disk.
     */
    public void load() {
        try (BufferedReader reader = Files.newBufferedReader(configFile)) {
            // Gson builds the object through PluginConfig's no-arg constructor, so keys missing
            // from the file keep their field defaults. An empty file makes fromJson return null,
            // which is replaced below.
            this.config = gson.fromJson(reader, PluginConfig.class);
            if (this.config == null) {
                this.config = new PluginConfig();
            }
            logger.atInfo().log("Configuration loaded from %s", configFile);
        } catch (IOException | JsonParseException e) {
            logger.atSevere().withCause(e).log("Failed to load configuration");
            this.config = new PluginConfig();
        }
    }

    /**
     * Saves current configuration to disk.
     */
    public void save() {
        // Overwrites the whole file with the current object; a write failure is logged and the
        // in-memory config is kept.
        try (BufferedWriter writer = Files.newBufferedWriter(configFile)) {
            gson.toJson(config, writer);
        } catch (IOException e) {
            logger.atSevere().withCause(e).log("Failed to save configuration");
        }
    }

    /**
     * Gets the current configuration.
     *
     * @return The plugin configuration
     */
    public PluginConfig get() {
        return config;
    }
}
