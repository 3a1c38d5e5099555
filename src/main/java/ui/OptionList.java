/*
 * Draws a vertical list of text rows in the menu font and marks one row as selected with a skin
 * image. Arrow keys move the selection, wrapping at both ends, and report activation or dismissal
 * to a ResultListener. Pointer press, drag and release turn a y coordinate into a row index, using
 * the same row pitch that computeHeight uses. When a ScrollPane is attached, each move asks it to
 * bring the selected row into view. markDirty also invalidates the current screen when that screen
 * is a Popup.
 */
package ui;

import entities.AppSettings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.ResultListener;

import util.UiHelper;

/**
 * Selectable list of text options with a selection marker.
 */
public final class OptionList
        extends Widget {

    /**
     * Text starts iconOffset pixels from the left edge, which is 4 plus the selImage width plus 1;
     * with a selImage 8 px wide that is 13. The offset is always sized from selImage, even when
     * sel2Image is the marker drawn.
     */
    public OptionList(int w, String[] options, int select, int spacing, boolean useAltIcon, ResultListener source) {
        optionArray = null;
        selectedIndex = 0;
        font = null;
        itemSpacing = 0;
        width = w;
        font = AppSettings.menuFont;
        // The passed spacing is used here because itemSpacing is only assigned two lines later.
        height = computeHeight(font, options.length, spacing);
        this.useAltIcon = useAltIcon;
        itemSpacing = spacing;
        optionArray = options;
        selectedIndex = select;
        iconOffset = 2 + 2;
        iconOffset += getSkin().selImage.getWidth() + 1;
        owner = source;
        interactive = true;
        markDirty();
    }

    /**
     * Rows start scrollOffset pixels below the top, and height grows by 2*a to leave an equal
     * margin below; a=3 adds 6. The growth happens on every call, so repeated calls add up.
     */
    public final void setScrollOffset(int a) {
        height+= a * 2;
        scrollOffset = a;
    }

    public final ScrollPane getScrollPane() {
        return scrollPane;
    }

    public final void paintContent(Graphics g, boolean isHighlighted) {
        int _x = getScreenX();
        int _y = getScreenY();
        int _iconOffset = iconOffset;
        // rowY is the top of the current row; it moves down by one row pitch per option.
        int __y = _y + 0;
        g.setFont(font);
        g.setColor(getForegroundColor());
        int rowY = __y + scrollOffset;
        for (int i = 0; i < optionArray.length; i++) {
            // Icons are drawn with a BOTTOM anchor at midY plus half their height, which puts each
            // icon's centre on the row's vertical middle.
            int midY = rowY + font.getHeight() / 2;
            int yi = rowY + font.getHeight();
            g.setColor(getForegroundColor());
            // The selected row gets the marker image at x+1 and its text is drawn in the border
            // colour instead of the foreground colour.
            if (i == selectedIndex) {
            Image ico = useAltIcon ? getSkin().sel2Image : getSkin().selImage;
            g.drawImage(ico, _x + 1, midY + ico.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(getBorderColor());
            } 
            // a leading marker character selects an icon drawn before the text
            if (optionArray[i].startsWith("!")) {
                // The icon is built anew on every paint, sized to font height plus fontHeightMod.
                Image dot = UiHelper.createWarningIcon(getBackgroundColor(), font.getHeight() + AppSettings.fontHeightMod);
                g.drawImage(dot, _x + _iconOffset, midY + dot.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(UiHelper.truncateToWidth(optionArray[i].substring(1), font, getWidth2() - 4 - _iconOffset - dot.getWidth()), _x + _iconOffset + dot.getWidth() + 2, yi + AppSettings.fontVertMod, Graphics.BOTTOM | Graphics.LEFT);
            } else
            if (optionArray[i].startsWith("@")) {
                Image dot = UiHelper.createHurricaneIcon(getBackgroundColor(), font.getHeight() + AppSettings.fontHeightMod);
                g.drawImage(dot, _x + _iconOffset, midY + dot.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(UiHelper.truncateToWidth(optionArray[i].substring(1), font, getWidth2() - 4 - _iconOffset - dot.getWidth()), _x + _iconOffset + dot.getWidth() + 2, yi + AppSettings.fontVertMod, Graphics.BOTTOM | Graphics.LEFT);
            } else
            if (optionArray[i].startsWith("*")) {
                    // '*' passes true to createCheckImage and '^' passes false; otherwise the two
                    // branches are the same.
                    Image dot = CheckBox.createCheckImage(true, getBackgroundColor(), getForegroundColor(), screen);
                g.drawImage(dot, _x + _iconOffset, midY + dot.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(UiHelper.truncateToWidth(optionArray[i].substring(1), font, getWidth2() - 4 - _iconOffset - dot.getWidth()), _x + _iconOffset + dot.getWidth() + 2, yi + AppSettings.fontVertMod, Graphics.BOTTOM | Graphics.LEFT);
            } else
            if (optionArray[i].startsWith("^")) {
                    Image dot = CheckBox.createCheckImage(false, getBackgroundColor(), getForegroundColor(), screen);
                g.drawImage(dot, _x + _iconOffset, midY + dot.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(UiHelper.truncateToWidth(optionArray[i].substring(1), font, getWidth2() - 4 - _iconOffset - dot.getWidth()), _x + _iconOffset + dot.getWidth() + 2, yi + AppSettings.fontVertMod, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // Rows without a prefix get no icon and may use the full width minus 4 and the
                // icon offset.
                g.drawString(UiHelper.truncateToWidth(optionArray[i], font, getWidth2() - 4 - _iconOffset), _x + _iconOffset, yi + AppSettings.fontVertMod, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The row pitch is font height + fontHeightMod + itemSpacing. The pointer handlers and
            // moveUp/moveDown rely on this same value as lh.
            rowY = yi + (AppSettings.fontHeightMod + itemSpacing);
            g.setColor(getForegroundColor());
        }

    }

    /**
     * Only UP, DOWN, RIGHT, FIRE and LEFT game actions do anything. screen.clear runs after every
     * key except a locked RIGHT/FIRE, which returns early.
     */
    public final void handleKey(int keyCode) {
        int action = ((Canvas) screen).getGameAction(keyCode);
        switch (action) {
        case Canvas.UP:
            moveUp();
            break;
        case Canvas.DOWN:
            moveDown();
            break;
        case Canvas.RIGHT:
        case Canvas.FIRE:
            if (locked)
                return;
            if (owner != null)
                if (selectedIndex == -1) {
                    owner.onMenuClosed(this);
                } else {
                    owner.onMenuAction(this);
                }
            break;
        case Canvas.LEFT:
            if (owner != null)
                owner.onMenuClosed(this);
            break;
        default:
            break;
        }
        if (screen != null)
            screen.clear();
    }

    /**
     * The row is (y - screenY - scrollOffset) / lh, capped at the last index. With screenY 40,
     * scrollOffset 0, lh 16 and y 75, that is 35/16 = 2. pressed records an in-bounds press so
     * that drag and release only act after one.
     */
    public final void pointerPressed(int x, int y) {
        if (!containsPoint(x, y)) {
            pressed = false;
            return;
        }
        int lh = font.getHeight() + AppSettings.fontHeightMod + itemSpacing;
        // Taps inside the top margin are ignored and leave pressed unchanged.
        if (scrollOffset > 0 && y < getScreenY() + scrollOffset) {
            System.out.println("exiting pointerReleased: eh=" + scrollOffset
                    + " absy + eh =" + (getScreenY() + scrollOffset));
            return;
        }
        selectedIndex = Math.min((y - 0 - getScreenY() - scrollOffset) / lh,
                optionArray.length - 1);
        markDirty();
        if (screen != null) {
            screen.clear();
        }
        pressed = true;
    }

    /**
     * Recomputes the row at the release point and reports it as an action. pressed is cleared
     * whatever happens, so the next gesture must start with a new press.
     */
    public final void pointerReleased(int x, int y) {
        System.out.println("Pointer (" + x + "," + y + "):" + this);
        System.out.println("top=" + 0);
        System.out.println("absY=" + getScreenY());
        if (containsPoint(x, y) && pressed) {
            int lh = font.getHeight() + AppSettings.fontHeightMod + itemSpacing;
            if (scrollOffset > 0 && y < getScreenY() + scrollOffset) {
                System.out.println("exiting pointerReleased: eh=" + scrollOffset
                        + " absy + eh =" + (getScreenY() + scrollOffset));
                return;
            }
            selectedIndex = Math.min((y - 0 - getScreenY() - scrollOffset) / lh,
                    optionArray.length - 1);
            markDirty();
            if (owner != null)
                owner.onMenuAction(this);
            if (screen != null)
                screen.clear();
        }
        pressed = false;
    }

    /**
     * Moves the selection under the finger without notifying the owner.
     */
    public final void pointerDragged(int x, int y) {
        if (!containsPoint(x, y) || !pressed)
            return;
        int lh = font.getHeight() + AppSettings.fontHeightMod + itemSpacing;
        selectedIndex = Math.min((y - 0 - getScreenY() - scrollOffset) / lh,
                optionArray.length - 1);
        markDirty();
        if (screen != null)
            screen.clear();
    }

    public final void setScrollPane(ScrollPane pane) {
        scrollPane = pane;
    }

    /**
     * count rows at one pitch each, less one trailing spacing. With font 14, fontHeightMod 2,
     * spacing 3 and 4 rows: 4*19-3 = 73. A count of 0 gives -itemSpacing.
     */
    public static int computeHeight(Font font, int count, int itemSpacing) {
        return 0 + 0
                + (count * (font.getHeight() + AppSettings.fontHeightMod + itemSpacing) - itemSpacing)
                + 0;
    }

    /**
     * Takes the wider of the widest option in the plain font and the title in the bold font, then
     * adds 4 + gutterSpace + 1 + 4. A widest entry of 60 with gutter 10 gives 79.
     */
    public static int computeWidth(Font front, Font bold, String title,
            String option[], int gutterSpace) {
        int best = 0;
        for (int i = 0; i < option.length; i++) {
            if (front.stringWidth(option[i]) > best) {
                best = front.stringWidth(option[i]);
            }
        }

        if (title != null) {
            if (bold.stringWidth(title) > best) {
                best = bold.stringWidth(title);
            }
        }

        best += 4;
        best += gutterSpace + 1;
        best += 4;
        return best;
    }

    /**
     * From 0 the index becomes length, and the decrement below turns it into length-1. For 5
     * items: 0→5→4, with scrollToBottom followed by scrollTo. From 1 it becomes 0 with scrollToTop
     * and no decrement. With one item, 0→1→0.
     */
    public final void moveUp() {
        if (locked) {
            return;
        }
        if (selectedIndex == 0) {
            selectedIndex = optionArray.length;
            if (scrollPane != null) {
                scrollPane.scrollToBottom();
            }
        }
        if (selectedIndex == 1) {
            selectedIndex = 0;
            if (scrollPane != null) {
                scrollPane.scrollToTop();
            }
        }
        if (selectedIndex > 0) {
            selectedIndex--;
            if (scrollPane != null) {
                // The visible range passed to scrollTo is pitch*index - spacing up to one pitch
                // further. With pitch 19, spacing 3 and index 2, that is 35..54.
                int yi = 0
                        + (font.getHeight() + AppSettings.fontHeightMod
                                + itemSpacing) * (selectedIndex) - itemSpacing;
                int yi2 = yi
                        + (font.getHeight() + AppSettings.fontHeightMod + itemSpacing);
                scrollPane.scrollTo(yi, yi2);
            }
        }
        markDirty();
    }

    /**
     * The last row wraps to 0 and scrolls to the top; any other row steps down and scrolls that
     * row's range into view.
     */
    public final void moveDown() {
        if (locked) {
            return;
        }
        if (selectedIndex == optionArray.length - 1) {
            selectedIndex = 0;
            if (scrollPane != null) {
                scrollPane.scrollToTop();
            }
        } else {
            selectedIndex++;
            if (scrollPane != null) {
                int yi = 0
                        + (font.getHeight() + AppSettings.fontHeightMod
                                + itemSpacing) * (selectedIndex) - itemSpacing;
                int yi2 = yi
                        + (font.getHeight() + AppSettings.fontHeightMod + itemSpacing);
                scrollPane.scrollTo(yi, yi2);
            }
        }
        markDirty();
    }

    /**
     * Stores the index without a range check or repaint. getSelectedItem then indexes the array
     * directly, so -1 or an index past the end throws ArrayIndexOutOfBoundsException.
     */
    public final void setSelectedIndex(int selected) {
        selectedIndex = selected;
    }

    public final int getSelected() {
        return selectedIndex;
    }

    /**
     * height is not recomputed, so it still matches the row count passed to the constructor.
     */
    public final void setItems(String values[]) {
        optionArray = values;
    }

    public final void setItem(String value, int index) {
        optionArray[index] = value;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final String getSelectedItem() {
        return optionArray[selectedIndex];
    }

    /**
     * Inside a Popup, the popup and its scroll pane must repaint too, or the changed selection
     * stays hidden behind the cached popup frame.
     */
    public final void markDirty() {
        if (screen != null && screen.getCurrentScreen()!=null && screen.getCurrentScreen() instanceof Popup) {
            screen.getCurrentScreen().markDirty();
            if (scrollPane != null)
                scrollPane.requestPaint();
        }
        super.markDirty();
    }
    
    /**
     * Top margin in pixels. Painting and the pointer row mapping both subtract it.
     */
    public int scrollOffset;
    private String optionArray[];
    private int selectedIndex;
    private Font font;
    private int itemSpacing;
    /**
     * Horizontal distance from the widget's left edge to the text column.
     */
    private int iconOffset;
    private boolean useAltIcon;
    /**
     * Receives onMenuAction and onMenuClosed; when null, activation and close do nothing.
     */
    private ResultListener owner;
    private boolean locked;
    private ScrollPane scrollPane;
    /**
     * Set by an in-bounds press and cleared on release.
     */
    private boolean pressed;

}
