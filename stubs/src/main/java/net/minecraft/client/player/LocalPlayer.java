/*
 * Stand-in for Minecraft's LocalPlayer: the client's own player, sharing the inventory of the
 * server player it is connected as.
 */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    public UUID getUUID() {
        return serverPlayer.getUUID();
    }

    public Inventory getInventory() {
        return serverPlayer.getInventory();
    }
}
