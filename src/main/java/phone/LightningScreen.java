/*
 * Animates a lightning report frame by frame, fading older strikes through a colour table. setItem
 * loads the report, picks the command order by display scale and opens an intro popup before the
 * animation. paintContent draws strikes from up to 16 frames ending at the current one, then the
 * frame's time label, and clears the pause latch on the final frame. computeBarValues turns the
 * frame position into a start and end percentage for the progress bar.
 */
package phone;

import entities.AppSettings;
import entities.Entity;
import entities.LightningReport;

import javax.microedition.lcdui.Graphics;

import util.UiHelper;

public final class LightningScreen extends AnimatedScreen {

	// strike colours by age in frames, newest first
	private static final int[] shadeColors = {0xFFFFFF, 0xE0E020, 0xD8D828, 0xD0D030, 0xC8C838, 0xC0C040, 0xB85020, 0xB0401B, 0xA83016, 0xA02010, 0x981006, 0x700000, 0x580000, 0x400000, 0x280000, 0x100000};
	private LightningReport strikeData;

	@Override
	public final void setItem(Entity ent) {
		strikeData = (LightningReport) ent;
		frameCount = strikeData.count;
		frame = 0;
		
		switch (controller.getScale()) {
		case 1:
			commandOrder = new int[]{7, 0, 3, 2, 4};
			break;
		case 3:
			commandOrder = new int[]{7, 1, 3, 2, 4};
			break;
		default:
			commandOrder = new int[]{7, 0, 1, 3, 2, 4};
		}

		
		showingPopup = true;
		popup = UiHelper.createTextDialog("Lightning Strikes", "There were " + strikeData.total + " strikes in your area in the last " + frameCount + " minutes.  " +  "Press any key to continue.");
		popup.setHandler(this, 0);
		
		super.setItem(ent);
	}
	
	@Override
	public final void release() {
		strikeData = null;
		super.release();
	}

	@Override
	public final void paintContent(Graphics c, boolean largeViewport) {
		super.paintContent(c, largeViewport);
		if (strikeData == null) {
			super.paintContent(c, largeViewport);
			return;
		}
		
		c.translate(AppSettings.sideMargin, boxTop);
		paintStrikes(c, frame);
		c.translate(-AppSettings.sideMargin, -boxTop);

		paintLabel(c, frame);
		
		if (frame == frameCount-1) {
			pauseLatch.setValue(false);
		}
	}

	private void paintStrikes(Graphics c, int end) {
		int[] load;		// x,y coordinates
		
		// e.g. at end 3 frames 0 to 3 are drawn with shades 3 down to 0; negative indices near the
		// start are skipped.
		for (int i=end-15; i<=end; i++) {
			if (i < 0) continue;
			load = strikeData.samples[i];
			if (load == null || load.length < 2) continue;
			
			int shade = end - i;
			c.setColor(shadeColors[shade]);
			
			// load holds x,y pairs, one pair per strike.
			for (int x=0; (2*x) < load.length; x++) {
				paintStrikeLine(c, load[2*x], load[2*x+1], (shade==0));
			}
			
		}
		
	}
	
	// draw one strike marker, highlighted if it is from the latest frame
	private void paintStrikeLine(Graphics c, int x, int y, boolean recent) {
		
		// At scale 1 strikes are short vertical ticks; at other scales a zigzag, drawn longer for
		// the newest frame.
		if (controller.getScale() == 1) {
			if (!recent) {
				c.drawLine(x, y, x, y+1);
			} else {
				c.drawLine(x, y-1, x, y+1);
			}
		} else {
			if (!recent) {
				c.drawLine(x-1, y, x+1, y-2);  // up at 45
				c.drawLine(x-2, y+2, x, y);    // down at 45
				
			} else {
				c.drawLine(x+2, y-3, x+2, y-3);
				c.drawLine(x, y-2, x+1, y-2);  // up
				c.drawLine(x-1, y-1, x , y-1);
				c.drawLine(x-1, y, x+1, y);
				c.drawLine(x, y+1, x+1, y+1);
				c.drawLine(x-1, y+2, x, y+2);
				c.drawLine(x-2, y+3, x-2, y+3);
			}
		}

	}
	
	// draw the label of the current frame
	private void paintLabel(Graphics c, int frame) {
		c.setFont(UiHelper.smallFont);
		c.setColor(0xffffff);
		c.drawString(strikeData.times[frame], width-AppSettings.sideMargin-AppSettings.imageSizeReduction/2-1, boxTop+entity.height, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	@Override
	protected final int[] computeBarValues() {
		if (frameCount <= 0) {
			return new int[]{-1,-1,-1,-1};
		}
		
		// e.g. frame 2 of 10: start 20, blip 10, jump 30; blip under 15 adds 1 to jump and under
		// 13 takes 1 from start, giving 19 to 31.
		int start = frame * 100 / frameCount;  // minor loss of accuracy
		int blip = 100 / frameCount;
		int jump = start + blip;
		
		if (blip < 15) {
			jump++;
		}
		if (blip < 13) {
			start--;
		}
		if (blip < 8) {
			jump++;
			
		}
		if (blip < 6) {
			start--;
		}
		
		if (jump > 100) {
			jump = 100;
		}
		
		// The last frame always reaches 100 so integer rounding cannot leave the bar short.
		if (frame == frameCount - 1) {
			jump = 100;
		}

		if (start < 0) {
			start = 0;
		}
		
		return new int[]{start, jump, -1, -1};
	}
	
}
