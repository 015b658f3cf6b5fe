/*
 * Stand-in for the Hytale server's player reference: a username; messages to the player are
 * printed as "[to NAME] text".
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

public class PlayerRef implements CommandSender {

    private final String username;

    public PlayerRef(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void sendMessage(Message message) {
        System.out.println("[to " + username + "] " + message);
    }
}
