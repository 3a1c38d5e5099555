/*
 * Plays a frame animation inside an image box on a background thread and lets keys, taps and drags
 * on the slider bar step through the frames. setup starts the thread, which waits on pauseLatch
 * until setItem sets it; after that it advances frame after each delay while the latch is true.
 * The event-thread handlers share frame with the thread under the object lock. Frames come either
 * from one wide image shifted under a clip or, in strip mode, from a frames array, and release
 * stops the thread and drops the sprite data.
 */
package phone;

import entities.AppSettings;
import entities.Entity;
import entities.Section;
import util.BooleanLatch;
import util.UiHelper;

import javax.microedition.lcdui.Graphics;

public class AnimatedScreen extends SliderScreen {
   protected Section entity;
   /**
    * Index of the shown frame, kept between 0 and frameCount - maxOffset - 1 by every step, wrap
    * and reset.
    */
   protected volatile int frame;
   protected int frameCount;
   /**
    * frameCount minus the frames the sprite really holds, so frameCount - maxOffset is the
    * playable frame count: with frameCount 8 and a 6-frame sprite it is 2, and playback wraps
    * after frame 5.
    */
   private volatile int maxOffset;
   /**
    * True lets the animation thread step and false holds it on the current frame. It is created in
    * setup, so setup must run before setItem and the input handlers.
    */
   protected BooleanLatch pauseLatch;
   private Thread thread;
   protected volatile boolean running;
   private boolean dragging;
   /**
    * Set when settings ask for separate images in modes 10, 12 or 13; frames are then drawn from
    * sprite.frames instead of being cut from sprite.image.
    */
   private boolean stripMode = false;
   
   /**
    * Clearing running and then setting the latch wakes a thread blocked in waitUntilTrue, so it
    * re-checks running and returns. In strip mode sprite.image is kept, and only the frames array
    * and the entity are dropped.
    */
   public void release() {
      this.running = false;
      this.pauseLatch.setValue(true);
      if(!this.stripMode)
         this.entity.sprite.image = null;
      
      this.entity.sprite.frames = null;
      this.entity = null;
      UiHelper.sleepMillis(50);
      super.release();
   }
   
   /**
    * Modes other than 10, 12 and 13 keep frameCount as it was. The latch starts false, so the new
    * thread waits until setItem sets it true.
    */
   public final void setup(Navigator owner, int mode) {
      super.setup(owner, mode);
      this.frame = 0;
      switch(mode) {
      case 10:
         this.frameCount = AppSettings.radarFrames;
         break;
      case 12:
      case 13:
         this.frameCount = AppSettings.satFrames;
      }
      
      if(AppSettings.separateImages && (mode == 13 || mode == 12 || mode == 10))
         this.stripMode = true;
      
      this.pauseLatch = new BooleanLatch(false);
      this.running = true;
      this.thread = new Thread(new Runnable() {
         public final void run() {
            AnimatedScreen.runAnimation(AnimatedScreen.this);
         }
      });
      this.thread.start();
   }

   /**
    * Takes the box size from the entity and derives maxOffset from the frames the sprite holds.
    * That is the strip image width divided by the entity width (600 / 100 = 6 frames), or the
    * frames array length in strip mode. Type 14 leaves maxOffset unchanged, and setting the latch
    * starts playback from frame 0.
    */
   public void setItem(Entity newItem) {
      this.entity = (Section)newItem;
      boxWidth = this.entity.width;
      boxHeight = this.entity.height;
      this.frame = 0;
      if(newItem.type != 14) {
         int unused = 0;
         int frames;
         if(this.stripMode)
            frames = this.entity.sprite.frames.length;
         else
            frames = this.entity.sprite.image.getWidth() / newItem.width;
         
         this.maxOffset = this.frameCount - frames;
      }
      
      this.pauseLatch.setValue(true);
      super.setItem(newItem);
   }

   /**
    * Holds playback through onShow before the dialog opens.
    */
   public final void showDialog() {
      this.onShow();
      super.showDialog();
   }

   private void animate() {
      while(this.running) {
         try {
            this.pauseLatch.waitUntilTrue(0L);
            if(!this.running) {
               return;
            }
            
            // The last playable frame waits sprite.height plus sprite.depth, and every other frame
            // waits sprite.height.
            int frameTotal = this.frameCount - this.maxOffset;
            int delay;
            if(this.frame == frameTotal - 1)
               delay = this.entity.sprite.height + this.entity.sprite.depth;
            else
               delay = this.entity.sprite.height;
            
            UiHelper.sleepMillis(delay);
            // no step while a dialog is shown or the latch is cleared
            if(this.screen.getCurrentScreen() == this.dialog || this.pauseLatch.isFalse()) {
               continue;
            }

            // Waits again in case the latch was cleared after the check above, so a hold taken
            // during the sleep takes effect before the step.
            this.pauseLatch.waitUntilTrue(0L);
            synchronized(this) { // onLeft/onRight step the frame from the event thread
               ++this.frame;
               if(this.frame == this.frameCount - this.maxOffset)
                  this.frame = 0;
            }
            
            // A release during the step ends the loop before the repaint.
            if(!this.running) {
               return;
            }

            this.dirty = true;
            if(this.screen != null)
               this.screen.refresh();
         } catch(InterruptedException e) {
            // interrupted; the loop re-checks the running flag
         }
      }
      
   }

   /**
    * Passes its argument straight to the latch, so setPaused(false) stops automatic stepping and
    * setPaused(true) resumes it. The null check covers calls made before setup.
    */
   private void setPaused(boolean paused) {
      if(this.pauseLatch != null) {
         this.pauseLatch.setValue(paused);
      }

   }

   /**
    * Steps back one frame and stops playback, wrapping from frame 0 to the last playable frame. It
    * is synchronized with the stepping in animate.
    */
   protected synchronized void onLeft() {
      this.setPaused(false);
      --this.frame;
      if(this.frame < 0)
         this.frame = this.frameCount - this.maxOffset - 1;

      this.markDirty();
   }

   /**
    * Steps forward and stops playback, wrapping to 0 after the last playable frame.
    */
   protected synchronized void onRight() {
      this.setPaused(false);
      ++this.frame;
      if(this.frame == this.frameCount - this.maxOffset)
         this.frame = 0;

      this.markDirty();
   }

   /**
    * Toggles between playing and holding.
    */
   protected void onFire() {
      this.setPaused(!this.pauseLatch.getValue());
   }

   /**
    * Resumes playback only while this screen is the one shown.
    */
   public final void invalidate() {
      if(this.pauseLatch != null && this.screen.getCurrentScreen() == this) {
         this.pauseLatch.setValue(true);
      }

      super.invalidate();
   }

   /**
    * Holds playback on the current frame; showDialog and StormWatchScreen.onFire call it before a
    * popup opens.
    */
   public final void onShow() {
      if(this.pauseLatch != null) {
         if(this.pauseLatch.getValue()) {
            this.pauseLatch.setValue(false);
         }
      }

   }

   /**
    * The hit area spans the image box width and runs from the box top down to the slider bar plus
    * pointerForgive. Inside the bar's band, a press on the thumb starts a drag and stops playback,
    * and a press left or right of the thumb steps one frame that way.
    */
   public void pointerPressed(int px, int py) {
      int left = AppSettings.sideMargin + AppSettings.imageSizeReduction / 2;
      int barTop = this.boxTop + this.boxHeight;
      int barHeight = AppSettings.scrollBarSize;
      if(px >= left && py >= this.boxTop && px <= left + this.boxWidth && py <= barTop + barHeight + AppSettings.pointerForgive) {
         if(py >= barTop - AppSettings.pointerForgive && py <= barTop + barHeight + AppSettings.pointerForgive) {
            if(px >= this.barStartX - AppSettings.pointerForgive && px <= this.barEndX + AppSettings.pointerForgive) {
               this.dragging = true;
               this.pauseLatch.setValue(false);
               this.handled = true;
            } else if(px < this.barStartX) {
               this.handled = true;
               this.onLeft();
            } else if(px > this.barEndX) {
               this.handled = true;
               this.onRight();
            }
         }

         this.screen.repaint();
      }

   }

   /**
    * Each drag event steps one frame while the pointer lies past the thumb on either side and
    * within the horizontal limits, so a held drag moves frame by frame as the thumb catches up.
    */
   public final void pointerDragged(int px, int py) {
      if(this.dragging) {
         int minX = AppSettings.sideMargin - 2 + this.borderWidth / 2;
         int span = this.x + this.boxWidth + 3;
         if(px < this.barStartX && px > minX) {
            this.onLeft();
         } else if(px > this.barEndX && px < minX + span) {
            this.onRight();
         }

         this.screen.repaint();
         this.handled = true;
      }

   }

   public final void pointerReleased(int px, int py) {
      this.dragging = false;
      this.handled = false;
   }

   /**
    * Without strip mode the whole strip image is drawn shifted left by whole frame widths and
    * clipped to the box: frame 3 with boxWidth 100 puts it at left - 300. Type 14 is drawn
    * unshifted, and a null strip image falls back to the frames array. Anchor 20 is TOP | LEFT.
    * The clip is then reset to the content area, inset by half of imageSizeReduction, before the
    * superclass paints.
    */
   public void paintContent(Graphics graphics, boolean focused) {
      if(this.entity != null && this.item != null) {
         int left = AppSettings.sideMargin + AppSettings.imageSizeReduction / 2;
         int imageX = left;
         if(this.item.type != 14)
            imageX = left - this.frame * this.boxWidth;

         graphics.setClip(left, this.boxTop, this.boxWidth, this.boxHeight);
         if(this.entity.sprite.image == null || this.stripMode)
            graphics.drawImage(this.entity.sprite.frames[this.frame], left, this.boxTop, 20);
         else
            graphics.drawImage(this.entity.sprite.image, imageX, this.boxTop, 20);

         graphics.setClip(this.x + AppSettings.imageSizeReduction / 2, this.y + AppSettings.imageSizeReduction / 2, this.width - AppSettings.imageSizeReduction, this.height - AppSettings.imageSizeReduction);
         super.paintContent(graphics, focused);
      } else {
         super.paintContent(graphics, focused);
      }

   }

   /**
    * Returns the thumb's start and end as percentages of the bar, equal to the frame's share of
    * the playable frames: frame 2 of 6 gives 33 and 50. The last two entries are -1.
    */
   protected int[] computeBarValues() {
      int[] stops = new int[4];
      stops[0] = this.frame * 100 / (this.frameCount - this.maxOffset);
      stops[1] = (this.frame + 1) * 100 / (this.frameCount - this.maxOffset);
      stops[2] = -1;
      stops[3] = -1;
      return stops;
   }

   /**
    * Restarts from frame 0 and resumes playback.
    */
   protected final void onReplay() {
      this.frame = 0;
      this.pauseLatch.setValue(true);
   }

   /**
    * Lets the anonymous Runnable call the private animate loop.
    */
   static void runAnimation(AnimatedScreen screen) {
      screen.animate();
   }
}
