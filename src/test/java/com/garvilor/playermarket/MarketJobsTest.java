/*
 * One test for each trading job, run as players would run it: commands through the host's
 * dispatcher, window actions as packets from the client through PlayerMarketMod's receiver, and
 * the answers read from chat, inventories and the syncs the client receives.
 */
package com.garvilor.playermarket;

import static com.garvilor.playermarket.MarketPayloads.Action.*;
import static com.garvilor.playermarket.MarketPayloads.ZERO_UUID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each trading job end to end on a fresh example host in its own temporary folder. market()
 * joins Steve then Alex, captures syncs, then runs the test's lines; console lines give items and
 * run chat commands, and send() pushes action packets as whichever player is seated. Results are
 * read from the chat text run() returns, from inventory counts and from the last captured sync.
 * The persistence and expiry tests stop the host and build a new harness on the same folder, so
 * only the saved state file carries over.
 */
class MarketJobsTest {
    /**
     * Query fields are split by '|': currency, category, sort, two numeric flags, item id and
     * search text. Here the currency field is set to DIAMOND, so diamond-priced listings are the
     * ones returned.
     */
    static final String DIAMOND_TAB = "DIAMOND|ALL|UNIT_ASC|0|0||";

    /**
     * JUnit gives each test an empty folder, so no market state leaks between tests; a test that
     * restarts the host reuses its own folder on purpose.
     */
    @TempDir
    Path dir;

    /** Steve joins first, so his is the client; Alex is a second player on the server. */
    private HostHarness market(String... lines) throws Exception {
        // Capture is registered before the extra lines run, so a sync those lines cause is kept as
        // well.
        HostHarness h = new HostHarness(dir, "join Steve", "join Alex").captureSyncs();
        h.run(lines);
        return h;
    }

    /**
     * Alex's held stack of 64 obsidian is listed by chat command. The BUY packet carries 40 as the
     * price Steve expects, which has to match the listing's price.
     */
    @Test
    void sellCommandThenBuyWithLooseAndBlocksGetsExactChangeAndSellerClaimsBlocksPlusLoose() throws Exception {
        HostHarness h = market("give Alex minecraft:obsidian 64", "give Steve minecraft:emerald 5", "give Steve minecraft:emerald_block 10");
        assertTrue(h.run("Alex: market sell 40").contains("[to Alex] [Market] Listed 64x Obsidian for 40"));
        // Only one listing exists, so the first entry of the default answer is that listing.
        MarketPayloads.ListingDTO l = h.firstListing(MarketState.BrowseQuery.DEFAULT);
        assertEquals(40, l.price());
        h.send(BUY, l.id(), 0, 40, "");
        assertTrue(h.lastSync().feedbackSuccess(), h.lastSync().feedbackMessage());
        // 5 loose and 4 blocks (41) pay 40: one loose comes back, six blocks stay.
        assertEquals(64, h.count("Steve", "minecraft:obsidian"));
        assertEquals(1, h.count("Steve", "minecraft:emerald"));
        assertEquals(6, h.count("Steve", "minecraft:emerald_block"));
        // 40 less 5% tax (2) = 38 = 4 blocks + 2 loose.
        assertTrue(h.run("Alex: market claim").contains("Claimed 38"));
        assertEquals(4, h.count("Alex", "minecraft:emerald_block"));
        assertEquals(2, h.count("Alex", "minecraft:emerald"));
    }

    @Test
    void sellSlotWithQuantityListsPartOfTheStack() throws Exception {
        HostHarness h = market("give Steve minecraft:obsidian 64");
        h.send(SELL_SLOT, ZERO_UUID, 0, 20, "16");
        assertTrue(h.lastSync().feedbackSuccess(), h.lastSync().feedbackMessage());
        assertEquals(48, h.count("Steve", "minecraft:obsidian"));
        assertEquals(1, h.lastSync().activePlayerListings());
        assertEquals(16, h.lastSync().listings().get(0).item().getCount());
    }

    /**
     * The container component fills the box with three stacks of 64, and totalUnits counts what is
     * inside: 3 x 64 = 192. Steve ends up with the obsidian and no box. Alex's claim returns one
     * box, and its inventory line has no 'holding' part, so the box is empty.
     */
    @Test
    void filledShulkerBoxSellsItsContentsAndTheEmptyBoxReturns() throws Exception {
        HostHarness h = market("give Alex minecraft:shulker_box[container=minecraft:obsidian*64*3]",
                "give Steve minecraft:emerald_block 40", "Alex: market sell 300");
        MarketPayloads.ListingDTO l = h.firstListing(MarketState.BrowseQuery.DEFAULT);
        assertEquals(192, MarketEconomy.totalUnits(l.item()));
        h.send(BUY, l.id(), 0, 300, "");
        assertEquals(192, h.count("Steve", "minecraft:obsidian"));
        assertEquals(0, h.count("Steve", "minecraft:shulker_box"));
        h.run("Alex: market claim");
        String inv = h.run("inv Alex");
        assertTrue(inv.contains(" 1 minecraft:shulker_box\n") && !inv.contains("holding"), inv);
    }

    /**
     * Alex's netherite listing comes out priced in diamonds, so it is found on the diamond tab.
     * Steve pays 30 of his 40 diamonds and keeps 10.
     */
    @Test
    void diamondListingIsBoughtWithDiamonds() throws Exception {
        HostHarness h = market("give Alex minecraft:netherite_ingot 2", "give Steve minecraft:diamond 40", "Alex: market sell 30");
        MarketPayloads.ListingDTO l = h.firstListing(DIAMOND_TAB);
        assertEquals(MarketEconomy.Currency.DIAMOND, l.currency());
        h.send(BUY, l.id(), 0, 30, "");
        assertEquals(2, h.count("Steve", "minecraft:netherite_ingot"));
        assertEquals(10, h.count("Steve", "minecraft:diamond"));
    }

    /**
     * For CREATE_BUY_ORDER the slot field carries the quantity (100), the price field carries the
     * unit price (2) and aux carries the item id. So 200 emeralds go into escrow from Steve's 30
     * blocks.
     */
    @Test
    void buyOrderIsPostedPartlyFilledCancelledAndBothSidesClaim() throws Exception {
        HostHarness h = market("give Steve minecraft:emerald_block 30", "give Alex minecraft:obsidian 40");
        h.send(CREATE_BUY_ORDER, ZERO_UUID, 100, 2, "minecraft:obsidian");
        assertTrue(h.lastSync().feedbackSuccess(), h.lastSync().feedbackMessage());
        MarketPayloads.BuyOrderDTO order = h.lastSync().buyOrders().get(0);
        // 200 held in escrow: 23 blocks taken, 7 loose back.
        assertEquals(7, h.count("Steve", "minecraft:emerald_block"));
        assertEquals(7, h.count("Steve", "minecraft:emerald"));

        // Seating Alex makes the next packets his. He fills with his 40 obsidian from slot 0 at
        // the unit price of 2 he expects, which comes to 80 before tax.
        h.seat("Alex").send(FILL_BUY_ORDER, order.id(), 0, 2, "");
        assertTrue(h.lastSync().feedbackSuccess(), h.lastSync().feedbackMessage());
        assertEquals(0, h.count("Alex", "minecraft:obsidian"));
        assertEquals(76, h.lastSync().pendingEmeralds()); // 80 less 4 tax

        // Cancelling refunds the unfilled 60 x 2 = 120 to Steve's mailbox, next to the 40 filled
        // obsidian held as one pending stack. CLAIM_ALL pays the 120 as 13 blocks and 3 loose, so
        // Steve has 7 + 13 = 20 blocks and 7 + 3 = 10 loose.
        h.seat("Steve").send(CANCEL_BUY_ORDER, order.id(), 0, 0, "");
        assertEquals(120, h.lastSync().pendingEmeralds());
        assertEquals(1, h.lastSync().pendingItemsCount());
        h.send(CLAIM_ALL, ZERO_UUID, 0, 0, "");
        assertEquals(40, h.count("Steve", "minecraft:obsidian"));
        assertEquals(20, h.count("Steve", "minecraft:emerald_block"));
        assertEquals(10, h.count("Steve", "minecraft:emerald"));
        assertTrue(h.run("Alex: market claim").contains("Claimed 76"));
    }

    /**
     * The price comes from kitPrice with no dynamic prices. Steve's 10 blocks pay 54 as exactly 6
     * blocks, which leaves 4.
     */
    @Test
    void kitIsBoughtAtTheSharedKitPrice() throws Exception {
        HostHarness h = market("give Steve minecraft:emerald_block 10");
        MarketEconomy.PresetKit flight = MarketEconomy.PRESET_KITS.get(0);
        int price = MarketState.kitPrice(flight, java.util.Map.of());
        assertEquals(54, price); // 64 x 0.35 + 16 x 2.0 = 54.4
        h.send(BUY_KIT, ZERO_UUID, 0, price, "flight");
        assertTrue(h.lastSync().feedbackSuccess(), h.lastSync().feedbackMessage());
        assertEquals(64, h.count("Steve", "minecraft:firework_rocket"));
        assertEquals(16, h.count("Steve", "minecraft:experience_bottle"));
        assertEquals(4, h.count("Steve", "minecraft:emerald_block"));
    }

    /**
     * Alex lists 64 obsidian for 9, then from slot 1 lists 10 quartz for 5, and Steve posts a buy
     * order for 10 quartz at 1. l is the first listing of the default answer, taken before the
     * quartz sale so its id can be checked after the restart. The quartz listing is fetched
     * through the item-id field and bought.
     */
    @Test
    void stateSurvivesStopAndStart() throws Exception {
        HostHarness h = market("give Alex minecraft:obsidian 64", "give Alex minecraft:quartz 10", "give Steve minecraft:emerald_block 20",
                "Alex: market sell 9", "select Alex 1", "Alex: market sell 5");
        h.send(CREATE_BUY_ORDER, ZERO_UUID, 10, 1, "minecraft:quartz");
        MarketPayloads.ListingDTO l = h.firstListing(MarketState.BrowseQuery.DEFAULT);
        h.send(BUY, h.firstListing("EMERALD|ALL|UNIT_ASC|0|0|minecraft:quartz|").id(), 0, 5, "");
        h.run("stop");

        // Alex joins first this time and is seated, so the sync read below is his view of the
        // reloaded market.
        HostHarness again = new HostHarness(dir, "join Alex", "join Steve").captureSyncs().seat("Alex");
        again.send(OPEN, ZERO_UUID, 0, 0, MarketState.BrowseQuery.DEFAULT);
        MarketPayloads.SyncMarketPayload s = again.lastSync();
        assertEquals(l.id(), s.listings().get(0).id());
        assertEquals(1, s.buyOrders().size());
        // The quartz sale at 5 is below the price of 10 where tax starts, so Alex's pending 5 is
        // the full price.
        assertEquals(5, s.pendingEmeralds());
        assertEquals(MarketPayloads.RECEIPT_SOLD, s.recentReceipts().get(0).kind());
        // Only the obsidian listing is left, because the quartz one was bought.
        assertEquals(1, s.listings().size());
    }

    @Test
    void listingPastItsSavedExpiryReturnsToTheMailboxOnTheNextTick() throws Exception {
        market("give Alex minecraft:obsidian 64", "Alex: market sell 9", "stop");
        Path state = dir.resolve("world/playermarket.json");
        // Setting every saved expiresAtMs to 0 puts the listing in the past before the host loads
        // it again. This harness skips captureSyncs because only chat and inventory are read.
        Files.writeString(state, Files.readString(state).replaceAll("\"expiresAtMs\": \\d+", "\"expiresAtMs\": 0"));
        HostHarness h = new HostHarness(dir, "join Alex");
        // The tick moves the expired listing to Alex's mailbox and prints nothing; claiming then
        // returns the 64 obsidian as one stack.
        assertTrue(h.run("tick").isEmpty());
        assertTrue(h.run("Alex: market claim").contains("1 item stack(s)"));
        assertEquals(64, h.count("Alex", "minecraft:obsidian"));
    }

    @Test
    void secondActionWithin150MsGetsNoAnswer() throws Exception {
        HostHarness h = market();
        // h.send waits out the throttle and gets an answer. The raw ClientPlayNetworking.send
        // right after it skips the wait, so it gets no sync.
        h.send(OPEN, ZERO_UUID, 0, 0, MarketState.BrowseQuery.DEFAULT);
        ClientPlayNetworking.send(new MarketPayloads.MarketActionPayload(REFRESH, ZERO_UUID, 0, 0, ""));
        assertEquals(1, h.syncs.size());
        h.run("tick 4");
        // This h.send waits 160 ms counted from the OPEN before sending, so it gets the second
        // answer.
        h.send(REFRESH, ZERO_UUID, 0, 0, "");
        assertEquals(2, h.syncs.size());
    }
}
