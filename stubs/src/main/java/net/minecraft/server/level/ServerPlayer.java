/*
 * Stand-in for Minecraft's ServerPlayer: a player's id, name, inventory, game mode and permission
 * level on the server.
 */
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Inventory;

public class ServerPlayer {
    private final MinecraftServer server;
    private final UUID uuid;
    private final String name;
    private final Inventory inventory = new Inventory();
    private boolean creative;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    /**
     * The text is printed through the server rather than sent over the player's connection as in
     * Minecraft.
     */
    public void sendSystemMessage(Component message) {
        server.tell(name, message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, name, this, new Permissions(permissionLevel));
    }
}
