/*
 * Stores a code and pin and builds the query fragment that sends them. The fragment is encrypted
 * or plain depending on AppSettings.encCode, and parseFrom fills both values from tokenized lines.
 */
package entities;

import util.ByteTokenizer;
import util.UrlCodec;

public final class RequestParams extends Entity
{
	public String requestQuery;
	private String pin;
	private String code;

	/**
	 * code and pin keep the raw arguments. getCode therefore returns the unencrypted code even
	 * when requestQuery carries the encrypted form under "ic".
	 */
	public final void buildQuery(String upin, String ucode)
	{
		code = ucode;
		pin = upin;
		if (AppSettings.encCode)
		{
			try
			{
				ucode = UrlCodec.encrypt(6, ucode);
				requestQuery = "&ic=" + ucode + "&pin=" + upin;
				return;
			}
			// falls back to the plain code
			catch (Exception e)
			{
			}
		}
		requestQuery = "&code=" + ucode + "&pin=" + upin;
	}

	public final String getCode()
	{
		return code;
	}

	public final String getPin()
	{
		return pin;
	}

	public final void parseFrom(ByteTokenizer parser)
	{
		try
		{
			// In the stream the code line comes before the pin line. A third line is skipped, and
			// a label follows only when advance succeeds.
			String line = parser.readLine();
			buildQuery(parser.readLine(), line);
			parser.readLine();
			if (parser.advance())
			{
				this.label = parser.readLine();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
