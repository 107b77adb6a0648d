/*
 * Stand-in for Minecraft's Screen: a window laid out by init(), holding widgets that are drawn,
 * clicked and typed into. A widget object that init() adds again keeps its focus.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    /**
     * Minecraft's Screen clears focus here before init(); this stub keeps it.
     */
    protected void rebuildWidgets() {
        AbstractWidget keep = focused;
        widgets.clear();
        init();
        focused = widgets.contains(keep) ? keep : null;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return widgets;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : widgets) {
            if (w.visible) w.render(graphics);
        }
    }

    /**
     * The button argument is ignored, so any mouse button presses a widget, while Minecraft's
     * widgets answer only valid click buttons.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.active && w.isMouseOver(mouseX, mouseY)) {
                focused = w;
                w.onClick(mouseX, mouseY);
                return true;
            }
        }
        focused = null;
        return false;
    }

    public boolean charTyped(char c, int modifiers) {
        return focused instanceof EditBox box && box.charTyped(c);
    }
}
