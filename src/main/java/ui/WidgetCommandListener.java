/*
 * Callback receiving a command, the widget that raised it and its id.
 */
package ui;

import javax.microedition.lcdui.Command;

public interface WidgetCommandListener
{
	public void onCommand(Command c, Widget item, int id);
}
