package entities;

import javax.microedition.lcdui.Image;
import util.ByteTokenizer;
import util.UiHelper;

/**
 * Loads, in order: an image, the detail lines, the almanac rows, the strip items and the messages,
 * all from one token stream.
 */
public final class Almanac extends Entity
{
	private static boolean verbose = false;

	/** Whether or not there is an almanac header. */
	public boolean headerEnabled = false;
	/** Almanac header entry. */
	public String almTitle;
	/** The entry contents. */
	public String[] almanacNotes;
	/** The entry labels. */
	public String[] almanacTitles;
	/** The entry extras. */
	public String[] almanacExtras;

	public int xOffset;
	/** How far the image moves per step. */
	public int moveIncrement;
	public Image image;
	/** Name of the almanac entry. */
	public String title;
	public String locName;
	public String helpText;
	/** Message title. */
	public String[] messageTitles;
	/** Message body text. */
	public String[] messageBodies;
	/** Number of elements in {@link #itemXs} and {@link #itemYs}. */
	public int itemCount;
	/** X offsets of the items drawn on the strip. */
	public int[] itemXs;
	/** Heights above the strip's bottom of the items drawn on it. */
	public int[] itemYs;
	/** The texts of the items drawn on the strip. */
	public String[] itemTexts;
	/** The images of the items drawn on the strip. */
	public Image[] itemImages;
	/** A level read for each item. */
	public int[] itemLevels;
	/** A slot number read for each item. */
	public int[] itemSlots;
	/** Number of elements in {@link #messageTitles} and {@link #messageBodies}. */
	public int messageCount;

	/**
	 * Sets headerEnabled before parsing so the record after the image is skipped. The flag stays
	 * true for later parseFrom calls on this object.
	 */
	public final void writeTo(ByteTokenizer tokenizer)
	{
		this.headerEnabled = true;
		parseFrom(tokenizer);
	}

	@Override
	public final void parseFrom(ByteTokenizer tokenizer)
	{
		if (verbose) System.out.println("setting up StripEntity");
		
		// When enabled, garbage collection and a pause run before the image is decoded. An
		// interrupt only shortens the pause.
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

		try
		{
			if (verbose) System.out.println("getting image");
			this.image = tokenizer.readImage();
			if (verbose) System.out.println("parsing data, image =" + this.image);
			
			if (headerEnabled)
			{
				tokenizer.advance();
			}

			loadDetails(tokenizer);
			loadMessages(tokenizer);
		}
		catch (Exception ex)
		{
			if (verbose) ex.printStackTrace();
			// Any failure, including a bad item number, comes out as a RuntimeException carrying
			// only the message. Fields assigned before the failure keep their new values.
			throw new RuntimeException(ex.getMessage());
		}
	}

	private void loadDetails(ByteTokenizer tokenizer)
	{
		this.title = tokenizer.readLine();
		if (verbose) System.out.println("title = " + this.title);
		this.locName = tokenizer.readLine();
		if (verbose) System.out.println("locName = " + this.locName);
		this.helpText = tokenizer.readLine();
		if (verbose) System.out.println("helpText = " + this.helpText);
		this.xOffset = UiHelper.parseIntOrDefault(tokenizer.readLine(), 0);
		if (verbose) System.out.println("xOffset = " + this.xOffset);

		this.moveIncrement = UiHelper.parseIntOrDefault(tokenizer.readLine(), 0);
		if (verbose) System.out.println("moveInc = " + this.moveIncrement);

		tokenizer.advance();

		this.almTitle = tokenizer.readLine();

		// An unparseable count becomes 0, so the almanac arrays are simply not created.
		int almCount = UiHelper.parseIntOrDefault(tokenizer.readLine(), 0);
		if (verbose) System.out.println("almTitle, almCount = " + this.almTitle + "   " + almCount);
		
		tokenizer.advance();
		// With a count of zero or less, the three almanac arrays stay null rather than empty.
		// Readers must check for null.
		if (almCount > 0)
		{
			this.almanacTitles = new String[almCount];
			this.almanacNotes = new String[almCount];
			this.almanacExtras = new String[almCount];
			if (verbose) System.out.println("--- Almanac ---");
			for (int i = 0; i < almCount; ++i)
			{
				almanacTitles[i] = tokenizer.readLine();
				almanacNotes[i] = tokenizer.readLine();
				almanacExtras[i] = tokenizer.readLine();
				tokenizer.advance();
				if (verbose) System.out.println(i + "   " + almanacTitles[i] + ": " + almanacNotes[i] + " " + almanacExtras[i]);
			}
		}
		
		// A negative itemCount is stored as read, while the item arrays stay null.
		this.itemCount = UiHelper.parseIntOrDefault(tokenizer.readLine(), 0);

		tokenizer.advance();

		if (this.itemCount > 0)
		{
			this.itemXs = new int[this.itemCount];
			this.itemYs = new int[this.itemCount];
			this.itemLevels = new int[this.itemCount];
			this.itemSlots = new int[this.itemCount];
			this.itemImages = new Image[this.itemCount];
			this.itemTexts = new String[this.itemCount];
			for (int i = 0; i < this.itemCount; i++)
			{
				// Unlike the counts, item numbers are parsed strictly, and a bad value aborts the
				// whole parse.
				this.itemXs[i] = Integer.parseInt(tokenizer.readLine());
				
				this.itemYs[i] = Integer.parseInt(tokenizer.readLine());

				this.itemLevels[i] = Integer.parseInt(tokenizer.readLine());
				
				this.itemSlots[i] = Integer.parseInt(tokenizer.readLine());

				// each item has either an image or a text
				if (tokenizer.isImageToken())
				{
					this.itemImages[i] = tokenizer.readImage();
				}
				else
				{
					this.itemTexts[i] = tokenizer.readLine();
				}
				
				tokenizer.advance();
			}
		}
	}

	private void loadMessages(ByteTokenizer tokenizer)
	{
		// get the DCI messages
		
		this.messageCount = UiHelper.parseIntOrDefault(tokenizer.readLine(), 0);

		tokenizer.advance();

		// A negative messageCount is kept in the field even though the message arrays stay null.
		if (this.messageCount <= 0)
			return;

		this.messageTitles = new String[this.messageCount];
		this.messageBodies = new String[this.messageCount];
		if (verbose) System.out.println("---------- DCI messages ----------");
		for (int i = 0; i < messageCount; ++i)
		{
			if (verbose) System.out.println("----- Message " + i + "-----");
			this.messageTitles[i] = tokenizer.readLine();
			this.messageBodies[i] = tokenizer.readLine();
			if (verbose) System.out.println("[" + messageTitles[i] + "]" + messageBodies[i]);
			
			tokenizer.advance();
		}
	}
}
// EOF
