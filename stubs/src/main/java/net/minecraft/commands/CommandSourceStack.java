/*
 * Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), with
 * its permission level, and where its feedback goes.
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String textName;
    private final ServerPlayer player;
    private final Permissions permissions;

    public CommandSourceStack(MinecraftServer server, String textName, ServerPlayer player, Permissions permissions) {
        this.server = server;
        this.textName = textName;
        this.player = player;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public Permissions permissions() {
        return permissions;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * broadcastToOps is ignored, while Minecraft can also pass the message on to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        server.tell(textName, message.get());
    }

    /**
     * The message goes out unchanged, while Minecraft colours failure feedback red.
     */
    public void sendFailure(Component message) {
        server.tell(textName, message);
    }
}
