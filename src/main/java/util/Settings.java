/*
 * Holds one global flag, on by default, inherited by Commands.
 */
package util;

public class Settings extends UiHelper {

	public static boolean hurricanesEnabled = true;
}
