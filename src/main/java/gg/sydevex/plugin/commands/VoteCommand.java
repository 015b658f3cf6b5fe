/*
 * Implements the /vote chat command: it reads the vote URL from the PluginConfig it was given and
 * sends three messages, the middle one colored text that links to that URL.
 */
package gg.sydevex.plugin.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import gg.sydevex.plugin.config.PluginConfig;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * /vote command - sends a clickable vote link to the player.
 */
public class VoteCommand extends AbstractCommand {

    /**
     * The instance passed in during setup; a later ConfigManager.load builds a new PluginConfig
     * object, which this command would not see.
     */
    private final PluginConfig config;

    public VoteCommand(PluginConfig config) {
        super("vote", "Vote for the server on serverlist.example");
        this.config = config;
    }

    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        String url = config.getVoteUrl();

        Message clickable = Message.raw("Click here to vote!")
            .color("#55FFFF")
            .link(url);

        context.sendMessage(Message.raw("Vote for our server on serverlist.example!"));
        context.sendMessage(clickable);
        context.sendMessage(Message.raw("You can vote once every 24 hours to earn rewards!"));

        // Completes at once, since all three messages are sent synchronously above.
        return CompletableFuture.completedFuture(null);
    }
}
