/*
 * Draws one line of text inside a widget box, cut to the box width and placed at its left edge,
 * right edge or center by the alignment level. The constructor turns the level, and whether a
 * fixed line offset was given, into MIDP anchor flags; paintContent then picks the matching x
 * position and vertical position.
 */
package ui;

import entities.AppSettings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.UiHelper;

public final class AlignedText
extends Widget {
    private String text;
    private Font font;
    private int alignment;
    private int flags = 0;
    private int lineSpacing = -1;

    public AlignedText(String text, int startY, int fontOffset, int lines, Font font, int length) {
        // The height becomes the font height plus the global height adjustment. length is passed
        // on as the alignment level, and -1 as the offset, so the text is bottom-anchored one font
        // height down.
        this(text, startY, fontOffset, lines, font.getHeight() + AppSettings.fontHeightMod, font, length, -1);
    }

    public AlignedText(String text, int startY, int fontOffset, int lines, int length, Font font, int level, int textRotation) {
        super(startY, fontOffset, lines, length);
        this.alignment = level;
        this.text = text;
        this.font = font;
        this.lineSpacing = textRotation;
        this.flags = 0;
        // 64 is Graphics.BASELINE, used when a fixed offset places the baseline, and 32 is
        // Graphics.BOTTOM. Levels 0, 1 and 2 add LEFT, RIGHT and HCENTER. Any other level leaves
        // the flags at 0, and paintContent then draws nothing.
        int rotationFlag = textRotation != -1 ? 64 : 32;
        switch (level) {
            case 0: {
                this.flags = rotationFlag | 4;
                break;
            }
            case 1: {
                this.flags = rotationFlag | 8;
                break;
            }
            case 2: {
                this.flags = rotationFlag | 1;
            }
        }
    }

    protected final void paintContent(Graphics g, boolean activated) {
        String toShow;
        int spacing;
        int startX = this.getScreenX();
        int startY = this.getScreenY();
        g.setFont(this.font);
        g.setColor(this.getForegroundColor());
        int y = this.lineSpacing != -1 ? startY + this.lineSpacing : startY + this.font.getHeight() + AppSettings.fontVertMod;
        switch (this.alignment) {
            case 0: {
                toShow = UiHelper.truncateToWidth(this.text, this.font, this.width);
                spacing = startX;
                break;
            }
            case 1: {
                toShow = UiHelper.truncateToWidth(this.text, this.font, this.width);
                spacing = startX + this.width;
                break;
            }
            case 2: {
                toShow = UiHelper.truncateToWidth(this.text, this.font, this.width);
                spacing = startX + this.width / 2;
                break;
            }
            default: {
                return;
            }
        }
        g.drawString(toShow, spacing, y, this.flags);
    }
}
