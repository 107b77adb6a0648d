/*
 * Stand-in for Minecraft's MinecraftServer: its players, its world folder, its registry access and
 * its task queue (tasks run at once, the host being single-threaded). What a player or the console
 * is told is printed as "[to NAME] text".
 */
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final RegistryAccess registryAccess = new RegistryAccess(BuiltInRegistries.ITEM);
    private final Path worldDir;
    private final PrintStream out;

    public MinecraftServer(Path worldDir, PrintStream out) {
        this.worldDir = worldDir;
        this.out = out;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public void execute(Runnable task) {
        task.run();
    }

    public void tell(String name, Component message) {
        out.println("[to " + name + "] " + message.getString());
    }
}
