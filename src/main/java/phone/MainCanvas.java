package phone;

import entities.AppSettings;
import entities.ThemeSkin;
import entities.ScoreTable;
import entities.Entity;
import entities.ForecastRequest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ui.Popup;
import ui.Widget;
import ui.OptionList;

import util.Commands;
import util.Settings;
import util.UiStrings;
import util.UiHelper;

/**
 * The main canvas: lays out the bars and menus and dispatches user commands.
 */
public final class MainCanvas extends BaseCanvas implements CommandListener, ResultListener, ui.WidgetCommandListener {

	/** Navigator that performs canvas operations. */
	public Navigator navigator;
    public Navigator backNavigator;

	/** The top-level UI element which holds all others. */
	public ui.Panel rootForm;
	/** Application state manager */
	private entities.SaveData session;

    /** Flag indicating if user has pressed the 9-key. */
    private boolean keyNineHeld = false;
    /** Flag indicating if user has pressed the 1-key. */
    private boolean keyOneHeld = false;
    /** Flag indicating if debug keys are enabled. */
    private boolean debugKeysEnabled = false;
    /** Flag indicating if reset is needed (after wiping data or switching servers) */
    public boolean resetPending = false;

	// Menu arrays
	private int[] mainMenuIds, subMenuIds, rightMenuIds;
	private String[] mainMenuLabels, subMenuLabels;

	// Special menus
	private ui.Panel versionDialog, aboutDialog;
	public ui.UnderlinedLabel mainMenu, activeMenu;
	private ui.UnderlinedLabel subMenu, extraMenu, rightMenu,
		settingsMenu, moreMenu;

	public Popup exitDialog;
	public Popup detailsScreen;

	/** Title and bottom bars. */
	public ui.ImageItem titleBar, bottomBar;
	/** Height of the bottom bar. */
	public volatile int bottomBarHeight;

	private ThemeSkin theme;

	public PhoneNotifyScreen extraOptions;

	/** Menu screen coordinates. */
	public int menuX=0, menuY=0, menuBottom=0, menuRight=0;
	public boolean busy = false;

	private boolean initialized = false;
	/** Flag indicating if back command is available. */
	private boolean backCommandShown = false;

	/** Canvas dimensions. */
	public int canvasWidth, canvasHeight;
	public ForecastRequest savedTask = null;

	/** Set when resize handling may run directly; otherwise a background thread waits for it. */
	public static volatile boolean sizeReady = false;

	/** Used for resize operations in the background. */
	Thread resizeThread;

	/**
	 * Constructs a new MainCanvas instance with Session information and
	 * defaults set.
	 *
	 * @param session used to track application state
	 */
	public MainCanvas(entities.SaveData session) {
		this.session = session;
		theme = session.skin;

		setCommandListener(this);

		if(AppSettings.exitPlaceholder) addCommand(Commands.blankCommand);
		if (!AppSettings.noExit) addCommand(Commands.exitCommand);
		if(AppSettings.mapOKKey) addCommand(Commands.okCommand);
		else if(AppSettings.blankSoftKey) addCommand(Commands.blankCommand);
		
		// Goes through the overriding getHeight, so a configured height is used from the start.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	/**
	 * Modified addCommand method that provides extra commands and logic if
	 * necessary.
	 *
	 * @param command Command to be displayed
	 */
	public final void addCommand(Command command) {
		// Keeps backCommandShown in step with Back; commandAction ignores Back while the flag is
		// false.
		if(command == Commands.backCommand) {
			backCommandShown = true;
			// The alternate Back is added as well; commandAction forwards it as Back.
			if(AppSettings.extraBack) addCommand(UiHelper.altBackCommand);
		}
		super.addCommand(command);
	}

	/**
	 * Modified removeCommand method that provides extra commands and logic
	 * if necessary.  Overrides superclass.
	 *
	 * @param command Command to be cleared
	 */
	public final void removeCommand(Command command) {
		if(command == Commands.backCommand) {
			backCommandShown = false;
			if(AppSettings.extraBack) removeCommand(UiHelper.altBackCommand);
		}
		super.removeCommand(command);
	}

	/**
	 * Changes only the flag; no command is added or removed.
	 */
	public final void setBackCommandShown(boolean bcs) {
		backCommandShown = bcs;
	}

	/**
	 * Causes the main menu/sub menu objects to refresh.  In this way,
	 * any top-level menu changes are synced and updated in the UI.  This
	 * method can be called anytime a change is made to this class'
	 * overall menu structure.
	 */
	public final void refreshMenus() {
        ui.UnderlinedLabel menu = createMenu(null, mainMenuLabels, this, true);
        // Compared before mainMenu is reassigned. If the old menu was showing, activeMenu moves to
        // the rebuilt one so a later showMenu(activeMenu) does not bring back the stale menu.
        if (activeMenu == mainMenu) {
            rootForm.removeChild(mainMenu);
            activeMenu = menu;
        }
		mainMenu = menu;

		menu = createMenu(UiStrings.mainMenuItems[0], subMenuLabels, this, false);
		if (activeMenu == subMenu) {
            rootForm.removeChild(subMenu);
            activeMenu = menu;
        }
		subMenu = menu;

		if(extraOptions != null) extraOptions.refreshMenus();
	}
	
	/**
	 * Lays out the top/bottom bars and updates any menu layout info.
	 */
	public final void layoutBars() {
		// set up menu position and location
		if(AppSettings.noFooter || AppSettings.noImageFooter || (AppSettings.switchNoFooter && getWidth() >= getHeight())) {
			// With no footer, bottomBarHeight is 0, so the menu area reaches the bottom of the
			// screen.
			bottomBar = null;
            bottomBarHeight = 0;
		}
		else {
			// Anchors the footer's bottom edge to the screen bottom. For example, screen 320 with
			// footer 30 gives y = 290.
			bottomBar = new ui.ImageItem(theme.footerImage, 0, getScreenHeight() - theme.footerImage.getHeight(), false);
            bottomBarHeight = bottomBar.getHeight2();
		}
		titleBar = new ui.ImageItem(theme.headerImage, 0, 0, false);

		// Title bar height plus a 2-pixel gap unless noStartYBuff, plus menuVertMod. For example,
		// a 24-pixel header gives 26.
		menuY = titleBar.getHeight2() + (AppSettings.noStartYBuff ? 0 : 2) + AppSettings.menuVertMod;
		menuX = AppSettings.menuIndent;

        // adjust menu bottom for bottom bar layout
		menuBottom = getScreenHeight() - menuY - bottomBarHeight + AppSettings.menuHeightMod;
        menuRight = getWidth() - menuX;

		exitDialog = UiHelper.createListMenuAt(UiStrings.yesNoOptions, "Exit?", 0, this, AppSettings.pointerForgive);
	}

	/**
	 * Sets the navigator for this Canvas and creates menu arrays.
	 *
	 * @param nav navigator to use
	 */
	public final void setNavigator(Navigator nav) {
		navigator = nav;

		// These reference the shared UiHelper arrays; only the new-message case builds a separate
		// array.
		mainMenuIds = UiHelper.mainMenuIds;
		subMenuIds = UiHelper.radarMenuIds;

		// prepend an extra item to the main menu
		if(navigator.hasNewMessage) {
			// Copies the ids one place to the right and puts id 17 first. For example, {0,1,2}
			// becomes {17,0,1,2}, so menu indexes no longer equal ids; onMenuAction switches on
			// the id for this reason.
			mainMenuIds = new int[UiHelper.mainMenuIds.length + 1];
			for(int i = 0; i < UiHelper.mainMenuIds.length; i++) {
				mainMenuIds[i + 1] = UiHelper.mainMenuIds[i];
			}
			mainMenuIds[0] = 17;
		}
	
		// Build the labels from the IDs
		mainMenuLabels = new String[mainMenuIds.length];
		subMenuLabels = new String[UiHelper.radarMenuIds.length];
		// Every id must be a valid index into UiStrings.mainMenuItems.
		for (int i = 0; i < mainMenuIds.length; i++) {
			mainMenuLabels[i] = UiStrings.mainMenuItems[mainMenuIds[i]];
		}
		for (int i = 0; i < subMenuIds.length; i++) {
			subMenuLabels[i] = UiStrings.mainMenuItems[subMenuIds[i]];
		}

		// Must run before createMenu, which reads menuX, menuY, menuBottom and menuRight.
		layoutBars();

        mainMenu = createMenu(null, mainMenuLabels, this, true);
		subMenu = createMenu(UiStrings.mainMenuItems[0], subMenuLabels, this, false);

		showMenu(mainMenu);

        setCommandListener(this);
		// Set only after the main menu is shown. Until then, Exit shuts down at once instead of
		// asking.
		initialized = true;
	}

	/**
	 * Creates a menu based on the given array of labels.
	 *
	 * @param title menu title
	 * @param labels array of labels for menu
	 * @param hl handler for menu selections
	 * @param centered flag indicating if the menu is "centered" or full length
	 */
	public final ui.UnderlinedLabel createMenu(String title, String[] labels, ResultListener hl, boolean centered) {
		return createMenuWithOffset(title, labels, hl, centered, false);
	}

	public final ui.UnderlinedLabel createMenuWithOffset(String title, String[] labels,
											 ResultListener hl,
											 boolean centered, boolean offset) {
		// A titled menu reserves one row for the title, and the list is clamped so the total fits
		// maxHeight. For example, a list of 300 with menuBottom 264 and a title row of 20 gives 20
		// + min(300, 244) = 264.
		int calculatedHeight = OptionList.computeHeight(AppSettings.menuFont, labels.length, AppSettings.menuLineMod);
		int offsetY = ui.UnderlinedLabel.computeRowHeight(0);
        if(title == null) offsetY = 0;
        int maxHeight = menuBottom;
        // An offset menu may also use the bottom bar's height.
        if(offset) maxHeight += bottomBarHeight;
        calculatedHeight = offsetY + Math.min(calculatedHeight, maxHeight - offsetY);
		ui.UnderlinedLabel menu = UiHelper.createChoiceList(title, labels, hl, menuX, menuY, menuRight, calculatedHeight, false);
		// Commands on the menu always come back to this canvas with handler id 0, whatever
		// listener was given for selections.
		menu.setHandler(this, 0); // delegate implementation
		((OptionList)menu.getContent()).setSelectedIndex(0);

        // Only centered menus shorter than menuBottom move down by half the slack. For example,
        // menuBottom 264 and height 164 give yDiff 50.
        if((calculatedHeight < menuBottom) && centered) {
            int yDiff = (menuBottom - calculatedHeight) / 2;
            menu.setY(menuY + yDiff);
        }

        return menu;
	}

    /**
	 * Shows a list dialog in the menu area.
	 *
	 * @param title menu title
	 * @param hl handler for commands
	 * @param lp listener for the list selections
	 * @param showupdate flag passed on to the list dialog
	 * @param maxSelect value passed on to the list dialog
	 */
	public final void showListDialog(String title, ui.WidgetCommandListener hl, ResultListener lp, boolean showupdate, int maxSelect) {
        navigator.getLocationManager().showLocations(title, hl, lp, showupdate,
                        menuX, menuY, menuRight, menuBottom, maxSelect);
	}

	/**
	 * Handles menu select events for any menu object in this canvas class.
	 */
	public final void onMenuAction(OptionList m) {
		// process select event
		if (settingsMenu != null && m == settingsMenu.getFocused()) {

            if(m.getSelectedIndex() == 0) {
                removeCommand(Commands.exitCommand);
                if(AppSettings.exitPlaceholder) removeCommand(Commands.blankCommand);
                if(!AppSettings.contextMenuBack) addCommand(Commands.backCommand);
            }
            else if(m.getSelectedIndex() == 1) {
                removeCommand(Commands.exitCommand);
                if(AppSettings.exitPlaceholder) removeCommand(Commands.blankCommand);
                if(!AppSettings.contextMenuBack) addCommand(Commands.backCommand);
            }

		} else if (moreMenu != null && m == moreMenu.getFocused()) {
            // about or version
            if(m.getSelectedIndex() == 0) {
                showAbout(false);
            }
            else if(m.getSelectedIndex() == 1) {
                showVersion();
            }

		} else if (mainMenu != null && m == mainMenu.getFocused()) {
			// switch/process item based on its id
            if(!AppSettings.addExit) removeCommand(Commands.exitCommand);
            if(AppSettings.exitPlaceholder) removeCommand(Commands.blankCommand);
            addCommand(Commands.backCommand);
            // Switches on the id, not the index, because index 0 may be the prepended id 17.
            switch (mainMenuIds[m.getSelectedIndex()]) {
               case 0:
                   // Swaps the menus inside the current rootForm and records the submenu as
                   // active, so Back and showMenu(activeMenu) find it.
                   rootForm.removeChild(mainMenu);
                   rootForm.addChild(subMenu);
                   activeMenu = subMenu;
                   refresh();
                   break;
               case 1:
                   navigator.send(new ForecastRequest(17, this));
                   return;
               case 2:
                   rootForm.removeChild(mainMenu);

                   // A fresh screen each time; applyLabels then fills its labels, since
                   // extraOptions is now set.
                   extraOptions = new PhoneNotifyScreen(this, navigator);
                   rootForm.addChild(extraOptions.mainMenu);
                   activeMenu = extraOptions.mainMenu;
	
                   applyLabels(mainMenuIds, mainMenuLabels); // marks the Severe Weather items too
                   refresh();
                   break;
               case 3:
                case 18:
                    if(mainMenuIds[m.getSelectedIndex()] == 18) {
                        showAbout(true);
                    }
                    else {
                        showAbout(false);
                    }
                    return;

               case 4:
                   showVersion();
                   return;
               case 17: 
            	   navigator.send(new ForecastRequest(21, this));
            	   break;
               case 19:
                   return;
               case 15:
                   if(!AppSettings.addExit) removeCommand(Commands.exitCommand);
                   if(AppSettings.exitPlaceholder) removeCommand(Commands.blankCommand);
                   // While the focused field has handler id 22, this command goes to the location
                   // manager in commandAction.
                   addCommand(Commands.helpCommand);
                   rootForm.removeChild(mainMenu);
                   this.showListDialog("Manage Locations", this, navigator.getLocationManager(), true, 0);
                   return;
               case 25:
                   rootForm.removeChild(mainMenu);
                   rootForm.addChild(rightMenu);
                   activeMenu = rightMenu;
                   refresh();
                   break;

               default: return;
            }
            
            // Only the cases that break reach this flush; the ones that return skip it.
            flush();
		} else if (subMenu != null && m == subMenu.getFocused()) {
			// send the task that matches the selected option
			ForecastRequest task;
			switch (subMenuIds[m.getSelectedIndex()]) {
				case 5:
					task = new ForecastRequest(10, this);
					break;
				case 6:
					task = new ForecastRequest(13, this);
					break;
				case 7:
					task = new ForecastRequest(12, this);
					break;
				case 11:
					task = new ForecastRequest(14, this);
					break;
				case 12:
					task = new ForecastRequest(15, this);
					break;
				case 16:
					task = new ForecastRequest(11, this);
					break;
				// Unlisted ids send nothing.
				default:
					return;
			}
			navigator.send(task);
		} else if (extraMenu != null && m == extraMenu.getFocused()) {
			// nothing to do
		} else if (rightMenu != null && m == rightMenu.getFocused()) {
			switch(rightMenuIds[m.getSelectedIndex()]) {
				case 26:
					navigator.midlet.commandAction(null, this);
					break;
				case 3:
					showAbout(false);
					break;
				case 4:
					showVersion();
			}
		} else if (exitDialog != null && m == exitDialog.getFocused()) {
            // yes or no at exit dialog
            if(m.getSelectedIndex() == 0) {
                if(MyCastMidlet.extraInfo != null) {
                    // show the extra info before exiting
                    Popup help = UiHelper.createTextDialog(AppSettings.appName,
                                                                                              navigator.midlet.getSettingsText(true));
                    // Handler id 27 makes onCommand shut down when this text is closed with Back
                    // or Go.
                    help.setHandler(this, 27);
                    help.setCloseButton(false);
                    addCommand(Commands.showText);
                    removeCommand(Commands.backCommand);
                    showPopup(help);
                    flush();
                }
                else {
                    navigator.shutdown(false, false);
                }
            }
            else {
                dismissMenu();
                // Cleared so onCommand no longer treats the screen as the exit dialog.
                exitDialog = null;
                // Back is removed only with the main menu showing and nothing loading; other
                // screens keep Back.
                if(getCurrentScreen() == rootForm && activeMenu == mainMenu && !busy) { // the main menu has no Back
                    removeCommand(Commands.backCommand);
                }
                if(AppSettings.exitPlaceholder) addCommand(Commands.blankCommand);
                if(!AppSettings.noExit) addCommand(Commands.exitCommand);
                refresh();
                repaint();
            }
		}
	}

	/**
	 * Shows the "More Info" dialog.
	 */
	private void showAbout(boolean extraText) {
		StringBuffer text = new StringBuffer(), extra = null;
		if (extraText) {
			String copyright = navigator.midlet.info.copyright;
			if ((copyright == null) || copyright.equals("")) {
				copyright = "By Sample Software Ltd.\n Copyright 2007.  Visit www.sample-app.example";
			}
			extra = new StringBuffer();
			
			extra.append("\n\n");
			extra.append("Version ");
            extra.append(AppSettings.versionLabel);
			extra.append("\n");
			extra.append(copyright);
			extra.append("\n\n");
		}
		if (extra != null) {
			text.append(extra.toString());
		}
        if(MyCastMidlet.extraInfo != null) {
            text.append(MyCastMidlet.extraInfo);
        }
        // The order is: version block, then extra info, then app name with help text.
        text.append(AppSettings.appName + " " + UiStrings.helpText);
        aboutDialog = UiHelper.createTextDialog(UiStrings.helpTitle, text.toString());
		aboutDialog.setHandler(this, 11);
		if(AppSettings.aboutShowsTextCommand) addCommand(Commands.showText);
		showPopup(aboutDialog);
		flush();
	}

	/**
	 * Shows the Version dialog.
	 *
	 */
	private void showVersion() {
        if(!AppSettings.addExit) removeCommand(Commands.exitCommand);
        if(AppSettings.exitPlaceholder) removeCommand(Commands.blankCommand);
		String copyright = navigator.midlet.info.copyright;
		if ((copyright == null) || copyright.equals("")) {
			copyright = "By Sample Software Ltd.\n Copyright 2007.  Visit www.sample-app.example";
		}
   		versionDialog = UiHelper.createTextDialog(AppSettings.aboutTitle, 
				"Version " + AppSettings.versionLabel + "\n" + copyright);
        versionDialog.setHandler(this, 11);
        showPopup(versionDialog);
        flush();
	}

	/**
	 * Display a dialog with a given title and message text.  If a command
	 * is supplied, add it as well.
	 *
	 * @param hl interaction handler for dialog
	 * @param title window title
	 * @param message message to show in body of dialog
	 * @param indicator extra command to add (or null)
	 */
	public final Popup showAlert(ui.WidgetCommandListener hl, String title,
										 String message, Command indicator) {
		Popup alertUI;

		alertUI = UiHelper.createTextDialog(title, message);
		alertUI.setHandler(hl, 0);
		// Always adds Back, which also marks it as shown, so the alert can be closed.
		addCommand(Commands.backCommand);
		if (indicator != null) {
			addCommand(indicator);
		}
		showPopup(alertUI);
		flush();

		return alertUI;
	}

	/**
	 * Shows a dialog listing the details of the given record.
	 */
	public final void showDetails(Entity source, String title) {
		// The source must be a ScoreTable, and names must be at least as long as values. For
		// example, names {"A"} with values {"5"} give "A\n-5\n\n".
		ScoreTable record = (ScoreTable) source;
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < record.values.length; i++) {
			str.append(record.names[i]).append("\n");
			str.append("-").append(record.values[i]);
			str.append("\n\n");
		}
		showAlert(this, title, str.toString(), null);
	}

	/**
	 * Handles request by the user to navigate back up in the UI.
	 */
	public final void onMenuClosed(OptionList menu) {
		// Treated exactly like pressing Back, including the checks in commandAction.
		commandAction(Commands.backCommand, this);
	}

    /**
     * Refreshes the bars, finishes a pending location delete and updates the
     * menus; shows the main menu when poweron is set.
     */
    public final void reload(boolean poweron) {
        refreshBars();
    	LocationManager ncontroller = navigator.getLocationManager();
        // A pending location name is deleted by index and then cleared.
        if (ncontroller.selectedName != null) {
            ncontroller.deleteLocation(session.indexOfLocation(ncontroller.selectedName), ncontroller.selectedListener);
            ncontroller.selectedName = null;
            ncontroller.selectedListener = null;
        }
        if(AppSettings.handleSizeChanged) {
        	if (extraOptions != null) {
        		// Track mode is turned off only while the extra options screen exists.
        		session.setTrackMode(false);
        	}
        	refreshBars();
            layoutBars();
            refreshMenus();
        }

        // Power-on returns right after showing the main menu; showMenu applies the labels itself
        // when not busy.
        if(poweron) {
            showMenu(mainMenu);
            return;
        }

		if (ncontroller.selectedName == null) {	
			navigator.getLocationManager().restoreLocations(true);
		}

        applyLabels(mainMenuIds, mainMenuLabels);
        refresh();
        flush();
    }

	/**
	 * Localizes the labels and puts a marker before items that need the
	 * user's attention.
	 */
	private void applyLabels(int[] ids, String[] labels) {
		// apply localization
		for(int i = 0; i < ids.length; i++) {
			// Labels are rebuilt from the base strings on every call before markers are added, so
			// repeated calls never stack "!" or "@" prefixes.
			labels[i] = UiStrings.mainMenuItems[ids[i]];
		}
		if (extraOptions != null) {
			for (int i = 0; i < extraOptions.actionCodes.length; i++) {
				extraOptions.menuItems[i] = UiStrings.mainMenuItems[extraOptions.actionCodes[i]];
			}
		}
		
		// The marker is "@" when an option at the default level is enabled, but "!" wins when bit
		// 0 or bit 1 of the location rank is set; for example, rank 2 gives "!".
		String letter = "";
		if(Settings.hurricanesEnabled && (entities.MenuOption.enabledOptions != null)) {
			for(int i = 0; i < entities.MenuOption.enabledOptions.length; i++) {
				if(entities.MenuOption.enabledOptions[i].level == entities.MenuOption.defaultLevel) {
					if (entities.MenuOption.enabledOptions[i].enabled) {
						letter = "@";
					}
				}
			}
		}
		if ((session.getCurrentLocation().rank & 1) != 0
				|| (session.getCurrentLocation().rank & 2) != 0) {
			letter = "!";
		}
		if (!letter.equals("")) {
			for(int i = 0; i < ids.length; i++) {
				if (ids[i] == 2) {
	                labels[i] = letter + labels[i];
	            }
	        }
			if (extraOptions != null) {
				for(int i = 0; i < extraOptions.actionCodes.length; i++) {
					// Items with code 13 on the extra screen only get the "!" marker; an "@"
					// marker is put on main-menu id 2 alone.
					if (!"@".equals(letter) && (extraOptions.actionCodes[i] == 13)) {
	            		extraOptions.menuItems[i] = letter + extraOptions.menuItems[i];
					}
				}
			}
		}
		// Id 15 gets its own "!" whenever a location is available, whatever marker the other items
		// got.
		if(session.hasAvailableLocation()) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == 15) {
					labels[i] = "!" + labels[i];
				}
			}
		}
		
		((OptionList)mainMenu.getFocused()).setItems(labels);

        if (extraOptions != null) {
            ((OptionList)extraOptions.mainMenu.getFocused()).setItems(extraOptions.menuItems);
        }
	}

	/**
	 * Syncs the title and bottom bars with the latest styles.
	 */
	public final void refreshBars() {
		// Reads the skin from the session, while layoutBars uses the skin captured at
		// construction.
		titleBar.setImage(session.skin.headerImage);
		
		if(!AppSettings.noImageFooter && (bottomBar != null)) {
                bottomBar.setImage(session.skin.footerImage);
		}
	}

    public final synchronized void switchToScreen(BaseScreen screen) {
        if(!AppSettings.addExit) removeCommand(Commands.exitCommand);
        if(AppSettings.exitPlaceholder) removeCommand(Commands.blankCommand);
        if(!AppSettings.contextMenuBack) addCommand(Commands.backCommand);
        addCommand(Commands.menuCommand);
        // Clears any other screens first, so the given screen is shown alone.
        clearScreens();
        showPopup(screen);
        screen.showPopup();
    }

	/**
	 * Shows the given menu, replacing the current display.
	 */
	public final void showMenu(ui.UnderlinedLabel menu) {
		// Open dialogs are forgotten; null reshows the active menu.
		versionDialog = null;
        exitDialog = null;
		if (menu == null) menu = activeMenu;
		// Returning to the main menu drops the extra screens and swaps Back for Exit.
		if(menu == mainMenu) {
            extraOptions = null;
            extraMenu = null;
            removeCommand(Commands.backCommand);
            if(AppSettings.exitPlaceholder) addCommand(Commands.blankCommand);
			if(!AppSettings.noExit) addCommand(Commands.exitCommand);
		}
		else if(AppSettings.contextMenuBack && !busy) addCommand(Commands.backCommand);
        removeCommand(Commands.helpCommand);
        removeCommand(Commands.showText);
		clearScreens();
		refreshBars();

		// While busy, label updates and the controller refresh are skipped.
		if (!busy) {
			applyLabels(mainMenuIds, mainMenuLabels);
		}
        // A new rootForm is built on every call: title bar, menu, then footer.
        rootForm = new ui.Panel(0, 0, getWidth(), getScreenHeight());
        rootForm.setLayoutMode(0);
        rootForm.addChild(titleBar);
		rootForm.addChild(menu);
        if(bottomBar != null) rootForm.addChild(bottomBar);
        rootForm.setFocused(menu.getFocused());
		showPopup(rootForm);
		activeMenu = menu;
		removeCommand(Commands.menuCommand);

		if (!busy) navigator.midlet.controller.refresh();
		flush();
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	public final void setDebugKeys(boolean enableDebug) {
		debugKeysEnabled = enableDebug;
	}

	public final void keyPressed(int keyCode) {
        // # on the alert shows the parse error details; # on the details closes them and still
        // passes the key on.
        if(getCurrentScreen() == navigator.alert && keyCode == Canvas.KEY_POUND
                && navigator.parseErrorText != null) {
            detailsScreen = UiHelper.createTextDialog("Details:", navigator.parseErrorText);
            showPopup(detailsScreen);
            refresh();
            flush();
            return;
        }
        if(getCurrentScreen() == detailsScreen && keyCode == Canvas.KEY_POUND) {
            dismissMenu();
            flush();
        }

		if(debugKeysEnabled) {
            // Once armed, these flags are only ever set to true in this class.
            if(keyCode == Canvas.KEY_NUM9) {
                keyNineHeld = true;
            }
            else if(keyCode == Canvas.KEY_NUM1) {
                keyOneHeld = true;
            }
            else if(keyCode == Canvas.KEY_POUND) {
                // With 9 armed, # wipes all stores. This is checked before the 1-key switch, so 9
                // wins when both are armed.
                if(AppSettings.debugResetEnabled && keyNineHeld) {
                    entities.SaveData session = entities.SaveData.getInstance();

                    showPopup(UiHelper.createTextDialog("APP RESET!",
                                                                   "Wiping user data clean."));
                    refresh();

                    // wipe all stores clean
                    entities.SaveData.deleteAllStores();
                    flush();
                    session.cleared = true;

                    resetPending = true;
                    return;
                }
                if(AppSettings.debugResetEnabled && keyOneHeld) {
                    entities.SaveData session = entities.SaveData.getInstance();

                    // switch servers
                    session.testMode = !session.testMode;
                    // Test mode is toggled before resetAll runs.
                    session.resetAll();
                    String name = (session.testMode ? "stage" : "production");
                    showPopup(UiHelper.createTextDialog("APP RESET!",
                                                                   "Now using " + name + " server...please restart."));
                    refresh();
                    flush();

                    resetPending = true;
                    return;
                }
            }
		}
		// Reached unless a debug reset or the details screen opened above.
		super.keyPressed(keyCode);
	}

	/**
	 * Processes user input for the canvas main menu screen.  This function
	 * filters out navigation events and passes the rest on to the handler
	 * of the focused field.
	 *
	 * @param c the command clicked by the user
	 * @param d the displayable object this command was associated with
	 */
	public final void commandAction(Command c, Displayable d) {
        if(getCurrentScreen() != null) {
            if(!(getCurrentScreen().getFocused() instanceof ui.TextInput)) {
                clearHighlight();
            }
        }

        // Forwarded once as Back, so both Back commands share the same handling.
        if(c == UiHelper.altBackCommand) {
            commandAction(Commands.backCommand, d);
            return;
        }
        if(c == Commands.showText) {
            if(getCurrentScreen() == aboutDialog) {
                navigator.midlet.openTextBox(AppSettings.aboutTextMode);
            }
            else {
                navigator.midlet.openTextBox(true);
            }
            return;
        }
        else if(c == Commands.okCommand) {
            // activate the focused text field or press fire
            if(getCurrentScreen() != null) {
                if(getCurrentScreen().getFocused() instanceof ui.TextInput) {
                    ui.TextInput field = (ui.TextInput) getCurrentScreen().getFocused();
                    field.activate();
                    return;
                }
                else {
                    // Without a focused text field, OK acts as a FIRE key press.
                    keyPressed(getKeyCode(Canvas.FIRE));
                }

            }
            return;
        }
	
		if (c == Commands.backCommand) {
			Widget iFocus = getCurrentScreen().getFocused();
			// Back in a text field (not handler id 38) first deletes a character. Once the field
			// is empty, it moves focus back, unless this is the first field or focus changes are
			// not allowed.
			if (iFocus instanceof ui.TextInput && iFocus.getHandlerId() != 38) {
				ui.TextInput textField = (ui.TextInput)iFocus;
				if (textField.length() > 0) {
					textField.backspace();
					flush();
					return;
				} else if (textField.allowFocusChange && (textField.length() == 0)
						&& textField!=getCurrentScreen().getFocusOrder().firstElement()) {
					getCurrentScreen().focusNext(false);
					flush();
					return;
				}
			}
			// Back is dropped here unless it is marked as shown. Text-field editing above still
			// works without it.
			if (!backCommandShown) 
				return;
		}
		// Close is mapped to Back after the shown-check, so Close works even when Back is not on
		// screen.
		if (c == UiHelper.closeCommand) {
			c = Commands.backCommand;
		}

        // if we're not on the main menu, "back" should release the controller
        // if we're connected
		if (navigator.isBusy() && navigator.hasProgressDialog()) {
            if(c == Commands.backCommand || c == Commands.exitCommand || c == Commands.menuCommand) {
                if(c != Commands.menuCommand || AppSettings.contextMenuBack) {
                    navigator.suspend(this, false, true);
                    if(rootForm != null && getCurrentScreen() == rootForm && rootForm.getFocused() == mainMenu.getFocused()) {
                        showMenu(mainMenu);
                    }
                    if(c == Commands.exitCommand) {
                        System.out.println("exit controller!");
                        navigator.shutdown(false, false);
                        return;
                    }
                    refresh();
                    flush();
                }
            }
			return;
		}
		// Delete location case
		else if ((c == Commands.helpCommand)
				&& getCurrentScreen().getFocused().getHandlerId() == 22) {
			navigator.getLocationManager().onCommand(Commands.helpCommand, null, 0);
			return;
		} else if (c == Commands.exitCommand) {
			// ask the user before exiting
			if (initialized || busy) {
				exitDialog = UiHelper.createListMenu(UiStrings.yesNoOptions, "Exit?", 0, this);
				OptionList menu = (OptionList)exitDialog.getFocused();
                menu.setSelectedIndex(0);
                showPopup(exitDialog);
                if(!AppSettings.addExit) removeCommand(Commands.exitCommand);
                if(AppSettings.exitPlaceholder) removeCommand(Commands.blankCommand);
                addCommand(Commands.backCommand);
				flush();
                return;
			} else {
				navigator.shutdown(false, false);
				return;
			}
		}
		Widget field;
		field = null;
		int otitle = 0;
		if (getCurrentScreen() != null) {
			field = getCurrentScreen().getFocused();
		}
		// pass command along to the focused field's handler
		ui.WidgetCommandListener handler=null;

		if (field != null) {
			handler = field.getHandler();
			otitle = field.getHandlerId();
		}
		// Fields with no handler of their own fall back to this canvas's onCommand.
		if (handler == null) {
			handler = this;
		}
		handler.onCommand(c, field, otitle);
	}

	/**
	 * Handles commands for fields that have no handler of their own.
	 *
	 * @param command the command object that was invoked
	 * @param field the UI field that was selected
	 */
	public final void onCommand(Command command, Widget field,
			int otitle) {
		// Go on handler id 20 dismisses the menu and sends request code 1.
		if (command == Commands.goCommand && otitle == 20) {
			dismissMenu();
			navigator.send(new ForecastRequest(1, this));
			return;
		}
		if (command == Commands.goCommand
				&& otitle == 42) {
			dismissMenu();
			// Go on handler id 42 resends the saved request, if there is one.
			if (savedTask != null) navigator.send(savedTask);
			return;
		}
		if (command == Commands.backCommand
				|| command == Commands.goCommand) {

			// Shuts down but does not return, so the menu is still restored below.
			if (otitle == 27) navigator.shutdown(false, false);
			// nothing to show before the bars are laid out
			if (titleBar == null) {
				return;
			}
			if(getCurrentScreen() == rootForm) {
				showMenu(mainMenu);
			}
			else if(getCurrentScreen() == exitDialog) {
				removeCommand(Commands.backCommand);
                if(AppSettings.exitPlaceholder) addCommand(Commands.blankCommand);
				addCommand(Commands.exitCommand);
				showMenu(activeMenu);
			}
			else {
				showMenu(activeMenu);
			}
			return;
		}
	}

	 /** Returns the configured height if one is set, else the canvas height. */
	public final int getHeight() {
        // A nonzero configured height overrides the device height everywhere, including layout and
        // resize comparisons.
        if (AppSettings.canvasHeight != 0) {
            return AppSettings.canvasHeight;
        }
		return super.getHeight();
	}

	public final synchronized void showNotify() {
		navigator.midlet.controller.refresh();
        super.showNotify();
	}

	 /** Called back by the canvas when it is resized. */
	protected final void sizeChanged(final int newWidth, final int newHeight) {
        if(!AppSettings.handleSizeChanged) return;

		// Reacts only when the size really changes; the new size is stored either way.
		if((canvasHeight != newHeight) || (canvasWidth != newWidth)) {
            if(sizeReady) {
                if(navigator.isBusy()) navigator.suspend(this, false, true);

                String name;
                // Icons change only when the current screen is not a BaseScreen.
                boolean changeIcons = true;
                if(getCurrentScreen() instanceof BaseScreen) {
                    BaseScreen screen = (BaseScreen) getCurrentScreen();
                    navigator.getLocationManager().setListener(screen);
                    name = session.getCurrentName();
                    changeIcons = false;
                }
                else {
                    navigator.getLocationManager().setListener(this);
                    name = session.getCurrentName();
                }
                navigator.getLocationManager().addLocation(name, changeIcons);
            }
            // if sizeReady == false, wait for it in the background
            else {
                // Only one waiting thread is ever started, because resizeThread is never cleared
                // here.
                if(resizeThread == null) {
                    resizeThread = new Thread(new Runnable() {
                        private final int width = newWidth;
                        private final int height = newHeight;
                        private final MainCanvas canvas = MainCanvas.this;
                        public final void run() {
                            // Polls every 500 ms until sizeReady is set.
                            while(!sizeReady) {
                                // wait until device is "on"
                                UiHelper.sleepMillis(500);
                            }

			                // Reloads only if the canvas still has the size this thread was
			                // started for.
			                if((canvas.getWidth() == this.width) && (canvas.getHeight() == this.height)) {
                                canvas.navigator.getLocationManager().setListener(canvas);
                                canvas.navigator.getLocationManager().addLocation(MainCanvas.getAppState(canvas).getCurrentName(), true);
			                }
                            canvas.refresh();
                            canvas.repaint();
                        }
                    });
                    resizeThread.start();
                }
            }

            refresh();
			repaint();
		}

        // store dims
        canvasHeight = newHeight;
        canvasWidth = newWidth;
	}

    static entities.SaveData getAppState(MainCanvas main) {
        return main.session;
    }

	/** Number of error replies the navigator has shown; after more than two on start-up or registration, Back replaces Exit. */
	int errorCount;

	public final int getErrorCount() {
		return errorCount;
	}
}
