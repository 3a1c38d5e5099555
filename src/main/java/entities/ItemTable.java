package entities;

import javax.microedition.lcdui.Image;
import util.ByteTokenizer;

/**
 * Stores the item table.
 *
 */
public final class ItemTable extends Entity
{
	/** Number of items. */
	public int count;
	/** Item names. */
	public String names[];
	/** Item values. */
	public int values[];
	/** Extra number per item. */
	public int extras[];
	/** Detail text of each item. */
	public String details[];
	/** Item images. */
	public Image imgs[] = null;

	@Override
	public final void parseFrom(ByteTokenizer tokenizer)
	{
		tokenizer.readLine();
		tokenizer.advance();

		try
		{
			this.count = Integer.parseInt(tokenizer.readLine());
		}
		catch (NumberFormatException err)
		{
			// On a bad count, count and the arrays keep their previous values (null on a fresh
			// object). A negative count is not caught.
			return;
		}

		this.names = new String[this.count];
		this.details = new String[this.count];
		this.values = new int[this.count];
		this.extras = new int[this.count];
		this.imgs = new Image[this.count];

		for (int i = 0; i < this.count; i++)
		{
			// The advance comes before each item, not after, so the count line ends the header.
			tokenizer.advance();

			this.names[i] = tokenizer.readLine();
			this.details[i] = tokenizer.readLine();
			
			try
			{
				this.values[i] = Integer.parseInt(tokenizer.readLine());
			}
			catch(NumberFormatException err)
			{
				// A bad extra also ends up 0, since the array starts zeroed.
				this.values[i] = 0;
			}
			
			try
			{
				this.extras[i] = Integer.parseInt(tokenizer.readLine());
			}
			catch (NumberFormatException ignore)
			{
			}
			
			try
			{
				// number that is read but not kept
				Integer.parseInt(tokenizer.readLine());
			}
			catch (NumberFormatException ignore)
			{
			}

			// line that is read but not kept
			tokenizer.readLine();
			
			// The image is always the last field of an item.
			this.imgs[i] = tokenizer.readImage();
		}
	}
}
// EOF
