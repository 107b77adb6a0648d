/*
 * Registers a client key binding and, at the end of each client tick, turns its presses into an
 * OPEN request to the server. A receiver for market sync payloads then either refreshes a
 * MarketScreen that is already showing or opens a new one when the payload asks for it.
 */
package com.garvilor.playermarket.client;

import com.garvilor.playermarket.MarketPayloads;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;

public class PlayerMarketClient implements ClientModInitializer {
    /**
     * Assigned once in onInitializeClient, so the getter returns null before that runs.
     */
    private static KeyMapping openMarketKey;

    @SuppressWarnings("unused")
    public static KeyMapping getOpenMarketKey() {
        return openMarketKey;
    }

    @Override
    public void onInitializeClient() {
        openMarketKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.playermarket.open", 77 /* GLFW_KEY_M */, KeyMapping.Category.GAMEPLAY));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every click queued since the last tick, so each press sends its own request.
            while (openMarketKey.consumeClick()) {
                // Presses made with no player or while any screen is open are still consumed, so
                // they are dropped rather than replayed later.
                if (client.player != null && client.gui.screen() == null) {
                    ClientPlayNetworking.send(new MarketPayloads.MarketActionPayload(MarketPayloads.Action.OPEN, MarketPayloads.ZERO_UUID, 0, 0, "EMERALD|ALL|UNIT_ASC|0|0||"));
                }
            }
        });

        // The receiver may run off the client thread, so execute moves the screen work onto it.
        ClientPlayNetworking.registerGlobalReceiver(MarketPayloads.SyncMarketPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            Screen current = context.client().gui.screen();
            // An open MarketScreen is updated in place whatever openScreen says; any other screen
            // is replaced only when openScreen is true.
            if (current instanceof MarketScreen screen) screen.applySync(payload);
            else if (payload.openScreen()) context.client().gui.setScreen(new MarketScreen(payload));
        }));
    }
}
