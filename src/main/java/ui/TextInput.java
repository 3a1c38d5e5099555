/*
 * A single-line text entry widget holding its text in a StringBuffer with a caret index. Digit
 * keys are handed to a KeyHandler, while arrow, star, pound and clear keys insert spaces, delete
 * or move focus. FIRE or loss of focus notifies a FieldListener. Input mode bits choose which
 * characters isAllowedChar accepts and which glyphs set the width estimate. While focused,
 * paintContent draws only the window scrollStart..visibleEnd that fits the box, followed by a red
 * caret or by the composed character shown inverted. activate offers a native TextBox whose result
 * replaces the text through setText.
 */
package ui;

import entities.AppSettings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.FieldListener;

public final class TextInput extends Widget {
    /**
     * Sets the buffer's initial capacity, the auto width, the room check for space insertion and
     * the native TextBox limit.
     */
    public int maxLength;
    public Font font;
    /**
     * Bit flags read by isAllowedChar: 4 digits, 1 upper case, 2 lower case; they also choose the
     * glyphs measured for charWidth.
     */
    public int inputMode;
    public boolean allowSpaces;
    public boolean autoCapitalize;
    public boolean allowFocusChange;
    /**
     * Public focus flag honoured alongside the parent's focus; this class only initializes it to
     * false.
     */
    public boolean focused;
    private StringBuffer text;
    /**
     * Index where the next character goes; inserts advance it and deletions step it back.
     */
    private int caretPos;
    /**
     * Widest character for the input mode, used for auto width and for backspace's rescroll
     * margin.
     */
    private int charWidth;
    /**
     * Index of the last character painted while focused; recomputed on each paint and adjusted by
     * inserts and backspace in between.
     */
    private int visibleEnd;
    private int scrollStart;
    private KeyHandler keyHandler;

    private String allowedChars;
    private FieldListener changeListener;

    public TextInput(final int maxLength, final Font font,
            final int inputMode, final int x, final int y, int width) {

        allowedChars = new String();
        allowSpaces = false;
        allowFocusChange = false;
        focused = false;

        this.maxLength = maxLength;
        this.font = font;
        this.inputMode = inputMode;
        this.setForegroundColor(0x000000);
        text = new StringBuffer(maxLength);
        keyHandler = new KeyHandler(this);
        bordered = true;
        interactive = true;

        // Widest character the input mode can produce
        switch (inputMode) {
            case 1:
            case 3:
            case 5:
            case 7:
                charWidth = Math.max(font.charWidth('M'), font.charWidth('W'));
                break;
            case 2:
            case 6:
                charWidth = Math.max(font.charWidth('0'), font.charWidth('w'));
                break;
            default:
                charWidth = font.charWidth('0');
                break;
        }

        this.x = x;
        this.y = y;
        // A negative width asks for auto sizing: maxLength 10 with 8-pixel characters gives
        // 10*8+6+5 = 91.
        if (width > -1) {
            this.width = width;
        } else {
            this.width = ((maxLength * charWidth) + 6) + 5;
        }
        this.height = font.getHeight() + AppSettings.fontHeightMod + 2;
        this.scrollStart = 0;
    }

    public final void paintContent(final Graphics g,
            final boolean ignoreParentFocus) {
        int vertPos = font.getHeight() + AppSettings.fontVertMod
            + AppSettings.oTextFieldVertMod + 1;

        boolean scrollTextAfterCaret = false;

        // The white background is filled only for the own focus flag or when parent focus is
        // ignored.
        if (this.focused || ignoreParentFocus) {
            g.setColor(0xFFFFFF);
            g.fillRect(getScreenX(), getScreenY(), width - 1, height - 1);
        }
        /* Finally, the text: */
        if (text.length() > 0) {
            // Grows a string from scrollStart until its width reaches the box width minus 9
            // (3-pixel left inset, 6-pixel right margin). The last index before that becomes
            // visibleEnd, and the text is flagged to scroll; without overflow, visibleEnd is the
            // last character.
            visibleEnd = text.length() - 1;
            String sharedString = "";
            for (int i = scrollStart; i < text.length(); i++) {
                sharedString += text.charAt(i);
                if (3 + font.stringWidth(sharedString) + getScreenX()
                        >= getScreenX() + getWidth2() - 3 - 3) {
                    visibleEnd = i - 1;
                    scrollTextAfterCaret = true;
                    break;
                }
            }
        }

        g.getColor();
        highlighted = parent.getFocused() == this || focused ? true : false;

        if (text != null && text.length() > 0) {

            g.setFont(font);

            if ((!ignoreParentFocus) && (!focused)) {
                // when not focused, use white text if the background is
                // dark (<80), otherwise the foreground color
                g.setColor(this.getBackgroundColor());
                if (g.getGrayScale() < 80) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(this.getForegroundColor());
                }
            } else {
                g.setColor(this.getForegroundColor());
            }

            char[] visible = new char[(visibleEnd + 1) - scrollStart];
            text.getChars(scrollStart, visibleEnd + 1, visible, 0);

            // Focused fields draw only the visible window; unfocused ones draw the whole text from
            // the left inset.
            if ((parent.getFocused() == this || focused)) {

                g.drawString(new String(visible), getScreenX() + 3,
                        getScreenY() + vertPos, Graphics.BOTTOM | Graphics.LEFT);

            } else {
                g.drawString(text.toString(), getScreenX() + 3,
                        getScreenY() + vertPos, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (parent.getFocused() == this || focused) {
            int visibleCharsEndX = getScreenX() + 3;
            int visibleCharsWidth;
            if (text.length() > 0) {
                char[] visible = new char[(visibleEnd + 1) - scrollStart];
                text.getChars(scrollStart, visibleEnd + 1, visible, 0);
                if (visible.length > 0) {
                    visibleCharsWidth
                            = font.charsWidth(visible, 0, visible.length);
                    // The caret position is the left inset plus the width of the visible
                    // characters.
                    visibleCharsEndX += visibleCharsWidth;
                }
            }
            // Outside composition, a two-pixel red caret sits right after the last visible
            // character.
            if (!keyHandler.isComposing()) {
                g.setColor(0xFF0000);
                g.drawLine(visibleCharsEndX, getScreenY() + 2,
                        visibleCharsEndX, getScreenY() + height - 4);
                g.drawLine(visibleCharsEndX + 1, getScreenY() + 2,
                        visibleCharsEndX + 1, getScreenY() + height - 4);
            } else if (caretPos > 0 && caretPos <= text.length()) {
                char currentChar = text.charAt(caretPos - 1);
                int beforeCharsStartX = visibleCharsEndX
                    - font.charWidth(currentChar);
                // scrollStart becomes visibleEnd - 1, keeping two characters, or visibleEnd + 1,
                // an empty window, when visibleEnd is 1 or less. The box is blanked and redrawn,
                // and the new scrollStart persists for later paints.
                if (scrollTextAfterCaret) {
                    scrollStart = visibleEnd + 1;
                    if (visibleEnd > 1) {
                        scrollStart = visibleEnd - 1;
                    }

                    int oldColor = g.getColor();
                    g.setColor(0xFFFFFF);
                    g.fillRect(getScreenX(), getScreenY(), getWidth2(),
                            getHeight2());
                    g.setColor(oldColor);

                    char[] visible = new char[(visibleEnd + 1) - scrollStart];
                    text.getChars(scrollStart, visibleEnd + 1, visible, 0);
                    visibleCharsWidth = font.charsWidth(visible, 0,
                            visible.length);
                    beforeCharsStartX = getScreenX() + 3 + visibleCharsWidth;
                    g.drawString(new String(visible), getScreenX() + 3,
                            getScreenY() + vertPos,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                g.fillRect(beforeCharsStartX, getScreenY() + 1,
                        font.charWidth(currentChar) + 1, height - 2);
                g.setColor(0xFFFFFF);
                g.drawChar(currentChar, beforeCharsStartX + 1,
                        getScreenY() + vertPos,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Extra characters accepted by isAllowedChar beyond the mode's classes.
     */
    public final void setAllowedChars(final String al) {
        allowedChars = al;
    }

    public final void setText(final String t) {
        scrollStart = 0; // the new text is shown from its start
        if (t.length() > 0) {
            insertString(t);
            // The caret goes after the last character, and capacity is raised to maxLength.
            text = new StringBuffer(t);
            text.ensureCapacity(maxLength);
            caretPos = text.length();
        } else {
            text = new StringBuffer(maxLength);
            caretPos = 0;
        }
        markDirty();
    }

    private void insertString(String str) {
        StringBuffer tmp = new StringBuffer(str);
        for (int i = 0; i < tmp.length(); i++) {
            if (isAllowedChar(tmp.charAt(i))) {
                continue;
            }
        }
    }

    private boolean isAllowedChar(char c) {
        // A character passes when any enabled class matches: with mode 5 (4|1), '7' and 'Q' pass,
        // and 'q' passes only if allowedChars lists it.
        return ((((inputMode & 4) > 0) && (Character.isDigit(c)))
                || (((inputMode & 1) > 0) && (Character.isUpperCase(
                                c)))
                || (((inputMode & 2) > 0) && (Character.isLowerCase(
                        c)))
                || ((allowedChars.length() > 0) && (allowedChars.indexOf(c)
                                                    > -1))
                || (allowSpaces && c == ' '));
    }

    public final String getText() {
        return text.toString();
    }

    /**
    Key handler for text fields
    */
    public final void handleKey(final int key) {
        int loGameAction = 0;
        try {
            // Key codes without a game action can make getGameAction throw; the action then stays
            // 0, so only the direct key-code tests below apply.
            loGameAction = ((Canvas) screen).getGameAction(key);
        } catch (IllegalArgumentException ex) {
            System.out.println("ex on getGameAction for OTextField keyPressed");
        }

        if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
            // Key 0 inserts a space when spaces are allowed, the mode is not digits-only (4) and
            // there is room; other digits go to the KeyHandler, which marks the field dirty only
            // when it returns true.
            if ((key == Canvas.KEY_NUM0) && (inputMode != 4)
                    && (allowSpaces) && text.length() < maxLength) {
                text.insert(caretPos++, ' ');
                // visibleEnd advances with each insert so the focused window keeps its end until
                // the next paint recomputes it.
                visibleEnd++;
                markDirty();
                if (screen != null) {
                    screen.clear();
                }
                return;
            }
            if (keyHandler.keyPressed(key)) {
                markDirty();
            }
        } else {

            /* Clear key pressed events */
            keyHandler.clearPending();
            // Branch order matters: LEFT deletes while the caret is past 0 and moves focus back
            // only at position 0. RIGHT, # and * insert a space when allowed, and RIGHT moves
            // focus forward only when spaces are off.
            if ((loGameAction == Canvas.LEFT
                    || key == AppSettings.backKeyCode
                    || key == AppSettings.clearKeyCode)
                    && (caretPos > 0)) {
                backspace();
            } else if (allowFocusChange && loGameAction == Canvas.LEFT
                    && caretPos == 0) {
                parent.focusNext(false);
                markDirty();
            } else if ((loGameAction == Canvas.RIGHT
                    || key == Canvas.KEY_POUND
                    || key == Canvas.KEY_STAR)
                    && allowSpaces && text.length() < maxLength) {
                text.insert(caretPos++, ' ');
                visibleEnd++;
                markDirty();
            } else if (allowFocusChange && loGameAction == Canvas.RIGHT
                    && (!allowSpaces)) {
                parent.focusNext(true);
                markDirty();
            } else if (loGameAction == Canvas.FIRE) {
                // FIRE commits: pending composition is dropped and the change listener is told,
                // the same steps onFocusLost runs.
                keyHandler.clearPending();
                if (changeListener != null) {
                    changeListener.onFieldChanged(this);
                }
                markDirty();
            } else if (loGameAction == Canvas.DOWN) {

                parent.focusNext(true);
                markDirty();
            } else if (loGameAction == Canvas.UP) {
                parent.focusNext(false);
                markDirty();
            }
        }

        if (screen != null) {
            screen.clear();
        }
    }

    /**
     * Requires caretPos above 0. When the deletion empties the visible window, it walks back from
     * visibleEnd collecting characters until their width reaches the box width less 9 and one
     * charWidth. It then moves scrollStart and visibleEnd back by two thirds of that count, so 6
     * characters move both back by 4. If the text never fills that width, the window resets to the
     * whole text.
     */
    public final void backspace() {
        text.deleteCharAt(--caretPos);
        visibleEnd--;
        if (visibleEnd + 1 - scrollStart == 0) {
            int accumulator;
            String sharedString = "";
            for (int i = 0; i < text.length(); i++) {
                sharedString += text.charAt(visibleEnd - i);
                accumulator = getWidth2() - 6 - 3 - charWidth;
                if (font.stringWidth(sharedString) >= accumulator) {
                    scrollStart -= ((i + 1) * 2) / 3;
                    visibleEnd -= ((i + 1) * 2) / 3;
                    markDirty();
                    screen.clear();
                    return;
                }
            }
            scrollStart = 0;
            visibleEnd = text.length() - 1;
        }
        markDirty();
    }

    /**
    * If this field has focus, mark it for redraw; then clear the screen.
    */
    public final void refreshIfFocused() {
        if (parent.getFocused() == this || focused) {
            markDirty();
        }
        if (screen != null) {
            screen.clear();
        }
    }

    public final void onFocusLost() {
        keyHandler.clearPending();
        if (changeListener != null) {
            changeListener.onFieldChanged(this);
        }
        markDirty();
    }

    public final void pointerPressed(int x, int y) {
        // Takes focus through the parent and repaints the canvas; containers are excluded.
        if (this.containsPoint(x, y) && this.hasParent()
                && !this.isContainer()) {
            parent.setFocused(this);
            parent.markDirty();
            if (screen != null) {
                ((Canvas) screen).repaint();
            }
        }
    }

    public final void insertChar(char c) {
        // Capitalizes at the start and after a space, judged by the end of the text rather than
        // the caret: typing 'b' after "a " inserts 'B'.
        if (autoCapitalize && (text.length() == 0
                || text.charAt(text.length() - 1) == ' ')) {
            c = Character.toUpperCase(c);
        }
        text.insert(caretPos++, c);
    }

    public final void deleteChar() {
        // Does nothing when the caret is at the start.
        if (text != null && caretPos > 0) {
            text.deleteCharAt(--caretPos);
        }
    }

    public final int length() {
        return text.length();
    }

    public final String getAllowedChars() {
        return allowedChars;
    }

    public final void setChangeListener(final FieldListener l) {
        changeListener = l;
    }

    /** Lets the user type the text in a native text box titled AppSettings.lcduiTextFieldTitle (OK soft key on a focused field). */
    public final void activate() {
        final javax.microedition.lcdui.TextBox box = new javax.microedition.lcdui.TextBox(
                AppSettings.lcduiTextFieldTitle, getText(), maxLength, javax.microedition.lcdui.TextField.ANY);
        box.addCommand(util.Commands.okCommand);
        box.setCommandListener(new javax.microedition.lcdui.CommandListener() {
            // Any command on the box copies its text back through setText and returns the display
            // to this field's screen.
            public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
                setText(box.getString());
                util.UiHelper.display.setCurrent((javax.microedition.lcdui.Displayable) screen);
            }
        });
        util.UiHelper.display.setCurrent(box);
    }
}
