/*
 * Stand-in for the Hytale server: the context of one command run; replies go to its sender.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public class CommandContext {

    private final CommandSender sender;

    public CommandContext(CommandSender sender) {
        this.sender = sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
