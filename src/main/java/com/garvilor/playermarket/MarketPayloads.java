/*
 * Defines the two custom network payloads of the player market and the shared record encoders they
 * use. SyncMarketPayload carries a server snapshot to the client: listings, buy orders, receipts,
 * a mailbox preview, balances, price maps and flags. MarketActionPayload carries one player
 * request back to the server. Each encoder writes fields in a fixed order that its decoder reads
 * back in the same order. Lists and maps are capped by the MAX_ constants on both sides.
 * register() must run before either payload is sent, and the verify methods round-trip sample
 * payloads to check that the writers and readers stay aligned.
 */
package com.garvilor.playermarket;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;

public final class MarketPayloads {
    /**
     * Sent in place of a null target id, so a decoded MarketActionPayload never has a null
     * targetId; receivers see this all-zero id instead.
     */
    public static final UUID ZERO_UUID = new UUID(0L, 0L);

    public static final int PAGE_SIZE = 32;
    /**
     * Each MAX_SYNCED_ and MAX_MAILBOX_ cap is applied twice: write() truncates to it, and read()
     * clamps the incoming count to it before it allocates the list.
     */
    public static final int MAX_SYNCED_LISTINGS = 48;
    public static final int MAX_SYNCED_BUY_ORDERS = 24;
    public static final int MAX_SYNCED_RECEIPTS = 12;
    public static final int MAX_MAILBOX_PREVIEW = 18;
    public static final int MAX_SYNCED_DYNAMIC_PRICES = 512;
    public static final int MAX_SYNCED_LOWEST_BIN = 256;

    /**
     * Stored raw in ReceiptDTO.kind and sent as one byte; decode does not check it against these
     * four values.
     */
    public static final byte RECEIPT_SOLD = 0;
    public static final byte RECEIPT_BOUGHT = 1;
    public static final byte RECEIPT_ORDER_SOLD = 2;
    public static final byte RECEIPT_ORDER_RECEIVED = 3;

    private MarketPayloads() {}

    /**
     * Registers the sync payload as clientbound only and the action payload as serverbound only,
     * so each travels in one direction.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(SyncMarketPayload.TYPE, SyncMarketPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MarketActionPayload.TYPE, MarketActionPayload.STREAM_CODEC);
    }

    /**
     * Sent by ordinal in a single byte, so the ordinal order is part of the wire format.
     * Reordering or inserting constants changes the meaning of packets from peers built with the
     * old order.
     */
    public enum Action {
        OPEN,
        REFRESH,
        BUY,
        CANCEL,
        SELL_SLOT,
        CLAIM_ALL,
        BUY_KIT,
        CREATE_BUY_ORDER,
        FILL_BUY_ORDER,
        CANCEL_BUY_ORDER
    }

    public record ListingDTO(
            UUID id,
            UUID sellerId,
            String sellerName,
            MarketEconomy.Currency currency,
            MarketEconomy.Category category,
            int price,
            int refPrice,
            long expiresAtMs,
            ItemStack item
    ) {
        /**
         * Field order here must match decode() exactly, because nothing on the wire marks where
         * fields begin. The seller name is limited to 64 characters, and the same limit is passed
         * to readUtf.
         */
        public static void encode(RegistryFriendlyByteBuf buf, ListingDTO dto) {
            buf.writeUUID(dto.id);
            buf.writeUUID(dto.sellerId);
            buf.writeUtf(dto.sellerName, 64);
            // The enum ordinal goes out as one byte. decode maps an out-of-range value back to a
            // default rather than failing.
            buf.writeByte(dto.currency.ordinal());
            buf.writeByte(dto.category.ordinal());
            buf.writeVarInt(dto.price);
            buf.writeVarInt(dto.refPrice);
            buf.writeLong(dto.expiresAtMs);
            ItemStack.STREAM_CODEC.encode(buf, dto.item);
        }

        /**
         * Out-of-range currency or category ordinals fall back to EMERALD and BLOCKS. readByte is
         * signed, so a byte above 127 arrives negative and also takes the fallback.
         */
        public static ListingDTO decode(RegistryFriendlyByteBuf buf) {
            UUID id = buf.readUUID();
            UUID sellerId = buf.readUUID();
            String sellerName = buf.readUtf(64);
            MarketEconomy.Currency[] currencies = MarketEconomy.Currency.values();
            int cOrd = buf.readByte();
            MarketEconomy.Currency currency = cOrd >= 0 && cOrd < currencies.length ? currencies[cOrd] : MarketEconomy.Currency.EMERALD;
            MarketEconomy.Category[] categories = MarketEconomy.Category.values();
            int catOrd = buf.readByte();
            MarketEconomy.Category category = catOrd >= 0 && catOrd < categories.length ? categories[catOrd] : MarketEconomy.Category.BLOCKS;
            int price = buf.readVarInt();
            int refPrice = buf.readVarInt();
            long expiresAtMs = buf.readLong();
            ItemStack item = ItemStack.STREAM_CODEC.decode(buf);
            return new ListingDTO(id, sellerId, sellerName, currency, category, price, refPrice, expiresAtMs, item);
        }
    }

    public record BuyOrderDTO(
            UUID id,
            UUID buyerId,
            String buyerName,
            String itemId,
            MarketEconomy.Currency currency,
            int remainingCount,
            int pricePerUnit,
            long expiresAtMs
    ) {
        /**
         * Carries no ItemStack. The item travels as an id string of up to 128 characters, so no
         * registry lookup happens in this codec.
         */
        public static void encode(RegistryFriendlyByteBuf buf, BuyOrderDTO dto) {
            buf.writeUUID(dto.id);
            buf.writeUUID(dto.buyerId);
            buf.writeUtf(dto.buyerName, 64);
            buf.writeUtf(dto.itemId, 128);
            buf.writeByte(dto.currency.ordinal());
            buf.writeVarInt(dto.remainingCount);
            buf.writeVarInt(dto.pricePerUnit);
            buf.writeLong(dto.expiresAtMs);
        }

        /**
         * Mirrors encode in order. Only the currency byte is checked for range; the counts and
         * prices come back as sent.
         */
        public static BuyOrderDTO decode(RegistryFriendlyByteBuf buf) {
            UUID id = buf.readUUID();
            UUID buyerId = buf.readUUID();
            String buyerName = buf.readUtf(64);
            String itemId = buf.readUtf(128);
            MarketEconomy.Currency[] currencies = MarketEconomy.Currency.values();
            int cOrd = buf.readByte();
            MarketEconomy.Currency currency = cOrd >= 0 && cOrd < currencies.length ? currencies[cOrd] : MarketEconomy.Currency.EMERALD;
            int remainingCount = buf.readVarInt();
            int pricePerUnit = buf.readVarInt();
            long expiresAtMs = buf.readLong();
            return new BuyOrderDTO(id, buyerId, buyerName, itemId, currency, remainingCount, pricePerUnit, expiresAtMs);
        }
    }

    public record ReceiptDTO(
            long timestampMs,
            byte kind,
            String itemId,
            int quantity,
            int netAmount,
            MarketEconomy.Currency currency,
            String counterparty
    ) {
        /**
         * The receipt kind is written raw. The counterparty string is capped at 64 characters and
         * the item id at 128, matching the lengths read back in decode.
         */
        public static void encode(RegistryFriendlyByteBuf buf, ReceiptDTO dto) {
            buf.writeLong(dto.timestampMs);
            buf.writeByte(dto.kind);
            buf.writeUtf(dto.itemId, 128);
            buf.writeVarInt(dto.quantity);
            buf.writeVarInt(dto.netAmount);
            buf.writeByte(dto.currency.ordinal());
            buf.writeUtf(dto.counterparty, 64);
        }

        public static ReceiptDTO decode(RegistryFriendlyByteBuf buf) {
            long ts = buf.readLong();
            byte kind = buf.readByte();
            String itemId = buf.readUtf(128);
            int qty = buf.readVarInt();
            int net = buf.readVarInt();
            MarketEconomy.Currency[] currencies = MarketEconomy.Currency.values();
            int cOrd = buf.readByte();
            MarketEconomy.Currency currency = cOrd >= 0 && cOrd < currencies.length ? currencies[cOrd] : MarketEconomy.Currency.EMERALD;
            String counterparty = buf.readUtf(64);
            return new ReceiptDTO(ts, kind, itemId, qty, net, currency, counterparty);
        }
    }

    public record SyncMarketPayload(
            List<ListingDTO> listings,
            int page,
            int totalPages,
            int totalMatching,
            List<BuyOrderDTO> buyOrders,
            List<ReceiptDTO> recentReceipts,
            List<ItemStack> mailboxPreview,
            int pendingEmeralds,
            int pendingDiamonds,
            int pendingItemsCount,
            int playerEmeralds,
            int playerDiamonds,
            int activePlayerListings,
            int maxPlayerListings,
            int confirmEmeraldThreshold,
            long serverNowMs,
            Map<String, Double> dynamicPrices,
            Map<String, Double> lowestBinPrices,
            boolean marketFrozen,
            boolean buyOrdersEnabled,
            boolean kitsEnabled,
            String feedbackMessage,
            boolean feedbackSuccess,
            boolean openScreen
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncMarketPayload> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("playermarket", "sync_market")
        );

        /**
         * Wraps the instance write() and static read() into the codec that Fabric uses for this
         * payload's type.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncMarketPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                buf -> read(buf)
        );

        /**
         * Null lists and maps are written as empty, and each list is truncated to its cap with the
         * count written first. For example, 60 listings send a count of 48 followed by only the
         * first 48 entries.
         */
        private void write(RegistryFriendlyByteBuf buf) {
            List<ListingDTO> safeListings = listings == null ? List.of() : listings;
            int listingCount = Math.min(MAX_SYNCED_LISTINGS, safeListings.size());
            buf.writeVarInt(listingCount);
            for (int i = 0; i < listingCount; i++) {
                ListingDTO.encode(buf, safeListings.get(i));
            }

            // Clamped so the client always gets page ≥ 0 and totalPages ≥ 1. A page of -3 goes out
            // as 0, and a totalPages of 0 goes out as 1. read() applies the same clamps.
            buf.writeVarInt(Math.max(0, page));
            buf.writeVarInt(Math.max(1, totalPages));
            buf.writeVarInt(Math.max(0, totalMatching));

            List<BuyOrderDTO> safeOrders = buyOrders == null ? List.of() : buyOrders;
            int orderCount = Math.min(MAX_SYNCED_BUY_ORDERS, safeOrders.size());
            buf.writeVarInt(orderCount);
            for (int i = 0; i < orderCount; i++) {
                BuyOrderDTO.encode(buf, safeOrders.get(i));
            }

            List<ReceiptDTO> safeRec = recentReceipts == null ? List.of() : recentReceipts;
            int recCount = Math.min(MAX_SYNCED_RECEIPTS, safeRec.size());
            buf.writeVarInt(recCount);
            for (int i = 0; i < recCount; i++) {
                ReceiptDTO.encode(buf, safeRec.get(i));
            }

            List<ItemStack> safeMail = mailboxPreview == null ? List.of() : mailboxPreview;
            int mailCount = Math.min(MAX_MAILBOX_PREVIEW, safeMail.size());
            buf.writeVarInt(mailCount);
            for (int i = 0; i < mailCount; i++) {
                ItemStack.STREAM_CODEC.encode(buf, safeMail.get(i));
            }

            // These counters are sent as given and not clamped, unlike confirmEmeraldThreshold
            // below.
            buf.writeVarInt(pendingEmeralds);
            buf.writeVarInt(pendingDiamonds);
            buf.writeVarInt(pendingItemsCount);
            buf.writeVarInt(playerEmeralds);
            buf.writeVarInt(playerDiamonds);
            buf.writeVarInt(activePlayerListings);
            buf.writeVarInt(maxPlayerListings);
            // Forced to at least 1: a threshold of 0 is sent as 1, and read() enforces the same
            // floor.
            buf.writeVarInt(Math.max(1, confirmEmeraldThreshold));
            buf.writeLong(serverNowMs);

            // The dynamic-price map goes before the lowest-BIN map. read() must call readDoubleMap
            // in this same order, with the matching caps.
            writeDoubleMap(buf, dynamicPrices, MAX_SYNCED_DYNAMIC_PRICES);
            writeDoubleMap(buf, lowestBinPrices, MAX_SYNCED_LOWEST_BIN);

            buf.writeBoolean(marketFrozen);
            buf.writeBoolean(buyOrdersEnabled);
            buf.writeBoolean(kitsEnabled);
            // Null feedback goes out as an empty string, so the decoded message is never null.
            buf.writeUtf(feedbackMessage == null ? "" : feedbackMessage, 256);
            buf.writeBoolean(feedbackSuccess);
            buf.writeBoolean(openScreen);
        }

        /**
         * Writes the entry count capped at cap, then stops iterating once that many entries are
         * written. Which entries survive depends on the map's iteration order. For a HashMap of
         * 650 entries with cap 512, some unspecified 512 are sent.
         */
        private static void writeDoubleMap(RegistryFriendlyByteBuf buf, Map<String, Double> map, int cap) {
            Map<String, Double> safe = map == null ? Map.of() : map;
            int count = Math.min(cap, safe.size());
            buf.writeVarInt(count);
            int written = 0;
            for (Map.Entry<String, Double> e : safe.entrySet()) {
                if (written >= count) break;
                buf.writeUtf(e.getKey(), 128);
                buf.writeDouble(e.getValue());
                written++;
            }
        }

        /**
         * Returns a new HashMap holding only positive, finite values among the first cap entries.
         * An entry with value 0, a negative value or NaN is read and dropped, so the result may
         * have fewer than the sent count.
         */
        private static Map<String, Double> readDoubleMap(RegistryFriendlyByteBuf buf, int cap) {
            // The count is bounded to 0..4096 independently of cap, so the loop reads up to 4096
            // entries even when cap is smaller.
            int rawCount = Math.max(0, Math.min(4096, buf.readVarInt()));
            // Sized to the number of entries that can be kept, not to the raw count.
            Map<String, Double> out = new HashMap<>(Math.min(cap, rawCount));
            // Every entry is consumed to keep the buffer aligned; only the first cap valid ones are kept.
            for (int i = 0; i < rawCount; i++) {
                String k = buf.readUtf(128);
                double v = buf.readDouble();
                if (i < cap && Double.isFinite(v) && v > 0) {
                    out.put(k, v);
                }
            }
            return out;
        }

        /**
         * Every list count is clamped to its cap before its ArrayList is allocated. The fields are
         * then read in exactly the order write() emits them.
         */
        private static SyncMarketPayload read(RegistryFriendlyByteBuf buf) {
            int listingCount = Math.max(0, Math.min(MAX_SYNCED_LISTINGS, buf.readVarInt()));
            List<ListingDTO> list = new ArrayList<>(listingCount);
            for (int i = 0; i < listingCount; i++) {
                list.add(ListingDTO.decode(buf));
            }

            int page = Math.max(0, buf.readVarInt());
            int totalPages = Math.max(1, buf.readVarInt());
            int totalMatching = Math.max(0, buf.readVarInt());

            int orderCount = Math.max(0, Math.min(MAX_SYNCED_BUY_ORDERS, buf.readVarInt()));
            List<BuyOrderDTO> orders = new ArrayList<>(orderCount);
            for (int i = 0; i < orderCount; i++) {
                orders.add(BuyOrderDTO.decode(buf));
            }

            int recCount = Math.max(0, Math.min(MAX_SYNCED_RECEIPTS, buf.readVarInt()));
            List<ReceiptDTO> receipts = new ArrayList<>(recCount);
            for (int i = 0; i < recCount; i++) {
                receipts.add(ReceiptDTO.decode(buf));
            }

            int mailCount = Math.max(0, Math.min(MAX_MAILBOX_PREVIEW, buf.readVarInt()));
            List<ItemStack> mail = new ArrayList<>(mailCount);
            for (int i = 0; i < mailCount; i++) {
                mail.add(ItemStack.STREAM_CODEC.decode(buf));
            }

            // Read without clamping, so negative values written by write() come back negative.
            int pendingEmeralds = buf.readVarInt();
            int pendingDiamonds = buf.readVarInt();
            int pendingItemsCount = buf.readVarInt();
            int playerEmeralds = buf.readVarInt();
            int playerDiamonds = buf.readVarInt();
            int activePlayerListings = buf.readVarInt();
            int maxPlayerListings = buf.readVarInt();
            int confirmEmeraldThreshold = Math.max(1, buf.readVarInt());
            long serverNowMs = buf.readLong();
            Map<String, Double> dynamicPrices = readDoubleMap(buf, MAX_SYNCED_DYNAMIC_PRICES);
            Map<String, Double> lowestBinPrices = readDoubleMap(buf, MAX_SYNCED_LOWEST_BIN);
            boolean marketFrozen = buf.readBoolean();
            boolean buyOrdersEnabled = buf.readBoolean();
            boolean kitsEnabled = buf.readBoolean();
            // Accepts up to 256 characters, the same limit write() uses for the feedback message.
            String feedbackMessage = buf.readUtf(256);
            boolean feedbackSuccess = buf.readBoolean();
            boolean openScreen = buf.readBoolean();

            return new SyncMarketPayload(
                    list,
                    page,
                    totalPages,
                    totalMatching,
                    orders,
                    receipts,
                    mail,
                    pendingEmeralds,
                    pendingDiamonds,
                    pendingItemsCount,
                    playerEmeralds,
                    playerDiamonds,
                    activePlayerListings,
                    maxPlayerListings,
                    confirmEmeraldThreshold,
                    serverNowMs,
                    dynamicPrices,
                    lowestBinPrices,
                    marketFrozen,
                    buyOrdersEnabled,
                    kitsEnabled,
                    feedbackMessage,
                    feedbackSuccess,
                    openScreen
            );
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * targetId is ZERO_UUID when no target applies. aux holds a free-form string of up to 1024
     * characters, such as the item id in the CREATE_BUY_ORDER round trip below.
     */
    public record MarketActionPayload(Action action, UUID targetId, int slotIndex, int price, String aux) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarketActionPayload> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("playermarket", "market_action")
        );

        /**
         * For actions without aux text: aux becomes an empty string, never null.
         */
        public MarketActionPayload(Action action, UUID targetId, int slotIndex, int price) {
            this(action, targetId, slotIndex, price, "");
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, MarketActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                buf -> read(buf)
        );

        /**
         * Null targetId and null aux are replaced by ZERO_UUID and an empty string. slotIndex and
         * price go out unchecked.
         */
        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeByte(action.ordinal());
            buf.writeUUID(targetId == null ? ZERO_UUID : targetId);
            buf.writeVarInt(slotIndex);
            buf.writeVarInt(price);
            buf.writeUtf(aux == null ? "" : aux, 1024);
        }

        private static MarketActionPayload read(RegistryFriendlyByteBuf buf) {
            Action[] values = Action.values();
            int ord = buf.readByte();
            // An unknown action ordinal, including a negative one from the signed byte, decodes as
            // REFRESH.
            Action action = ord >= 0 && ord < values.length ? values[ord] : Action.REFRESH;
            UUID targetId = buf.readUUID();
            int slotIndex = buf.readVarInt();
            int price = buf.readVarInt();
            String aux = buf.readUtf(1024);
            return new MarketActionPayload(action, targetId, slotIndex, price, aux);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Round-trips hand-built payloads through an in-memory buffer and throws IllegalStateException
     * on any mismatch or leftover byte. The listings and mailbox lists are empty, so no ItemStack
     * goes through the codec with the empty registry access.
     */
    public static void verifyCodecInvariants() {
        Map<String, Double> hugePrices = new HashMap<>();
        // Builds 650 entries, each value between 1.5 and 20.5 and so always positive and finite.
        // This forces write() to truncate to 512 and lets readDoubleMap keep every one of them.
        for (int i = 0; i < 650; i++) {
            hugePrices.put("minecraft:test_item_" + i, 1.5 + (i % 20));
        }
        List<BuyOrderDTO> orders = List.of(new BuyOrderDTO(
                UUID.randomUUID(), UUID.randomUUID(), "Buyer1", "minecraft:obsidian",
                MarketEconomy.Currency.EMERALD, 64, 2, 999999L));
        List<ReceiptDTO> receipts = List.of(new ReceiptDTO(123456L, RECEIPT_SOLD, "minecraft:obsidian", 32, 61,
                MarketEconomy.Currency.EMERALD, "Alex"));

        SyncMarketPayload original = new SyncMarketPayload(
                List.of(), 2, 5, 140, orders, receipts, List.of(),
                12, 3, 2, 64, 9, 2, 8, 10, 1000L, hugePrices,
                Map.of("minecraft:obsidian", 1.8), false, true, true, "Bought!", true, true);

        // Heap buffer from Unpooled; the finally block releases it even when a check throws.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        try {
            SyncMarketPayload.STREAM_CODEC.encode(buf, original);
            SyncMarketPayload decoded = SyncMarketPayload.STREAM_CODEC.decode(buf);
            // Any leftover byte means write() emitted a field that read() did not consume.
            if (buf.readableBytes() != 0) {
                throw new IllegalStateException("Leftover bytes in SyncMarketPayload: " + buf.readableBytes());
            }
            // 512 is the 650 entries cut to MAX_SYNCED_DYNAMIC_PRICES. getOrDefault returns 0 when
            // obsidian is missing, which fails the 1.8 comparison. The threshold of 10 shows the
            // max(1, …) floor leaves legal values unchanged.
            if (decoded.dynamicPrices().size() != MAX_SYNCED_DYNAMIC_PRICES || decoded.buyOrders().size() != 1
                    || decoded.recentReceipts().size() != 1
                    || decoded.lowestBinPrices().getOrDefault("minecraft:obsidian", 0D) != 1.8
                    || decoded.confirmEmeraldThreshold() != 10
                    || !"Bought!".equals(decoded.feedbackMessage())) {
                throw new IllegalStateException("Decoded SyncMarketPayload mismatch");
            }

            // Reuses the same buffer. Because the sync payload left zero readable bytes, this
            // payload starts exactly at the reader index.
            MarketActionPayload act = new MarketActionPayload(Action.CREATE_BUY_ORDER, ZERO_UUID, 64, 2, "minecraft:obsidian");
            MarketActionPayload.STREAM_CODEC.encode(buf, act);
            MarketActionPayload decAct = MarketActionPayload.STREAM_CODEC.decode(buf);
            if (buf.readableBytes() != 0 || decAct.action() != Action.CREATE_BUY_ORDER
                    || decAct.slotIndex() != 64 || decAct.price() != 2) {
                throw new IllegalStateException("Decoded MarketActionPayload mismatch");
            }
        } finally {
            buf.release();
        }
    }

    /**
     * A stronger invariant than {@link #verifyCodecInvariants()}: after running it, round-trips a
     * listing and mailbox preview holding a filled Shulker box (27 stacks of 64 obsidian) through
     * the sync codec using the given {@link RegistryAccess}, checking the wire size and the decoded
     * contents.
     */
    public static void verifyCodecInvariantsWithRealItems(RegistryAccess regAccess) {
        // Runs the registry-free checks first, so a basic codec misalignment fails before any item
        // encoding is tried.
        verifyCodecInvariants();

        // Fills all 27 container slots with full stacks of 64 obsidian, the heaviest item content
        // this check uses.
        ItemStack shulker = new ItemStack(Items.SHULKER_BOX);
        List<ItemStack> slots = new ArrayList<>(27);
        for (int i = 0; i < 27; i++) slots.add(new ItemStack(Items.OBSIDIAN, 64));
        shulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(slots));

        ListingDTO dto = new ListingDTO(
                UUID.randomUUID(), UUID.randomUUID(), "Trader",
                MarketEconomy.Currency.EMERALD,
                MarketEconomy.Category.BLOCKS,
                1200, 1500, 99_999_999L, shulker);

        // The same box goes out twice: once inside the listing and once as a copy in the mailbox
        // preview. This exercises both item-bearing sections of the payload.
        SyncMarketPayload payload = new SyncMarketPayload(
                List.of(dto), 0, 1, 1,
                List.of(), List.of(), List.of(shulker.copy()),
                500, 10, 1, 64, 9, 1, 8, 10, 1000L,
                Map.of("minecraft:obsidian", 2.0),
                Map.of("minecraft:obsidian", 0.7),
                false, true, true, "OK", true, false);

        // Uses the caller's registry access because ItemStack.STREAM_CODEC needs it to encode real
        // items.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), regAccess);
        try {
            SyncMarketPayload.STREAM_CODEC.encode(buf, payload);
            int wireSize = buf.readableBytes();
            // The encoded size must be above 0 and at most 16 * 1024 = 16384 bytes, even though it
            // carries two full boxes.
            if (wireSize <= 0 || wireSize > 16 * 1024) {
                throw new IllegalStateException("Unexpected filled-Shulker packet size: " + wireSize);
            }
            SyncMarketPayload decoded = SyncMarketPayload.STREAM_CODEC.decode(buf);
            // Expects 27 * 64 = 1728 units back from the decoded listing item, plus exactly one
            // mailbox stack and no leftover bytes.
            if (buf.readableBytes() != 0
                    || decoded.listings().size() != 1
                    || MarketEconomy.totalUnits(decoded.listings().get(0).item()) != 27 * 64
                    || decoded.mailboxPreview().size() != 1) {
                throw new IllegalStateException("Filled-Shulker round-trip mismatch");
            }
        } finally {
            buf.release();
        }
    }
}
