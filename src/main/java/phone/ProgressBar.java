package phone;

import entities.AppSettings;
import entities.BrandDetail;
import entities.SaveData;
import entities.ThemeSkin;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Popup;

import util.UiHelper;

/**
 * Displays a popup message with an animation and a progress bar.
 */
public final class ProgressBar extends Popup {
    // static fields
    /** The font used to display the text. */
    private static Font labelFont = AppSettings.medFont;
    
    /** The height of the progress bar. */
    private static int barHeight = 9;
    
    /** The amount of vertical padding in the popup. */
    private static int padding = 10;
    
    // fields
    /** The sprite animation to animate the icon. */
    private ui.SpriteAnimation frameAnimation;
    
    /** The image of one filled progress segment. */
    private Image segmentImage;
    
    /** The image drawn at the start of the empty progress bar. */
    private Image capImage;
    
    /** The text to display. */
    private String text = null;

    /** The current progress. */
    private volatile int progress;
    
    /** The amount of progress already drawn. */
    private int drawnProgress;
    
    /** The image walked down the wait bar. */
    private Image trackImage;
    
    /** The width of the walking segment. */
    private int tileWidth;
    
    /** The amount of scrolling on the wait bar. */
    private int scrollOffset;
    
    /** The timer used to time the animation. */
    private volatile Timer timer;
    
    /** The width of the animation area. */
    private int iconWidth;

    /** The height of the animation area. */
    private int iconHeight;
    
    /**
     * Creates a new popup to show the status of an operation.
     * @param txt The text to display as the title.
     */
    public ProgressBar(String txt) {
        // The size is computed by static helpers because it must be known before the superclass
        // constructor runs.
        super(0, ProgressBar.measureWidth(txt), ProgressBar.measureHeight(), null);
        this.layoutMode = 0;       
        this.rounded = true;
        this.text = txt;
        // A value of -1 marks unknown progress. The wait animation runs until the first
        // setProgress call.
        this.progress = -1;
        this.drawnProgress = 0;
        
        ThemeSkin colors = SaveData.getInstance().skin;

        Image animImage = null;
        if (colors.splashAnim != null)
            animImage = colors.splashAnim.image;

        this.trackImage = colors.barEndImage;
        // The skin must supply barEndImage, because its width is read here.
        this.tileWidth = this.trackImage.getWidth();
        this.scrollOffset = 0;
        this.segmentImage = colors.barImage;
        this.capImage = colors.barStartImage;
        if (animImage != null) {
            int framesPerRow = colors.splashAnim.width;
            this.iconHeight = animImage.getHeight();
            // The sheet holds framesPerRow frames across. For example, a 120 px sheet with 4
            // frames gives a 30 px icon.
            this.iconWidth = animImage.getWidth() / framesPerRow;
            this.frameAnimation = new ui.SpriteAnimation(animImage, this, 0, 0, this.iconWidth, this.iconHeight, framesPerRow, colors.splashAnim.height, colors.splashAnim.depth);
        }
        else {
        	this.iconHeight = 0;
        	this.iconWidth = 0;
        }
        
        this.centerPopup();
        if (this.frameAnimation != null)
            this.frameAnimation.setClipOrigin(this.x + AppSettings.waitHorizMarg, this.y + (this.getHeight2() - this.iconHeight) / 2);
        this.timer = new Timer();
        TimerTask tt = new TimerTask() {
            public final void run() {
                ProgressBar.this.refresh();
            }
        };

        // The first tick comes after one period and then repeats. Ticks run on the timer thread,
        // which is why timer and progress are volatile.
        this.timer.schedule(tt, AppSettings.connectingTimer, AppSettings.connectingTimer);
        this.requestPaint();
        this.markDirty();
    }
    
    /** Refreshes the progress bar. */
    private void refresh() {
        // Once stop() or the first known-progress paint nulls the timer, any late ticks do
        // nothing.
        if (this.timer == null)
            return;
        this.requestPaint();
        this.screen.repaint();
    }
    
    /**
     * Set the current progress percentage.
     *
     * @param amt The percentage done.
     * @param progressText The optional text to display as status.
     */
    public final void setProgress(int amt, String progressText) {
        // progressText is applied only while progress is still -1. Values above 100 are clamped to
        // 100.
        if (this.progress == -1) {
            this.text = progressText;
            this.markDirty();
        }
        if (amt > 100) {
            amt = 100;
        }
        this.progress = amt;
        this.requestPaint();
        this.screen.repaint();
    }

    /**
     * Invoked by the event dispatcher to paint the popup.
     * @param g The graphics context for painting.
     * @param force Forces a repaint.
     */
    public final void paintContent(Graphics g, boolean force) {
        // The left strip holds a margin, the icon, and another margin. The text and bar start
        // after it.
        int wraparound = 2 * AppSettings.waitHorizMarg + this.iconWidth;
        int ypos = ProgressBar.padding + ProgressBar.labelFont.getHeight();
        g.setFont(ProgressBar.labelFont);
        
        g.setColor(this.getForegroundColor());

        g.drawString(UiHelper.truncateToWidth(this.text, ProgressBar.labelFont, this.width - wraparound - AppSettings.waitHorizMarg - 1), this.x + wraparound, this.y + ypos + AppSettings.fontVertMod, Graphics.BOTTOM | Graphics.LEFT);
        int progvert = this.height - ProgressBar.padding - ProgressBar.barHeight;
        
        g.setColor(0);
        int progwidth = this.width - wraparound - AppSettings.waitHorizMarg - 1;
        // The outline surrounds the fill area that paintOverlay uses, one pixel inside it.
        g.drawRect(this.x + wraparound, this.y + progvert, progwidth, ProgressBar.barHeight + 1);
    }
    
    /** Invoked by the event dispatcher to paint the animation over the content. */
    public final void paintOverlay(Graphics g, boolean force) {
        if (this.frameAnimation != null)
            this.frameAnimation.paint(g);

        int wraparound = 2 * AppSettings.waitHorizMarg + this.iconWidth + 1;
        int progvert = this.height - ProgressBar.padding - ProgressBar.barHeight + 1;
        int progwidth = this.width - wraparound - AppSettings.waitHorizMarg - 1;
        
        g.setClip(this.x + wraparound, this.y + progvert, progwidth, ProgressBar.barHeight);
        
        if (this.progress == -1 && this.timer != null) {
            int endx = wraparound + progwidth;
            // The track image is tiled from scrollOffset, so the pattern moves one pixel per
            // paint.
            for (int areax = wraparound - this.scrollOffset; areax < endx; areax += this.tileWidth) {
                g.drawImage(this.trackImage, this.x + areax, this.y + progvert, Graphics.TOP | Graphics.LEFT);
            }
            ++this.scrollOffset;
        }
        else {
        	// Progress is known: stop the wait animation and redraw the empty bar.
            if (this.timer != null) {
                this.timer.cancel();
            }
            // The empty bar is cleared once, when the timer stops. It is cleared again on every
            // paint only when a refresh-always flag is set.
            if (this.timer != null || AppSettings.refreshAlways || AppSettings.progressBarRefreshAlways) {
                this.timer = null;
                g.setColor(this.backgroundColor);
                g.fillRect(this.x + wraparound, this.y + progvert, progwidth, ProgressBar.barHeight);
                g.drawImage(this.capImage, this.x + wraparound, this.y + progvert, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.segmentImage, this.x + wraparound + 2, this.y + progvert, Graphics.TOP | Graphics.LEFT);
            }
        }

        progwidth -= 5;
        // Only segments between drawnProgress and progress are drawn. For example, with progwidth
        // 100 and a step from 30 to 60, columns 30 to 60 are drawn.
        if (this.drawnProgress < this.progress) {
            int maxx = progwidth * this.progress / 100;
            
            if (this.progress == 100)
            	maxx = progwidth;
            
            for (int i = progwidth * this.drawnProgress / 100; i <= maxx; ++i) {
                g.drawImage(this.segmentImage, this.x + wraparound + 2 + i, this.y + progvert, Graphics.TOP | Graphics.LEFT);
            }
            this.drawnProgress = progress;
        }
        
        if (AppSettings.refreshAlways || AppSettings.progressBarRefreshAlways) {
            // The bar was cleared above, so the whole fill must be redrawn on the next paint.
            this.drawnProgress = 0;            
        }
    }
    
    /** Invoked by the event dispatcher when this widget is shown. */
    public final void onShow() {
        // If another screen is current, the animation and timer are stopped.
        if (this.screen.getCurrentScreen() != this)
            this.stop();
    }
    
    /** Cancels the animation and stops the timer. */
    public final void stop() {
        // Calling stop() repeatedly is harmless. A null timer also turns refresh() into a no-op.
        if (this.frameAnimation != null)
            this.frameAnimation.cancel();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
    
    /**
     * Returns the width of the popup.
     * @param txt The title text.
     * @return The width.
     */
    private static int measureWidth(String txt) {
        int labelwidth = ProgressBar.labelFont.stringWidth(txt);
        BrandDetail anim = SaveData.getInstance().skin.splashAnim;
        int animwidth = (anim != null) ? anim.image.getWidth() / anim.width : 0;
        // The width is the icon, four margins, 2 pixels and the label.
        return animwidth + 4 * AppSettings.waitHorizMarg + 2 + labelwidth;
    }
    
    /**
     * Returns the total height of the popup box.
     * @return The height.
     */
    private static int measureHeight() {
        // The height is one text line, the font modifier, the bar, and two and a half paddings.
        // With the default values this gives the font height plus the modifier plus 34.
        return ProgressBar.labelFont.getHeight() + AppSettings.fontHeightMod + ProgressBar.barHeight + 2 * ProgressBar.padding + ProgressBar.padding / 2;
    }
}
