/*
 * Shows a popup that asks for either a five-digit zip code or a ten-digit phone number, checks the
 * entry's length and sends a ForecastRequest through the Navigator. The constructor uses
 * AppSettings flags to choose its path: send a request at once, show the zip form, or show the
 * phone form. Both forms send Done presses and field changes into onDone, which shows an error
 * popup when the length is wrong. onCommand handles popup flags and soft-key commands, swapping
 * back, exit and blank commands on the host. When the yes command confirms, it resends the key and
 * value that submit stored.
 */
package phone;

import entities.AppSettings;
import entities.ForecastRequest;
import entities.SaveData;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import ui.AlignedText;
import ui.Button;
import ui.WidgetCommandListener;
import ui.Panel;
import ui.Popup;
import ui.TextInput;
import ui.Widget;

import util.Commands;
import util.UiHelper;
import util.UiStrings;

public final class PhoneEntryForm extends Panel
  implements ButtonListener, WidgetCommandListener, FieldListener {
  private MainCanvas host;
  private SaveData profile;
  private Navigator controller;
  private TextInput zipField;
  public TextInput phoneField;
  private Button doneButton;
  private boolean confirmed = false;
  private String pendingKey = null;
  private String pendingValue = null;
  Popup homeDialog;
  Popup dialog;

  public PhoneEntryForm(Navigator navigator,
      SaveData saveData,
      MainCanvas host, boolean skipHome) {
    this.host = host;
    profile = saveData;
    controller = navigator;


if (AppSettings.exitPlaceholder) {
      host.addCommand(Commands.blankCommand);
    }

    // The exit command is added only when exits are allowed and skipHome is false.
    if ((AppSettings.noExit == false) &&
        !skipHome) {
      host.addCommand(Commands.exitCommand);
    }
    ((Canvas) host).setCommandListener(host);

    // With a back navigator present and Navigator disabled, skipHome is forced on, so the
    // immediate request below is skipped and the zip form is shown instead.
    if (host.backNavigator != null) {
      if (!Navigator.isEnabled()) {
        skipHome = true;
      }
    }

    // The request-or-zip branch runs only when noLws and cellmania are off and linc is off or
    // skipHome is set; every other combination shows the phone form.
    if (AppSettings.noLws == false &&
        AppSettings.cellmania == false &&
        (AppSettings.linc == false || skipHome)) {


      if (AppSettings.hasSprintLbs && !skipHome) {
        // This branch sends the request straight away with overwrite "1" and shows no form.
        ForecastRequest request = new ForecastRequest( 0, this);

        request.sprintLbs = true;

        request.aregCode = AppSettings.aregCode;
        request.code = AppSettings.subNo;
        request.overwrite = "1";
        if (AppSettings.key != null) {
          request.pin = AppSettings.key;
        }
        this.controller.send(request);
      }
      else {
        // Without skipHome and with a null aregCode, nothing is shown from this branch.
        if (skipHome || (AppSettings.aregCode != null)) {


          showLocationForm();
        }
      }
    }
    else {


      showPhoneForm();
    }
    if ((AppSettings.linc == false) &&
        ("".length() > 0) &&
        profile.isNameEmpty() == true) {
      String welcomeText = "".trim();
      if (AppSettings.noLws) {
        welcomeText = "".trim();
      }
      host.showAlert(this, "Welcome!", welcomeText, null);
    }
  }

  /**
   * Stores key and value so a later yes command can resend them, then builds a request from the
   * phone field's text, so phoneField must already exist.
   */
  private void submit(String key, String value) {
    pendingKey = key;
    pendingValue = value;

    ForecastRequest request = new ForecastRequest(0, null);

    // Overwrite is "0" only with noLws on, non-null phone text and no confirmation yet; after yes
    // sets confirmed, resubmits send "1".
    if ((AppSettings.noLws == false) || (phoneField.getText() == null) || confirmed) {
      request.overwrite = "1";
    }
    else {
      request.overwrite = "0";
    }
    request.aregCode = AppSettings.aregCode;
    request.phoneNumber = phoneField.getText();

    if (AppSettings.noLws) {
      request.code = phoneField.getText();
    }



    // With a zip field its text is sent; otherwise the stored key and value go into extraSpec and
    // label.
    if (zipField != null) {
      request.ulocSpec = zipField.getText();
    }
    else {
      request.extraSpec = key;
      request.label = value;
    }
    // The request was built without a screen, so this form is attached before sending.
    request.screen = this;
    this.controller.send(request);
  }

  /**
   * Lays widgets out top-down by advancing cursorY: a 5 px margin, an optional intro line plus 5 +
   * fontHeightMod spacing, then the caption and field on one row.
   */
  private void showLocationForm() {
    int cursorY = 0;

    Font medFont = AppSettings.medFont;
    Font fieldFont = AppSettings.medFont;

    int x = 5;
    cursorY += 5;

    Widget textIntroLabel = null;

    if (AppSettings.mapOKKey) {
      host.addCommand(Commands.okCommand);
    }

    if (AppSettings.blankSoftKey) {
      host.removeCommand(Commands.blankCommand);
    }

    if (AppSettings.textIntro) {
      String introText = "Press the OK button to enter text.";
      textIntroLabel = new AlignedText(introText, x, cursorY, medFont.stringWidth(introText), medFont, 0);


      int spacing = 5 + AppSettings.fontHeightMod;
      cursorY += textIntroLabel.getHeight2() + spacing;
    }

    String zipCaption = "Zipcode: ";
    Widget zipLabel = new AlignedText(zipCaption, x, cursorY, medFont.stringWidth(zipCaption), medFont, 0);

    // The field starts right after the caption's width, on the same row.
    int fieldX = x + zipLabel.getWidth2();

    zipField = new TextInput(5, fieldFont, 4, fieldX, cursorY, -1);
    host.getHeight();
    host.getWidth();
    zipField.setChangeListener(this);

    // With a 12 px font, zero fontHeightMod and no intro, cursorY is 5 and Done lands at 5 + 12 +
    // 5 = 22.
    int doneY = cursorY + medFont.getHeight() + 5 + AppSettings.fontHeightMod;
    doneButton = new Button(x, doneY, "Done");
    doneButton.setListener(this);

    // Focus moves from the field to Done.
    Vector focusList = new Vector();
    focusList.addElement(zipField);
    focusList.addElement(doneButton);

    // The panel always gets four slots; the last stays empty without the intro text.
    Widget[] panelWidgets = null;
    if (AppSettings.textIntro == false) {
      panelWidgets = new Widget[] {
          zipLabel,
          zipField,
          doneButton,
          null};
    }
    else {
      panelWidgets = new Widget[] {
          zipLabel,
          zipField,
          doneButton,
          textIntroLabel};
    }
    Panel panel = new Panel(0, 0, panelWidgets, 10, 0);


    // The panel is clamped to the popup width first, so the centring below uses the final width.
    if (panel.getWidth2() > Popup.getPopupWidth(0)) {
      panel.setWidth(Popup.getPopupWidth(0));
    }

    host.setDebugKeys(false);
    // Centres Done: a 100 px panel and a 40 px button give x = 50 - 20 = 30.
    doneButton.setX(panel.getWidth2() / 2 - doneButton.getWidth2() / 2);
    // homeDialog is kept so onDone and onCommand can tell whether the zip popup is current.
    homeDialog = new Popup(panel, "Home location:", 0, false);
    homeDialog.setFocusOrder(focusList);
    homeDialog.setHandler(this, 11);
    host.setPendingScreen(homeDialog);
    host.clear();
    host.refresh();
  }

  /**
   * Same layout as the zip form, but it starts at y 2 with the prompt on its own row and the field
   * below it at x, and the host is refreshed without a clear.
   */
  private void showPhoneForm() {
    int cursorY = 2;

    Font medFont = AppSettings.medFont;
    Font fieldFont = AppSettings.medFont;

    int x = 5;

    if (AppSettings.mapOKKey) {
      host.addCommand(Commands.okCommand);
    }

    if (AppSettings.blankSoftKey) {
      host.removeCommand(Commands.blankCommand);
    }

    AlignedText promptLabel = new AlignedText(UiStrings.locationErrorMessage, x, cursorY, medFont.stringWidth(UiStrings.locationErrorMessage), medFont, 0);



    cursorY += medFont.getHeight() + AppSettings.fontHeightMod;

    phoneField = new TextInput(10, fieldFont, 4, x, cursorY, -1);

    phoneField.setChangeListener(this);

    // The gap below the field here is 4 + fontHeightMod, one less than in the zip form.
    int buttonY = cursorY + medFont.getHeight() + 4 + AppSettings.fontHeightMod;
    doneButton = new Button(x, buttonY, "Done");
    doneButton.setListener(this);

    Vector focusList = new Vector();
    focusList.addElement(phoneField);
    focusList.addElement(doneButton);

    // Five slots are passed, the last two left empty.
    Widget[] panelWidgets = new Widget[] {
        promptLabel,
        phoneField,
        doneButton,
        null,
        null};
    Panel panel = new Panel(0, 0, panelWidgets, 10, 0);


    if (panel.getWidth2() > Popup.getPopupWidth(0)) {
      panel.setWidth(Popup.getPopupWidth(0));
    }

    host.setDebugKeys(false);
    doneButton.setX(panel.getWidth2() / 2 - doneButton.getWidth2() / 2);
    dialog = new Popup(panel, AppSettings.brandName, 0, false);
    dialog.setFocusOrder(focusList);
    dialog.setHandler(this, 11);
    host.setPendingScreen(dialog);
    host.refresh();
  }

  /**
   * Any text change runs the same checks as pressing Done.
   */
  public final void onFieldChanged(TextInput textInput) {
    onDone(doneButton);
  }

  /**
   * Shows a text popup handled by this form and swaps soft keys; the back-command branch of
   * onCommand restores them.
   */
  private void showError(String title, String message) {
    Popup popup = UiHelper.createTextDialog(title, message);
    host.setPendingScreen(popup);
    popup.setHandler(this, 11);

    if (AppSettings.addExit == false) {
      host.removeCommand(Commands.exitCommand);
    }
    if (AppSettings.exitPlaceholder) {
      host.removeCommand(Commands.blankCommand);
    }

    host.addCommand(Commands.backCommand);
    host.refresh();
  }

  /**
   * The phone check runs first unless the zip popup is current: exactly ten characters sends a
   * request built with 22 through the back navigator of the controller's screen, and any other
   * length shows an error.
   */
  public final void onDone(Button button) {
    String zip = "";

    ForecastRequest request = new ForecastRequest(0, this);
    if ((phoneField != null) &&
        (host.getCurrentScreen() != homeDialog)) {
      if (phoneField.getText().length() != 10) {
        showError("Format Error", "Please enter your ten digit phone number with the area code first and without the leading 1.");
        return;
      }
      else {
        ForecastRequest phoneRequest = new ForecastRequest(22, this);
        controller.screen.backNavigator.send(phoneRequest);

        return;
      }
    }

    if (zipField != null) {
      // The zip must be exactly five characters, so "1234" shows the error and sends nothing.
      if (zipField.getText().length() != 5) {
        showError("Format Error", "Enter a 5-digit zipcode to initialize " + AppSettings.appName + ".\n");
        return;
      }
      zip = zipField.getText();
    }

    // With both fields present the work goes to submit, with no key or value.
    if ((phoneField != null) && (zipField != null)) {
      submit(null, null);

      return;
    }

    // Same overwrite rule as submit, except that it tests whether phoneField exists rather than
    // whether its text is null.
    if ((AppSettings.noLws == false) || (phoneField == null) || confirmed) {
      request.overwrite = "1";
    }
    else {
      request.overwrite = "0";
    }

    request.aregCode = AppSettings.aregCode;

    // Code precedence: subNo, then the phone text when noLws is on, with activationCode overriding
    // both.
    request.code = AppSettings.subNo;

    if (zipField != null) {
      request.ulocSpec = zip;
    }
    if (AppSettings.noLws) {
      request.code = phoneField.getText();
    }
    if (AppSettings.activationCode != null) {
      request.code = AppSettings.activationCode;
    }
    if (AppSettings.key != null) {
      request.pin = AppSettings.key;
    }
    controller.send(request);
  }

  /**
   * Flags 40 or 19 dismiss the menu. With noLws, cellmania and linc all off, a new form is built
   * with skipHome set; otherwise the zip form is shown unless it is already current, and back
   * replaces exit.
   */
  public final void onCommand(Command command, Widget widget, int flags) {
    if ((flags == 40) || (flags == 19)) {
      host.dismissMenu();


      if ((AppSettings.noLws == false) &&
          (AppSettings.cellmania == false) &&
          (AppSettings.linc == false)) {
        new PhoneEntryForm(controller, profile, host, true);


        return;
      }
      if (controller.screen.getCurrentScreen() == homeDialog)
        return;
      showLocationForm();
      host.removeCommand(Commands.exitCommand);
      if (AppSettings.exitPlaceholder) {
        host.removeCommand(Commands.blankCommand);
      }
      host.addCommand(Commands.backCommand);

      return;
    }

    // okCommand is consumed without effect; only yesCommand marks the entry confirmed and
    // resubmits the stored key and value, so submit sends overwrite "1".
    if ((command == Commands.okCommand) || (command == UiHelper.yesCommand)) {
      if (command == UiHelper.yesCommand) {
        confirmed = true;
        host.removeCommand(UiHelper.yesCommand);

        host.dismissMenu();

        submit(pendingKey, pendingValue);
      }
      return;
    }



    // Back and go undo showError's soft-key changes: back and yes are removed, and blank and exit
    // are restored under the same settings the constructor checks.
    if ((command == Commands.backCommand) || (command == Commands.goCommand)) {
      host.dismissMenu();



      host.removeCommand(Commands.backCommand);
      host.removeCommand(UiHelper.yesCommand);



      if (AppSettings.exitPlaceholder) {
        host.addCommand(Commands.blankCommand);
      }

      if (AppSettings.noExit == false) {
        host.addCommand(Commands.exitCommand);
      }
      host.repaint();

      return;
    }
  }
}
