/*
 * Test harness: starts the example host in a fresh game folder as its console would, runs console
 * lines and returns what they printed. A player action waits out the mod's 150 ms throttle first.
 * It can also capture the sync payloads that reach the client.
 */
package com.garvilor.playermarket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

class HostHarness {
    final Path dir;
    final ExampleHost host;
    final List<MarketPayloads.SyncMarketPayload> syncs = new ArrayList<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private long lastAction;

    HostHarness(Path dir, String... lines) throws Exception {
        this.dir = dir;
        host = new ExampleHost(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        // A real server starts in a new JVM with the default config in force; bring that back here.
        FabricLoader.gameDir = dir.resolve("defaults");
        MarketConfig.load();
        host.start();
        // The mod's throttle map outlives a host, so a player's first action waits it out too.
        lastAction = System.currentTimeMillis();
        run(lines);
    }

    /** Replaces the client's sync receiver with one that keeps every payload. */
    HostHarness captureSyncs() {
        ClientPlayNetworking.registerGlobalReceiver(MarketPayloads.SyncMarketPayload.TYPE, (p, ctx) -> syncs.add(p));
        return this;
    }

    MarketPayloads.SyncMarketPayload lastSync() {
        return syncs.get(syncs.size() - 1);
    }

    String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            if (line.matches("\\w+: .*|key|click .*")) waitOutThrottle();
            host.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private void waitOutThrottle() throws InterruptedException {
        long wait = lastAction + 160 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        lastAction = System.currentTimeMillis();
    }

    /** Sends an action packet through the client networking as the local player. */
    String send(MarketPayloads.Action action, java.util.UUID target, int slot, int price, String aux) throws Exception {
        waitOutThrottle();
        out.reset();
        ClientPlayNetworking.send(new MarketPayloads.MarketActionPayload(action, target, slot, price, aux));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Makes the named player the local client's, as if that player's client were the one played. */
    HostHarness seat(String name) {
        Minecraft.getInstance().player = new LocalPlayer(player(name));
        return this;
    }

    /** Opens the browse query as the client and returns the first listing of the answer. */
    MarketPayloads.ListingDTO firstListing(String query) throws Exception {
        send(MarketPayloads.Action.OPEN, MarketPayloads.ZERO_UUID, 0, 0, query);
        return lastSync().listings().get(0);
    }

    ServerPlayer player(String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    int count(String name, String itemId) {
        Inventory inv = player(name).getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(itemId)))) n += inv.getItem(i).getCount();
        }
        return n;
    }
}
