/*
 * Builds a lightning report from a tokenized response: an image becomes the sprite, four header
 * lines give a start hour, a start minute and an entry count, and that count drives both a list of
 * clock labels and a list of binary sample blocks. Each sample block is decoded as big-endian
 * 16-bit values, and total counts every other value across all blocks.
 */
package entities;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import util.ByteTokenizer;

public final class LightningReport extends Section
{
	public int total;
	public int count;
	public String times[];
	public int samples[][];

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
		this.sprite = new BrandDetail();
		this.sprite.image = tk.readImage();
		this.sprite.height = 175;
		this.sprite.depth = 0;
		tk.advance();

		String hstr = tk.readLine();
		String mstr = tk.readLine();
		tk.readLine();
		String cntstr = tk.readLine();
		try
		{
			int h = Integer.parseInt(hstr);
			int m = Integer.parseInt(mstr);
			this.count = Integer.parseInt(cntstr);
			times = new String[this.count];
			for (int i = 0; i < count; i++)
			{
				// each entry is one minute after the start time, rolling over into the following hours
				int minute = m + i;
				int hour = h;
				while (minute >= 60)
				{
					minute -= 60;
					hour++;
					// Hours wrap on a 12-hour dial: a start of 12:59 makes entry 1 minute 60,
					// which becomes minute 0 with hour 13 and then hour 1, giving "1:00".
					if (hour > 12)
					{
						hour -= 12;
					}
				}
				String minutes;
				if (minute < 10)
				{
					minutes = "0" + minute;
				} else
				{
					minutes = String.valueOf(minute);
				}
				times[i] = hour + ":" + minutes;
			}

		} catch (NumberFormatException e)
		{
			throw new RuntimeException("Error parsing lightning information");
		}

		this.samples = new int[this.count][];
		tk.advance();
		for (int i = 0; i < this.count; ++i)
		{
			try
			{
				if (!tk.isImageStart())
				{
					// A block not marked as an image start ends parsing, so this and every later
					// samples entry stays null.
					return;
				}
				tk.readLine();
				int dataSize = Integer.parseInt(tk.readLine());
				final byte[] s = tk.readBytes(dataSize);
				tk.advance();
				if (s == null)
				{

					continue;
				}
				// An odd trailing byte is dropped: 7 bytes give 3 values, and j = 0 and j = 2 add
				// 2 to total.
				int len = s.length / 2;
				this.samples[i] = new int[len];
				if (len > 0)
				{

					try
					{
						final DataInputStream in = new DataInputStream(
								new ByteArrayInputStream(s));
						for (int j = 0; j < len; j++)
						{
							this.samples[i][j] = in.readShort();
							if ((j % 2) == 0)
							{
								total++;
							}
						}
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
	}
}
