/*
 * A focusable text button sized to its label in the shared button font. It draws a rounded
 * outline, filled light grey with dark red text while it is the focused widget. It calls its
 * ButtonListener's onDone on the FIRE key or on a tap inside its bounds, and UP and DOWN move
 * focus through the parent panel.
 */
package ui;

import entities.AppSettings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.ButtonListener;

import util.UiHelper;

public final class Button extends Widget
{
	// ButtonListener for when in focus.
	protected ButtonListener listener;

	protected Font font;

	// The text label for the button.
	protected String label;

	public Button(final int x, final int y, final String label)
	{
		this.x = x;
		this.y = y;
		this.label = label;
		this.font = AppSettings.buttonFont;
		// Label width plus 2 pixels of padding plus 5 more, so a 40-pixel label gives a
		// 47-pixel-wide button.
		this.width = (font.stringWidth(label) + 2) + 5;
		// Font height plus the configured adjustment, plus 2 pixels above and 2 below.
		this.height = font.getHeight() + AppSettings.fontHeightMod + 2 + 2;
		this.bordered = false;
		this.interactive = true;
	}

	protected final void paintContent(final Graphics g,
									  final boolean ignoreParentFocus)
	{
		boolean badFocus = false;

		g.setFont(font);
		int color = this.getForegroundColor();

		// The focused look is chosen by asking the parent, so a parent must be set before the
		// button is painted.
		if (parent.getFocused() == this) {

			badFocus = true;
			int color2 = 0xEBEBEB;
			UiHelper.fillRoundedRect(g, getScreenX(), getScreenY(),
					getWidth2() - 1, getHeight2() - 1, color2);
			color = 0xC00000;
		}

		g.setColor(getForegroundColor());
		UiHelper.drawRoundedRect(g, getScreenX(), getScreenY(),
				getWidth2() - 1, getHeight2() - 1, getForegroundColor(),
				badFocus);
		g.setColor(color);
		int buffer = 2;

		int vertPos = (buffer + font.getHeight() + AppSettings.fontVertMod) - 1;

		// Text is anchored at its bottom-left, so vertPos is a baseline offset from the top, and
		// the text sits 3 pixels in from the left edge.
		g.drawString(label, +getScreenX() + buffer + 1,
				getScreenY() + vertPos, Graphics.BOTTOM | Graphics.LEFT);
	}

	public final void handleKey(int key)
	{
		int loGameAction = ((Canvas) screen).getGameAction(key);
		switch (loGameAction) {
			case Canvas.DOWN:
				parent.focusNext(true);
				markDirty();
				break;
			case Canvas.FIRE:
				if (listener != null) {
					listener.onDone(this);
				}
				markDirty();
				break;
			case Canvas.UP:
				parent.focusNext(false);
				markDirty();
				break;
		}

		if (screen != null) {

			screen.clear();
		}
	}

	public final void pointerPressed(int x, int y)
	{
		// A tap inside the bounds both takes focus and fires onDone in one step.
		if (this.containsPoint(x, y)) {
			parent.setFocused(this);
			if (listener != null) {
				listener.onDone(this);
			}
			markDirty();
		}
	}

	public final void setListener(ButtonListener l)
	{
		listener = l;
	}
}
