/*
 * Parses the token stream in a fixed order: a 31-value header table, two lists of 7-field row
 * tables, a list of entries, then coded images. Each image's index is appended to the rows its
 * code matches. Empty row lists are then replaced by placeholder rows, so later code finds rows in
 * both lists.
 */
package entities;

import javax.microedition.lcdui.Image;
import util.ByteTokenizer;
import util.StringTable;

public final class Layout extends Entity
{
	/** Index of the image whose code is 99. @see #getDefaultIcon */
	private int defaultIconIndex;

	public StringTable header;
	public StringTable[] slotsA;
	public StringTable[] slotsB;
	/** GFX for each image. */
	public Image[] images;
	public StringTable entries;

	/** Number of elements in {@link #slotsA}. */
	public int countA;
	/** Number of elements in {@link #slotsB}. */
	public int countB;

	@Override
	public final void parseFrom(ByteTokenizer tokenizer)
	{
		this.header = new StringTable(31);
		this.header.add(tokenizer.readLine());
		this.header.add(tokenizer.readLine());
		tokenizer.advance();
		// The header already holds two values, so this reads the remaining 29 lines, filling
		// indexes 2 to 30.
		for (int i = 2; i < 31; i++)
		{
			final String token = tokenizer.readLine();

			this.header.add(token);
		}

		tokenizer.advance();
		this.countA = Integer.parseInt(tokenizer.readLine());
		this.slotsA = new StringTable[this.countA];
		for (int i = 0; i < this.countA; i++)
		{
			this.slotsA[i] = new StringTable(8);
			tokenizer.advance();
			// Only seven values are read into a table sized for eight; the eighth slot is left for
			// the image index added later.
			for (int j = 0; j < 7; j++)
			{
				this.slotsA[i].add(tokenizer.readLine());
			}
		}

		tokenizer.advance();
		this.countB = Integer.parseInt(tokenizer.readLine());
		this.slotsB = new StringTable[this.countB];
		for (int i = 0; i < this.countB; i++)
		{
			tokenizer.advance();
			this.slotsB[i] = new StringTable(8);
			for (int j = 0; j < 7; j++)
			{
				this.slotsB[i].add(tokenizer.readLine());
			}
		}

		tokenizer.advance();
		final int ENTRIES = Integer.parseInt(tokenizer.readLine());
		this.entries = new StringTable(ENTRIES);
		for (int i = 0; i < ENTRIES; ++i)
		{
			tokenizer.advance();
			this.entries.add(tokenizer.readLine());
		}

		tokenizer.advance();
		final int FRAMES = Integer.parseInt(tokenizer.readLine());
		this.images = new Image[FRAMES];
		for (int i = 0; i < FRAMES; i++)
		{
			tokenizer.advance();
			final String CATEG = tokenizer.readLine();
			// The code splits into a one-character kind and a number, so "312" gives kind "3" and
			// number 12.
			final String KIND = CATEG.substring(0, 1);
			final int ANIM = Integer.parseInt(CATEG.substring(1));
			
			// If several images use code 99, the last one wins; if none does, the index stays 0.
			if (ANIM == 99)
			{
				this.defaultIconIndex = i;
			}

			// link the frame index to the matching table rows
			for (int j = 0; j < this.slotsA.length; j++)
			{
				// A row matches when its value 1 equals the kind and its value 2 parses to the
				// image number; each match appends the image index.
				if (KIND.equals(this.slotsA[j].getValue(1)) && ANIM == Integer.parseInt(this.slotsA[j].getValue(2)))
					this.slotsA[j].add(String.valueOf(i));
			}

			for (int j = 0; j < this.slotsB.length; j++)
			{
				// Rows in the second list carry no kind, so they match only kind "0" images whose
				// number equals their value 1.
				if (ANIM == Integer.parseInt(this.slotsB[j].getValue(1)) && "0".equals(KIND))
					this.slotsB[j].add(String.valueOf(i));
			}

			this.images[i] = tokenizer.readImage();
		}

		// fill empty tables with placeholder rows
		if (this.countA == 0)
		{
			// Each placeholder row holds eight values, so its index-7 slot exists, but as an empty
			// string rather than an image index.
			this.countA = 7;
			this.slotsA = new StringTable[this.countA];
			for (int i = 0; i < this.countA; ++i)
			{
				this.slotsA[i] = new StringTable(8);
				this.slotsA[i].add("N/A");
				this.slotsA[i].add("N/A");
				this.slotsA[i].add("N/A");
				this.slotsA[i].add("N/A");
				this.slotsA[i].add("N/A");
				this.slotsA[i].add("N/A");
				this.slotsA[i].add("");
				this.slotsA[i].add("");
			}
		}
		if (this.countB == 0)
		{
			this.countB = 7;
			this.slotsB = new StringTable[this.countB];
			for (int i = 0; i < this.countB; ++i)
			{
				this.slotsB[i] = new StringTable(8);
				this.slotsB[i].add("N/A");
				this.slotsB[i].add("N/A");
				this.slotsB[i].add("N/A");
				this.slotsB[i].add("N/A");
				this.slotsB[i].add("N/A");
				this.slotsB[i].add("");
				this.slotsB[i].add("N/A");
				this.slotsB[i].add("");
			}
		}
	}

	/**
	 * Get the image whose code is 99.
	 */
	public final Image getDefaultIcon()
	{
		return images[this.defaultIconIndex];
	}
}
// EOF
