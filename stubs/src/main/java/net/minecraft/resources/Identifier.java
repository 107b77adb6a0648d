/*
 * Stand-in for Minecraft's Identifier: a namespace:path name, with "minecraft" as the default
 * namespace.
 */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * Characters go unchecked here, while Minecraft throws on an invalid namespace or path.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier tryParse(String text) {
        if (text == null || !text.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
