/*
 * Stand-in for the Hytale server: a plugin's command registry, handing commands to the
 * command manager.
 */
package com.hypixel.hytale.server.core.command.system;

public class CommandRegistry {

    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command);
        System.out.println("[command] registered /" + command.getName() + " - " + command.getDescription());
    }
}
