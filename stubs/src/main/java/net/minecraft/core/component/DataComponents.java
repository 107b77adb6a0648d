/*
 * Stand-in for Minecraft's DataComponents: the item data kinds the mod reads. Custom data, loot
 * tables and potions are kept as plain text, food as its nutrition and damage as a number.
 */
package net.minecraft.core.component;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private static final BiConsumer<RegistryFriendlyByteBuf, String> TEXT_WRITER = (buf, s) -> buf.writeUtf(s, 32767);
    private static final Function<RegistryFriendlyByteBuf, String> TEXT_READER = buf -> buf.readUtf(32767);

    /**
     * Only the plain text crosses a buffer, so a colour set by withStyle is lost on reading, while
     * Minecraft's codec keeps the style.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name",
            (buf, c) -> buf.writeUtf(c.getString(), 32767), buf -> Component.literal(buf.readUtf(32767)));
    public static final DataComponentType<String> CUSTOM_DATA = new DataComponentType<>("custom_data", TEXT_WRITER, TEXT_READER);
    public static final DataComponentType<String> CONTAINER_LOOT = new DataComponentType<>("container_loot", TEXT_WRITER, TEXT_READER);
    public static final DataComponentType<String> POTION_CONTENTS = new DataComponentType<>("potion_contents", TEXT_WRITER, TEXT_READER);
    public static final DataComponentType<Integer> FOOD = new DataComponentType<>("food", RegistryFriendlyByteBuf::writeVarInt, RegistryFriendlyByteBuf::readVarInt);
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage", RegistryFriendlyByteBuf::writeVarInt, RegistryFriendlyByteBuf::readVarInt);
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container",
            (buf, c) -> ItemStack.writeList(buf, c.items()), buf -> new ItemContainerContents(ItemStack.readList(buf)));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>("bundle_contents",
            (buf, c) -> ItemStack.writeList(buf, c.items()), buf -> new BundleContents(ItemStack.readList(buf)));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("enchantments",
            ItemEnchantments::write, ItemEnchantments::read);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = new DataComponentType<>("stored_enchantments",
            ItemEnchantments::write, ItemEnchantments::read);

    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_NAME, CUSTOM_DATA, CONTAINER_LOOT, POTION_CONTENTS,
            FOOD, DAMAGE, CONTAINER, BUNDLE_CONTENTS, ENCHANTMENTS, STORED_ENCHANTMENTS);

    private DataComponents() {}
}
