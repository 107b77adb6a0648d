/*
 * Stand-in for Minecraft's Enchantment; only its registered name (held by its Holder) matters here.
 */
package net.minecraft.world.item.enchantment;

public final class Enchantment {
    private Enchantment() {}
}
