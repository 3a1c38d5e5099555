package util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * All working state is static, so wrapText is not reentrant and must not run on two threads at
 * once.
 */
public final class TextWrapper {

	private static int lineCount, remainingWidth, maxWidth;
	private static Vector lines;
	private static String currentLine;
	
	public static StringTable wrapText(String srcText, Font srcFont, 
			int maxLineWidth, int maxLineCount, boolean trimSpace) {
	    
	    String text;
	    boolean skipSpaces;
	    // The text is trimmed either way. trimSpace only decides whether empty words from repeated
	    // spaces are dropped.
	    if (trimSpace){
	        text = srcText.trim();
	        skipSpaces = true;
	    } else {
	        text = srcText.trim();
	        skipSpaces = false;
	    }
	    
	    Vector wordsV = splitWords(text, skipSpaces, srcFont, maxLineWidth);
	    maxWidth = maxLineWidth;
	    lineCount = 0;
	    lines = new Vector();
	    
	    int size = wordsV.size();
	    if (size < 0) 
	        return null;
	    String[] words = new String[size];
	    int[] widths = new int[size];
	    wordsV.copyInto(words);
	    int SpaceW = srcFont.stringWidth(" ");
	    for (int i=0; i<size; i++) {
	        widths[i] = srcFont.stringWidth(words[i]);
	    }
	    remainingWidth = maxWidth;
	    for (int i=0; i<size; i++) {
	        if (widths[i] < 0) {
	            // words with a negative width are skipped
	        } else if (words[i].equals("<br>")) {
	            wrapLine();
	        } else if (remainingWidth > widths[i]) {
	            currentLine = (currentLine == null ? words[i] : currentLine + words[i]);
	            remainingWidth -= widths[i];
	            // With no room left for the trailing space, the line is closed at once.
	            if (remainingWidth > SpaceW) {
	                currentLine += " ";
	                remainingWidth -= SpaceW;
	            } else {
	                wrapLine();
	            }
	        } else {
	            // A word at least as wide as a line gets a line of its own. If no line is open, a
	            // " " line is emitted before it.
	            if (widths[i] >= maxWidth) {
	                wrapLine();
	                currentLine = words[i];
	                wrapLine();
	            } else {
	                wrapLine();
	                // Retry the same word on the fresh line.
	                i--;
	            }
	        }
	        // Once the limit is hit, all remaining words go onto one last line without any width
	        // check, so that line can overflow.
	        if (lineCount == maxLineCount) {
	            if (currentLine != null) // the line just wrapped holds word i: the rest go on one more line
	                wrapLine();
	            for(i++; i<size; i++) {
	                currentLine = (currentLine == null ? words[i] : currentLine + words[i]);
	                currentLine += ' ';
	            }
	            break;
	        }
	    }
	    // Flushes the open line. If none is open, a " " line is still added.
	    wrapLine();
	    StringTable st = new StringTable(lines.size());
	    for (int i=0; i<lines.size(); i++) {
	        st.add((String)lines.elementAt(i));
	    }
	    return st;
	}
	
	private static void wrapLine() {
	    // Blank lines are stored as a single space, never as null.
	    lines.addElement((currentLine == null ? " " : currentLine));
	    remainingWidth = maxWidth;
	    currentLine = null;
	    lineCount++;
	}
	
	/****************************************************************************************
	 * splitWords - returns a vector of strings - in regular text case, these would be
	 * the words of the input text.
	 * 
	 * This method turns line breaks into <br>'s for html wrapping and divides words that are
	 * wider than the screen
	 */
	private static Vector splitWords(String txt, boolean bTrimSpace, Font f, int maxWidth) {
		String txt2; int idx;
		
		// parse for "\n" and convert to " <br> " for HTML wrapping
		String wrkTxt = new String();
		if ((idx = txt.indexOf('\n')) < 0)
			wrkTxt = txt;
		else {
			
			int iStart = 0;
			// Each '\n' becomes a spaced <br> token. The text is trimmed first, so no newline sits
			// at index 0, and consecutive newlines give consecutive <br> tokens.
			while (idx > 0) {

				if (iStart == 0)
					wrkTxt = txt.substring(iStart, idx);
				else if (idx>iStart)
					wrkTxt = wrkTxt + txt.substring(iStart, idx);
				
				wrkTxt = wrkTxt + " <br> ";
				
				iStart = idx + 1;
				idx = txt.indexOf('\n', iStart);
			}
			wrkTxt = wrkTxt + txt.substring(iStart);
		}
		
		txt = wrkTxt;
		
		Vector words = new Vector();
		int start, end;
		start = 0;
		do {
			end = txt.indexOf(' ', start);
			if (bTrimSpace == true) {
				// Skips the empty words left by repeated spaces.
				while (end == start) {
					start++;
					end = txt.indexOf(' ', start);
				}
			}
			if (end > -1) {

				// if this word is wider than the page, split off pieces that fit
				while (f.stringWidth(txt.substring(start, end)) > maxWidth) {
					
					txt2 = txt.substring(start, end);
					StringBuffer sb = new StringBuffer();
					int i = 0;
					// Pieces stop about one 'W' short of maxWidth.
					while (f.stringWidth(sb.toString()) < (maxWidth-f.charWidth('W')))
						sb.append(txt2.charAt(i++));
					
					words.addElement(sb.toString());
					// Split pieces get no separator, and the rest of the word is measured again.
					start += i;
				}

				words.addElement(txt.substring(start,end));
				start = end + 1;
			}
		} while (end > -1);
		// The text after the last space is always added without the width split. An empty text
		// gives one empty word.
		words.addElement(txt.substring(start));
		return words;
	}

}
