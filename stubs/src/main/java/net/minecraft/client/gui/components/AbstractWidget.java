/*
 * Stand-in for Minecraft's AbstractWidget: a box on a screen with a message, that can be shown,
 * active and clicked.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    /**
     * The message is final with no setter, while Minecraft's AbstractWidget lets setMessage
     * replace it.
     */
    private final Component message;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public abstract void render(GuiGraphics graphics);

    public void onClick(double mouseX, double mouseY) {}

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + message.getString() + "' " + x + "," + y + " " + width + "x" + height
                + (active ? "" : " inactive");
    }
}
