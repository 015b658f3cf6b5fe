/*
 * Stand-in for the Hytale server's plugin base class: a logger, a command registry and an event
 * registry, and the setup/start/shutdown steps that the host calls.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import javax.annotation.Nonnull;

public abstract class JavaPlugin {

    private final HytaleLogger logger = new HytaleLogger(getClass().getSimpleName());
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    public JavaPlugin(@Nonnull JavaPluginInit init) {
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}
}
