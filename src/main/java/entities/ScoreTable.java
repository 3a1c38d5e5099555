/*
 * Reads a count line and then that many name and value line pairs into parallel arrays; a
 * non-numeric count leaves the object unchanged, and a count of zero yields a single "No Data"
 * row.
 */
package entities;

import util.ByteTokenizer;

public final class ScoreTable extends Entity
{
	public int count;

	public String[] names;

	public String[] values;

	public final void parseFrom(final ByteTokenizer tk)
	{
		if (AppSettings.preImageGc)
		{
			System.gc();
			try
			{
				Thread.sleep(800);
			} catch (InterruptedException e)
			{
			}
		}
		try
		{
			this.count = Integer.parseInt(tk.readLine());
		} catch (NumberFormatException e1)
		{
			return;
		}
		tk.advance();

		if (this.count == 0)
		{
			this.names = new String[1];
			this.values = new String[1];
			this.names[0] = "No Data";
			this.values[0] = "No Data";
			return;
		}

		this.names = new String[this.count];
		this.values = new String[this.count];

		for (int i = 0; i < this.count; ++i)
		{
			this.names[i] = tk.readLine();
			this.values[i] = tk.readLine();
			tk.advance();
		}
	}
}
