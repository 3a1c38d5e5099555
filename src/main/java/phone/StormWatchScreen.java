/*
 * Shows storm alerts as labelled points over a two-frame animated image and reuses AnimatedScreen
 * for the image and slider. setItem reads a Catalog whose extraCount alerts carry positions,
 * colours, titles in notes and body text in keys. It also picks the command set, may open an intro
 * or no-alerts popup and builds the colour-key dialog. alertIndex selects one alert; onLeft and
 * onRight move it, and onUp, onDown and slider presses reach them too, while taps select it
 * directly. paintContent draws the selected alert's label and records its bounds, so a tap on the
 * label opens the alert text through onFire.
 */
package phone;

import entities.AppSettings;
import entities.Catalog;
import entities.Entity;
import entities.SaveData;
import ui.ImageItem;
import ui.Popup;
import ui.ScrollPane;
import ui.Widget;
import util.UiHelper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StormWatchScreen extends AnimatedScreen {
   private Catalog alerts;
   /**
    * Selected alert, from 0 to extraCount - 1, or -1 when there are no alerts.
    */
   private int alertIndex;
   /**
    * Screen bounds of the last painted label, which pointerPressed tests to detect a tap on it.
    */
   private int hitLeft;
   private int hitRight;
   private int hitTop;
   private int hitBottom;
   /**
    * Static, so the intro popup appears only once across all instances of this class.
    */
   private static boolean introShown = false;
   private Popup colorKeyDialog;

   public final void setItem(Entity newItem) {
      this.alerts = (Catalog)newItem;
      boolean noAlerts = false;
      if(this.alerts.extraCount < 1) {
         noAlerts = true;
      }

      // Each scale gets its own command list, and entry 5 is left out when there are no alerts or
      // noSwKey is set.
      switch(this.controller.getScale()) {
      case 1:
         if(noAlerts || AppSettings.noSwKey) {
            this.commandOrder = new int[]{0, 3, 2, 4};
         } else {
            this.commandOrder = new int[]{0, 3, 2, 5, 4};
         }
         break;
      case 2:
      default:
         if(noAlerts || AppSettings.noSwKey) {
            this.commandOrder = new int[]{0, 1, 3, 2, 4};
         } else {
            this.commandOrder = new int[]{0, 1, 3, 2, 5, 4};
         }
         break;
      case 3:
         if(noAlerts || AppSettings.noSwKey) {
            this.commandOrder = new int[]{1, 3, 2, 4};
         } else {
            this.commandOrder = new int[]{1, 3, 2, 5, 4};
         }
      }

      // Track mode drops command 3. The filtered array can be one shorter because every list above
      // holds 3 exactly once.
      if(SaveData.getInstance().isTrackMode()) {
         int[] filtered = new int[this.commandOrder.length - 1];
         int count = 0;

         for(int index = 0; index < this.commandOrder.length; ++index) {
            if(this.commandOrder[index] != 3) {
               filtered[count++] = this.commandOrder[index];
            }
         }

         this.commandOrder = filtered;
      }

      // Two frames, set before super.setItem derives maxOffset from them, replace the count setup
      // chose for the mode.
      this.frameCount = 2;
      this.alertIndex = 0;
      if(noAlerts) {
         this.showingPopup = true;
         this.popup = UiHelper.createTextDialog("No Alerts", "There are no current watches, warnings, or advisories for this area.  Press any key to continue.");
         // -1 marks that nothing can be selected; onLeft and paintContent check for it.
         this.alertIndex = -1;
         this.popup.setHandler(this, 0);
      } else if(!introShown) {
         this.showingPopup = true;
         this.popup = UiHelper.createTextDialog("StormWatch", "Press left or right on the direction pad to move through the alerts.  Use the middle button to view the text of the current alert.  Press any key to continue.");
         introShown = true;
         this.popup.setHandler(this, 0);
      }

      if(!AppSettings.noSwKey) {
         this.buildColorKey();
      }

      super.setItem(newItem);
   }

   public final void release() {
      this.alerts = null;
      super.release();
   }

   /**
    * Moves to the previous alert, wrapping from 0 to the last one; it does nothing when no alert
    * can be selected.
    */
   protected final void onLeft() {
      if(this.alertIndex == -1) {
         return;
      }

      --this.alertIndex;
      if(this.alertIndex < 0) {
         this.alertIndex += this.alerts.extraCount;
      }

      this.markDirty();
   }

   /**
    * Wraps from the last alert to 0, so with 3 alerts index 2 goes to 0. With no alerts, -1
    * becomes 0, which equals extraCount and is reset to -1, so nothing becomes selected.
    */
   protected final void onRight() {
      ++this.alertIndex;
      if(this.alertIndex == this.alerts.extraCount) {
         this.alertIndex = this.alerts.extraCount == 0?-1:0;
      }

      this.markDirty();
   }

   /**
    * Holds the animation, then opens the selected alert's text in a popup tinted with its colour.
    * The text is black on light colours and white otherwise.
    */
   protected final void onFire() {
      this.onShow();
      if(this.alertIndex >= 0 && this.alertIndex < this.alerts.extraCount) {
         Popup popup = UiHelper.createTextDialog(this.alerts.notes[this.alertIndex], this.alerts.keys[this.alertIndex]);
         ScrollPane pane = (ScrollPane)popup.getContent();
         popup.setHandler(this, 6);
         popup.setBackgroundColor2(this.alerts.colors[this.alertIndex]);
         pane.setBarColor(this.alerts.colors[this.alertIndex]);
         int textColor = isLightColor(this.alerts.colors[this.alertIndex])?0:16777215;
         pane.setBorderColor(this.screen.getBorderColor());
         popup.setTextColor(textColor);
         popup.setBackgroundColor(15263976);
         popup.setForegroundColor(0);
         this.screen.showPopup(popup);
      }
   }

   // true when the colour is light enough to need dark text
   private static boolean isLightColor(int color) {
      // Red is taken by shifting alone, so it counts on the colour having no bits above the low
      // 24.
      int red = color >> 16;
      int green = (color & '\uff37') >> 8;
      int blue = color & 255;
      // A colour counts as light if any channel is above 250, if any two channels multiply to more
      // than 38025 (195 squared), or if all three multiply to more than 2197000 (130 cubed). For
      // red 200, green 0 and blue 200, red * blue = 40000 passes.
      return red > 250 || green > 250 || blue > 250 || red * green > 38025 || red * blue > 38025 || green * blue > 38025 || red * green * blue > 2197000;
   }

   /**
    * Closes the menu, then shows the dialog built by buildColorKey.
    */
   protected final void onColorKey() {
      this.screen.dismissMenu();
      this.screen.showPopup(this.colorKeyDialog);
      this.screen.refresh();
   }

   /**
    * Vertical keys browse the alerts like the horizontal ones.
    */
   protected final void onUp() {
      this.onLeft();
   }

   protected final void onDown() {
      this.onRight();
   }

   /**
    * The thumb covers the selected alert's share of the bar, one step wide. It is widened by up to
    * two for small steps and moved back by one below step 7, and the last alert always reaches
    * 100. With 20 alerts the step is 6, so index 5 starts at 25 and ends at 31, grows to 33, and
    * then starts at 24.
    */
   protected final int[] computeBarValues() {
      if(this.alerts.extraCount <= 0) {
         return new int[]{-1, -1, -1, -1};
      } else {
         int start = this.alertIndex * 100 / this.alerts.extraCount;
         int step = 100 / this.alerts.extraCount + 1;
         int end = start + step;
         if(step < 15) {
            ++end;
         }

         if(step < 10) {
            ++end;
         }

         if(step < 7) {
            --start;
         }

         if(end > 100) {
            end = 100;
         }

         if(this.alertIndex == this.alerts.extraCount - 1) {
            end = 100;
         }

         if(start < 0) {
            start = 0;
         }

         return new int[]{start, end, -1, -1};
      }
   }

   public final void paintContent(Graphics graphics, boolean focused) {
      super.paintContent(graphics, focused);
      // The label is drawn after the image so that it lies over it.
      if(this.alerts != null && this.alertIndex != -1) {
         this.paintAlertLabel(graphics, this.alertIndex);
      }

   }

   /**
    * Presses outside the image, and any press when there are no alerts, go to the slider handling
    * and then resume playback. Inside the image, a press on the last painted label opens the
    * alert. Otherwise the alert nearest the press, measured in image coordinates, becomes
    * selected, and the first one wins ties.
    */
   public final void pointerPressed(int px, int py) {
      int left = AppSettings.sideMargin + AppSettings.imageSizeReduction / 2;
      if(this.alerts.extraCount <= 0 || px <= left || px >= left + this.boxWidth || py <= this.boxTop || py >= this.boxTop + this.boxHeight) {
         super.pointerPressed(px, py);
         this.pauseLatch.setValue(true);
      } else {
         if(px >= this.hitLeft && px <= this.hitRight && py >= this.hitTop && py <= this.hitBottom) {
            this.onFire();
         } else {
            int relX = px - left;
            int relY = py - this.boxTop;
            int best = Integer.MAX_VALUE;
            int bestIndex = 0;

            for(int index = 0; index < this.alerts.extraCount; ++index) {
               int distance;
               if((distance = UiHelper.approximateDistance(relX, relY, this.alerts.xPositions[index], this.alerts.yPositions[index])) < best) {
                  bestIndex = index;
                  best = distance;
               }
            }

            this.alertIndex = bestIndex;
         }

         this.markDirty();
         this.screen.repaint();
      }

   }

   /**
    * Centres the label box over the alert horizontally and keeps it 5 pixels inside the image, or
    * 7 when clamped on the left. It is placed one box height below the point in the upper half, or
    * two box heights above it in the lower half. Adding the box's left edge and boxTop turns image
    * coordinates into screen ones, and an odd box height widens the box by one.
    */
   private void paintAlertLabel(Graphics graphics, int index) {
      Font font = AppSettings.swatchLabelFont;
      String label = this.alerts.notes[index];
      int boxWidth = font.stringWidth(label) + 15;
      int boxHeight = font.getHeight() + 3 + AppSettings.fontHeightMod;
      int labelX;
      if((labelX = this.alerts.xPositions[index] - boxWidth / 2) < 5) {
         labelX = 7;
      } else if(labelX > this.alerts.width - boxWidth - 5) {
         labelX = this.alerts.width - boxWidth - 5;
      }

      int labelY;
      if((labelY = this.alerts.yPositions[index]) > this.alerts.height / 2) {
         labelY -= boxHeight * 2;
      } else {
         labelY += boxHeight;
      }

      int boxX = labelX + (AppSettings.sideMargin + AppSettings.imageSizeReduction / 2);
      int boxY = labelY + this.boxTop;
      int paddedWidth = boxWidth + boxHeight % 2;
      // pointerPressed tests these bounds, so they always match the label drawn last.
      this.hitLeft = boxX;
      this.hitTop = boxY;
      this.hitRight = boxX + paddedWidth;
      this.hitBottom = boxY + boxHeight;
      UiHelper.fillRoundedRect(graphics, boxX, boxY, paddedWidth, boxHeight, 16777215);
      UiHelper.drawRoundedRect(graphics, boxX, boxY, paddedWidth, boxHeight, 0, false);
      // The tail runs from the box to the alert point in screen coordinates.
      drawBubble(graphics, boxX, boxY, paddedWidth, boxHeight, this.alerts.xPositions[index] + (AppSettings.sideMargin + AppSettings.imageSizeReduction / 2), this.alerts.yPositions[index] + this.boxTop, 16777215, 0);
      graphics.setColor(this.alerts.colors[index]);
      int swatchSize = 6 + boxHeight % 2;
      int swatchY = boxY + boxHeight / 2 - 3;
      graphics.fillRect(boxX + 4 - AppSettings.swatchBoxMod, swatchY - AppSettings.swatchBoxMod, swatchSize + 2 * AppSettings.swatchBoxMod, swatchSize + 2 * AppSettings.swatchBoxMod);
      graphics.setColor(0);
      graphics.drawRect(boxX + 3 - AppSettings.swatchBoxMod, swatchY - 1 - AppSettings.swatchBoxMod, swatchSize + 1 + 2 * AppSettings.swatchBoxMod, swatchSize + 1 + 2 * AppSettings.swatchBoxMod);
      graphics.setFont(font);
      // Anchor 36 is BOTTOM | LEFT, so the y value is the text's bottom edge.
      graphics.drawString(label, boxX + 12 + boxHeight % 2, boxY + font.getHeight() + 1 + AppSettings.fontVertMod + AppSettings.swatchLabelMod, 36);
   }

   /**
    * Draws the tail from the box edge that faces the tip: the bottom edge when the box lies above
    * the tip, otherwise the top. Its base is 8 pixels wide, centred on tipX and pushed to stay 5
    * pixels inside the box ends. Fill lines run from the tip to each base pixel one row inside the
    * edge, covering the box outline there. Two outline lines then close the sides.
    */
   private static void drawBubble(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight, int tipX, int tipY, int fill, int outline) {
      int edgeY = boxY;
      int innerY = boxY + 1;
      if(boxY < tipY) {
         edgeY = boxY + boxHeight;
         innerY = edgeY - 1;
      }

      int baseLeft = tipX - 4;
      int baseRight = tipX + 4;
      if(baseLeft < boxX + 5) {
         baseLeft = boxX + 5;
         baseRight = baseLeft + 8;
      } else if(baseRight > boxX + boxWidth - 5) {
         baseRight = boxX + boxWidth - 5;
         baseLeft = baseRight - 8;
         if(baseLeft < boxX + 5) {
            baseLeft = boxX + 5;
         }
      }

      graphics.setColor(fill);

      for(int x = baseLeft + 1; x <= baseRight - 1; ++x) {
         graphics.drawLine(tipX, tipY, x, innerY);
      }

      graphics.setColor(outline);
      graphics.drawLine(tipX, tipY, baseLeft, edgeY);
      graphics.drawLine(tipX, tipY, baseRight, edgeY);
   }

   /**
    * Renders the legend entries (count, names and legendColors) into one image. Each row has an
    * outlined swatch at x 5 filled with its legend colour and the name in white at x 24, cut to
    * keyWidth - 26. The width is the widest name plus 26, capped at the popup width, so 60 + 26 =
    * 86. The height is count rows of font height + fontHeightMod + 4, plus 4. The image goes into
    * a ScrollPane that is given the row pitch as its line spacing.
    */
   private void buildColorKey() {
      int popupWidth = Popup.getPopupWidth(0);
      Font font = AppSettings.smallFont;
      if(this.alerts.count == 0) {
         this.colorKeyDialog = UiHelper.createTextDialog("Color Key", "There are no alerts on this image.");
         this.colorKeyDialog.setHandler(this, 5);
      } else {
         int maxWidth = 0;

         String name;
         for(int i = 0; i < this.alerts.count; ++i) {
            if((name = this.alerts.names[i]) != null && font.stringWidth(name) > maxWidth) {
               maxWidth = font.stringWidth(name);
            }
         }

         int keyWidth = Math.min(maxWidth + 5 + 15 + 6, popupWidth);
         // With hasScanLineFix an odd width is rounded up to even.
         if(AppSettings.hasScanLineFix) {
            keyWidth += keyWidth % 2;
         }

         int imageHeight = this.alerts.count * (font.getHeight() + AppSettings.fontHeightMod + 4) + 4;
         Image image = Image.createImage(keyWidth, imageHeight);
         Graphics graphics;
         (graphics = image.getGraphics()).setColor(9991760);
         graphics.fillRect(0, 0, keyWidth, imageHeight);
         int rowHeight = font.getHeight() + AppSettings.fontHeightMod;
         int lineSpacing = rowHeight + 4;
         graphics.setGrayScale(0);
         graphics.setFont(font);

         for(int row = 0; row < this.alerts.count; ++row) {
            int rowY = 4 + row * (rowHeight + 4);
            graphics.setColor(0);
            graphics.drawRect(5, rowY, 15, rowHeight);
            graphics.setColor(this.alerts.legendColors[row]);
            graphics.fillRect(6, rowY + 1, 14, rowHeight - 1);
            graphics.setColor(16777215);
            String text = UiHelper.truncateToWidth(this.alerts.names[row], graphics.getFont(), keyWidth - 26);
            graphics.drawString(text, 24, rowY + font.getHeight() + AppSettings.fontVertMod, 36);
         }

         ImageItem imageItem = new ImageItem(image, 0, 0, false);
         int popupHeight = Popup.getPopupHeight(0);
         Widget pane = new ScrollPane(imageItem, lineSpacing, popupWidth, popupHeight - AppSettings.titleFont.getHeight());
         this.colorKeyDialog = new Popup(pane, "Color Key", 0);
         pane.setY(this.colorKeyDialog.getTitleHeight());
         this.colorKeyDialog.setHandler(this, 5);
         this.colorKeyDialog.setTextColor(this.colorKeyDialog.getBackgroundColor());
         this.colorKeyDialog.setBackgroundColor(9991760);
      }
   }

   /**
    * Game actions 1 and 6 are UP and DOWN in MIDP, and they are marked handled before the
    * superclass sees the key.
    */
   public final void handleKey(int keyCode) {
      int gameAction;
      if((gameAction = this.screen.getGameAction(keyCode)) == 1 || gameAction == 6) {
         this.handled = true;
      }

      super.handleKey(keyCode);
   }
}
