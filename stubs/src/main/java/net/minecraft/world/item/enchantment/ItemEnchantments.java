/*
 * Stand-in for Minecraft's ItemEnchantments: enchantments with their levels.
 */
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    public static ItemEnchantments of(Map<String, Integer> levels) {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> map = new Object2IntLinkedOpenHashMap<>();
        // Any level is stored as given here, while Minecraft throws for a level outside 0 to 255.
        levels.forEach((name, level) -> map.put(new Holder<>(name), (int) level));
        return new ItemEnchantments(map);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return levels.object2IntEntrySet();
    }

    /**
     * Enchantments are written as registered-name text, not with Minecraft's registry codec, and
     * read expects this layout.
     */
    public static void write(RegistryFriendlyByteBuf buf, ItemEnchantments e) {
        buf.writeVarInt(e.levels.size());
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : e.entrySet()) {
            buf.writeUtf(entry.getKey().getRegisteredName(), 256);
            buf.writeVarInt(entry.getIntValue());
        }
    }

    public static ItemEnchantments read(RegistryFriendlyByteBuf buf) {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> map = new Object2IntLinkedOpenHashMap<>();
        for (int n = buf.readVarInt(); n > 0; n--) map.put(new Holder<>(buf.readUtf(256)), buf.readVarInt());
        return new ItemEnchantments(map);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && levels.equals(e.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }
}
