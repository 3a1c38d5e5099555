/*
 * Keeps the saved forecast locations in step with what the user sees, and turns their menu picks
 * and form entries into ForecastRequest objects that are handed to the Navigator. Entry points
 * such as showLocations, pickLocation, showAddMenu and showLocationPrompt build popups or list
 * widgets on the MainCanvas and register this object as their listener. Selections come back
 * through onMenuAction, while form entries and Done presses come back through onFieldChanged and
 * onDone, and soft keys come back through onCommand. Shared state (returnTo, the current form
 * fields, pendingRequest, selectedIndex) must be set by an opening call before those callbacks can
 * use it. close releases the form references and hands control back to whoever opened the manager.
 */
package phone;

import entities.AppSettings;
import entities.ForecastRequest;
import entities.SaveData;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import ui.AlignedText;
import ui.Button;
import ui.WidgetCommandListener;
import ui.OptionList;
import ui.Panel;
import ui.Popup;
import ui.TextInput;
import ui.UnderlinedLabel;
import ui.Widget;

import util.Commands;
import util.UiHelper;
import util.UiStrings;

public final class LocationManager
        implements ResultListener, FieldListener, ButtonListener, WidgetCommandListener {

    /**
     * Single shared instance created lazily by getInstance; onMenuAction and some popups use it
     * directly as their handler.
     */
    private static LocationManager instance;
    private MainCanvas mainScreen;
    private Navigator navigator;
    /**
     * Screen that receives control when the manager closes; close compares it with mainScreen to
     * decide between reloading the main screen and calling navigateBack.
     */
    private WidgetCommandListener returnTo;
    private ResultListener returnListener;
    /**
     * Location list widget currently on screen, either inside the manageForm popup or inside
     * locationScreen; onMenuAction identifies selections from it by reference.
     */
    public OptionList locationList;
    private UnderlinedLabel locationScreen;
    /**
     * True when the list was opened through pickLocation as a popup, false when showLocations
     * embedded it in the root form; restoreLocations rebuilds whichever form is in use.
     */
    private boolean changeMode;
    /**
     * When true, buildLocationList puts an "Add New..." row at position 0, and adjustIndex
     * subtracts one to map list rows back to location indexes.
     */
    private boolean allowAdd;
    private OptionList pickerList;
    private Popup pickerForm;
    /**
     * Action codes for the per-location picker, in display order: row 0 is action 0 (re-request
     * the location), row 1 is action 2 (rename), row 2 is action 1 (delete). The constructor takes
     * the labels by action code, and onMenuAction maps the selected row back through this array.
     */
    private int[] pickerActions = new int[] { 0, 2, 1 };
    private String[] pickerLabels;
    /**
     * Search modes for the add menu: action 0 opens the zipcode form and action 1 opens the city
     * form. The constructor may replace the array to put mode 2 first.
     */
    private int[] addActions = new int[] { 0, 1 };
    private String[] addLabels;
    /**
     * Four-option list from showLocationPrompt; the selected row (0 to 3) picks what happens to
     * pendingRequest in onMenuAction.
     */
    OptionList permissionList;
    private OptionList addList;
    private Popup addForm;
    private Popup form;
    private TextInput zipField;
    private TextInput cityField;
    private TextInput stateField;
    private Button defaultCommand;
    private Button addCommand;
    private Button renameDoneCommand;
    private Button zipDoneCommand;
    private Button cityDoneCommand;
    private TextInput nameField;
    /**
     * Name of the location being deleted while the manager first switches away from it; set by
     * deleteLocation together with selectedListener.
     */
    public String selectedName;
    public WidgetCommandListener selectedListener;
    public Popup alert;
    /**
     * Request held back by showLocationPrompt until the user answers the permission list; each
     * permission option either sends it (possibly changed) or drops it.
     */
    public ForecastRequest pendingRequest;
    /**
     * Index into the saved locations that the rename form works on; onDone reads it to find the
     * stored name that is being renamed.
     */
    int selectedIndex;
    private Popup manageForm;
    private Popup helpAlert;
    /**
     * Persistent location data shared with the rest of the app; every list, index and name here is
     * read from its locations array.
     */
    private SaveData locations;
    Font labelFont;
    Font inputFont;

    /**
     * LocationManager manages all interactions with the list of forecast
     * locations. This includes adding and removing locations, renaming
     * locations, and switching between locations.
     *
     * @param mainScreen The main application screen the forms are shown on.
     * @param navigator The navigator that carries out the location requests.
     */
    private LocationManager(MainCanvas mainScreen, Navigator navigator) {
        // Label arrays get one entry per action code, so the label at row i always describes
        // pickerActions[i] or addActions[i].
        this.pickerLabels = new String[this.pickerActions.length];
        this.addLabels = new String[this.addActions.length];
        this.permissionList = null;
        this.selectedName = null;
        this.selectedListener = null;
        this.pendingRequest = null;
        this.selectedIndex = 0;
        this.manageForm = null;
        this.helpAlert = null;
        this.labelFont = AppSettings.medFont;
        this.inputFont = AppSettings.medFont;
        this.mainScreen = mainScreen;
        this.navigator = navigator;
        this.locations = SaveData.getInstance();
        // Looks up each picker label by its action code rather than by row, so the reordered
        // action array also reorders the menu text.
        for (int i = 0; i < this.pickerActions.length; i++) {
            this.pickerLabels[i] = UiStrings.locationMenuItems[this.pickerActions[i]];
        }
        // Mobile Location adds a third search mode in front
        if (AppSettings.sprintLbsActive) {
            // Mode 2 goes first, and the label array is allocated again because the action array
            // grows from two entries to three.
            int[] l = new int[]{2, 0, 1};
            this.addActions = l;
            this.addLabels = new String[this.addActions.length];
        }

        for (int i = 0; i < this.addActions.length; i++) {
            this.addLabels[i] = UiStrings.locationSearchModes[this.addActions[i]];
        }
        // Fills the four permission labels read by showLocationPrompt. The commandLabels field
        // initializer has already run by this point, because field initializers run before the
        // constructor body.
        if (AppSettings.hasSprintLbs) {
            for (int i = 0; i < this.commandLabels.length; i++) {
                this.commandLabels[i] = UiStrings.permissionOptions[i];
            }
        }
    }

    /**
     * Stores the request in pendingRequest and shows the permission popup. ypos stacks the two
     * text lines and then places the list below them with a gap of 3 pixels. The list width comes
     * from its labels and the sel2Image width, and it is clamped to the popup width, as is the
     * panel. Handler code 28 routes the popup's commands back to onCommand.
     */
    public final void showLocationPrompt(ForecastRequest request) {
        this.pendingRequest = request;
        int ypos = 0;
        int xpos = 5;


        Widget txt1 = UiHelper.createTextItem("May we obtain", this.labelFont, xpos, ypos + 2, 0);

        Widget txt2 = UiHelper.createTextItem("your location?", this.labelFont, xpos, ypos = ypos + 2 + txt1.getHeight2(), 0);


        ypos += txt2.getHeight2() + 3;

        // lockItemWidth falls back to 0 when the skin has no sel2Image, so computeWidth then
        // measures only the text.
        int maxWidth = Popup.getPopupWidth(0);
        int lockItemWidth = this.locations.skin.sel2Image == null?0:this.locations.skin.sel2Image.getWidth();
        int listWidth = OptionList.computeWidth(AppSettings.menuFont, AppSettings.menuTitleFont,
                AppSettings.brandName, this.commandLabels, lockItemWidth);
        if (listWidth > maxWidth) {
            listWidth = maxWidth;
        }
        permissionList = new OptionList(listWidth, this.commandLabels, 0,
                AppSettings.menuLineMod, true, this);
        permissionList.setY(ypos);
        Panel menuPanel = new Panel(0, 0, new Widget[]{txt1, txt2, permissionList}, 10, 0);
        if (menuPanel.getWidth2() > Popup.getPopupWidth(0)) {
            menuPanel.setWidth(Popup.getPopupWidth(0));
        }

        this.form = new Popup(menuPanel, AppSettings.brandName, 0);
        this.form.setHandler(this, 28);
        this.form.setFocused(this.permissionList);

        // Soft-key changes made only on devices whose AppSettings flags ask for them, before the
        // popup appears.
        if (AppSettings.mapOKKey) {
            this.mainScreen.addCommand(Commands.okCommand);
        }
        if (AppSettings.blankSoftKey) {
            this.mainScreen.removeCommand(Commands.blankCommand);
        }
        this.mainScreen.showPopup(this.form);
        this.mainScreen.refresh();
    }

    /**
     * Maps the edited field to the Done button of the form it belongs to, so a field change is
     * handled exactly as a Done press. The city and state fields share cityDoneCommand. Any other
     * field falls back to defaultCommand.
     */
    public final void onFieldChanged(TextInput field) {
        LocationManager locationMgr;
        Button commandButton;
        if (field == this.nameField) {
            commandButton = this.renameDoneCommand;
            locationMgr = this;
        } else if (field == this.zipField) {
            commandButton = this.zipDoneCommand;
            locationMgr = this;
        } else if (field == this.cityField || field == this.stateField) {
            commandButton = this.cityDoneCommand;
            locationMgr = this;
        } else {
            commandButton = this.defaultCommand;
            locationMgr = this;
        }
        locationMgr.onDone(commandButton);
    }

    /**
     * Checks the input of whichever form owns the button and sends the matching request, with this
     * object as its ResultListener. Rename sends request type 5 with the stored name and the new
     * name. Zipcode and city send type 2 with ulocSpec. The special city pattern sends type 4 with
     * wxCode. Any check that fails shows a "Format Error" alert and sends nothing.
     */
    public final void onDone(Button button) {
        String error;
        // The addCommand branch only sends a type-2 request flagged sprintLbs when
        // AppSettings.hasSprintLbs is set; in every case it returns without reaching the form
        // checks below.
        if (button == this.addCommand) {
            if(AppSettings.hasSprintLbs) {
            ForecastRequest locationReq = new ForecastRequest(2, this);
            locationReq.sprintLbs = true;
            this.navigator.send(locationReq);
            }
            return;
        } else if (button == this.renameDoneCommand) {
            error = "Please enter a new name for this location.";
            // A name made only of spaces counts as empty, yet the untrimmed text is what gets sent
            // as newName.
            if ("".equals(this.nameField.getText().trim())) {
                showError(error);
                return;
            }
            ForecastRequest renameReq = new ForecastRequest(5, this);
            // hoidSpec carries the stored name from selectedIndex, which showRenameForm set, so
            // the server side can find the entry to rename.
            renameReq.hoidSpec = this.locations.locations[this.selectedIndex].name;
            renameReq.newName = this.nameField.getText();
            this.navigator.send(renameReq);
            return;
        } else if (button == this.zipDoneCommand) {
            error = "Please enter the 5-character zipcode for the new location.";
            // The trimmed zipcode must be exactly five characters long. For example, "9021" fails,
            // while "90210" passes and is sent as ulocSpec.
            if ("".equals(this.zipField.getText().trim()) || this.zipField.getText().trim().length() != 5) {
                showError(error);
                return;
            }
            ForecastRequest zipReq = new ForecastRequest(2, this);
            zipReq.ulocSpec = this.zipField.getText();
            this.navigator.send(zipReq);
        }
        // The zip branch does not return, so control reaches this check; it is false for every
        // button except cityDoneCommand.
        if (button == this.cityDoneCommand) {
            error = "Please enter the city and the two character state code.";
            // The city may not be blank after trimming, and the state text must be exactly two
            // characters with no trimming.
            if ("".equals(this.cityField.getText().trim()) || this.stateField.getText().length() != 2) {
                showError(error);
            } else {
                // airportIndex is the position of "wx " in the city text, or of "Wx " when the
                // lowercase form is not there, and -1 when neither appears.
                int airportIndex = 0;
                if ((airportIndex = this.cityField.getText().indexOf("wx ")) == -1) {
                    airportIndex = this.cityField.getText().indexOf("Wx ");
                }
                // This branch is taken only when the city text holds one of those markers and the
                // state field reads "DA" or "NI". It builds wxCode from the text after the marker,
                // converted by UiHelper.toKeypadDigits, and returns before the plain city request.
                if (airportIndex != -1
                        && (this.stateField.getText().equals("DA") || this.stateField.getText().equals("NI"))) {
                    ForecastRequest airportRequest = new ForecastRequest(4, this);
                    // When the city text does not start with 'W' and contains a 'b', the part
                    // before the first 'b' is converted and then followed by "b". That goes in
                    // front of the rest of the code.
                    if (this.cityField.getText().charAt(0) != 'W' && this.cityField.getText().indexOf("b") != -1) {
                        String b = this.cityField.getText().substring(0, this.cityField.getText().indexOf("b"));
                        airportRequest.wxCode = new StringBuffer().append(UiHelper.toKeypadDigits(b)).append("b").toString();
                    }
                    airportRequest.wxCode = new StringBuffer().append(airportRequest.wxCode).append(UiHelper.toKeypadDigits(this.cityField.getText().substring(airportIndex + 3))).toString();
                    // State "NI" also appends the "&night=1" parameter to the code.
                    if (this.stateField.getText().equals("NI")) {
                        airportRequest.wxCode = new StringBuffer().append(airportRequest.wxCode).append("&night=1").toString();
                    }
                    this.navigator.send(airportRequest);
                    return;
                }
                ForecastRequest cityReq = new ForecastRequest(2, this);
                // The plain city request sends "City,ST". For example, "Austin" and "TX" become
                // ulocSpec "Austin,TX".
                cityReq.ulocSpec = new StringBuffer().append(this.cityField.getText()).append(",").append(this.stateField.getText()).toString();
                this.navigator.send(cityReq);
            }
        }
    }

    /**
     * Closes any open menu first, but only when returning to the main screen, then always closes
     * with animation.
     */
    public final void goBack() {
        if (this.returnTo == this.mainScreen) {
            this.mainScreen.dismissMenu();
        }
        close(true);
    }

    /**
     * Disposes of all form resources for the LocationManager and returns to
     * the screen that opened it.
     *
     * @param animate Passed on when returning to the main screen.
     */
    public final void close(boolean animate) {
        //close locationManager canvas resources
        this.zipField = null;
        // Dropping these references frees the forms and widgets and lets later identity checks in
        // onCommand and onMenuAction fail cleanly.
        this.defaultCommand = null;
        this.addCommand = null;
        this.renameDoneCommand = null;
        this.nameField = null;
        this.manageForm = null;
        this.pickerList = null;
        this.pickerForm = null;
        this.form = null;
        this.alert = null;

        // Returning to the main screen keeps returnTo and the listeners. Any other caller is cast
        // to BaseScreen and must be one, or the cast throws. Its navigateBack runs after the bars
        // are refreshed, and then returnTo, returnListener and selectedListener are cleared.
        if (this.returnTo == this.mainScreen) {
           this.mainScreen.reload(animate);
        } else {
            this.mainScreen.refreshBars();
            // Layout and repaint happen here only when AppSettings.handleSizeChanged is set.
            if (AppSettings.handleSizeChanged) {
            this.mainScreen.layoutBars();
            this.mainScreen.refresh();
            }
            ((BaseScreen)this.returnTo).navigateBack();
            this.returnTo = null;
            this.returnListener = null;
            this.selectedListener = null;
        }
    }

    /**
     * Presents an error to the end user.
     *
     * @param message The error message
     */
    private void showError(String message) {
        // The alert reports back to this object, so onCommand handles its dismissal.
        this.mainScreen.showPopup(this.mainScreen.showAlert(this, "Format Error", message, null));
    }

    /**
     * Opens the location list embedded in the main form at the given bounds. changeMode is false,
     * so restoreLocations later rebuilds the same embedded view. mode chooses the row prefixes
     * used by buildLocationList.
     */
    public final void showLocations(String menuTitle, WidgetCommandListener returnTo,
            ResultListener returnListener, boolean allowAdd, int x,
            int y, int w, int h, int mode) {

        this.allowAdd = allowAdd;
        this.changeMode = false;
        this.returnTo = returnTo;
        this.returnListener = returnListener;
        this.buildLocationList(menuTitle, x, y, w, h, returnListener, mode);
        locationList.markDirty();
        this.mainScreen.refresh();
    }

    /**
     * Opens the location list as a "Change Location" popup in mode 0. The -1 bounds are passed
     * through only because the popup path of buildLocationList does not use them.
     */
    public final void pickLocation(WidgetCommandListener returnTo,
            ResultListener returnListener, boolean allowAdd) {

        this.allowAdd = allowAdd;
        this.changeMode = true;
        this.returnTo = returnTo;
        this.returnListener = returnListener;
        this.buildLocationList("Change Location", -1, -1, -1, -1, returnListener, 0);
    }

    /**
     * Builds one label per saved location, shifted down one row when allowAdd puts "Add New..."
     * first. Mode 0 prefixes "!" when hasWarning(rank) is true. Mode 1 prefixes "*" when level is
     * not 0 and "^" when it is 0. Other modes leave labels bare. For example, with allowAdd set,
     * location 0 lands in items[1].
     */
    private void buildLocationList(String menuTitle, int x, int y, int w, int h,
            ResultListener returnListener, int mode) {

        String[] items = new String[this.locations.locations.length];
        // A null title falls back to "Manage Locations", which lets restoreLocations pass null in
        // change mode.
        if (menuTitle == null) {
            menuTitle = "Manage Locations";
        }

        int offset = 0;
        if (this.allowAdd) {
            offset = 1;
            items = new String[this.locations.locations.length + offset];
            items[0] = "Add New...";
        }

        //Build locations
        for (int i = 0; i <this.locations.locations.length; i++) {
            if (mode == 0 && hasWarning(this.locations.locations[i].rank)) {
                items[offset + i] = new StringBuffer().append("!").append(this.locations.locations[i].label).toString();
            } else if (mode == 1 && this.locations.locations[i].level != 0) {
                items[offset + i] = new StringBuffer().append("*").append(this.locations.locations[i].label).toString();
            } else if (mode == 1 && this.locations.locations[i].level == 0) {
                items[offset + i] = new StringBuffer().append("^").append(this.locations.locations[i].label).toString();
            } else {
                items[offset + i] = this.locations.locations[i].label;
            }
        }

        // the first location is shown as the mobile location
        if (AppSettings.sprintLbsActive) {
            // When the mobile location is active, the first saved location's row is relabeled
            // "Mobile Location", with the same prefix rules applied to locations[0].
            if (mode == 0 && hasWarning(this.locations.locations[0].rank)) {
                items[offset] = "!Mobile Location";
            } else if (mode == 1 && this.locations.locations[0].level != 0) {
                items[offset] = "*Mobile Location";
            } else if (mode == 1 && this.locations.locations[0].level == 0) {
                items[offset] = "^Mobile Location";
            } else {
                items[offset] = "Mobile Location";
            }
        }

        // popup list when changing location, embedded list otherwise
        if (this.changeMode) {
            // Change mode shows the list in a popup with handler code 17 and reads the OptionList
            // back out of the popup so onMenuAction can match it.
            manageForm = UiHelper.createListMenu(items, menuTitle, 0, returnListener);
            manageForm.setHandler(this, 17);
            this.locationList = (OptionList) manageForm.getContent();
            this.mainScreen.showPopup(manageForm);
        } else {
            // Embedded mode puts the list into the root form. Its commands go to returnTo with
            // handler code 26 in mode 1 and 22 otherwise, and the list takes focus.
            this.locationScreen = UiHelper.createChoiceList(menuTitle, items, returnListener, x, y, w, h, false);
            this.locationList = (OptionList) this.locationScreen.getContent();
            Widget widget2 = this.locationList;
            WidgetCommandListener widgetCommandListener = this.returnTo;
            int i = mode == 1 ? 26 : 22;
            widget2.setHandler(widgetCommandListener,i);
            this.mainScreen.rootForm.addChild(this.locationScreen);
            this.mainScreen.rootForm.setFocused(this.locationList);
        }
    }

    public final UnderlinedLabel getLocationScreen() {
        return this.locationScreen;
    }

    /**
     * True when bit 0 or bit 1 of the rank is set. For example, rank 2 gives true and rank 4 gives
     * false.
     */
    private static boolean hasWarning(int alertType) {
        return (alertType & 1) != 0 ? true : (alertType & 2) != 0;
    }

    /**
     * Rebuilds the list in place after the saved locations change, always in mode 0. In embedded
     * mode the old screen is taken out of the root form first, and its position and size are
     * reused so the new list takes the same spot. Passing false does nothing.
     */
    public final void restoreLocations(boolean update) {
        if (update) {
            String menuTitle = null;
            int x = -1;
            int y = -1;
            int w = -1;
            int h = -1;
            if (!this.changeMode) {
                this.mainScreen.rootForm.removeChild(this.locationScreen);
                menuTitle = "Manage Locations";
                x = this.locationScreen.getX();
                y = this.locationScreen.getY();
                w = this.locationScreen.getWidth2();
                h = this.locationScreen.getHeight2();
            }
            this.buildLocationList(menuTitle, x, y, w, h, this.returnListener, 0);
        }
    }

    public final Popup getManageForm() {
        return this.manageForm;
    }

    /**
     * Sends a request of type 4 for the named location. The name is also stored as fallbackName in
     * the saved data. override becomes the request's persistent flag.
     */
    public final void addLocation(String locationName, boolean override) {
        this.locations.fallbackName = locationName;
        ForecastRequest request = new ForecastRequest(4, this);
        // Flags the request sprintLbs when that feature is on and the name is found at index 0,
        // the slot shown as the mobile location.
        if(AppSettings.hasSprintLbs) {
             if (this.locations.indexOfLocation(locationName) == 0) {
                request.sprintLbs = true;
            }
        }
        request.hoidSpec = locationName;
        request.persistent = override;
        this.navigator.send(request);
    }

    /**
     * Returns false only when it refuses because this is the last location; onMenuAction then
     * stays on the picker. With the mobile location active the first entry does not count, so two
     * entries is the minimum. Deleting a location other than the current one sends request type 3
     * with the deleted index, the current index and the stored name, and reports to listener.
     */
    public final boolean deleteLocation(int locationIndex, WidgetCommandListener listener) {
        if (this.locations.locations.length == 1 || ((AppSettings.sprintLbsActive)&& this.locations.locations.length == 2)) {
            this.mainScreen.showPopup(this.mainScreen.showAlert(listener,
                    "Last Location", "You cannot delete your last location.", null));
            return false;
        }
        // Deleting the current location first switches to another one through addLocation. The
        // doomed name and listener are kept in selectedName and selectedListener. The switch
        // target skips the mobile slot. For example, with the mobile location active and the
        // current index at 1, the switch goes to index 2. Without it, and with the current index
        // at 3, the switch goes to index 0.
        if (locationIndex == this.locations.currentIndex) {
            int nextIndex = 0;
            if (this.locations.currentIndex == 0 || (AppSettings.sprintLbsActive && this.locations.currentIndex == 1)) {
                 nextIndex = AppSettings.sprintLbsActive? 2: 1;
            } else {
                nextIndex = AppSettings.sprintLbsActive? 1: 0;
            }
            this.selectedName = this.locations.getNameAt(locationIndex);
            this.selectedListener = listener;
            addLocation(this.locations.getNameAt(nextIndex), false);
            return true;
        } else {
            // fallbackName is set to the location still being shown, because the deleted one is
            // not current.
            this.locations.fallbackName = this.locations.getCurrentName();
            ForecastRequest request = new ForecastRequest(3, listener);
            request.deletedIndex = locationIndex;
            request.currentIndex = this.locations.currentIndex;
            request.hoidSpec = this.locations.locations[locationIndex].name;
            this.navigator.send(request);
            return true;
        }
    }

    /**
     * Builds the rename popup for the given location and records its index for onDone. An optional
     * hint line at the top pushes the rest down by its height plus 5 plus fontHeightMod. The field
     * accepts up to 30 characters, spaces, '-' and '.', with auto-capitals. Each edit is reported
     * to onFieldChanged.
     */
    private void showRenameForm(int locationIndex) {
        Widget nameLbl;
        Widget clickNotice = null;
        this.selectedIndex = locationIndex;
        int ypos = 5;
        if (AppSettings.textIntro) {
            clickNotice = new AlignedText("Press the OK button to enter text.", 5, 5,
                    this.labelFont.stringWidth("Press the OK button to enter text."),
                    this.labelFont, 0);
            ypos +=  5 + AppSettings.fontHeightMod + clickNotice.getHeight2();
        }


        nameLbl = UiHelper.createTextItem("New Name:", this.labelFont, 5, ypos, 0);
        this.nameField = new TextInput(30, this.inputFont, 2,
                5, ypos + nameLbl.getHeight2(), this.inputFont.stringWidth("a really long location"));
       if (AppSettings.keySwitch) {
                    ((Displayable)this.mainScreen).getWidth();
                    this.mainScreen.getHeight();
                }
        this.nameField.allowSpaces = true;
        this.nameField.setAllowedChars("-.");
        this.nameField.autoCapitalize = true;
        this.nameField.setChangeListener(this);
        // The button's x is set again once the panel width is known, because it has to be centered
        // on the final panel.
        this.renameDoneCommand = new Button(this.nameField.getWidth2() / 2, this.nameField.getY() + this.nameField.getHeight2() + 2, "Done");

        Panel menuPanel = new Panel(0, 0, new Widget[]{nameLbl, this.nameField, this.renameDoneCommand,
                    AppSettings.textIntro ? clickNotice : null}, 10, 0);

        if (menuPanel.getWidth2() > Popup.getPopupWidth(0)) {
            menuPanel.setWidth(Popup.getPopupWidth(0));
        }
        // The Done button is centered on the panel, and the field is stretched to the panel width
        // minus 7 pixels after the panel has been clamped to the popup width.
        this.renameDoneCommand.setX(menuPanel.getWidth2() / 2 - this.renameDoneCommand.getWidth2() / 2);
        this.renameDoneCommand.setListener(this);
        this.nameField.setWidth(menuPanel.getWidth2() - 7);
        this.form = new Popup(menuPanel, "Rename", 0);
        // Focus moves between the field and the Done button only; the labels and the hint cannot
        // take focus.
        Vector vector = new Vector();
        vector.addElement(this.nameField);
        vector.addElement(this.renameDoneCommand);
        this.form.setFocusOrder(vector);
        this.form.setHandler(this, 18);
        this.form.setFocused(this.nameField);
        this.mainScreen.showPopup(this.form);
        this.mainScreen.refresh();
    }

    /**
     * Builds the zipcode popup. The field sits to the right of the label and takes at most 5
     * characters, matching the length check in onDone. Like the rename form, the optional hint
     * pushes the row down, the Done button is centered, and handler code 18 routes commands to
     * onCommand.
     */
    private void showZipForm() {
        Widget zipLabel;
        int txtheight = 0;
        Widget clickNotice = null;
        int offset = 5;
        if (AppSettings.textIntro) {
            clickNotice = new AlignedText("Press the OK button to enter text.", 5, 5,
                    labelFont.stringWidth("Press the OK button to enter text."),
                    labelFont, 0);
            txtheight += 5 + AppSettings.fontHeightMod + clickNotice.getHeight2();
        }
        offset += txtheight;
        zipLabel = UiHelper.createTextItem("Zipcode: ", this.labelFont, 5, offset, 0);
        this.zipField = new TextInput(5, this.inputFont, 4,
                5 + zipLabel.getWidth2(), offset, -1);
        if(AppSettings.keySwitch) {
                    ((Displayable)this.mainScreen).getWidth();
                    this.mainScreen.getHeight();
                }
        
        this.zipField.setChangeListener(this);
        this.zipDoneCommand = new Button(this.zipField.getWidth2() / 2, this.zipField.getY() + this.zipField.getHeight2() + 2, "Done");

        Panel menuPanel = new Panel(0, 0, new Widget[]{zipLabel, this.zipField, this.zipDoneCommand,
                    AppSettings.textIntro ? clickNotice : null}, 10, 0);

        this.zipDoneCommand.setX(menuPanel.getWidth2() / 2 - this.zipDoneCommand.getWidth2() / 2);
        this.zipDoneCommand.setListener(this);
        this.form = new Popup(menuPanel, "New Location", 0);
        Vector vector = new Vector();
        vector.addElement(this.zipField);
        vector.addElement(this.zipDoneCommand);
        this.form.setFocusOrder(vector);
        this.form.setHandler(this, 18);
        this.form.setFocused(this.zipField);
        this.mainScreen.showPopup(this.form);
        this.mainScreen.refresh();
    }

    /**
     * Builds the city and state popup. Both fields start at 5 + width of "City:" + 5, so they line
     * up in one column. The "ST:" label is moved so its right edge matches the end of "City:". The
     * state field takes two characters, which onDone requires. Focus order runs city, state, Done.
     */
    private void showCityForm() {
        Widget cityLbl;
        int ypos = 5;
        Widget clickNotice = null;
     int labelwidth;
        if (AppSettings.textIntro) {
            clickNotice = new AlignedText("Press the OK button to enter text.", 5, 5,
                    labelFont.stringWidth("Press the OK button to enter text."), labelFont, 0);
            ypos += 5 + AppSettings.fontHeightMod + clickNotice.getHeight2();
        }
         labelwidth = this.labelFont.stringWidth("City:");
        cityLbl = new AlignedText("City:  ", 5, ypos, this.labelFont.stringWidth("City:  "), this.labelFont, 0);
        this.cityField = new TextInput(30, this.inputFont, 2,
                5 + labelwidth + 5, ypos, this.inputFont.stringWidth("a really long location"));
        if (AppSettings.keySwitch) {
                    ((Displayable)this.mainScreen).getWidth();
                    this.mainScreen.getHeight();
                }
        this.cityField.allowSpaces = true;
        this.cityField.setAllowedChars("-.");
        this.cityField.autoCapitalize = true;
        this.cityField.setChangeListener(this);
        ypos += this.cityField.getHeight2() + 2;
        Widget stateLbl = new AlignedText("ST:", 5, ypos, this.labelFont.stringWidth("ST:"), this.labelFont, 0);
        stateLbl.setX(5 + labelwidth - stateLbl.getWidth2());
        this.stateField = new TextInput(2, this.inputFont, 1,
                5 + labelwidth + 5, ypos, -1);
         if (AppSettings.keySwitch) {
                    ((Displayable)this.mainScreen).getWidth();
                    this.mainScreen.getHeight();
                }
        this.stateField.setChangeListener(this);
        this.cityDoneCommand = new Button(this.stateField.getWidth2() / 2, this.stateField.getY() + this.stateField.getHeight2() + 2, "Done");
        Panel menuPanel;
        menuPanel = new Panel(0, 0, new Widget[]{cityLbl, cityField, stateLbl, stateField, this.cityDoneCommand,
                    AppSettings.textIntro ? clickNotice : null}, 10, 0);
        if (menuPanel.getWidth2() > Popup.getPopupWidth(0)) {
            menuPanel.setWidth(Popup.getPopupWidth(0));
        }
        // The state label is nudged down by 2 pixels after the panel is built, so it lines up with
        // its field.
        stateLbl.setY(stateLbl.getY() + 2);
        this.cityDoneCommand.setX(menuPanel.getWidth2() / 2 - this.cityDoneCommand.getWidth2() / 2);
        this.cityDoneCommand.setListener(this);
        // The city field fills the panel width after subtracting the label width and a 7-pixel
        // margin.
        this.cityField.setWidth(menuPanel.getWidth2() - cityLbl.getWidth2() - 7);
        this.form = new Popup(menuPanel, "New Location", 0);
        Vector vector = new Vector();
        vector.addElement(this.cityField);
        vector.addElement(this.stateField);
        vector.addElement(this.cityDoneCommand);
        this.form.setFocusOrder(vector);
        this.form.setHandler(this, 18);
        this.form.setFocused(this.cityField);
        this.mainScreen.showPopup(this.form);
        this.mainScreen.refresh();
    }

    /**
     * Turns a list row into a location index by removing the "Add New..." row when it is present.
     * For example, with allowAdd set, row 3 maps to location 2; without it, rows map unchanged.
     */
    public final int adjustIndex(int locationIndex) {
        int adjustedIndex = locationIndex;
        int idx = 0;
        if (this.allowAdd) {
            idx++;
        }
        return adjustedIndex - idx;
    }

    /**
     * Labels for the four permission options; they stay null unless the constructor fills them
     * because AppSettings.hasSprintLbs is set.
     */
    private String commandLabels[] = new String[4];

    /**
     * Creates the instance on the first call only; later calls return it and ignore their
     * arguments.
     */
    public static LocationManager getInstance(MainCanvas mainScreen, Navigator navigator) {
        if (LocationManager.instance == null) {
            instance = new LocationManager(mainScreen, navigator);
        }
        return instance;
    }

    /**
     * Sends each list selection to its handler by checking which list fired: the location list,
     * the per-location picker, the add menu or the permission list. Lists that have been cleared
     * to null never match, because of the null checks before each comparison.
     */
    public final void onMenuAction(OptionList list) {
        String msg = "'Mobile Location' finds your current position now and each time you ";
        if (list == this.locationList) {
            // Row 0 opens the add menu, and the other rows are converted to location indexes.
            if (list.getSelected() == 0) {
                showAddMenu();
                return;
            }
            int adjustedIndex = instance.adjustIndex(list.getSelected());
            // The first time the mobile location is chosen, while hasRoute is false, an
            // explanation alert with handler code 21 is shown. Confirming it in onCommand sets
            // hasRoute and requests the location. Once hasRoute is true, the location is requested
            // at once.
            if (AppSettings.sprintLbsActive && (adjustedIndex == 0) && this.locations.hasRoute == false) {
                msg += "start this application. Re-selecting 'Mobile Location' also updates your current position. ";
                msg += "\n\nPress the middle button to continue.";
                 mainScreen.removeCommand(Commands.helpCommand);
                this.alert = mainScreen.showAlert(this,
                        "Mobile Location", msg, null);
                this.alert.setHandler(this, 21);
                return;
            }
            if (AppSettings.sprintLbsActive && (adjustedIndex == 0)) {
                this.navigator.getLocationManager().addLocation(this.locations.getNameAt(adjustedIndex), true);
            } else {
                mainScreen.removeCommand(Commands.helpCommand);
                String name = this.locations.locations[adjustedIndex].label;
                // Any other location opens the picker popup, titled with that location's label, so
                // the user can re-request, rename or delete it.
                this.pickerForm = UiHelper.createListMenu(this.pickerLabels, name, 0, this);
                this.pickerList = (OptionList) this.pickerForm.getContent();
                this.pickerForm.setHandler(instance, 0);
                this.mainScreen.showPopup(this.pickerForm);
                this.mainScreen.refresh();
               
            }
            return;
        }
        if (this.pickerList != null && list == this.pickerList) {
            // The picker acts on the location row still selected in locationList. Its own selected
            // row is mapped through pickerActions to an action code.
            int adjustedIndex = adjustIndex(this.locationList.getSelected());
            switch (this.pickerActions[list.getSelected()]) {
                case 0:
                    this.mainScreen.dismissMenu();
                    this.pickerList = null;
                    // Clears hasRoute when the mobile location is active and current (index 0) and
                    // the user picks any other location (adjusted index above 0).
                    if (!(this.locations.currentIndex != 0 || !AppSettings.sprintLbsActive || adjustedIndex <= 0)) {
                        this.locations.hasRoute = false;
                        this.locations.saveToStore();
                    }
                    addLocation(this.locations.getNameAt(adjustedIndex), true);
                    break;
                case 1:
                    if (deleteLocation(adjustedIndex, this)) {
                        return;
                    }
                    break;
                case 2:
                    showRenameForm(adjustedIndex);
                    break;
            }
            return;
        }
        // Add-menu rows map through addActions: 0 opens the zipcode form, 1 opens the city form,
        // and 2 closes the menu and sends the addCommand request through onDone.
        if (this.addList != null && list == this.addList) {
            switch (this.addActions[list.getSelected()]) {
                case 0:
                    showZipForm();
                    break;
                case 1:
                    showCityForm();
                    break;
                case 2:
                    this.mainScreen.dismissMenu();
                    onDone(this.addCommand);
                    break;
            }
        } else if (this.permissionList != null && list == this.permissionList) {
            
            // Row 0 marks the pending request optional and sends it. Row 1 saves useCache and
            // sends it unchanged. Row 2 depends on the request type: type 0 opens a
            // PhoneEntryForm, type 1 is sent with sprintLbs cleared, and any other type is
            // dropped. Row 3 shows help.
            switch (list.getSelected()) {
                case 0:
                    this.pendingRequest.optional = true;
                    this.mainScreen.dismissMenu();
                   
                    this.navigator.send(this.pendingRequest);
                    break;
                case 1:
                    this.locations.useCache = true;
                    this.locations.saveToStore();
                    this.mainScreen.dismissMenu();
                   
                    this.navigator.send(this.pendingRequest);
                    break;
                case 2:
                    if (this.pendingRequest.requestType == 0) {
                         this.mainScreen.dismissMenu();
                        new PhoneEntryForm(this.navigator, this.locations, this.mainScreen, true);
                    } else if (this.pendingRequest.requestType == 1) {
                        this.mainScreen.dismissMenu();
                        this.pendingRequest.sprintLbs = false;
                      
                        this.navigator.send(this.pendingRequest);
                    } else {
                         this.mainScreen.dismissMenu();
                    }
                    break;
                case 3:
                    String text = "With your permission, this application may obtain your handset location";
                    text += " when you use it. ";
                    // The exit soft key, and the blank placeholder when configured, are removed
                    // while the help alert with code 29 is up. onCommand adds them back when that
                    // alert closes with no location list open.
                    this.mainScreen.removeCommand(Commands.exitCommand);
                    if(AppSettings.exitPlaceholder)
                    this.mainScreen.removeCommand(Commands.blankCommand);
                    this.helpAlert = this.mainScreen.showAlert(this,
                            "Help", text, null);
                    this.helpAlert.setHandler(this, 29);
                break;
            }
        }     
    }

    /**
     * Refuses with an alert once the saved count reaches AppSettings.locLimit. For example, with a
     * limit of 10 and 10 saved locations, no add menu appears. Otherwise it shows the search-mode
     * menu, whose selections come back to onMenuAction.
     */
    public final void showAddMenu() {
        this.mainScreen.removeCommand(Commands.helpCommand);
        if (this.locations.locations.length >= AppSettings.locLimit) {
            this.mainScreen.showPopup(this.mainScreen.showAlert(this, "Location Limit",
                    new StringBuffer().append("You have reached your limit of ")
                    .append(AppSettings.locLimit).append(" locations. ").append("Please remove locations before adding more.").toString(), null));
            return;
        }
        this.addForm = UiHelper.createListMenu(this.addLabels, "Add New...", 0, this);

        this.addList = (OptionList) this.addForm.getContent();
        this.addForm.setHandler(instance, 0);
        this.mainScreen.showPopup(this.addForm);
        this.mainScreen.refresh();
    }

    /**
     * Closing any of these menus acts as if the back command had been pressed on the main screen.
     */
    public final void onMenuClosed(OptionList list) {
        this.mainScreen.commandAction(Commands.backCommand, this.mainScreen);
    }

    /**
     * Handles soft keys for every popup and list this manager opens. Help shows the management
     * help, or closes the popup in front if one is open. goCommand with handler code 21 confirms
     * the mobile-location explanation. A command from the embedded list, when the main screen is
     * the return target, opens the main menu. Every other case ends by closing the current menu
     * and repainting, and the help command is added back first unless one of the listed screens is
     * showing.
     */
    public final void onCommand(Command command, Widget displayable, int redrawCode) {
        if (command == Commands.helpCommand && this.mainScreen.getCurrentScreen() != this.helpAlert) {
            if (this.mainScreen.getCurrentScreen() instanceof Popup) {
                this.mainScreen.dismissMenu();
                this.mainScreen.refresh();
                return;
            }

            String text = 
                    "This list contains all of your current locations.  Select a location to switch to it, rename or delete it.\n\n";
            text += "Click the Add New... option to add a location to this list. You may add up to ";
            // The limit in the help text is read from AppSettings.locLimit, so it always matches
            // the check in showAddMenu.
            text += AppSettings.locLimit + " locations.  ";

         

            text += "\n\nA location with a \"!\" in front of it has a currently active ";
            text += "severe weather warning or watch.";            
          
            if (AppSettings.sprintLbsActive) {

            text += "\n\n'Mobile Location' finds your current position now and each time you start this application. Re-selecting 'Mobile Location' also updates your current position. ";
            
            }
            this.mainScreen.showPopup(this.mainScreen.showAlert(this, "Manage Locations",
                    text, null));
            return;
        } else if (command == Commands.goCommand && redrawCode == 21) {
            this.mainScreen.dismissMenu();
            // A permission alert replaces the location request when backNavigator is set and
            // Navigator.isEnabled() returns false. Otherwise hasRoute is saved as true and
            // location 0 is requested.
            if (this.mainScreen.backNavigator != null && !Navigator.isEnabled()) {
                this.mainScreen.showPopup(this.mainScreen.showAlert(this,
                        "LBS permissions", "You must grant permission in your phone's application settings to use this feature. ", null));
                return;
            } else {
                this.locations.hasRoute = true;
                this.locations.saveToStore();
                this.navigator.getLocationManager().addLocation(this.locations.getNameAt(0), true);
                return;
            }
        } else if (displayable == this.locationList && this.returnTo == this.mainScreen) {
         
            mainScreen.showMenu(this.mainScreen.mainMenu);
            return;
        } else if (this.mainScreen.getCurrentScreen() == this.helpAlert && this.manageForm == null && this.locationScreen == null) {
           
            if (AppSettings.exitPlaceholder) {
                this.mainScreen.addCommand(Commands.blankCommand);
            }
            this.mainScreen.addCommand(Commands.exitCommand);
            this.mainScreen.removeCommand(Commands.backCommand);
        }
        // Help is added back only when the current screen is none of the help alert, root form,
        // current form, navigator alert or manage popup, and the manage popup is not nested inside
        // it.
        if (!(this.mainScreen.getCurrentScreen() == this.helpAlert || this.mainScreen.getCurrentScreen() == this.mainScreen.rootForm
                || this.mainScreen.getCurrentScreen() == this.form || this.mainScreen.getCurrentScreen() == navigator.alert 
                || this.mainScreen.getCurrentScreen() == this.manageForm ||this.mainScreen.containsRecursive((Widget) this.manageForm))) {
            this.mainScreen.addCommand(Commands.helpCommand);
        }

        this.mainScreen.dismissMenu();
        this.mainScreen.refresh();
    }

    /**
     * Changes only the return target that close uses, leaving returnListener and the other fields
     * as they are.
     */
    public final void setListener(WidgetCommandListener forecastDetailForm) {
        this.returnTo = forecastDetailForm;
    }
}
