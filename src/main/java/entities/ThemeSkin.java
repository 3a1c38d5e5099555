/*
 * Holds the single shared theme, whose images and colors are used for drawing. getInstance creates
 * it lazily, and the constructor loads the bundled bar and selection images. initDefaults then
 * sets built-in colors and the splash animation, while copyFrom or parseFrom replace them from
 * brand data. parseFrom also writes the global AppSettings.noFooter flag, so a theme without a
 * footer image turns footers off for the whole program.
 */
package entities;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import util.ByteTokenizer;
import util.UiHelper;

public final class ThemeSkin extends Entity
{
	public Image headerImage, footerImage, selImage, sel2Image, barImage, barStartImage, barEndImage;

	public int backColor, borderColor, textColor, focusColor, accentColor, shadowColor;

	public String entryKey = "0";

	public BrandDetail splashAnim;

	private ThemeSkin()
	{
		try
		{
			this.barImage = Image.createImage("/res/bar.png");
			this.barStartImage = Image.createImage("/res/barstart.png");
			this.barEndImage = Image.createImage("/res/barber.png");
			this.selImage = Image.createImage("/res/sel.png");
			this.sel2Image = Image.createImage("/res/sel2.png");
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Does nothing when AppSettings.smallBrand is set, leaving the current images and colors in
	 * place. The splash animation is taken from be only when noWaitAnim is off.
	 */
	public final void copyFrom(p be)
	{
		if (!AppSettings.smallBrand)
		{
			this.barImage = be.image3;
			this.barStartImage = be.image4;
			this.barEndImage = be.image5;
			this.sel2Image = be.image2;
			if (!AppSettings.noWaitAnim)
			{
				this.splashAnim = be.detail;
			}
			this.borderColor = be.colorSecondary;
			this.backColor = be.colorPrimary;
			this.textColor = be.colorShadow;
			this.accentColor = be.colorAccent;
			this.focusColor = be.colorHighlight;
		}
	}

	private static ThemeSkin instance = null;

	public static ThemeSkin getInstance()
	{
		if (instance == null)
		{
			instance = new ThemeSkin();
		}
		return instance;
	}

	/**
	 * Overwrites colors and the splash animation but no images. Under noWaitAnim the existing
	 * splashAnim is left untouched. Under noSplashAnim the animation keeps its image but its width
	 * drops to 1. If the splash image fails to load, splashAnim becomes null.
	 */
	public final void initDefaults()
	{
		this.borderColor = 13421772;
		this.backColor = 16316584;
		this.textColor = 4211854;
		this.accentColor = 12582912;
		this.shadowColor = 12582912;
		this.focusColor = 3751294;
		if (!AppSettings.noWaitAnim)
		{
			this.splashAnim = new BrandDetail();
			this.splashAnim.width = 12;
			this.splashAnim.height = 270;
			this.splashAnim.depth = 300;
			if (AppSettings.noSplashAnim)
			{
				this.splashAnim.width = 1;
			}
			try
			{
				this.splashAnim.image = Image.createImage("/res/splash_anim.png");
			}
			catch (IOException ioe)
			{
				this.splashAnim = null;
			}
		}
	}

	/**
	 * Reads fields in a fixed order, with each image followed by a separator line that is read and
	 * discarded. The splash lines are consumed only when noWaitAnim is off, so the stream layout
	 * must match that flag.
	 */
	public final void parseFrom(ByteTokenizer parser)
	{
		this.headerImage = parser.readImage();
		parser.readLine();
		this.footerImage = parser.readImage();
		parser.readLine();
		// When no footer image arrives, footers are switched off globally. When noFooter was
		// already on, any received footer is dropped. Nothing here ever sets the flag back to
		// false.
		if (this.footerImage == null)
		{
			AppSettings.noFooter = true;
		}
		if (AppSettings.noFooter)
		{
			this.footerImage = null;
		}
		this.selImage = parser.readImage();
		parser.readLine();
		if (!AppSettings.noWaitAnim)
		{
			parser.readLine();
			this.splashAnim = BrandDetail.readFrom(parser);
		}
		// the color section is optional
		if (!parser.advance())
		{
			return;
		}
		this.backColor = UiHelper.parseColor(parser.readLine(), 13684944);
		this.borderColor = UiHelper.parseColor(parser.readLine(), 16777215);
		// This color line is read only to keep the stream position; its value is discarded.
		UiHelper.parseColor(parser.readLine(), 16777215);
		parser.advance();
		this.textColor = UiHelper.parseColor(parser.readLine(), 0);
		this.accentColor = UiHelper.parseColor(parser.readLine(), 8388608);
		this.shadowColor = UiHelper.parseColor(parser.readLine(), 128);
		parser.readLine();
		parser.readLine();

		// The focus color is parsed as hexadecimal after a two-character prefix, so "0x3A3A3A"
		// becomes 0x3A3A3A. A missing line copies textColor instead.
		String fcId = parser.readLine();
		if (fcId != null)
		{
			this.focusColor = Integer.parseInt(fcId.substring(2), 16);
		}
		else
		{
			this.focusColor = this.textColor;
		}
		parser.advance();
		this.sel2Image = parser.readImage();
		parser.readLine();
		this.barStartImage = parser.readImage();
		parser.readLine();
		this.barEndImage = parser.readImage();
		parser.readLine();
		this.barImage = parser.readImage();
		parser.advance();
		// entryKey keeps "0" when the stream has no key line.
		String key = parser.readLine();
		if (key != null)
		{
			this.entryKey = key;
		}
		parser.advance();
	}
}
