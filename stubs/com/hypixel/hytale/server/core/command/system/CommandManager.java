/*
 * Stand-in for the Hytale server's command manager: runs a registered plugin command by its
 * name; any other command line, such as a reward's give command, is printed as the server would
 * receive it.
 */
package com.hypixel.hytale.server.core.command.system;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    void register(AbstractCommand command) {
        commands.put(command.getName(), command);
    }

    public CompletableFuture<Void> handleCommand(CommandSender sender, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        AbstractCommand registered = commands.get(line.split(" ", 2)[0]);
        if (registered != null) {
            return registered.execute(new CommandContext(sender));
        }
        System.out.println("[command] " + line);
        return CompletableFuture.completedFuture(null);
    }
}
