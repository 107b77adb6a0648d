/*
 * Stand-in for Minecraft's Holder: a registered value known by its registered name.
 */
package net.minecraft.core;

public record Holder<T>(String registeredName) {
    public String getRegisteredName() {
        return registeredName;
    }
}
