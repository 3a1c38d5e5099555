/*
 * Animates a horizontal strip of equally sized frames on its own thread, which the constructor
 * starts. Each frame, the thread requests an overlay paint from the owning widget, repaints its
 * canvas and then advances the frame index. paint shows only the current frame through a clip
 * window.
 */
package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.UiHelper;

public final class SpriteAnimation extends Thread {
    private Image image;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private Widget screen;
    private int frameCount;
    private int frameDelay;
    private int frameInterval;
    private volatile boolean running = true;
    private volatile int frameIndex;

    public SpriteAnimation(Image image, Widget screen, int clipX, int clipY, int clipWidth, int clipHeight, int frameCount, int frameInterval, int frameDelay) {
        this.image = image;
        this.screen = screen;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        this.frameCount = frameCount;
        this.frameDelay = frameDelay;
        this.frameInterval = frameInterval;
        this.frameIndex = 0;
        this.start();
    }

    public final void run() {
        while (this.running) {
            this.screen.requestPaint();
            ((Canvas)this.screen.getScreen()).repaint();
            UiHelper.sleepMillis(this.frameInterval);
            // The last frame is held for frameDelay extra milliseconds before the index wraps to
            // 0.
            if (this.frameIndex == this.frameCount - 1 && this.frameDelay > 0) {
                try {
                    Thread.sleep(this.frameDelay);
                }
                catch (InterruptedException e) {
                }
            }
            ++this.frameIndex;
            if (this.frameIndex != this.frameCount) continue;
            this.frameIndex = 0;
        }
    }

    public final void setClipOrigin(int x, int y) {
        this.clipX = x;
        this.clipY = y;
    }

    public final void paint(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        // Shifts the strip left so the current frame lands in the window. For example, clipX 10,
        // clipWidth 16 and frameIndex 2 draw at -22, showing strip pixels 32 to 47. The clip is
        // left set for the caller to restore.
        int deltaX = this.clipX - this.frameIndex * this.clipWidth;
        g.drawImage(this.image, deltaX, this.clipY, 20);
    }

    public final void cancel() {
        // The thread stops only after finishing its current iteration, including any sleep.
        this.running = false;
    }
}
