/*
 * Stand-in for Minecraft's RegistryAccess: what a buffer needs to write and read items. EMPTY
 * holds no item registry, so no item can cross a buffer made with it.
 */
package net.minecraft.core;

import net.minecraft.world.item.Item;

public record RegistryAccess(Registry<Item> items) {
    public static final RegistryAccess EMPTY = new RegistryAccess(null);
}
