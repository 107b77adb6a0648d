/*
 * Stand-in for Minecraft's BundleContents: the stacks held by a bundle.
 */
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record BundleContents(List<ItemStack> items) {
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
