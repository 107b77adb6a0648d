/*
 * Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters while
 * focused, showing its hint while empty.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private Component hint;
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /**
     * Appends only at the end, with no cursor or selection, and never checks focus itself, while
     * Minecraft's EditBox inserts at its cursor.
     */
    public boolean charTyped(char c) {
        if (c < ' ' || value.length() >= maxLength) return false;
        value += c;
        return true;
    }

    @Override
    public void render(GuiGraphics graphics) {
        graphics.fill(x, y, x + width, y + height, 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty() && hint != null) graphics.drawString(font, hint.getString(), x + 4, y + (height - 8) / 2, 0x707070);
        else graphics.drawString(font, value, x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }

    @Override
    public String toString() {
        return super.toString() + " value='" + value + "'";
    }
}
