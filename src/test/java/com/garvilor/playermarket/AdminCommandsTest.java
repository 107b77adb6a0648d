/*
 * Tests the /market admin subcommands as the console and operators type them in the example host,
 * the audit lines they and the trades leave, and the freeze and ban gates on a player's trade.
 */
package com.garvilor.playermarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds its harness in a fresh temporary directory, so saved market data and config
 * never carry over between tests.
 */
class AdminCommandsTest {
    @TempDir
    Path dir;

    private HostHarness market() throws Exception {
        // Alex has obsidian and quartz to sell and Steve has emerald blocks to buy with.
        // captureSyncs is called so tests can read lastSync.
        return new HostHarness(dir, "join Steve", "join Alex", "give Alex minecraft:obsidian 64", "give Alex minecraft:quartz 64",
                "give Steve minecraft:emerald_block 20").captureSyncs();
    }

    @Test
    void adminNeedsGamemasterPermission() throws Exception {
        HostHarness h = market();
        // Without op the admin branch does not exist for Alex, so the command parser reports it as
        // unknown.
        assertTrue(h.run("Alex: market admin inspect").contains("[to Alex] Unknown or incomplete command"));
        assertTrue(h.run("op Alex", "Alex: market admin inspect").contains("[to Alex] [Market Admin] Listings: 0"));
    }

    @Test
    void freezeRefusesTradesKeepsClaimingAndIsSaved() throws Exception {
        HostHarness h = market();
        h.run("Alex: market sell 10");
        // The harness sends actions as Steve, as the history test's "| Steve | BUY" line shows.
        // This purchase leaves Alex something in the mailbox, which the freeze must not block.
        h.send(MarketPayloads.Action.BUY, h.firstListing(MarketState.BrowseQuery.DEFAULT).id(), 0, 10, "");
        assertTrue(h.run("/market admin freeze").contains("The market is frozen"));
        assertTrue(h.run("Alex: market sell 10").contains("[to Alex] [Market] The market is frozen"));
        // A refresh is needed to get a sync that carries the frozen flag.
        h.send(MarketPayloads.Action.REFRESH, MarketPayloads.ZERO_UUID, 0, 0, "");
        assertTrue(h.lastSync().marketFrozen());
        assertTrue(h.run("Alex: market claim").contains("Claimed 9"));
        // After stop, a new harness on the same directory must load the frozen state from disk.
        // Running freeze again on a frozen market opens it.
        h.run("stop");
        assertTrue(new HostHarness(dir).run("/market admin inspect").contains("frozen: yes"));
        assertTrue(new HostHarness(dir).run("/market admin freeze").contains("open again"));
    }

    @Test
    void reloadAppliesTheNewLimitsAtOnce() throws Exception {
        HostHarness h = market();
        // Only the listing limit is set in the file; the reload message also reports the buy-order
        // limit, which stays as it was without that key.
        Files.writeString(dir.resolve("config/playermarket.json"), "{\"maxActiveListingsPerPlayer\": 1}");
        assertTrue(h.run("/market admin reload").contains("Config reloaded: 1 listings and 5 buy orders"));
        // The second sell uses slot 1, which holds quartz, so only the limit of one listing can
        // refuse it.
        h.run("Alex: market sell 10", "select Alex 1");
        assertTrue(h.run("Alex: market sell 10").contains("1 active listings"));
    }

    @Test
    void inspectCountsListingsOrdersMailboxesAndBans() throws Exception {
        HostHarness h = market();
        h.run("give Alex minecraft:netherite_ingot 1", "Alex: market sell 10", "select Alex 2", "Alex: market sell 5",
                "/market admin ban Alex");
        h.send(MarketPayloads.Action.CREATE_BUY_ORDER, MarketPayloads.ZERO_UUID, 5, 1, "minecraft:quartz");
        h.send(MarketPayloads.Action.BUY, h.firstListing(MarketState.BrowseQuery.DEFAULT).id(), 0, 10, "");
        assertTrue(h.run("/market admin inspect").contains(
                "Listings: 1 (0 emerald, 1 diamond), buy orders: 1, mailboxes waiting: 1, banned: 1, frozen: no"));
    }

    @Test
    void historyShowsTheLastMatchingAuditLinesOldestFirst() throws Exception {
        HostHarness h = market();
        h.run("Alex: market sell 10", "select Alex 1", "Alex: market sell 7");
        UUID id = h.firstListing(MarketState.BrowseQuery.DEFAULT).id();
        h.send(MarketPayloads.Action.BUY, id, 0, 7, "");
        String out = h.run("/market admin history quartz 5");
        // The LIST line must come before the BUY line, so lines print oldest first. Asking for 5
        // entries still yields only the 2 that match.
        assertTrue(out.contains("Last 2 entr(y/ies)") && out.indexOf("| Alex | LIST | listing=" + id) < out.indexOf("| BUY | listing=" + id), out);
        // The item query matches regardless of case, and a limit of 1 keeps only the newest line,
        // the BUY.
        out = h.run("/market admin history QUARTZ 1");
        assertTrue(out.contains("Last 1 entr(y/ies)") && out.contains("| Steve | BUY | listing=" + id) && out.contains("price=7"), out);
        assertTrue(h.run("/market admin history nothing-like-this").contains("Last 0 entr(y/ies)"));
    }

    @Test
    void removeReturnsTheListingToItsSeller() throws Exception {
        HostHarness h = market();
        // Steve is made an operator so the removal runs, and is logged, under his name.
        h.run("op Steve");
        h.run("Alex: market sell 10");
        UUID id = h.firstListing(MarketState.BrowseQuery.DEFAULT).id();
        assertTrue(h.run("Steve: market admin remove " + id).contains("[to Steve] [Market Admin] Removed listing " + id));
        // A second removal finds nothing, and text that is not a UUID is refused with its own
        // message.
        assertTrue(h.run("/market admin remove " + id).contains("No listing with id"));
        assertTrue(h.run("/market admin remove not-a-uuid").contains("Invalid UUID: not-a-uuid"));
        assertTrue(h.run("Alex: market claim").contains("1 item stack(s)"));
        // The removed listing goes back through Alex's mailbox, so all 64 obsidian return only
        // after the claim.
        assertEquals(64, h.count("Alex", "minecraft:obsidian"));
        assertTrue(h.run("/market admin history REMOVE").contains("| Steve | REMOVE | listing=" + id));
    }

    @Test
    void banRefusesTradesButNotClaimingAndUnbanLiftsIt() throws Exception {
        HostHarness h = market();
        h.run("Alex: market sell 10");
        h.send(MarketPayloads.Action.BUY, h.firstListing(MarketState.BrowseQuery.DEFAULT).id(), 0, 10, "");
        assertTrue(h.run("/market admin ban Alex").contains("Alex is banned"));
        // Unban accepts a UUID as well as an online name, and reports when the player was not
        // banned.
        assertTrue(h.run("/market admin ban Alex").contains("already banned"));
        assertTrue(h.run("select Alex 1", "Alex: market sell 10").contains("[to Alex] [Market] You are banned"));
        assertTrue(h.run("Alex: market claim").contains("Claimed 9"));
        String uuid = h.player("Alex").getUUID().toString();
        assertTrue(h.run("/market admin unban " + uuid).contains("Alex may trade"));
        assertTrue(h.run("/market admin unban Alex").contains("is not banned"));
        assertTrue(h.run("Alex: market sell 10").contains("Listed 64x Quartz"));
        assertTrue(h.run("/market admin ban Nobody").contains("Player not online & not a UUID: Nobody"));
    }

    @Test
    void purgeUserReturnsListingsAndRefundsOrders() throws Exception {
        HostHarness h = market();
        h.run("Alex: market sell 10", "select Alex 1", "Alex: market sell 5");
        // Steve's order is 5 units at 2 per unit, so purging him refunds 5 * 2 = 10 emeralds,
        // which shows up as pending in the next sync.
        h.send(MarketPayloads.Action.CREATE_BUY_ORDER, MarketPayloads.ZERO_UUID, 5, 2, "minecraft:quartz");
        assertTrue(h.run("/market admin purge-user Alex").contains("Purged Alex: 2 listing(s) returned and 0 buy order(s)"));
        assertTrue(h.run("/market admin purge-user Steve").contains("0 listing(s) returned and 1 buy order(s) refunded"));
        h.send(MarketPayloads.Action.REFRESH, MarketPayloads.ZERO_UUID, 0, 0, "");
        assertEquals(10, h.lastSync().pendingEmeralds());
        // Both of Alex's purged listings come back as 2 stacks in his mailbox.
        assertTrue(h.run("Alex: market claim").contains("2 item stack(s)"));
    }
}
