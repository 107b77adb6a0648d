/*
 * Stand-in for Fabric's ServerLifecycleEvents: server started, world saved, server stopping.
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * This stub has only three of Fabric's lifecycle events; SERVER_STARTING, SERVER_STOPPED and
 * others are absent.
 */
public final class ServerLifecycleEvents {
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    public interface AfterSave {
        void onAfterSave(MinecraftServer server, boolean flush, boolean force);
    }

    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ls -> server -> ls.forEach(l -> l.onServerStarted(server)));
    public static final Event<AfterSave> AFTER_SAVE = new Event<>(ls -> (server, flush, force) -> ls.forEach(l -> l.onAfterSave(server, flush, force)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(ls -> server -> ls.forEach(l -> l.onServerStopping(server)));

    private ServerLifecycleEvents() {}
}
