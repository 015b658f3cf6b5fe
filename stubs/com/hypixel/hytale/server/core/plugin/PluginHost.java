/*
 * Stand-in for the Hytale server's start: finds the plugin named by manifest.json's Main on the
 * classpath, runs setup() and start(), then reads console lines until "stop" or end of input:
 *   join NAME      a player joins (PlayerReadyEvent)
 *   leave NAME     a player leaves (PlayerDisconnectEvent)
 *   NAME /COMMAND  the player runs a command; replies go to that player
 *   stop           shutdown() and exit
 * Any other line is a console command.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PluginHost {

    private PluginHost() {}

    public static void main(String[] args) throws Exception {
        String manifest;
        try (InputStream in = PluginHost.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IllegalStateException("No manifest.json on the classpath");
            }
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher main = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"").matcher(manifest);
        if (!main.find()) {
            throw new IllegalStateException("manifest.json names no Main");
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(main.group(1))
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        plugin.setup();
        plugin.start();
        System.out.println("Stand-in server ready: join NAME, leave NAME, NAME /COMMAND, stop, or a console command");

        Map<String, PlayerRef> players = new HashMap<>();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length == 2 && words[0].equals("join")) {
                PlayerRef player = new PlayerRef(words[1]);
                players.put(words[1], player);
                plugin.getEventRegistry().dispatch(new PlayerReadyEvent(new Player(player)));
            } else if (words.length == 2 && words[0].equals("leave")) {
                PlayerRef player = players.remove(words[1]);
                if (player == null) {
                    System.out.println(words[1] + " is not online");
                } else {
                    plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(player));
                }
            } else if (words.length == 2 && words[1].startsWith("/")) {
                PlayerRef player = players.get(words[0]);
                if (player == null) {
                    System.out.println(words[0] + " is not online");
                } else {
                    CommandManager.get().handleCommand(player, words[1]);
                }
            } else if (!line.isBlank()) {
                CommandManager.get().handleCommand(ConsoleSender.INSTANCE, line.trim());
            }
        }
        plugin.shutdown();
        System.exit(0);
    }
}
