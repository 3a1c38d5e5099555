package entities;

import util.ByteTokenizer;

/**
 * Stores the item picture data for shops.
 *
 */
public final class Catalog extends Section
{
	/**
	 * Number of elements in the {@link #ids} and {@link #names}
	 * arrays.
	 */
	public int count;
	/** IDs of the normal items in the shop. */
	public int ids[];
	/** Names of the normal items in the shop. */
	public String names[];

	/**
	 * Number of elements in the {@link #codes} and {@link #keys}
	 * arrays.
	 */
	public int extraCount;
	/** Levels of the special items in the shop. */
	public int levels[];
	/** Point prices for the special items in the shop. */
	public int costs[];
	/** IDs for the special items in the shop. */
	public int codes[];
	/** Names of the special items. */
	public String keys[];
	/** Item descriptions. */
	public String notes[];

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
		// load item ids & item names

		this.count = Integer.parseInt(tokenizer.readLine());

		tokenizer.advance();

		this.ids = new int[this.count];
		this.names = new String[this.count];
		for (int i = 0; i < this.count; i++)
		{
			this.ids[i] = Integer.parseInt(tokenizer.readLine().substring(2), 16);
			this.names[i] = tokenizer.readLine();
			tokenizer.advance();
		}
	}

	private void loadSecondSection(final ByteTokenizer tokenizer)
	{
		// load special item levels, prices, codes, names & descriptions

		this.extraCount = Integer.parseInt(tokenizer.readLine());

		tokenizer.advance();

		this.levels = new int[this.extraCount];
		this.costs = new int[this.extraCount];
		this.codes = new int[this.extraCount];
		this.notes = new String[this.extraCount];
		this.keys = new String[this.extraCount];

		for (int i = 0; i < this.extraCount; i++)
		{
			final String code = tokenizer.readLine();
			this.codes[i] = Integer.parseInt(code.substring(2), 16);
			this.keys[i] = tokenizer.readLine();

			final String level = tokenizer.readLine();
			this.levels[i] = Integer.parseInt(level);

			final String cost = tokenizer.readLine();
			this.costs[i] = Integer.parseInt(cost);

			tokenizer.readLine();
			tokenizer.readLine();

			this.notes[i] = tokenizer.readLine();

			tokenizer.advance();
		}
	}
}
// EOF
