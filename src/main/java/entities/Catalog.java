package entities;

import util.ByteTokenizer;

/**
 * Stores the StormWatch map with its storm marks and legend.
 *
 */
public final class Catalog extends Section
{
	/**
	 * Number of elements in the {@link #legendColors} and {@link #names}
	 * arrays.
	 */
	public int count;
	/** Colors of the legend rows. */
	public int legendColors[];
	/** Names of the legend rows. */
	public String names[];

	/**
	 * Number of elements in the {@link #colors} and {@link #keys}
	 * arrays.
	 */
	public int extraCount;
	/** X positions of the marks on the map. */
	public int xPositions[];
	/** Y positions of the marks on the map. */
	public int yPositions[];
	/** Colors of the marks. */
	public int colors[];
	/** Texts of the marks. */
	public String keys[];
	/** Titles of the marks. */
	public String notes[];

	/**
	 * Replaces Section parsing entirely. The header line is skipped and the sprite is read through
	 * BrandDetail instead.
	 */
	@Override
	public final void parseFrom(ByteTokenizer tokenizer)
	{
		// skip the header line
		tokenizer.readLine();
		
		if (AppSettings.preImageGc)
		{
			System.gc();
			try
			{
				Thread.sleep(800);
			}
			catch (InterruptedException ignore)
			{
			}
		}
		
		// load data
		this.sprite = BrandDetail.readFrom(tokenizer);

		tokenizer.advance();
		loadFirstSection(tokenizer);
		loadSecondSection(tokenizer);
	}

	private void loadFirstSection(final ByteTokenizer tokenizer)
	{
		// load legend colors & names

		this.count = Integer.parseInt(tokenizer.readLine());

		tokenizer.advance();

		this.legendColors = new int[this.count];
		this.names = new String[this.count];
		for (int i = 0; i < this.count; i++)
		{
			// The first two characters of a color are dropped and the rest is read as hex, e.g.
			// "0xFF0000" gives 16711680. Lines shorter than two characters throw.
			this.legendColors[i] = Integer.parseInt(tokenizer.readLine().substring(2), 16);
			this.names[i] = tokenizer.readLine();
			tokenizer.advance();
		}
	}

	private void loadSecondSection(final ByteTokenizer tokenizer)
	{
		// load mark colors, texts, positions & titles

		this.extraCount = Integer.parseInt(tokenizer.readLine());

		tokenizer.advance();

		this.xPositions = new int[this.extraCount];
		this.yPositions = new int[this.extraCount];
		this.colors = new int[this.extraCount];
		this.notes = new String[this.extraCount];
		this.keys = new String[this.extraCount];

		// Each mark is seven lines: color, key, x, y, two ignored lines, then note.
		for (int i = 0; i < this.extraCount; i++)
		{
			final String color = tokenizer.readLine();
			this.colors[i] = Integer.parseInt(color.substring(2), 16);
			this.keys[i] = tokenizer.readLine();

			final String x = tokenizer.readLine();
			this.xPositions[i] = Integer.parseInt(x);

			final String y = tokenizer.readLine();
			this.yPositions[i] = Integer.parseInt(y);

			// These two lines are read only to keep the following fields aligned.
			tokenizer.readLine();
			tokenizer.readLine();

			this.notes[i] = tokenizer.readLine();

			tokenizer.advance();
		}
	}
}
// EOF
