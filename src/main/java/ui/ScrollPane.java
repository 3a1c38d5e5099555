/*
 * A panel that wraps one target widget and shows it through a window of fixed height, scrolling by
 * moving the y coordinate of its children. When the target is taller than the window, the pane
 * becomes flat and reserves a scroll bar column on its right. It then responds to UP/DOWN keys, to
 * taps above or below the bar's thumb, and to thumb drags. scrollOffset counts the pixels scrolled
 * from the top, and every scroll path changes it and shifts the children by the matching amount.
 * At either end, on devices without pointer events, the UP or DOWN key is passed to the parent's
 * handleKey.
 */
package ui;

import entities.AppSettings;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import phone.BaseCanvas;

import util.Commands;
import util.UiHelper;

public final class ScrollPane extends Panel
{
	private int scrollOffset;  //The number of pixels being scrolled
	private int scrollStep;    //Scroll step distance
	private int contentHeight; //Total scrollable container height
	private Widget target;     //The item being scrolled
	private int targetY;	   //Original Y value of the target
	/**
	 * When set, the LEFT key is ignored instead of sending backCommand.
	 */
	public boolean locked;
	/**
	 * True between a press on the thumb and the next release; pointerDragged ignores motion
	 * otherwise.
	 */
	public volatile boolean dragging;
	/**
	 * Distance from the thumb's top to the press point, so dragging keeps the thumb under the
	 * pointer instead of jumping.
	 */
	public int dragOffset;
	/**
	 * Set by each shift or end-of-range scroll; paintOverlay consumes it once to draw the thumb in
	 * the border color and ask the highlight timer to repaint.
	 */
	private volatile boolean needsRedraw;
	/**
	 * -1 means no custom thumb color, so the foreground color is used.
	 */
	private int barColor = -1;
	private RepaintThread scrollBar;

	/**
	 * Width is the target width, plus the bar when flat, capped at w; a capped target is narrowed
	 * to leave room for the bar.
	 */
	public ScrollPane(Widget target, int sStep, int w, int h)
	{
		this.scrollStep = sStep;
		this.scrollOffset = 0;
		this.target = target;
		interactive = true;

		int targetWidth = 0;
		if (target.getWidth2() > 0) {
			targetWidth = target.getWidth2();
		}

		// Recorded before addChild, which in layout mode 1 (the default here) moves the target to
		// childX/childY; resetScroll restores this recorded value.
		targetY = target.getY();
		this.addChild(target);

		// contentHeight is the target's bottom edge after placement: a 300-pixel target with h 200
		// gives a flat pane 200 tall.
		this.contentHeight = target.getY() + target.getHeight2();
		if (contentHeight > h) {
			flat = true;
			this.height = h;
		} else {
			this.height = contentHeight;
		}

		if (flat) {

			targetWidth += AppSettings.scrollBarSize;
		}

		if (targetWidth > w) {

			this.width = w;
			target.width = Math.min(target.width, w
					- AppSettings.scrollBarSize);
		} else {
			this.width = targetWidth;
		}

		this.requestPaint();
		if (flat) {

			if (!AppSettings.noSwKeyRepeat) {
				KeyRepeater.getInstance((BaseCanvas) null);
			}
			if (!AppSettings.noHighlightTimer) {
				scrollBar = UiHelper.canvas.getHighlightTimer();
			}
		}
		// Replaces any focus adopted from the target, so keys forwarded by the panel tree reach
		// this pane's handleKey.
		this.setFocused(this);
	}

	// Sets the pane's position
	public final void setOrigin(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Temporarily replaces scrollStep so one scroll covers the gap. With offset 100, height 200
	 * and range 350..550, the step becomes 250 and scrollDown runs once. The original step is
	 * restored afterwards.
	 */
	public final void scrollTo(int yMin, int yMax)
	{
		int tempStep = scrollStep;
		//If the view is above the target limit
		if (yMin < scrollOffset) {
			scrollStep = scrollOffset - yMin;
			scrollUp();
		
		//If the view is below the target limit
		} else if (yMax > scrollOffset + this.height) {
			scrollStep = yMax - scrollOffset - this.height;
			scrollDown();
		}
		scrollStep = tempStep;
	}

	public final void scrollToTop()
	{
		resetScroll();
	}

	public final void scrollToBottom()
	{
		int loVal = scrollOffset - (contentHeight - this.height); // the children stand scrollOffset up already
		shiftChildren(loVal);
		scrollOffset = contentHeight - this.height;
		markDirty();
		this.requestPaint();
	}

	/**
	 * Moves up one step, and goes straight to the top when less than a step would remain: with
	 * offset 30 and step 20, the offset becomes 0 and the children shift down 30.
	 */
	private void scrollUp()
	{
		if (!flat) {
			return;
		}

		if (scrollOffset > 0) {
			scrollOffset -= scrollStep;
			int scrollStepAmount = scrollStep;
			if (scrollOffset < scrollStep) {
				scrollStepAmount += scrollOffset;
				scrollOffset = 0;
			}
			shiftChildren(scrollStepAmount);
			markDirty();
			return;
		} else {
			// Already at the top: the UP key is passed to the parent only when the canvas has no
			// pointer events.
			if (!((Canvas) screen).hasPointerEvents()) {
				parent.handleKey(((Canvas) screen)
						.getKeyCode(Canvas.UP));
			}
			markDirty();
			needsRedraw = true;
			this.requestPaint();
		}
	}

	private void scrollDown()
	{
		if (!flat) {
			return;
		}

		// Clamped at the bottom: with contentHeight 500, height 200, offset 290 and step 20, the
		// offset becomes 300 and the children move up only 10.
		if (scrollOffset + this.height < contentHeight) {
			scrollOffset += scrollStep;
			int sStep = -scrollStep;
			if (scrollOffset + this.height > contentHeight - scrollStep) {
				sStep += scrollOffset + this.height - contentHeight;
				scrollOffset = contentHeight - this.height;
			}
			shiftChildren(sStep);
			markDirty();
			return;
		} else {
			if (!((Canvas) screen).hasPointerEvents()) {
				parent.handleKey(((Canvas) screen)
						.getKeyCode(Canvas.DOWN));
			}
			markDirty();
			needsRedraw = true;
			this.requestPaint();
		}
	}

	private void resetScroll()
	{
		scrollOffset = 0;
		// Only the target is reset, although shiftChildren moves every child.
		target.y = targetY;
		markDirty();
		this.requestPaint();
	}

	private void shiftChildren(int offset)
	{
		Widget child;
		// The loop's update clause moves each child by offset after it is fetched; positive
		// offsets move children down.
		for (Enumeration contE = getChildren().elements();
				contE.hasMoreElements();
				child.y = child.getY()
				+ offset) {
			child = (Widget) contE.nextElement();
		}

		needsRedraw = true;
		this.requestPaint();
	}

	public final void handleKey(int key)
	{
		int loGameAction = ((Canvas) screen).getGameAction(key);

		switch (loGameAction) {
			case Canvas.UP:
				this.scrollUp();
				break;
			case Canvas.DOWN:
				this.scrollDown();
				break;
			case Canvas.FIRE:
				if (this.getHandler() != null) {
					this.getHandler().onCommand(Commands.goCommand,
							this, this.getHandlerId());
				}
				break;
			case Canvas.LEFT:
				// LEFT returns before screen.clear while locked; every other path ends by calling
				// it.
				if (locked) {
					return;
				}
				if (getHandler() != null) {
					this.getHandler().onCommand(Commands.backCommand,
							this, this.getHandlerId());

				}
				break;
		}

		screen.clear();
	}

	public final boolean containsPoint(int px, int py)
	{
		// The hit box grows by pointerForgive pixels on every side.
		if (px >= this.getScreenX() - AppSettings.pointerForgive
				&& py >= this.getScreenY()
				- AppSettings.pointerForgive
				&& px <= this.getScreenX() + this.width
				+ AppSettings.pointerForgive
				&& py <= this.getScreenY() + this.height
				+ AppSettings.pointerForgive) {
			return true;
		}
		return false;
	}

	public final void pointerPressed(int x, int y)
	{
		if (!containsPoint(x, y)) {
			return;
		}

		int targetEndY = this.getScreenY() + this.height;
		int targetEndX = this.getScreenX() + this.width;
		int targetMinX = targetEndX - AppSettings.scrollBarSize;
		// Same thumb geometry as paintOverlay: height 200, contentHeight 400 and offset 100 put
		// the thumb 50 pixels down and 101 tall, clamped one pixel inside the track.
		int targetMinY = this.getScreenY() + (scrollOffset * this.height)
			/ contentHeight;
		int targetHeight = ((this.height * this.height)
			/ contentHeight) + 1;
		if (targetMinY < this.getScreenY() + 1) {
			targetMinY = this.getScreenY() + 1;
		}
		if (targetMinY + targetHeight > (targetEndY - 1)) {
			targetHeight = (targetEndY - 1) - targetMinY;
		}
		// Taps outside the bar column, plus the forgiveness margin, are ignored.
		if (x < targetMinX - AppSettings.pointerForgive
				|| x > targetEndX + AppSettings.pointerForgive) {
			return;
		}

		if (y >= targetMinY && y <= targetMinY + targetHeight) {
			dragging = true;
			dragOffset = y - targetMinY;
			return;
		}

		// Taps on the track above or below the thumb scroll one step.
		if (y < targetMinY && y > this.getScreenY()) {
			scrollUp();
		} else if (y > targetMinY + targetHeight && y < targetEndY) {
			scrollDown();
		} else {
			return;
		}

		screen.clear();
	}

	public final void pointerReleased(int x, int y)
	{
		dragging = false;
	}

	public final void pointerDragged(int x, int y)
	{
		if (dragging == false) {
			return;
		}

		// Maps the thumb top back to a content offset: a thumb 50 pixels down a 200-pixel window
		// over 400 pixels of content gives 100, so scrollTo brings 100..300 into view.
		int loVal = ((y - dragOffset) - this.getScreenY()) * contentHeight;
		loVal /= this.height;
		int lower = loVal;
		int higher = loVal + this.height;
		scrollTo(lower, higher);
		this.requestPaint();
		((Canvas) screen).repaint();
	}

	public final void setBarColor(int color)
	{
		barColor = color;
	}

	public final void paintContent(final Graphics g,
									  final boolean ignoreParentFocus)
	{
		// Non-flat panes draw no bar; the lines below outline the bar's track.
		if (!flat) {
			return;
		}
		int targetEndX = this.getScreenX() + this.width - 1;
		int targetMinX = this.getScreenX() + this.width
			- AppSettings.scrollBarSize;
		int targetMinY = this.getScreenY();
		int targetEndY = this.getScreenY() + this.height;
		g.setColor(this.getForegroundColor());
		g.drawLine(targetMinX, targetMinY, targetMinX, targetEndY);
		g.drawLine(targetEndX, targetMinY, targetEndX, targetEndY);
		g.drawLine(targetMinX, targetMinY, targetEndX, targetMinY);
		g.drawLine(targetMinX, targetEndY - 1, targetEndX, targetEndY - 1);
	}

	public final void paintOverlay(final Graphics g,
									  final boolean ignoreParentFocus)
	{
		if (!flat) {
			return;
		}

		// A pending shift draws the thumb once in the border color and triggers the highlight
		// timer; clearing the flag makes later paints use barColor or the foreground.
		if (needsRedraw && !AppSettings.noHighlightTimer) {

			int loColor = getBorderColor();
			g.setColor(loColor);

			this.requestPaint();
			scrollBar.requestRepaint();
			needsRedraw = false;
		} else {
			if (barColor != -1) {
				g.setColor(barColor);
			} else {
				g.setColor(this.getForegroundColor());
			}
		}

		int targetEndY = this.getScreenY() + this.height;
		int targetEndX = this.getScreenX() + this.width;
		int targetMinX = targetEndX - AppSettings.scrollBarSize;
		int targetMinY = this.getScreenY() + (scrollOffset * this.height)
			/ contentHeight;
		int targetHeight = ((this.height * this.height)
			/ contentHeight) + 1;
		if (targetMinY < this.getScreenY() + 1) {
			targetMinY = this.getScreenY() + 1;
		}
		if (targetMinY + targetHeight > targetEndY - 1) {
			targetHeight = targetEndY - 1 - targetMinY;
		}
		g.fillRect(targetMinX + 1, targetMinY,
				AppSettings.scrollBarSize - 2, targetHeight);
		super.paintOverlay(g, ignoreParentFocus);
	}
}
