package util;

public class Settings extends UiHelper {

	public static boolean enabled = true;
}
