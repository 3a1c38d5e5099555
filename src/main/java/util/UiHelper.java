/*
 * Static helpers for a MIDP phone interface: they draw cut-corner boxes and small icons, build
 * popups, scrollable text and option lists, and parse or shorten strings. Each builder wraps a
 * TextBlock or OptionList in a ScrollPane and then in a Popup or UnderlinedLabel, reading sizes,
 * fonts and limits from AppSettings on every call, so a changed setting takes effect on the next
 * widget built. The shared canvas and display fields stay null until setCanvas runs.
 * startTimeMillis is set when the class loads and is the base for elapsedMillis.
 */
package util;

import entities.AppSettings;
import entities.SaveData;
import entities.ThemeSkin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.BaseCanvas;
import phone.ResultListener;

import ui.AlignedText;
import ui.OptionList;
import ui.Popup;
import ui.ScrollPane;
import ui.TextBlock;
import ui.UnderlinedLabel;

public class UiHelper {

    public static long startTimeMillis = System.currentTimeMillis();
    /**
     * Measured from class load, or from whatever value was last written into the public
     * startTimeMillis.
     */
    public static long elapsedMillis() {
        return System.currentTimeMillis() - startTimeMillis; 
    }

    public static BaseCanvas canvas;

    public static void setCanvas(Display d, BaseCanvas canvas) {
        UiHelper.canvas = canvas;
        UiHelper.display = d;
    }

    // Outline of a rectangle with cut corners, optionally with a black shadow at the bottom and right.
    public static void drawRoundedRect(Graphics g, int x, int y, int w, int h, int color, boolean shadow) {
        g.setColor(color);
        g.drawLine(x + 4, y, x + w - 5, y);
        g.drawLine(x + 4, y + h - 1, x + w - 4, y + h - 1);
        g.drawLine(x, y + 4, x, y + h - 5);
        g.drawLine(x + w - 1, y + 4, x + w - 1, y + h - 4);
        g.fillRect(x + 1, y + 2, 1, 2);
        g.fillRect(x + 2, y + 1, 2, 1);
        g.fillRect(x + w - 2, y + 2, 1, 2);
        g.fillRect(x + w - 4, y + 1, 2, 1);
        g.fillRect(x + w - 2, y + h - 4, 1, 2);
        g.fillRect(x + w - 4, y + h - 2, 2, 1);
        g.fillRect(x + 1, y + h - 4, 1, 2);
        g.fillRect(x + 2, y + h - 2, 2, 1);
        if (shadow) {
            g.setColor(0);
            g.drawLine(x + 5, y + h, x + w - 4, y + h);
            g.drawLine(x + w, y + 5, x + w, y + h - 4);
            g.fillRect(x + w - 1, y + h - 4, 1, 3);
            g.fillRect(x + w - 4, y + h - 1, 3, 1);
            g.fillRect(x + w - 2, y + h - 2, 1, 1);
        }
    }

    // Filled rectangle with cut corners.
    public static void fillRoundedRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // Two overlapping rectangles form a cross: one inset 4 horizontally and 1 vertically, the
        // other inset 1 horizontally and 4 vertically. The four 2x2 squares below fill the gaps at
        // the cut corners.
        g.fillRect(x + 4, y + 1, w - 8, h - 2);
        g.fillRect(x + 1, y + 4, w - 2, h - 8);
        g.fillRect(x + 2, y + 2, 2, 2);
        g.fillRect(x + 2, y + h - 4, 2, 2);
        g.fillRect(x + w - 4, y + 2, 2, 2);
        g.fillRect(x + w - 4, y + h - 4, 2, 2);
    }
	
    /**
     * Create a new text dialog.
     *
     * @return The newly created text dialog.
     */
    public static Popup createTextDialog(String title, String textContent) {
        int dialogWidth  = Popup.getPopupWidth(0),
            dialogHeight = Popup.getPopupHeight(0);
        // Height is first raised by 2 and then lowered by the title font height. A title therefore
        // costs its font height minus 2 pixels of scroll area.
        if ( title != null ) { dialogHeight += 2; }
        if ( title != null ) {
            dialogHeight -= AppSettings.titleFont.getHeight();
        }

        int  sh    = AppSettings.smallFont.getHeight();

        int  width        = dialogWidth - AppSettings.scrollBarSize;
        String realText      = textContent;
        // A maxPageLen of -1 turns truncation off. Example: with maxPageLen 100, a 150-character
        // text keeps its first 100 characters followed by the truncation marker line.
        if (AppSettings.maxPageLen != -1 && textContent.length() > AppSettings.maxPageLen) {
            realText = new String(textContent.substring(0, AppSettings.maxPageLen) 
                                + "\n ...TRUNCATED.");
        }

        // The text wraps in the dialog width minus the scroll bar. The pane below adds the bar
        // width back, so text and bar together fill the popup width.
        TextBlock infoText = new TextBlock(width, realText,
                                           AppSettings.smallFont);

        ScrollPane infoLabel = new ScrollPane(infoText, sh, 
                                              width + AppSettings.scrollBarSize,
                                              dialogHeight);
        Popup infoDialog = new Popup(infoLabel, title, 0);

        return infoDialog;
    }

    /**
     * Heights under 16 give a 6x10 image; others give 7x12. Bright red (0xff0000) is drawn first,
     * then darker red (0xcc0000) over it for shading.
     */
    public static Image createWarningIcon(int color, int height) {
        int h = 12,
            w = 7;
        if (height < 16) {
            h = 10;
            w = 6;
        }

        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();

        g.setColor(color);
        // The background fill is one pixel larger than the image on each axis; the image bounds
        // clip it.
        g.fillRect(0, 0, w + 1, h + 1);
        
        g.setColor(0x00ff0000);
        // The large shape is drawn only for a 12-high image with small menu icons off. When
        // useSmallMenuIcons is set, the small shape is drawn even in a 12-high image, leaving its
        // bottom rows as plain background.
        if (h == 12 && !AppSettings.useSmallMenuIcons) {
            // top weird bit
            g.fillRect(2, 0, 3, 3);
            
            // under ball
            g.fillRect(2, 3, 2, 2);
            
            g.fillRect(1, 1, 1, 3);
            
            g.fillRect(2, 5, 1, 1);
            
            // big part
            g.fillRect(2, 8, 3, 2);
            g.fillRect(1, 9, 3, 2);
        } else {
            g.fillRect(2, 0, 2, 2);
            g.fillRect(1, 1, 2, 2);
            
            g.fillRect(2, 3, 1, 3);
            
            g.fillRect(2, 7, 2, 1);
            g.fillRect(1, 8, 2, 1);
        }
        
        g.setColor(0x00cc0000);
        if (h == 12 && !AppSettings.useSmallMenuIcons) {
            // reddish
            
            g.fillRect(5, 1, 1, 3);
            g.fillRect(4, 3, 1, 3);
            g.fillRect(3, 5, 1, 2);
            
            g.fillRect(5, 9, 1, 2);
            g.fillRect(4, 10, 1, 2);
            
            g.fillRect(2, 11, 3, 1);
        } else {
            g.fillRect(4, 1, 1, 2);
            g.fillRect(3, 2, 1, 4);
            g.fillRect(3, 8, 2, 1);
            g.fillRect(2, 9, 2, 1);
        }
        
        return img;
    }

    public static Image createHurricaneIcon(int color, int height) {
        int h = 12,
            w = 7;
        // Only the height shrinks here, to 10 when height is under 12; the width stays 7 in both
        // cases.
        if (height < 12) {
            h = 10;
        }

        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        
        g.setColor(0x00ff0000);
        // Same rule as the warning icon: the large shape needs a 12-high image and
        // useSmallMenuIcons off. Otherwise the shape fits rows 0 to 9.
        if (h == 12 && !AppSettings.useSmallMenuIcons) {
            g.fillRect(0, 11, 3, 1);
            
            // big round part
            g.fillRect(4, 0, 3, 1);
            g.fillRect(3, 1, 2, 1);
            g.fillRect(2, 2, 2, 1);
            g.fillRect(1, 3, 3, 1);
            
            g.fillRect(0, 4, 6, 1);
            g.fillRect(0, 5, 7, 1);
            g.fillRect(0, 6, 7, 1);
            
            g.fillRect(1, 7, 5, 1);
            
            // small bit
            g.fillRect(3, 8, 3, 1);
            g.fillRect(2, 9, 3, 1);
            g.fillRect(2, 10, 2, 1);
        } else {
            g.fillRect(0, 9, 3, 1);
            
            // big round part
            g.fillRect(4, 0, 3, 1);
            g.fillRect(3, 1, 2, 1);
            g.fillRect(2, 2, 2, 1);
            
            g.fillRect(0, 3, 6, 1);
            g.fillRect(0, 4, 7, 1);
            g.fillRect(0, 5, 7, 1);
            
            g.fillRect(1, 6, 5, 1);
            
            // small bit
            g.fillRect(2, 7, 3, 1);
            g.fillRect(2, 8, 2, 1);
        }
        
        return img;
    }

    /**
     * Create a new scroller.
     *
     * @param x      The X-location of the new scroller.
     * @param y      The Y-location of the new scroller.
     * @param w      The width of the new scroller, INCLUDING scrollbar and border.
     * @param h      The height of the new scroller, INCLUDING border.
     * @param text   The text that the scroller should contain.
     * @return       The newly built scroller.
     */
    public static ScrollPane createLabel(int x, int y, int w, int h, String text, Font f) {
        // Create our scrollable text label.
        String realText      = text;
        // Same truncation rule as createTextDialog; a maxPageLen of -1 keeps the whole text.
        if (AppSettings.maxPageLen != -1 && text.length() > AppSettings.maxPageLen) {
            realText = new String(text.substring(0, AppSettings.maxPageLen) 
                                + "\n ...TRUNCATED.");
        }

        
        int  sh    = AppSettings.smallFont.getHeight();


        // The text width leaves room for the scroll bar plus one pixel. The pane's item height is
        // the small font height even when f is another font.
        TextBlock b = new TextBlock(w - AppSettings.scrollBarSize - 1, realText,
                                    f);
        ScrollPane scroller = new ScrollPane(b, sh, w, h);
        scroller.setOrigin(x, y);

        return scroller;
    }

    // make a popup clickable list
    public static Popup createListMenu(String[] opts, String title, int type, ResultListener rl) {
        return UiHelper.createListMenuAt(opts, title, type, rl, 0);
    }

    /**
     * topScroll is passed straight to the list's scroll offset; createListMenu passes 0 so the
     * list starts at the top.
     */
    public static Popup createListMenuAt(String[] opts, String title, int type, 
                                         ResultListener rl, int topScroll) {
                                         
        ThemeSkin skin = SaveData.getInstance().skin;

        int  popupWidth  = Popup.getPopupWidth(type),
             popupHeight = Popup.getPopupHeight(type);
        if ( title != null ) {
            popupHeight -= AppSettings.titleFont.getHeight();
        }

        int  sh    = AppSettings.smallFont.getHeight();

        int  width        = popupWidth - AppSettings.scrollBarSize;

        // The width of the skin's selection image is added to the measured option width, or 0 when
        // the skin has none.
        int selH = (skin.sel2Image == null) ? 0 : skin.sel2Image.getWidth();
        
        int     w = OptionList.computeWidth(AppSettings.menuFont, AppSettings.menuTitleFont, title, 
                                            opts, selH);
        // The list is only as wide as its widest line needs, up to the popup width minus the
        // scroll bar. The pane adds the bar back, so a narrow menu gives a narrow pane.
        if (w > width) { w = width; }
        OptionList menu; // Our textblock used for the menu contents
        menu = new OptionList(
            w,                            // the menu's width
            opts,                         // the menu options
            0,
            AppSettings.menuLineMod,                      // y-distance between menu options
            true,
            rl                            // post selection listener
        );

        menu.setScrollOffset(topScroll);

        // The label with the textblock and a system label
        ScrollPane menuLabel = new ScrollPane(menu, sh // the label's item height
            , w + AppSettings.scrollBarSize            // its total width, including width reserved to scrollbar
            , popupHeight                               // its height
        );

        // Insert a "ScrollPaneListener" to the textblock
        menu.setScrollPane(menuLabel);
        // Both links are made only after the pane exists: the list is handed its pane, and the
        // pane is given the list as its focused child.
        menuLabel.setFocused(menu);

        // Our menu dialog box
        Popup menuDialog = new Popup(menuLabel, // The scrollable contents of the menu are inside scrollable text label
                                            title,     // A title to the menu (null for none)
                                            type,      // Specify dialog dimensions
                                            true
        );

        // The popup is built around the pane, but its content is then set to the OptionList
        // itself.
        menuDialog.setContent(menu);
        return menuDialog;
    }

    // creates the common scroller thing.
    public static UnderlinedLabel createChoiceList(String value, String[] choices, ResultListener rl,
                                          int col, int row, int width, int height, boolean multi) {
        int selBlockF = 0;

        // Each pane step is the menu font height plus fontHeightMod, which differs from the
        // small-font step used by the other builders.
        int selFontH  = AppSettings.menuFont.getHeight() + AppSettings.fontHeightMod;

        OptionList opts1 = new OptionList(width - AppSettings.scrollBarSize - 1,
                    choices, selBlockF, AppSettings.menuLineMod, multi, rl);
    
        // Row type 0 here matches the 0 passed to UnderlinedLabel below. A null value means no
        // title row, so the pane gets the full height.
        int titleFontH = UnderlinedLabel.computeRowHeight(0);
        if (value == null) { titleFontH = 0; }

        ScrollPane scroller = new ScrollPane(opts1, selFontH, width, height - titleFontH);
        opts1.setScrollPane(scroller);
        scroller.setFocused(opts1);

        UnderlinedLabel u = new UnderlinedLabel(scroller, value,
                                                0,
                                                col, row, width, height);
        u.setContent(opts1);
        return u;
    }

    public static UnderlinedLabel createChoiceText(String value, String text,
                                          int col, int row, int width, int height, boolean locked) {
        // Type 1 here matches the 1 passed to UnderlinedLabel below. The title row height is taken
        // from the pane height unless value is null.
        int titleFontH = UnderlinedLabel.computeRowHeight(1);
        if (value == null) {
            titleFontH = 0;
        }

        ScrollPane scroller = createLabel(0, row, width, height - titleFontH, text, AppSettings.smallFont);
        // The pane is placed at x 0 and y = row, and the locked flag is copied straight onto it.
        scroller.locked = locked;

        UnderlinedLabel u = new UnderlinedLabel(scroller, value,
                                                1,
                                                col, row, width, height);
        u.setContent(scroller);
        return u;
    }

    public static AlignedText createTextItem(String left, Font f, int x, int y, int align) {
        // The box is sized to the string in this font, so alignment happens relative to a box that
        // fits the text exactly.
        int textWidth = f.stringWidth(left);
        int textHeight = f.getHeight();

        return new AlignedText(left, x, y, textWidth, textHeight, 
                               f, align, -1);
    }

    public static void sleepMillis(int ms) {
        try {
            // Thread.sleep clears the thread's interrupt status when it throws
            // InterruptedException. This catch swallows the exception, so an interrupted call
            // returns early and leaves no trace.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ok. it's ok.
        }
    }

    public static String truncateToWidth(String label, Font f, int w) {
        // Null and empty labels both return an empty string.
        if (label == null || "".equals(label)) { return ""; }

        int curWidth = f.stringWidth(label);
        // sizedTextMod is added to the allowed width at every check below, so a label may go over
        // w by up to that many pixels.
        int tolerance = AppSettings.sizedTextMod;
        if ( curWidth <= w + tolerance ) {
            return label;
        }

        // first try to cut at a ','
        int nextComma = label.indexOf(',');
        // The label is cut at the first comma only when the comma is not at index 0. If that part
        // still does not fit, the character loop below works on the shortened part.
        if (nextComma > 0) {
            label = label.substring(0, nextComma);
            curWidth = f.stringWidth(label);
            if (curWidth <= w + tolerance) {
                return label;
            }
        }

        // whatever _...
        StringBuffer ret = new StringBuffer();
        int i = 0;

        // Characters are added until the width reaches w plus tolerance, so the result may end one
        // character past the limit. Its last three characters are then replaced by "...".
        while( f.stringWidth(ret.toString()) < w + tolerance) {
            ret.append(label.charAt(i++));
        }

        // and cut last 3 letters
        if (ret.length() >= 3) {
            ret.delete(ret.length() - 3, ret.length());
            ret.append("...");
        }

        return ret.toString();
    }

    /**
     * Each colour is split into red, green and blue, and the Graphics gray value is also read. The
     * squared differences are summed, with the gray difference counted twice, and the total is
     * divided by 200. Equal colours give 0. Every call allocates a 1x1 image.
     */
    public static int colorDistance(int c1, int c2) {
        // abusive in time...
        Image img = Image.createImage(1, 1);
        Graphics tmp = img.getGraphics();

        tmp.setColor(c1);
        int r1 = tmp.getRedComponent();
        int g1 = tmp.getGreenComponent();
        int b1 = tmp.getBlueComponent();
        int s1 = tmp.getGrayScale();

        tmp.setColor(c2);
        int r2 = tmp.getRedComponent();
        int g2 = tmp.getGreenComponent();
        int b2 = tmp.getBlueComponent();
        int s2 = tmp.getGrayScale();

        r1 -= r2; g1 -= g2; b1 -= b2; s1 -= s2;
        
        return (r1*r1+g1*g1+b1*b1+2*s1*s1)/200;
    }

    public static void logMemoryUsage() {
        Runtime r = Runtime.getRuntime();
        r.totalMemory();
        r.freeMemory();
    }

    public static final int mainMenuIds[] = new int[] {
        0,
        1,
        2,
        15,
        3,
        4
    };
    public static final int radarMenuIds[] = new int[] {
        5,
        16,
        6,
        7
    };
    public static final int currentConditionRows[] = new int[] {
        5,
        0,
        1,
        2,
        3,
        6,
        8,
        4
    };
    public static final int almanacRows[] = new int[] {
        0,
        1,
        2,
        3,
        4,
        5
    };

    public static final Command closeCommand = new Command("Close", Command.BACK, 1);
    public static final Command spareCommand = null, yesCommand = new Command("Yes", Command.SCREEN, 2);
    public static final int[] spareIndices = null;

    /**
     * Proportional fonts in small, medium and large sizes, plain and bold, created once when the
     * class loads.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    static {
        smallFont.getHeight();
        mediumFont.getHeight();
    }

    public static final String builtInSuiteId = null,
                               defaultVendingMachineBuy = null;

    /**
     * Anything from the first '.' on is dropped before parsing, so "12.7" gives 12. Null, ".5"
     * (which leaves an empty string) and non-numeric text all return def.
     */
    public static int parseIntOrDefault(String ms, int def) {
        int ret = def;
        if (ms != null) {
            if (ms.indexOf('.') != -1) { ms = ms.substring(0, ms.indexOf('.')); }
            try { ret = Integer.parseInt(ms); } catch (NumberFormatException ex) { }
        }
        return ret;
    }

    public static int moonPhaseIndex(int key) {
        // Keys 0 to 7 fall into four groups: 0 gives 0, 1 to 3 give 1, 4 gives 2, and 5 to 7 give
        // 3. Any other key, negative ones included, gives 1.
        if (key == 0) { return 0; }
        else if (key == 1 || key == 2 || key == 3) { return 1; }
        else if (key == 4) { return 2; }
        else if (key == 5 || key == 6 || key == 7) { return 3; }
        else return 1;
    }

    public static int parseColor(String color, int defaultColor) { 
        try {
            // read at most the last 6 digits, skipping the first 2 characters
            color = color.substring(Math.min(color.length(), Math.max(2, color.length() - 6)));
            int c1 = Integer.parseInt(color, 16);
            if (AppSettings.convertColors) {
                // Each 8-bit channel keeps its high nibble, multiplied by 17 to spread it back
                // over 0 to 255. Example: 0xFF8040 becomes 0xFF8844, since FF gives 15*17=255, 80
                // gives 8*17=136 and 40 gives 4*17=68.
                c1 = (((c1/256/256) &0xff) >> 4)*17*256*256
                   + (((c1/256) &0xff) >> 4) *17*256
                   + ((c1&0xff) >> 4) * 17;
            }
            return c1;
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }

    /**
     * The output has the same length as the input, one mapped character per input character.
     * Example: "Hi 5" becomes "4405".
     */
    public static String toKeypadDigits(String in) {
        char[] out = new char[in.length()];
        for (int i = 0; i < in.length(); i++) {
            out[i] = charToKeypadDigit(in.charAt(i));
        }
        return new String(out);
    }
    public static char charToKeypadDigit(char c) {
        // Letters map to the standard phone keypad digits, space maps to '0', and '.' and '-' map
        // to '1'. Any other character, digits included, comes back lowercased.
        char cl = Character.toLowerCase(c);
        switch (cl) {
            case 'a': case 'b': case 'c':
                return '2';
            case 'd': case 'e': case 'f':
                return '3';
            case 'g': case 'h': case 'i':
                return '4';
            case 'j': case 'k': case 'l':
                return '5';
            case 'm': case 'n': case 'o':
                return '6';
            case 'p': case 'q': case 'r': case 's':
                return '7';
            case 't': case 'u': case 'v':
                return '8';
            case 'w': case 'x': case 'y': case 'z':
                return '9';
            case ' ':
                return '0';
            case '.':
            case '-':
                return '1';
            default:
                return cl;
        }
    }

    // Octagonal approximation of the distance between two points, in fixed point.
    public final static int approximateDistance(int x1, int y1, int x2, int y2) {
        int dX = Math.abs(x2 - x1);
        int dY = Math.abs(y2 - y1);
        int min, max;
        if (dY > dX) {
            min = dX;
            max = dY;
        } else {
            min = dY;
            max = dX;
        }
        // 1007/1024 and 441/1024 weight the longer and shorter side. When max is under 16 times
        // min, 40/1024 of max is also taken off. The final shift by 10 divides by 1024 and rounds,
        // because + binds tighter than >>. Example: (0,0) to (3,4) gives max 4, min 3,
        // 4028+1323-160=5191, and (5191+512)>>10 = 5.
        int approx = max * 1007 + min * 441;
        if (max < min << 4) {
            approx -= max * 40;
        }
        return approx + 512 >> 10;
    }


    public static boolean flagOne = false, flagTwo = false;

    static {
        new Command("Exit", Command.EXIT, 1);
        new Command("Back", Command.BACK, 1);
        new Command("Menu", Command.SCREEN, 2);
        new Command("Remove", Command.SCREEN, 2);
        new Command("Go", Command.SCREEN, 2);
        new Command("Next", Command.SCREEN, 2);
        new Command("Save", Command.SCREEN, 2);
        new Command("Help", Command.SCREEN, 2);
        new Command("OK", Command.SCREEN, 1);
        new Command("", Command.SCREEN, 2);
        new Command("Skip", Command.SCREEN, 2);
        new Command("Buy", Command.SCREEN, 2);
        new Command("Offline", Command.SCREEN, 2);
        new Command("Accept", Command.SCREEN, 2);
        new Command("Capture", Command.SCREEN, 2);
        new Command("Done", Command.SCREEN, 2);
        new Command("Cont", Command.SCREEN, 2);
        new Command("Back", Command.SCREEN, 2);
        new StringBuffer("Code loc - mem\n\n");
        new StringBuffer("Started - " + startTimeMillis + "\n\n");
    }

    /** Second Back command (BACK type, for the device's own back key), shown next to Commands.backCommand when AppSettings.extraBack. */
    public static final Command altBackCommand = new Command("Back", Command.BACK, 1);

    /** The MIDlet's display, for native screens such as the text box of TextInput.activate(). */
    public static Display display;
}
