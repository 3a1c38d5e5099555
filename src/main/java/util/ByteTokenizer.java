/*
 * Splits a byte buffer into text lines and length-prefixed binary blocks through one shared static
 * instance. obtain() rebinds that instance to new data, so all callers share position and atEnd.
 * Image reads take a marker line and a decimal length line, then that many raw bytes. advance()
 * skips past the next endByte, stepping over embedded image and tag blocks.
 */
package util;

import javax.microedition.lcdui.Image;

import entities.AppSettings;

public final class ByteTokenizer {
	
	private byte lineEnd, endByte, tagToken;
	private byte imageToken;
	private boolean atEnd;
	public int position, length;
	public byte[] data = null;
	public static ByteTokenizer instance;
	
	private ByteTokenizer(
		byte[] data,
		int position,
		int length,
		byte lineEnd,
		byte endByte) {
		
		this.data = data;
		this.position = position;
		this.lineEnd = lineEnd;
		this.endByte = endByte;
		this.tagToken = 28;
		this.imageToken = 29;
		this.length = length;
		this.atEnd = false;
	}

	public static ByteTokenizer obtain(
		byte[] data,
		int position,
		int length,
		byte lineEnd,
		byte endByte) {
			
		if (instance == null) instance = new ByteTokenizer(data, position, length, lineEnd, endByte);
		else {
			instance.data = data;
			instance.position = position;
			instance.lineEnd = lineEnd;
			instance.endByte = endByte;
			instance.imageToken = 29;
			instance.length = length;
			instance.atEnd = false;
		}
		return instance;
	}

	/**
	 * Returns the bytes from position up to the terminator, without it, and leaves position just
	 * past it. For example, with data "ab\ncd" and lineEnd '\n' it returns "ab" with position 3,
	 * then "cd" with atEnd set at length, then null. Carriage returns are rewritten to '\n' in the
	 * shared array.
	 */
	public final String readLine() {
		
		if (atEnd) return null;
		
		int i = position;
		for (boolean go = true; go; i++) {
			
			if (i >= length) {
				atEnd = true;
				if (i == position) return null;
				String last = new String(data, position, i - position); // a last line without its terminator
				position = i;
				return last;
			}

			if (data[i] == lineEnd)
				go = false;
			else if (data[i] == endByte) {
				go = false;
				atEnd = true;
			}
			else if (data[i] == '\r') {
				data[i] = '\n';
			}
		}
		
		String s = new String(data, position, i - position - 1);
		position = i;
		return s;
	}

	/**
	 * If an earlier read already hit endByte, this only clears atEnd. Otherwise it scans to the
	 * next endByte and returns the index just after it; with endByte '|' and data "x|y" from 0 it
	 * returns 2. It returns -1 when length comes first.
	 */
	private int skipMarkup() {
		
		int bpos = position;

		if (atEnd) {
			atEnd = false;
			if (bpos>=length) return -1;
		}
		else {
			// readLine() may also set atEnd while skipping blocks
			while(!atEnd) {
				if (bpos>=length) return -1;
				if (data[bpos]==endByte) {
					atEnd = true;
				}
				
				// The skip helpers move position through the header lines and the block, so bpos
				// is resynced to it. readLine then consumes the rest of that line unless the next
				// byte ends the record.
				if (data[bpos] == imageToken) {
					bpos = skipBlock();
					if (bpos + 1 < length && data[bpos+1] != endByte) // a block may end the data
						readLine();
				}
				
				if (bpos < length && data[bpos] == tagToken) {
					bpos = skipTagBlock();

					if (bpos + 1 < length && data[bpos+1] != endByte) 
						readLine();
				}
				bpos++;
			}
			atEnd = false;
		}
		return bpos;
	}
	
	public final boolean isImageToken() {
		if (data[position] == imageToken) return true;
		return false;
	}
	
	public final boolean isImageStart() {
		if (data[position] == imageToken) return true;
		return false;
	}
	
	public final byte[] readBytes(int rbytes) {
		
		byte[] rdata = new byte[rbytes];
		System.arraycopy(data, position, rdata, 0, rbytes);
		position += rbytes;
		return rdata;
	}
	
	/**
	 * Returns null and leaves position unchanged unless the current byte is imageToken. A length
	 * line that is not a decimal number throws NumberFormatException.
	 */
	public final byte[] readImageBytes() {
		
		if(data[position] != imageToken) {
			System.out.println("Not an imageToken: "+data[position]); 
			return null;
		}
		
		String tDump = readLine();
		int ilen = Integer.parseInt(readLine());
		StringBuffer _sb = new StringBuffer();
		_sb.append("BAP-nI(), ilen = ");
		_sb.append(ilen);
		_sb.toString();
		byte[] idata = null;
		idata = new byte[ilen];
		for (int i=0; i<ilen; i++)
			idata[i] = data[i+position];
		position+=ilen;

		return idata;
	}
	
	public final byte[] readLengthPrefixedBytes() {
		byte[] idata = null;
		int ilen = Integer.parseInt(readLine());
		idata = new byte[ilen];
		for (int i=0; i<ilen; i++)
			idata[i] = data[i+position];
		position+=ilen;

		return idata;
	}
	
	public final Image readImage() {
		if(data[position] != imageToken) {
			System.out.println("Not an imageToken: "+data[position]); 
			return null;
		}
		
		String tDump = readLine();
		int ilen = Integer.parseInt(readLine());
		StringBuffer _sb = new StringBuffer();
		_sb.append("BAP-nI(), ilen = ");
		_sb.append(ilen);
		_sb.toString();
		return decodeImage(ilen);
	}
	
	/**
	 * A zero or negative ilen yields null and moves nothing. With AppSettings.pngReadBug the bytes
	 * are first copied to their own array at offset 0. position advances only after createImage
	 * succeeds, since that call throws on undecodable data.
	 */
	public final Image decodeImage(int ilen)
	{
		Image image = null;
		
		if (ilen>0) {

			final byte[] idata;
			final int ioff;
			final int ilon;
	
			if (AppSettings.pngReadBug) {
				byte[] nidata = new byte[ilen];
				for (int i=0; i<nidata.length; i++)
					nidata[i] = data[i+position];
				idata = nidata;
				ioff = 0;
				ilon = idata.length;
			} else {
				idata = data;
				ioff = position;
				ilon = ilen;
			}
			
			image = Image.createImage(idata, ioff, ilon);
			position+=ilen;
		}
		
		return image;
	}
	
	/**
	 * Reads a marker line and a length line, then skips that many bytes; an empty or missing
	 * length skips nothing more.
	 */
	private int skipBlock() {
		String tDump = readLine();
		tDump = readLine();
		if (tDump == null || tDump.length() == 0) return position;
		int blen = Integer.parseInt(tDump);
		position += blen;
		return position;
	}
	
	/**
	 * The same as skipBlock, except that the length is on the fifth header line.
	 */
	private int skipTagBlock() {
		String tDump = readLine();
		tDump = readLine();
		tDump = readLine();
		tDump = readLine();
		tDump = readLine();
		if (tDump == null || tDump.length() == 0) return position;
		int blen = Integer.parseInt(tDump);
		position += blen;
		return position;
	}
	
	/**
	 * Returns false, leaving position unchanged, when no further record exists.
	 */
	public final boolean advance() {
		int nloc;
		if ((nloc = skipMarkup()) < 0) return false;
		position = nloc;
		return true;
	}
	
}
