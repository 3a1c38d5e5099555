/*
 * Base of every on-screen element. It holds a position relative to its parent Panel, a size,
 * colors and a command handler, and paints itself through render. Colors, handler and handler id
 * use -1 or null to mean unset and are then looked up through the parent chain up to the canvas.
 * render checks the dirty flag, the paint-request flag and the canvas fullRepaint flag. It then
 * paints background, paintContent, children, frame and paintOverlay in that order while holding
 * the widget's lock.
 */
package ui;

import entities.ThemeSkin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.BaseCanvas;

import util.UiHelper;

public abstract class Widget {
    /**
     * Set from UiHelper.canvas at construction; render does nothing while it is null.
     */
    protected BaseCanvas screen;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected boolean bordered;
    protected boolean highlighted;
    protected boolean rounded;
    
    private boolean visible;

    public final boolean isVisible() {
		return visible;
	}
    protected boolean interactive;
    
    public final boolean isInteractive() {
		return interactive;
	}
	/** If true, the corner marks below a separator line of the border are not drawn */
    protected boolean flat;
    
    protected Panel parent;
    protected WidgetCommandListener handler;
    protected int handlerId;
    /**
     * dirty and paintRequested are volatile because other threads set them, as SpriteAnimation
     * does through requestPaint, while the paint thread reads them.
     */
    protected volatile boolean dirty;
    private volatile boolean paintRequested;
    protected int backgroundColor;
    protected int foregroundColor;
    protected int borderColor;

   
    protected Widget() {
    	this.visible = true;
        this.interactive = false;
        this.handlerId = -1;
        this.paintRequested = false;
        this.backgroundColor = -1;
        this.foregroundColor = -1;
        this.borderColor = -1;
        this.screen = UiHelper.canvas;
        // New widgets start dirty, so their first render paints everything.
        this.dirty = true;
    }

    public Widget(int x, int y, int width, int height) {
        this();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    protected final ThemeSkin getSkin() {
        return this.screen.getSkin();
    }

    public final int getHeight2() {
        return this.height;
    }

    public final int getWidth2() {
        return this.width;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setX(int newX) {
        this.x = newX;
    }

    public final void setY(int newY) {
        this.y = newY;
    }

    public final void setWidth(int newWidth) {
        this.width = newWidth;
    }

    public boolean isContainer() {
        return false;
    }

    public final Panel getParent() {
        return this.parent;
    }

    public final boolean hasParent() {
        return this.parent != null;
    }

    public final void setParent(Panel parent) {
        this.parent = parent;
    }

    protected final void requestPaint() {
        this.paintRequested = true;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public int getBackgroundColor() {
        // An explicit color wins, then the nearest ancestor's, then the canvas's.
        if (this.backgroundColor != -1) {
            return this.backgroundColor;
        }
        if (this.hasParent()) {
            return this.parent.getBackgroundColor();
        }
        return this.screen.getBackgroundColor();
    }

    public int getForegroundColor() {
        if (this.foregroundColor != -1) {
            return this.foregroundColor;
        }
        if (this.hasParent()) {
            return this.parent.getForegroundColor();
        }
        return this.screen.getForegroundColor();
    }

    public final void setBorderColor(int color) {
        this.borderColor = color;
    }

    public int getBorderColor() {
        if (this.borderColor != -1) {
            return this.borderColor;
        }
        if (this.hasParent()) {
            return this.parent.getBorderColor();
        }
        return this.screen.getBorderColor();
    }

    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public final void setForegroundColor(int color) {
        this.foregroundColor = color;
    }

    public final BaseCanvas getScreen() {
        return this.screen;
    }

    public final WidgetCommandListener getHandler() {
        // The handler and its id both fall back to the parent when unset, so one listener on a
        // container can serve all its children.
        if (this.handler == null && this.hasParent()) {
            return this.parent.getHandler();
        }
        return this.handler;
    }

    public final void setHandler(WidgetCommandListener handler, int id) {
        this.handler = handler;
        this.handlerId = id;
    }

    public final int getHandlerId() {
        if (this.handlerId == -1 && this.hasParent()) {
            return this.parent.getHandlerId();
        }
        return this.handlerId;
    }

    public void handleKey(int key) {
        if (this.parent != null) {
            this.parent.handleKey(key);
        }
    }

    public void pointerPressed(int pointerX, int pointerY) {
        // Only a non-container child hit by the pointer takes focus. Its parent is then marked
        // dirty and the canvas repainted.
        if (this.containsPoint(pointerX, pointerY) && this.hasParent() && !this.isContainer()) {
            this.parent.setFocused(this);
            this.parent.markDirty();
            if (this.screen != null) {
                ((Canvas)this.screen).repaint();
            }
        }
    }

    public void pointerReleased(int pointerX, int pointerY) {
    }

    public void pointerDragged(int pointerX, int pointerY) {
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final int getAbsoluteX() {
        // Negative offsets are clamped to 0 at each level, so the clip origin never lies left of
        // the parent. getScreenX keeps the raw offset for drawing.
        int valueX = Math.max(0, this.x);
        if (this.hasParent()) {
            valueX += this.parent.getAbsoluteX();
        }
        return valueX;
    }

    public final int getAbsoluteY() {
        int valueY = Math.max(this.y, 0);
        if (this.hasParent()) {
            valueY += this.parent.getAbsoluteY();
        }
        return valueY;
    }

    public final int getScreenX() {
        int scrX = this.x;
        if (this.hasParent()) {
            scrX += this.parent.getScreenX();
        }
        return scrX;
    }

    public final int getScreenY() {
        int scrY = this.y;
        if (this.hasParent()) {
            scrY += this.parent.getScreenY();
        }
        return scrY;
    }

    public boolean containsPoint(int pointerX, int pointerY) {
        // The edges are inclusive, so a widget of width 10 at screen x 0 accepts pointer x from 0
        // to 10.
        if (pointerX >= this.getScreenX() && pointerY >= this.getScreenY() && pointerX <= this.getScreenX() + this.width && pointerY <= this.getScreenY() + this.height) {
            return true;
        }
        return false;
    }

    public final void render(Graphics graphics) {
        if (this.screen == null) {
            return;
        }
        // Containers always go on from here, so that their children get a chance to render.
        if (!this.dirty && !this.paintRequested && !this.isContainer() && !this.screen.fullRepaint) {
            return;
        }
        boolean focused = false;
        if (this.hasParent()) {
            // focused tells paintContent and paintOverlay whether this widget is its parent's
            // current focus.
            focused = this.parent.getFocused() == this;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        Font font = graphics.getFont();
        int color = graphics.getColor();
        // Locking the widget keeps this paint from interleaving with other code synchronized on
        // the same widget.
        synchronized (this) {
            if (this.dirty || this.screen.fullRepaint) {
                // The clip limits drawing to the part of the widget inside its ancestors' clip
                // rectangles.
                graphics.setClip(this.getAbsoluteX(), this.getAbsoluteY(), this.getClipWidth(), this.getClipHeight());
                this.drawBackground(graphics);
                graphics.setColor(this.getForegroundColor());
                this.paintContent(graphics, focused);
            }
            if (this.isContainer()) {
                this.paintChildren(graphics);
            }
            if ((this.dirty || this.screen.fullRepaint) && this.bordered) {
                this.drawFrame(graphics, 1, this.highlighted);
            }
            // dirty is cleared only after the frame is drawn, so the frame follows the same
            // decision as the background.
            this.dirty = false;
            // A paint request alone repaints only the overlay, on top of content left from an
            // earlier paint.
            if (this.paintRequested || this.screen.fullRepaint) {
                this.paintRequested = false;
                this.paintOverlay(graphics, focused);
            }
        }
        // Restores the caller's clip, font and color, so siblings paint with the state they
        // expect.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setFont(font);
        graphics.setColor(color);
    }

    protected void paintContent(Graphics g, boolean isActive) {
    }

    protected void paintChildren(Graphics graphics) {
    }

    protected final int getClipWidth() {
        if (this.hasParent()) {
            int valueX = Math.max(0, this.x);
            // Trims the width to what is left of the parent's clip: parent clip 100, x 80 and
            // width 40 give 20.
            int clipRelWidth = this.parent.getClipWidth() - valueX;
            return Math.min(this.width, clipRelWidth);
        }
        return this.width;
    }

    protected final int getClipHeight() {
        if (this.hasParent()) {
            int valueY = Math.max(0, this.y);
            int clipRelHeight = this.parent.getClipHeight() - valueY;
            return Math.min(this.height, clipRelHeight);
        }
        return this.height;
    }

    private void drawBackground(Graphics graphics) {
        int color = this.getBackgroundColor();
        graphics.setColor(color);
        if (this.rounded) {
            UiHelper.fillRoundedRect(graphics, this.getScreenX(), this.getScreenY(), this.width, this.height, graphics.getColor());
        } else {
            // A bordered widget leaves its outer pixel ring for the frame.
            graphics.fillRect(this.bordered ? this.getScreenX() + 1 : this.getScreenX(), this.bordered ? this.getScreenY() + 1 : this.getScreenY(), this.bordered ? this.width - 2 : this.width, this.bordered ? this.height - 2 : this.height);
        }
    }

    protected void drawFrame(Graphics g, int size, boolean isTriggered) {
        // size is ignored here; a plain frame has no separator, so offset is 0.
        this.drawBorder(g, isTriggered, 0);
    }

    protected final void drawBorder(Graphics graphics, boolean isTriggered, int offset) {
        int startX = this.getScreenX();
        int startY = this.getScreenY();
        // A rounded widget gets the rounded outline only when there is no separator; with one, it
        // falls back to the square border.
        if (offset == 0 && this.rounded) {
            UiHelper.drawRoundedRect(graphics, startX, startY, isTriggered ? this.width - 1 : this.width, isTriggered ? this.height - 1 : this.height, this.getForegroundColor(), isTriggered);
            return;
        }
        // The background color is set only so getGrayScale can report its brightness. A background
        // darker than 50 gets white (16777215) lines, and any other gets dark gray (2368548).
        int color = this.getBackgroundColor();
        graphics.setColor(color);
        int bc = graphics.getGrayScale() < 50 ? 16777215 : 2368548;
        graphics.setColor(bc);
        // A triggered frame pulls the right and bottom lines in by one pixel, leaving room for the
        // black shadow drawn after them.
        int edgeSize = isTriggered ? 2 : 1;
        graphics.drawLine(startX, startY, startX + this.width - edgeSize, startY);
        graphics.drawLine(startX, startY, startX, startY + this.height - 2);
        graphics.drawLine(startX, startY + this.height - edgeSize, startX + this.width - edgeSize, startY + this.height - edgeSize);
        graphics.drawLine(startX + this.width - edgeSize, startY, startX + this.width - edgeSize, startY + this.height - edgeSize);
        if (offset > 0) {
            // The separator sits one pixel above offset, with small corner marks just below it.
            graphics.drawLine(startX, startY + offset - 1, startX + this.width - edgeSize, startY + offset - 1);
            if (!this.flat) {
                graphics.fillRect(startX + 1, startY + offset, 2, 1);
                graphics.fillRect(startX + 1, startY + offset, 1, 2);
                graphics.fillRect(startX + this.width - 4, startY + offset, 2, 1);
                graphics.fillRect(startX + this.width - 3, startY + offset, 1, 2);
            }
        }
        if (isTriggered) {
            graphics.setColor(0);
            graphics.drawLine(startX + 1, startY + this.height - 1, startX + this.width - 1, startY + this.height - 1);
            graphics.drawLine(startX + this.width - 1, startY + 1, startX + this.width - 1, startY + this.height - 1);
        }
    }

    public void onShow() {
    }

    public void invalidate() {
        // invalidate makes the next render repaint both the content and the overlay.
        this.dirty = true;
        this.requestPaint();
    }

    protected void paintOverlay(Graphics g, boolean focused) {
    }

    protected static void debugLog(String msg, Object o) {
        String s = o.getClass().toString();
        // 46 is the character '.', and the substring keeps it, so "class ui.Widget" prints as
        // ".Widget".
        int splitIndex = s.lastIndexOf(46);
        if (splitIndex >= 0) {
            s = s.substring(splitIndex);
        }
        System.out.println(Thread.currentThread().toString() + "  " + s + ": " + msg + "  at " + UiHelper.elapsedMillis());
    }
}
