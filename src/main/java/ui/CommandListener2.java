package ui;

import javax.microedition.lcdui.Command;

public interface CommandListener2
{
	public void onCommand(Command c, Widget item, int id);
}
