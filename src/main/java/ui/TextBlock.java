/*
 * Wraps a string once, at construction, into lines that fit the width less 4 pixels per side. It
 * sets its height from those lines and draws each one left-aligned.
 */
package ui;

import entities.AppSettings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.StringTable;
import util.TextWrapper;

public final class TextBlock extends Widget {
    private Font font = null;
    private StringTable lines;

    public TextBlock(int width, String text, Font font) {
        this.font = font;
        if (text == null) {
            text = " ";
        }
        int margin = 4;
        StringTable result = TextWrapper.wrapText(text, font, width - margin - margin, -1, true);
        // For example, font height 12, fontHeightMod 2 and 3 lines give (12+2)*3+2 = 44.
        this.height = (font.getHeight() + AppSettings.fontHeightMod) * result.getCount() + AppSettings.fontHeightMod;
        this.lines = result;
        this.width = width;
        this.markDirty();
    }

    public final void paintContent(Graphics g, boolean activated) {
        int pad = 4;
        int sx = this.getScreenX();
        int sy = this.getScreenY();
        g.setFont(this.font);
        g.setColor(this.getForegroundColor());
        int y = sy + AppSettings.fontHeightMod + this.font.getHeight();
        for (int i = 0; i < this.lines.getCount(); ++i) {
            // 36 is BOTTOM | LEFT, so y marks the bottom of each line, starting one line height
            // below the top.
            g.drawString(this.lines.getValue(i), sx + pad, y + AppSettings.fontVertMod, 36);
            y += this.font.getHeight() + AppSettings.fontHeightMod;
        }
    }
}
