/*
 * Stand-in for Minecraft's Item: an item type with its display name, stack size, durability and
 * whether it is food, worked out from its id.
 */
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Item {
    private final String name;
    private final int maxDamage;
    private final int maxStackSize;
    private final boolean food;

    Item(String path) {
        name = Arrays.stream(path.split("_")).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .collect(Collectors.joining(" "));
        // Each diamond or netherite armor piece gets the tool durability here, 1561 or 2031, while
        // Minecraft gives armor far less.
        maxDamage = path.equals("elytra") ? 432 : path.equals("trident") ? 250 : path.equals("mace") ? 500
                : path.equals("bow") ? 384 : !path.matches(".*_(sword|pickaxe|axe|shovel|hoe|helmet|chestplate|leggings|boots)") ? 0
                : path.startsWith("netherite") ? 2031 : path.startsWith("diamond") ? 1561 : 250;
        maxStackSize = maxDamage > 0 || path.matches(".*(potion|shulker_box|enchanted_book|totem.*|saddle|bundle)") ? 1
                : path.matches("ender_pearl|egg|snowball|wind_charge") ? 16 : 64;
        food = path.matches(".*(apple|carrot|beef|bread)");
    }

    public String getName() {
        return name;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isFood() {
        return food;
    }
}
