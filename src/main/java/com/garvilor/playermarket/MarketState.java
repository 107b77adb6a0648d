/*
 * Holds the player market's server-side state and runs every operation the mod calls on it:
 * listing from a slot, buying, cancelling, claiming the mailbox, buy orders and kits, each behind
 * the frozen, ban and creative gates. It answers a player's browse query with a SyncMarketPayload,
 * sweeps expired listings and buy orders on ticks, keeps the 7-day sales history behind the
 * dynamic prices, runs the admin commands and appends every trade and admin action to an audit
 * log. The whole state is saved as JSON in the world folder, items as their STREAM_CODEC bytes,
 * and loaded when the server starts.
 */
package com.garvilor.playermarket;

import com.garvilor.playermarket.MarketEconomy.Category;
import com.garvilor.playermarket.MarketEconomy.Currency;
import com.garvilor.playermarket.MarketPayloads.BuyOrderDTO;
import com.garvilor.playermarket.MarketPayloads.ListingDTO;
import com.garvilor.playermarket.MarketPayloads.ReceiptDTO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Every field is static, so one shared market serves the whole server. Until load runs, auditFile
 * is null and audit writes nothing. Each method that changes data sets dirty, and saveIfDirty
 * later writes the whole state at once.
 */
public final class MarketState {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. tick uses it to prune old sales and dynamicPrices
     * uses it to ignore them, so both share the same window.
     */
    private static final long WEEK_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final String STATE_FILE = "playermarket.json";
    private static final String AUDIT_FILE = "playermarket-audit.log";

    /**
     * success tells the caller whether the action took place, and message is the text reported
     * back, for example as the message of the next sendSync.
     */
    public record ActionResult(boolean success, String message) {
        static ActionResult ok(String message) {
            return new ActionResult(true, message);
        }

        static ActionResult fail(String message) {
            return new ActionResult(false, message);
        }
    }

    /**
     * One player's browse filter, parsed from tab|category|sort|onlyMine|onlyAffordable|itemId|search.
     * Missing or unknown fields take the defaults of DEFAULT; the page is clamped when listings are
     * paged.
     */
    public record BrowseQuery(String tab, Category category, String sort, boolean onlyMine, boolean onlyAffordable,
            String itemId, String search, int page) {
        /**
         * Split on '|' this gives seven fields: tab EMERALD, category ALL, sort UNIT_ASC, both
         * flags off, and an empty item id and search.
         */
        public static final String DEFAULT = "EMERALD|ALL|UNIT_ASC|0|0||";
        /**
         * Only these sort names are accepted; any other value, including an empty one, falls back
         * to UNIT_ASC in parse.
         */
        private static final List<String> SORTS = List.of("UNIT_ASC", "PRICE_ASC", "PRICE_DESC");

        public static BrowseQuery parse(String raw, int page) {
            // The limit of -1 keeps trailing empty fields, and field() returns "" past the end, so
            // short strings still parse. For example "DIAMOND||PRICE_DESC|1" gives tab DIAMOND,
            // category ALL because the empty name matches none, sort PRICE_DESC, onlyMine true,
            // onlyAffordable false, and empty item id and search. A negative page becomes 0.
            String[] f = (raw == null ? "" : raw).split("\\|", -1);
            // The category must equal an enum name exactly after trimming, case included. "tools"
            // or an unknown name yields ALL.
            Category category = Arrays.stream(Category.values()).filter(c -> c.name().equals(field(f, 1)))
                    .findFirst().orElse(Category.ALL);
            // Any tab other than exactly "DIAMOND" becomes "EMERALD", so Currency.valueOf in
            // sendSync always receives one of those two names.
            return new BrowseQuery("DIAMOND".equals(field(f, 0)) ? "DIAMOND" : "EMERALD", category,
                    SORTS.contains(field(f, 2)) ? field(f, 2) : "UNIT_ASC", "1".equals(field(f, 3)),
                    "1".equals(field(f, 4)), field(f, 5), field(f, 6), Math.max(0, page));
        }

        private static String field(String[] fields, int i) {
            // Each field is trimmed, so " 1 " still counts as true for the flags and spaces never
            // reach the item id or search.
            return i < fields.length ? fields[i].trim() : "";
        }
    }

    /**
     * A listing owns its item stack while it is active; price is the total for the whole stack,
     * not per unit. refPrice is the valuation's reference price taken at listing time and is only
     * passed on to clients.
     */
    private static final class Listing {
        UUID id;
        UUID sellerId;
        String sellerName;
        Currency currency;
        Category category;
        int price;
        int refPrice;
        long createdAtMs;
        long expiresAtMs;
        boolean returnsEmptyBox;
        ItemStack item;
    }

    /**
     * The escrow taken at creation is count × pricePerUnit. fillBuyOrder lowers remaining and
     * refund pays back remaining × pricePerUnit, so the escrow still held always equals that
     * product.
     */
    private static final class BuyOrder {
        UUID id;
        UUID buyerId;
        String buyerName;
        String itemId;
        Currency currency;
        int remaining;
        int pricePerUnit;
        long expiresAtMs;
    }

    /**
     * Holds currency and item stacks owed to a player until claimAll moves them into the
     * inventory; sales proceeds, refunds and overflow from give all land here.
     */
    private static final class Mailbox {
        int emeralds;
        int diamonds;
        List<ItemStack> items = new ArrayList<>();

        /**
         * A mailbox counts as empty only when both balances are zero and no stacks wait;
         * onPlayerJoin and claimAll use this to decide whether there is anything to report.
         */
        boolean isEmpty() {
            return emeralds == 0 && diamonds == 0 && items.isEmpty();
        }
    }

    /**
     * One completed trade, recorded as the per-unit price under the item key; dynamicPrices takes
     * the 7-day median of these.
     */
    private record Sale(String itemKey, double unitPrice, long timeMs) {}

    /** Everything that is saved: gson writes and reads this class as it stands. */
    private static final class Data {
        /**
         * Listings are keyed by their own id, so lookups by the client's id are direct; buy orders
         * are kept the same way.
         */
        Map<UUID, Listing> listings = new LinkedHashMap<>();
        Map<UUID, BuyOrder> buyOrders = new LinkedHashMap<>();
        Map<UUID, Mailbox> mailboxes = new HashMap<>();
        /**
         * Receipts are stored per player with the newest first and capped by receipt(); the whole
         * list is sent on each sync.
         */
        Map<UUID, List<ReceiptDTO>> receipts = new HashMap<>();
        List<Sale> sales = new ArrayList<>();
        Map<UUID, String> names = new HashMap<>();
        /**
         * The value is the name shown when the ban was set; only the presence of the key is
         * checked by gate.
         */
        Map<UUID, String> banned = new HashMap<>();
        boolean frozen;
    }

    /**
     * load replaces this object wholesale, so code must not keep references to the old data across
     * a load.
     */
    private static Data data = new Data();
    /**
     * Set by every mutation and cleared only after a successful save, so a failed write is retried
     * by the next saveIfDirty.
     */
    private static boolean dirty;
    private static Path auditFile;
    /** Browse queries live only while their player is online; they are not saved. */
    private static final Map<UUID, BrowseQuery> QUERIES = new HashMap<>();

    /**
     * Only static methods are used; instances are never created.
     */
    private MarketState() {}

    // ── Lifecycle ───────────────────────────────────────────────────

    public static void load(MinecraftServer server) {
        // The item invariants are checked before anything is read. The fresh Data, the cleared
        // queries and the reset flag mean a reload never mixes with state from a previous world.
        MarketEconomy.verifyRuntimeItemInvariants(server.registryAccess());
        Path dir = server.getWorldPath(LevelResource.ROOT);
        auditFile = dir.resolve(AUDIT_FILE);
        data = new Data();
        QUERIES.clear();
        dirty = false;
        Path file = dir.resolve(STATE_FILE);
        if (Files.exists(file)) {
            // If reading or parsing throws, the assignment never happens and the empty Data
            // created above stays in place; the error is logged and loading carries on.
            try {
                data = gson(server.registryAccess()).fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            } catch (Exception e) {
                PlayerMarketMod.LOGGER.error("Could not load the market state from {}", file, e);
            }
        }
        PlayerMarketMod.LOGGER.info("Market loaded: {} listings, {} buy orders.", data.listings.size(), data.buyOrders.size());
    }

    public static void save(MinecraftServer server) {
        Path dir = server.getWorldPath(LevelResource.ROOT);
        try {
            Files.createDirectories(dir);
            // The whole state is rewritten each time, not appended. Items go through the gson
            // adapter below, which needs the server's registry access.
            Files.writeString(dir.resolve(STATE_FILE), gson(server.registryAccess()).toJson(data), StandardCharsets.UTF_8);
            dirty = false;
        } catch (IOException e) {
            PlayerMarketMod.LOGGER.error("Could not save the market state", e);
        }
    }

    public static void saveIfDirty(MinecraftServer server) {
        // Saves only when a mutation has happened since the last successful save.
        if (dirty) save(server);
    }

    /** Returns expired listings and buy orders to their owners and drops sales older than 7 days. */
    public static void tick(MinecraftServer server) {
        // One timestamp is used for the whole sweep, so listings, orders and sales are judged
        // against the same instant.
        long now = System.currentTimeMillis();
        for (Iterator<Listing> it = data.listings.values().iterator(); it.hasNext(); ) {
            Listing l = it.next();
            // An expiry equal to now already counts as expired. Removing through the iterator is
            // what allows the map to shrink while it is being walked.
            if (l.expiresAtMs <= now) {
                it.remove();
                // The stack goes to the seller's mailbox, not the inventory, so this works while
                // the seller is offline.
                returnToSeller(l);
                dirty = true;
            }
        }
        for (Iterator<BuyOrder> it = data.buyOrders.values().iterator(); it.hasNext(); ) {
            BuyOrder o = it.next();
            if (o.expiresAtMs <= now) {
                it.remove();
                // Buy orders expire the same way, and their remaining escrow is credited back to
                // the buyer's mailbox.
                refund(o);
                dirty = true;
            }
        }
        // A sale is dropped once it is strictly older than a week; a sale exactly WEEK_MS old
        // survives this tick and still counts in dynamicPrices.
        if (data.sales.removeIf(s -> now - s.timeMs() > WEEK_MS)) dirty = true;
    }

    public static void onPlayerJoin(ServerPlayer player) {
        // The last seen name is kept for every player; admin ban and purge show it in preference
        // to the name they are given.
        data.names.put(player.getUUID(), player.getName().getString());
        dirty = true;
        Mailbox m = data.mailboxes.get(player.getUUID());
        // The message is only a notice; nothing moves until the player runs claim.
        if (m != null && !m.isEmpty()) {
            player.sendSystemMessage(Component.literal("[Market] Your mailbox holds " + m.emeralds + " " + Currency.EMERALD.symbol
                    + ", " + m.diamonds + " " + Currency.DIAMOND.symbol + " and " + m.items.size()
                    + " item stack(s). Use /market claim to collect them."));
        }
    }

    public static void onPlayerDisconnect(ServerPlayer player, MinecraftServer server) {
        // The browse filter is dropped, so after rejoining the player starts from
        // BrowseQuery.DEFAULT.
        QUERIES.remove(player.getUUID());
    }

    // ── Browse and sync ─────────────────────────────────────────────

    public static void updatePlayerQuery(ServerPlayer player, String aux, int page) {
        // aux is the pipe-separated filter string; parse tolerates a null or malformed string and
        // clamps a negative page.
        QUERIES.put(player.getUUID(), BrowseQuery.parse(aux, page));
    }

    /**
     * Builds one full snapshot for the player's current filter and sends it. message, success and
     * openScreen are passed through unchanged so the client can show the last action's result.
     */
    public static void sendSync(ServerPlayer player, String message, boolean success, boolean openScreen) {
        UUID me = player.getUUID();
        // Players without a stored query get the default filter; this does not store it.
        BrowseQuery q = QUERIES.getOrDefault(me, BrowseQuery.parse(BrowseQuery.DEFAULT, 0));
        Currency tab = Currency.valueOf(q.tab());
        // The balance is computed in the tab's currency only; onlyAffordable compares it with each
        // listing's total price.
        int balance = balance(player, tab);
        String search = q.search().toLowerCase(Locale.ROOT);
        // UNIT_ASC sorts by price per unit, while PRICE_ASC and PRICE_DESC sort by total price.
        // The reverse is applied before the tie-breaker, so equal prices always stay oldest first.
        Comparator<Listing> order = q.sort().equals("UNIT_ASC")
                ? Comparator.comparingDouble(l -> MarketEconomy.unitPrice(l.item, l.price))
                : Comparator.comparingInt(l -> l.price);
        if (q.sort().equals("PRICE_DESC")) order = order.reversed();
        // Every active criterion must hold: same currency as the tab, category unless ALL, own
        // listings if onlyMine, affordable if asked, exact effective item key if an item id is
        // given, and a substring of searchText if a search is given.
        List<Listing> matching = data.listings.values().stream()
                .filter(l -> l.currency == tab && (q.category() == Category.ALL || l.category == q.category())
                        && (!q.onlyMine() || l.sellerId.equals(me)) && (!q.onlyAffordable() || l.price <= balance)
                        && (q.itemId().isEmpty() || MarketEconomy.effectiveItemKey(l.item).equals(q.itemId()))
                        && (search.isEmpty() || searchText(l).contains(search)))
                .sorted(order.thenComparingLong(l -> l.createdAtMs)).toList();
        int pageSize = MarketPayloads.PAGE_SIZE;
        // Ceiling division, with at least one page even when nothing matches. For example, with a
        // page size of 10, 25 matches give 3 pages; a stored page of 7 is clamped to 2, which
        // shows matches 20 to 24.
        int totalPages = Math.max(1, (matching.size() + pageSize - 1) / pageSize);
        int page = Math.min(q.page(), totalPages - 1);
        // Each item is copied so the payload never shares a stack with a stored listing.
        List<ListingDTO> listings = matching.subList(page * pageSize, Math.min(matching.size(), (page + 1) * pageSize)).stream()
                .map(l -> new ListingDTO(l.id, l.sellerId, l.sellerName, l.currency, l.category, l.price, l.refPrice,
                        l.expiresAtMs, l.item.copy()))
                .toList();
        // Buy orders are neither paged nor filtered by onlyAffordable. Their category comes from
        // the item id, and the search looks at the item id and the buyer name.
        List<BuyOrderDTO> orders = data.buyOrders.values().stream()
                .filter(o -> o.currency == tab
                        && (q.category() == Category.ALL || MarketEconomy.classifyItemIdCategory(o.itemId) == q.category())
                        && (!q.onlyMine() || o.buyerId.equals(me)) && (q.itemId().isEmpty() || o.itemId.equals(q.itemId()))
                        && (search.isEmpty() || (o.itemId + " " + o.buyerName).toLowerCase(Locale.ROOT).contains(search)))
                .map(o -> new BuyOrderDTO(o.id, o.buyerId, o.buyerName, o.itemId, o.currency, o.remaining, o.pricePerUnit, o.expiresAtMs))
                .toList();
        // getOrDefault with a throwaway Mailbox avoids creating a stored mailbox for every player
        // who only browses.
        Mailbox m = data.mailboxes.getOrDefault(me, new Mailbox());
        MarketConfig.Data cfg = MarketConfig.get();
        // The snapshot also carries both balances, the player's listing count and limit, the
        // server time, the dynamic and lowest prices, the freeze flag and feature switches. This
        // lets the client check prices and limits against the same figures the server uses.
        ServerPlayNetworking.send(player, new MarketPayloads.SyncMarketPayload(
                listings, page, totalPages, matching.size(), orders, data.receipts.getOrDefault(me, List.of()),
                m.items.stream().limit(MarketPayloads.MAX_MAILBOX_PREVIEW).map(ItemStack::copy).toList(),
                m.emeralds, m.diamonds, m.items.size(),
                balance(player, Currency.EMERALD), balance(player, Currency.DIAMOND),
                countListings(me), cfg.maxActiveListingsPerPlayer(), cfg.confirmEmeraldThreshold(),
                System.currentTimeMillis(), dynamicPrices(), lowestBinPrices(),
                data.frozen, cfg.enableBuyOrders(), cfg.enablePlayerKits(), message, success, openScreen));
    }

    /** The item id, its name, the seller and the item's enchantment ids, lower-cased for the search. */
    private static String searchText(Listing l) {
        // The raw item key and the effective key are both included, so a filled shulker box can be
        // found by its own id or by the item it holds.
        StringBuilder sb = new StringBuilder(MarketEconomy.itemKey(l.item)).append(' ')
                .append(MarketEconomy.effectiveItemKey(l.item)).append(' ')
                .append(l.item.getHoverName().getString()).append(' ').append(l.sellerName);
        // Enchantments on the item and stored enchantments, as on books, are both added by
        // registered name; a null component is skipped.
        for (ItemEnchantments e : new ItemEnchantments[] {l.item.getEnchantments(), l.item.get(DataComponents.STORED_ENCHANTMENTS)}) {
            if (e != null) e.entrySet().forEach(entry -> sb.append(' ').append(entry.getKey().getRegisteredName()));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    // ── Prices ──────────────────────────────────────────────────────

    /**
     * The 7-day median of each item's sold unit prices. With simulateLivingMarket on, each is moved
     * by the current trend of its category and by how much of the item is listed now, where one
     * full shulker box of it (MAX_BUY_ORDER_QTY units) counts as saturated.
     */
    static Map<String, Double> dynamicPrices() {
        // Prices are recomputed from scratch on every call, so sync, listing and kit purchases all
        // see the sales and listings as they stand at that moment.
        long now = System.currentTimeMillis();
        Map<String, List<Double>> byItem = new HashMap<>();
        for (Sale s : data.sales) {
            // Sales are grouped by item key, and ones older than the week are skipped even if tick
            // has not pruned them yet.
            if (now - s.timeMs() <= WEEK_MS) byItem.computeIfAbsent(s.itemKey(), k -> new ArrayList<>()).add(s.unitPrice());
        }
        boolean living = MarketConfig.get().simulateLivingMarket();
        MarketEconomy.MarketTrend trend = MarketEconomy.computeMarketTrend(now);
        Map<String, Integer> listedUnits = new HashMap<>();
        // Units of each item currently listed, summed over listings, feed the saturation factor
        // below.
        for (Listing l : data.listings.values()) {
            listedUnits.merge(MarketEconomy.effectiveItemKey(l.item), MarketEconomy.totalUnits(l.item), Integer::sum);
        }
        Map<String, Double> prices = new HashMap<>();
        byItem.forEach((key, sold) -> {
            // For example, sold unit prices of 10, 12 and 30 give a median of 12.
            double price = MarketEconomy.computeMedian(sold);
            if (living) {
                // The ratio is listed units over MAX_BUY_ORDER_QTY. With the living market off,
                // the raw median is kept unchanged.
                price *= trend.multiplierFor(MarketEconomy.classifyItemIdCategory(key))
                        * MarketEconomy.saturationDemandFactor(listedUnits.getOrDefault(key, 0) / (double) MarketEconomy.MAX_BUY_ORDER_QTY);
            }
            // Items whose price comes out zero or negative are left out, so kitPrice and clients
            // fall back to other prices for them.
            if (price > 0) prices.put(key, price);
        });
        return prices;
    }

    /** Per item key, the lowest unit price among active listings. */
    static Map<String, Double> lowestBinPrices() {
        Map<String, Double> lowest = new HashMap<>();
        for (Listing l : data.listings.values()) {
            // Items are grouped by effective key and Math::min keeps the cheapest unit price seen;
            // items with no listing are absent from the map.
            lowest.merge(MarketEconomy.effectiveItemKey(l.item), MarketEconomy.unitPrice(l.item, l.price), Math::min);
        }
        return lowest;
    }

    /**
     * A kit's emerald price: each part's count times its dynamic unit price where there is one,
     * else its base price, summed and rounded. The market window shows the same figure.
     */
    public static int kitPrice(MarketEconomy.PresetKit kit, Map<String, Double> dynamicPrices) {
        // For example, 4 of a part with a dynamic price of 2.5 gives 10, and 2 of a part without
        // one and a base price of 3 gives 6, so the kit costs 16. Math.round rounds halves up, so
        // 15.5 would give 16.
        double sum = 0.0D;
        for (MarketEconomy.KitPart part : kit.parts()) {
            String id = part.itemId();
            Double dyn = dynamicPrices.get(id);
            sum += part.count() * (dyn != null && dyn > 0.0D ? dyn
                    : MarketEconomy.getBaseUnitPrice(id, MarketEconomy.classifyItemIdCurrency(id), MarketEconomy.classifyItemIdCategory(id)));
        }
        return (int) Math.round(sum);
    }

    // ── Trades ──────────────────────────────────────────────────────

    public static ActionResult listFromSlot(ServerPlayer player, int slot, int price, int reqQty) {
        // The checks run in order: gate, slot range, sellable, price range, quantity and listing
        // limit. The first failure returns before the inventory or the market is touched.
        String refusal = gate(player);
        if (refusal != null) return ActionResult.fail(refusal);
        Inventory inv = player.getInventory();
        if (slot < 0 || slot >= inv.getContainerSize()) return ActionResult.fail("Invalid inventory slot.");
        ItemStack stack = inv.getItem(slot);
        String reason = MarketEconomy.validateSellable(stack);
        if (reason != null) return ActionResult.fail(reason);
        if (price < 1 || price > MarketEconomy.MAX_LISTING_PRICE) {
            return ActionResult.fail("Price must be between 1 and " + MarketEconomy.MAX_LISTING_PRICE + ".");
        }
        // A quantity of zero or less means the whole stack.
        int qty = reqQty <= 0 ? stack.getCount() : reqQty;
        if (qty > stack.getCount()) return ActionResult.fail("You only have " + stack.getCount() + " of that item.");
        int max = MarketConfig.get().maxActiveListingsPerPlayer();
        // The check uses >=, so a player at exactly the limit is refused before one more listing
        // is added.
        if (countListings(player.getUUID()) >= max) return ActionResult.fail("You already have " + max + " active listings, the most allowed.");

        // The listing gets its own copy made before the slot shrinks, so the stored stack is
        // independent of the inventory stack.
        ItemStack item = stack.copyWithCount(qty);
        // The currency, category, reference price and box handling come from the item's valuation,
        // not from the seller's choice; the duration then depends on that currency.
        MarketEconomy.Valuation v = MarketEconomy.evaluate(item, dynamicPrices());
        Listing l = new Listing();
        l.id = UUID.randomUUID();
        l.sellerId = player.getUUID();
        l.sellerName = player.getName().getString();
        l.currency = v.currency();
        l.category = v.category();
        l.price = price;
        l.refPrice = v.referencePrice();
        l.createdAtMs = System.currentTimeMillis();
        l.expiresAtMs = l.createdAtMs + MarketEconomy.listingDurationMs(v.currency());
        l.returnsEmptyBox = v.returnsEmptyBoxToSeller();
        l.item = item;
        // The seller's items are removed only after every check has passed and the listing is
        // fully built.
        stack.shrink(qty);
        data.listings.put(l.id, l);
        dirty = true;
        audit(l.sellerName, "LIST", "listing=" + l.id + " item=" + MarketEconomy.effectiveItemKey(item) + " units="
                + MarketEconomy.totalUnits(item) + " price=" + price + " " + l.currency);
        return ActionResult.ok("Listed " + describe(item) + " for " + price + " " + l.currency.symbol + ".");
    }

    /**
     * seenPrice is the price the client showed; any difference refuses the purchase before
     * payment. pay takes the whole price or nothing.
     */
    public static ActionResult buyListing(ServerPlayer player, UUID listingId, int seenPrice) {
        String refusal = gate(player);
        if (refusal != null) return ActionResult.fail(refusal);
        Listing l = data.listings.get(listingId);
        if (l == null) return ActionResult.fail("That listing is no longer available.");
        if (l.sellerId.equals(player.getUUID())) return ActionResult.fail("You cannot buy your own listing.");
        if (l.price != seenPrice) {
            return ActionResult.fail("The price changed to " + l.price + " " + l.currency.symbol + "; nothing was bought.");
        }
        if (!pay(player, l.currency, l.price)) return notEnough(l.currency, l.price);

        // The listing is removed before anything is handed out, so a second request for the same
        // id finds nothing.
        data.listings.remove(l.id);
        int toMailbox = 0;
        // For a box listing the buyer gets its contents, and the seller's mailbox gets the same
        // box with its CONTAINER component cleared.
        if (l.returnsEmptyBox) {
            // The buyer gets the box's stacks; the seller gets the emptied box back.
            for (ItemStack inner : MarketEconomy.getContainerItems(l.item)) toMailbox += give(player, inner);
            ItemStack box = l.item.copy();
            box.set(DataComponents.CONTAINER, null);
            mailbox(l.sellerId).items.add(box);
        } else {
            toMailbox += give(player, l.item.copy());
        }
        // The seller receives the price minus tax in the mailbox, while the buyer's receipt shows
        // the full price. For example, a price of 100 with a tax of 5 credits 95.
        int net = l.price - MarketEconomy.computeSalesTax(l.currency, l.price);
        addCurrency(mailbox(l.sellerId), l.currency, net);
        String key = MarketEconomy.effectiveItemKey(l.item);
        int units = MarketEconomy.totalUnits(l.item);
        long now = System.currentTimeMillis();
        String buyer = player.getName().getString();
        receipt(l.sellerId, new ReceiptDTO(now, MarketPayloads.RECEIPT_SOLD, key, units, net, l.currency, buyer));
        receipt(player.getUUID(), new ReceiptDTO(now, MarketPayloads.RECEIPT_BOUGHT, key, units, l.price, l.currency, l.sellerName));
        // The sale is recorded per unit, so a 64-item stack sold for 128 records 2.0 under its
        // effective key.
        data.sales.add(new Sale(key, MarketEconomy.unitPrice(l.item, l.price), now));
        dirty = true;
        audit(buyer, "BUY", "listing=" + l.id + " seller=" + l.sellerName + " item=" + key + " units=" + units
                + " price=" + l.price + " net=" + net + " " + l.currency);
        return ActionResult.ok("Bought " + describe(l.item) + " for " + l.price + " " + l.currency.symbol + "." + mailboxNote(toMailbox));
    }

    public static ActionResult cancelListing(ServerPlayer player, UUID listingId) {
        String refusal = gate(player);
        if (refusal != null) return ActionResult.fail(refusal);
        Listing l = data.listings.get(listingId);
        // A missing listing and someone else's listing get the same answer, so the reply does not
        // reveal other players' listing ids.
        if (l == null || !l.sellerId.equals(player.getUUID())) return ActionResult.fail("You have no such listing.");
        data.listings.remove(l.id);
        returnToSeller(l);
        dirty = true;
        audit(l.sellerName, "CANCEL", "listing=" + l.id + " item=" + MarketEconomy.effectiveItemKey(l.item));
        return ActionResult.ok("Listing cancelled; " + describe(l.item) + " went to your mailbox.");
    }

    public static ActionResult claimAll(ServerPlayer player) {
        // There is no gate here, so frozen markets and banned players can still collect what they
        // are owed.
        Mailbox m = data.mailboxes.get(player.getUUID());
        if (m == null || m.isEmpty()) return ActionResult.fail("Your mailbox is empty.");
        int emeralds = m.emeralds;
        int diamonds = m.diamonds;
        int stacks = m.items.size();
        // Each balance becomes what did not fit. Stacks are removed only when Inventory.add takes
        // them whole; a partly added stack stays with its remainder.
        m.emeralds = payOut(player, Currency.EMERALD, m.emeralds);
        m.diamonds = payOut(player, Currency.DIAMOND, m.diamonds);
        m.items.removeIf(s -> player.getInventory().add(s));
        // Amounts claimed are the before values minus what is left. For example, 100 emeralds with
        // 1 left over reports 99.
        emeralds -= m.emeralds;
        diamonds -= m.diamonds;
        stacks -= m.items.size();
        // When nothing at all moved, the claim fails and no audit line is written.
        if (emeralds == 0 && diamonds == 0 && stacks == 0) return ActionResult.fail("Your inventory is full.");
        dirty = true;
        audit(player.getName().getString(), "CLAIM", "emeralds=" + emeralds + " diamonds=" + diamonds + " stacks=" + stacks);
        return ActionResult.ok("Claimed " + emeralds + " " + Currency.EMERALD.symbol + ", " + diamonds + " " + Currency.DIAMOND.symbol
                + " and " + stacks + " item stack(s)." + (m.isEmpty() ? "" : " Your inventory is full; the rest stays in your mailbox."));
    }

    public static ActionResult createBuyOrder(ServerPlayer player, String itemId, int count, int pricePerUnit) {
        String refusal = gate(player);
        if (refusal != null) return ActionResult.fail(refusal);
        MarketConfig.Data cfg = MarketConfig.get();
        if (!cfg.enableBuyOrders()) return ActionResult.fail("Buy orders are disabled on this server.");
        // The parameters are validated first, then the id must parse and exist in the item
        // registry; the order is stored under the id string exactly as given.
        String reason = MarketEconomy.validateBuyOrderParams(itemId, count, pricePerUnit);
        if (reason != null) return ActionResult.fail(reason);
        Identifier id = Identifier.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ActionResult.fail("Unknown item id: " + itemId);
        long mine = data.buyOrders.values().stream().filter(o -> o.buyerId.equals(player.getUUID())).count();
        if (mine >= cfg.maxActiveBuyOrdersPerPlayer()) {
            return ActionResult.fail("You already have " + cfg.maxActiveBuyOrdersPerPlayer() + " buy orders, the most allowed.");
        }
        // The order's currency depends on the item id, not on the buyer.
        Currency currency = MarketEconomy.classifyItemIdCurrency(itemId);
        // The full escrow is taken up front; with count 10 at 3 each, 30 leave the inventory now,
        // and fills and refunds draw on that sum.
        int escrow = count * pricePerUnit;
        if (!pay(player, currency, escrow)) return notEnough(currency, escrow);

        BuyOrder o = new BuyOrder();
        o.id = UUID.randomUUID();
        o.buyerId = player.getUUID();
        o.buyerName = player.getName().getString();
        o.itemId = itemId;
        o.currency = currency;
        o.remaining = count;
        o.pricePerUnit = pricePerUnit;
        // The duration in hours is converted to milliseconds; 24 hours adds 86,400,000.
        o.expiresAtMs = System.currentTimeMillis() + cfg.buyOrderDurationHours() * 3_600_000L;
        data.buyOrders.put(o.id, o);
        dirty = true;
        audit(o.buyerName, "ORDER", "order=" + o.id + " item=" + itemId + " count=" + count + " unit=" + pricePerUnit
                + " escrow=" + escrow + " " + currency);
        return ActionResult.ok("Buy order posted: " + count + "x " + itemId + " at " + pricePerUnit + " " + currency.symbol
                + " each, " + escrow + " " + currency.symbol + " held in escrow.");
    }

    public static ActionResult fillBuyOrder(ServerPlayer player, UUID orderId, int slot, int seenPricePerUnit) {
        String refusal = gate(player);
        if (refusal != null) return ActionResult.fail(refusal);
        if (!MarketConfig.get().enableBuyOrders()) return ActionResult.fail("Buy orders are disabled on this server.");
        BuyOrder o = data.buyOrders.get(orderId);
        if (o == null) return ActionResult.fail("That buy order is no longer open.");
        if (o.buyerId.equals(player.getUUID())) return ActionResult.fail("You cannot fill your own buy order.");
        if (o.pricePerUnit != seenPricePerUnit) {
            return ActionResult.fail("The price changed to " + o.pricePerUnit + " " + o.currency.symbol + " each; nothing was sold.");
        }
        Inventory inv = player.getInventory();
        if (slot < 0 || slot >= inv.getContainerSize()) return ActionResult.fail("Invalid inventory slot.");
        ItemStack stack = inv.getItem(slot);
        // Only plain stacks whose item key equals the order's id are accepted, so stacks carrying
        // other data are refused.
        if (!MarketEconomy.isPlainStack(stack) || !MarketEconomy.itemKey(stack).equals(o.itemId)) {
            return ActionResult.fail("That slot holds no plain " + o.itemId + ".");
        }
        // For example, a stack of 40 against 25 remaining sells 25, leaves 15 in the slot and
        // closes the order.
        int n = Math.min(stack.getCount(), o.remaining);
        // The item is read before shrinking, since a stack shrunk to zero is empty and no longer
        // reports its item.
        Item item = stack.getItem();
        stack.shrink(n);
        o.remaining -= n;
        // The order is removed only when fully filled; otherwise it stays with the lower remaining
        // count.
        if (o.remaining == 0) data.buyOrders.remove(o.id);
        int pay = n * o.pricePerUnit;
        int net = pay - MarketEconomy.computeSalesTax(o.currency, pay);
        // The seller is paid from the escrow into the mailbox after tax, and the buyer receives a
        // fresh plain stack of n.
        addCurrency(mailbox(player.getUUID()), o.currency, net);
        mailbox(o.buyerId).items.add(new ItemStack(item, n));
        long now = System.currentTimeMillis();
        String seller = player.getName().getString();
        receipt(player.getUUID(), new ReceiptDTO(now, MarketPayloads.RECEIPT_ORDER_SOLD, o.itemId, n, net, o.currency, o.buyerName));
        receipt(o.buyerId, new ReceiptDTO(now, MarketPayloads.RECEIPT_ORDER_RECEIVED, o.itemId, n, pay, o.currency, seller));
        // Order fills count as sales at the order's unit price and so move the dynamic prices too.
        data.sales.add(new Sale(o.itemId, o.pricePerUnit, now));
        dirty = true;
        audit(seller, "FILL", "order=" + o.id + " buyer=" + o.buyerName + " item=" + o.itemId + " count=" + n
                + " pay=" + pay + " net=" + net + " " + o.currency);
        return ActionResult.ok("Sold " + n + "x " + o.itemId + " to " + o.buyerName + "; " + net + " " + o.currency.symbol
                + " after tax went to your mailbox.");
    }

    public static ActionResult cancelBuyOrder(ServerPlayer player, UUID orderId) {
        String refusal = gate(player);
        if (refusal != null) return ActionResult.fail(refusal);
        BuyOrder o = data.buyOrders.get(orderId);
        // A missing order and someone else's order get the same answer, as with listings.
        if (o == null || !o.buyerId.equals(player.getUUID())) return ActionResult.fail("You have no such buy order.");
        data.buyOrders.remove(o.id);
        // The refund covers only the unfilled part, remaining × pricePerUnit; remaining is not
        // changed, so the audit line and reply below show the same sum.
        refund(o);
        dirty = true;
        audit(o.buyerName, "CANCEL_ORDER", "order=" + o.id + " item=" + o.itemId + " refund=" + o.remaining * o.pricePerUnit + " " + o.currency);
        return ActionResult.ok("Buy order cancelled; " + o.remaining * o.pricePerUnit + " " + o.currency.symbol + " went to your mailbox.");
    }

    public static ActionResult buyKit(ServerPlayer player, String kitId, int seenPrice) {
        String refusal = gate(player);
        if (refusal != null) return ActionResult.fail(refusal);
        if (!MarketConfig.get().enablePlayerKits()) return ActionResult.fail("Kits are disabled on this server.");
        // Kits are found by exact id among the preset kits.
        MarketEconomy.PresetKit kit = MarketEconomy.PRESET_KITS.stream().filter(k -> k.id().equals(kitId)).findFirst().orElse(null);
        if (kit == null) return ActionResult.fail("Unknown kit: " + kitId);
        // The price is recomputed from the current dynamic prices and must equal what the client
        // showed, so any sale, expiry or listing change since the last sync can make this refuse.
        int price = kitPrice(kit, dynamicPrices());
        if (price != seenPrice) {
            return ActionResult.fail("The price changed to " + price + " " + Currency.EMERALD.symbol + "; nothing was bought.");
        }
        // Kits are always paid in emeralds, whatever currency their parts would trade in.
        if (!pay(player, Currency.EMERALD, price)) return notEnough(Currency.EMERALD, price);
        int toMailbox = 0;
        for (MarketEconomy.KitPart part : kit.parts()) {
            // Each part becomes a new stack of its count, and stacks that do not fit go to the
            // mailbox.
            toMailbox += give(player, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(part.itemId())), part.count()));
        }
        dirty = true;
        audit(player.getName().getString(), "KIT", "kit=" + kit.id() + " price=" + price + " EMERALD");
        return ActionResult.ok("Bought the " + kit.title() + " for " + price + " " + Currency.EMERALD.symbol + "." + mailboxNote(toMailbox));
    }

    // ── Admin ───────────────────────────────────────────────────────

    public static ActionResult adminToggleFreeze(String actor) {
        // gate checks this flag first, so while frozen every gated trade is refused; claims and
        // admin actions still run.
        data.frozen = !data.frozen;
        dirty = true;
        audit(actor, data.frozen ? "FREEZE" : "UNFREEZE", "");
        return ActionResult.ok(data.frozen ? "The market is frozen: every trade is refused." : "The market is open again.");
    }

    public static ActionResult adminReloadConfig(String actor) {
        // The config file is read again and its new values are echoed back; the tax rate is shown
        // as a percentage.
        MarketConfig.Data c = MarketConfig.load();
        audit(actor, "RELOAD", "");
        return ActionResult.ok("Config reloaded: " + c.maxActiveListingsPerPlayer() + " listings and " + c.maxActiveBuyOrdersPerPlayer()
                + " buy orders a player, tax " + c.salesTaxRate() * 100 + "% from " + c.minTaxablePrice() + ", buy orders "
                + (c.enableBuyOrders() ? "on" : "off") + ", kits " + (c.enablePlayerKits() ? "on" : "off") + ", creative trading "
                + (c.allowCreativeTrading() ? "on" : "off") + ".");
    }

    public static String adminInspectSummary() {
        // Every listing that is not in emeralds is counted as diamond.
        long emerald = data.listings.values().stream().filter(l -> l.currency == Currency.EMERALD).count();
        long waiting = data.mailboxes.values().stream().filter(m -> !m.isEmpty()).count();
        return "Listings: " + data.listings.size() + " (" + emerald + " emerald, " + (data.listings.size() - emerald) + " diamond), buy orders: "
                + data.buyOrders.size() + ", mailboxes waiting: " + waiting + ", banned: " + data.banned.size() + ", frozen: "
                + (data.frozen ? "yes" : "no");
    }

    /** The last limit audit lines that contain filter (any case), oldest first. */
    public static List<String> adminReadAuditHistory(String filter, int limit) {
        // With no audit file yet, the result is simply empty.
        if (auditFile == null || !Files.exists(auditFile)) return List.of();
        String f = filter.toLowerCase(Locale.ROOT);
        try {
            List<String> lines = Files.readAllLines(auditFile, StandardCharsets.UTF_8).stream()
                    .filter(line -> line.toLowerCase(Locale.ROOT).contains(f)).toList();
            return lines.subList(Math.max(0, lines.size() - limit), lines.size());
        } catch (IOException e) {
            PlayerMarketMod.LOGGER.warn("Could not read the market audit log: {}", e.getMessage());
            return List.of();
        }
    }

    public static ActionResult adminRemoveListing(String actor, UUID listingId) {
        // Admin removal needs no gate; the listing is gone before the item is returned.
        Listing l = data.listings.remove(listingId);
        if (l == null) return ActionResult.fail("No listing with id " + listingId + ".");
        returnToSeller(l);
        dirty = true;
        audit(actor, "REMOVE", "listing=" + l.id + " seller=" + l.sellerName + " item=" + MarketEconomy.effectiveItemKey(l.item));
        return ActionResult.ok("Removed listing " + l.id + "; the item went back to " + l.sellerName + "'s mailbox.");
    }

    public static ActionResult adminSetBan(String actor, UUID target, String name, boolean ban) {
        // The last name seen on join is preferred over the name passed in.
        String shown = data.names.getOrDefault(target, name);
        // Banning someone already banned, or unbanning someone not banned, fails without changing
        // anything or writing an audit line.
        if (ban == data.banned.containsKey(target)) {
            return ActionResult.fail(shown + (ban ? " is already banned from the market." : " is not banned from the market."));
        }
        if (ban) data.banned.put(target, shown);
        else data.banned.remove(target);
        dirty = true;
        audit(actor, ban ? "BAN" : "UNBAN", "player=" + shown + " id=" + target);
        return ActionResult.ok(shown + (ban ? " is banned from trading on the market." : " may trade on the market again."));
    }

    public static ActionResult adminPurgeUser(String actor, UUID target, String name) {
        // A purge does not ban; it clears the player's listings and buy orders, and the player can
        // trade again right away.
        String shown = data.names.getOrDefault(target, name);
        int listings = 0;
        int orders = 0;
        for (Iterator<Listing> it = data.listings.values().iterator(); it.hasNext(); ) {
            Listing l = it.next();
            if (l.sellerId.equals(target)) {
                it.remove();
                // Listings go back to the mailbox and orders are refunded there, so nothing is
                // lost if the player is offline.
                returnToSeller(l);
                listings++;
            }
        }
        for (Iterator<BuyOrder> it = data.buyOrders.values().iterator(); it.hasNext(); ) {
            BuyOrder o = it.next();
            if (o.buyerId.equals(target)) {
                it.remove();
                refund(o);
                orders++;
            }
        }
        // The state is marked dirty and audited even when nothing matched, and the counts then
        // read zero.
        dirty = true;
        audit(actor, "PURGE", "player=" + shown + " id=" + target + " listings=" + listings + " orders=" + orders);
        return ActionResult.ok("Purged " + shown + ": " + listings + " listing(s) returned and " + orders
                + " buy order(s) refunded to their mailbox.");
    }

    // ── Helpers ─────────────────────────────────────────────────────

    /** The reason a player may not trade now, or null. */
    private static String gate(ServerPlayer player) {
        // The checks run in order: freeze, ban, then creative mode; the first that applies gives
        // the reason returned.
        if (data.frozen) return "The market is frozen by an operator.";
        if (data.banned.containsKey(player.getUUID())) return "You are banned from trading on the market.";
        if (player.isCreative() && !MarketConfig.get().allowCreativeTrading()) return "Creative mode players cannot trade on the market.";
        return null;
    }

    private static int countListings(UUID seller) {
        // Counts all of the seller's active listings in both currencies.
        return (int) data.listings.values().stream().filter(l -> l.sellerId.equals(seller)).count();
    }

    private static Item looseItem(Currency currency) {
        // Any currency other than DIAMOND maps to emeralds, matching addCurrency.
        return currency == Currency.DIAMOND ? Items.DIAMOND : Items.EMERALD;
    }

    private static Item blockItem(Currency currency) {
        return currency == Currency.DIAMOND ? Items.DIAMOND_BLOCK : Items.EMERALD_BLOCK;
    }

    /** Loose units plus nine for each block, over the player's pure currency stacks. */
    private static int balance(ServerPlayer player, Currency currency) {
        // For example, 5 loose and 3 blocks give 5 + 27 = 32.
        int[] counts = currencyCounts(player.getInventory(), currency);
        return counts[0] + counts[1] * 9;
    }

    /**
     * Index 0 holds loose units and index 1 holds blocks; only stacks isPureCurrencyStack accepts
     * are counted, so pay takes from the same stacks balance counts.
     */
    private static int[] currencyCounts(Inventory inv, Currency currency) {
        int[] counts = new int[2];
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (MarketEconomy.isPureCurrencyStack(s, looseItem(currency), blockItem(currency))) {
                counts[s.is(looseItem(currency)) ? 0 : 1] += s.getCount();
            }
        }
        return counts;
    }

    /** Takes amount from the player's pure currency stacks, loose first, giving change as loose. */
    private static boolean pay(ServerPlayer player, Currency currency, int amount) {
        Inventory inv = player.getInventory();
        int[] counts = currencyCounts(inv, currency);
        // A null plan means the player cannot pay, and the method returns before anything is
        // taken.
        MarketEconomy.BlockPaymentPlan plan = MarketEconomy.planCurrencyPayment(counts[0], counts[1], amount);
        if (plan == null) return false;
        int[] toTake = {plan.looseToTake(), plan.blocksToTake()};
        // Stacks are taken in slot order until each kind's quota reaches zero.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!MarketEconomy.isPureCurrencyStack(s, looseItem(currency), blockItem(currency))) continue;
            int kind = s.is(looseItem(currency)) ? 0 : 1;
            int take = Math.min(toTake[kind], s.getCount());
            s.shrink(take);
            toTake[kind] -= take;
        }
        // Change goes through give, so it lands in the mailbox when the inventory is full. For
        // example, paying 5 with no loose and one block takes the block and gives back 4.
        if (plan.looseChange() > 0) give(player, new ItemStack(looseItem(currency), plan.looseChange()));
        return true;
    }

    private static ActionResult notEnough(Currency currency, int amount) {
        return ActionResult.fail("Not enough " + currency.label.toLowerCase(Locale.ROOT) + "s: you need " + amount + " " + currency.symbol + ".");
    }

    /** Into the inventory, the rest to the mailbox; returns 1 when something went to the mailbox. */
    private static int give(ServerPlayer player, ItemStack stack) {
        // Inventory.add shrinks the stack as it places items, so the copy holds only the part that
        // did not fit.
        if (player.getInventory().add(stack)) return 0;
        mailbox(player.getUUID()).items.add(stack.copy());
        return 1;
    }

    private static String mailboxNote(int toMailbox) {
        return toMailbox == 0 ? "" : " Your inventory is full; " + toMailbox + " stack(s) went to your mailbox.";
    }

    /** Pays amount into the inventory as blocks plus loose; returns what did not fit. */
    private static int payOut(ServerPlayer player, Currency currency, int amount) {
        // For example, 100 becomes 11 blocks and 1 loose, 99 + 1.
        MarketEconomy.BlockCompression c = MarketEconomy.compressToBlocks(amount);
        ItemStack blocks = new ItemStack(blockItem(currency), c.blocks());
        ItemStack loose = new ItemStack(looseItem(currency), c.loose());
        player.getInventory().add(blocks);
        player.getInventory().add(loose);
        // add lowers the counts of what it places, so the counts left over are what did not fit,
        // returned in loose units.
        return blocks.getCount() * 9 + loose.getCount();
    }

    private static Mailbox mailbox(UUID owner) {
        // Mailboxes are created on first need; browsing alone never creates one because sendSync
        // uses getOrDefault.
        return data.mailboxes.computeIfAbsent(owner, k -> new Mailbox());
    }

    private static void addCurrency(Mailbox m, Currency currency, int amount) {
        // Any currency other than DIAMOND is credited as emeralds.
        if (currency == Currency.DIAMOND) m.diamonds += amount;
        else m.emeralds += amount;
    }

    private static void returnToSeller(Listing l) {
        // The stored stack itself is moved; callers remove the listing from the map first, so it
        // is held in only one place.
        mailbox(l.sellerId).items.add(l.item);
    }

    private static void refund(BuyOrder o) {
        // Only the unfilled part of the escrow is credited back.
        addCurrency(mailbox(o.buyerId), o.currency, o.remaining * o.pricePerUnit);
    }

    private static void receipt(UUID owner, ReceiptDTO receipt) {
        List<ReceiptDTO> list = data.receipts.computeIfAbsent(owner, k -> new ArrayList<>());
        // Receipts are kept newest first, and past MAX_SYNCED_RECEIPTS the oldest is dropped, so
        // each list stays within that cap.
        list.add(0, receipt);
        if (list.size() > MarketPayloads.MAX_SYNCED_RECEIPTS) list.remove(list.size() - 1);
    }

    /** Units and name; a filled shulker box is named by the item it holds. */
    private static String describe(ItemStack item) {
        List<ItemStack> inner = MarketEconomy.getContainerItems(item);
        // For example, a box holding 27 stacks of 64 stone reads "1728x Stone".
        ItemStack shown = MarketEconomy.isShulkerBox(item) && !inner.isEmpty() ? inner.get(0) : item;
        return MarketEconomy.totalUnits(item) + "x " + shown.getHoverName().getString();
    }

    private static void audit(String actor, String action, String details) {
        // Until load sets the path, audit lines are skipped without an error.
        if (auditFile == null) return;
        try {
            Files.createDirectories(auditFile.getParent());
            // Each line reads instant | actor | action | details and is appended, creating the
            // file if needed.
            Files.writeString(auditFile, Instant.now() + " | " + actor + " | " + action + " | " + details + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A write failure is only logged; the trade that triggered it has already happened and
            // stays in effect.
            PlayerMarketMod.LOGGER.warn("Could not write the market audit log: {}", e.getMessage());
        }
    }

    /** Gson for the saved state; an item is stored as the Base64 of its STREAM_CODEC bytes. */
    private static Gson gson(RegistryAccess registryAccess) {
        // The adapter needs the registry access of the running server, so a fresh Gson is built
        // for each load and save.
        return new GsonBuilder().setPrettyPrinting().registerTypeAdapter(ItemStack.class, new TypeAdapter<ItemStack>() {
            // The stack is encoded with the item stream codec into a temporary buffer, which is
            // released in finally even if encoding throws.
            @Override
            public void write(JsonWriter out, ItemStack stack) throws IOException {
                ByteBuf raw = Unpooled.buffer();
                try {
                    ItemStack.STREAM_CODEC.encode(new RegistryFriendlyByteBuf(raw, registryAccess), stack);
                    out.value(Base64.getEncoder().encodeToString(ByteBufUtil.getBytes(raw)));
                } finally {
                    raw.release();
                }
            }

            // The reverse of write: the Base64 string is decoded, wrapped and decoded back into a
            // stack with the same codec, and the buffer is then released.
            @Override
            public ItemStack read(JsonReader in) throws IOException {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(Base64.getDecoder().decode(in.nextString())), registryAccess);
                try {
                    return ItemStack.STREAM_CODEC.decode(buf);
                } finally {
                    buf.release();
                }
            }
        }).create();
    }
}
