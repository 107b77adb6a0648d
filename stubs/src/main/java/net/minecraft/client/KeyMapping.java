/*
 * Stand-in for Minecraft's KeyMapping: a named key binding, bound to a GLFW key code, that counts
 * the presses of that key until they are consumed.
 */
package net.minecraft.client;

public class KeyMapping {
    public enum Category { GAMEPLAY }

    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.keyCode = keyCode;
    }

    public void click(int pressedKey) {
        if (pressedKey == keyCode) clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
