package phone;

import entities.Almanac;
import entities.AppSettings;
import entities.Entity;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip extends SliderScreen implements ResultListener {
    /** The data object to display in this screen. */
    private Almanac strip;
    
    /** The image to display. */
    private Image sheet;
    
    /** The current slide number. */
    private int slideIndex;
    
    /** The total number of slides in the strip. */
    private int slideCount;
    
    /** The y coordinate of the strip. */
    private int stripY;

    /** Called before the screen is shown the first time. */
    public final void setup(Navigator nav, int id) {
        super.setup(nav, id);
        // The screen must be a MainCanvas.
        this.canvas = (MainCanvas)this.screen;
    }
    
    /** Sets the item for display. */
    public final void setItem(Entity item) {
        super.setItem(item);
        this.strip = (Almanac)item;
        this.sheet = this.strip.image;
        this.slideIndex = 0;
        this.slideCount = 1;
        int w = this.sheet.getWidth();
        this.boxWidth = item.width;
        this.boxHeight = item.height;
        // xdiff is how far the sheet extends past the visible window, which is boxWidth less
        // xOffset.
        int xdiff = w - (this.boxWidth - this.strip.xOffset);
        
        if (this.strip.moveIncrement > 0) {
        	int slideFrac = ((xdiff % this.strip.moveIncrement == 0) ? 0 : 1);
        	// This computes the ceiling of xdiff / moveIncrement, plus one for the starting slide.
        	// For example, a 500 px sheet, boxWidth 200, xOffset 20 and increment 100 give xdiff
        	// 320, which makes 3 + 1 + 1 = 5 slides. A non-positive increment leaves a single
        	// slide.
        	this.slideCount = xdiff / this.strip.moveIncrement + slideFrac + 1;
        }
        this.slideIndex = 0;
    }

    /** Called when a left arrow key has been pressed. */
    protected final void onLeft() {
        if (this.slideIndex == 0)
            return;
        --this.slideIndex;
        this.markDirty();
    }

    /** Called when the fire key has been pressed. */
    protected final void onFire() {
        this.onRight();
    }

    /** Called when the right arrow key has been pressed. */
    protected final void onRight() {
        if (this.slideIndex == this.slideCount - 1)
            return;
        ++this.slideIndex;
        this.markDirty();
    }

    /** Called when an up arrow key has been pressed. */
    protected final void onUp() {
    }

    /** Called when a down arrow key has been pressed. */
    protected final void onDown() {
    }
    
    /** Returns the visible part of the strip as a percentage range. */
    protected final int[] computeBarValues() {
        // For example, slide 1 of 5 yields 20 to 40 percent. The trailing -1 values are passed
        // back unchanged.
        int start = this.slideIndex * 100 / this.slideCount;
        int end = (this.slideIndex + 1) * 100 / this.slideCount;
        return new int[] { start, end, -1, -1 };
    }
    
    /** Invoked by the event dispatcher to paint the screen. */
    public final void paintContent(Graphics g, boolean clearbg) {
        if (this.sheet == null || this.strip == null) {
            super.paintContent(g, clearbg);
            return;
        }
        
        g.setClip(AppSettings.sideMargin + AppSettings.imageSizeReduction / 2, this.boxTop, this.boxWidth, this.boxHeight);
        g.setGrayScale(235);
        g.fillRect(AppSettings.sideMargin + AppSettings.imageSizeReduction / 2, this.boxTop, this.boxWidth, this.boxHeight);
        
        int imgx = AppSettings.sideMargin + this.strip.xOffset + AppSettings.imageSizeReduction / 2;
        int imgw = this.boxWidth - this.strip.xOffset;
        this.stripY = boxTop;
        
        int drawx = imgx - this.slideIndex * this.strip.moveIncrement;
        int minx = imgx + imgw - this.sheet.getWidth();
        
        // The last slide is clamped so that the sheet's right edge meets the window's right edge.
        // In the example above, slide 4 would be at imgx - 400, so it is clamped to imgx - 320.
        if (drawx <= minx)
        	drawx = minx;
        
        // The clip keeps the sheet out of the xOffset margin.
        g.setClip(imgx, this.stripY, imgw, this.boxHeight);
        g.drawImage(this.sheet, drawx, this.stripY, Graphics.TOP | Graphics.LEFT);
        g.setClip(AppSettings.sideMargin, this.stripY, this.boxWidth, this.boxHeight);
        
        // Item positions are relative to imgx and do not scroll with the slide. itemYs counts
        // upward from the box bottom. An image takes precedence over text.
        for (int i = 0; i < this.strip.itemCount; ++i) {
            if (this.strip.itemImages[i] != null)
                g.drawImage(this.strip.itemImages[i], imgx + this.strip.itemXs[i], this.stripY + this.boxHeight - this.strip.itemYs[i] + 1, Graphics.BOTTOM | Graphics.LEFT);
            else if (this.strip.itemTexts[i] != null) {
                g.drawString(this.strip.itemTexts[i], imgx + this.strip.itemXs[i], this.stripY + this.boxHeight - this.strip.itemYs[i] + 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        
        // The full widget clip is restored before the superclass paints.
        g.setClip(this.x, this.y, this.width, this.height);
        super.paintContent(g, clearbg);
    }
}
