package phone;

import entities.SaveData;
import entities.ThemeSkin;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import ui.KeyRepeater;
import ui.Panel;
import ui.RepaintThread;
import ui.Widget;

import entities.AppSettings;

/**
 * The base canvas: holds the stack of screens and popups (Panels), paints them
 * bottom to top, and passes keys, key repeats, pointer events and commands to
 * the top one. It is the root every Widget refers to.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {

	/** When set, every widget redraws itself completely on the next paint. */
	public volatile boolean fullRepaint = true;

	/** Set with fullRepaint; a paint clears it when it starts and keeps fullRepaint for the next paint if it is set again meanwhile. */
	private boolean refreshed;

	/**
	 * The stack, bottom to top: the last element is the top screen and gets input. Code that locks
	 * reads and changes it while holding the Vector's own monitor.
	 */
	private final Vector screens = new Vector();

	/**
	 * Only setPendingScreen sets this. It can still point to a popup after dismissMenu has taken
	 * that popup off the stack, which is why setPendingScreen(null) checks the stack first.
	 */
	private Panel pendingScreen;

	public final ThemeSkin getSkin() {
		return SaveData.getInstance().skin;
	}

	public final int getBackgroundColor() {
		return getSkin().backColor;
	}

	public final int getForegroundColor() {
		return getSkin().textColor;
	}

	public final int getBorderColor() {
		return getSkin().borderColor;
	}

	/** Height of the body the screens are laid out in. */
	public int getScreenHeight() {
		return getHeight();
	}

	/** The screen or popup on top of the stack, or null. */
	public final Panel getCurrentScreen() {
		synchronized (screens) {
			return screens.isEmpty() ? null : (Panel) screens.lastElement();
		}
	}

	/** Puts a screen or popup on top of the stack. */
	public final void showPopup(Panel screen) {
		synchronized (screens) {
			// Removing first means a panel already on the stack moves to the top instead of
			// appearing twice.
			screens.removeElement(screen);
			screens.addElement(screen);
		}
		refresh();
	}

	/** Removes the popup or screen on top of the stack. */
	public final void dismissMenu() {
		synchronized (screens) {
			// On an empty stack this changes nothing, but the canvas is still refreshed.
			if (!screens.isEmpty()) {
				screens.removeElementAt(screens.size() - 1);
			}
		}
		refresh();
	}

	public final void clearScreens() {
		screens.removeAllElements();
		refresh();
	}

	public final boolean containsRecursive(Widget widget) {
		// Works on a copy so that Panel.containsRecursive runs without holding the stack lock.
		Object[] stack = copyScreens();
		for (int i = 0; i < stack.length; i++) {
			Panel screen = (Panel) stack[i];
			// A null widget is never passed down to the panels.
			if (screen == widget || (widget != null && screen.containsRecursive(widget))) {
				return true;
			}
		}
		return false;
	}

	/** The stack bottom to top, copied so that no lock is held while its screens are used. */
	private Object[] copyScreens() {
		synchronized (screens) {
			Object[] stack = new Object[screens.size()];
			screens.copyInto(stack);
			return stack;
		}
	}

	/** Shows the given popup over the screens, or closes the shown one (null). */
	public void setPendingScreen(Panel screen) {
		if (screen == null) {
			// Only removes the popup if it is still somewhere in the stack.
			if (pendingScreen != null && containsRecursive(pendingScreen)) {
				screens.removeElement(pendingScreen);
			}
		} else if (!containsRecursive(screen)) {
			showPopup(screen);
		}
		pendingScreen = screen;
		refresh();
	}

	public final Panel getPendingScreen() {
		return pendingScreen;
	}

	/** Syncs the title and bottom bars with the current skin. */
	public abstract void refreshBars();

	/** Repaints what has changed. */
	public final void clear() {
		repaint();
	}

	/** Repaints everything. */
	public final void refresh() {
		markFullRepaint();
		repaint();
	}

	private void markFullRepaint() {
		synchronized (screens) {
			// Both flags are set under the lock that paint uses, so a refresh that comes in while
			// a paint is running cannot be lost.
			fullRepaint = refreshed = true;
		}
	}

	/** Repaints after a reply; the navigator calls it holding the lock that key events wait for, so it must not wait for a paint. */
	public final void flush() {
		repaint();
	}

	/** Marks everything for a repaint and returns the focus order of the top screen. */
	public final Vector getFocusOrder() {
		// Side effect: the next paint redraws every widget completely.
		markFullRepaint();
		Panel top = getCurrentScreen();
		return top == null ? null : top.getFocusOrder();
	}

	public final RepaintThread getHighlightTimer() {
		return RepaintThread.obtain(this, KeyRepeater.getInstance(this));
	}

	/** Removes the focus highlight of the top screen. */
	public final void clearHighlight() {
		Panel top = getCurrentScreen();
		if (top != null && top.getFocused() != null) {
			top.getFocused().setHighlighted(false);
		}
	}

	/** Sends a key to the focused widget of the top screen. */
	public final void handleKey(int keyCode) {
		Panel top = getCurrentScreen();
		if (top != null) {
			// A screen with no focused widget receives the key itself.
			Widget focused = top.getFocused();
			(focused != null ? focused : top).handleKey(keyCode);
		}
	}

	protected void paint(Graphics g) {
		synchronized (screens) {
			refreshed = false;
		}
		Object[] stack = copyScreens();
		if (fullRepaint) { // clears what earlier popups drew where the stack does not cover the canvas
			g.setColor(getBackgroundColor());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		for (int i = 0; i < stack.length; i++) {
			((Panel) stack[i]).render(g);
		}
		synchronized (screens) {
			// If refresh ran while the stack was rendering, refreshed is true again and the next
			// paint is also full. Otherwise fullRepaint drops to false and later paints redraw
			// only what changed.
			fullRepaint = refreshed;
		}
	}

	protected void keyPressed(int keyCode) {
		if (!AppSettings.noSwKeyRepeat) { // before the key is handled: a key that ends the MIDlet stops it (MyCastMidlet.quit)
			KeyRepeater.getInstance(this).startRepeat(keyCode);
		}
		handleKey(keyCode);
		repaint();
	}

	protected void keyReleased(int keyCode) {
		KeyRepeater.getInstance(this).stopRepeat(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		// When set, repeat events from the device are dropped. Only the press event reaches
		// handleKey.
		if (!AppSettings.ignoreDeviceKeyRepeat) {
			handleKey(keyCode);
			repaint();
		}
	}

	protected void pointerPressed(int x, int y) {
		// Pointer type codes: 1 is pressed, 2 is released, 3 is dragged. dispatchPointer treats
		// any other value as dragged.
		dispatchPointer(x, y, 1);
	}

	protected void pointerReleased(int x, int y) {
		dispatchPointer(x, y, 2);
	}

	protected void pointerDragged(int x, int y) {
		dispatchPointer(x, y, 3);
	}

	private void dispatchPointer(int x, int y, int type) {
		Panel top = getCurrentScreen();
		if (top != null) {
			if (type == 1) top.pointerPressed(x, y);
			else if (type == 2) top.pointerReleased(x, y);
			else top.pointerDragged(x, y);
			// The top panel's own handler sees the event first, then dispatchEvent passes it on.
			top.dispatchEvent(x, y, type);
			repaint();
		}
	}

	public void hideNotify() {
		// A key held down while the canvas is hidden may never get a keyReleased here, so every
		// repeat stops.
		KeyRepeater.getInstance(this).stopRepeat();
	}
}
