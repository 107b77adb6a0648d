/*
 * Holds the market's limits, tax settings and item blacklist as one immutable snapshot that any
 * thread reads through get or isBlacklisted. load reads the JSON file and takes each absent or
 * non-primitive key from the defaults. It clamps numbers into fixed ranges and publishes the
 * result by swapping the shared current reference. When the file is missing, lacks keys or has
 * unrecognised keys, writeConfig regenerates it from that snapshot.
 */
package com.garvilor.playermarket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class MarketConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static final List<String> DEFAULT_BLACKLIST = List.of(
            "minecraft:bedrock",
            "minecraft:command_block",
            "minecraft:chain_command_block",
            "minecraft:repeating_command_block",
            "minecraft:command_block_minecart",
            "minecraft:barrier",
            "minecraft:structure_block",
            "minecraft:structure_void",
            "minecraft:jigsaw",
            "minecraft:light",
            "minecraft:spawner",
            "minecraft:trial_spawner",
            "minecraft:debug_stick"
    );

    /**
     * The blacklist is held as an unmodifiable copy, so a caller holding a Data cannot change what
     * isBlacklisted checks.
     */
    public record Data(
            int maxActiveListingsPerPlayer,
            int maxActiveBuyOrdersPerPlayer,
            double salesTaxRate,
            int minTaxablePrice,
            int confirmEmeraldThreshold,
            int buyOrderDurationHours,
            boolean enableBuyOrders,
            boolean enablePlayerKits,
            boolean simulateLivingMarket,
            boolean allowCreativeTrading,
            Set<String> itemBlacklist) {

        /**
         * Defaults are 8 listings, 5 buy orders, 5% tax, tax from price 10, confirm at 10 emeralds
         * and 72-hour orders, with creative trading off and the other flags on.
         */
        public static Data defaults() {
            return new Data(MarketEconomy.MAX_ACTIVE_LISTINGS_PER_PLAYER, 5, MarketEconomy.SALES_TAX_RATE,
                    MarketEconomy.MIN_TAXABLE_PRICE, 10, 72, true, true, true, false,
                    Set.copyOf(new LinkedHashSet<>(DEFAULT_BLACKLIST)));
        }
    }

    /**
     * load replaces this whole; volatile makes a new snapshot visible to other threads as soon as
     * it is assigned.
     */
    private static volatile Data current = Data.defaults();

    private MarketConfig() {}

    public static Data get() {
        return current;
    }

    /**
     * An exact match on the namespaced id; a null id is never blacklisted.
     */
    public static boolean isBlacklisted(String itemId) {
        return itemId != null && current.itemBlacklist().contains(itemId);
    }

    /** Loads config/playermarket.json (creating it with defaults if missing). */
    public static Data load() {
        Path cfg = FabricLoader.getInstance().getConfigDir().resolve("playermarket.json");
        Data def = Data.defaults();
        try {
            if (Files.exists(cfg)) {
                // Any exception from here on sends load to the catch and discards the whole file
                // for defaults. Causes include a non-object root, a number key holding "abc", or a
                // blacklist element that is an object.
                JsonObject o = JsonParser.parseString(Files.readString(cfg, StandardCharsets.UTF_8)).getAsJsonObject();
                int maxListings = clampInt(getInt(o, "maxActiveListingsPerPlayer", def.maxActiveListingsPerPlayer()), 1, 64);
                int maxOrders = clampInt(getInt(o, "maxActiveBuyOrdersPerPlayer", def.maxActiveBuyOrdersPerPlayer()), 1, 32);
                // clampDouble turns NaN or infinity into 0.0, so tax is off; 0.4 is cut to 0.25.
                double tax = clampDouble(getDouble(o, "salesTaxRate", def.salesTaxRate()), 0.0, 0.25);
                int minTax = clampInt(getInt(o, "minTaxablePrice", def.minTaxablePrice()), 1, 1000);
                int confirmEm = clampInt(getInt(o, "confirmEmeraldThreshold", def.confirmEmeraldThreshold()), 1, 99_999);
                int orderHours = clampInt(getInt(o, "buyOrderDurationHours", def.buyOrderDurationHours()), 1, 336);
                boolean orders = getBool(o, "enableBuyOrders", def.enableBuyOrders());
                boolean kits = getBool(o, "enablePlayerKits", def.enablePlayerKits());
                boolean living = getBool(o, "simulateLivingMarket", def.simulateLivingMarket());
                boolean creative = getBool(o, "allowCreativeTrading", def.allowCreativeTrading());

                Set<String> bl = new LinkedHashSet<>();
                // A present but empty array gives an empty blacklist; only a missing or non-array
                // value restores the defaults. Ids without a colon are dropped, so "stone" is
                // ignored while "minecraft:stone" is kept.
                if (o.has("itemBlacklist") && o.get("itemBlacklist").isJsonArray()) {
                    for (JsonElement e : o.getAsJsonArray("itemBlacklist")) {
                        String id = e.getAsString().trim();
                        if (!id.isEmpty() && id.contains(":")) bl.add(id);
                    }
                } else {
                    bl.addAll(DEFAULT_BLACKLIST);
                }

                current = new Data(maxListings, maxOrders, tax, minTax, confirmEm, orderHours,
                        orders, kits, living, creative, Set.copyOf(bl));

                // A rewrite also removes these three keys, because writeConfig emits only the
                // known fields.
                if (!o.has("itemBlacklist") || !o.has("simulateLivingMarket")
                        || o.has("onlineOracleEnabled") || o.has("apiBaseUrl") || o.has("apiKey")) {
                    writeConfig(cfg, current);
                }
            } else {
                // On first run the defaults are published and the file is created.
                current = def;
                writeConfig(cfg, current);
            }
        } catch (Exception e) {
            // The bad file is not overwritten, so the same file is read again on the next load.
            PlayerMarketMod.LOGGER.warn("Could not load config/playermarket.json, keeping safe defaults: {}", e.getMessage());
            current = def;
        }
        return current;
    }

    /**
     * Failures are only logged; current is already assigned, so a write error leaves the running
     * config unchanged.
     */
    private static void writeConfig(Path cfg, Data d) {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("maxActiveListingsPerPlayer", d.maxActiveListingsPerPlayer());
            o.addProperty("maxActiveBuyOrdersPerPlayer", d.maxActiveBuyOrdersPerPlayer());
            o.addProperty("salesTaxRate", d.salesTaxRate());
            o.addProperty("minTaxablePrice", d.minTaxablePrice());
            o.addProperty("confirmEmeraldThreshold", d.confirmEmeraldThreshold());
            o.addProperty("buyOrderDurationHours", d.buyOrderDurationHours());
            o.addProperty("enableBuyOrders", d.enableBuyOrders());
            o.addProperty("enablePlayerKits", d.enablePlayerKits());
            o.addProperty("simulateLivingMarket", d.simulateLivingMarket());
            o.addProperty("allowCreativeTrading", d.allowCreativeTrading());
            JsonArray bl = new JsonArray();
            // Entries are written in the set's iteration order, which Set.copyOf leaves
            // unspecified, so the list on disk can come back reordered.
            for (String s : d.itemBlacklist()) bl.add(s);
            o.add("itemBlacklist", bl);
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) {
            PlayerMarketMod.LOGGER.warn("Could not write config/playermarket.json: {}", e.getMessage());
        }
    }

    private static int getInt(JsonObject o, String key, int def) {
        // An object or array value falls back to def, but a primitive that does not convert to int
        // throws.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : def;
    }

    private static double getDouble(JsonObject o, String key, double def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : def;
    }

    private static boolean getBool(JsonObject o, String key, boolean def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsBoolean() : def;
    }

    /**
     * With the range 1..64, 100 becomes 64 and 0 becomes 1.
     */
    private static int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static double clampDouble(double v, double min, double max) {
        if (!Double.isFinite(v)) return min;
        return Math.max(min, Math.min(max, v));
    }
}
