/*
 * Stand-in for the Hytale server's console: the sender of console commands; replies are printed.
 */
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

public final class ConsoleSender implements CommandSender {

    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private ConsoleSender() {}

    @Override
    public void sendMessage(Message message) {
        System.out.println("[console] " + message);
    }
}
