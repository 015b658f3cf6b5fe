/*
 * Stand-in for the Hytale server's command base class: a name, a description and execute().
 */
package com.hypixel.hytale.server.core.command.system;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public abstract class AbstractCommand {

    private final String name;
    private final String description;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    protected abstract CompletableFuture<Void> execute(@Nonnull CommandContext context);
}
