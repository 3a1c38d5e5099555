/*
 * Loads one image into a new BrandDetail, either as a count followed by that many separately read
 * frames or as a single image decoded from the tokenizer's length.
 */
package entities;

import javax.microedition.lcdui.Image;
import util.ByteTokenizer;
import util.UiHelper;

/**
 * Stores a single image.
 *
 */
public class Section extends Entity
{
	public BrandDetail sprite;

	@Override
	public void parseFrom(ByteTokenizer tokenizer)
	{
		// This collects garbage and pauses before image decoding when the setting asks for it.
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
		this.sprite = new BrandDetail();
		
		if (AppSettings.separateImages)
		{
			int frames = Integer.parseInt(tokenizer.readLine());
			tokenizer.advance();
			this.sprite.frames = new Image[frames];
			for (int i = 0; i < frames; ++i)
			{
				this.sprite.frames[i] = tokenizer.readImage();
				tokenizer.advance();
				if (AppSettings.preImageGc)
				{
					System.gc();
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException ignore)
					{
					}
				}
			}
		}
		else
		{
			this.sprite.image = tokenizer.decodeImage(tokenizer.length);
		}
		
		// The height and depth are fixed at 500 whichever way the image was read.
		this.sprite.height = 500;
		this.sprite.depth = 500;

		UiHelper.logMemoryUsage();
	}
}
// EOF
