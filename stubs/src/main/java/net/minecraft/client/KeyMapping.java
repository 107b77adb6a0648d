/*
 * Stand-in for Minecraft's KeyMapping: a named key binding that counts its presses until they are
 * consumed.
 */
package net.minecraft.client;

public class KeyMapping {
    public enum Category { GAMEPLAY }

    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
    }

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
