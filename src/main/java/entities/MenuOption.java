/*
 * One menu entry, with its label, enabled flag and level. The static arrays and defaultLevel are
 * shared by all entries.
 */
package entities;

public final class MenuOption
{
	public String label;
	public static MenuOption[] enabledOptions = null;
	public static MenuOption[] disabledOptions = null;

	public static int defaultLevel = 1;

	public boolean enabled;
	public int level;
}
