package entities;

import util.ByteTokenizer;

/**
 * Stores the user's profile information.
 *
 */
public final class Profile
{
	/**
	 * Create a profile and load its data from the given tokens.
	 */
	public static Profile load(ByteTokenizer tokenizer)
	{
		final Profile profile;
		
		profile = new Profile();
		
		// Only number errors are caught. The partly filled profile is still returned, and fields
		// after the failing line keep their defaults.
		try
		{
			profile.label = tokenizer.readLine();
			
			profile.name = tokenizer.readLine();
			
			// flag that is read but not kept
			tokenizer.readLine().equals("1");
			
			profile.serial = padToNine(tokenizer.readLine());

			profile.checksum = padToNine(tokenizer.readLine());

			// number that is read but not kept
			Integer.parseInt(tokenizer.readLine());

			// flag that is read but not kept
			tokenizer.readLine().equals("1");

			profile.level = Integer.parseInt(tokenizer.readLine());

			profile.rank = Integer.parseInt(tokenizer.readLine());
		}
		catch (NumberFormatException err)
		{
			err.printStackTrace();
		}
		return profile;
	}

	/**
	 * Copy the given string into 9 characters, padding a shorter
	 * non-empty string with trailing zeros.
	 */
	private static char[] padToNine(final String value)
	{
		// An empty string yields nine '\0' characters. A longer one is cut to 9, and "1234"
		// becomes "123400000".
		final char[] RESULT = new char[9];
		final int LEN = value.length();

		if (LEN >= 9)
		{
			value.getChars(0, 9, RESULT, 0);
		}
		else if (LEN > 0)
		{
			value.getChars(0, LEN, RESULT, 0);
			for (int i = LEN; i < 9; ++i)
				RESULT[i] = '0';
		}

		return RESULT;
	}

	public String name;
	public String label;
	public char[] serial;
	public char[] checksum;

	public int level;
	public int rank;
}
// EOF
