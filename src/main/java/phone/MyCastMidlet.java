package phone;

import entities.AppSettings;
import entities.SaveData;
import entities.p;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import ui.KeyRepeater;
import util.Commands;
import util.UiHelper;
import util.UiStrings;

/**
 * The MIDlet: reads the application properties, creates the canvas and the
 * navigator, loads the stored brand, then starts with the start-up load or,
 * on the first run, with the registration form.
 */
public final class MyCastMidlet extends MIDlet implements CommandListener {

	/** Optional text added to About and shown before exiting. */
	public static String extraInfo;

	/** Facts for the About and Version dialogs. */
	public static final class Info {
		public String copyright;
	}

	public final Info info = new Info();
	/** The brand in use, as stored in record store "brand". */
	public p brand;
	/** The main canvas. */
	public MainCanvas controller;
	/** The registration form shown on the first run, until registration succeeds. */
	public PhoneEntryForm pendingEntry;

	private Navigator navigator;
	private TextBox textBox;

	protected void startApp() {
		// startApp runs again when the MIDlet resumes from a pause. Setup happens only on the
		// first call, and later calls just show the canvas again.
		if (controller != null) {
			Display.getDisplay(this).setCurrent(controller);
			return;
		}
		// Must come first, because the following steps read AppSettings values (for example
		// hasSprintLbs when building the registration form).
		AppSettings.loadAppProperties(this);
		SaveData session = SaveData.getInstance();
		controller = new MainCanvas(session);
		controller.setDebugKeys(true); // until the start-up reply or a registration form turns them off
		UiHelper.setCanvas(Display.getDisplay(this), controller);
		brand = p.getInstance();
		brand.loadFromRms();
		// The skin and the names are replaced only when a stored brand was loaded. Otherwise the
		// defaults stay.
		if (brand.loaded) {
			session.skin.copyFrom(brand);
			AppSettings.appName = brand.caption;
			AppSettings.brandName = brand.info;
		}
		navigator = new Navigator(session, this, controller);
		// The canvas gets the navigator before it is shown and before the first request is sent.
		controller.navigator = navigator;
		Display.getDisplay(this).setCurrent(controller);
		// A session that is not ready means this is the first run: the registration form is shown
		// instead of a load.
		if (session.isReady()) {
			navigator.requestLoad(true);
		} else {
			pendingEntry = new PhoneEntryForm(navigator, session, controller, !AppSettings.hasSprintLbs);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Ends the application. */
	public final void quit(boolean local) {
		KeyRepeater.getInstance(controller).stopRepeat(); // the key that chose Exit gets no release once the MIDlet has ended
		destroyApp(true);
		notifyDestroyed();
	}

	/** Leaves the start-up state once the start-up data has arrived. */
	public final void resetState() {
		pendingEntry = null;
		Display.getDisplay(this).setCurrent(controller);
	}

	/** The text shown before exiting and in the text box. */
	public final String getSettingsText(boolean withHelp) {
		StringBuffer text = new StringBuffer();
		if (extraInfo != null) {
			text.append(extraInfo);
		}
		if (withHelp) {
			text.append(AppSettings.appName).append(" ").append(UiStrings.helpText);
		}
		return text.toString();
	}

	/** Shows the dialog's text in a native text box, to read or copy. */
	public final void openTextBox(boolean withHelp) {
		String text = getSettingsText(withHelp);
		// The TextBox maximum size must be at least 1 and at least the text length, or the
		// constructor throws. With empty text, Math.max gives 1.
		textBox = new TextBox(AppSettings.appName, text, Math.max(text.length(), 1), TextField.ANY);
		textBox.addCommand(Commands.backCommand);
		textBox.setCommandListener(this);
		Display.getDisplay(this).setCurrent(textBox);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == textBox) {
			// Any command on the text box returns to the canvas. The canvas is hidden meanwhile,
			// so it is redrawn in full.
			textBox = null;
			Display.getDisplay(this).setCurrent(controller);
			controller.refresh();
		}
	}
}
