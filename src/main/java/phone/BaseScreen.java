/*
 * An abstract full-screen panel that displays a forecast product: it builds a context menu from
 * the current item's type, draws a title row and a framed content box, and turns keys and commands
 * into hooks that subclasses override. setup must run before setItem, because buildMenu reads the
 * controller's scale for types 10 to 13. Menu choices are stored as codes in commandOrder and
 * resolved in onMenuAction. Depending on the code, onMenuAction sends a ForecastRequest, opens the
 * location picker, shows a text popup or calls a hook. The same listener also handles selections
 * from the location manager's list.
 */
package phone;

import entities.AppSettings;
import entities.ForecastRequest;
import entities.ThemeSkin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.WidgetCommandListener;
import ui.OptionList;
import ui.Panel;
import ui.Popup;
import ui.Widget;

import util.UiHelper;

public abstract class BaseScreen extends Panel implements ResultListener, WidgetCommandListener {
	protected Popup dialog;
	protected volatile boolean showingPopup = false;
	protected Panel popup;
	protected entities.Entity item;
	protected OptionList menu;
	/**
	 * Maps each menu position to a menu-item code. The codes index UiStrings.mapMenuItems and are
	 * matched in onMenuAction. Types that buildMenu does not list keep whatever array was there
	 * before.
	 */
	protected int[] commandOrder = {3, 4};

	protected Navigator controller;
	protected int borderWidth = AppSettings.imageSizeReduction;
	protected int boxTop;
	protected int boxWidth;
	protected int boxHeight;
	/**
	 * Field initializers run after Panel's constructor, so this cast needs the inherited screen to
	 * be a MainCanvas by then.
	 */
	protected MainCanvas canvas = (MainCanvas)this.screen;
	protected volatile boolean barStartXHeld;
	protected volatile boolean barStartYHeld;
	protected boolean handled;

	public BaseScreen() {
		this.setHandler(this, 1);
		// The content box starts below the title row plus an extra offset; paintBorder draws its
		// frame 2 pixels above this.
		this.boxTop = AppSettings.titleFont.getHeight() + AppSettings.mapExtraTop;
		this.layoutMode = 0;
		interactive = true;
		// This height leaves out the bottom bar, but setup later resets it to the full screen
		// height.
		this.height = this.screen.getScreenHeight() - this.canvas.bottomBarHeight;
	}

	public void release() {
		this.dialog = null;
		this.menu = null;
		this.item = null;
	}

	public void setup(Navigator controller, int type) {
		this.x = 0;
		this.y = 0;
		this.width = this.screen.getWidth();
		this.height = this.screen.getScreenHeight();
		this.controller = controller;
		// The footer is added only when neither footer flag disables it, and with switchNoFooter
		// only in portrait: a 240x320 canvas shows it, a 320x240 one does not.
		if (!AppSettings.noFooter && !AppSettings.noImageFooter &&
				(!AppSettings.switchNoFooter || this.canvas.getWidth() < this.canvas.getHeight())) {
			Image footer = ThemeSkin.getInstance().footerImage;
			// The y value puts the footer image flush with the bottom of the screen.
			this.addChild(new ui.ImageItem(footer, 0, this.screen.getScreenHeight() - footer.getHeight(), false));
		}
	}

	public void showDialog() {
		// dialog is the menu popup made by buildMenu, so it is null until setItem has run.
		this.screen.setPendingScreen(this.dialog);
		this.screen.clear();
	}

	protected final void showPopup() {
		// Nothing happens unless the showingPopup flag is set and a popup exists.
		if (this.showingPopup && this.popup != null) {
			this.screen.setPendingScreen(this.popup);
			this.screen.refreshBars();
			this.screen.clear();
		}
	}

	public void setItem(entities.Entity item) {
		this.item = item;
		// The menu is rebuilt on every call, so the commands match the new item's type.
		this.buildMenu(item.type);
		this.setFocused(this);
	}

	private void buildMenu(int type) {
		// commandOrder is not reset before this switch, so an unlisted type keeps the layout from
		// an earlier item or the default {3, 4}.
		switch (type) {
		case 24:
		case 25:
			this.commandOrder = new int[]{3, 2, 4};
			break;
		case 27:
			this.commandOrder = new int[]{10, 4};
			break;
		case 10:
		case 12:
		case 13:
			// The scale decides which of codes 0 and 1 appear, and track mode removes code 3. For
			// example, scale 3 without track mode gives {1, 3, 2, 4}, and in track mode gives {1,
			// 2, 4}.
			switch (this.controller.getScale()) {
			case 3:
				this.commandOrder = new int[]{1, 3, 2, 4};
				if (entities.SaveData.getInstance().isTrackMode())
					this.commandOrder = new int[]{1, 2, 4};
				break;
			case 1:
				this.commandOrder = new int[]{0, 3, 2, 4};
				if (entities.SaveData.getInstance().isTrackMode())
					this.commandOrder = new int[]{0, 2, 4};
				break;
			default:
				this.commandOrder = new int[]{0, 1, 3, 2, 4};
				if (entities.SaveData.getInstance().isTrackMode())
					this.commandOrder = new int[]{0, 1, 2, 4};
				break;
			}
			break;
		case 11:
			switch (this.controller.getScale()) {
			case 3:
				this.commandOrder = new int[]{9, 1, 3, 2, 4};
				break;
			case 1:
				this.commandOrder = new int[]{9, 0, 3, 2, 4};
				break;
			default:
				this.commandOrder = new int[]{9, 0, 1, 3, 2, 4};
				break;
			}
			break;
		}

		// The old length is where Back will sit: for {3, 2, 4} the Back entry lands at index 3.
		int initialIndex = this.commandOrder.length;
		if (AppSettings.contextMenuBack) {
			// Append a Back entry to the menu and preselect it
			int[] newCommandOrder = new int[this.commandOrder.length + 1];
			for (int i = 0; i < this.commandOrder.length; ++i) {
				newCommandOrder[i] = this.commandOrder[i];
			}
			newCommandOrder[this.commandOrder.length] = 8;
			this.commandOrder = newCommandOrder;
			// The soft-key Back is removed because the menu now carries its own Back entry.
			this.canvas.removeCommand(util.Commands.backCommand);
			this.canvas.setBackCommandShown(true);
		}
		String[] menuItems = new String[this.commandOrder.length];
		for (int i = 0; i < this.commandOrder.length; ++i) {
			menuItems[i] = util.UiStrings.mapMenuItems[this.commandOrder[i]];
		}
		// Product names are indexed from type 10, so type 24 reads entry 14.
		String title = util.UiStrings.mapProductNames[type - 10];
		if (type == 27) {
			title = ((entities.Almanac)this.item).locName;
			// The title keeps only the text from the last space onward, space included: "Port
			// Town" becomes " Town".
			if (title != null && title.lastIndexOf(' ') != -1)
				title = title.substring(title.lastIndexOf(' '));
		}
		this.dialog = UiHelper.createListMenuAt(menuItems, title, AppSettings.contextMenuLeft, this, AppSettings.pointerForgive);
		this.menu = (OptionList)this.dialog.getContent();
		if (AppSettings.contextMenuBack) {
			// Back is preselected and the list scrolled to the end so that the last entry is
			// visible.
			this.menu.setSelectedIndex(initialIndex);
			if (this.menu.getScrollPane() != null) {
				this.menu.getScrollPane().scrollToBottom();
			}
		}
		this.menu.setHandler(this, 2);
	}

	protected void onColorKey() {
	}

	/**
	 * Handles two lists: the context menu built here and the location manager's list.
	 */
	public void onMenuAction(OptionList list) {
		LocationManager locMgr = this.controller.getLocationManager();
		if (list == this.menu) {
			// The switch uses the code, not the position, so each action works whatever the menu
			// layout is.
			switch (this.commandOrder[this.menu.getSelectedIndex()]) {
			case 1:
				this.screen.dismissMenu(); this.controller.send(new ForecastRequest(37, this));
				break;
			case 0:
				this.screen.dismissMenu(); this.controller.send(new ForecastRequest(36, this));
				break;
			case 3:
				// It returns with the menu still open while the picker runs, and skips the
				// location-list check below.
				locMgr.pickLocation(this, this, true);
				return;
			case 8:
				// Back goes through onCommand with id 1, which hands the command to the canvas.
				this.screen.dismissMenu(); this.onCommand(util.Commands.backCommand, this.getFocused(), 1);
				return;
			case 5:
				this.onColorKey();
				break;
			case 6:
				this.screen.dismissMenu(); this.onFire();
				break;
			case 2:
				this.screen.dismissMenu(); this.controller.send(new ForecastRequest(35, this));
				break;
			case 10:
				this.screen.dismissMenu();
				int i;
				String wholeMessage = "";
				entities.Almanac almanac = (entities.Almanac)this.item;
				// Each body is followed by a blank line. An empty array leaves the text empty,
				// which gives the fallback text and the "None" headline; otherwise the first title
				// is used.
				for (i = 0; i < almanac.messageBodies.length; i = i + 1) {
					wholeMessage = wholeMessage + almanac.messageBodies[i] + "\n\n";
				}
				String headline = "None";
				String body = wholeMessage;
				if (wholeMessage.length() > 0) {
					headline = almanac.messageTitles[0];
				} else {
					body = "No text information is currently available.";
				}
				Popup popup = UiHelper.createTextDialog(headline, body);
				this.screen.setPendingScreen(popup);
				this.screen.repaint();
				popup.setHandler(this, 0);
				break;
			case 4:
				String baseHelp = util.UiStrings.productHelpTexts[this.item.type - 10];
				String helpBody;
				String helpHeader;
				if (this instanceof WeatherMapScreen) {
					// i is declared in case 10 but assigned here, which is legal because the whole
					// switch is one scope.
					i = ((WeatherMapScreen)this).getFrameIndex();
					helpHeader = util.UiStrings.mapPageHelpTexts[AppSettings.mapLayers[i]];
				} else {
					helpHeader = baseHelp;
				}
				// Slider screens get the zoom and reload hints. The 'Locations' sentence is left
				// out in track mode, where buildMenu drops code 3.
				if (this instanceof SliderScreen && !(this instanceof ImageStrip)) {
					if (entities.SaveData.getInstance().isTrackMode()) {
						helpHeader = helpHeader + "Select 'Zoom In' for a closer view.  Select 'Zoom Out' for a wider view.  Select 'Reload' " +
								"to refresh the data on the image.";
					} else {
						helpHeader = helpHeader + "Select 'Zoom In' for a closer view.  Select 'Zoom Out' for a wider view.  Select 'Reload' " +
								"to refresh the data on the image, and select 'Locations' to get the image for a different location.";
					}
				}
				if (this instanceof ImageStrip) {
					helpHeader = ((entities.Almanac)this.item).helpText;
				}
				// The text built so far becomes the body, and the header is replaced by the
				// product name plus " Help".
				helpBody = helpHeader;
				helpHeader = util.UiStrings.mapProductNames[this.item.type - 10] + " Help";
				Popup helpPopup = UiHelper.createTextDialog(helpHeader, helpBody);
				this.screen.setPendingScreen(helpPopup);
				this.screen.repaint();
				helpPopup.setHandler(this, 3);
				return;
			case 7:
				this.screen.dismissMenu(); this.onReplay();
				break;
			}
		}
		// This is a separate check, so it runs after the menu branch unless that branch returned.
		if (list == locMgr.locationList) {
			int idx = locMgr.adjustIndex(((OptionList)list).getSelected());
			// When sprintLbsActive is set and no route exists, choosing the first adjusted entry
			// shows an explanation alert instead, handled by the location manager with id 21.
			if (AppSettings.sprintLbsActive && idx == 0 && !entities.SaveData.getInstance().hasRoute) {
				this.canvas.removeCommand(util.Commands.helpCommand);
				locMgr.alert = this.canvas.showAlert(this, "Mobile Location", "'Mobile Location' finds your current position now and each time you " +
						"start this application. Re-selecting 'Mobile Location' also updates your current position. " +
						"\n\nPress the middle button to continue.", null);
				locMgr.alert.setHandler(locMgr, 21);
			} else if (((OptionList)list).getSelected() == 0) {
				locMgr.showAddMenu();
			} else {
				// dismissMenu is called twice to close two stacked layers before the chosen saved
				// name is added.
				this.screen.dismissMenu(); this.screen.dismissMenu();
				idx = locMgr.adjustIndex(((OptionList)list).getSelected());
				locMgr.addLocation(entities.SaveData.getInstance().getNameAt(idx), false);
			}
		}
	}

	protected final void drawBackground(Graphics g) {
		g.setClip(this.x, this.y, this.width, this.height);

		Image icon = this.getSkin().selImage;
		g.setFont(AppSettings.titleFont);
		g.setColor(this.getSkin().textColor);
		// Track mode shows the track name; otherwise the current saved value is the title.
		String title = entities.SaveData.getInstance().isTrackMode() ? entities.SaveData.getInstance().getTrackName() : entities.SaveData.getInstance().getCurrentValue();
		title = UiHelper.truncateToWidth(title, g.getFont(),
				this.width - icon.getWidth() - 2 * AppSettings.sideMargin - 2);
		int textWidth = g.getFont().stringWidth(title);
		int minX = this.x + AppSettings.sideMargin + (icon.getWidth() + 2);
		// The text is centered in the panel but never placed left of minX. For example, with width
		// 240 and text width 100 it starts at 70, unless the icon and margin push minX past that.
		int centeredX = (this.width - textWidth) / 2;
		if (centeredX < minX) centeredX = minX;

		g.drawImage(icon, this.x + AppSettings.sideMargin, g.getFont().getHeight() / 2,
				Graphics.LEFT | Graphics.VCENTER);
		g.drawString(title, centeredX, g.getFont()
				.getHeight() + AppSettings.fontVertMod - 1, Graphics.LEFT | Graphics.BOTTOM);
	}

	protected final void paintBorder(Graphics g) {
		// The clip is inset by half the border on each side and uses the full screen height.
		g.setClip(this.x + this.borderWidth / 2, this.y + this.borderWidth / 2, this.width - this.borderWidth,
				this.screen.getScreenHeight() - this.borderWidth);
		g.setColor(this.getForegroundColor());
		int boxLeft = this.borderWidth / 2 + AppSettings.sideMargin;
		boxLeft -= 2;
		int boxTop = this.boxTop - 2;
		// The frame runs 2 pixels outside the content box on the left and top, and 1 pixel outside
		// on the right and bottom.
		int boxRight = boxLeft + this.boxWidth + 3;
		int boxBottom = boxTop + this.boxHeight + 3;

		g.drawLine(boxLeft, boxTop, boxLeft, boxBottom);
		g.drawLine(boxRight, boxTop, boxRight, boxBottom);
		g.drawLine(boxLeft, boxTop, boxRight, boxTop);
		g.drawLine(boxLeft, boxBottom, boxRight, boxBottom);

		// Pixels in the foreground color and then in the background color cut a notch into the
		// top-left corner.
		g.fillRect(boxLeft + 1, boxTop + 1, 1, 3);
		g.fillRect(boxLeft + 1, boxTop + 1, 3, 1);
		// The top-right notch is drawn for every item type except 11.
		if (this.item != null && this.item.type != 11) {
			g.fillRect(boxRight - 1, boxTop + 1, 1, 3);
			g.fillRect(boxRight - 3, boxTop + 1, 3, 1);
		}

		g.setColor(this.getBackgroundColor());
		g.fillRect(boxLeft, boxTop, 1, 4);
		g.fillRect(boxLeft, boxTop, 4, 1);
		g.fillRect(boxLeft + 2, boxTop + 2, 1, 3);
		g.fillRect(boxLeft + 2, boxTop + 2, 3, 1);
		g.fillRect(boxLeft + 1, boxTop + 1, 1, 1);
		if (this.item != null && this.item.type != 11) {
			g.fillRect(boxRight, boxTop, 1, 4);
			g.fillRect(boxRight - 3, boxTop, 4, 1);
			g.fillRect(boxRight - 2, boxTop + 2, 1, 3);
			g.fillRect(boxRight - 4, boxTop + 2, 3, 1);
			g.fillRect(boxRight - 1, boxTop + 1, 1, 1);
		}
	}

	protected void onReplay() {
	}

	public final void navigateBack() {
		// The request is sent before cancel is called on the controller.
		this.controller.send(new ForecastRequest(35, this));
		this.controller.cancel();
	}

	public void onMenuClosed(OptionList list) {
		if (list == this.menu) {
			this.screen.dismissMenu();
			this.invalidate();
		}
		Panel manageLocationForm = this.controller.getLocationManager().getManageForm();
		// If the manage-location form is open and this list is its content, that layer is closed
		// too.
		if (this.screen.containsRecursive(manageLocationForm) && list == manageLocationForm.getContent()) {
			this.screen.dismissMenu();
		}
		this.screen.refreshBars();
	}

	public final int getItemType() {
		return this.item.type;
	}

	public void handleKey(int keyCode) {
		// Keys are ignored while the controller is busy.
		if (this.controller.isBusy()) return;
		// While the popup is showing, any key just closes it and does not reach the direction
		// hooks.
		if (this.screen.getCurrentScreen() == this.popup) {
			this.screen.dismissMenu();
			this.screen.refreshBars();
			this.screen.repaint();
			this.popup = null;
		} else {
			switch (this.screen.getGameAction(keyCode)) {
			case Canvas.UP:
				this.barStartYHeld = true;
				this.onUp();
				break;
			case Canvas.DOWN:
				this.barStartYHeld = true;
				this.onDown();
				break;
			case Canvas.LEFT:
				this.barStartXHeld = true;
				this.onLeft();
				break;
			case Canvas.RIGHT:
				this.barStartXHeld = true;
				this.onRight();
				break;
			case Canvas.FIRE:
				// StormWatchScreen handles fire without setting the held flags.
				if (!(this instanceof StormWatchScreen)) this.barStartYHeld = true;
				if (!(this instanceof StormWatchScreen)) this.barStartXHeld = true;
				this.onFire();
				break;
			}
			this.screen.repaint();
		}
	}

	protected void onUp() {
	}

	protected void onDown() {
	}

	protected void onLeft() {
	}

	protected void onRight() {
	}

	protected void onFire() {
	}

	public void onCommand(Command cmd, Widget component, int id) {
		if (this.screen.getCurrentScreen() == this.popup) {
			this.screen.dismissMenu();
			this.screen.refreshBars();
			this.screen.repaint();
			this.popup = null;
		} else {
			// Back with id 1, from the menu's Back entry or elsewhere, goes to the canvas.
			if (cmd == util.Commands.backCommand && id == 1) {
				this.canvas.onCommand(cmd, component, id);
				return;
			}
			// The menu command toggles: it closes the menu when the menu sent it, closes any other
			// popup, and otherwise opens the dialog if it is not already shown.
			if (cmd == util.Commands.menuCommand) {
				if (component == this.menu) {
					this.screen.dismissMenu();
					this.invalidate();
					this.screen.repaint();
				} else if (this.screen.getCurrentScreen() instanceof Popup) {
					this.screen.dismissMenu();
					this.screen.clear();
				} else if (!this.screen.containsRecursive(this.dialog)) {
					this.showDialog();
					this.onShow();
				}
			} else if (cmd != util.Commands.backCommand && cmd != util.Commands.goCommand) {
			} else {
				this.screen.dismissMenu();
				this.invalidate();
				this.screen.repaint();
			}
		}
	}

	public String toString() {
		return super.toString() + ": ContentDisplay";
	}
}
