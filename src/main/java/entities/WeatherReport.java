/*
 * Decodes a weather map whose raw buffer starts with a length-prefixed image, followed by
 * delimited metar records that a second tokenizer reads from just past the image. Each record
 * gives a range, two labels, a body and coordinates, stored by record index in parallel arrays.
 */
package entities;

import javax.microedition.lcdui.Image;

import util.ByteTokenizer;

public final class WeatherReport extends Entity
{

	public Image image;
	public int[][] ranges;
	public int metarCount;
	public int[][] coordinates;
	public String[] bodies;
	public String[][] labels;

	/**
	 * Takes the last ':' within the first ten bytes as the header end and parses bytes 3 up to it
	 * as the image length; with the colon at 7 and a length of 1234, the image spans bytes 8 to
	 * 1241 and 1242 is returned as the offset of the text. If no colon is found, colon stays 0 and
	 * the negative length makes the String constructor throw.
	 */
	private int loadImage(byte[] imgData)
	{
		int colon = 0;
		int i;
		for (i = 0; i < 10; i++)
		{
			if (imgData[i] == ':')
			{
				colon = i;
			}
		}
		String intString = new String(imgData, 3, colon - 3);
		int imgLen = Integer.parseInt(intString);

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
		if (AppSettings.pngReadBug)
		{
			byte[] imgcopy = new byte[imgLen];
			for (i = 0; i < imgLen; i++)
			{
				imgcopy[i] = imgData[colon + 1 + i];
			}
			this.image = Image.createImage(imgcopy, 0, imgLen);
		} else
		{
			this.image = Image.createImage(imgData, colon + 1, imgLen);
		}
		colon++;
		colon += imgLen;
		return colon;
	}

	public final void parseFrom(final ByteTokenizer tk)
	{

		// The whole buffer is read from index 0, not from the tokenizer's current position.
		final byte[] data = tk.data;
		int offset = loadImage(data);
		ByteTokenizer t = ByteTokenizer.obtain(data, offset, data.length,
				(byte) ',', (byte) ';');
		try
		{
			parseMetars(t);
		} catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	private static void fail(final String message) throws Exception
	{
		throw new Exception("Parse error: " + message);
	}

	private void parseMetars(final ByteTokenizer tk) throws Exception
	{
		String label = tk.readLine();
		if (label == null || !label.equals("Metars"))
		{
			// fail always throws, so the following return never runs.
			fail("Unknown format.");
			return;
		}
		tk.advance();
		try
		{
			this.metarCount = Integer.parseInt(tk.readLine());
		} catch (NumberFormatException e)
		{
			fail("Metarcount item not a number");
			return;
		}
		this.coordinates = new int[metarCount][2];
		this.ranges = new int[metarCount][];
		this.bodies = new String[metarCount];
		this.labels = new String[metarCount][2];
		for (int i = 0; i < metarCount; ++i)
		{
			tk.advance();
			// Lines are read until the tokenizer returns null for this record, and the first
			// character picks the field while unknown keys are ignored. Fields that a record omits
			// stay null, or {0, 0} for coordinates.
			while ((label = tk.readLine()) != null)
			{
				switch (label.charAt(0))
				{
				case 'u':
					this.ranges[i] = parseRange(label);
					break;

				case 't':
					this.labels[i][0] = label.substring(2);
					break;

				case 'd':
					this.labels[i][1] = label.substring(2);
					break;

				case 'b':
					this.bodies[i] = stripPrefix(label);
					break;

				case 'x':
					this.coordinates[i] = parseCoordinates(label);
					break;
				}
			}
		}
		tk.advance();
	}

	private static String stripPrefix(final String v)
	{
		return v.substring(2);
	}

	/**
	 * The numbers run from index 2 to the first space and from after it; without a space, or on a
	 * non-number, the unparsed values stay -1.
	 */
	private static int[] parseRange(final String label)
	{
		int r0 = -1, r1 = -1;
		int offset;
		if ((offset = label.indexOf(' ')) > 0)
		{
			try
			{
				r0 = Integer.parseInt(label.substring(2, offset));
				r1 = Integer.parseInt(label.substring(offset + 1));
			} catch (final NumberFormatException e)
			{
			}
		}
		return new int[]
		{ r0, r1 };
	}

	/**
	 * Skips three characters before the first number; a non-number makes this entry null.
	 */
	private static int[] parseCoordinates(final String label)
	{
		try
		{
			final int offset = label.indexOf(' ');
			final int[] rval = new int[2];
			rval[0] = Integer.parseInt(label.substring(3, offset));
			rval[1] = Integer.parseInt(label.substring(offset + 1));
			return rval;
		} catch (final NumberFormatException e)
		{
			return null;
		}
	}
}
