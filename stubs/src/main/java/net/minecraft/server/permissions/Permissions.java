/*
 * Stand-in for Minecraft's permission set and its levels: a source holds a level, and a check
 * passes when that level reaches the one asked for.
 */
package net.minecraft.server.permissions;

public record Permissions(int level) {
    public static final Permissions COMMANDS_GAMEMASTER = new Permissions(2);

    public boolean hasPermission(Permissions needed) {
        return level >= needed.level;
    }
}
