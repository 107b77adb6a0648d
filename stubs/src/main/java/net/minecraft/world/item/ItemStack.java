/*
 * Stand-in for Minecraft's ItemStack: an item, a count and the data components changed from the
 * item's defaults (food is the one default here). STREAM_CODEC writes the item id, the count and
 * every component, container contents included, and needs a registry access that holds items.
 */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /**
     * The format here differs from Minecraft's: the item goes as id text and each component as its
     * index in DataComponents.ALL, so only this codec's decode reads it back.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            Registry<Item> items = items(buf);
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.count);
            buf.writeUtf(items.getKey(stack.item).toString(), 256);
            buf.writeVarInt(stack.components.size());
            stack.components.forEach((type, value) -> {
                buf.writeVarInt(DataComponents.ALL.indexOf(type));
                write(buf, type, value);
            });
        }

        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            Registry<Item> items = items(buf);
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = items.getValue(Identifier.tryParse(buf.readUtf(256)));
            if (item == null) throw new IllegalStateException("Unknown item id");
            ItemStack stack = new ItemStack(item, count);
            for (int n = buf.readVarInt(); n > 0; n--) {
                DataComponentType<?> type = DataComponents.ALL.get(buf.readVarInt());
                stack.components.put(type, type.reader().apply(buf));
            }
            return stack;
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    private static Registry<Item> items(RegistryFriendlyByteBuf buf) {
        if (buf.registryAccess().items() == null) throw new IllegalStateException("Items need a registry access that holds them");
        return buf.registryAccess().items();
    }

    @SuppressWarnings("unchecked")
    private static <T> void write(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.writer().accept(buf, (T) value);
    }

    public static void writeList(RegistryFriendlyByteBuf buf, List<ItemStack> stacks) {
        buf.writeVarInt(stacks.size());
        for (ItemStack s : stacks) STREAM_CODEC.encode(buf, s);
    }

    public static List<ItemStack> readList(RegistryFriendlyByteBuf buf) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int n = buf.readVarInt(); n > 0; n--) stacks.add(STREAM_CODEC.decode(buf));
        return stacks;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.components.equals(b.components);
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public void grow(int amount) {
        count += amount;
    }

    /**
     * Both this and getMaxDamage read the item alone, unlike Minecraft, where the stack's own
     * components can change them.
     */
    public int getMaxStackSize() {
        return item.getMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    /**
     * An empty stack is copied as it is here, while Minecraft gives EMPTY for it.
     */
    public ItemStack copyWithCount(int newCount) {
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        // FOOD is the only default here: an unset FOOD on a food item reads as 4, and any other
        // unset type gives null, where Minecraft falls back to the item's default components.
        if (type == DataComponents.FOOD && !components.containsKey(type) && item.isFood()) return (T) Integer.valueOf(4);
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        return Collections.unmodifiableMap(components);
    }

    public ItemEnchantments getEnchantments() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e == null ? ItemEnchantments.EMPTY : e;
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    public boolean isDamageableItem() {
        return item.getMaxDamage() > 0;
    }

    public int getMaxDamage() {
        return item.getMaxDamage();
    }

    /**
     * The stored damage is returned as it is, while Minecraft clamps it between 0 and the maximum
     * damage.
     */
    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : damage;
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(item.getName());
    }
}
