package phone;

import entities.AppSettings;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for screens that show a scrollable box with slider bars.
 * This manages the drawing of the horizontal and vertical sliders.
 */
public abstract class SliderScreen extends BaseScreen
{

	protected int barStartX;
	protected int barEndX;
	protected int barStartY;
	protected int barEndY;
	
	public void paintContent(Graphics g, boolean slide)
	{
		drawBackground(g);
		paintBorder(g);
		if (item == null && screen.getCurrentScreen() == this)
		{
			// a released screen: unless the next one was switched to meanwhile (MainCanvas.switchToScreen)
			synchronized (canvas)
			{
				// Checked again under the canvas lock, because the check outside can go stale
				// before the lock is taken.
				if (screen.getCurrentScreen() == this)
				{
					canvas.showMenu(null);
					screen.setPendingScreen(null);
				}
			}
		}
		else
		{
			requestPaint();
			super.paintContent(g, slide);
		}
	}

	public final void paintOverlay(Graphics g, boolean slide) 
	{
		paintBars(g);
		super.paintOverlay(g, slide);
	}

	/**
	 * Returns a 4-element array containing the values:
	 *     Horizontal start bar percentage
	 *     Horizontal end bar percentage
	 *     Vertical start bar percentage
	 *     Vertical end bar percentage
	 */
	protected abstract int[] computeBarValues();

	public void invalidate()
	{
		// Invalidation is dropped while another screen is shown.
		if (this == screen.getCurrentScreen())
		{
			super.invalidate();
		}
	}

	/**
	 * Draw the slider bar
	 */
	protected final void paintBars(Graphics g)
	{
		int rightSize    = AppSettings.scrollBarSize;
		int bottomSize   = AppSettings.scrollBarSize;
			
		// Bar positions are only updated while this screen is shown, so pointer hit tests use the
		// last values drawn.
		if (this != screen.getCurrentScreen()) return;
		
		// Clip off the border as well
		g.setClip(x + borderWidth / 2, y + borderWidth / 2, width - borderWidth, height - borderWidth);
		
		int[] vals;
		// A negative start or a non-positive end hides that bar.
		if ((vals = computeBarValues())[0] >= 0 && vals[1] > 0)
		{	// Takes care of all the cases from should we draw the
			// bar or not
			
			// Paint the bottom bar

			int bottomY = boxTop + boxHeight + 1;
			int horStartX = AppSettings.sideMargin - 2 + borderWidth/2;
			 // Items of type 11 get a thinner bar
			if (item.type == 11) bottomSize = rightSize - 1;

			drawBar(g, 0,
					horStartX, bottomY, boxWidth + 3 + x, bottomSize, vals[0], vals[1]);
		}

		if (vals[2] >= 0 && vals[3] > 0)
		{
			int horEndX = AppSettings.sideMargin + boxWidth + 1 + borderWidth / 2;
			int vertStartY = boxTop - 2;
			
			 // Items of type 11 get a thinner bar
			if (item.type == 11) rightSize = rightSize - 1;
							
			drawBar(g, 1,
					horEndX, vertStartY, rightSize, boxHeight + 2, vals[2], vals[3]);
		}
	}

	/**
	 * Draw the actual bar
	 *
	 * @param type		0 for the horizontal bar, 1 for the vertical bar
	 * @param x			The x coordinate for the top left of the bar
	 * @param y			The y coordinate for the top left of the bar
	 * @param width		The width of the bar
	 * @param height	The height of the bar
	 * @param start		The start percentage
	 * @param end		The end percentage
	 */
	private void drawBar(Graphics g, int type, int x, int y, int width, int height, int start, int end)
	{
		g.setColor(getBackgroundColor());
		g.fillRect(x, y, width, height);

		g.setColor(getForegroundColor());
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y + height, x + width, y + height);
		g.drawLine(x, y, x, y + height);
		g.drawLine(x + width, y, x + width, y + height);

		if (!AppSettings.noHighlightTimer)
		{
			if (type == 0)
			{
				if (barStartXHeld)
				{
					screen.getHighlightTimer().requestRepaint();
					g.setColor(getBorderColor());
					// The held highlight lasts one paint; a drag sets the flag again on each move.
					barStartXHeld = false;
					requestPaint();
				}
			}
			else
			{
				if (barStartYHeld)
				{
					screen.getHighlightTimer().requestRepaint();
					g.setColor(getBorderColor());
					barStartYHeld = false;
					requestPaint();
				}
			}
		}
		else
		{
			g.setColor(getForegroundColor());
		}

		int i = x + 1, j = y + 1, k = width - 1, l = height - 1;

		if (type == 0)
		{
			// Percent to pixels: x 10, width 100, start 20 and end 40 give a fill from 30 to 50.
			// The ends are kept for pointer hit tests.
			i = x + start * width / 100;
			k = (x + end * width / 100) - i;
			barStartX = i;
			barEndX = i + k;
		}
		else
		{
			j = y + start * height / 100;
			l = (y + end * height / 100) - j;
			barStartY = j;
			barEndY = j + l;
		}

		// Paint the actual bar within the border
		g.fillRect(i, j, k, l);

		// Extra decoration for items of type 11
		if (item.type == 11)
		{

			// The edge uses the background colour unless we've scrolled all the way
			int dimem;
			if (type == 0 && end != 100)
			{	// If not all the way to the right
				g.setColor(getBackgroundColor());
			}
			else if (type == 1 && end != 100)
			{	// If not all the way to the bottom
				g.setColor(getBackgroundColor());
			}

			int c1, c2, c3, c4;
			c1 = x;
			c2 = x + width;
			c3 = y;
			c4 = y + height;
			if (type == 0)
			{
				g.drawLine(c2, c3 + 1, c2, c4 - 1);
			}
			else if (type == 1)
			{
				g.drawLine(c1 + 1, c4, c2 - 1, c4);
			}


			/*
			 * The little corner drawn when the bar reaches the end
			 */
			// Small corner
			if (type == 0 && end == 100)
			{
				// Staircase of rows 1 to dimem-1 pixels long; a scrollBarSize of 6 gives four
				// rows.
				dimem = AppSettings.scrollBarSize - 1;
				for(int m = 1;m<dimem;m++)g.fillRect(c2 + 1,c3 + m,m,1);
			}
			else if (type == 1 && end == 100)
			{
				dimem = AppSettings.scrollBarSize - 1;
				for(int m = 1;m<dimem;m++)g.fillRect(c1 + m,c4 + 1,1,m);
			}
			g.setColor(getForegroundColor());

			if (type == 0)
			{
				g.drawLine(c2, c4, c2 + height, c4);
			}
			else if (type == 1)
			{
				g.drawLine(c2, c4, c2, c4 + width);
				g.drawLine(c1, c4, c2, c4 + width);
			}
		}
	}
}
