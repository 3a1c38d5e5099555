/*
 * Pans a weather map image inside a clipped box, pages through the configured map layers, and
 * draws station data for each layer on top of the image. setup sizes the box and starts a
 * background thread that waits on refreshLock and calls nextFrame. setItem must come after setup;
 * it uses the box size and the image size to set the scroll steps, the scroll limits and the
 * starting offsets. The key and pointer handlers move offsetX and offsetY within those limits, and
 * computeBarValues turns the offsets into slider percentages for SliderScreen. layerToggle turns
 * automatic paging on and off, invalidate raises refreshLock while paging is on, and release stops
 * the thread.
 */
package phone;

import entities.AppSettings;
import entities.WeatherReport;
import entities.Entity;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.OptionList;
import util.ImageLoader;
import util.UiStrings;
import util.UiHelper;
import util.BooleanLatch;

/**
 * The screen that shows weather maps.
 * 
 */
public final class WeatherMapScreen extends SliderScreen
{
	/** Text colour per map layer */
	private static final int[] colorTable = new int[]
	{
		0xffffff,
		0xffff00,
		0xffffff,
		0x00ffff,
		0xff3000,
		0x00ff00,
		0xffa020,
		0x4080ff,
		0xf000d0,
		0xffffff,
		0xe0e0e0,
		0x4080ff,
		0xffffff,
		0xffffff,
		0xffffff,
		0xffffff,
		0xffffff
	};
	
	/**
	 * The four 16-entry tables are indexed by a direction sector from 0 to 15. paintWind reads one
	 * entry for an x offset and another entry, shifted by 4 or 12 places, for the matching y
	 * offset. Tables 1 and 4 give the arrow's tip and tail, and tables 3 and 2 give its two head
	 * points.
	 */
	private static final int[] windArrowOffsets1 = new int[]
		{0, 2, 4, 5, 6, 5, 4, 2, 0, -2, -4, -5, -6, -5, -4, -2};
	private static final int[] windArrowOffsets2 = new int[]
		{0, 2, 4, 5, 5, 5, 4, 2, 0, -2, -4, -5, -5, -5, -4, -2};
	private static final int[] windArrowOffsets3 = new int[]
		{0, 2, 3, 3, 4, 3, 3, 2, 0, -2, -3, -3, -4, -3, -3, -2};
	private static final int[] windArrowOffsets4 = new int[]
		{0, 3, 5, 6, 7, 6, 5, 3, 0, -3, -5, -6, -7, -6, -5, -3};
		
	/** True once the intro dialog has been shown */
	private static boolean introShown = false;
	
	/** Signals the update thread to advance to the next frame */
	protected BooleanLatch refreshLock;
	
	/** Whether automatic paging is switched on */
	protected BooleanLatch layerToggle;
	
	/** The updating thread */
	private Thread updateThread;
	
	/** Tell the update thread to stop */
	protected volatile boolean running;

	/**
	 * Height kept free below the map when the image footer shows. It stays 0 until setup, and
	 * boxHeight, minOffsetY and isOnScreen all subtract it.
	 */
	private int topMargin = 0;
	/**
	 * Set by setItem and cleared by release. paintContent draws the map only while this is
	 * non-null.
	 */
	private WeatherReport report;
	
	/** How much to scroll per scroll event */
	private int stepX;
	private int stepY;
	
	/** Picture offsets */
	private int offsetX;
	/**
	 * The offsets are the screen position of the image's top-left corner as passed to drawImage,
	 * so panning right or down makes them smaller. Every handler clamps them to the range from
	 * minOffset to maxOffset.
	 */
	private int offsetY;
	
	/** Scroll limits */
	private int maxOffsetX;
	/**
	 * A maximum offset lines the image's left or top edge up with the box; the minimum offsets are
	 * set in setItem.
	 */
	private int maxOffsetY;
	private int minOffsetX;
	private int minOffsetY;
	
	/** What page we're currently viewing  */
	private int frameIndex;
	
	/** How many map pages/frames there are */
	private int frameCount;

	/**
	 * Added to a station's y and used with a BOTTOM anchor, so labels sit relative to the station
	 * point.
	 */
	private int labelBaselineY;
	
	/**
	 * Loaded in setup; paintIcons polls its ready flag before it draws any icon.
	 */
	private ImageLoader iconCache;
	
	/**
	 * Drag state. pointerPressed sets it, pointerDragged reads it and pointerReleased clears it.
	 * The drag offsets hold where the slider thumb was grabbed, so the thumb does not jump to the
	 * pointer.
	 */
	private boolean draggingMap;
	private boolean draggingXBar;
	private boolean draggingYBar;
	private int dragOffsetX;
	private int dragOffsetY;
	private int lastPointerX;
	private int lastPointerY;
	/**
	 * Set when a press lands on the layer title in the box's top-right corner; the page only turns
	 * if the release lands there too.
	 */
	private boolean refreshPressed;
	
	public WeatherMapScreen()
	{
		// Vertical offset from a station point to its label's bottom
		labelBaselineY = AppSettings.fontVertMod + (AppSettings.wxMapFont.getHeight() + AppSettings.fontHeightMod) / 2;
	}
		
	/**
	 * This must run before setItem, which depends on boxWidth and boxHeight. Example: with
	 * getWidth2() 240, sideMargin 5 and scrollBarSize 6, boxWidth is 240 - 10 - 6 = 224.
	 */
	public final void setup(Navigator sm, int weight)
	{		
		super.setup(sm, weight);
		
		borderWidth = 0;
		
		iconCache = new ImageLoader();
		iconCache.load("/res/wxicon", true);
		
		frameCount = AppSettings.mapLayers.length;
		
		// The footer space is kept unless noImageFooter is set, or unless switchNoFooter is set
		// while the screen is in landscape (width at least height).
		if (!AppSettings.noImageFooter && (!AppSettings.switchNoFooter  || canvas.getWidth() < canvas.getHeight()))
		{
			topMargin = canvas.bottomBarHeight;
		}
		
        // Crop from the left and right
        boxWidth = getWidth2() - 2 * AppSettings.sideMargin
            - AppSettings.scrollBarSize;
        boxHeight = height - boxTop - topMargin - AppSettings.mapBottom
            - AppSettings.scrollBarSize;

		// Both latches start false, so the update thread waits until paging is switched on.
		refreshLock = new BooleanLatch(false);
		layerToggle = new BooleanLatch(false);
		
		running = true;
		// The thread lives from setup until release sets running to false and wakes it.
		updateThread = new Thread(new Runnable()
		{
			public final void run()
			{
				updateLoop();
			}
		});
		updateThread.start();
	}
	
	/**
	 * Waits for the refresh signal, pauses, and then advances to the next
	 * frame unless the intro popup is showing or the signal was cleared.
	 */
	private void updateLoop()
	{
		while (running)
		{
			try
			{
				refreshLock.waitUntilTrue(0);
				// release sets running to false before it raises the latch, so a thread woken by
				// release leaves here and does not page.
				if (!running) break;
				
				UiHelper.sleepMillis(AppSettings.wxMapDelay);
				
				// While the intro dialog is the current screen, the loop skips the page step and
				// goes back to waiting.
				if (screen.getCurrentScreen() == popup) continue;
				
				// onFire and onShow clear the latch. If that happens during the sleep, this page
				// step is dropped.
				if (refreshLock.isFalse()) continue;
				
				refreshLock.waitUntilTrue(0);
				
				if (!running) break;
				
				// onFire and pointerReleased also call nextFrame on the event thread, which is why
				// nextFrame is synchronized.
				nextFrame();
				screen.clear();
			}
			catch (InterruptedException ie)
			{
			}
		}
	}
	
	public final int getFrameIndex()
	{
		return frameIndex;
	}

	/**
	 * The steps split the image's excess over the box into quarters, or halves for the small
	 * sizes, rounded up. Example: a 600 px image in a 224 px box leaves 376, so stepX is 94. The
	 * minimum offsets work out to sideMargin minus 4/5, 2/5 or 1/5 of the box size, so the limits
	 * come from the box, not the image. With sideMargin 5 and boxWidth 224, minOffsetX is 5 + 224
	 * - 403 = -174.
	 */
	public final void setItem(Entity report)
	{
		this.report = (WeatherReport)report;
		frameIndex = 0;
		
		int imageWidth = this.report.image.getWidth() - boxWidth;
		int imageHeight = this.report.image.getHeight() - boxHeight;
		
		if (AppSettings.smallWxMap)
		{
			stepX = (imageWidth / 2) + (imageWidth % 2 != 0 ? 1 : 0);
			stepY = (imageHeight / 2) + (imageHeight % 2 != 0 ? 1 : 0);
		
			minOffsetX = getWidth2() - AppSettings.sideMargin - AppSettings.scrollBarSize - boxWidth * 7 / 5;
			minOffsetY = screen.getScreenHeight() - AppSettings.mapBottom - AppSettings.scrollBarSize - topMargin - boxHeight * 7 / 5;
		}
		else if (AppSettings.verySmallWxMap)
		{
			stepX = (imageWidth / 2) + (imageWidth % 2 != 0 ? 1 : 0);
			stepY = (imageHeight / 2) + (imageHeight % 2 != 0 ? 1 : 0);
		
			minOffsetX = getWidth2() - AppSettings.sideMargin - AppSettings.scrollBarSize - boxWidth * 6 / 5;
			minOffsetY = screen.getScreenHeight() - AppSettings.mapBottom - AppSettings.scrollBarSize - topMargin - boxHeight * 6 / 5;
		}
		else
		{	// Normal wx map size
			stepX = (imageWidth / 4) + (imageWidth % 4 != 0 ? 1 : 0);
			stepY = (imageHeight / 4) + (imageHeight % 4 != 0 ? 1 : 0);
			
			minOffsetX = getWidth2() - AppSettings.sideMargin - AppSettings.scrollBarSize - boxWidth * 9 / 5;
			minOffsetY = screen.getScreenHeight() - AppSettings.mapBottom - AppSettings.scrollBarSize - topMargin - boxHeight * 9 / 5;
		}
		
		maxOffsetX = AppSettings.sideMargin;
        maxOffsetY = boxTop;
		borderWidth = 0;
		
        resetOffsets();
                	
		super.setItem(report);
		
		// The flag is static, so the dialog appears only for the first map shown while the class
		// stays loaded. The screen is set as the popup's handler.
		if (!introShown)
		{
			introShown = true;
			showingPopup = true;
			popup = UiHelper.createTextDialog("Weather Map",
					"Use the direction pad to pan the map, and  use the middle button to page through the weather maps.");
			popup.setHandler(this, 0);
		}
    }
	
	public final void release()
	{
		running = false;
		refreshLock.setValue(true);
		report = null;
		iconCache = null;
		super.release();
	}
	
	/**
	 * Raising offsetX moves the image right to show more of its left side. Example: -84 + 94 gives
	 * 10, which is clamped to maxOffsetX, 5.
	 */
	protected final void onLeft()
	{
		offsetX += stepX;
		if (offsetX >= maxOffsetX) 
		{
			offsetX = maxOffsetX;
		}
		markDirty();
	}

	
	protected final void onRight()
	{
		offsetX -= stepX;
		if (offsetX <= minOffsetX) 
		{
			offsetX = minOffsetX;
		}
		markDirty();
	}

	/**
	 * Switches automatic paging off by clearing both latches, resets menu entry 0 to its
	 * paging-off label, then turns one page by hand.
	 */
	protected final void onFire()
	{
		refreshLock.setValue(false);
		layerToggle.setValue(false);
		menu.setItem(UiStrings.mapMenuItems[9], 0);
		nextFrame();
	}
	
	// the paging thread and the event thread both step the frame
	private synchronized void nextFrame()
	{
		frameIndex++;
		if (frameIndex == frameCount)
		{
			frameIndex = 0;
		}
		markDirty();
	}
	
	protected final void onDown()
	{
		offsetY -= stepY;
		if (offsetY <= minOffsetY) offsetY = minOffsetY;
		markDirty();
	}

	protected final void onUp()
	{
		offsetY += stepY;
		if (offsetY >= maxOffsetY) offsetY = maxOffsetY;
		markDirty();
	}

	/**
	 * A press outside the box is tested first against the horizontal slider, then against the
	 * vertical one. A press on a thumb starts a drag, and a press on the track beside a thumb
	 * steps like the matching key. A press that misses both returns with no repaint. A press
	 * inside the box starts a map drag.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (!(x >= computeLeft() && x <= computeLeft() + boxWidth && y >= computeTop() && y <= computeTop() + boxHeight))
		{
			// This geometry repeats what SliderScreen.paintBars uses to place the bars, so the hit
			// areas match what was drawn.
			final int vertBarX = AppSettings.sideMargin - 2 + borderWidth/2;
			final int startHorBarY = boxTop + boxHeight + 1;
			final int horBarWidth = computeLeft() + boxWidth + 3;
			final int horBarGirth = AppSettings.scrollBarSize - 1;
			final int vertBarY = boxTop - 2;
			final int vertBarX2 = AppSettings.sideMargin + boxWidth + 1 + borderWidth/2;
			final int vertBarGirth = AppSettings.scrollBarSize - 1;
			final int vertBarHeight = boxHeight + 2;
			
			if (!AppSettings.wxmapScrollsDisabled)
			{
				if (x >= vertBarX - 10 && x <= vertBarX + horBarWidth + AppSettings.pointerForgive &&
						y >= startHorBarY - AppSettings.pointerForgive && y <= startHorBarY + horBarGirth + AppSettings.pointerForgive)
				{
					// barStartX and barEndX were stored by drawBar during the last paint, so the
					// hit test uses the thumb position currently on screen.
					if (x >= barStartX && x <= barEndX)
					{
						draggingXBar = true;
						dragOffsetX = x - barStartX;
						barStartXHeld = true;
						requestPaint();
					}
					else if (x > barEndX)
					{
						onRight();
					}
					else if (x < barStartX)
					{
						onLeft();
					}
				}
				else if (x >= vertBarX2 - 10 && x <= vertBarX2 + vertBarGirth + 10 &&
						y >= vertBarY - 10 && y <= vertBarY + vertBarHeight + 10)
				{
					if (y >= barStartY && y <= barEndY)
					{
						draggingYBar = true;
						dragOffsetY = y - barStartY;
						barStartYHeld = true;
						requestPaint();
					}
					else if (y < barStartY)
					{
						// A press above the thumb pans up, and a press below it pans down.
						onUp();
					}
					else if (y > barEndY)
					{
						onDown();
					}
				}
				else return;
				screen.repaint();	
			}
		}
		else
		{
			draggingMap = true;
			lastPointerX = x;
			lastPointerY = y;
			// The hotspot is nine W widths wide, plus pointerForgive, at the box's right edge, and
			// one font line tall below boxTop. paintLabel draws the layer title there.
			if (x >= AppSettings.sideMargin + boxWidth - AppSettings.wxMapFont.stringWidth("WWWWWWWWW") - AppSettings.pointerForgive &&
					y <= boxTop + AppSettings.wxMapFont.getHeight() + AppSettings.pointerForgive)
			{
				refreshPressed = true;
			}
		}
	}
	
	/**
	 * The page turns only when the release also falls inside the title area, which is bounded on
	 * all four sides here. All drag and highlight flags are cleared either way.
	 */
	public final void pointerReleased(int x, int y)
	{
		if (refreshPressed)
		{
			if (x <= AppSettings.sideMargin + boxWidth &&
					x >= AppSettings.sideMargin + boxWidth - AppSettings.wxMapFont.stringWidth("WWWWWWWWW") - AppSettings.pointerForgive &&
					y <= boxTop + AppSettings.wxMapFont.getHeight() + AppSettings.pointerForgive &&
					y >= boxTop)
			{
				nextFrame();
			}
		}
		refreshPressed = false;
		draggingMap = false;
		draggingYBar = false;
		draggingXBar = false;
		barStartYHeld = false;		
		barStartXHeld = false;
		requestPaint();
		screen.repaint();
	}
	
	public final void pointerDragged(int x, int y)
	{
		if (draggingMap)
		{
			// In a map drag the image follows the pointer by each event's delta. lastPointerX and
			// lastPointerY are updated every time, so the deltas do not add up twice.
			offsetY += y - lastPointerY;
			if (offsetY <= minOffsetY) offsetY = minOffsetY;
			if (offsetY >= maxOffsetY) offsetY = maxOffsetY;
			lastPointerY = y;
			
			offsetX += x - lastPointerX;
			if (offsetX <= minOffsetX) offsetX = minOffsetX;
			if (offsetX >= maxOffsetX) offsetX = maxOffsetX;
			lastPointerX = x;
		}
		else if (draggingYBar)
		{
			// Map the bar position back to an offset; the bar start covers 80% of the track
			offsetY = -(y - (boxTop - 2 ) - dragOffsetY) * 100 * (maxOffsetY - minOffsetY) / (80 * (boxHeight + 2)) + maxOffsetY;
			// The offset computed from the thumb position can fall outside the limits when the
			// pointer leaves the track, so it is clamped like a key step.
			if (offsetY <= minOffsetY) offsetY = minOffsetY;
			if (offsetY >= maxOffsetY) offsetY = maxOffsetY;
			barStartYHeld = true;
		}
		else if (draggingXBar)
		{
			// Example: the thumb is dragged 91 px along a track of boxWidth + 3 = 227 px, and the
			// X range is 5 - (-174) = 179. Then 91 * 100 * 179 / (80 * 227) = 89, so offsetX is 5
			// - 89 = -84.
			offsetX = -(x - (AppSettings.sideMargin - 2 + borderWidth/2 ) - dragOffsetX) * 100 * (maxOffsetX - minOffsetX) / (80 * (boxWidth + 3)) + maxOffsetX;
			if (offsetX <= minOffsetX) offsetX = minOffsetX;
			if (offsetX >= maxOffsetX) offsetX = maxOffsetX;
			barStartXHeld = true;
		}
		else return;
		markDirty();
		screen.repaint();
	}

	/**
	 * In each mode the starting offset sits half of setItem's scroll range below the maximum,
	 * which centres the view. For example, the normal range is 4/5 of the box and the start is 2/5
	 * from the maximum.
	 */
	private void resetOffsets()
	{
		if (AppSettings.smallWxMap)
		{
			offsetX = AppSettings.sideMargin - boxWidth * 1 / 5;
			offsetY = boxTop - boxHeight * 1 / 5;
		}
		else if (AppSettings.verySmallWxMap)
		{
			offsetX = AppSettings.sideMargin - boxWidth * 1 / 10;
			offsetY = boxTop - boxHeight * 1 / 10;
		}
		else
		{
			offsetX = AppSettings.sideMargin - boxWidth * 2 / 5;
			offsetY = boxTop - boxHeight * 2 / 5;
		}
	}

	
	public final void handleKey(int keyCode) 
	{
		// While the controller reports busy, keys are dropped without reaching the base handler.
		if (controller.isBusy()) 
		{
            return;
        }
		super.handleKey(keyCode);
	}
	
	// Override
	public final void invalidate()
	{
		// The null check covers calls made before setup. While paging is on and this screen is
		// current, raising the latch lets the update thread turn the next page.
		if (refreshLock != null)
		{
			if (screen.getCurrentScreen() == this && layerToggle.getValue())
			{
				refreshLock.setValue(true);
			}
		}
		super.invalidate();
	}

	// Override
	public final void onShow()
	{
		if (refreshLock != null)
		{
			// Showing the screen clears any pending signal, so the update thread's check after its
			// sleep drops that page step.
			if (refreshLock.getValue())
			{
				refreshLock.setValue(false);
			}
		}
	}


	public final void onMenuAction(OptionList v)
	{
		if (v == menu)
		{
			// Commands 9 and 11 both toggle paging. Menu entry 0 is relabelled to match the new
			// state, and invalidate then raises refreshLock if paging is now on.
			// super.onMenuAction runs for every menu and every command.
			switch (commandOrder[v.getSelectedIndex()])
			{
				case 9:
				case 11:
					if (layerToggle.getValue())
					{
						layerToggle.setValue(false);
						v.setItem(
								UiStrings.mapMenuItems[9], 0);
					}
					else
					{
						layerToggle.setValue(true);
						v.setItem(
								UiStrings.mapMenuItems[11], 0);
					}
					screen.dismissMenu();
					invalidate();
					break;
			}
		}
		super.onMenuAction(v);
	}    
	
	public final void paintContent(Graphics g, boolean slide)
	{
		if (item != null && report != null)
		{
			// The map and its overlay are clipped to the box. An exception thrown while drawing
			// the overlay, such as the icon timeout, is printed and the title is still drawn. The
			// clip is then widened to the full screen height so the base class and the bars are
			// not cut off.
			g.setClip(AppSettings.sideMargin, boxTop, boxWidth, boxHeight);

			g.drawImage(report.image, offsetX, offsetY,
					Graphics.TOP | Graphics.LEFT);
			try
			{
				paintWeatherLayer(g);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			paintLabel(g);			
			g.setClip(x, y, width, screen.getScreenHeight());
			super.paintContent(g, slide);
		}
		else
		{
			super.paintContent(g, slide);
		}
	}

	/**
	 * The title for the current layer id is drawn on a filled strip at the box's top-right corner.
	 * fontWidthMod shrinks the measured width by a percentage: a width of 60 with a mod of 10
	 * becomes 54.
	 */
	private void paintLabel(Graphics g)
	{
		g.setFont(AppSettings.wxMapFont);

        String text = UiStrings.pageTitles[AppSettings.mapLayers[frameIndex]];
		if (text == null)
		{
			text = "Wx Map";
		}

		int width = AppSettings.wxMapFont.stringWidth(text);
		if (AppSettings.fontWidthMod != 0)
		{
			width = width - width * AppSettings.fontWidthMod / 100;
		}

		int x = AppSettings.sideMargin + boxWidth - width - 2;
		int y = boxTop;

		g.setColor(0);
		g.setClip(x, y, width + 2, AppSettings.wxMapFont.getHeight());
		g.fillRect(x, y, width + 2, AppSettings.wxMapFont.getHeight());
		g.setColor(0xffffff);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		
	}

	private void paintWeatherLayer(Graphics g)
	{
		// When there are no stations only the image is drawn. Layers 4 and 5 pick the first or
		// second label column; any layer id not listed draws no overlay.
		if (report.metarCount == 0)
		{
			return;
		}
		g.setFont(AppSettings.wxMapFont);
		switch (AppSettings.mapLayers[frameIndex])
		{
			case 4 :
				paintTemperatures(g, 0);
				break;
			case 5 :
				paintTemperatures(g, 1);
				break;
			case 12 :
				paintIcons(g);
				break;
			case 13 :
				paintWind(g);
				break;
			case 14:
				paintWindSpeeds(g);
			default :
				break;
		}
	}
	
	/**
	 * ranges[i][0] is sorted into colour bands: below 0 is drawn as "NA", then below 10, below 20,
	 * below 30, and anything else. A value of 15 falls in the second band.
	 */
	private void paintWindSpeeds(Graphics g)
	{
		for (int i = 0; i < report.metarCount; i++)
		{
			if (report.ranges[i] == null) continue;
			int x = report.coordinates[i][0] + offsetX;
			int y = report.coordinates[i][1] + offsetY;
			int temp = report.ranges[i][0];
			String label = String.valueOf(temp);
			if (temp < 0)
			{
				g.setColor(0xb0b0b0);
				label = "NA";
			}
			else if (temp < 10)
			{
				g.setColor(0x00ff40);
			}
			else if (temp < 20)
			{
				g.setColor(0xefef20);
			}
			else if (temp < 30)
			{
				g.setColor(0xff0000);
			}
			else
			{
				g.setColor(0xffffff);
			}
			if(!isOnScreen(x,y,0)) continue;
			if (label != null)
			{
				g.drawString(label, x, y + labelBaselineY,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
	
	/**
	 * A direction below -360 is treated as 0. Other negative directions, or speeds below 4, get a
	 * small circle. Otherwise (d*2 + 23) / 45 % 16 rounds the direction to the nearest of 16
	 * sectors: 90 gives 203 / 45 = 4, and 350 gives 16, which wraps to 0. In sector 0 the tip
	 * lands 6 px below the station and the tail 6 px above. Speeds over 25 use the larger tables,
	 * and speeds of 15 or more use thickened lines.
	 */
	private void paintWind(Graphics g)
	{
		for (int i = 0; i < report.metarCount; i++)
		{			
			int drawX = report.coordinates[i][0] + offsetX;
			int drawY = report.coordinates[i][1] + offsetY;
			if (report.ranges[i] == null) continue;
			int speed = report.ranges[i][0];
			int direction = report.ranges[i][1];
			// Directions below -360 are treated as 0
			if (direction < -360) 
			{
				direction = 0;
			}
			if (speed < 0)
			{
				g.setColor(0xb0b0b0);
				g.drawString("NA", drawX, drawY + labelBaselineY,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			else
			{
				if (speed < 10)
				{
					g.setColor(0x00ff40);
				}
				else if (speed < 20)
				{
					g.setColor(0xefef20);
				}
				else if (speed < 30)
				{
					g.setColor(0xff0000);
				}
				else
				{
					g.setColor(0xffffff);
				}
				
				if (direction < 0 || speed < 4)
				{	// No direction so just draw a circle
                   // Draw a small circle
					g.drawArc(drawX - 1, drawY - 1, 2, 2, 0, 360);
                   continue;
				}
				else
				{
					direction = (direction * 2 + 23) / 45;	
					direction %= 16;
				  
					int x1 = drawX + windArrowOffsets1[(direction + 8) % 16];
					int y1 = drawY + windArrowOffsets1[(direction + 4) % 16];
					int x2 = drawX + windArrowOffsets1[direction];
					int y2 = drawY + windArrowOffsets1[(direction + 12) % 16];
					int x3 = drawX + windArrowOffsets3[(direction + 10) % 16];
					int y3 = drawY + windArrowOffsets3[(direction + 6) % 16];
					int x4 = drawX + windArrowOffsets3[(direction + 6) % 16];
					int y4 = drawY + windArrowOffsets3[(direction + 2) % 16];
                   
					if (speed > 25)
					{
						// Draw a bigger arrow
						x1 = drawX + windArrowOffsets4[(direction + 8) % 16];
						y1 = drawY + windArrowOffsets4[(direction + 4) % 16];
						x2 = drawX + windArrowOffsets4[direction];
						y2 = drawY + windArrowOffsets4[(direction + 12) % 16];
						x3 = drawX + windArrowOffsets2[(direction + 10) % 16];
						y3 = drawY + windArrowOffsets2[(direction + 6) % 16];
						x4 = drawX + windArrowOffsets2[(direction + 6) % 16];
						y4 = drawY + windArrowOffsets2[(direction + 2) % 16];
					}
                   
					if (speed >= 15)
					{	// If windy draw wide arrow otherwise thin arrow
						// Draw big arrow
						drawArrowLine(g, x2, y2, x1, y1);
					   drawArrowLine(g, x3, y3, x1, y1);
					   drawArrowLine(g, x4, y4, x1, y1);
                   }
                   else
                   {   
					// Draw thin arrow
					   g.drawLine(x2, y2, x1, y1);
					   g.drawLine(x3, y3, x1, y1);
					   g.drawLine(x4, y4, x1, y1);
                   }
               }
           }
       }
	}

	/**
	 * The second line is shifted 1 px right and the third 1 px down, which thickens the stroke.
	 */
	private static void drawArrowLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		// Draw 3 offset lines to thicken the arrow
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
		g.drawLine(x1, y1 + 1, x2, y2 + 1);
	}

	/**
	 * Waits for the icons in 500 ms sleeps and throws after 12 tries, about six seconds;
	 * paintContent catches the exception. A station with no matching icon gets the "099" icon,
	 * drawn 6 px up and left of its point.
	 */
	private void paintIcons(Graphics g)
	{
		int count = 0;
		while (!iconCache.ready)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ie)
			{
			}

			if (++count ==12)
			{
				// icons failed to load in time
				throw new RuntimeException("Internal cbic error");
			}
		}
		for (int i = 0; i < report.metarCount; i++)
		{
			int x = report.coordinates[i][0] + offsetX;
			int y = report.coordinates[i][1] + offsetY;
			Image icon = iconCache.getImage(report.bodies[i]);
			if (icon == null)
			{
				icon = iconCache.getImage("099");
			}

			if (!isOnScreen(x, y, 5))
			{
				continue;
			}
			g.drawImage(icon, x - 6, y - 6, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * index chooses the label column. The colour comes from colorTable, looked up by the layer id.
	 */
	private void paintTemperatures(Graphics g, int index)
	{
		for (int i = 0; i < report.metarCount; i++)
		{
			int x = report.coordinates[i][0] + offsetX;
			int y = report.coordinates[i][1] + offsetY;
			String text = report.labels[i][index];
			
			if (!isOnScreen(x, y, 0))
			{
				continue;
			}
			
			if (text != null)
			{
				g.setColor(colorTable[AppSettings.mapLayers[frameIndex]]);
				g.drawString(text, x, y + labelBaselineY, 
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	/**
	 * load widens the bounds on every side, so icons near the edge are still drawn. The right
	 * bound uses the screen width minus sideMargin.
	 */
	private boolean isOnScreen(int x, int y, int load)
	{
		if (x < AppSettings.sideMargin - load || 
				x > screen.getWidth() - AppSettings.sideMargin + load ||
				y < boxTop - load
				|| y > screen.getScreenHeight() - (AppSettings.mapBottom + topMargin) + load)
		{
			return false;
		}
		return true;
	}

	/**
	 * Sets one bit for each layer id. Layer 17 adds no bit, and layer 14 shares bit 13 with layer
	 * 13, which is set only once. Example: layers {4, 14, 13} give 16 + 8192 = 8208.
	 */
	public static int computeLayerMask()
	{
		int mask = 0;
		for (int i = 0; i < AppSettings.mapLayers.length; i++)
		{
			if (AppSettings.mapLayers[i] == 17)
			{
                         // layer 17 adds nothing to the mask
			}
			else if (AppSettings.mapLayers[i] == 14)
			{
				// layer 14 is requested through bit 13
				if (((mask >> 13) & 1) != 1)
				{
					mask = mask + (1 << 13);
				}
			}
			else
			{
				mask |= (1 << AppSettings.mapLayers[i]); // layer 14 may have set bit 13 already
			}
		}
		return mask;
	}


	/**
	 * Returns a 4-element array containing the values:
	 *     Horizontal start bar percentage
	 *     Horizontal end bar percentage
	 *     Vertical start bar percentage
	 *     Vertical end bar percentage
	 */
	protected final int[] computeBarValues()
	{
		int barStart, barEnd, barHeight, verticalBarStart, verticalBarEnd;

		// The thumb start runs from 0% at maxOffset to 80% at minOffset, and a 20% thumb then ends
		// exactly at 100. Small maps use 67 and 34 instead. Example: (5 - (-84)) * 80 / 179 = 39,
		// so the thumb spans 39 to 59. A start below 5 snaps to 0, and an end above 95 snaps to
		// 100.
		barStart = (maxOffsetX - offsetX) * 80 / (maxOffsetX - minOffsetX);

		if (AppSettings.smallWxMap)
		{
			barStart = (maxOffsetX - offsetX) * 67 / (maxOffsetX - minOffsetX);
		}
		if (barStart < 5)
		{
			barStart = 0;
		}

		barHeight = 20;
		if (AppSettings.smallWxMap)
		{
			barHeight = 34;
		}
		barEnd = barStart + barHeight;
		if (barEnd > 95)
		{
			barEnd = 100;
		}

		verticalBarStart = (maxOffsetY - offsetY) * 80 / (maxOffsetY - minOffsetY);
		if (AppSettings.smallWxMap)
		{
			verticalBarStart = (maxOffsetY - offsetY) * 67 / (maxOffsetY - minOffsetY);
		}

		if (verticalBarStart < 5)
		{
			verticalBarStart = 0;
		}

		barHeight = 20;
		if (AppSettings.smallWxMap)
		{
			barHeight = 34;
		}
		verticalBarEnd = verticalBarStart + barHeight;

		if (verticalBarEnd > 95)
		{
			verticalBarEnd = 100;
		}

		return new int[]{barStart, barEnd, verticalBarStart, verticalBarEnd};
	}

	/** Left edge of the map viewport (the paint clip's x), in screen coordinates */
	private int computeLeft() { return x + AppSettings.sideMargin; }

	/** Top edge of the map viewport (the paint clip's y), in screen coordinates */
	private int computeTop() { return y + boxTop; }
}
