/*
 * The example host: starts the mod the way Fabric does and plays the game's part from console
 * lines. It reads fabric.mod.json, runs the "main" and "client" entrypoints, registers the command
 * trees, fires SERVER_STARTED, then takes one console line at a time until "stop" (the lines are
 * listed in the README). The game folder is run/: config in run/config, the world in run/world.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public class ExampleHost {
    private static final Pattern GIVE_ITEM = Pattern.compile("([^\\[]+)(?:\\[container=([^*\\]]+)\\*(\\d+)\\*(\\d+)])?");
    private final Path gameDir;
    private final PrintStream out;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    // A player who leaves and joins again comes back with the same inventory, as the game keeps it.
    private final Map<String, ServerPlayer> known = new HashMap<>();
    private MinecraftServer server;

    public ExampleHost(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(Path.of("run"), System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.run(line)) {
            // one console line at a time
        }
        if (line == null) host.run("stop");
    }

    public MinecraftServer server() {
        return server;
    }

    public void start() throws Exception {
        Event.clearAll();
        KeyMappingHelper.KEYS.clear();
        FabricLoader.gameDir = gameDir;
        Minecraft client = Minecraft.getInstance();
        client.player = null;
        client.gui.setScreen(null);
        server = new MinecraftServer(gameDir.resolve("world"), out);
        JsonObject mod;
        // Only the first /fabric.mod.json on the class path is read, so only one mod is loaded;
        // Fabric loads every mod it finds.
        try (var reader = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement e : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(e.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement e : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(e.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        // The trees are registered with the DEDICATED selection even though a client runs in the
        // same process; Fabric passes INTEGRATED for a server hosted inside a client.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, server.registryAccess(), Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        out.println("Server started with mod " + mod.get("id").getAsString());
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) throws Exception {
        line = line.trim();
        Minecraft client = Minecraft.getInstance();
        Screen screen = client.gui.screen();
        String[] w = line.split("\\s+");
        int colon = line.indexOf(": ");
        if (line.isEmpty() || line.startsWith("#")) return true;
        if (line.startsWith("/")) {
            command(new CommandSourceStack(server, "Server", null, new Permissions(4)), line.substring(1));
        } else if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            ServerPlayer p = player(line.substring(0, colon));
            if (p != null) command(p.createCommandSourceStack(), line.substring(colon + 2));
        } else switch (w[0]) {
            case "join" -> {
                ServerPlayer p = known.computeIfAbsent(w[1], name ->
                        new ServerPlayer(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
                server.getPlayerList().getPlayers().add(p);
                if (client.player == null) client.player = new LocalPlayer(p);
                out.println(w[1] + " joined the game");
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(p), null, server);
            }
            case "leave" -> {
                ServerPlayer p = player(w[1]);
                if (p == null) return true;
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(p), server);
                server.getPlayerList().getPlayers().remove(p);
                if (client.player != null && client.player.getServerPlayer() == p) {
                    client.player = null;
                    client.gui.setScreen(null);
                }
                out.println(w[1] + " left the game");
            }
            case "give" -> {
                ServerPlayer p = player(w[1]);
                Matcher m = GIVE_ITEM.matcher(w.length > 2 ? w[2] : "");
                Item item = m.matches() ? BuiltInRegistries.ITEM.getValue(Identifier.tryParse(m.group(1))) : null;
                if (p == null) return true;
                if (item == null) {
                    out.println("Unknown item: " + (w.length > 2 ? w[2] : ""));
                    return true;
                }
                ItemStack stack = new ItemStack(item, w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (m.group(2) != null) {
                    Item inner = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(m.group(2)));
                    stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(java.util.Collections.nCopies(
                            Integer.parseInt(m.group(4)), new ItemStack(inner, Integer.parseInt(m.group(3))))));
                }
                p.getInventory().add(stack);
                out.println("Gave " + w[2] + " to " + w[1] + (stack.isEmpty() ? "" : " (" + stack.getCount() + " did not fit)"));
            }
            case "select" -> {
                ServerPlayer p = player(w[1]);
                if (p != null) p.getInventory().setSelectedSlot(Integer.parseInt(w[2]));
            }
            case "gamemode" -> {
                ServerPlayer p = player(w[1]);
                if (p != null) p.setCreative(w[2].equals("creative"));
            }
            case "op" -> {
                ServerPlayer p = player(w[1]);
                if (p != null) p.setPermissionLevel(4);
                out.println("Made " + w[1] + " a server operator");
            }
            case "inv" -> {
                ServerPlayer p = player(w[1]);
                if (p == null) return true;
                for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                    ItemStack s = p.getInventory().getItem(i);
                    if (s.isEmpty()) continue;
                    ItemContainerContents c = s.get(DataComponents.CONTAINER);
                    out.println("slot " + i + ": " + s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem())
                            + (c == null ? "" : " holding " + c.nonEmptyItemCopyStream().mapToInt(ItemStack::getCount).sum()));
                }
            }
            case "key" -> {
                // Every registered key mapping is clicked, whatever key it is bound to, whereas
                // the game presses only the mappings bound to the key that went down.
                KeyMappingHelper.KEYS.forEach(k -> k.click(77 /* GLFW_KEY_M, the README's market key */));
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            }
            case "click" -> {
                if (screen == null) out.println("No screen is open");
                else screen.mouseClicked(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0);
            }
            case "type" -> {
                if (screen == null) out.println("No screen is open");
                else line.substring(5).chars().forEach(c -> screen.charTyped((char) c, 0));
            }
            case "screen" -> {
                if (screen == null) {
                    out.println("No screen is open");
                    return true;
                }
                BufferedImage image = new BufferedImage(screen.width * 2, screen.height * 2, BufferedImage.TYPE_INT_ARGB);
                GuiGraphics graphics = new GuiGraphics(image);
                screen.render(graphics, 0, 0, 0f);
                ImageIO.write(image, "png", Path.of(w[1]).toFile());
                graphics.drawnTexts.forEach(t -> out.println("text " + t));
                for (AbstractWidget widget : screen.children()) out.println("widget " + widget);
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) {
                    Thread.sleep(50);
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
                }
            }
            // No world data is written here; only the AFTER_SAVE listeners run, whereas the game
            // saves the worlds before firing that event.
            case "save" -> ServerLifecycleEvents.AFTER_SAVE.invoker().onAfterSave(server, false, true);
            case "stop" -> {
                // Only SERVER_STOPPING fires here; Fabric also fires SERVER_STOPPED once the
                // server has shut down.
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
                out.println("Server stopped");
                return false;
            }
            default -> out.println("Unknown console line: " + line);
        }
        return true;
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) out.println("No player named " + name);
        return p;
    }

    private void command(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
