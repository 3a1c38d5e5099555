/*
 * Packs up to count strings into one StringBuffer, with an offset and a length for each entry. add
 * stores null as "N/A" and refuses entries past capacity. Only the sized constructor allocates
 * storage.
 */
package util;

public final class StringTable {

	protected StringBuffer text;

	protected int[] offsets, lengths;

	protected int count;

	private int added, totalLength;

	public StringTable() {
	}

	public StringTable(int count) {

		this.count = count;
		this.offsets = new int[count];
		this.lengths = new int[count];
		this.text = new StringBuffer(count*5);
		this.added = 0;
		this.totalLength = 0;
	}

	public final boolean add(final String string) {
		
		final String catchString = (string==null ? "N/A" : string);
		
		if (added==count)
			return false;

		offsets[added] = totalLength;
		lengths[added] = catchString.length();
		totalLength += lengths[added];

		added++;
		text.append(catchString);
		
		return true;
	}

	/**
	 * Positions at or past count yield null; a slot not yet added yields an empty string.
	 */
	public final String getValue(int position) {

		if (position >= count)
			return null;
		char[] chars = new char[lengths[position]];
		text.getChars(offsets[position], offsets[position]+lengths[position], chars, 0);
		final String s;
		s = new String(chars);
		
		return s;
	}
	public final int getCount() {
		return count;
	}
}
