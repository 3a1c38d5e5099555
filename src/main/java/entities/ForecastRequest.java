/*
 * Carries one request through the program. The constructor fixes the request type and the
 * WidgetCommandListener it came from. Callers fill in public fields for content, size,
 * identifiers, credentials, payloads and status as each request needs. isExtendedType classifies
 * the type by a numeric threshold, and toString builds a one-line debug summary.
 */
package entities;

import ui.WidgetCommandListener;

public final class ForecastRequest
{
	/**
	 * The constructor assigns this, yet toString still treats a negative value as "no type" and
	 * prints no page name for it.
	 */
	public int				requestType			= -1;
	public int				contentTypeIndex	= -1;
	public int				dataType			= -1;
	public int				width				= 0;
	public int				height				= 0;
	public int				frames				= 0;
	public int				scale				= -1;
	public String			format				= null;
	public String			hoidSpec;
	public String			ulocSpec;
	public String			extraSpec;
	public String			label;
	public WidgetCommandListener	screen;
	public String			url;
	public String			requestString;
	public int				retryCount			= 0;
	public String			overwrite;
	public String			code;
	public String			pin;
	public String			aregCode;
	public String			newName;
	public String			wxCode			= "";

	public String			source;
	public String			phoneNumber;
	public int				deletedIndex;
	public int				currentIndex;
	public int				alertFlags;
	public String			email;
	public String			confirmCode;
	public boolean			sprintLbs;
	public byte[]			payload;
	public String			payloadType;
	public byte[]			rawPayload;
	public String			rawType;
	public String			userId;
	public String			token;
	public int				priority;
	public int				payloadLength;
	public String			note;
	public boolean			active				= false;
	public boolean			persistent;
	public boolean			optional;
	public String			service;
	public boolean			closed				= false;

	public ForecastRequest(int requestType, WidgetCommandListener screen)
	{
		this.requestType = requestType;
		this.screen = screen;
	}

	/**
	 * True for every type code of 35 or more. False below that, including -1.
	 */
	public final boolean isExtendedType()
	{
		if (this.requestType >= 35)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A non-negative requestType must be a valid index into util.UiStrings.pageNames, or the
	 * lookup throws. dataType, the two specs, size, frames and scale are always printed, with null
	 * strings shown as "null". format, url and requestString appear only when set.
	 */
	public final String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("[Request: ");
		if (this.requestType > -1)
		{
			ret.append(util.UiStrings.pageNames[this.requestType]);
		}
		if (this.contentTypeIndex > -1)
		{
			ret.append(",contentType=" + this.contentTypeIndex);
		}
		ret.append(",dataType=" + this.dataType);
		ret.append(",hoidSpec=" + this.hoidSpec);
		ret.append(",ulocSpec=" + this.ulocSpec);
		ret.append(",w=" + this.width);
		ret.append(",h=" + this.height);
		ret.append(",frames=" + this.frames);
		ret.append(",scale=" + this.scale);
		if (this.format != null)
		{
			ret.append(",format=" + this.format);
		}
		if (this.url != null)
		{
			ret.append(",url=" + this.url);
		}
		if (this.requestString != null)
		{
			ret.append(",reqStr=" + this.requestString);
		}
		return ret.toString();
	}

	/** Set when the reply could not be handled for lack of memory or a security exception: only Exit is offered. */
	public boolean			lowMemory			= false;
}
