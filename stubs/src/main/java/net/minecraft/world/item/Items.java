/*
 * Stand-in for Minecraft's Items: one fixed list of item ids (every id the mod names in its price
 * tables, kits, blacklist and checks, plus a few damageable tools), each registered in the item
 * registry.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Registry<Item> REGISTRY = new Registry<>();
    private static final String IDS = """
            air stone emerald emerald_block diamond diamond_block bedrock command_block chain_command_block
            repeating_command_block command_block_minecart barrier structure_block structure_void jigsaw light spawner
            trial_spawner debug_stick bundle red_shulker_box shulker_box netherite_block netherite_ingot netherite_scrap
            ancient_debris netherite_upgrade_smithing_template elytra nether_star beacon heavy_core mace trident
            shulker_shell enchanted_golden_apple totem_of_undying dragon_head dragon_egg wither_skeleton_skull
            heart_of_the_sea conduit netherite_sword netherite_pickaxe netherite_axe netherite_shovel netherite_hoe
            netherite_helmet netherite_chestplate netherite_leggings netherite_boots diamond_sword diamond_pickaxe
            diamond_axe diamond_shovel diamond_hoe diamond_helmet diamond_chestplate diamond_leggings diamond_boots
            enchanted_book sponge trial_key ominous_trial_key breeze_rod blaze_rod nautilus_shell dragon_breath
            echo_shard potion splash_potion lingering_potion tipped_arrow golden_apple golden_carrot experience_bottle
            ender_pearl ender_eye firework_rocket wind_charge obsidian crying_obsidian end_crystal quartz quartz_block
            amethyst_shard amethyst_block prismarine sea_lantern blue_ice packed_ice slime_block slime_ball
            honeycomb_block honeycomb copper_block redstone_block hopper observer sticky_piston crafter sculk_sensor
            name_tag saddle phantom_membrane ghast_tear nether_wart glow_ink_sac gunpowder blaze_powder cooked_beef
            bread iron_pickaxe iron_sword bow
            """;

    static {
        // Only the ids listed above are registered here, all under "minecraft", while Minecraft
        // registers every item, so lookups for any other id find nothing.
        for (String id : IDS.trim().split("\\s+")) {
            REGISTRY.register(Identifier.fromNamespaceAndPath("minecraft", id), new Item(id));
        }
    }

    public static final Item AIR = get("air");
    public static final Item EMERALD = get("emerald");
    public static final Item EMERALD_BLOCK = get("emerald_block");
    public static final Item DIAMOND = get("diamond");
    public static final Item DIAMOND_BLOCK = get("diamond_block");
    public static final Item SHULKER_BOX = get("shulker_box");
    public static final Item OBSIDIAN = get("obsidian");
    public static final Item POTION = get("potion");
    public static final Item FIREWORK_ROCKET = get("firework_rocket");

    private Items() {}

    private static Item get(String path) {
        return REGISTRY.getValue(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
