package entities;

public final class MenuOption
{
	public String label;
	public static MenuOption[] allOptions = null;
	public static MenuOption[] selectedOptions = null;

	public static int defaultLevel = 1;

	public boolean enabled;
	public int count;
}
