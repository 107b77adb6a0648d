/*
 * Stand-in for Minecraft's GuiGraphics: paints fills, text and items (an item is a blank square)
 * into a BufferedImage at twice the GUI scale, and records every text it draws with its position.
 */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Graphics2D g;
    public final List<String> drawnTexts = new ArrayList<>();

    public GuiGraphics(BufferedImage image) {
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.scale(2, 2);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        g.setColor(new Color(color | 0xFF000000, true));
        g.drawString(text, x, y + 8);
        drawnTexts.add(text + " @" + x + "," + y);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        fill(x, y, x + 16, y + 16, 0xFFC0C0C0);
    }
}
