/*
 * Stand-in for the Hytale server's player entity: only its PlayerRef.
 */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class Player {

    private final PlayerRef playerRef;

    public Player(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
