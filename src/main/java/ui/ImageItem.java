/*
 * Shows an Image as a widget sized to it, optionally with a one-pixel border on every side, in
 * which case the image is drawn one pixel in.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Widget {
    private Image image;

    /**
     * col becomes the x position and x becomes the y position.
     */
    public ImageItem(Image image, int col, int x, boolean filled) {
        this.bordered = filled;
        this.image = image;
        this.x = col;
        this.y = x;
        this.updateSize();
    }

    public final void setImage(Image image) {
        this.image = image;
        this.updateSize();
    }

    private void updateSize() {
        // A null image keeps the previous size, which is 0 for a new item.
        if (this.image != null) {
            this.height = this.bordered ? this.image.getHeight() + 2 : this.image.getHeight();
            this.width = this.bordered ? this.image.getWidth() + 2 : this.image.getWidth();
        }
    }

    public final void paintContent(Graphics g, boolean highlighted) {
        if (this.image == null) {
            return;
        }
        int startX = this.getScreenX();
        int startY = this.getScreenY();
        if (this.bordered) {
            ++startX;
            ++startY;
        }
        // 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(this.image, startX, startY, 20);
    }
}
