/*
 * Tests the market rules the trading jobs rest on, calling MarketState as PlayerMarketMod does for
 * players of a running example host: payment over loose and block currency, tax, bulk boxes, every
 * refusal, the browse filters, sorting and pages, expiry, and dynamic prices.
 */
package com.garvilor.playermarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvilor.playermarket.MarketState.ActionResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the rules under trading by calling MarketState directly with the server players of a
 * running example host, without packets. start() writes the config it is given, boots a host with
 * Steve and Alex, and keeps both players in fields. sync() stores a browse query on Steve and
 * sends him a sync, which the harness captures, so every browse check reads Steve's view.
 * assertRefused compares the admin summary plus both inventories against the snapshot the caller
 * passes in, so any refused call must leave all of that unchanged.
 */
class MarketRulesTest {
    @TempDir
    Path dir;
    /**
     * These are set by start(). A test that restarts the host must read the players again, as the
     * expiry test does for steve.
     */
    HostHarness h;
    ServerPlayer steve;
    ServerPlayer alex;

    /** Steve (the client) and Alex on a fresh server, with the config lines given written first. */
    private void start(String config, String... lines) throws Exception {
        // The config is written before the harness starts the host, so its limits and switches
        // apply from the first action. An empty config string gives '{}'.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/playermarket.json"), "{" + config + "}");
        h = new HostHarness(dir, "join Steve", "join Alex").captureSyncs();
        h.run(lines);
        steve = h.player("Steve");
        alex = h.player("Alex");
    }

    /**
     * Every sync goes to Steve, whoever acted. The query and page are stored on him first so that
     * sendSync answers with them.
     */
    private MarketPayloads.SyncMarketPayload sync(String query, int page) {
        MarketState.updatePlayerQuery(steve, query, page);
        MarketState.sendSync(steve, "", true, false);
        return h.lastSync();
    }

    /**
     * The new listing is found by its price in Steve's price-sorted view, which shows both
     * players' listings. So the prices a test lists with this helper must differ from each other.
     */
    private UUID list(ServerPlayer seller, int slot, int price, int qty) {
        ActionResult r = MarketState.listFromSlot(seller, slot, price, qty);
        assertTrue(r.success(), r.message());
        return sync("EMERALD|ALL|PRICE_ASC|0|0||", 0).listings().stream().filter(l -> l.price() == price).findFirst().orElseThrow().id();
    }

    private List<Integer> prices(String query) {
        return sync(query, 0).listings().stream().map(MarketPayloads.ListingDTO::price).toList();
    }

    /**
     * Two snapshots match only if the market summary and both inventory printouts are all
     * unchanged.
     */
    private String snapshot() throws Exception {
        return MarketState.adminInspectSummary() + h.run("inv Steve", "inv Alex");
    }

    private void assertRefused(String expected, ActionResult result, String before) throws Exception {
        assertFalse(result.success(), result.message());
        assertTrue(result.message().contains(expected), result.message());
        assertEquals(before, snapshot());
    }

    @Test
    void paymentUsesOnlyPureCurrencyLooseFirstWithLooseChange() throws Exception {
        start("", "give Alex minecraft:obsidian 64", "give Steve minecraft:emerald_block 5");
        steve.getInventory().getItem(0).set(DataComponents.CUSTOM_NAME, Component.literal("Savings"));
        // The five blocks in slot 0 got a custom name first, so the plain emerald and block given
        // here go into separate stacks.
        h.run("give Steve minecraft:emerald 3", "give Steve minecraft:emerald_block 1");
        UUID id = list(alex, 0, 11, 10);
        assertTrue(MarketState.buyListing(steve, id, 11).success());
        // 3 loose and the one pure block pay 11 with 1 loose back; the named blocks stay untouched.
        assertEquals(5, h.count("Steve", "minecraft:emerald_block"));
        assertEquals(1, h.count("Steve", "minecraft:emerald"));
        UUID second = list(alex, 0, 2, 10);
        // Steve now has 1 loose emerald beside the named blocks, so a price of 2 is refused.
        assertRefused("Not enough emeralds", MarketState.buyListing(steve, second, 2), snapshot());
    }

    /**
     * Steve lists one obsidian at 9, at 10 and at 100, and Alex buys each one. The nets of 9, 9
     * and 95 show that tax starts at 10, is at least 1 even though 5% of 10 is 0.5, and is 5 on a
     * price of 100. Receipts are listed newest first.
     */
    @Test
    void taxStartsAtTheMinimumPriceIsAtLeastOneAndReceiptsRecordBothSides() throws Exception {
        start("", "give Steve minecraft:obsidian 64", "give Alex minecraft:emerald_block 20");
        for (int price : new int[] {9, 10, 100}) {
            assertTrue(MarketState.buyListing(alex, list(steve, 0, price, 1), price).success());
        }
        MarketPayloads.SyncMarketPayload s = sync(MarketState.BrowseQuery.DEFAULT, 0);
        assertEquals(9 + 9 + 95, s.pendingEmeralds());
        assertEquals(List.of(95, 9, 9), s.recentReceipts().stream().map(MarketPayloads.ReceiptDTO::netAmount).toList());
        assertEquals(MarketPayloads.RECEIPT_SOLD, s.recentReceipts().get(0).kind());
        assertEquals("Alex", s.recentReceipts().get(0).counterparty());
    }

    /**
     * The box holds two stacks of 2 netherite, 4 ingots, and is priced in diamonds. The obsidian
     * box in the jobs test reaches the buyer unpacked; this one arrives still holding 4, with no
     * loose ingots.
     */
    @Test
    void diamondPricedShulkerBoxIsSoldWholeWithItsContents() throws Exception {
        start("", "give Alex minecraft:shulker_box[container=minecraft:netherite_ingot*2*2]", "give Steve minecraft:diamond 64",
                "Alex: market sell 50");
        MarketPayloads.ListingDTO l = sync("DIAMOND|ALL|UNIT_ASC|0|0||", 0).listings().get(0);
        assertEquals(MarketEconomy.Currency.DIAMOND, l.currency());
        assertTrue(MarketState.buyListing(steve, l.id(), 50).success());
        assertTrue(h.run("inv Steve").contains("1 minecraft:shulker_box holding 4"));
        assertEquals(0, h.count("Steve", "minecraft:netherite_ingot"));
    }

    /**
     * The config allows one listing, and Alex's obsidian listing uses it. Alex holds obsidian,
     * emeralds and bedrock in slots 0 to 2; Steve holds 2 quartz and 5 emeralds. Each call below
     * is refused for a single reason and leaves the snapshot unchanged, so the order of the calls
     * does not matter.
     */
    @Test
    void listingAndBuyingRefusalsChangeNothing() throws Exception {
        start("\"maxActiveListingsPerPlayer\": 1", "give Alex minecraft:obsidian 64", "give Alex minecraft:emerald 5",
                "give Alex minecraft:bedrock 1", "give Steve minecraft:quartz 2", "give Steve minecraft:emerald 5");
        UUID id = list(alex, 0, 10, 1);
        String before = snapshot();
        assertRefused("Selected slot is empty", MarketState.listFromSlot(alex, 9, 10, 0), before);
        assertRefused("Currencies cannot be listed", MarketState.listFromSlot(alex, 1, 10, 0), before);
        assertRefused("blacklisted", MarketState.listFromSlot(alex, 2, 10, 0), before);
        assertRefused("Invalid inventory slot", MarketState.listFromSlot(steve, 36, 10, 0), before);
        assertRefused("between 1 and 99999", MarketState.listFromSlot(steve, 0, 0, 0), before);
        assertRefused("between 1 and 99999", MarketState.listFromSlot(steve, 0, 100000, 0), before);
        assertRefused("only have 2", MarketState.listFromSlot(steve, 0, 10, 3), before);
        assertRefused("1 active listings", MarketState.listFromSlot(alex, 0, 10, 1), before);
        assertRefused("Not enough emeralds", MarketState.buyListing(steve, id, 10), before);
        assertRefused("no longer available", MarketState.buyListing(steve, UUID.randomUUID(), 10), before);
        assertRefused("your own listing", MarketState.buyListing(alex, id, 10), before);
        // Steve's 5 emeralds would cover a price of 5, so this refusal comes only from the
        // mismatch with the real price of 10.
        assertRefused("price changed to 10", MarketState.buyListing(steve, id, 5), before);
        // Cancelling someone else's listing is reported as a missing listing.
        assertRefused("no such listing", MarketState.cancelListing(steve, id), before);
    }

    /**
     * Steve sells one obsidian at 10, which leaves him 9 pending after tax of 1. Creative mode and
     * then a ban each block trading. The snapshot is taken again after the ban so that only the
     * refused kit purchase is measured. Browsing and claiming still work for the banned player.
     */
    @Test
    void gatesRefuseEveryTradeButLeaveBrowsingAndClaimingOpen() throws Exception {
        start("", "give Steve minecraft:obsidian 64", "give Alex minecraft:emerald 64");
        UUID id = list(steve, 0, 10, 1);
        assertTrue(MarketState.buyListing(alex, id, 10).success());
        String before = snapshot();
        steve.setCreative(true);
        assertRefused("Creative mode", MarketState.listFromSlot(steve, 0, 10, 1), before);
        assertRefused("Creative mode", MarketState.createBuyOrder(steve, "minecraft:quartz", 1, 1), before);
        steve.setCreative(false);
        MarketState.adminSetBan("Server", steve.getUUID(), "Steve", true);
        before = snapshot();
        assertRefused("banned", MarketState.buyKit(steve, "flight", 54), before);
        assertEquals(9, sync(MarketState.BrowseQuery.DEFAULT, 0).pendingEmeralds());
        assertTrue(MarketState.claimAll(steve).success());
    }

    /**
     * Steve's order for 10 obsidian at 2 uses his one allowed buy order. Alex's obsidian in slot 0
     * gets a custom name, so neither it nor the quartz in slot 1 can fill that order, and Alex has
     * no emeralds to post an order.
     */
    @Test
    void buyOrderAndKitRefusalsChangeNothing() throws Exception {
        start("\"maxActiveBuyOrdersPerPlayer\": 1", "give Steve minecraft:emerald_block 10", "give Alex minecraft:obsidian 64",
                "give Alex minecraft:quartz 64");
        assertTrue(MarketState.createBuyOrder(steve, "minecraft:obsidian", 10, 2).success());
        UUID order = sync(MarketState.BrowseQuery.DEFAULT, 0).buyOrders().get(0).id();
        alex.getInventory().getItem(0).set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));
        String before = snapshot();
        assertRefused("Unknown item id", MarketState.createBuyOrder(alex, "minecraft:unobtainium", 1, 1), before);
        assertRefused("Currencies cannot be requested", MarketState.createBuyOrder(alex, "minecraft:diamond", 1, 1), before);
        assertRefused("1 buy orders", MarketState.createBuyOrder(steve, "minecraft:quartz", 1, 1), before);
        assertRefused("Not enough emeralds", MarketState.createBuyOrder(alex, "minecraft:quartz", 1, 1), before);
        assertRefused("holds no plain", MarketState.fillBuyOrder(alex, order, 0, 2), before);
        assertRefused("holds no plain", MarketState.fillBuyOrder(alex, order, 1, 2), before);
        assertRefused("price changed", MarketState.fillBuyOrder(alex, order, 0, 3), before);
        assertRefused("your own buy order", MarketState.fillBuyOrder(steve, order, 0, 2), before);
        assertRefused("no longer open", MarketState.fillBuyOrder(alex, UUID.randomUUID(), 0, 2), before);
        assertRefused("no such buy order", MarketState.cancelBuyOrder(alex, order), before);
        assertRefused("Unknown kit", MarketState.buyKit(steve, "picnic", 10), before);
        assertRefused("price changed to 54", MarketState.buyKit(steve, "flight", 50), before);
        // Rewriting the config and reloading it turns both features off without restarting the
        // host.
        Files.writeString(dir.resolve("config/playermarket.json"), "{\"enableBuyOrders\": false, \"enablePlayerKits\": false}");
        MarketState.adminReloadConfig("Server");
        assertRefused("Buy orders are disabled", MarketState.createBuyOrder(alex, "minecraft:quartz", 1, 1), before);
        assertRefused("Kits are disabled", MarketState.buyKit(steve, "flight", 54), before);
    }

    /**
     * Alex lists 10 obsidian for 30, 54 obsidian for 54, 1 quartz for 5, a mending book for 20 and
     * a netherite ingot for 40. Steve lists 1 obsidian for 2 and posts a buy order for 1 quartz at
     * 1, which escrows 1 of his 10 emeralds. The book and the ingot are priced in diamonds and do
     * not appear on the emerald tab.
     */
    @Test
    void browseFiltersSortsAndPages() throws Exception {
        start("\"maxActiveListingsPerPlayer\": 64", "give Alex minecraft:obsidian 64", "give Alex minecraft:quartz 64",
                "give Alex minecraft:enchanted_book 1", "give Alex minecraft:netherite_ingot 1", "give Steve minecraft:obsidian 1",
                "give Steve minecraft:emerald 10");
        alex.getInventory().getItem(2).set(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.of(Map.of("minecraft:mending", 1)));
        list(alex, 0, 30, 10);
        list(alex, 0, 54, 54);
        list(alex, 1, 5, 1);
        list(steve, 0, 2, 1);
        assertTrue(MarketState.listFromSlot(alex, 2, 20, 0).success());
        assertTrue(MarketState.listFromSlot(alex, 3, 40, 0).success());
        assertTrue(MarketState.createBuyOrder(steve, "minecraft:quartz", 1, 1).success());

        // The unit prices are 54/54 = 1, 2/1 = 2, 30/10 = 3 and 5/1 = 5, which gives this order.
        assertEquals(List.of(54, 2, 30, 5), prices("EMERALD|ALL|UNIT_ASC|0|0||"));
        assertEquals(List.of(2, 5, 30, 54), prices("EMERALD|ALL|PRICE_ASC|0|0||"));
        assertEquals(List.of(54, 30, 5, 2), prices("EMERALD|ALL|PRICE_DESC|0|0||"));
        // With the fourth field set, only Steve's own listing is left. With the fifth field set,
        // only listings his 9 emeralds can pay for are left.
        assertEquals(List.of(2), prices("EMERALD|ALL|PRICE_ASC|1|0||"));
        assertEquals(List.of(2, 5), prices("EMERALD|ALL|PRICE_ASC|0|1||")); // Steve has 9 emeralds left
        assertEquals(List.of(5), prices("EMERALD|ALL|PRICE_ASC|0|0|minecraft:quartz|"));
        // Search text matches the seller's name in any letter case and the item's name; on the
        // diamond tab it also matches the book's stored enchantment.
        assertEquals(List.of(5, 30, 54), prices("EMERALD|ALL|PRICE_ASC|0|0||ALEX"));
        assertEquals(List.of(2, 30, 54), prices("EMERALD|ALL|PRICE_ASC|0|0||obsidian"));
        assertEquals(List.of(20), prices("DIAMOND|ALL|PRICE_ASC|0|0||mending"));
        assertEquals(List.of(20), prices("DIAMOND|GEAR|PRICE_ASC|0|0||"));
        // A query that cannot be read falls back to emerald, all categories and unit-price order.
        assertEquals(List.of(54, 2, 30, 5), prices("bogus|NOPE|WHAT"));
        // The item-id field filters buy orders as well as listings.
        assertEquals(1, sync("EMERALD|ALL|UNIT_ASC|0|0|minecraft:quartz|", 0).buyOrders().size());
        assertEquals(0, sync("EMERALD|ALL|UNIT_ASC|0|0|minecraft:obsidian|", 0).buyOrders().size());

        // Thirty more quartz listings priced 100 to 129 make 34 emerald listings in all. Page 9 is
        // past the end, so the answer comes back on page index 1 of 2. That page holds only 128
        // and 129, so a page holds 32 listings: 34 = 32 + 2.
        for (int i = 0; i < 30; i++) assertTrue(MarketState.listFromSlot(alex, 1, 100 + i, 1).success());
        MarketPayloads.SyncMarketPayload last = sync("EMERALD|ALL|PRICE_ASC|0|0||", 9);
        assertEquals(34, last.totalMatching());
        assertEquals(2, last.totalPages());
        assertEquals(1, last.page());
        assertEquals(List.of(128, 129), last.listings().stream().map(MarketPayloads.ListingDTO::price).toList());
    }

    @Test
    void expiredOrdersRefundTheRestAndOldSalesLeaveThePrices() throws Exception {
        start("", "give Steve minecraft:emerald_block 10", "give Alex minecraft:obsidian 64");
        // Steve's order for 30 obsidian at 2 escrows 60, and Alex's fill uses 30 of his 64.
        // Mapping every value to 2.0 checks only which items have a dynamic price.
        assertTrue(MarketState.createBuyOrder(steve, "minecraft:obsidian", 30, 2).success());
        UUID order = sync(MarketState.BrowseQuery.DEFAULT, 0).buyOrders().get(0).id();
        assertTrue(MarketState.fillBuyOrder(alex, order, 0, 2).success()); // 30 of 64 sold
        assertEquals(Map.of("minecraft:obsidian", 2.0), MarketState.dynamicPrices().entrySet().stream()
                .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, e -> 2.0)));
        assertTrue(MarketState.createBuyOrder(steve, "minecraft:quartz", 10, 3).success());
        h.run("stop");
        Path state = dir.resolve("world/playermarket.json");
        // Zeroing every expiry and sale time puts the quartz order past its end and makes the
        // obsidian sale old. $1 keeps each field's name.
        Files.writeString(state, Files.readString(state).replaceAll("\"(expiresAtMs|timeMs)\": \\d+", "\"$1\": 0"));
        // The tick after Steve joins expires the quartz order, whose 30 escrow comes back as his
        // pending emeralds. steve is read again because the old player belongs to the stopped
        // host.
        h = new HostHarness(dir, "join Steve", "tick").captureSyncs();
        steve = h.player("Steve");
        MarketPayloads.SyncMarketPayload s = sync(MarketState.BrowseQuery.DEFAULT, 0);
        assertEquals(0, s.buyOrders().size());
        assertEquals(30, s.pendingEmeralds());
        assertTrue(s.dynamicPrices().isEmpty());
    }

    @Test
    void dynamicPricesAreTheWeeklyMedianMovedByTrendAndSaturation() throws Exception {
        // With the living-market simulation off, the dynamic price is the plain median of the
        // sales. Sales of one unit each at 1, 2 and 10 give 2.0. The lowest unit price on sale is
        // then 3.0, from 3 for 1, against 5.0 from 10 for 2.
        start("\"simulateLivingMarket\": false", "give Alex minecraft:obsidian 64", "give Steve minecraft:emerald_block 10");
        for (int price : new int[] {1, 2, 10}) assertTrue(MarketState.buyListing(steve, list(alex, 0, price, 1), price).success());
        assertEquals(Map.of("minecraft:obsidian", 2.0), MarketState.dynamicPrices());
        list(alex, 0, 3, 1);
        list(alex, 0, 10, 2);
        assertEquals(Map.of("minecraft:obsidian", 3.0), MarketState.lowestBinPrices());
        // A new listing's reference price follows the dynamic price: 10 x 2.0.
        assertTrue(MarketState.listFromSlot(alex, 0, 99, 10).success());
        assertEquals(20, sync("EMERALD|ALL|PRICE_DESC|0|0||", 0).listings().get(0).refPrice());
        // With rockets at 1.0 and experience bottles at 2.0, the kit costs 64 x 1.0 + 16 x 2.0 =
        // 96.
        assertEquals(64 + 32, MarketState.kitPrice(MarketEconomy.PRESET_KITS.get(0), Map.of("minecraft:firework_rocket", 1.0)));

        Files.writeString(dir.resolve("config/playermarket.json"), "{\"simulateLivingMarket\": true}");
        MarketState.adminReloadConfig("Server");
        // The trend depends on the time, so the expected value is recomputed here instead of
        // fixed. 13 equals the 1 + 2 + 10 obsidian units on active listings.
        double expected = 2.0 * MarketEconomy.computeMarketTrend(System.currentTimeMillis()).multiplierFor(MarketEconomy.Category.BLOCKS)
                * MarketEconomy.saturationDemandFactor(13 / 1728.0);
        assertEquals(expected, MarketState.dynamicPrices().get("minecraft:obsidian"), 1e-9);
    }
}
