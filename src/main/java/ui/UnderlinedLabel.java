/*
 * A panel with a title row drawn above one optional child widget, which is moved down by the row
 * height. Alignment 1 centers the title over a double underline sized to the text. Any other value
 * centers it over a single line spanning most of the width, with small arrowheads pointing outward
 * at both ends.
 */
package ui;

import entities.AppSettings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.UiHelper;

public final class UnderlinedLabel extends Panel {
    private String text;
    private int rowHeight = 0;
    private Font font;
    private int alignment;

    public UnderlinedLabel(Widget panel, String text, int alignment, int x, int y, int width, int height) {
        this.alignment = alignment;
        this.text = text;
        this.font = AppSettings.titleFont;
        this.rowHeight = UnderlinedLabel.computeRowHeight(alignment);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.setLayoutMode(0);
        // The child is shifted down only when there is a title to make room for.
        if (text != null && panel != null) {
            panel.setY(this.rowHeight);
        }
        if (panel != null) {
            this.addChild(panel);
        }
    }

    public final String getText() {
        return this.text;
    }

    public static int computeRowHeight(int alignment) {
        switch (alignment) {
            case 1: {
                // The double underline of the centered style needs 2 more pixels than the single
                // line.
                return AppSettings.titleFont.getHeight() + 4 + AppSettings.fontHeightMod;
            }
        }
        return AppSettings.titleFont.getHeight() + 2 + AppSettings.fontHeightMod;
    }

    protected final void paintContent(Graphics g, boolean activated) {
        if (this.text == null) {
            return;
        }
        int startY = this.getScreenY();
        int mpy = AppSettings.titleVertMod;
        // The vertical position is measured with titleFont, although the text is drawn in
        // menuTitleFont.
        int y = startY + this.font.getHeight() + AppSettings.fontVertMod + mpy;
        g.setFont(AppSettings.menuTitleFont);
        g.setColor(this.getForegroundColor());
        String s = UiHelper.truncateToWidth(this.text, AppSettings.menuTitleFont, this.getWidth2()); // the font it is drawn in
        switch (this.alignment) {
            case 1: {
                int centerX = this.getScreenX() + this.width / 2;
                g.drawString(s, centerX, y, 33);
                int strW = AppSettings.menuTitleFont.stringWidth(s);
                // Text covering pixels 40 to 79 (strW 40, centerX 60) gets an underline from 37 to
                // 82.
                int lx1 = centerX - strW / 2 - 3;
                int lx2 = lx1 + strW + 5;
                int ly = startY + AppSettings.fontHeightMod + this.font.getHeight();
                g.drawLine(lx1, ly, lx2, ly);
                g.drawLine(lx1, ly + 2, lx2, ly + 2);
                break;
            }
            default: {
                // The line ends one twelfth of the width short of the right edge; for example, a
                // width of 120 gives 10.
                int rx = this.getWidth2() / 12;
                int lx1 = this.getScreenX() + 3;
                int lx2 = this.getScreenX() + this.getWidth2() - rx;
                g.drawString(s, lx1 + (lx2 - lx1) / 2, y, 33);
                int ly = startY + AppSettings.fontHeightMod + this.font.getHeight();
                g.drawLine(lx1, ly, lx2, ly);
                int lx = lx1 - 3;
                // Each end cap is a one-pixel tip with two-pixel rows above and below it, forming
                // an arrowhead that points away from the line.
                g.drawLine(lx + 1, ly - 1, lx + 2, ly - 1);
                g.drawLine(lx + 1, ly + 1, lx + 2, ly + 1);
                g.drawLine(lx, ly, lx, ly);
                lx = lx2 + 1;
                g.drawLine(lx, ly - 1, lx + 1, ly - 1);
                g.drawLine(lx, ly + 1, lx + 1, ly + 1);
                g.drawLine(lx + 2, ly, lx + 2, ly);
            }
        }
    }
}
