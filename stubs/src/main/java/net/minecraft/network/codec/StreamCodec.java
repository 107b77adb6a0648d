/*
 * Stand-in for Minecraft's StreamCodec: writes a value into a buffer and reads it back.
 */
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    void encode(B buf, V value);

    V decode(B buf);
}
