/*
 * Stand-in for Minecraft's DataComponentType: a kind of item data, with how its value is written to
 * and read from a buffer.
 */
package net.minecraft.core.component;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record DataComponentType<T>(String name, BiConsumer<RegistryFriendlyByteBuf, T> writer,
        Function<RegistryFriendlyByteBuf, T> reader) {
    @Override
    public String toString() {
        return name;
    }
}
