/*
 * The market window. It draws the server's latest SyncMarketPayload and turns the player's clicks
 * into MarketActionPayloads. A header shows the balances, the listing count, a banner while the
 * market is frozen and the last feedback message. View buttons below it switch between Browse
 * (query controls and the page's listings), Sell (inventory grid, price and quantity), Buy Orders,
 * Kits and Mailbox. applySync swaps in new data but keeps the open view, the query, the picked
 * inventory slot and every text box: the boxes are created once and added again on each init.
 * An emerald purchase at or above the confirm threshold needs a second click on its button.
 */
package com.garvilor.playermarket.client;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.garvilor.playermarket.MarketEconomy;
import com.garvilor.playermarket.MarketEconomy.Currency;
import com.garvilor.playermarket.MarketEconomy.PresetKit;
import com.garvilor.playermarket.MarketPayloads;
import com.garvilor.playermarket.MarketPayloads.Action;
import com.garvilor.playermarket.MarketPayloads.BuyOrderDTO;
import com.garvilor.playermarket.MarketPayloads.ListingDTO;
import com.garvilor.playermarket.MarketPayloads.ReceiptDTO;
import com.garvilor.playermarket.MarketState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The fields after data hold the client's own view and query state and outlive every
 * rebuildWidgets call, because init only reads them. The listings, orders and page numbers come
 * only from data, so a click changes those only when the next sync arrives.
 */
public class MarketScreen extends Screen {
    private enum View { BROWSE, SELL, ORDERS, KITS, MAILBOX }

    /**
     * SORTS and SORT_LABELS share indexes: sort cycles 0, 1, 2, 0 on each click, and SORTS[sort]
     * is the token sent in the refresh query.
     */
    private static final String[] SORTS = {"UNIT_ASC", "PRICE_ASC", "PRICE_DESC"};
    private static final String[] SORT_LABELS = {"Sort: unit price", "Sort: price \u2191", "Sort: price \u2193"};
    // Indexed by MarketPayloads.RECEIPT_SOLD, _BOUGHT, _ORDER_SOLD and _ORDER_RECEIVED.
    private static final String[] RECEIPT_KINDS = {"Sold", "Bought", "Order filled", "Order received"};
    /**
     * Paired with RECEIPT_KINDS by index, this gives the word before the counterparty, so kind 1
     * reads "Bought ... from" and kind 0 reads "Sold ... to".
     */
    private static final String[] RECEIPT_WITH = {"to", "from", "to", "from"};
    /**
     * ROWS is both the number of rows shown and the scroll window size. Sixteen rows of 16 pixels
     * span 256 pixels below LISTING_TOP in Browse, or below ORDER_TOP in Buy Orders.
     */
    private static final int ROWS = 16, ROW_H = 16, LISTING_TOP = 96, ORDER_TOP = 86;
    /**
     * Inventory cells are 20 pixels apart starting at (8, 84), and kit rows are 30 pixels apart
     * starting at y 56.
     */
    private static final int GRID_X = 8, GRID_Y = 84, CELL = 20, KIT_Y = 56, KIT_STEP = 30;
    private static final int WHITE = 0xFFFFFF, LIGHT = 0xCCCCCC, GREY = 0x909090;

    private MarketPayloads.SyncMarketPayload data;
    private View view = View.BROWSE;
    private Currency tab = Currency.EMERALD;
    private MarketEconomy.Category category = MarketEconomy.Category.ALL;
    /**
     * Index into SORTS, from 0 to 2.
     */
    private int sort;
    private boolean onlyMine;
    private boolean onlyAffordable;
    /**
     * Main inventory slot 0 to 35 chosen in the grid, or -1 for none. It gates the List and Fill
     * buttons and is kept across view switches and syncs.
     */
    private int picked = -1;
    /**
     * Index of the first visible row of the current list. It is reset to 0 by view switches and by
     * refresh, and clamped by scrollButtons.
     */
    private int scroll;
    // The purchase armed by a first click, keyed with its price so a changed price asks again.
    private String confirmKey;

    /**
     * The boxes are built once with the screen, so their text survives rebuildWidgets, and each
     * init adds only the ones its view needs. The last argument is the maximum length: nine
     * characters for a price means any digits typed still fit in an int.
     */
    private final EditBox itemFilterBox = box(102, 72, 120, "item id", 128);
    private final EditBox searchBox = box(226, 72, 120, "search", 64);
    private final EditBox priceBox = box(200, 66, 90, "total price", 9);
    private final EditBox quantityBox = box(294, 66, 70, "qty (all)", 6);
    private final EditBox orderItemBox = box(200, 52, 150, "item id", 128);
    private final EditBox orderCountBox = box(354, 52, 50, "count", 6);
    private final EditBox orderPriceBox = box(408, 52, 70, "price/unit", 9);

    public MarketScreen(MarketPayloads.SyncMarketPayload payload) {
        super(Component.literal("Player Market"));
        this.data = payload;
    }

    /**
     * Swapping data and rebuilding re-runs init, which lays out row buttons for the new lists and
     * adds the same EditBox objects again, so typed text stays.
     */
    public void applySync(MarketPayloads.SyncMarketPayload payload) {
        data = payload;
        rebuildWidgets();
    }

    /**
     * Takes the font from Minecraft.getInstance() because these boxes are built in field
     * initializers, before the screen's own font field is set. The hint text is also passed as the
     * box's message.
     */
    private static EditBox box(int x, int y, int width, String hint, int maxLength) {
        EditBox box = new EditBox(Minecraft.getInstance().font, x, y, width, 16, Component.literal(hint));
        box.setHint(Component.literal(hint));
        box.setMaxLength(maxLength);
        return box;
    }

    // ---- widgets ----

    @Override
    protected void init() {
        // Falls back to Browse when a sync has turned off the feature behind the open view, so a
        // view is never shown without its button. && binds tighter than ||, so each view is paired
        // with its own flag.
        if (view == View.ORDERS && !data.buyOrdersEnabled() || view == View.KITS && !data.kitsEnabled()) view = View.BROWSE;
        // View buttons keep fixed x positions 64 pixels apart, so a disabled feature leaves a gap
        // rather than shifting the buttons after it.
        viewButton(View.BROWSE, "Browse", 8);
        viewButton(View.SELL, "Sell", 72);
        if (data.buyOrdersEnabled()) viewButton(View.ORDERS, "Buy Orders", 136);
        if (data.kitsEnabled()) viewButton(View.KITS, "Kits", 200);
        viewButton(View.MAILBOX, "Mailbox", 264);
        switch (view) {
            case BROWSE -> initBrowse();
            case SELL -> initSell();
            case ORDERS -> initOrders();
            case KITS -> initKits();
            // Mailbox has only this button; everything else in that view is drawn by
            // renderMailbox.
            case MAILBOX -> button("Claim all", 8, 66, 70, 16, () -> send(Action.CLAIM_ALL, null, 0, 0, ""));
        }
    }

    private void initBrowse() {
        tabButtons();
        int x = 160;
        // Category buttons are sized to their labels plus 10 pixels and placed left to right from
        // x 160 with 2-pixel gaps. The current category's button is inactive.
        for (MarketEconomy.Category c : MarketEconomy.Category.values()) {
            int w = font.width(c.label) + 10;
            button(c.label, x, 52, w, 16, () -> { category = c; refresh(0); }).active = category != c;
            x += w + 2;
        }
        // Every query change asks for page 0, since the current page number may not exist under
        // the new query.
        button(SORT_LABELS[sort], 470, 52, 100, 16, () -> { sort = (sort + 1) % SORTS.length; refresh(0); });
        button(check(onlyMine) + " Mine", 574, 52, 58, 16, () -> { onlyMine = !onlyMine; refresh(0); });
        button(check(onlyAffordable) + " Affordable", 8, 72, 90, 16, () -> { onlyAffordable = !onlyAffordable; refresh(0); });
        addRenderableWidget(itemFilterBox);
        addRenderableWidget(searchBox);
        button("Search", 350, 72, 50, 16, () -> refresh(0));
        // The paging buttons go inactive at the ends: on page 0 of 3 only ">" works, because 0 + 1
        // < 3, and on page 2 of 3 only "<" works.
        button("<", 590, 72, 20, 16, () -> refresh(data.page() - 1)).active = data.page() > 0;
        button(">", 612, 72, 20, 16, () -> refresh(data.page() + 1)).active = data.page() + 1 < data.totalPages();

        UUID me = minecraft.player.getUUID();
        List<ListingDTO> listings = data.listings();
        // Buttons are built only for the visible slice, first to first + 15. Each one sits 1 pixel
        // below its renderBrowse row, so the 14-pixel button fits inside the 16-pixel row.
        int first = scrollButtons(listings.size(), LISTING_TOP);
        for (int i = first; i < Math.min(listings.size(), first + ROWS); i++) {
            ListingDTO l = listings.get(i);
            int y = LISTING_TOP + (i - first) * ROW_H + 1;
            if (l.sellerId().equals(me)) {
                button("Cancel", 578, y, 42, 14, () -> send(Action.CANCEL, l.id(), 0, 0, ""));
            } else {
                // Diamond listings never ask for confirmation, whatever their price. The price
                // sent with BUY is the one on this row.
                boolean confirm = l.currency() == Currency.EMERALD && l.price() >= data.confirmEmeraldThreshold();
                purchaseButton(578, y, "L" + l.id() + ":" + l.price(), confirm, () -> send(Action.BUY, l.id(), 0, l.price(), ""));
            }
        }
    }

    private void initSell() {
        inventoryGrid();
        addRenderableWidget(priceBox);
        addRenderableWidget(quantityBox);
        // The quantity goes unparsed as text in the aux field, while the total price is parsed by
        // number. The button stays inactive until a slot is picked.
        button("List", 368, 66, 50, 16,
                () -> send(Action.SELL_SLOT, null, picked, number(priceBox), quantityBox.getValue())).active = picked >= 0;
    }

    private void initOrders() {
        tabButtons();
        inventoryGrid();
        addRenderableWidget(orderItemBox);
        addRenderableWidget(orderCountBox);
        addRenderableWidget(orderPriceBox);
        // Post carries the count in the slot field, the per-unit price in the price field and the
        // trimmed item id as aux.
        button("Post", 482, 52, 50, 16, () -> send(Action.CREATE_BUY_ORDER, null, number(orderCountBox),
                number(orderPriceBox), orderItemBox.getValue().trim()));

        UUID me = minecraft.player.getUUID();
        List<BuyOrderDTO> orders = data.buyOrders();
        int first = scrollButtons(orders.size(), ORDER_TOP);
        for (int i = first; i < Math.min(orders.size(), first + ROWS); i++) {
            BuyOrderDTO o = orders.get(i);
            int y = ORDER_TOP + (i - first) * ROW_H + 1;
            if (o.buyerId().equals(me)) {
                button("Cancel", 578, y, 42, 14, () -> send(Action.CANCEL_BUY_ORDER, o.id(), 0, 0, ""));
            } else {
                // Fill sends the order id, the picked slot and the order's own unit price.
                button("Fill", 578, y, 42, 14,
                        () -> send(Action.FILL_BUY_ORDER, o.id(), picked, o.pricePerUnit(), "")).active = picked >= 0;
            }
        }
    }

    private void initKits() {
        for (int i = 0; i < MarketEconomy.PRESET_KITS.size(); i++) {
            PresetKit kit = MarketEconomy.PRESET_KITS.get(i);
            // The price is worked out on the client from the synced dynamic prices with the same
            // kitPrice call as renderKits, so the price sent matches the price drawn.
            int price = MarketState.kitPrice(kit, data.dynamicPrices());
            purchaseButton(400, KIT_Y + i * KIT_STEP + 4, "K" + kit.id() + ":" + price,
                    price >= data.confirmEmeraldThreshold(), () -> send(Action.BUY_KIT, null, 0, price, kit.id()));
        }
    }

    private void viewButton(View v, String label, int x) {
        // Switching views clears scroll and any armed purchase, so a "Confirm" never carries over
        // into another view.
        button(label, x, 30, 62, 16, () -> {
            view = v;
            scroll = 0;
            confirmKey = null;
            rebuildWidgets();
        }).active = view != v;
    }

    private void tabButtons() {
        for (Currency c : Currency.values()) {
            // One button per currency at x 8 + 74 * ordinal. A tab change re-queries from page 0.
            button(c.symbol + " " + c.label, 8 + c.ordinal() * 74, 52, 72, 16, () -> { tab = c; refresh(0); }).active = tab != c;
        }
    }

    private void inventoryGrid() {
        // Slots 0 to 35 are the main inventory. Each cell button is 19 pixels wide, leaving a
        // 1-pixel gap. Picking a slot rebuilds the widgets so the List and Fill buttons pick up
        // the new slot.
        for (int slot = 0; slot < 36; slot++) {
            int s = slot;
            button("", cellX(slot), cellY(slot), CELL - 1, CELL - 1, () -> { picked = s; rebuildWidgets(); }).active = slot != picked;
        }
    }

    // The first click arms the button (label "Confirm") and sends nothing; the second sends.
    private void purchaseButton(int x, int y, String key, boolean needsConfirm, Runnable purchase) {
        // armed is read once when the button is built; arming calls rebuildWidgets so the new
        // label shows. A purchase that needs no confirmation runs on the first click.
        boolean armed = key.equals(confirmKey);
        button(armed ? "Confirm" : "Buy", x, y, 42, 14, () -> {
            if (needsConfirm && !armed) {
                confirmKey = key;
                rebuildWidgets();
            } else {
                purchase.run();
            }
        });
    }

    // Clamps the client-side scroll into the list and adds up/down buttons when it overflows.
    private int scrollButtons(int size, int top) {
        // Clamps scroll to 0 through size - 16. With 10 rows, size - ROWS is -6 and the outer max
        // gives 0; with 40 rows a scroll of 30 becomes 24.
        scroll = Math.max(0, Math.min(scroll, size - ROWS));
        if (size > ROWS) {
            // Each arrow moves half a window, 8 rows. The next rebuild clamps the result, so
            // scrolling down from 20 in a 40-row list lands on 24, not 28.
            button("\u25B2", 622, top, 14, 14, () -> { scroll -= ROWS / 2; rebuildWidgets(); }).active = scroll > 0;
            button("\u25BC", 622, top + ROWS * ROW_H - 14, 14, 14, () -> { scroll += ROWS / 2; rebuildWidgets(); }).active = scroll < size - ROWS;
        }
        return scroll;
    }

    /**
     * Returns the added button so callers can set active on it right away.
     */
    private Button button(String label, int x, int y, int w, int h, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(label), b -> action.run()).bounds(x, y, w, h).build());
    }

    // ---- sending ----

    private void send(Action action, UUID target, int slot, int price, String aux) {
        // Every send disarms the pending confirmation, so the next expensive purchase needs two
        // clicks again. A missing target is sent as ZERO_UUID.
        confirmKey = null;
        ClientPlayNetworking.send(new MarketPayloads.MarketActionPayload(action, target == null ? MarketPayloads.ZERO_UUID : target, slot, price, aux));
    }

    private void refresh(int page) {
        scroll = 0;
        // The query travels in aux as seven "|"-joined fields: currency, category, sort, mine
        // flag, affordable flag, item filter and search. The defaults with empty boxes give
        // "EMERALD|ALL|UNIT_ASC|0|0||". The page rides in the slot field and is never below 0.
        send(Action.REFRESH, null, Math.max(0, page), 0, String.join("|", tab.name(), category.name(), SORTS[sort],
                onlyMine ? "1" : "0", onlyAffordable ? "1" : "0", queryText(itemFilterBox), queryText(searchBox)));
        // A throttled request gets no sync back, so show the changed controls now anyway.
        rebuildWidgets();
    }

    // '|' separates the query fields, so it cannot appear inside one.
    private static String queryText(EditBox box) {
        return box.getValue().replace('|', ' ').trim();
    }

    // Empty or non-numeric text is sent as 0 for the server to refuse.
    private static int number(EditBox box) {
        try {
            // A leading minus still parses, so "-5" is sent as -5.
            return Integer.parseInt(box.getValue().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- drawing ----

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop and header bar are filled before super.render draws the widgets, and the
        // text is drawn after, so labels appear on top of them.
        g.fill(0, 0, width, height, 0xF0181820);
        g.fill(0, 0, width, 28, 0xFF26263A);
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title.getString(), 8, 6, WHITE);
        if (data.marketFrozen()) {
            g.fill(96, 4, 284, 16, 0xFF8B1A1A);
            g.drawString(font, "MARKET FROZEN - trading paused", 100, 6, WHITE);
        }
        String balances = Currency.EMERALD.symbol + " " + data.playerEmeralds() + " Emerald  " + Currency.DIAMOND.symbol + " "
                + data.playerDiamonds() + " Diamond  Listings " + data.activePlayerListings() + "/" + data.maxPlayerListings();
        // Right-aligned: it starts at the width minus an 8-pixel margin minus the text's own
        // width.
        g.drawString(font, balances, width - 8 - font.width(balances), 6, WHITE);
        String feedback = data.feedbackMessage();
        if (feedback != null && !feedback.isEmpty()) {
            g.drawString(font, cut(feedback, 104), 8, 17, data.feedbackSuccess() ? 0x55FF55 : 0xFF5555);
        }
        switch (view) {
            case BROWSE -> renderBrowse(g);
            case SELL -> renderSell(g);
            case ORDERS -> renderOrders(g);
            case KITS -> renderKits(g);
            case MAILBOX -> renderMailbox(g);
        }
    }

    private void renderBrowse(GuiGraphics g) {
        g.drawString(font, "Page " + (data.page() + 1) + "/" + data.totalPages() + ", " + data.totalMatching() + " found", 406, 76, LIGHT);
        List<ListingDTO> listings = data.listings();
        if (listings.isEmpty()) g.drawString(font, "No listings match.", 8, LISTING_TOP + 4, GREY);
        // This uses the same scroll value that initBrowse has already clamped, so each drawn row
        // lines up with its Buy or Cancel button.
        for (int i = scroll; i < Math.min(listings.size(), scroll + ROWS); i++) {
            ListingDTO l = listings.get(i);
            ItemStack item = l.item();
            int y = LISTING_TOP + (i - scroll) * ROW_H, ty = y + 4;
            // Only a shulker box with contents shows its total units; an empty box or any other
            // item shows its stack count.
            boolean filledBox = MarketEconomy.isShulkerBox(item) && !MarketEconomy.getContainerItems(item).isEmpty();
            String amount = filledBox ? MarketEconomy.totalUnits(item) + " units" : "x" + item.getCount();
            String key = MarketEconomy.effectiveItemKey(item);
            // The lowest and market prices share the same effective item key. Either may be
            // absent, and is then not drawn.
            Double lowest = data.lowestBinPrices().get(key);
            Double market = data.dynamicPrices().get(key);
            g.renderItem(item, 8, y);
            g.drawString(font, cut(item.getHoverName().getString(), 16) + " " + amount, 28, ty, WHITE);
            g.drawString(font, cut(l.sellerName(), 12), 194, ty, LIGHT);
            g.drawString(font, l.currency().symbol + " " + l.price(), 270, ty, l.currency().accentColor);
            g.drawString(font, "ref " + l.refPrice(), 316, ty, GREY);
            if (lowest != null) g.drawString(font, "low " + decimal(lowest), 374, ty, GREY);
            if (market != null) g.drawString(font, "market " + decimal(market), 444, ty, GREY);
            g.drawString(font, timeLeft(l.expiresAtMs()), 532, ty, LIGHT);
        }
    }

    private void renderSell(GuiGraphics g) {
        renderInventory(g);
        g.drawString(font, "Total price and quantity (empty = whole stack)", 200, 54, LIGHT);
        g.drawString(font, "Your active listings: " + data.activePlayerListings() + "/" + data.maxPlayerListings(), 200, 90, LIGHT);
    }

    private void renderOrders(GuiGraphics g) {
        renderInventory(g);
        g.drawString(font, tab.label + " buy orders (Fill delivers from the picked slot)", 200, 74, LIGHT);
        List<BuyOrderDTO> orders = data.buyOrders();
        if (orders.isEmpty()) g.drawString(font, "No buy orders.", 200, ORDER_TOP + 4, GREY);
        for (int i = scroll; i < Math.min(orders.size(), scroll + ROWS); i++) {
            BuyOrderDTO o = orders.get(i);
            int ty = ORDER_TOP + (i - scroll) * ROW_H + 4;
            g.drawString(font, cut(o.itemId(), 27), 200, ty, WHITE);
            g.drawString(font, o.remainingCount() + " left", 366, ty, LIGHT);
            g.drawString(font, o.currency().symbol + " " + o.pricePerUnit() + "/u", 424, ty, o.currency().accentColor);
            g.drawString(font, cut(o.buyerName(), 8), 482, ty, LIGHT);
            g.drawString(font, timeLeft(o.expiresAtMs()), 534, ty, LIGHT);
        }
    }

    private void renderKits(GuiGraphics g) {
        for (int i = 0; i < MarketEconomy.PRESET_KITS.size(); i++) {
            PresetKit kit = MarketEconomy.PRESET_KITS.get(i);
            int y = KIT_Y + i * KIT_STEP;
            Item icon = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(kit.iconItemId()));
            if (icon != null) g.renderItem(new ItemStack(icon), 8, y + 3);
            g.drawString(font, kit.title(), 30, y + 1, WHITE);
            g.drawString(font, kit.subtitle(), 30, y + 12, GREY);
            g.drawString(font, Currency.EMERALD.symbol + " " + MarketState.kitPrice(kit, data.dynamicPrices()), 330, y + 7,
                    Currency.EMERALD.accentColor);
        }
    }

    private void renderMailbox(GuiGraphics g) {
        g.drawString(font, "Pending: " + Currency.EMERALD.symbol + " " + data.pendingEmeralds() + " Emerald  "
                + Currency.DIAMOND.symbol + " " + data.pendingDiamonds() + " Diamond  " + data.pendingItemsCount() + " items", 8, 54, WHITE);
        List<ItemStack> preview = data.mailboxPreview();
        for (int i = 0; i < preview.size(); i++) renderStack(g, preview.get(i), 8 + i * CELL, 88);
        g.drawString(font, "Recent receipts", 8, 112, LIGHT);
        List<ReceiptDTO> receipts = data.recentReceipts();
        if (receipts.isEmpty()) g.drawString(font, "No receipts yet.", 8, 124, GREY);
        for (int i = 0; i < receipts.size(); i++) {
            ReceiptDTO r = receipts.get(i);
            int kind = r.kind();
            // A kind outside the table prints "Receipt" and drops the preposition instead of
            // indexing past the arrays.
            boolean known = kind >= 0 && kind < RECEIPT_KINDS.length;
            String line = (known ? RECEIPT_KINDS[kind] : "Receipt") + " " + r.itemId() + " x" + r.quantity() + "  "
                    + r.currency().symbol + " " + r.netAmount() + "  " + (known ? RECEIPT_WITH[kind] + " " : "")
                    + r.counterparty() + "  " + duration(data.serverNowMs() - r.timestampMs()) + " ago";
            g.drawString(font, line, 8, 124 + i * 12, WHITE);
        }
    }

    // The 9x4 grid for Sell and Buy Orders: items over the slot buttons, the picked slot underlined.
    private void renderInventory(GuiGraphics g) {
        g.drawString(font, "Your inventory (pick a slot)", GRID_X, 72, LIGHT);
        Inventory inventory = minecraft.player.getInventory();
        for (int slot = 0; slot < 36; slot++) renderStack(g, inventory.getItem(slot), cellX(slot) + 2, cellY(slot) + 2);
        if (picked < 0) {
            g.drawString(font, "No slot picked", GRID_X, 170, GREY);
            return;
        }
        // Underlines the picked cell with a 2-pixel bar across the bottom of its 19-pixel button.
        g.fill(cellX(picked), cellY(picked) + CELL - 3, cellX(picked) + CELL - 1, cellY(picked) + CELL - 1, 0xFFFFFF55);
        ItemStack stack = inventory.getItem(picked);
        String name = stack.isEmpty() ? "empty" : cut(stack.getHoverName().getString(), 14) + " x" + stack.getCount();
        g.drawString(font, "Slot " + picked + ": " + name, GRID_X, 170, WHITE);
        // A market price is looked up only for a non-empty stack, and drawn only when one exists.
        Double market = stack.isEmpty() ? null : data.dynamicPrices().get(MarketEconomy.effectiveItemKey(stack));
        if (market != null) g.drawString(font, "market " + decimal(market), GRID_X, 182, GREY);
    }

    private void renderStack(GuiGraphics g, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        g.renderItem(stack, x, y);
        if (stack.getCount() > 1) {
            String count = String.valueOf(stack.getCount());
            // The count is right-aligned so it ends at x + 17, near the item's bottom-right
            // corner.
            g.drawString(font, count, x + 17 - font.width(count), y + 9, WHITE);
        }
    }

    // Hotbar (slots 0-8) on the bottom row, as in the game's own inventory.
    private static int cellX(int slot) {
        return GRID_X + slot % 9 * CELL;
    }

    private static int cellY(int slot) {
        // Slots 0 to 8 go to row 3, and slots 9 to 35 to rows 0 to 2. For example, slot 20 lands
        // at x 8 + 2 * 20 = 48 and y 84 + 1 * 20 = 104.
        return GRID_Y + (slot < 9 ? 3 : slot / 9 - 1) * CELL;
    }

    // ---- text ----

    private String timeLeft(long expiresAtMs) {
        long left = expiresAtMs - data.serverNowMs();
        // Zero or negative time left shows "expired" rather than "0m".
        return left <= 0 ? "expired" : duration(left);
    }

    private static String duration(long ms) {
        // Negative spans count as 0, and minutes are floored. For example, 90,061,000 ms is 1501
        // minutes, 25 hours and 1 day, shown as "1d 1h"; anything under a minute shows "0m".
        long minutes = Math.max(0, ms) / 60_000, hours = minutes / 60, days = hours / 24;
        if (days > 0) return days + "d " + hours % 24 + "h";
        return hours > 0 ? hours + "h " + minutes % 60 + "m" : minutes + "m";
    }

    private static String check(boolean on) {
        return on ? "[x]" : "[ ]";
    }

    private static String decimal(double value) {
        // Locale.ROOT keeps "." as the decimal separator whatever the player's locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String cut(String text, int max) {
        // Keeps max - 1 characters plus an ellipsis, so the result is at most max characters long:
        // cut("abcdef", 4) gives "abc…".
        return text.length() > max ? text.substring(0, max - 1) + "\u2026" : text;
    }
}
