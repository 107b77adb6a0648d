/*
 * Stand-in for Fabric's ClientPlayNetworking: receivers of clientbound payloads, and sending a
 * payload from the client to the server as its player.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {}

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type, handler);
    }

    /**
     * Unlike Fabric, which sends the payload over the client's connection, this runs the server's
     * receiver at once on the calling thread, after a codec round trip.
     */
    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = Minecraft.getInstance().player.getServerPlayer();
        ServerPlayNetworking.receive(player, PayloadTypeRegistry.serverboundPlay().cross(payload, player.getServer().registryAccess()));
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(Minecraft client, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, new Context(client));
    }
}
