/*
 * Tests the start of the mod by the example host: the config file it writes and the rules by which
 * MarketConfig.load reads a hand-edited or broken file, the sync codec with real items, and how
 * the command tree answers the console and players.
 */
package com.garvilor.playermarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndConfigTest {
    /**
     * JUnit gives each test a fresh empty folder, which serves as the host's game folder, so no
     * config or world written by an earlier test is read.
     */
    @TempDir
    Path dir;

    private Path config() {
        return dir.resolve("config/playermarket.json");
    }

    @Test
    void hostStartsTheModWritesDefaultsAndSavesOnStop() throws Exception {
        // The config file is read right after this line, so constructing the harness must already
        // have started the mod and written the default config.
        HostHarness h = new HostHarness(dir);
        JsonObject cfg = JsonParser.parseString(Files.readString(config())).getAsJsonObject();
        assertEquals(8, cfg.get("maxActiveListingsPerPlayer").getAsInt());
        assertEquals(0.05, cfg.get("salesTaxRate").getAsDouble());
        assertEquals(13, cfg.getAsJsonArray("itemBlacklist").size());
        // A line starting with a slash runs as the console, so the reply is expected under the
        // name Server.
        assertTrue(h.run("/market admin inspect").contains("[to Server] [Market Admin] Listings: 0"));
        // The misspelt literal matches no child node, so the dispatcher reports an unknown or
        // incomplete command to the player who typed it.
        assertTrue(h.run("join Alex", "Alex: market sel 5").contains("[to Alex] Unknown or incomplete command"));
        // Here 0 parses as an integer but falls below the argument's minimum of 1, so the range
        // error is what reaches Alex.
        assertTrue(h.run("Alex: market sell 0").contains("[to Alex] Integer must not be less than 1"));
        assertTrue(h.run("stop").contains("Server stopped"));
        assertTrue(Files.exists(dir.resolve("world/playermarket.json")));
    }

    @Test
    void handEditedConfigIsClampedAndRewrittenWithoutUnknownKeys() throws Exception {
        Files.createDirectories(config().getParent());
        // The values 0.4 and 500 lie above the bounds the assertions expect, 0.25 and 64, so each
        // must be clamped to its upper bound; apiKey is not a known key and must not survive the
        // rewrite.
        Files.writeString(config(), "{\"salesTaxRate\": 0.4, \"maxActiveListingsPerPlayer\": 500, \"apiKey\": \"secret\","
                + " \"itemBlacklist\": [\"stone\", \"minecraft:sponge\"], \"simulateLivingMarket\": false}");
        new HostHarness(dir);
        assertEquals(0.25, MarketConfig.get().salesTaxRate());
        assertEquals(64, MarketConfig.get().maxActiveListingsPerPlayer());
        assertTrue(MarketConfig.isBlacklisted("minecraft:sponge"));
        assertFalse(MarketConfig.isBlacklisted("minecraft:bedrock"));
        String rewritten = Files.readString(config());
        assertFalse(rewritten.contains("apiKey"));
        assertTrue(rewritten.contains("\"salesTaxRate\": 0.25") && rewritten.contains("\"maxActiveListingsPerPlayer\": 64"));
    }

    @Test
    void brokenConfigKeepsTheDefaultsAndTheFile() throws Exception {
        Files.createDirectories(config().getParent());
        // Text that is not JSON makes the load fail, so the defaults stay in force and the file
        // must be left as written rather than replaced.
        Files.writeString(config(), "salesTaxRate = 0.2 {");
        new HostHarness(dir);
        assertEquals(MarketConfig.Data.defaults(), MarketConfig.get());
        assertEquals("salesTaxRate = 0.2 {", Files.readString(config()));
    }

    @Test
    void filledShulkerBoxCrossesTheSyncCodecWithTheServersRegistryAccess() throws Exception {
        HostHarness h = new HostHarness(dir);
        // The running server's registry access is what lets the item codecs encode real items,
        // such as a shulker box with contents.
        MarketPayloads.verifyCodecInvariantsWithRealItems(h.host.server().registryAccess());
    }
}
