/*
 * Validates, prices and settles player-market trades in two currencies, emeralds and diamonds. A
 * stack passes validateSellable first. evaluate then sorts it into a Currency and a Category and
 * builds a reference price from four things: the static base tables, optional dynamic per-unit
 * prices, an enchantment bonus and a durability discount. A filled shulker box is priced as the
 * sum of its identical contents. computeMarketTrend and saturationDemandFactor give per-category
 * multipliers for callers to apply, and planCurrencyPayment and compressToBlocks split amounts
 * into loose units and nine-unit blocks. The class keeps no mutable state of its own and reads
 * only MarketConfig; verifyInvariants and verifyRuntimeItemInvariants check these rules.
 */
package com.garvilor.playermarket;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Static helper holder: the private constructor below prevents instances, and every member is
 * static.
 */
public final class MarketEconomy {
        public static final int MAX_ACTIVE_LISTINGS_PER_PLAYER = 8;
        /**
         * Upper bound shared by reference prices, per-unit buy-order prices and total buy-order
         * escrow; clampPrice pins any price into 1..99999.
         */
        public static final int MAX_LISTING_PRICE = 99999; 
        /**
         * 27 slots × 64 = 1728, the same figure totalUnits reports for a full homogeneous box.
         */
        public static final int MAX_BUY_ORDER_QTY = 1728; // Allows up to 1 full Shulker Box of items
        public static final int MAX_ITEM_NBT_BYTES = 8192; // 8KB item data cap
        /**
         * listingDurationMs picks between these two, so diamond-priced listings run seven times as
         * long as emerald ones.
         */
        public static final long EMERALD_LISTING_DURATION_MS = 24L * 60L * 60L * 1000L; // 24 hours for Emeralds
        public static final long DIAMOND_LISTING_DURATION_MS = 7L * 24L * 60L * 60L * 1000L; // 7 days for Diamonds
        /**
         * At this rate a price of 100 pays floor(100 × 0.05) = 5. computeSalesTax itself reads its
         * rate from MarketConfig.
         */
        public static final double SALES_TAX_RATE = 0.05;
        /**
         * Also the floor of a diamond-priced shulker reference price in
         * evaluateHomogeneousShulker.
         */
        public static final int MIN_TAXABLE_PRICE = 10; // prices below this are untaxed
        /**
         * Each currency carries a display symbol, a label and a packed colour int for its accent.
         */
        public enum Currency {
                EMERALD("\u2756", "Emerald", 0xFF10B981),
                DIAMOND("\u25C6", "Diamond", 0xFF22D3EE);

                public final String symbol;
                public final String label;
                public final int accentColor;

                Currency(String symbol, String label, int accentColor) {
                        this.symbol = symbol;
                        this.label = label;
                        this.accentColor = accentColor;
                }
        }
        // ALL is a virtual "every category" filter; real items are never classified as ALL.
        public enum Category {
                ALL("All"),
                GEAR("Gear & Tools"),
                CONSUMABLES("Consumables"),
                RESOURCES("Resources"),
                BLOCKS("Blocks");

                public final String label;

                Category(String label) {
                        this.label = label;
                }
        }

        /**
         * Result of evaluate: referencePrice always lies in 1..MAX_LISTING_PRICE, and
         * returnsEmptyBoxToSeller is true only for an emerald-priced filled shulker box.
         */
        public record Valuation(Currency currency, Category category, int referencePrice, boolean returnsEmptyBoxToSeller) {
        }

        // --- Preset Kits (fixed item combinations) ---
        public record KitPart(String itemId, int count) {
        }

        /**
         * iconItemId and each KitPart.itemId use the namespace:path form that itemKey returns, so
         * they can be matched against the price tables.
         */
        public record PresetKit(String id, String title, String subtitle, String iconItemId, List<KitPart> parts) {
        }

        /**
         * Immutable list built with List.of. At the static emerald prices below, the flight kit's
         * parts come to 64 × 0.35 + 16 × 2.0 = 54.4 before any dynamic price.
         */
        public static final List<PresetKit> PRESET_KITS = List.of(
                new PresetKit("flight", "Flight Kit", "64x Rockets + 16x XP Bottles", "minecraft:firework_rocket",
                        List.of(new KitPart("minecraft:firework_rocket", 64), new KitPart("minecraft:experience_bottle", 16))),
                new PresetKit("raid", "Raid & PvP Kit", "8x Golden Apples + 32x Wind Charges + 16x Pearls", "minecraft:golden_apple",
                        List.of(new KitPart("minecraft:golden_apple", 8), new KitPart("minecraft:wind_charge", 32), new KitPart("minecraft:ender_pearl", 16))),
                new PresetKit("nether", "Nether Prep Kit", "32x Obsidian + 8x Golden Apples + 32x Steak", "minecraft:obsidian",
                        List.of(new KitPart("minecraft:obsidian", 32), new KitPart("minecraft:golden_apple", 8), new KitPart("minecraft:cooked_beef", 32))),
                new PresetKit("xp_repair", "XP & Enchant Kit", "32x XP Bottles + 32x Amethyst + 32x Quartz", "minecraft:experience_bottle",
                        List.of(new KitPart("minecraft:experience_bottle", 32), new KitPart("minecraft:amethyst_shard", 32), new KitPart("minecraft:quartz", 32))));

        /**
         * Per-unit diamond prices. Any id in this map is also forced to Currency.DIAMOND by
         * classifyCurrency, and an unlisted diamond-priced id falls back to 3. netherite_block is
         * 162 = 9 × 18 (the ingot price), which verifyInvariants checks.
         */
        private static final Map<String, Integer> DIAMOND_BASE_PRICES = Map.ofEntries(
                Map.entry("minecraft:netherite_block", 162), Map.entry("minecraft:netherite_ingot", 18),
                Map.entry("minecraft:netherite_scrap", 4), Map.entry("minecraft:ancient_debris", 4),
                Map.entry("minecraft:netherite_upgrade_smithing_template", 10), Map.entry("minecraft:elytra", 32),
                Map.entry("minecraft:nether_star", 24), Map.entry("minecraft:beacon", 28),
                Map.entry("minecraft:heavy_core", 26), Map.entry("minecraft:mace", 30),
                Map.entry("minecraft:trident", 16), Map.entry("minecraft:shulker_box", 9),
                Map.entry("minecraft:shulker_shell", 4), Map.entry("minecraft:enchanted_golden_apple", 12),
                Map.entry("minecraft:totem_of_undying", 6), Map.entry("minecraft:dragon_head", 20),
                Map.entry("minecraft:dragon_egg", 128), Map.entry("minecraft:wither_skeleton_skull", 7),
                Map.entry("minecraft:heart_of_the_sea", 8), Map.entry("minecraft:conduit", 12),
                Map.entry("minecraft:netherite_sword", 28), Map.entry("minecraft:netherite_pickaxe", 28),
                Map.entry("minecraft:netherite_axe", 28), Map.entry("minecraft:netherite_shovel", 26),
                Map.entry("minecraft:netherite_hoe", 26), Map.entry("minecraft:netherite_helmet", 26),
                Map.entry("minecraft:netherite_chestplate", 32), Map.entry("minecraft:netherite_leggings", 28),
                Map.entry("minecraft:netherite_boots", 26), Map.entry("minecraft:diamond_sword", 3),
                Map.entry("minecraft:diamond_pickaxe", 4), Map.entry("minecraft:diamond_axe", 4),
                Map.entry("minecraft:diamond_shovel", 2), Map.entry("minecraft:diamond_hoe", 3),
                Map.entry("minecraft:diamond_helmet", 5), Map.entry("minecraft:diamond_chestplate", 9),
                Map.entry("minecraft:diamond_leggings", 7), Map.entry("minecraft:diamond_boots", 4),
                Map.entry("minecraft:enchanted_book", 4), Map.entry("minecraft:sponge", 3),
                Map.entry("minecraft:trial_key", 3), Map.entry("minecraft:ominous_trial_key", 6),
                Map.entry("minecraft:breeze_rod", 2), Map.entry("minecraft:blaze_rod", 1),
                Map.entry("minecraft:nautilus_shell", 2), Map.entry("minecraft:dragon_breath", 2),
                Map.entry("minecraft:echo_shard", 3)
        );

        /**
         * Per-unit emerald prices, many of them fractional, so the stack count matters before
         * rounding: 64 rockets give 64 × 0.35 = 22.4, which evaluateSingleStack rounds to 22.
         * Unlisted ids fall back to 2.0 for CONSUMABLES and 0.35 for everything else.
         */
        private static final Map<String, Double> EMERALD_BASE_PRICES = Map.ofEntries(
                Map.entry("minecraft:potion", 6.0D), Map.entry("minecraft:splash_potion", 8.0D), 
                Map.entry("minecraft:lingering_potion", 12.0D), Map.entry("minecraft:tipped_arrow", 1.5D), 
                Map.entry("minecraft:golden_apple", 8.0D), Map.entry("minecraft:golden_carrot", 0.5D), 
                Map.entry("minecraft:experience_bottle", 2.0D), Map.entry("minecraft:ender_pearl", 2.0D), 
                Map.entry("minecraft:ender_eye", 4.0D), Map.entry("minecraft:firework_rocket", 0.35D),
                Map.entry("minecraft:wind_charge", 1.5D), Map.entry("minecraft:obsidian", 2.0D), 
                Map.entry("minecraft:crying_obsidian", 4.0D), Map.entry("minecraft:end_crystal", 10.0D),
                Map.entry("minecraft:quartz", 0.35D), Map.entry("minecraft:quartz_block", 1.2D),
                Map.entry("minecraft:amethyst_shard", 1.5D), Map.entry("minecraft:amethyst_block", 4.5D),
                Map.entry("minecraft:prismarine", 0.75D), Map.entry("minecraft:sea_lantern", 3.5D),
                Map.entry("minecraft:blue_ice", 4.0D), Map.entry("minecraft:packed_ice", 1.0D),
                Map.entry("minecraft:slime_block", 5.0D), Map.entry("minecraft:slime_ball", 0.7D),
                Map.entry("minecraft:honeycomb_block", 3.0D), Map.entry("minecraft:honeycomb", 0.8D),
                Map.entry("minecraft:copper_block", 1.5D), Map.entry("minecraft:redstone_block", 2.0D),
                Map.entry("minecraft:hopper", 4.0D), Map.entry("minecraft:observer", 2.5D),
                Map.entry("minecraft:sticky_piston", 3.0D), Map.entry("minecraft:crafter", 3.5D),
                Map.entry("minecraft:sculk_sensor", 6.0D), Map.entry("minecraft:name_tag", 10.0D),
                Map.entry("minecraft:saddle", 8.0D), Map.entry("minecraft:phantom_membrane", 4.0D),
                Map.entry("minecraft:ghast_tear", 8.0D), Map.entry("minecraft:nether_wart", 0.35D),
                Map.entry("minecraft:glow_ink_sac", 1.5D), Map.entry("minecraft:gunpowder", 0.5D),
                Map.entry("minecraft:blaze_powder", 1.5D), Map.entry("minecraft:cooked_beef", 0.35D),
                Map.entry("minecraft:bread", 0.35D)
        );

        // --- Economic Heartbeat: rotating Boom/Glut cycle (deterministic seed per time window, no stored state) ---
        public static final long TREND_WINDOW_MS = 25L * 60L * 1000L; // 25-minute rotations

        /**
         * Boom and glut always name two different real categories; the other two categories and
         * ALL get the neutral 1.0.
         */
        public record MarketTrend(long windowIndex, Category boomCategory, double boomMultiplier, Category glutCategory, double glutMultiplier) {
                public double multiplierFor(Category cat) {
                        if (cat == boomCategory) return boomMultiplier;
                        if (cat == glutCategory) return glutMultiplier;
                        return 1.0D;
                }
        }

        /**
         * The trend depends only on the window index, so every call in the same 25-minute window
         * returns the same trend without storing anything. For example, nowMs = 1,800,000 gives
         * window 1,800,000 / 1,500,000 = 1. Negative times are clamped into window 0. The draws
         * happen in a fixed order: boom index, glut offset, boom multiplier, glut multiplier.
         * Reordering them would change the trend of every window.
         */
        public static MarketTrend computeMarketTrend(long nowMs) {
                long window = Math.max(0L, nowMs) / TREND_WINDOW_MS;
                long seed = (window * 0x9E3779B97F4A7C15L) ^ 0x517CC1B727220A95L;
                Random r = new Random(seed);
                Category[] cats = {Category.GEAR, Category.CONSUMABLES, Category.RESOURCES, Category.BLOCKS};
                int boomIdx = r.nextInt(cats.length);
                // An offset of 1..3 past the boom index, taken mod 4, can never land back on the
                // boom index. For example, boomIdx 3 with offset 2 gives (3 + 1 + 2) % 4 = 2,
                // which is RESOURCES.
                int glutIdx = (boomIdx + 1 + r.nextInt(cats.length - 1)) % cats.length;
                // Conservative power envelope: Surge Boom 1.20..1.45, Glut Saturation 0.70..0.85
                double boomMult = 1.20D + r.nextDouble() * 0.25D;
                // nextDouble lies in [0, 1), so glut falls in [0.70, 0.85) and boom in [1.20,
                // 1.45). verifyInvariants checks these bounds with a small tolerance.
                double glutMult = 0.70D + r.nextDouble() * 0.15D;
                return new MarketTrend(window, cats[boomIdx], boomMult, cats[glutIdx], glutMult);
        }

        // Saturation penalty: 1.0 at zero saturation, falling linearly to a floor of 0.60 at saturation >= 1.
        // Non-finite input counts as zero saturation.
        public static double saturationDemandFactor(double saturation) {
                // Worked values: 0.5 gives 1 − 0.4 × 0.5 = 0.8; 9.0 is clamped to 1 and gives 0.6;
                // NaN counts as 0 and gives 1.0.
                double s = Math.max(0.0D, Math.min(1.0D, Double.isFinite(saturation) ? saturation : 0.0D));
                return 1.0D - 0.4D * s;
        }

        private MarketEconomy() {
        }

        /**
         * Checks the item type only, so components such as a custom name do not change the result.
         */
        public static boolean isCurrencyItem(ItemStack stack) {
                return stack.is(Items.EMERALD) || stack.is(Items.EMERALD_BLOCK) || stack.is(Items.DIAMOND) || stack.is(Items.DIAMOND_BLOCK);
        }

        // Pure currency = no custom name, no custom data and no enchantments.
        public static boolean isPureCurrencyStack(ItemStack stack, Item loose, Item block) {
                // The caller passes the loose and block items of one currency, for example
                // Items.EMERALD and Items.EMERALD_BLOCK.
                if (!stack.is(loose) && !stack.is(block)) {
                        return false;
                }
                // Only these three properties are checked; other components do not make a stack
                // impure.
                return stack.get(DataComponents.CUSTOM_NAME) == null
                                && stack.get(DataComponents.CUSTOM_DATA) == null
                                && !stack.isEnchanted();
        }

        // Vanilla shulker boxes of every colour; ids from other namespaces are excluded.
        public static boolean isShulkerBoxId(String id) {
                // For example, "minecraft:red_shulker_box" matches, while
                // "somemod:iron_shulker_box" and null do not.
                return id != null && id.startsWith("minecraft:") && ("minecraft:shulker_box".equals(id) || id.endsWith("_shulker_box"));
        }

        public static boolean isShulkerBox(ItemStack stack) {
                // An empty stack returns false before any registry lookup.
                return !stack.isEmpty() && isShulkerBoxId(itemKey(stack));
        }

        // Registry id of the stack's item; never the custom name.
        public static String itemKey(ItemStack stack) {
                // The key has the namespace:path form used by the price tables, the dynamic price
                // map and MarketConfig's blacklist.
                return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        }

        // A filled shulker box is keyed by its first inner item; anything else by its own id.
        public static String effectiveItemKey(ItemStack stack) {
                // An empty box, or a non-box container, falls back to its own id. A filled box is
                // keyed by the first non-empty slot.
                List<ItemStack> inner = getContainerItems(stack);
                if (!inner.isEmpty() && isShulkerBox(stack)) {
                        return itemKey(inner.get(0));
                }
                return itemKey(stack);
        }

        // Non-empty copies of the items in the CONTAINER component; empty when the component is absent.
        public static List<ItemStack> getContainerItems(ItemStack stack) {
                // nonEmptyItemCopyStream skips empty slots, so element 0 is the first occupied
                // slot rather than slot 0.
                ItemContainerContents container = stack.get(DataComponents.CONTAINER);
                if (container == null) {
                        return List.of();
                }
                return container.nonEmptyItemCopyStream().toList();
        }

        // Raw item count: a filled shulker box counts its contents (27x64 = 1728), otherwise the stack count; at least 1.
        public static int totalUnits(ItemStack stack) {
                // A null or empty stack counts as 1, so unitPrice never divides by zero.
                if (stack == null || stack.isEmpty()) {
                        return 1;
                }
                List<ItemStack> inner = getContainerItems(stack);
                // Only shulker boxes are summed; a different filled container counts by its own
                // stack count. For example, 27 × 64 obsidian sums to 1728, while an empty box
                // counts 1.
                if (!inner.isEmpty() && isShulkerBox(stack)) {
                        int sum = 0;
                        for (ItemStack s : inner) {
                                sum += s.getCount();
                        }
                        return Math.max(1, sum);
                }
                return Math.max(1, stack.getCount());
        }

        // Per-unit price of a total price spread over the stack's raw units.
        public static double unitPrice(ItemStack stack, int totalPrice) {
                // For example, 16 rockets at a total of 8 give 0.5 each, and a full 1728-unit box
                // at 99999 gives about 57.87 each.
                return (double) totalPrice / totalUnits(stack);
        }

        // Plain stack: not damaged and no data components changed from the item's defaults.
        public static boolean isPlainStack(ItemStack stack) {
                // A fresh 16-rocket stack passes. A potion with only a custom name fails through
                // the components patch, as verifyRuntimeItemInvariants checks.
                return stack != null
                                && !stack.isEmpty()
                                && !stack.isDamaged()
                                && stack.getComponentsPatch().isEmpty();
        }

        // Strict payload validator: returns a human reason (null = ok). Anti-bait-and-switch + anti-nested-container checks live here.
        public static String validateSellable(ItemStack stack) {
                // Checks run in a fixed order and the first failing rule returns its message. Only
                // a stack that passes all of them gets null.
                if (stack == null || stack.isEmpty()) {
                        return "Selected slot is empty.";
                }
                // This checks the top-level item only; currency inside a shulker box is caught in
                // the loop below.
                if (isCurrencyItem(stack)) {
                        return "Currencies cannot be listed.";
                }
                // Strict Upstream Blacklist Protection!
                String topId = itemKey(stack);
                if (MarketConfig.isBlacklisted(topId)) {
                        return "This item is blacklisted on the market.";
                }
                // Unopened loot tables and filled bundles are not visible through the CONTAINER component; reject them explicitly.
                if (stack.get(DataComponents.CONTAINER_LOOT) != null) {
                        return "Unopened loot containers cannot be listed.";
                }
                BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
                // An empty bundle passes here; only a bundle holding items is rejected.
                if (bundle != null && !bundle.isEmpty()) {
                        return "Empty bundles before listing.";
                }
                List<ItemStack> contents = getContainerItems(stack);
                // A filled container of any kind other than a vanilla shulker box is refused
                // outright.
                if (!contents.isEmpty()) {
                        if (!isShulkerBox(stack)) {
                                return "Empty containers before listing.";
                        }
                        // Block Shulker contents if the inner item is blacklisted!
                        ItemStack first = contents.get(0);
                        // Only the first item is checked against the blacklist. The identity check
                        // in the loop makes every other item match it, so any box that passes
                        // holds only this item.
                        if (MarketConfig.isBlacklisted(itemKey(first))) {
                                return "Shulker box contains a blacklisted item.";
                        }
                        for (ItemStack inner : contents) {
                                if (isCurrencyItem(inner)) {
                                        return "Shulker boxes cannot contain currency.";
                                }
                                BundleContents innerBundle = inner.get(DataComponents.BUNDLE_CONTENTS);
                                // A filled bundle or a filled container inside the box counts as
                                // nesting. An empty inner container passes this check but must
                                // still match the first item.
                                if ((innerBundle != null && !innerBundle.isEmpty()) || !getContainerItems(inner).isEmpty()) {
                                        return "Nested containers cannot be listed.";
                                }
                                // Compares item type and components but not count, so a 63-stack
                                // and a 64-stack of plain obsidian can share a box.
                                if (!ItemStack.isSameItemSameComponents(first, inner)) {
                                        return "Bulk Shulker items must be identical (same type & NBT).";
                                }
                        }
                }
                return null;
        }

        /**
         * Validates a request from its registry id and numbers alone, with no ItemStack; it
         * returns the first failing reason or null. For example, obsidian × 64 at 2 passes, while
         * 1000 at 200 fails only at the escrow step.
         */
        public static String validateBuyOrderParams(String itemId, int count, int pricePerUnit) {
                // The only format check is the presence of a colon, so any string with a namespace
                // separator reaches the blacklist lookup.
                if (itemId == null || !itemId.contains(":")) {
                        return "Invalid item ID.";
                }
                if (MarketConfig.isBlacklisted(itemId)) {
                        return "This item is blacklisted on the market.";
                }
                // Bundles of every colour are caught by the "_bundle" suffix, and the plain bundle
                // by its exact id.
                if (isShulkerBoxId(itemId) || itemId.endsWith("_bundle") || itemId.equals("minecraft:bundle")) {
                        return "Containers cannot be requested via Buy Orders.";
                }
                if (itemId.equals("minecraft:emerald") || itemId.equals("minecraft:emerald_block")
                                || itemId.equals("minecraft:diamond") || itemId.equals("minecraft:diamond_block")) {
                        return "Currencies cannot be requested via Buy Orders.";
                }
                if (count < 1 || count > MAX_BUY_ORDER_QTY) {
                        return "Quantity must be between 1 and " + MAX_BUY_ORDER_QTY + ".";
                }
                if (pricePerUnit < 1 || pricePerUnit > MAX_LISTING_PRICE) {
                        return "Price per unit must be between 1 and " + MAX_LISTING_PRICE + ".";
                }
                // Both factors are already bounded, so the product is at most 1728 × 99999 =
                // 172,798,272. For example, 64 × 2 = 128 passes and 1000 × 200 = 200,000 is
                // refused.
                long total = (long) count * pricePerUnit;
                if (total <= 0 || total > MAX_LISTING_PRICE) {
                        return "Total escrow cannot exceed " + MAX_LISTING_PRICE + ".";
                }
                return null;
        }

        // Median of the positive finite values, rounded to 2 decimals (resists single outliers).
        public static double computeMedian(List<Double> values) {
                if (values == null || values.isEmpty()) {
                        return 0.0D;
                }
                // Drops nulls, NaN, infinities, zeros and negatives, then sorts the rest
                // ascending. If nothing is left, the method returns 0.
                double[] sorted = values.stream().filter(v -> v != null && Double.isFinite(v) && v > 0.0D).mapToDouble(Double::doubleValue).sorted().toArray();
                if (sorted.length == 0) {
                        return 0.0D;
                }
                int mid = sorted.length / 2;
                // Odd count: [2, 2, 2, 2.5, 999] gives sorted[2] = 2. Even count: [1, 2, 4, 100]
                // gives (2 + 4) / 2 = 3. Either way the outlier has no effect.
                double med = (sorted.length % 2 == 1) ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2.0D;
                // Math.round on the value × 100 keeps two decimals, so 1.23456 becomes 1.23.
                return Math.round(med * 100.0D) / 100.0D;
        }

        public static boolean isSellable(ItemStack stack) {
                return validateSellable(stack) == null;
        }

        // Durability factor, power 2 (a worn dura-100 pick 75%-->56%), floored at 0.05.
        public static double durabilityFactor(int damage, int maxDamage) {
                // An undamaged or non-damageable item keeps its full value.
                if (maxDamage <= 0 || damage <= 0) {
                        return 1.0D;
                }
                // Remaining fraction squared: damage 50 of 100 gives 0.5² = 0.25, and damage 25 of
                // 100 gives 0.75² ≈ 0.56. The 0.05 floor takes over once less than about 22%
                // durability remains, for example when fully broken.
                double ratio = Math.max(0.0D, Math.min(1.0D, (double) (maxDamage - damage) / maxDamage));
                return Math.max(0.05D, ratio * ratio);
        }

        /**
         * Flat bonus per unit, added on top of the unit price. Sharpness V plus Unbreaking III
         * gives power 8, worth 8 × 1.25 = 10 diamonds or 8 × 3 = 24 emeralds. Curses add nothing.
         */
        public static double enchantmentUnitBonus(ItemStack stack, Currency currency) {
                int power = countEnchantmentPower(stack);
                if (power <= 0) {
                        return 0.0D;
                }
                return currency == Currency.DIAMOND ? power * 1.25D : power * 3.0D;
        }

        /**
         * A shulker box counts as bulk only when it holds items; an empty box takes the
         * single-stack path and prices as one diamond-priced box at 9.
         */
        public static Valuation evaluate(ItemStack stack, Map<String, Double> dynamicUnitPrices) {
                List<ItemStack> contents = getContainerItems(stack);
                if (!contents.isEmpty() && isShulkerBox(stack)) {
                        return evaluateHomogeneousShulker(contents, dynamicUnitPrices);
                }
                return evaluateSingleStack(stack, dynamicUnitPrices);
        }

        // Homogeneous shulker: priced as the sum of its inner stacks, keeping the first inner item's currency and category.
        // Heterogeneous boxes were already rejected by validateSellable.
        private static Valuation evaluateHomogeneousShulker(List<ItemStack> contents, Map<String, Double> dynamicUnitPrices) {
                // The caller guarantees contents is non-empty, and validateSellable has already
                // made every entry match this first item.
                ItemStack first = contents.get(0);
                // Only the sample's currency and category are kept; its own reference price is
                // discarded, and each stack is re-priced below with its own count.
                Valuation sample = evaluateSingleStack(first, dynamicUnitPrices);
                Currency currency = sample.currency();
                Category category = sample.category();
                double rawSum = 0.0D;
                for (ItemStack inner : contents) {
                        // Each inner stack adds its own count times the unit price, including any
                        // enchantment bonus and damage discount.
                        rawSum += computeRawStackReference(inner, currency, category, dynamicUnitPrices);
                }
                // Emerald bulk returns the empty box to the seller; Diamond bulk adds 9 for the box itself, with a floor of 10.
                boolean returnsBox = currency == Currency.EMERALD;
                // Emerald example: 27 × 64 obsidian at 2.0 gives 3456 and the seller keeps the
                // box. Diamond example: 27 netherite ingots at 18 give 486 + 9 = 495.
                int refPrice = returnsBox
                                ? Math.max(1, (int) Math.round(rawSum))
                                : Math.max(MIN_TAXABLE_PRICE, 9 + (int) Math.round(rawSum));
                // The cap is applied last, so a large bulk box lists at no more than 99999.
                return new Valuation(currency, category, Math.min(MAX_LISTING_PRICE, refPrice), returnsBox);
        }

        private static Valuation evaluateSingleStack(ItemStack stack, Map<String, Double> dynamicUnitPrices) {
                String id = itemKey(stack);
                int enchantPower = countEnchantmentPower(stack);
                boolean hasPotion = stack.get(DataComponents.POTION_CONTENTS) != null;
                boolean hasFood = stack.get(DataComponents.FOOD) != null;
                // Stack data feeds the category. Potion or food components win first, and
                // enchantments force GEAR for anything not already a consumable.
                Category category = classifyCategory(id, enchantPower > 0, hasPotion, hasFood);
                // Currency comes from the id alone; enchanting an emerald-priced item leaves it in
                // emeralds.
                Currency currency = classifyCurrency(id);
                double rawStackRef = computeRawStackReference(stack, currency, category, dynamicUnitPrices);
                // Rounded, then kept within 1..99999: a single quartz worth 0.35 rounds to 0 and
                // is lifted to 1.
                int refPrice = Math.max(1, Math.min(MAX_LISTING_PRICE, (int) Math.round(rawStackRef)));
                return new Valuation(currency, category, refPrice, false);
        }

        private static double computeRawStackReference(ItemStack stack, Currency currency, Category category,
                        Map<String, Double> dynamicUnitPrices) {
                String id = itemKey(stack);
                // The count is at least 1, so an empty or zero-count stack still prices one unit.
                int count = Math.max(1, stack.getCount());
                // Static base price; used whenever no dynamic price is available.
                // A positive finite dynamic price replaces the base: exact id first, otherwise the plain shulker box id for any coloured box.
                double unitRef = getBaseUnitPrice(id, currency, category);
                // For a coloured box, the plain "minecraft:shulker_box" id serves as the fallback
                // key; for every other id the fallback equals the id itself.
                String fallbackId = isShulkerBoxId(id) ? "minecraft:shulker_box" : id;
                if (dynamicUnitPrices != null) {
                        // The exact id is looked up first, and the fallback key is used only when
                        // the exact id has no entry.
                        Double dyn = dynamicUnitPrices.getOrDefault(id, dynamicUnitPrices.get(fallbackId));
                        // A missing, NaN, infinite, zero or negative dynamic price is ignored, and
                        // the static base price stays in place.
                        if (dyn != null && Double.isFinite(dyn) && dyn > 0.0D) {
                                unitRef = dyn;
                        }
                }
                // The bonus is added after the dynamic substitution but before the damage
                // discount, so it is discounted too. For example, a diamond pickaxe at 4 + 10 = 14
                // becomes 3.5 at half durability.
                unitRef += enchantmentUnitBonus(stack, currency);
                // Damaged items are discounted by the durability curve (75%->56%, never 0).
                if (stack.isDamageableItem() && stack.isDamaged()) {
                        unitRef *= durabilityFactor(stack.getDamageValue(), stack.getMaxDamage());
                }
                // Unit price times stack count.
                return unitRef * count;
        }

        /**
         * Currency is decided first; category matters only for the emerald fallback.
         */
        public static double getBaseUnitPrice(String id, Currency currency, Category category) {
                if (currency == Currency.DIAMOND) {
                        // Every shulker box colour shares the plain box's base price.
                        if (isShulkerBoxId(id)) {
                                // Any vanilla box colour gets 9, matching the plain box's table
                                // entry, so colour never changes the base price.
                                return 9;
                        }
                        return DIAMOND_BASE_PRICES.getOrDefault(id, 3);
                }
                return EMERALD_BASE_PRICES.getOrDefault(id, category == Category.CONSUMABLES ? 2.0D : 0.35D);
        }

        // Item-id --> currency, same rules as the stack-based classification.
        public static Currency classifyItemIdCurrency(String id) {
                return classifyCurrency(id);
        }

        // Item-id --> category without stack data (potions and a few foods guessed from the id; no enchantment detection).
        public static Category classifyItemIdCategory(String id) {
                // Without stack data, potions are recognised by the "potion" substring and foods
                // only by "beef", "bread" or "carrot". Any other food falls through to the id
                // rules in classifyCategory.
                return classifyCategory(id, false, id.contains("potion"),
                                id.contains("beef") || id.contains("bread") || id.contains("carrot"));
        }

        public static long listingDurationMs(Currency currency) {
                return currency == Currency.DIAMOND ? DIAMOND_LISTING_DURATION_MS : EMERALD_LISTING_DURATION_MS;
        }

        // Tax = max(1, floor(price * configured rate)) once the price reaches the configured minimum; 0 when the rate is disabled.
        public static int computeSalesTax(Currency currency, int price) {
                // Reads MarketConfig on every call. The result depends only on the configured rate
                // and minimum and the price. With rate 0.05 and minimum 10: 100 gives 5, 19 gives
                // floor(0.95) = 0 raised to 1, and 9 gives 0.
                MarketConfig.Data cfg = MarketConfig.get();
                if (cfg.salesTaxRate() <= 0.0D || price < cfg.minTaxablePrice()) return 0;
                return Math.max(1, (int) Math.floor(price * cfg.salesTaxRate()));
        }

        // Currency payment plan: loose units first, then whole blocks; the excess comes back as loose change.
        public record BlockPaymentPlan(int looseToTake, int blocksToTake, int looseChange) {
        }

        // Budget = looseAvailable + blocksAvailable*9. Null = unaffordable.
        public static BlockPaymentPlan planCurrencyPayment(int looseAvailable, int blocksAvailable, int amount) {
                // Paying zero or less takes nothing and returns an empty plan rather than null.
                if (amount <= 0) return new BlockPaymentPlan(0, 0, 0);
                // Computed in long so a large block count cannot overflow before the affordability
                // check.
                long total = looseAvailable + (long) blocksAvailable * 9;
                if (total < amount) return null;
                // Loose units are always spent before any block is broken.
                int takeLoose = Math.min(looseAvailable, amount);
                int rem = amount - takeLoose;
                if (rem == 0) return new BlockPaymentPlan(takeLoose, 0, 0);
                // Ceiling division by 9: a remainder of 11 takes (11 + 8) / 9 = 2 blocks and
                // returns 18 − 11 = 7 loose.
                int takeBlocks = (rem + 8) / 9;
                // Change is always between 0 and 8 loose, because one block fewer would not cover
                // the remainder.
                int change = takeBlocks * 9 - rem;
                return new BlockPaymentPlan(takeLoose, takeBlocks, change);
        }

        // Raw --> (blocks, loose), e.g. 3284 -> 364 blocks + 8 loose.
        public record BlockCompression(int blocks, int loose) {
        }

        /**
         * Zero or negative amounts give no blocks and no loose units.
         */
        public static BlockCompression compressToBlocks(int amount) {
                if (amount <= 0) return new BlockCompression(0, 0);
                return new BlockCompression(amount / 9, amount % 9);
        }

        public static int clampPrice(int price) {
                return Math.max(1, Math.min(MAX_LISTING_PRICE, price));
        }

        /**
         * Pure-logic self-checks that need no item registries. It throws IllegalStateException at
         * the first failure. The tax and blacklist checks read MarketConfig, so they hold only
         * when its current values match the expectations below.
         */
        public static void verifyInvariants() {
                // With rate 0.05 and minimum 10: 100 gives 5; 10, 19 and 20 each give 1 after the
                // floor of 1; 9 and 1 give 0.
                if (computeSalesTax(Currency.EMERALD, 100) != 5 || computeSalesTax(Currency.DIAMOND, MIN_TAXABLE_PRICE) != 1
                                || computeSalesTax(Currency.DIAMOND, 19) != 1 || computeSalesTax(Currency.DIAMOND, 20) != 1
                                || computeSalesTax(Currency.EMERALD, MIN_TAXABLE_PRICE - 1) != 0 || computeSalesTax(Currency.DIAMOND, 1) != 0) {
                        throw new IllegalStateException("Sales tax invariant failed");
                }
                double ingot = getBaseUnitPrice("minecraft:netherite_ingot", Currency.DIAMOND, Category.RESOURCES);
                double block = getBaseUnitPrice("minecraft:netherite_block", Currency.DIAMOND, Category.RESOURCES);
                if (Math.abs(block - ingot * 9.0D) > 0.001D) {
                        throw new IllegalStateException("Netherite block craft parity failed");
                }
                if (!isShulkerBoxId("minecraft:red_shulker_box") || isShulkerBoxId("somemod:iron_shulker_box")) {
                        throw new IllegalStateException("Shulker namespace invariant failed");
                }
                if (Math.abs(durabilityFactor(50, 100) - 0.25D) > 0.001D || durabilityFactor(0, 100) != 1.0D) {
                        throw new IllegalStateException("Durability curve invariant failed");
                }
                // Mixed loose+blocks single-currency payment math:
                // nothing is destroyed for any amount, totals always match to the unit,
                // and change only ever comes back as loose.
                BlockPaymentPlan twoBlocksPlan = planCurrencyPayment(0, 2, 11);
                // 5 loose cover 5 of 11, so the remaining 6 take one block and return 3 loose.
                BlockPaymentPlan mixedPlan = planCurrencyPayment(5, 1, 11);
                // Paying 1 from a single block breaks it and returns 8 loose.
                BlockPaymentPlan singleBlockPlan = planCurrencyPayment(0, 1, 1);
                BlockPaymentPlan emptyPlan = planCurrencyPayment(0, 0, 0);
                // With 0 loose and 2 blocks, 11 takes both blocks and returns 7. With 2 loose and
                // 1 block the budget is 11, so 12 is unaffordable and must give null.
                if (twoBlocksPlan == null || twoBlocksPlan.blocksToTake() != 2 || twoBlocksPlan.looseChange() != 7
                                || mixedPlan == null || mixedPlan.looseToTake() != 5 || mixedPlan.blocksToTake() != 1 || mixedPlan.looseChange() != 3
                                || singleBlockPlan == null || singleBlockPlan.blocksToTake() != 1 || singleBlockPlan.looseChange() != 8
                                || emptyPlan == null || emptyPlan.looseToTake() != 0 || emptyPlan.blocksToTake() != 0
                                || planCurrencyPayment(2, 1, 12) != null) {
                        throw new IllegalStateException("Block payment change invariant failed");
                }
                // The wallet starts at 13 + 20 × 9 = 193. After paying any cost from 1 to 150,
                // loose plus blocks × 9 must equal exactly 193 − cost. The plan is never null
                // because every cost is within budget.
                for (int cost = 1; cost <= 150; cost++) {
                        BlockPaymentPlan plan = planCurrencyPayment(13, 20, cost);
                        int after = (13 - plan.looseToTake() + plan.looseChange()) + (20 - plan.blocksToTake()) * 9;
                        if (after != 193 - cost) {
                                throw new IllegalStateException("Block payment conservation failed for cost " + cost);
                        }
                }
                BlockCompression c = compressToBlocks(3284);
                // Also requires the loose remainder to stay below 9, so no whole block is left
                // uncompressed.
                if (c.blocks() * 9 + c.loose() != 3284 || c.loose() >= 9) {
                        throw new IllegalStateException("Block compression invariant failed");
                }
                // Depends on MarketConfig's current blacklist containing bedrock and not obsidian.
                if (!MarketConfig.isBlacklisted("minecraft:bedrock") || MarketConfig.isBlacklisted("minecraft:obsidian")) {
                        throw new IllegalStateException("Default blacklist invariant failed");
                }
                // BuyOrder validation gate.
                if (validateBuyOrderParams("minecraft:obsidian", 64, 2) != null
                                || validateBuyOrderParams("minecraft:bedrock", 1, 10) == null
                                || validateBuyOrderParams("minecraft:emerald", 10, 1) == null
                                || validateBuyOrderParams("minecraft:shulker_box", 1, 10) == null
                                || validateBuyOrderParams("minecraft:obsidian", 1000, 200) == null) {
                        throw new IllegalStateException("BuyOrder validation invariant failed");
                }
                // Median must resist a single outlier.
                if (Math.abs(computeMedian(List.of(2.0D, 2.0D, 2.5D, 999.0D, 2.0D)) - 2.0D) > 0.001D
                                || Math.abs(computeMedian(List.of(1.0D, 2.0D, 4.0D, 100.0D)) - 3.0D) > 0.001D) {
                        throw new IllegalStateException("7d Median outlier-resistance invariant failed");
                }
                // Heartbeat: trend avoids same-category boom/glut pairs, keeps conservative multiplier bounds, and rotates across windows.
                Set<String> seenPairs = new HashSet<>();
                // Samples 12 consecutive windows, each 1000 ms past its start. The upper
                // tolerances of 1.4501 and 0.8501 allow for floating-point error. Four real
                // categories allow 4 × 3 = 12 ordered pairs, and at least 4 distinct pairs must
                // appear.
                for (int w = 0; w < 12; w++) {
                        MarketTrend t = computeMarketTrend(w * TREND_WINDOW_MS + 1000L);
                        if (t.boomCategory() == Category.ALL || t.glutCategory() == Category.ALL
                                        || t.boomCategory() == t.glutCategory()
                                        || t.boomMultiplier() < 1.20D || t.boomMultiplier() > 1.4501D
                                        || t.glutMultiplier() < 0.70D || t.glutMultiplier() > 0.8501D) {
                                throw new IllegalStateException("MarketTrend bounds invariant failed at window " + w);
                        }
                        seenPairs.add(t.boomCategory().name() + "->" + t.glutCategory().name());
                }
                if (seenPairs.size() < 4) {
                        throw new IllegalStateException("MarketTrend rotation variety too low: " + seenPairs.size());
                }
                // Saturation curve starts at 1.0 and floors at 0.60 (demand never collapses to zero).
                if (Math.abs(saturationDemandFactor(0.0D) - 1.0D) > 0.001D
                                || Math.abs(saturationDemandFactor(0.5D) - 0.80D) > 0.001D
                                || Math.abs(saturationDemandFactor(1.0D) - 0.60D) > 0.001D
                                || Math.abs(saturationDemandFactor(9.0D) - 0.60D) > 0.001D) {
                        throw new IllegalStateException("Saturation demand curve invariant failed");
                }
        }

        /**
         * Runs the pure checks outside the game: this class's invariants, then MarketPayloads'
         * codec checks, then a BrowseQuery parse. The parse must yield tab DIAMOND, category GEAR,
         * onlyMine true, search "mending" and page 2. It prints the marker only if nothing throws.
         */
        public static void main(String[] args) {
                verifyInvariants();
                MarketPayloads.verifyCodecInvariants();
                MarketState.BrowseQuery q = MarketState.BrowseQuery.parse(
                                "DIAMOND|GEAR|PRICE_ASC|1|0|minecraft:elytra|mending", 2);
                if (!"DIAMOND".equals(q.tab()) || q.category() != Category.GEAR || !q.onlyMine()
                                || !"mending".equals(q.search()) || q.page() != 2) {
                        throw new IllegalStateException("BrowseQuery parser invariant failed");
                }
                System.out.println("ALL_MOD_INVARIANTS_PASSED");
        }

        // Checks that need real ItemStacks, kept apart from verifyInvariants() and run once registries are available.
        // (a) a homogeneous Shulker passes validation and reports 1728 units;
        // (b) bait-and-switch (two stacks with DIFFERING components) is REJECTED;
        // (c) plain-stack guard: only stacks without damage or changed components count as plain.
        public static void verifyRuntimeItemInvariants(RegistryAccess registryAccess) {
                ItemStack goodShulker = new ItemStack(Items.SHULKER_BOX);
                List<ItemStack> goodContents = new ArrayList<>(27);
                for (int i = 0; i < 27; i++) {
                        goodContents.add(new ItemStack(Items.OBSIDIAN, 64));
                }
                // 27 stacks of 64 identical obsidian must pass validation and total exactly 1728
                // units.
                goodShulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(goodContents));
                if (validateSellable(goodShulker) != null || totalUnits(goodShulker) != 1728) {
                        throw new IllegalStateException("Valid homogeneous Shulker rejected");
                }
                // --- bait-and-switch: differing components in a shulker must be REJECTED ---
                ItemStack scamShulker = new ItemStack(Items.SHULKER_BOX);
                // The two potions differ only by a custom name, so isSameItemSameComponents fails
                // and validateSellable must return a reason.
                ItemStack named = new ItemStack(Items.POTION, 1);
                named.set(DataComponents.CUSTOM_NAME, Component.literal("Strength II"));
                ItemStack plain = new ItemStack(Items.POTION, 1);
                scamShulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(named, plain)));
                if (validateSellable(scamShulker) == null) {
                        throw new IllegalStateException("Bait-and-switch Shulker with differing components was allowed!");
                }
                // --- plain-stack predicate sanity ---
                if (!isPlainStack(new ItemStack(Items.FIREWORK_ROCKET, 16)) || isPlainStack(named) /* still carries custom name */) {
                        throw new IllegalStateException("Plain stack guard failed");
                }
                // Ends with MarketPayloads' own checks that need real items and the registry
                // access.
                MarketPayloads.verifyCodecInvariantsWithRealItems(registryAccess);
        }

        /**
         * First match wins and every test is a substring of the full id. Consumables are tested
         * before gear and gear before resources. So "minecraft:enchanted_golden_apple" is
         * CONSUMABLES, "minecraft:netherite_pickaxe" is GEAR before its "netherite" can make it
         * RESOURCES, and "minecraft:shulker_shell" is RESOURCES through "shell". The result is
         * never ALL.
         */
        private static Category classifyCategory(String id, boolean enchanted, boolean hasPotion, boolean hasFood) {
                if (hasPotion || hasFood || id.contains("apple") || id.contains("potion") || id.contains("totem")
                                || id.contains("experience_bottle") || id.contains("wind_charge") || id.contains("firework")
                                || id.contains("tipped_arrow")) {
                        return Category.CONSUMABLES;
                }
                // Any enchanted stack that was not already a consumable lands in GEAR, whatever
                // its id.
                if (enchanted || id.contains("sword") || id.contains("pickaxe") || id.contains("axe") || id.contains("shovel")
                                || id.contains("hoe") || id.contains("helmet") || id.contains("chestplate") || id.contains("leggings")
                                || id.contains("boots") || id.contains("bow") || id.contains("crossbow") || id.contains("shield")
                                || id.contains("elytra") || id.contains("trident") || id.contains("mace")
                                || id.contains("enchanted_book") || id.contains("smithing_template")) {
                        return Category.GEAR;
                }
                if (id.contains("ingot") || id.contains("scrap") || id.contains("debris") || id.contains("ore")
                                || id.contains("shard") || id.contains("star") || id.contains("core") || id.contains("shell")
                                || id.contains("rod") || id.contains("skull") || id.contains("pearl") || id.contains("quartz")
                                || id.contains("netherite") || id.contains("coal") || id.contains("lapis") || id.contains("copper")) {
                        return Category.RESOURCES;
                }
                // Everything unmatched, including shulker boxes themselves, is classed as BLOCKS.
                return Category.BLOCKS;
        }

        private static Currency classifyCurrency(String id) {
                // Membership in the diamond table or being any vanilla shulker box decides diamond
                // pricing first.
                if (DIAMOND_BASE_PRICES.containsKey(id) || isShulkerBoxId(id)) {
                        return Currency.DIAMOND;
                }
                // Catches diamond-priced ids missing from the table, which then take the default
                // base price of 3. "minecraft:diamond" itself has no underscore and does not
                // match, but validateSellable and validateBuyOrderParams already refuse currency
                // items.
                if (id.contains("netherite") || id.contains("smithing_template") || id.contains("diamond_")
                                || id.contains("music_disc")) {
                        return Currency.DIAMOND;
                }
                return Currency.EMERALD;
        }

        private static int countEnchantmentPower(ItemStack stack) {
                int power = 0;
                ItemEnchantments ench = stack.getEnchantments();
                if (ench != null && !ench.isEmpty()) {
                        for (Object2IntMap.Entry<Holder<Enchantment>> entry : ench.entrySet()) {
                                // Any enchantment whose registered name contains "curse" is
                                // skipped, so curses never raise the price.
                                if (entry.getKey().getRegisteredName().contains("curse")) {
                                        continue;
                                }
                                power += entry.getIntValue();
                        }
                }
                // Stored enchantments are summed in the same way, so enchanted books earn the same
                // per-level bonus as enchanted gear.
                ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
                if (stored != null && !stored.isEmpty()) {
                        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stored.entrySet()) {
                                if (entry.getKey().getRegisteredName().contains("curse")) {
                                        continue;
                                }
                                power += entry.getIntValue();
                        }
                }
                return power;
        }
}
