/*
 * Tests the market window as a player drives it in the example host: the key opens it, clicks and
 * typing send each action through the client networking to the server, and the window shows the
 * server's answer.
 */
package com.garvilor.playermarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvilor.playermarket.client.MarketScreen;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the market window the way Steve or Alex would. start() gives Alex 64 obsidian and Steve
 * 10 emerald blocks. open() closes any window, seats a player and presses the key. Each click,
 * typing and screen line goes through the host console. The screen line takes a picture path and
 * prints the window's texts and widgets with their positions, and the tests search that output for
 * the server's answers. Clicks are at fixed pixel positions in the window layout, so moving a
 * control means updating these coordinates.
 */
class MarketScreenTest {
    @TempDir
    Path dir;
    HostHarness h;

    /** Steve is the client; Alex sells obsidian for 40 emeralds. */
    private void start(String... lines) throws Exception {
        h = new HostHarness(dir, "join Steve", "join Alex", "give Alex minecraft:obsidian 64", "give Steve minecraft:emerald_block 10");
        h.run(lines);
    }

    /**
     * Every call reuses the same picture path, so only the text it returns is kept for the checks.
     */
    private String screen() throws Exception {
        return h.run("screen " + dir.resolve("market.png"));
    }

    /** Opens the window for the named player, closing any window open before. */
    private String open(String player) throws Exception {
        // The window is closed first because the key does nothing while the window is open, as the
        // first test shows.
        Minecraft.getInstance().gui.setScreen(null);
        h.seat(player).run("key");
        return screen();
    }

    @Test
    void keyOpensTheWindowAndAKeyWhileItIsOpenSendsNothing() throws Exception {
        start();
        assertTrue(open("Steve").contains("text No listings match."));
        assertTrue(Minecraft.getInstance().gui.screen() instanceof MarketScreen);
        // Alex's listing arrives after the window opened, and the second key press does not
        // refresh the window, so it still shows no listings.
        h.run("Alex: market sell 40", "key");
        assertTrue(screen().contains("text No listings match."));
    }

    @Test
    void browseControlsSendTheQueryAndShowTheAnswer() throws Exception {
        // Alex lists obsidian for 40, quartz for 3 and a netherite ingot for 20. The emerald view
        // finds the first two, and the click at 90,56 shows only the ingot. The search steps that
        // follow type QUARTZ, which leaves only the quartz listing.
        start("give Alex minecraft:quartz 5", "give Alex minecraft:netherite_ingot 1", "Alex: market sell 40", "select Alex 1",
                "Alex: market sell 3", "select Alex 2", "Alex: market sell 20");
        assertTrue(open("Steve").contains("text Page 1/1, 2 found"));
        String diamond = h.run("click 90 56", "screen " + dir.resolve("market.png"));
        assertTrue(diamond.contains("text Netherite Ingot x1") && diamond.contains("1 found"), diamond);
        String search = h.run("click 10 56", "click 230 76", "type QUARTZ", "click 355 76", "screen " + dir.resolve("market.png"));
        assertTrue(search.contains("text Quartz x5") && !search.contains("Obsidian"), search);
        assertTrue(h.run("click 580 56", "screen " + dir.resolve("market.png")).contains("text No listings match."));
    }

    @Test
    void buyTakesASecondClickAtTheConfirmThreshold() throws Exception {
        start("Alex: market sell 40");
        open("Steve");
        // The first click on the row's button only turns it into Confirm in the same place and
        // buys nothing.
        assertTrue(h.run("click 580 100", "screen " + dir.resolve("market.png")).contains("widget Button 'Confirm' 578,97"));
        assertEquals(0, h.count("Steve", "minecraft:obsidian"));
        assertTrue(h.run("click 580 100", "screen " + dir.resolve("market.png")).contains("text Bought 64x Obsidian for 40"));
        assertEquals(64, h.count("Steve", "minecraft:obsidian"));
    }

    @Test
    void cancelOnTheOwnListingSendsItToTheMailbox() throws Exception {
        start("give Steve minecraft:quartz 5", "select Steve 1", "Steve: market sell 5");
        // Steve's own listing shows Cancel in the place where the buy test shows Confirm, and one
        // click is enough to cancel it.
        assertTrue(open("Steve").contains("widget Button 'Cancel' 578,97"));
        assertTrue(h.run("click 580 100", "screen " + dir.resolve("market.png")).contains("text Listing cancelled"));
    }

    @Test
    void sellListsFromThePickedSlotAndAnEmptyPriceIsRefused() throws Exception {
        start("give Steve minecraft:quartz 64");
        open("Steve");
        // After a slot is picked, listing with the price field empty is refused with the server's
        // price-range message.
        String refused = h.run("click 75 35", "click 30 146", "click 370 70", "screen " + dir.resolve("market.png"));
        assertTrue(refused.contains("text Price must be between 1 and 99999."), refused);
        // With price 20 and quantity 16 filled in, part of the stack is listed, which leaves 48
        // quartz.
        String listed = h.run("click 205 70", "type 20", "click 300 70", "type 16", "click 370 70", "screen " + dir.resolve("market.png"));
        assertTrue(listed.contains("text Listed 16x Quartz for 20") && listed.contains("Your active listings: 1/8"), listed);
        assertEquals(48, h.count("Steve", "minecraft:quartz"));
    }

    @Test
    void buyOrdersArePostedFilledAndCancelledFromTheWindow() throws Exception {
        start("give Steve minecraft:emerald_block 20");
        open("Steve");
        // Steve posts an order for 100 obsidian at 2. Alex fills it with all 64 of his obsidian,
        // which leaves 36, and Steve's cancel then refunds 36 x 2 = 72.
        String posted = h.run("click 140 35", "click 205 56", "type minecraft:obsidian", "click 360 56", "type 100", "click 410 56",
                "type 2", "click 485 56", "screen " + dir.resolve("market.png"));
        assertTrue(posted.contains("text Buy order posted: 100x minecraft:obsidian") && posted.contains("text 100 left"), posted);
        open("Alex");
        String filled = h.run("click 140 35", "click 10 146", "click 580 90", "screen " + dir.resolve("market.png"));
        assertTrue(filled.contains("text Sold 64x minecraft:obsidian to Steve") && filled.contains("text 36 left"), filled);
        open("Steve");
        String cancelled = h.run("click 140 35", "click 580 90", "screen " + dir.resolve("market.png"));
        assertTrue(cancelled.contains("text Buy order cancelled; 72"), cancelled);
    }

    @Test
    void kitIsBoughtAndTheMailboxClaimed() throws Exception {
        start("give Steve minecraft:emerald_block 10", "Alex: market sell 40");
        open("Steve");
        // Steve first buys Alex's obsidian for 40 with two clicks, and the kit also takes a second
        // click to confirm.
        h.run("click 580 100", "click 580 100");
        assertTrue(h.run("click 205 35", "click 405 63", "click 405 63", "screen " + dir.resolve("market.png"))
                .contains("text Bought the Flight Kit for 54"));
        assertEquals(64, h.count("Steve", "minecraft:firework_rocket"));
        String mailbox = open("Alex") + h.run("click 270 35", "screen " + dir.resolve("market.png"));
        // Alex's mailbox holds 38, which is the 40 less 2 tax. After claiming, the Pending line is
        // gone while 38 still shows elsewhere.
        assertTrue(mailbox.contains("text Pending: \u2756 38 Emerald") && mailbox.contains("text Sold minecraft:obsidian x64"), mailbox);
        String claimed = h.run("click 10 70", "screen " + dir.resolve("market.png"));
        assertTrue(claimed.contains("text Claimed 38") && claimed.contains("\u2756 38 Emerald"), claimed);
        assertFalse(claimed.contains("Pending: \u2756 38"));
    }
}
