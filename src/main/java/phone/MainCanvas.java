package phone;

import entities.Config;
import entities.Theme;
import entities.DetailRecord;
import entities.Record;
import entities.Task;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ui.Dialog;
import ui.Element;
import ui.ListBox;

import util.Commands;
import util.Flags;
import util.Texts;
import util.UiFactory;

/**
 * The main canvas: lays out the bars and menus and dispatches user commands.
 */
public final class MainCanvas extends BaseCanvas implements CommandListener, ResultListener, ui.CommandHandler {

	/** Navigator that performs canvas operations. */
	public Navigator navigator;
    public Navigator backNavigator;

	/** The top-level UI element which holds all others. */
	public ui.Form rootForm;
	/** Application state manager */
	private entities.Session session;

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
	private ui.Form versionDialog, aboutDialog;
	public ui.Menu mainMenu, activeMenu;
	private ui.Menu subMenu, extraMenu, rightMenu,
		settingsMenu, moreMenu;

	public Dialog exitDialog;
	public Dialog detailsScreen;

	/** Title and bottom bars. */
	public ui.ImageBar titleBar, bottomBar;
	/** Height of the bottom bar. */
	public volatile int bottomBarHeight;

	private Theme theme;

	private Dialog pendingScreen;

	public PhoneNotifyScreen extraOptions;

	/** Menu screen coordinates. */
	public int menuX=0, menuY=0, menuBottom=0, menuRight=0;
	public boolean busy = false;

	private boolean initialized = false;
	/** Flag indicating if back command is available. */
	private boolean backCommandShown = false;

	/** Canvas dimensions. */
	public int canvasWidth, canvasHeight;
	public Task savedTask = null;

	/** Set when resize handling may run directly; otherwise a background thread waits for it. */
	public static boolean sizeReady = false;

	/** Used for resize operations in the background. */
	Thread resizeThread;

	/**
	 * Constructs a new MainCanvas instance with Session information and
	 * defaults set.
	 *
	 * @param session used to track application state
	 */
	public MainCanvas(entities.Session session) {
		this.session = session;
		theme = session.theme;

		setCommandListener(this);

		if(Config.showOptionsCommand) addCommand(Commands.options);
		if (!Config.hideExitCommand) addCommand(Commands.exit);
		if(Config.hasEscapeCommand) addCommand(Commands.escape);
		else if(Config.altOptionsCommand) addCommand(Commands.options);
		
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
		if(command == Commands.back) {
			backCommandShown = true;
			if(Config.useAltBackCommand) addCommand(UiFactory.altBackCommand);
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
		if(command == Commands.back) {
			backCommandShown = false;
			if(Config.useAltBackCommand) removeCommand(UiFactory.altBackCommand);
		}
		super.removeCommand(command);
	}

	public final void setBackCommandShown(boolean bcs) {
		backCommandShown = bcs;
	}

	public final Dialog getPendingScreen() {
		return pendingScreen;
	}

	public final void setPendingScreen(Dialog screen) {
		pendingScreen = screen;
	}

	/**
	 * Causes the main menu/sub menu objects to refresh.  In this way,
	 * any top-level menu changes are synced and updated in the UI.  This
	 * method can be called anytime a change is made to this class'
	 * overall menu structure.
	 */
	public final void refreshMenus() {
        ui.Menu menu = createMenu(null, mainMenuLabels, this, true);
        if (activeMenu == mainMenu) {
            rootForm.removeChild(mainMenu);
            activeMenu = menu;
        }
		mainMenu = menu;

		menu = createMenu(Texts.labels[0], subMenuLabels, this, false);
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
		if(Config.noBottomBar || (Config.bottomBarLandscapeOnly && getWidth() < getHeight())) {
			bottomBar = null;
            bottomBarHeight = 0;
		}
		else {
			bottomBar = new ui.ImageBar(theme.footerImage, 0, getBodyHeight() - theme.footerImage.getHeight(), false);
            bottomBarHeight = bottomBar.getBarHeight();
		}
		titleBar = new ui.ImageBar(theme.titleImage, 0, 0, false);

		menuY = titleBar.getBarHeight() + (Config.noMenuSpacing ? 0 : 2) + Config.menuTopOffset;
		menuX = Config.menuLeft;

        // adjust menu bottom for bottom bar layout
		menuBottom = getBodyHeight() - menuY - bottomBarHeight + Config.menuBottomAdjust;
        menuRight = getWidth() - menuX;

		exitDialog = UiFactory.createListMenuAt(Texts.exitTitle, "Exit?", 0, this, Config.exitMenuPosition);
	}

	/**
	 * Sets the navigator for this Canvas and creates menu arrays.
	 *
	 * @param nav navigator to use
	 */
	public final void setNavigator(Navigator nav) {
		navigator = nav;

		mainMenuIds = UiFactory.mainMenuItems;
		subMenuIds = UiFactory.subMenuItems;

		// prepend an extra item to the main menu
		if(navigator.extendedMenu) {
			mainMenuIds = new int[UiFactory.mainMenuItems.length + 1];
			for(int i = 0; i < UiFactory.mainMenuItems.length; i++) {
				mainMenuIds[i + 1] = UiFactory.mainMenuItems[i];
			}
			mainMenuIds[0] = 17;
		}
	
		// Build the labels from the IDs
		mainMenuLabels = new String[mainMenuIds.length];
		subMenuLabels = new String[UiFactory.subMenuItems.length];
		for (int i = 0; i < mainMenuIds.length; i++) {
			mainMenuLabels[i] = Texts.labels[mainMenuIds[i]];
		}
		for (int i = 0; i < subMenuIds.length; i++) {
			subMenuLabels[i] = Texts.labels[subMenuIds[i]];
		}

		layoutBars();

        mainMenu = createMenu(null, mainMenuLabels, this, true);
		subMenu = createMenu(Texts.labels[0], subMenuLabels, this, false);

		showMenu(mainMenu);

        setCommandListener(this);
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
	public final ui.Menu createMenu(String title, String[] labels, ResultListener hl, boolean centered) {
		return createMenuWithOffset(title, labels, hl, centered, false);
	}

	public final ui.Menu createMenuWithOffset(String title, String[] labels,
											 ResultListener hl,
											 boolean centered, boolean offset) {
		int calculatedHeight = ListBox.preferredHeight(Config.menuItemHeight, labels.length, Config.menuPadding);
		int offsetY = ui.Menu.titleHeight(0);
        if(title == null) offsetY = 0;
        int maxHeight = menuBottom;
        if(offset) maxHeight += bottomBarHeight;
        calculatedHeight = offsetY + Math.min(calculatedHeight, maxHeight - offsetY);
		ui.Menu menu = UiFactory.createMenu(title, labels, hl, menuX, menuY, menuRight, calculatedHeight, false);
		menu.setHandler(this, 0); // delegate implementation
		menu.setSelectedIndex(0);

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
	public final void showListDialog(String title, ui.CommandHandler hl, ResultListener lp, boolean showupdate, int maxSelect) {
        navigator.getLocations().showList(title, hl, lp, showupdate,
                        menuX, menuY, menuRight, menuBottom, maxSelect);
	}

	/**
	 * Handles menu select events for any menu object in this canvas class.
	 */
	public final void handleMenuSelect(ListBox m) {
		// process select event
		if (settingsMenu != null && m == settingsMenu.getFocused()) {

            if(m.getSelectedIndex() == 0) {
                removeCommand(Commands.exit);
                if(Config.showOptionsCommand) removeCommand(Commands.options);
                if(!Config.doneActsAsBack) addCommand(Commands.back);
            }
            else if(m.getSelectedIndex() == 1) {
                removeCommand(Commands.exit);
                if(Config.showOptionsCommand) removeCommand(Commands.options);
                if(!Config.doneActsAsBack) addCommand(Commands.back);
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
            if(!Config.keepExitCommand) removeCommand(Commands.exit);
            if(Config.showOptionsCommand) removeCommand(Commands.options);
            addCommand(Commands.back);
            switch (mainMenuIds[m.getSelectedIndex()]) {
               case 0:
                   rootForm.removeChild(mainMenu);
                   rootForm.addChild(subMenu);
                   activeMenu = subMenu;
                   refresh();
                   break;
               case 1:
                   navigator.send(new Task(17, this));
                   return;
               case 2:
                   rootForm.removeChild(mainMenu);

                   extraOptions = new PhoneNotifyScreen(this, navigator);
                   rootForm.addChild(extraOptions.mainMenu);
                   activeMenu = extraOptions.mainMenu;
	
                   applyLabels(extraOptions.actionCodes, extraOptions.menuItems);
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
            	   navigator.send(new Task(21, this));
            	   break;
               case 19:
                   return;
               case 15:
                   if(!Config.keepExitCommand) removeCommand(Commands.exit);
                   if(Config.showOptionsCommand) removeCommand(Commands.options);
                   addCommand(Commands.delete);
                   rootForm.removeChild(mainMenu);
                   this.showListDialog("Manage Locations", this, navigator.getLocations(), true, 0);
                   return;
               case 25:
                   rootForm.removeChild(mainMenu);
                   rootForm.addChild(rightMenu);
                   activeMenu = rightMenu;
                   refresh();
                   break;

               default: return;
            }
            
            flush();
		} else if (subMenu != null && m == subMenu.getFocused()) {
			// send the task that matches the selected option
			Task task;
			switch (subMenuIds[m.getSelectedIndex()]) {
				case 5:
					task = new Task(10, this);
					break;
				case 6:
					task = new Task(13, this);
					break;
				case 7:
					task = new Task(12, this);
					break;
				case 11:
					task = new Task(14, this);
					break;
				case 12:
					task = new Task(15, this);
					break;
				case 16:
					task = new Task(11, this);
					break;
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
                    Dialog help = UiFactory.createTextDialog(Config.appName,
                                                                                              navigator.midlet.getSettingsText(true));
                    help.setHandler(this, 27);
                    help.setCloseable(false);
                    addCommand(Commands.showText);
                    removeCommand(Commands.back);
                    pushScreen(help);
                    flush();
                }
                else {
                    navigator.shutdown(false, false);
                }
            }
            else {
                popScreen();
                exitDialog = null;
                if(getCurrentScreen() != rootForm || activeMenu != mainMenu || busy) {
                    removeCommand(Commands.back);
                }
                if(Config.showOptionsCommand) addCommand(Commands.options);
                if(!Config.hideExitCommand) addCommand(Commands.exit);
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
            extra.append(Config.version);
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
        text.append(Config.appName + " " + Texts.platformName);
        aboutDialog = UiFactory.createTextDialog(Texts.aboutTitle, text.toString());
		aboutDialog.setHandler(this, 11);
		if(Config.aboutShowsTextCommand) addCommand(Commands.showText);
		pushScreen(aboutDialog);
		flush();
	}

	/**
	 * Shows the Version dialog.
	 *
	 */
	private void showVersion() {
        if(!Config.keepExitCommand) removeCommand(Commands.exit);
        if(Config.showOptionsCommand) removeCommand(Commands.options);
		String copyright = navigator.midlet.info.copyright;
		if ((copyright == null) || copyright.equals("")) {
			copyright = "By Sample Software Ltd.\n Copyright 2007.  Visit www.sample-app.example";
		}
   		versionDialog = UiFactory.createTextDialog(Config.versionTitle, 
				"Version " + Config.version + "\n" + copyright);
        versionDialog.setHandler(this, 11);
        pushScreen(versionDialog);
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
	public final Dialog showAlert(ui.CommandHandler hl, String title,
										 String message, Command indicator) {
		Dialog alertUI;

		alertUI = UiFactory.createTextDialog(title, message);
		alertUI.setHandler(hl, 0);
		addCommand(Commands.back);
		if (indicator != null) {
			addCommand(indicator);
		}
		pushScreen(alertUI);
		flush();

		return alertUI;
	}

	/**
	 * Shows a dialog listing the details of the given record.
	 */
	public final void showDetails(Record source, String title) {
		DetailRecord record = (DetailRecord) source;
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < record.texts.length; i++) {
			str.append(record.headings[i]).append("\n");
			str.append("-").append(record.texts[i]);
			str.append("\n\n");
		}
		showAlert(this, title, str.toString(), null);
	}

	/**
	 * Handles request by the user to navigate back up in the UI.
	 */
	public final void onBackPressed(ListBox menu) {
		commandAction(Commands.back, this);
	}

    /**
     * Refreshes the bars, finishes a pending location delete and updates the
     * menus; shows the main menu when poweron is set.
     */
    public final void reload(boolean poweron) {
        refreshBars();
    	LocationManager ncontroller = navigator.getLocations();
        if (ncontroller.pendingLocation != null) {
            ncontroller.deleteLocation(session.indexOfLocation(ncontroller.pendingLocation), ncontroller.pendingData);
            ncontroller.pendingLocation = null;
            ncontroller.pendingData = null;
        }
        if(Config.dynamicLayout) {
        	if (extraOptions != null) {
        		session.setDirty(false);
        	}
        	refreshBars();
            layoutBars();
            refreshMenus();
        }

        if(poweron) {
            showMenu(mainMenu);
            return;
        }

		if (ncontroller.pendingLocation == null) {	
			navigator.getLocations().restoreLocations(true);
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
			labels[i] = Texts.labels[ids[i]];
		}
		if (extraOptions != null) {
			for (int i = 0; i < extraOptions.actionCodes.length; i++) {
				extraOptions.menuItems[i] = Texts.labels[extraOptions.actionCodes[i]];
			}
		}
		
		String letter = "";
		if(Flags.alertsEnabled && (entities.Alerts.entries != null)) {
			for(int i = 0; i < entities.Alerts.entries.length; i++) {
				if(entities.Alerts.entries[i].kind == entities.Alerts.selectedKind) {
					if (entities.Alerts.entries[i].enabled) {
						letter = "@";
					}
				}
			}
		}
		if ((session.getProfile().flags & 1) != 0
				|| (session.getProfile().flags & 2) != 0) {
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
					if (!"@".equals(letter) && (extraOptions.actionCodes[i] == 13)) {
	            		extraOptions.menuItems[i] = letter + extraOptions.menuItems[i];
					}
				}
			}
		}
		if(session.hasLocationChanges()) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == 15) {
					labels[i] = "!" + labels[i];
				}
			}
		}
		
		((ListBox)mainMenu.getFocused()).setItems(labels);

        if (extraOptions != null) {
            ((ListBox)extraOptions.mainMenu.getFocused()).setItems(extraOptions.menuItems);
        }
	}

	/**
	 * Syncs the title and bottom bars with the latest styles.
	 */
	public final void refreshBars() {
		titleBar.setImage(session.theme.titleImage);
		
		if(!Config.noBottomBar && (bottomBar != null)) {
                bottomBar.setImage(session.theme.footerImage);
		}
	}

    public final void switchToScreen(ContentScreen screen) {
        if(!Config.keepExitCommand) removeCommand(Commands.exit);
        if(Config.showOptionsCommand) removeCommand(Commands.options);
        if(!Config.doneActsAsBack) addCommand(Commands.back);
        addCommand(Commands.done);
        clearScreens();
        pushScreen(screen);
        screen.start();
    }

	/**
	 * Shows the given menu, replacing the current display.
	 */
	public final void showMenu(ui.Menu menu) {
		versionDialog = null;
        exitDialog = null;
		if (menu == null) menu = activeMenu;
		if(menu == mainMenu) {
            extraOptions = null;
            extraMenu = null;
            removeCommand(Commands.back);
            if(Config.showOptionsCommand) addCommand(Commands.options);
			if(!Config.hideExitCommand) addCommand(Commands.exit);
		}
		else if(Config.doneActsAsBack && !busy) addCommand(Commands.back);
        removeCommand(Commands.delete);
        removeCommand(Commands.showText);
		clearScreens();
		refreshBars();

		if (!busy) {
			applyLabels(mainMenuIds, mainMenuLabels);
		}
        rootForm = new ui.Form(0, 0, getWidth(), getBodyHeight());
        rootForm.setLayoutMode(0);
        rootForm.addChild(titleBar);
		rootForm.addChild(menu);
        if(bottomBar != null) rootForm.addChild(bottomBar);
        rootForm.setFocused(menu.getFocused());
		pushScreen(rootForm);
		activeMenu = menu;
		removeCommand(Commands.done);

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
        if(getCurrentScreen() == navigator.infoScreen && keyCode == Canvas.KEY_POUND
                && navigator.detailsText != null) {
            detailsScreen = UiFactory.createTextDialog("Details:", navigator.detailsText);
            pushScreen(detailsScreen);
            refresh();
            flush();
            return;
        }
        if(getCurrentScreen() == detailsScreen && keyCode == Canvas.KEY_POUND) {
            popScreen();
            flush();
        }

		if(debugKeysEnabled) {
            if(keyCode == Canvas.KEY_NUM9) {
                keyNineHeld = true;
            }
            else if(keyCode == Canvas.KEY_NUM1) {
                keyOneHeld = true;
            }
            else if(keyCode == Canvas.KEY_POUND) {
                if(Config.debugResetEnabled && keyNineHeld) {
                    entities.Session session = entities.Session.getInstance();

                    pushScreen(UiFactory.createTextDialog("APP RESET!",
                                                                   "Wiping user data clean."));
                    refresh();

                    // wipe all stores clean
                    entities.Session.deleteAllStores();
                    flush();
                    session.dataWiped = true;

                    resetPending = true;
                    return;
                }
                if(Config.debugResetEnabled && keyOneHeld) {
                    entities.Session session = entities.Session.getInstance();

                    // switch servers
                    session.useStageServer = !session.useStageServer;
                    session.resetAll();
                    String name = (session.useStageServer ? "stage" : "production");
                    pushScreen(UiFactory.createTextDialog("APP RESET!",
                                                                   "Now using " + name + " server...please restart."));
                    refresh();
                    flush();

                    resetPending = true;
                    return;
                }
            }
		}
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
            if(!(getCurrentScreen().getFocused() instanceof ui.TextField)) {
                clearHighlight();
            }
        }

        if(c == UiFactory.altBackCommand) {
            commandAction(Commands.back, d);
            return;
        }
        if(c == Commands.showText) {
            if(getCurrentScreen() == aboutDialog) {
                navigator.midlet.openTextBox(Config.aboutTextMode);
            }
            else {
                navigator.midlet.openTextBox(true);
            }
            return;
        }
        else if(c == Commands.escape) {
            // activate the focused text field or press fire
            if(getCurrentScreen() != null) {
                if(getCurrentScreen().getFocused() instanceof ui.TextField) {
                    ui.TextField field = (ui.TextField) getCurrentScreen().getFocused();
                    field.activate();
                    return;
                }
                else {
                    keyPressed(getKeyCode(Canvas.FIRE));
                }

            }
            return;
        }
	
		if (c == Commands.back) {
			Element iFocus = getCurrentScreen().getFocused();
			if (iFocus instanceof ui.TextField && iFocus.getId() != 38) {
				ui.TextField textField = (ui.TextField)iFocus;
				if (textField.getCaretPosition() > 0) {
					textField.deleteBackward();
					flush();
					return;
				} else if (textField.backMovesFocus && (textField.getCaretPosition() == 0)
						&& textField!=getCurrentScreen().getFocusOrder().firstElement()) {
					getCurrentScreen().focusNext(false);
					flush();
					return;
				}
			}
			if (!backCommandShown) 
				return;
		}
		if (c == UiFactory.cancelCommand) {
			c = Commands.back;
		}

        // if we're not on the main menu, "back" should release the controller
        // if we're connected
		if (navigator.isControllerRunning() && navigator.isConnected()) {
            if(c == Commands.back || c == Commands.exit || c == Commands.done) {
                if(c != Commands.done || Config.doneActsAsBack) {
                    navigator.release(this, false, true);
                    if(getCurrentScreen() == rootForm && rootForm.getFocused() == mainMenu.getFocused()) {
                        showMenu(mainMenu);
                    }
                    if(c == Commands.exit) {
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
		else if ((c == Commands.delete)
				&& getCurrentScreen().getFocused().getId() == 22) {
			navigator.getLocations().onCommand(Commands.delete, null, 0);
			return;
		} else if (c == Commands.exit) {
			// ask the user before exiting
			if (initialized || busy) {
				exitDialog = UiFactory.createListMenu(Texts.exitTitle, "Exit?", 0, this);
				ListBox menu = (ListBox)exitDialog.getFocused();
                menu.setSelectedIndex(0);
                pushScreen(exitDialog);
                if(!Config.keepExitCommand) removeCommand(Commands.exit);
                if(Config.showOptionsCommand) removeCommand(Commands.options);
                addCommand(Commands.back);
				flush();
                return;
			} else {
				navigator.shutdown(false, false);
				return;
			}
		}
		Element field;
		field = null;
		int otitle = 0;
		if (getCurrentScreen() != null) {
			field = getCurrentScreen().getFocused();
		}
		// pass command along to the focused field's handler
		ui.CommandHandler handler=null;

		if (field != null) {
			handler = field.getHandler();
			otitle = field.getId();
		}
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
	public final void onCommand(Command command, Element field,
			int otitle) {
		if (command == Commands.ok && otitle == 20) {
			popScreen();
			navigator.send(new Task(1, this));
			return;
		}
		if (command == Commands.ok
				&& otitle == 42) {
			popScreen();
			if (savedTask != null) navigator.send(savedTask);
			return;
		}
		if (command == Commands.back
				|| command == Commands.ok) {

			if (otitle == 27) navigator.shutdown(false, false);
			// nothing to show before the bars are laid out
			if (titleBar == null) {
				return;
			}
			if(getCurrentScreen() == rootForm) {
				showMenu(mainMenu);
			}
			else if(getCurrentScreen() == exitDialog) {
				removeCommand(Commands.back);
                if(Config.showOptionsCommand) addCommand(Commands.options);
				addCommand(Commands.exit);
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
        if (Config.heightOverride != 0) {
            return Config.heightOverride;
        }
		return super.getHeight();
	}

	public final synchronized void showNotify() {
		navigator.midlet.controller.refresh();
        super.showNotify();
	}

	 /** Called back by the canvas when it is resized. */
	protected final void sizeChanged(final int newWidth, final int newHeight) {
        if(!Config.dynamicLayout) return;

		if((canvasHeight != newHeight) || (canvasWidth != newWidth)) {
            if(sizeReady) {
                if(navigator.isControllerRunning()) navigator.release(this, false, true);

                String name;
                boolean changeIcons = true;
                if(getCurrentScreen() instanceof ContentScreen) {
                    ContentScreen screen = (ContentScreen) getCurrentScreen();
                    navigator.getLocations().attachScreen(screen);
                    name = session.getCurrentName();
                    changeIcons = false;
                }
                else {
                    navigator.getLocations().attachCanvas(this);
                    name = session.getCurrentName();
                }
                navigator.getLocations().addLocation(name, changeIcons);
            }
            // if sizeReady == false, wait for it in the background
            else {
                if(resizeThread == null) {
                    resizeThread = new Thread(new Runnable() {
                        private final int width = newWidth;
                        private final int height = newHeight;
                        private final MainCanvas canvas = MainCanvas.this;
                        public final void run() {
                            while(!sizeReady) {
                                // wait until device is "on"
                                UiFactory.sleepMillis(500);
                            }

			                if((canvas.getWidth() == this.width) && (canvas.getHeight() == this.height)) {
                                canvas.navigator.getLocations().attachCanvas(canvas);
                                canvas.navigator.getLocations().addLocation(MainCanvas.getAppState(canvas).getCurrentName(), true);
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

    static entities.Session getAppState(MainCanvas main) {
        return main.session;
    }
}
