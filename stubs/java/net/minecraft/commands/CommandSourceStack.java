// Stand-in for Minecraft's CommandSourceStack: who runs a command; feedback is printed as [NAME] text.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.Host;

/**
 * Feedback is printed rather than sent to the player, and sendSuccess ignores its broadcast flag,
 * which in Minecraft also passes the message on to operators.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;

    /** A player's source, or the console's when player is null. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission) {
        this.server = server;
        this.player = player;
        this.permission = permission;
    }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) { return permission >= level; }

    public String getTextName() { return player == null ? "Server" : player.getName().getString(); }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        Host.print("[" + getTextName() + "] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        Host.print("[" + getTextName() + "] " + message.getString());
    }
}
