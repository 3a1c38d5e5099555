/*
 * Drives a weather "Notify Me" feature built from menus, popups and forms that are shown through
 * the host canvas. The constructor builds the main menu from action codes and any hurricane track
 * entries. Menu picks either send a ForecastRequest through the navigator or swap in a submenu:
 * the notify menu, the register-phone menu, the per-track hurricane menu, or a form of alert-type
 * checkboxes for one location. Each popup and menu gets a handler id through setHandler, and
 * onCommand routes back, go, next and help commands by those ids. Form state such as selectedIndex
 * and the checkboxes is set when a form is shown and read later in onDone.
 */
package phone;

import entities.AppSettings;
import entities.ForecastRequest;
import entities.MenuOption;
import entities.SaveData;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import ui.AlignedText;
import ui.Button;
import ui.CheckBox;
import ui.WidgetCommandListener;
import ui.OptionList;
import ui.Panel;
import ui.Popup;
import ui.TextInput;
import ui.UnderlinedLabel;
import ui.Widget;

import util.Commands;
import util.Settings;
import util.UiHelper;
import util.UiStrings;

public final class PhoneNotifyScreen implements WidgetCommandListener, ResultListener, FieldListener, ButtonListener
{
    /**
     * Canvas that owns rootForm and activeMenu and shows every menu, alert and pending screen for
     * this class.
     */
    private MainCanvas host;

    /**
     * Shared instance taken from LocationManager.getInstance; supplies the location list and the
     * index adjustment used when a location is picked.
     */
    private LocationManager locationManager;

    /**
     * Sends ForecastRequests and holds the map scale that the hurricane submenu changes and
     * restores.
     */
    private Navigator navigator;

    /**
     * The saved user settings.
     */
    private SaveData settings;

    /**
     * The currently active form.
     */
    private Popup currentForm;

    /**
     * The four alert checkboxes are rebuilt each time showLocationAlerts runs and are read only by
     * onDone. Each one mirrors one bit of the location's level: warnings 1, watches 2, advisory 4,
     * lightning 8.
     */
    private CheckBox warningsBox;

    private CheckBox watchesBox;

    private CheckBox advisoryBox;

    private CheckBox lightningBox;

    /**
     * Each Done button is compared by identity in onDone to tell which form submitted, so each one
     * must be the instance built by the form's most recent show call.
     */
    private Button alertsDoneButton;

    private Button phoneDoneButton;

    private TextInput phoneField;

    /**
     * The popup shown after the phone number is sent; back handling with id 11 compares against
     * its content to move the register menu to its "Confirm" item.
     */
    private Popup phoneSentDialog;

    private Popup registeredDialog;

    /**
     * Non-null while a help alert from onCommand is open; a second help command or a back on its
     * content closes it and resets it to null.
     */
    private Popup helpDialog;

    private TextInput confirmField;

    private Button confirmDoneButton;

    /**
     * Main-menu position i maps to actionCodes[i]. The code is used both as an index into
     * UiStrings.mainMenuItems for the label and as the switch value in onMenuAction. The
     * constructor may swap in a four-entry array.
     */
    public int[] actionCodes = { 12, 11, 13 };

    /**
     * Hurricane submenu position i maps to subMenuCodes[i], and onMenuAction switches on that
     * value to choose the request type.
     */
    private int[] subMenuCodes = { 1, 2, 3, 4 };

    /**
     * Labels of the main menu; sized to actionCodes first, then grown by the constructor when
     * hurricanes are enabled.
     */
    public String[] menuItems = new String[actionCodes.length];

    /**
     * The main menu.
     */
    public UnderlinedLabel mainMenu;

    public UnderlinedLabel notifyMenu;

    public UnderlinedLabel locationMenu;

    /**
     * Holds the navigator scale that was current when a track menu was opened, so back on that
     * menu (id 41) can restore it; it starts at 2.
     */
    int pendingId = 2;

    public UnderlinedLabel registerMenu;

    /**
     * Index into settings.locations of the location whose alert form is open; it is set by
     * showLocationAlerts and read by onDone.
     */
    private int selectedIndex = 0;

    public PhoneNotifyScreen(MainCanvas host, Navigator navigator)
    {
        this.host = host;
        this.navigator = navigator;
        this.locationManager = LocationManager.getInstance(host, navigator);
        this.settings = SaveData.getInstance();
        // The fourth code (14, the Notify Me entry) is added when the saved important flag or
        // forceNotifyMeOn is set. forceNotifyMeOff overrides both. menuItems is resized to match.
        if ((this.settings.important || AppSettings.forceNotifyMeOn) && !AppSettings.forceNotifyMeOff)
        {
            this.actionCodes = (new int[] { 12, 11, 13, 14 });
            this.menuItems = new String[this.actionCodes.length];
        }
        if (Settings.hurricanesEnabled)
        {
            int trackCount = 0;
            if (MenuOption.enabledOptions != null)
            {
                trackCount = MenuOption.enabledOptions.length;
            }
            int itemCount;
            // With no enabled tracks, one extra slot holds a plain "Hurricanes" entry. For
            // example, 3 action codes and 2 tracks give 5 items, while 3 codes and no tracks give
            // 4.
            if (trackCount > 0)
            {
                itemCount = (this.menuItems.length + trackCount);
            }
            else
            {
                itemCount = (this.menuItems.length + 1);
            }
            String[] items = new String[itemCount];
            int i = 0;
            // Copies the existing action slots first, so that the track or Hurricanes entries
            // always sit after index actionCodes.length - 1. onMenuAction relies on this to tell
            // them apart.
            while (i < this.menuItems.length)
            {
                items[i] = this.menuItems[i];
                i = (i + 1);
            }
            // Track entries are prefixed with a marker character that is stripped on selection
            int track = 0;
            while (track < trackCount)
            {
                // For a track labelled "Ana" the item becomes "@Track: Ana"; onMenuAction later
                // strips the '@' for the title and the "Track: " prefix for the saved track name.
                items[this.menuItems.length + track] = ("@Track: " + MenuOption.enabledOptions[track].label);
                track = (track + 1);
            }
            if (trackCount == 0)
            {
                items[this.menuItems.length] = "Hurricanes";
            }
            this.menuItems = items;
        }
        // The menu is created before the action labels are written at the start of menuItems. The
        // loop below fills those slots afterwards from UiStrings.mainMenuItems.
        this.mainMenu = host.createMenu(UiStrings.mainMenuItems[2], this.menuItems,
                this, false);
        int index = 0;
        while (index < this.actionCodes.length)
        {
            this.menuItems[index] = UiStrings.mainMenuItems[this.actionCodes[index]];
            index = (index + 1);
        }
    }

    /**
     * Builds the "Notify Me" phone-number form: an optional intro line, a label, the text field
     * and a Done button, stacked downward by accumulating y.
     */
    private void showPhoneScreen()
    {
        int y = 0;
        AlignedText introText = null;
        // The intro text pushes everything below it down by its height plus 5 and the font height
        // adjustment.
        if (AppSettings.textIntro)
        {
            introText = new AlignedText("Press the OK button to enter text.", 5, 0, AppSettings.medFont
                    .stringWidth("Press the OK button to enter text."), AppSettings.medFont, 0);
            y = (y + (introText.getHeight2() + 5 + AppSettings.fontHeightMod));
        }
        Font font = AppSettings.medFont;
        Widget label = UiHelper.createTextItem("Phone #:", font, 5, y, 0);
        int fieldY = (y + (label.getHeight2() + 2));
        this.phoneField = new TextInput(10, AppSettings.medFont, 4, 5, fieldY, -1);
        this.phoneField.setChangeListener(this);
        // The field starts with the platform name and is overwritten by the last saved code
        // whenever that code is non-empty.
        this.phoneField.setText(LightControl
                .getPlatformName());
        if (this.settings.lastCode.length() != 0)
        {
            this.phoneField.setText(this.settings.lastCode);
        }
        int buttonY = (fieldY + (this.phoneField.getHeight2() + 2));
        // The button's x is provisional; it can only be centred once the panel width is known,
        // which happens after the Panel is built below.
        this.phoneDoneButton = new Button((this.phoneField.getWidth2() / 2), buttonY, "Done");
        Widget[] widgets = new Widget[4];
        widgets[0] = label;
        widgets[1] = this.phoneField;
        widgets[2] = this.phoneDoneButton;
        // Slot 3 is filled only when the intro text exists; otherwise it stays null in the
        // four-slot array.
        if (AppSettings.textIntro)
        {
            widgets[3] = introText;
        }
        Panel panel = new Panel(0, 0, widgets, 10, 0);
        this.phoneDoneButton.setX(((panel.getWidth2() / 2) - (this.phoneDoneButton.getWidth2() / 2)));
        this.phoneDoneButton.setListener(this);
        this.currentForm = new Popup(panel, "Notify Me", 0);
        Vector focusOrder = new Vector();
        focusOrder.addElement(this.phoneField);
        focusOrder.addElement(this.phoneDoneButton);
        this.currentForm.setFocusOrder(focusOrder);
        // Handler id 10 makes a back command on this form just dismiss it and lay out the bars
        // again (see onCommand).
        this.currentForm.setHandler(this, 10);
        this.currentForm.setFocused(this.phoneField);
        this.host.setPendingScreen(this.currentForm);
        this.host.layoutBars();
    }

    /**
     * Builds the "Registration" form for the confirmation code with the same layout steps as
     * showPhoneScreen. The handler goes on the panel with id 0 instead of on the popup.
     */
    private void showConfirmScreen()
    {
        int y = 0;
        AlignedText introText = null;
        if (AppSettings.textIntro)
        {
            introText = new AlignedText("Press the OK button to enter text.", 5, 0, AppSettings.medFont
                    .stringWidth("Press the OK button to enter text."), AppSettings.medFont, 0);
            y = (y + (introText.getHeight2() + 5 + AppSettings.fontHeightMod));
        }
        Font font = AppSettings.medFont;
        Widget label = UiHelper.createTextItem("Confirm Number:", font, 5, y, 0);
        int fieldY = (y + (label.getHeight2() + 2));
        this.confirmField = new TextInput(7, AppSettings.medFont, 4, 5, fieldY, -1);
        this.confirmField.setChangeListener(this);
        int buttonY = (fieldY + (this.confirmField.getHeight2() + 2));
        this.confirmDoneButton = new Button((this.confirmField.getWidth2() / 2), buttonY, "Done");
        Widget[] widgets = new Widget[4];
        widgets[0] = label;
        widgets[1] = this.confirmField;
        widgets[2] = this.confirmDoneButton;
        if (AppSettings.textIntro)
        {
            widgets[3] = introText;
        }
        Panel panel = new Panel(0, 0, widgets, 10, 0);
        panel.setHandler(this, 0);
        // Centres the Done button: panel width / 2 minus button width / 2. For example, a 120-wide
        // panel and a 40-wide button give x = 40.
        this.confirmDoneButton.setX(((panel.getWidth2() / 2) - (this.confirmDoneButton.getWidth2() / 2)));
        this.confirmDoneButton.setListener(this);
        this.currentForm = new Popup(panel, "Registration", 0);
        Vector focusOrder = new Vector();
        focusOrder.addElement(this.confirmField);
        focusOrder.addElement(this.confirmDoneButton);
        this.currentForm.setFocusOrder(focusOrder);
        this.currentForm.setFocused(this.confirmField);
        this.host.setPendingScreen(this.currentForm);
        this.host.layoutBars();
    }

    /**
     * A change in either text field is treated as a Done press, so editing the phone or confirm
     * field runs the same validation and send path as the button.
     */
    public final void onFieldChanged(TextInput field)
    {
        if (field == this.phoneField)
        {
            this.onDone(this.phoneDoneButton);
        }
        if (field == this.confirmField)
        {
            this.onDone(this.confirmDoneButton);
        }
    }

    /**
     * Builds the alert-type form for settings.locations[index] and records the index for onDone.
     * Each checkbox starts checked when its bit is set in the location's level.
     */
    private void showLocationAlerts(int index)
    {
        this.selectedIndex = index;
        Font font = AppSettings.smallFont;
        // Every checkbox is placed at the same x, past the width of "Lightning: " plus margins, so
        // the boxes line up in one column.
        int labelWidth = font.stringWidth("Lightning: ");
        String title = this.settings.locations[index].label;
        // When LBS is active, slot 0 is the mobile location and gets a fixed title instead of its
        // stored label.
        if (AppSettings.sprintLbsActive && (index == 0))
        {
            title = "Mobile Location";
        }
        AlignedText heading = UiHelper.createTextItem("Select alert types: ", font, 5, 2, 0);
        int y = (2 + heading.getHeight2());
        AlignedText warningsLabel = UiHelper.createTextItem("Warnings: ", font, 5, y, 0);
        this.warningsBox = new CheckBox(((5 + labelWidth) + 5), y);
        if ((this.settings.locations[index].level & 1) != 0)
        {
            this.warningsBox.setChecked(true);
        }
        y = (y + warningsLabel.getHeight2());
        AlignedText watchesLabel = UiHelper.createTextItem("Watches: ", font, 5, y, 0);
        this.watchesBox = new CheckBox(((5 + labelWidth) + 5), y);
        if ((this.settings.locations[index].level & 2) != 0)
        {
            this.watchesBox.setChecked(true);
        }
        y = (y + watchesLabel.getHeight2());
        AlignedText advisoryLabel = UiHelper.createTextItem("Advisory: ", font, 5, y, 0);
        this.advisoryBox = new CheckBox(((5 + labelWidth) + 5), y);
        if ((this.settings.locations[index].level & 4) != 0)
        {
            this.advisoryBox.setChecked(true);
        }
        y = (y + advisoryLabel.getHeight2());
        AlignedText lightningLabel = UiHelper.createTextItem("Lightning: ", font, 5, y, 0);
        this.lightningBox = new CheckBox(((5 + labelWidth) + 5), y);
        if ((this.settings.locations[index].level & 8) != 0)
        {
            this.lightningBox.setChecked(true);
        }
        // The Done button goes one font line below the last row, not one label height, which
        // leaves a small gap.
        y = (y + (font.getHeight() + AppSettings.fontHeightMod + 1));
        this.alertsDoneButton = new Button(5, y, "Done");
        this.alertsDoneButton.setListener(this);
        Widget[] widgets = new Widget[10];
        widgets[0] = warningsLabel;
        widgets[1] = this.warningsBox;
        widgets[2] = watchesLabel;
        widgets[3] = this.watchesBox;
        widgets[4] = advisoryLabel;
        widgets[5] = this.advisoryBox;
        widgets[6] = lightningLabel;
        widgets[7] = this.lightningBox;
        widgets[8] = this.alertsDoneButton;
        widgets[9] = heading;
        // The heading is last in the widget array, but its y of 2 still places it at the top;
        // array order is not display order.
        Panel panel = new Panel(0, 0, widgets, 6, 0);
        panel.setHandler(this, 0);
        this.alertsDoneButton.setX(((panel.getWidth2() / 2) - (this.alertsDoneButton.getWidth2() / 2)));
        // layoutIn runs after the Panel is built so each box can be positioned against its label.
        this.warningsBox.layoutIn(warningsLabel);
        this.watchesBox.layoutIn(watchesLabel);
        this.advisoryBox.layoutIn(advisoryLabel);
        this.lightningBox.layoutIn(lightningLabel);
        this.currentForm = new Popup(panel, title, 0);
        this.currentForm.setFocused(this.warningsBox);
        Vector focusOrder = new Vector();
        focusOrder.addElement(this.warningsBox);
        focusOrder.addElement(this.watchesBox);
        focusOrder.addElement(this.advisoryBox);
        focusOrder.addElement(this.lightningBox);
        focusOrder.addElement(this.alertsDoneButton);
        this.currentForm.setFocusOrder(focusOrder);
        // Adds the help command while this form is shown; onCommand answers it with the location
        // help text.
        this.host.addCommand(Commands.helpCommand);
        this.host.setPendingScreen(this.currentForm);
        this.host.layoutBars();
    }

    /**
     * Handles the Done button of whichever form is open; each branch checks identity against that
     * form's button.
     */
    public final void onDone(Button button)
    {
        if (button == this.alertsDoneButton)
        {
            ForecastRequest request = new ForecastRequest(18, this);
            // Alert flags: 1 warnings, 2 watches, 4 advisory, 8 lightning
            int flags = 0;
            if (this.warningsBox.isChecked())
            {
                // flags is still 0 here, so this simply sets it to 1.
                flags = 0 | 1;
            }
            if (this.watchesBox.isChecked())
            {
                flags |= 2;
            }
            if (this.advisoryBox.isChecked())
            {
                flags |= 4;
            }
            if (this.lightningBox.isChecked())
            {
                flags |= 8;
            }
            request.alertFlags = flags;
            request.hoidSpec = this.settings.getNameAt(this.selectedIndex);
            // If the chosen bits equal the saved level, nothing changed. The form is left through
            // a back command and no request is sent.
            if (flags == this.settings.locations[this.selectedIndex].level)
            {
                this.host.commandAction(Commands.backCommand, this.host);
            }
            else
            {
                this.navigator.send(request);
            }
        }
        if (button == this.phoneDoneButton)
        {
            // The number is rejected when it is empty, starts with '1', or is not exactly 10
            // characters. The empty test comes first so charAt(0) is never reached on an empty
            // string. For example, "15551234567" fails and "5551234567" is sent.
            if (("".equals(this.phoneField.getText()) || (this.phoneField.getText().charAt(0) == '1')) ||
                    (this.phoneField.getText().length() != 10))
            {
                this.host.showAlert(this, "Problem",
                        "Please enter the ten digit phone number of this phone with the area code first and without the leading 1.", null);
            }
            else
            {
                // The phone number travels in the request's email field with request type 19.
                ForecastRequest request = new ForecastRequest(19, this);
                request.email = this.phoneField.getText();
                this.navigator.send(request);
            }
        }
        if (button == this.confirmDoneButton)
        {
            // The only check on the confirmation code is that it is not empty; any non-empty text
            // is sent as confirmCode with type 19.
            if (this.confirmField.getText().length() == 0)
            {
                this.host
                        .showAlert(this, "Problem", "Please enter your confirmation code exactly as it appears in your text message.", null);
            }
            else
            {
                ForecastRequest request = new ForecastRequest(19, this);
                request.confirmCode = this.confirmField.getText();
                this.navigator.send(request);
            }
        }
    }

    /**
     * Builds the "Review Settings" text. Bit 1 of settings.flags gives the enabled line; then each
     * location with a non-zero level is listed with one line per set bit.
     */
    private String buildSettingsText()
    {
        boolean first = true;
        StringBuffer buffer = new StringBuffer();
        // Used as a flag: it becomes 1 once any location has a non-zero level, and it picks the
        // fallback text at the end.
        int anySet = 0;
        if ((this.settings.flags & 1) == 0)
        {
            buffer.append("Notifications are currently disabled.\n\n");
        }
        else
        {
            buffer.append("Notifications are currently enabled.\n\n");
        }
        int i = 0;
        while (i < this.settings.locations.length)
        {
            int flags = this.settings.locations[i].level;
            if (flags != 0)
            {
                anySet = 1;
                // The header line is written only before the first listed location.
                if (first)
                {
                    buffer.append("The following locations are set to receive notifications. \n\n");
                    first = false;
                }
                if (AppSettings.sprintLbsActive && (i == 0))
                {
                    buffer.append("Mobile Location:\n");
                }
                else
                {
                    buffer.append(this.settings.locations[i].label + ":\n");
                }
                // For example, a level of 5 lists "- Warnings" and "- Advisory" and skips watches
                // and lightning.
                if ((flags & 1) != 0)
                {
                    buffer.append("- Warnings\n");
                }
                if ((flags & 2) != 0)
                {
                    buffer.append("- Watches\n");
                }
                if ((flags & 4) != 0)
                {
                    buffer.append("- Advisory\n");
                }
                if ((flags & 8) != 0)
                {
                    buffer.append("- Lightning\n");
                }
                buffer.append("\n");
            }
            i++;
        }
        if (anySet == 0)
        {
            buffer
                    .append("None of your locations are set to receive notifications. Select the \"Notify Me For...\" option to set up your locations.");
        }
        return buffer.toString();
    }

    /**
     * Swaps the location-management screen for the "Notify Me For..." location list dialog.
     */
    public final void showAlertSet()
    {
        this.host.dismissMenu();
        this.host.rootForm.removeChild(this.locationManager.getLocationScreen());
        this.host.showListDialog("Notify Me For...", this, this, false, 1);
        this.host.refreshMenus();
        this.host.repaint();
    }

    /**
     * Handler id 11 routes the back command from this alert to the branch that moves the register
     * menu selection to "Confirm".
     */
    public final void showEmailConfirm()
    {
        this.phoneSentDialog = this.host
                .showAlert(
                        this,
                        "Notify Me",
                        "Your phone number has been sent. You will soon receive a text message with a confirmation code. Enter that code into the \"Confirm\" screen to confirm your registration.",
                        null);
        this.phoneSentDialog.setHandler(this, 11);
    }

    /**
     * The alert and the host both get the next command; a next command (or id 12) reaches the tail
     * of onCommand, which finishes registration.
     */
    public final void showConfirmCode()
    {
        this.registeredDialog = this.host
                .showAlert(
                        this,
                        "Notify Me",
                        "You have successfully registered your phone to receive notifications. Press \"Next\" to select the alert types for your locations!",
                        Commands.nextCommand);
        this.registeredDialog.setHandler(this, 12);
        this.host.addCommand(Commands.nextCommand);
    }

    /**
     * Records that a profile exists, saves it, and replaces the main menu with a freshly built
     * notify menu whose handler id 25 leads back to the main menu.
     */
    public final void showNotifyMe()
    {
        this.host.rootForm.removeChild(this.host.activeMenu);
        this.settings.hasProfile = true;
        this.settings.saveToStore();
        this.notifyMenu = this.host.createMenu(UiStrings.mainMenuItems[14], this.notifyMenuItems(), this, false);
        this.notifyMenu.setHandler(this, 25);
        this.host.rootForm.removeChild(this.mainMenu);
        this.host.rootForm.addChild(this.notifyMenu);
        this.host.activeMenu = this.notifyMenu;
        this.host.refresh();
        this.host.layoutBars();
    }

    /**
     * The register menu is built once and reused; only its handler, focus and active-menu status
     * are reset on each call.
     */
    private void showRegisterMenu()
    {
        if (this.registerMenu == null)
        {
            String[] items = new String[3];
            items[0] = "Set Phone #";
            items[1] = "Confirm";
            items[2] = "Help";
            this.registerMenu = this.host.createMenu("Register Phone", items, this, false);
        }
        // Handler id 24 makes back from this menu return to the main menu.
        this.registerMenu.setHandler(this, 24);
        this.host.rootForm.addChild(this.registerMenu);
        this.host.rootForm.setFocused(this.registerMenu.getContent());
        this.host.activeMenu = this.registerMenu;
        this.host.refreshMenus();
        this.host.layoutBars();
    }

    /**
     * Rebuilds each menu that exists so its labels are current. When the old menu was the host's
     * active menu, it is removed from rootForm and the new one becomes active.
     */
    public final void refreshMenus()
    {
        if (this.mainMenu != null)
        {
            UnderlinedLabel menu = this.host.createMenu(UiStrings.mainMenuItems[2],
                    this.menuItems, this, false);
            if (this.mainMenu == this.host.activeMenu)
            {
                this.host.rootForm.removeChild(this.mainMenu);
                this.host.activeMenu = menu;
            }
            this.mainMenu = menu;
        }
        if (this.notifyMenu != null)
        {
            UnderlinedLabel menu = this.host.createMenu(UiStrings.mainMenuItems[14],
                    this.notifyMenuItems(), this, false);
            menu.setHandler(this, 25);
            if (this.notifyMenu == this.host.activeMenu)
            {
                this.host.rootForm.removeChild(this.notifyMenu);
                this.host.activeMenu = menu;
            }
            this.notifyMenu = menu;
        }
        if (this.locationMenu != null)
        {
            // The track menu keeps its current title and gets handler 41 again, so back still
            // restores the saved scale.
            UnderlinedLabel menu = this.host.createMenu(this.locationMenu.getText(), UiStrings.hurricaneMenuItems, this, false);
            menu.setHandler(this, 41);
            if (this.locationMenu == this.host.activeMenu)
            {
                this.host.rootForm.removeChild(this.locationMenu);
                this.host.activeMenu = menu;
            }
            this.locationMenu = menu;
        }
    }

    /**
     * Closing any menu acts as a back command sent to the host.
     */
    public final void onMenuClosed(OptionList list)
    {
        this.host.commandAction(Commands.backCommand, this.host);
    }

    /**
     * Dispatches a menu pick by which list it came from: the track submenu, the main menu, the
     * notify menu, the register menu, or otherwise the location list.
     */
    public final void onMenuAction(OptionList list)
    {
        if ((this.locationMenu != null) && (list == this.locationMenu.getContent()))
        {
            // Track requests are sent only when enabled tracks exist; otherwise a "no active
            // hurricanes" dialog is shown instead.
            if (MenuOption.enabledOptions != null && MenuOption.enabledOptions.length > 0)
            {
                ForecastRequest request;
                switch (this.subMenuCodes[list.getSelectedIndex()])
                {
                    case 1:
                        request = new ForecastRequest(27, this);
                        break;
                    case 2:
                        request = new ForecastRequest(13, this);
                        // Options 2 and 3 also set the navigator scale (2 and 1) before sending;
                        // options 1 and 4 leave it as it is.
                        this.navigator.setScale(2);
                        break;
                    case 3:
                        request = new ForecastRequest(15, this);
                        this.navigator.setScale(1);
                        break;
                    case 4:
                        request = new ForecastRequest(28, this);
                        break;
                    default:
                        return;
                }
                this.navigator.send(request);
                return;
            }
            else
            {
                Popup dialog = UiHelper.createTextDialog("Hurricanes", "There are currently no active hurricanes in range.");
                this.host.setPendingScreen(dialog);
                this.host.repaint();
                dialog.setHandler(this, 0);
                return;
            }
        }
        else
        {
            if (list == this.mainMenu.getContent())
            {
                // Positions past the last action code are the track or "Hurricanes" entries
                // appended in the constructor.
                if (list.getSelectedIndex() > (this.actionCodes.length - 1))
                {
                    if (MenuOption.enabledOptions != null && MenuOption.enabledOptions.length > 0)
                    {
                        // Saves the current scale so back from this track menu (id 41) can restore
                        // it.
                        this.pendingId = this.navigator.getScale();
                        // Drop the leading marker character of the track entry
                        String title = list.getSelectedItem().substring(1, list.getSelectedItem()
                                .length());
                        this.locationMenu = this.host.createMenu(title, UiStrings.hurricaneMenuItems, this, false);
                        this.locationMenu.setHandler(this, 41);
                        this.host.rootForm.removeChild(this.mainMenu);
                        this.host.rootForm.addChild(this.locationMenu);
                        this.host.activeMenu = this.locationMenu;
                        this.host.refresh();
                        this.host.layoutBars();
                        // Cuts "Track: " from the title, so "Track: Ana" saves the track name
                        // "Ana".
                        this.settings.setTrackName(title.substring("Track: ".length(), title.length()));
                    }
                    else
                    {
                        String title = "Hurricanes";
                        this.locationMenu = this.host.createMenu(title, UiStrings.hurricaneMenuItems, this, false);
                        this.locationMenu.setHandler(this, 41);
                        this.host.rootForm.removeChild(this.mainMenu);
                        this.host.rootForm.addChild(this.locationMenu);
                        this.host.activeMenu = this.locationMenu;
                        this.host.refresh();
                        this.host.layoutBars();
                        this.settings.setTrackName(title);
                    }
                    // Track mode is set for both the named-track and the plain "Hurricanes" case;
                    // back with id 41, 24 or 25 clears it.
                    this.settings.setTrackMode(true);
                    return;
                }
                else
                {
                    switch (this.actionCodes[list.getSelectedIndex()])
                    {
                        case 11:
                            ForecastRequest lightningRequest = new ForecastRequest(14, this);
                            this.navigator.send(lightningRequest);
                            break;
                        case 12:
                            ForecastRequest stormWatchRequest = new ForecastRequest(15, this);
                            this.navigator.send(stormWatchRequest);
                            break;
                        case 13:
                            ForecastRequest alertTextRequest = new ForecastRequest(16, this);
                            this.navigator.send(alertTextRequest);
                            break;
                        case 14:
                            String intro = "Notify Me will allow you to receive text messages when the National Weather Service issues severe weather notices for any of your locations.  You can specify any combination of warnings, watches, and advisories. We can also notify you when lightning strikes close to your area. \n\n";
                            // The four branches are tried in order. A first-time user with simple
                            // registration outside demo mode gets the charges notice. Demo mode
                            // gets a Buy offer. A user who is neither urgent nor skipping
                            // registration gets the registration steps. Everyone else goes
                            // straight to the notify menu.
                            if (!this.settings.hasProfile && (AppSettings.notifyMeSimpleReg && !AppSettings.demoMode))
                            {
                                String message = intro + "Please note that normal text messaging charges may apply for each alert that is sent to your phone. Press the middle button to continue and select \"Notify Me For...\" to assign the types of messages you wish to receive for your locations.";
                                this.host.setPendingScreen(this.host.showAlert(this, "Notify Me", message, null));
                                // Each intro alert gets handler id 13, so its go command is
                                // handled by the registration-start branch of onCommand.
                                this.host.getPendingScreen().setHandler(this, 13);
                                return;
                            }
                            else if (AppSettings.demoMode)
                            {
                                String message = intro + "This feature is only available in the full version. To purchase the full version press \'Buy\'.";
                                Command buy = Commands.buyCommand;
                                this.host.setPendingScreen(this.host.showAlert(this, "Notify Me", message, buy));
                                this.host.getPendingScreen().setHandler(this, 13);
                                return;
                            }
                            else if (!(this.settings.urgent || AppSettings.notifyMeSkipReg))
                            {
                                String message = intro + "Enter your phone number in the \"Enter Phone #\" section. "
                                        + "You will then receive a text message containing a confirmation code. "
                                        + "Enter this code into the \"Confirm\" screen.\n\n"
                                        + "When the code is accepted you can choose the "
                                        + "notification types that you would like to have "
                                        + "sent to you.\n\n Press the middle button to continue";
                                this.host.setPendingScreen(this.host.showAlert(this, "Notify Me", message, null));
                                this.host.getPendingScreen().setHandler(this, 13);
                                return;
                            }
                            else
                            {
                                this.notifyMenu = this.host.createMenu(
                                        UiStrings.mainMenuItems[14], this
                                                .notifyMenuItems(), this, false);
                                this.notifyMenu.setHandler(this, 25);
                                this.host.rootForm.removeChild(this.mainMenu);
                                this.host.rootForm.addChild(this.notifyMenu);
                                this.host.activeMenu = this.notifyMenu;
                                this.host.refresh();
                                this.host.layoutBars();
                                return;
                            }
                        default:
                            break;
                    }
                }
            }
            else
            {
                if ((this.notifyMenu != null) && (list == this.notifyMenu.getContent()))
                {
                    // Notify menu positions are fixed: 0 locations, 1 review settings, 2 enable or
                    // disable, 3 snooze, 4 help.
                    switch (list.getSelectedIndex())
                    {
                        case 0:
                            this.host.rootForm.removeChild(this.notifyMenu);
                            this.host.showListDialog("Notify Me For...", this, this, false, 1);
                            this.host.addCommand(Commands.helpCommand);
                            // Handler id 26 on the location list makes back return to the notify
                            // menu and makes help show the location list help.
                            this.locationManager.locationList.setHandler(this, 26);
                            this.host.refreshMenus();
                            this.host.repaint();
                            return;
                        case 1:
                            this.host.showAlert(this, "Settings:", this.buildSettingsText(), null);
                            return;
                        case 2:
                            // The enable/disable toggle sends type 19 with no phone or code set.
                            ForecastRequest toggleRequest = new ForecastRequest(19, this);
                            this.navigator.send(toggleRequest);
                            return;
                        case 3:
                            // Snooze is sent only while bit 1 of settings.flags (enabled) is set;
                            // otherwise an explanatory alert is shown.
                            if ((this.settings.flags & 1) != 0)
                            {
                                ForecastRequest snoozeRequest = new ForecastRequest(20, this);
                                this.navigator.send(snoozeRequest);
                                return;
                            }
                            else
                            {
                                this.host
                                        .showAlert(this, "Notifications", "You must enable notifications before snoozing.", null);
                                return;
                            }
                        case 4:
                            String helpText = "This menu allows you to manage your notifications. "
                                    + "Use the \"Notify Me For...\" option to assign the type "
                                    + "of messages you wish to receive for your locations. "
                                    + "The \"Review Settings\" option will show an overview "
                                    + "of all your settings.\n\n "
                                    + " To permanently enable or disable notifications "
                                    + "select the \"Enable/Disable Notify\" option. If you "
                                    + "do not wish to be disturbed for a period of time "
                                    + "you may select the snooze option. This will stop "
                                    + "any messages from being sent to you for the "
                                    + "snooze period. ";
                            this.host.showAlert(this, "Help", helpText, null);
                            return;
                        default:
                            return;
                    }
                }
                else
                {
                    if ((this.registerMenu != null) && (list == this.registerMenu.getContent()))
                    {
                        if (list.getSelectedIndex() == 0)
                        {
                            this.showPhoneScreen();
                        }
                        else if (list.getSelectedIndex() == 1)
                        {
                            this.showConfirmScreen();
                        }
                        else
                        {
                            this.host
                                    .showAlert(
                                            this,
                                            "Registration Help",
                                            "To register your phone to receive notifications you need to enter your phone number in the \"Enter Phone #\" section.\n\nYou will then receive a text message containing a confirmation code. Enter this code into the \"Confirm\" screen. When the code is accepted you can choose the kind of notifications you are interested in.",
                                            null);
                        }
                    }
                    else
                    {
                        // Any list not matched above is treated as the location list; the selected
                        // position is mapped through adjustIndex before the alert form opens.
                        this.showLocationAlerts(this.locationManager.adjustIndex(list.getSelected()));
                    }
                }
            }
            return;
        }
    }

    /**
     * Sets the third label of the shared static UiStrings.notifyMenuItems to match bit 1 of
     * settings.flags and returns that same array. Exactly one of the two tests holds, so the label
     * is always rewritten.
     */
    private String[] notifyMenuItems()
    {
        if ((this.settings.flags & 1) != 0)
        {
            UiStrings.notifyMenuItems[2] = "Disable Notify";
        }
        if ((this.settings.flags & 1) == 0)
        {
            UiStrings.notifyMenuItems[2] = "Enable Notify";
        }
        return UiStrings.notifyMenuItems;
    }

    /**
     * Called after a toggle response: refreshes the notify list labels and shows the message
     * stored in settings. It needs notifyMenu to exist.
     */
    public final void showAlertConfig()
    {
        OptionList list = ((OptionList) this.notifyMenu.getContent());
        list.setItems(this.notifyMenuItems());
        list.markDirty();
        this.host.showAlert(this, "Notifications:", this.settings.message, null);
    }

    /**
     * Same refresh as showAlertConfig, shown under a "Snooze:" title for snooze responses.
     */
    public final void showSnoozeStatus()
    {
        OptionList list = ((OptionList) this.notifyMenu.getContent());
        list.setItems(this.notifyMenuItems());
        list.markDirty();
        this.host.showAlert(this, "Snooze:", this.settings.message, null);
    }

    /**
     * Routes commands by command and handler id, and the order of the checks matters. Buy, go,
     * help and next are handled first. The back cases follow, with earlier id tests taking
     * precedence over the generic parent and root-form tests.
     */
    public final void onCommand(Command command, Widget widget, int id)
    {
        if (command == Commands.buyCommand)
        {
            this.navigator.screen.reload(false);
            return;
        }
        // A go command from an intro alert (id 13) starts registration. Simple registration sends
        // type 19 at once. Outside demo mode the register menu opens instead. A demo-mode go falls
        // through to the final layout.
        if ((command == Commands.goCommand) && (id == 13))
        {
            this.host.dismissMenu();
            this.host.removeCommand(Commands.buyCommand);
            this.host.setPendingScreen(null);
            if (AppSettings.notifyMeSimpleReg)
            {
                ForecastRequest request = new ForecastRequest(19, this);
                this.navigator.send(request);
            }
            else if (!AppSettings.demoMode)
            {
                this.host.rootForm.removeChild(this.host.activeMenu);
                this.showRegisterMenu();
                return;
            }
        }
        else
        {
            // Any other go command is replayed as a back command with the same widget and id.
            if (command == Commands.goCommand)
            {
                this.onCommand(Commands.backCommand, widget, id);
                return;
            }
        }
        if ((command == Commands.helpCommand) && (id == 26))
        {
            String helpText = "Select a location to configure alert types. Locations marked with an \'X\' have been set to receive Notifications. ";
            if (AppSettings.sprintLbsActive)
            {
                helpText = helpText
                        + "\n Press the \'Mobile Location\' item to configure alerts for your last known location. Note that this location is updated when you select \'Mobile Location\' in the manage locations screen.";
            }
            this.helpDialog = this.host.showAlert(this, "Notify Help", helpText, null);
            return;
        }
        // Help outside the navigator's alert toggles the location help: a second help closes the
        // open dialog instead of stacking another.
        if ((widget.getParent() != this.navigator.alert) && (command == Commands.helpCommand))
        {
            if (this.helpDialog != null)
            {
                this.host.dismissMenu();
                this.helpDialog = null;
                this.host.layoutBars();
                return;
            }
            this.helpDialog = this.host
                    .showAlert(
                            this,
                            "Notify Help",
                            "You may specify any combination of notifications for this location. Your settings will be saved on the server. You may review your settings for all locations using the \"Review Settings\" option in the \"Notify Me\" menu.",
                            null);
            return;
        }
        // Everything except the next command, or a widget with id 12, is handled in this block;
        // those two reach the registration finish at the end.
        if ((command != Commands.nextCommand) && (id != 12))
        {
            if (command == Commands.backCommand)
            {
                if (id == 41)
                {
                    this.host.showMenu(this.mainMenu);
                    SaveData.getInstance().setTrackMode(false);
                    this.navigator.setScale(this.pendingId);
                    return;
                }
                if ((id == 24) || (id == 25))
                {
                    this.host.showMenu(this.mainMenu);
                    SaveData.getInstance().setTrackMode(false);
                    return;
                }
                // Checked before ids 22 and 26, so a back that closes the help dialog over the
                // location list does not also leave the list.
                if ((this.helpDialog != null) && (widget == this.helpDialog.getContent()))
                {
                    this.host.dismissMenu();
                    this.helpDialog = null;
                    this.host.layoutBars();
                    return;
                }
                if ((id == 22) || (id == 26))
                {
                    this.host.showMenu(this.notifyMenu);
                    return;
                }
                if (id == 11)
                {
                    this.host.dismissMenu();
                    // After the "number sent" alert, the register menu selection moves to index 1,
                    // "Confirm", ready for the next step.
                    if ((this.phoneSentDialog != null) && (widget == this.phoneSentDialog.getContent()))
                    {
                        this.host.dismissMenu();
                        ((OptionList) this.registerMenu.getContent()).setSelectedIndex(1);
                    }
                    this.host.layoutBars();
                    return;
                }
                if (id == 10)
                {
                    this.host.dismissMenu();
                    this.host.layoutBars();
                    return;
                }
                if ((id == 13) && AppSettings.demoMode)
                {
                    this.host.removeCommand(Commands.buyCommand);
                    this.host.dismissMenu();
                    this.host.layoutBars();
                    return;
                }
                // Generic fallbacks: a widget inside a parent is just dismissed, and the navigator
                // screen's root form returns to the notify menu.
                if (widget.hasParent())
                {
                    this.host.dismissMenu();
                    this.host.layoutBars();
                    return;
                }
                if (widget == this.navigator.screen.rootForm)
                {
                    this.host.showMenu(this.notifyMenu);
                    return;
                }
            }
            this.host.layoutBars();
            return;
        }
        // Finishes registration: clears the next command, saves that a profile exists, then opens
        // a new "Notifications" notify menu with its first item selected and the location list on
        // top.
        this.host.removeCommand(Commands.nextCommand);
        this.settings.hasProfile = true;
        this.settings.saveToStore();
        // Two dismissals in a row; each call closes one shown screen.
        this.host.dismissMenu();
        this.host.dismissMenu();
        UnderlinedLabel menu = this.host.createMenu("Notifications", this.notifyMenuItems(), this, false);
        this.notifyMenu = menu;
        menu.setHandler(this, 25);
        ((OptionList) menu.getContent()).setSelectedIndex(0);
        this.host.rootForm.removeChild(this.host.activeMenu);
        this.host.showListDialog("Notify me for...", this, this, false, 1);
        this.host.addCommand(Commands.helpCommand);
        // The location list gets handler 26 here too, so back returns to the notify menu and help
        // shows the list help.
        this.locationManager.locationList.setHandler(this, 26);
        this.host.refreshMenus();
        this.host.layoutBars();
    }
}
