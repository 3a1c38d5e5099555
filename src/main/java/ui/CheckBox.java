/*
 * A focusable check box widget that toggles on fire or right and moves focus on up or down, plus a
 * static helper that draws the same kind of box into an Image. Both use the static boxSize, which
 * is resized from the canvas width, so calling createCheckImage also changes the size of check
 * boxes built after it.
 */
package ui;

import entities.AppSettings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.BaseCanvas;

public final class CheckBox extends Widget {
    private boolean checked = false;
    private static int boxSize = 10;

    public CheckBox(int x, int y) {
        this.x = x;
        this.y = y;
        // this.screen was already set to the shared canvas by the Widget no-arg constructor before
        // this line runs.
        CheckBox.updateBoxSize(this.screen);
        // The extra pixel leaves room for the right and bottom shadow lines drawn when focused.
        // The outline itself spans boxSize pixels, because drawRect with width w covers w+1
        // pixels.
        this.width = boxSize + 1;
        this.height = this.width;
        this.interactive = true;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public static Image createCheckImage(boolean enabled, int bgColor, int fgColor, BaseCanvas canvas) {
        CheckBox.updateBoxSize(canvas);
        Image image = Image.createImage(boxSize, boxSize);
        Graphics g = image.getGraphics();
        g.setColor(bgColor);
        g.fillRect(0, 0, boxSize, boxSize);
        g.setColor(fgColor);
        g.drawRect(0, 0, boxSize - 1, boxSize - 1);
        if (enabled) {
            g.drawLine(1, 1, boxSize - 2, boxSize - 2);
            g.drawLine(boxSize - 2, 1, 1, boxSize - 2);
        }
        return image;
    }

    private static void updateBoxSize(BaseCanvas canvas) {
        // Screens under 150 px wide get 7 and screens over 200 px get 12. Widths from 150 to 200
        // keep the value last set, which starts at 10.
        if (((Displayable)canvas).getWidth() < 150) {
            boxSize = 7;
        } else if (((Displayable)canvas).getWidth() > 200) {
            boxSize = 12;
        }
    }

    protected final void paintContent(Graphics g, boolean activated) {
        int startX = this.getScreenX();
        int startY = this.getScreenY();
        g.setColor(this.getForegroundColor());
        g.drawRect(startX, startY, this.width - 2, this.height - 2);
        if (activated) {
            // 15527148 is 0xECECEC, a light gray fill for the focused box.
            g.setColor(15527148);
            g.fillRect(startX + 1, startY + 1, this.width - 3, this.height - 3);
            g.setColor(this.getForegroundColor());
            // Bottom and right lines one pixel outside the outline give the focused box a drop
            // shadow.
            g.drawLine(startX + 1, startY + this.height - 1, startX + this.width - 1, startY + this.height - 1);
            g.drawLine(startX + this.width - 1, startY + 1, startX + this.width - 1, startY + this.height - 1);
            if (!this.checked) {
                return;
            }
            g.setColor(16711680);
            // On screens wider than 150 px the red cross is three lines thick on each diagonal;
            // otherwise it is one line each.
            if (((Displayable)this.screen).getWidth() > 150) {
                g.drawLine(startX + 2, startY + 1, startX + this.width - 3, startY + this.height - 4);
                g.drawLine(startX + 1, startY + 1, startX + this.width - 3, startY + this.height - 3);
                g.drawLine(startX + 1, startY + 2, startX + this.width - 4, startY + this.height - 3);
                g.drawLine(startX + this.width - 4, startY + 1, startX + 1, startY + this.height - 4);
                g.drawLine(startX + this.width - 3, startY + 1, startX + 1, startY + this.height - 3);
                g.drawLine(startX + this.width - 3, startY + 2, startX + 2, startY + this.height - 3);
            } else {
                g.drawLine(startX + 1, startY + 1, startX + this.width - 3, startY + this.height - 3);
                g.drawLine(startX + this.width - 3, startY + 1, startX + 1, startY + this.height - 3);
            }
        } else {
            if (!this.checked) {
                return;
            }
            g.setColor(this.getForegroundColor());
            g.drawLine(startX + 1, startY + 1, startX + this.width - 3, startY + this.height - 3);
            g.drawLine(startX + this.width - 3, startY + 1, startX + 1, startY + this.height - 3);
        }
    }

    public final void handleKey(int keyCode) {
        // Game actions 1, 6, 5 and 8 are UP, DOWN, RIGHT and FIRE. Other keys are not passed to
        // the parent as Widget.handleKey would, but they still trigger a refresh.
        switch (((Canvas)this.screen).getGameAction(keyCode)) {
            case 1: {
                this.parent.focusNext(false);
                this.markDirty();
                break;
            }
            case 6: {
                this.parent.focusNext(true);
                this.markDirty();
                break;
            }
            case 5: 
            case 8: {
                this.setChecked(!this.isChecked());
                this.markDirty();
            }
        }
        if (this.screen != null) {
            this.screen.refresh();
        }
    }

    public final void layoutIn(AlignedText layout) {
        // Centers the box vertically in a text row. For example, row height 20, fontHeightMod 0
        // and box height 11 leave 9 spare pixels, 4 of them above, so y grows by 5 plus
        // checkBoxVertMod.
        int spaceRemaining = layout.getHeight2() - AppSettings.fontHeightMod - this.getHeight2();
        int yOffset = spaceRemaining / 2;
        this.y += yOffset + 1 + AppSettings.checkBoxVertMod;
    }
}
