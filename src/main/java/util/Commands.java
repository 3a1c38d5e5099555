/*
 * Shared LCDUI soft-key commands as static constants that any screen can reuse; through Settings
 * and UiHelper it also inherits their static members.
 */
package util;

import javax.microedition.lcdui.Command;

public final class Commands extends Settings {

	/**
	 * Lower priority values rank higher, so okCommand (1) is preferred over the priority 2 and 3
	 * commands.
	 */
	public static final Command exitCommand=new Command("Exit",Command.SCREEN,3), 
			backCommand=new Command("Back",Command.SCREEN,3), 
			menuCommand=new Command("Menu",Command.BACK,2),
			goCommand=new Command("Go",Command.BACK,2),
			nextCommand=new Command("Next",Command.BACK,2),
			helpCommand=new Command("Help",Command.BACK,2);

	static {
		new Command("Skip",Command.BACK,2);
	}

	public static final Command buyCommand=new Command("Buy",Command.BACK,2),
			okCommand=new Command("OK",Command.SCREEN,1),
			blankCommand=new Command("",Command.SCREEN,2);

	/** Shows the text of the Help or exit dialog in a native text box (MyCastMidlet.openTextBox). */
	public static final Command showText = new Command("Text", Command.SCREEN, 2);
}
