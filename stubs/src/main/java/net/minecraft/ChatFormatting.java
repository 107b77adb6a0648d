/*
 * Stand-in for Minecraft's ChatFormatting: the colours the mod gives its chat messages.
 */
package net.minecraft;

public enum ChatFormatting {
    GREEN, RED, YELLOW, GOLD, GRAY
}
