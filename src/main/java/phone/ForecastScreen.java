/*
 * Shows one forecast item as a screen with a view menu. The views are paged current-condition and
 * almanac tables, a sideways-scrolling strip of hourly or daily columns, and the forecast text.
 * setup fixes the header, footer and the vertical space. setItem, which reads topY and
 * availableHeight from setup, measures the columns and builds the scroll panel. onMenuAction,
 * onLeft, onRight, onUp and onDown then build or page the chosen view. When scroll increments are
 * configured, a worker thread animates the columns. The key handlers and the worker share
 * pendingSteps, the offsets and columnBoxes through synchronized(this) and the BooleanLatch.
 */
package phone;

import entities.AppSettings;
import entities.Layout;
import entities.Entity;
import entities.ThemeSkin;
import entities.SaveData;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.AlignedText;
import ui.ImageItem;
import ui.OptionList;
import ui.Panel;
import ui.UnderlinedLabel;
import ui.Widget;
import util.BooleanLatch;
import util.UiHelper;
import util.UiStrings;
import util.Commands;

/**
 * Also runs as the Runnable of the scrolling worker started in the constructor.
 */
public final class ForecastScreen extends BaseScreen implements Runnable {

	/**
	 * Set in setItem. slotsA feeds the hourly columns, slotsB the daily columns, header the
	 * currents and almanac rows, and entries the forecast text.
	 */
	private Layout forecast;
	/**
	 * Read by the worker thread and cleared by release on another thread, hence volatile. The
	 * worker loop ends once it is false.
	 */
	protected volatile boolean running;

	private UnderlinedLabel menu2;
	/**
	 * Maps each shown menu index to the view id switched on in onMenuAction. setup drops id 2 when
	 * the session is not highlighted, leaving {0,1,3,4}.
	 */
	private int menuOrder[] = {0,1,2,3,4};

	/**
	 * onMenuAction clears all four view flags before it sets at most one of them. onLeft, onRight
	 * and paintContent branch on which one is set.
	 */
	private boolean dailyMode = false;
	private boolean hourlyMode = false;
	private boolean currentsShown = false;
	private boolean almanacShown = false;

	/**
	 * Holds visibleColumns + 1 slots. The extra slot holds either a blank placeholder or the
	 * column sliding in during a scroll.
	 */
	private ImageItem[] columnBoxes;
	private Panel scrollContainer;

	private int iconX;
	private int meterHeight = 0;
	private int meterX;
	private int iconSize = 32; // without border around it
    private int cellHeight;
	private int rightArrowY;
	private int rightArrowX;
	private int leftArrowY;
	private int leftArrowX;
	private int columnWidth;
	private Image[] meterImages;
	private int visibleColumns;
	/**
	 * Rest x of each slot inside scrollContainer, i * (horizMarge + columnWidth). The last entry
	 * lies just past the visible columns.
	 */
	private int[] columnPositions;
	private int arrowSize;
	private int topY; // below header
	private int availableHeight; // top of panel to bottom Y minus SOFT key panel
	private int currentsPageCount; // number of currents pages
	private int almanacPageCount; // number of almanac pages
	private int pageIndex ; // page # of the shown page

	/**
	 * Positive values are queued right steps from onRight and negative values are left steps from
	 * onLeft. The worker consumes one per column moved.
	 */
	private volatile int pendingSteps; // column steps still to scroll
    private volatile int stepSize; //number of pixels to move each iteration

    private int dailyOffset; // position in dataset of leftmost column
	/**
	 * Index in slotsA of the leftmost hourly column, as dailyOffset is for slotsB.
	 */
	private int hourlyOffset;

	/**
	 * Exists only when threaded. Key handlers and release set it true to wake the worker, and the
	 * worker sets it false when idle. onCommand, onUp and onDown wait for false before changing
	 * the view.
	 */
	private BooleanLatch worker;
	private int currentsPerPage;
	private int almanacPerPage;
	private ImageItem headerBox;
	private ImageItem footerBox;
	private boolean smallScreen;
	/**
	 * True when AppSettings.wxScrollIncs is nonzero. It selects the animated scroll through the
	 * worker over the immediate re-layout in onLeft and onRight.
	 */
	private boolean threaded;

    /**
     * Animation loop of the worker. first marks that the columns sit on a column boundary. At a
     * boundary one queued step is turned into a new column by shiftColumns, and the direction is
     * fixed. Frames then move every column by stepSize until the boundary is crossed, and the
     * overshoot is snapped back.
     */
    public final void run() {
        boolean first = true;
        // smooth scrolling worker
        int direction = 0;
        while (running) {
            try {
                // Blocks until a key handler or release sets the latch to true.
                worker.waitUntilTrue(0);
                // release sets running false before it sets the latch, so a wake-up may only mean
                // shutdown.
                if (running == false) return;
                //update column images from dataset
                if (pendingSteps != 0 && first) {
                        // A step is taken only at a boundary. Mid-animation first is false, so the
                        // current slide continues in its direction even if more steps were queued.
                        synchronized (this) {
                        if (pendingSteps > 0) {
                            direction = -1; // columns move left, new column appended on the right
                            // shiftColumns(1) raises the offset and puts the next column in the
                            // spare right slot. For example, offset 0 and 3 visible columns become
                            // offset 1 with column 3 at columnPositions[3].
                            shiftColumns(1);
                            pendingSteps--;
                        }
                        else if (pendingSteps < 0) {
                            direction = 1; // columns move right, new column prepended on the left
                            // shiftColumns(-1) moves the slots right and places the previous
                            // column one pitch left of position 0, so it can slide in.
                            shiftColumns(-1);
                            pendingSteps++;
                        }
                    }
                }
                else if (pendingSteps == 0 && first) {
                    //position the starting columns
                    synchronized (this) {
                        // Idle path: with no steps left, every slot is set back to its rest x
                        // before the latch is cleared.
                        for (int i = 0; i < visibleColumns + 1; i++) {
                            columnBoxes[i].setX(columnPositions[i]);
                        }
                        invalidate();
                        screen.repaint();
                        if (pendingSteps == 0) worker.setValue(false); // a key may have queued a step since the check above
                        continue;
                    }
                }
                // direction is kept from the last boundary, so each frame of one column move uses
                // the same sign.
                int increment = direction * stepSize;

                synchronized (this) {
                    //move columns one step in the scroll direction
                    for (int i = 0; i < visibleColumns + 1; i++) {
                        // Moves all visibleColumns + 1 slots, including the spare one, so the gap
                        // between columns stays fixed.
                        int x = columnBoxes[i].getX() + increment;
                        columnBoxes[i].setX(x);
                    }
                }

                if (direction == 1) {
                    //once moved one column, drop the rightmost
                    int diff = columnBoxes[0].getX() - columnPositions[0];
                    if (diff >= 0) {
                        first = true;
                        //move to exact offset
                        if (diff != 0) {
                            synchronized (this) {
                                for (int i = 0; i < visibleColumns; i++) {
                                    columnBoxes[i].setX(columnBoxes[i].getX() - diff);
                                }
                            }
                        }
                        //remove rightmost
                        scrollContainer.removeChild(columnBoxes[columnBoxes.length - 1]);
                    }
                    else {
                        first = false;
                    }
                }

                else if (direction == -1) {
                    //once moved one column, remove from left and append a blank column
                    int diff = columnBoxes[1].getX() - columnPositions[0];
                    if (diff <= 0) {
                        first = true;
                        //move to exact offset
                        if (diff != 0) {
                            synchronized (this) {
                                for (int i = 0; i < visibleColumns + 1; i++) {
                                    columnBoxes[i].setX(columnBoxes[i].getX() - diff);
                                }
                            }
                        }
                        //remove leftmost
                        scrollContainer.removeChild(columnBoxes[0]);
                        for (int i = 0; i < visibleColumns; i++) {
                            columnBoxes[i] = columnBoxes[i + 1];
                        }
                        addBlankColumn();
                        scrollContainer.addChild(columnBoxes[visibleColumns]);

                    }
                    else {
                        first = false;
                    }
                }
                invalidate();
                screen.repaint();
                // About 30 ms per frame. One column move takes about wxScrollIncs frames, because
                // stepSize is the pitch divided by that count, rounded up.
                Thread.sleep(30);

            }
            catch (InterruptedException e) {}
        }
    }

	/**
	 * Puts the screen back in its menu state: header, the menu, and the footer when hasBottomMenu
	 * allows it. Any view added earlier is dropped by clear.
	 */
	private void rebuildLayout() {
		this.clear();
		addChild(headerBox);
		addChild(menu2);
		if (hasBottomMenu()) {
			this.addChild(footerBox);
		}
	}

	public final void paintContent(Graphics graphics, boolean focused) {
		try {
			// With no item loaded while this screen is current, the menu overlay is reset and
			// nothing is drawn.
			if (item == null && canvas.getCurrentScreen() == this) {
				canvas.dismissMenu();
				canvas.showMenu(null);
				return;
			}
			// In fcstNoMast mode, and while focus is away from the menu, the view gets a
			// background and a bordered box width - 6 wide and availableHeight tall.
			if (AppSettings.fcstNoMast && getFocused() != menu2.getFocused()) {
				drawBackground(graphics);
				boxWidth = width - 6;
				boxHeight = availableHeight;
				paintBorder(graphics);
			}
			// Left is possible past the first column of the scrolling views or past page 0 of a
			// paged view.
			boolean canGoLeft = hourlyMode && hourlyOffset > 0 || dailyMode && dailyOffset > 0;
			if ((currentsShown || almanacShown) && pageIndex > 0) {
				canGoLeft = true;
			}
			// Right is possible while columns remain beyond the visible ones. With countA 8 and 3
			// visible, hourly offsets 0 to 4 show the arrow, and offset 5 already shows column 7.
			boolean canGoRight = hourlyMode && hourlyOffset < forecast.countA - visibleColumns
					|| dailyMode && dailyOffset < forecast.countB - visibleColumns;
			if (currentsShown && pageIndex < currentsPageCount - 1) {
				canGoRight = true;
			}
			if (almanacShown && pageIndex < almanacPageCount - 1) {
				canGoRight = true;
			}
			graphics.setColor(getForegroundColor());
			if (canGoLeft) {
				// left triangle, drawn one pixel column at a time towards the tip
				int arrowX = leftArrowX + arrowSize / 2;
				// The triangle is drawn as one-pixel-wide strips whose height drops by 2 per strip
				// while y moves down by 1, which keeps them centered. An arrowSize of 16 gives 8
				// strips of heights 14 to 0, running left from the middle for this arrow.
				int arrowY = leftArrowY;
				int size = arrowSize;
				while (size > 0) {
					size -= 2;
					graphics.fillRect(arrowX--, arrowY++, 1, size);
				}
			}
			if (canGoRight) {
				// right triangle, drawn one pixel column at a time towards the tip
				int arrowX = rightArrowX;
				// Same strips as the left arrow, running right from rightArrowX so the tip points
				// right.
				int arrowY = rightArrowY;
				int size = arrowSize;
				while (size > 0) {
					size -= 2;
					graphics.fillRect(arrowX++, arrowY++, 1, size);
				}
			}
		}
		catch (Exception e) {
			// Any exception during painting ends this paint pass without drawing the rest.
			return;
		}
	}

	/**
	 * Takes the full screen size, loads the meter images, works out the page counts, and starts
	 * the worker only when scroll increments are configured.
	 */
	public ForecastScreen() {
        x  = 0;
        y = 0;
        width = screen.getWidth();
        height = screen.getScreenHeight();
        if (screen.hasPointerEvents()) interactive =true;
		threaded = AppSettings.wxScrollIncs != 0;

		try {
			// Five meter images are loaded, indexed by the zero-based meter value in buildColumn.
			// If any load fails, meterImages is null and meterHeight stays 0, and later code
			// checks for null to skip meters.
			meterImages = new Image[5];
			for (int i = 0; i < meterImages.length; i++) {
				String name = "/res/meter" + i + ".png";
				Image image = Image.createImage(name);
				meterImages[i] = image;
			}
			meterHeight = meterImages[0].getHeight();
		}
		catch (IOException e) {
			meterImages = null;
		}
		// Only widths strictly between 125 and 150 count as small. They get fixed column widths,
		// three columns and smaller arrows in setItem.
		smallScreen = getWidth2() < 150 && getWidth2() > 125;
		pageIndex = 0;
		almanacPerPage = AppSettings.almItemsPerPage;
		currentsPerPage = AppSettings.fcstItemsPerPage;
		// Wider than tall with handleSizeChanged set means landscape, which uses the W variants of
		// the rows-per-page settings.
		if (AppSettings.handleSizeChanged && getWidth2() > getHeight2()) {
			currentsPerPage = AppSettings.fcstItemsPerPageW ;
			almanacPerPage = AppSettings.almItemsPerPageW  ;
		}
		// Ceiling division: 9 rows at 4 per page gives 2, plus 1 for the remainder, so 3 pages.
		// The per-page setting is a divisor and must be nonzero.
		currentsPageCount = UiHelper.currentConditionRows.length / currentsPerPage;
		if (UiHelper.currentConditionRows.length % currentsPerPage != 0) {
			currentsPageCount++;
		}
		almanacPageCount = UiHelper.almanacRows.length / almanacPerPage;
		if (UiHelper.almanacRows.length % almanacPerPage != 0) {
			almanacPageCount++;
		}
        // Without scroll increments no worker exists, worker stays null, and onLeft and onRight
        // re-lay the columns at once.
        if (AppSettings.wxScrollIncs != 0) {
			worker = new BooleanLatch(false);
            running = true;
			Thread t = new Thread(this);
			t.start();
        }

    }

	/**
	 * Builds the view menu and the header and footer images, then fixes topY and availableHeight.
	 * setItem reads both values, so this must run first.
	 */
	public final void setup(final Navigator screen, final int prevIndex) {
		super.setup(screen, prevIndex);

		// Without the highlighted session the hourly view id 2 is left out of the menu. menuOrder
		// keeps index-to-id mapping consistent for onMenuAction and onDown.
		if (!screen.session.highlighted) {
			menuOrder = new int[]{0,1,3,4};
		}
		String[] menuItems2 = new String[menuOrder.length];
		for (int i = 0; i < menuOrder.length; i++) {
			menuItems2[i] = UiStrings.forecastMenuItems[menuOrder[i]];
		}
		menu2 = canvas.createMenuWithOffset(UiStrings.mapProductNames[7], menuItems2, this, false, true);
		// Handler offset 8 marks commands from this menu in onCommand.
		menu2.setHandler(this, 8);
		SaveData saveData = SaveData.getInstance();
		ThemeSkin skin = saveData.skin;

		headerBox = new ImageItem(skin.headerImage, 0, 0, false);

		if (!AppSettings.noFooter) {
			footerBox = new ImageItem(skin.footerImage, 0, canvas.getScreenHeight() - skin.footerImage.getHeight(), false);
		}
		Image header = skin.headerImage;
		// Views start below the header image. In fcstNoMast mode they start just under boxTop,
		// inside the painted box.
		topY =  header.getHeight();
		if (AppSettings.fcstNoMast) {
			topY = boxTop + 1;
		}
		// Space from topY to the screen bottom, less the footer when it is shown, and less 3
		// pixels for the box border in fcstNoMast mode.
		availableHeight = height - topY;
		if (footerBox != null && hasBottomMenu()) {
			availableHeight -= footerBox.getHeight2();
		}
		if (AppSettings.fcstNoMast ) {
			availableHeight -= 3;
		}

	}

	private boolean hasBottomMenu() {
		// The footer is off when disabled globally or for the forecast. With switchNoFooter set,
		// it shows only while the canvas is taller than wide.
		return (!AppSettings.noFooter && !AppSettings.noFcstFooter && (!AppSettings.switchNoFooter || canvas.getWidth() < canvas.getHeight()));
	}


	/**
	 * Measures the columns from the forecast data and lays out the arrows, the scroll panel, each
	 * slot position and the step size, then shows the menu. Hourly labels set the column width,
	 * and daily columns reuse that width.
	 */
	public final void setItem(final Entity item) {
        super.setItem(item);
		forecast = (Layout) item;
		iconSize = forecast.getDefaultIcon().getWidth();

		// pick the widest label for the column width
		int width = smallScreen ? 37 : iconSize + 8;

		// Outside small screens, width grows to fit the widest hourly day label and second text
		// line. A label that is null, empty or longer than 8 characters is measured as "N/A"
		// instead.
		if (!smallScreen) {
			for (int i = 0; i < forecast.slotsA.length; i++) {
				int w;
                if (forecast.slotsA[i].getValue(0) != null && !("".equals(forecast.slotsA[i].getValue(0)) || forecast.slotsA[i].getValue(0).length() > 8)) {
                    w = AppSettings.titleFont.stringWidth(forecast.slotsA[i].getValue(0)) + 4;
                }
				else {
					w = AppSettings.titleFont.stringWidth("N/A") + 4;
				}
				if (w > width) {
					width = w;
				}
				w = AppSettings.labelFont.stringWidth(forecast.slotsA[i].getValue(5)) + 6;
				if (w > width) {
					width = w;
				}
			}
		}
		// The column is 2 pixels narrower than the measured width but never narrower than a meter
		// image, except on small screens.
		columnWidth = width - 2;
		int minWidth = meterImages == null ? 0 : meterImages[0].getWidth();
		if (!smallScreen && columnWidth < minWidth) {
			columnWidth = minWidth;
		}
		if (AppSettings.hasScanLineFix) {
			// Rounds an odd width up to even, so 37 becomes 38.
			columnWidth += columnWidth % 2;
		}
		// Height of one column: the icon, the day band, two text lines, the meter, 6 pixels of
		// padding and the configured font and panel adjustments.
		cellHeight = iconSize + AppSettings.titleFont.getHeight() + (2 * AppSettings.labelFont.getHeight()) + meterHeight + 6
						+ (3 * AppSettings.fontHeightMod) + AppSettings.extraWxPanelH ;
		if (smallScreen) {
			cellHeight -= 2;
		}
		int titleHeight = AppSettings.wxPanelTitles ? UnderlinedLabel.computeRowHeight(1) : 0;
		// Centers the column cell in the space below the optional title. For example, topY 30, no
		// title, availableHeight 200 and cellHeight 120 give 30 + 40 - 1 = 69.
		int graphicTop = topY + titleHeight + ((availableHeight - titleHeight - cellHeight) / 2) - 1;
		if (AppSettings.handleSizeChanged && getWidth2() > getHeight2()) {
			graphicTop += AppSettings.switchFcstMod;
		}
		// Both arrows are centered on this middle row of the columns.
		int rowY = graphicTop + cellHeight/2;


		arrowSize = smallScreen ? 8 : 16;
		rightArrowX = x + this.width - arrowSize/2 - 2;
        if (getWidth2() < 128) {
            rightArrowX++;
        }
		rightArrowY = rowY - (arrowSize/2);
		leftArrowX = x + 1;
        if (getWidth2() < 129) {
            leftArrowX = x;
        }
		leftArrowY = rightArrowY;
		// Width left for the columns after one arrow's width and 2 pixels.
		int panelWidth = this.width - arrowSize - 2;
        if (getWidth2() < 129) {
            panelWidth++;
        }
		// For example, panelWidth 222 and columnWidth 42 give 222 / 44 = 5 columns. Small screens
		// force 3, and nonzero settings override both.
		visibleColumns = panelWidth / (columnWidth + 2); // number of visible columns
		if (smallScreen) {
			visibleColumns = 3;
		}
		if (AppSettings.numVisiblePanels != 0) visibleColumns = AppSettings.numVisiblePanels;
		if (AppSettings.handleSizeChanged && getWidth2() > getHeight2()) {
			if (AppSettings.numVisiblePanelsW != 0) visibleColumns = AppSettings.numVisiblePanelsW;
		}
		columnBoxes = new ImageItem[visibleColumns + 1];

		// Leftover width is split as the gap between columns: (222 - 5 * 42) / 5 = 2 by integer
		// division, plus the configured adjustment.
		int horizMarge = (panelWidth - visibleColumns * columnWidth) / visibleColumns;
		horizMarge += AppSettings.fcstHorizMargMod;
		if (smallScreen && horizMarge < 1) horizMarge = 1;
		// Columns plus the gaps between them plus 2: 5 * 42 + 4 * 2 + 2 = 220 in the example.
		int scrollPanelWidth = (columnWidth *visibleColumns) + (horizMarge * (visibleColumns - 1)) + 2;

        if (getWidth2() < 129) {
            scrollPanelWidth++;
        }

		// The panel starts past half the left arrow and half a gap. Layout mode 0 is set so the
		// children keep the x and y set here.
		scrollContainer = new Panel(leftArrowX + arrowSize/2 + horizMarge/2, graphicTop, scrollPanelWidth, cellHeight + 2);
		scrollContainer.setLayoutMode(0);

		//setup array of each column's positions
		columnPositions = new int[visibleColumns + 1];
		// Slot i rests at i times the pitch, for example 0, 44, 88 with pitch 44. The last entry
		// is where a new or blank column waits off to the right.
		for (int i = 0; i < columnPositions.length; i++) {
			columnPositions[i] = ( i * (horizMarge + columnWidth));
		}
		// pixels per scroll step, from the configured number of increments per column
		if (threaded) stepSize = (columnWidth + horizMarge + AppSettings.wxScrollIncs - 1) / AppSettings.wxScrollIncs;


        // Centers the bordered icon and the meter image in the column. Small screens pin both to x
        // = 1.
        iconX = ((columnWidth - iconSize - 2)/2);
		if (meterImages != null) {
			meterX = (columnWidth - 1 - meterImages[0].getWidth())/2;
		}
		if (smallScreen) {
		    iconX = 1;
			meterX = 1;
		}
		rebuildLayout();
	}





	/**
	 * Moves the active offset by one and builds the column that enters the strip. It only prepares
	 * slots and the panel; callers do the sliding or the snap to rest positions. When neither
	 * strip mode is set, the offset stays as it is.
	 */
	private void shiftColumns(int direction) {
		int localOffset = 0;
	    if (hourlyMode) {
			hourlyOffset += direction;
            localOffset = hourlyOffset;
            }
	    else if (dailyMode) {
	        dailyOffset += direction;
            localOffset = dailyOffset;
            }
		// scroll left
		if (direction==-1) {
            // Left shift: each slot moves one place right, dropping the last reference, so slot 0
            // can take the column for the new, smaller offset.
            for (int i = columnBoxes.length-1; i > 0; i--) {
                columnBoxes[i] = columnBoxes[i-1];
                }
			if (hourlyMode) {
                columnBoxes[0] = buildColumn(localOffset, true);
            }
			else if (dailyMode) {
                columnBoxes[0] = buildColumn(localOffset, false);
            }
			columnBoxes[0].setY(0);
            int inc = columnPositions[1]-columnPositions[0];
			// Placed one pitch left of position 0, so it is off the visible strip until the worker
			// or a snap moves it.
			columnBoxes[0].setX(columnPositions[0]-inc);
            scrollContainer.addChild(columnBoxes[0]);
			}
		// scroll right
		else if (direction == 1) {
			// Right shift: the spare last slot is replaced by column offset + visibleColumns - 1,
			// the one newly in range after the offset grew.
			scrollContainer.removeChild(columnBoxes[columnBoxes.length - 1]);
			if (hourlyMode) {
                columnBoxes[columnBoxes.length-1] = buildColumn(localOffset + visibleColumns - 1, true);
            }
			else if (dailyMode) {
                columnBoxes[columnBoxes.length-1] = buildColumn(localOffset + visibleColumns - 1, false);
            }
			columnBoxes[columnBoxes.length - 1].setY(0);
			columnBoxes[columnBoxes.length - 1].setX(columnPositions[columnBoxes.length - 1]);
            scrollContainer.addChild(columnBoxes[columnBoxes.length-1]);
			}
  	}



	/**
	 * Builds one page of current conditions as label, value and unit rows from forecast.header.
	 * Which header field each row shows depends on the row id in UiHelper.currentConditionRows.
	 * The page is wrapped in a titled panel and added, and currentsShown is set.
	 */
	private void buildCurrentsPage(int page) {

		AlignedText[] rowLabels = new AlignedText[currentsPerPage];
		AlignedText[] rowFields = new AlignedText[currentsPerPage];
		AlignedText[] unitTexts= new AlignedText[currentsPerPage];
		// Labels get the left half of the width, and values with their units are placed in a panel
		// starting at split.
		int split = getWidth2() * 5 / 10;
		AlignedText labelText = null;
		int y = 0;
		Font labelFont = AppSettings.labelFont;
		int productId = 0;
		// The page covers rows [start, end). The last page is cut short: 9 rows at 4 per page make
		// page 2 cover only row 8.
		int start = currentsPerPage * (page);
		int end = currentsPerPage * (page+1);
		if (end > UiHelper.currentConditionRows.length) end = UiHelper.currentConditionRows.length;
		int w = AppSettings.fcstNoMast ? (getWidth2() - 5) : getWidth2();
		int xx = AppSettings.fcstNoMast ? (x + 3)  : x ;
		int hh = AppSettings.fcstNoMast ? (availableHeight - 3) : availableHeight;
		int width = w;
		// With any pages, space is kept for the arrows: the split moves left and the usable width
		// shrinks by one arrow.
		if (currentsPageCount > 0) {
			split -=(arrowSize/2) - 2;
			width -= arrowSize;
			}
		int count = 0 ;
		// count indexes the row within this page, and y moves down one label-font line plus
		// fcstLineMod per row.
		for (int i = start; i < end; i++) {
			productId = UiHelper.currentConditionRows[i];
			switch (productId)  {
				case 0: {
					rowLabels[count] = new AlignedText(UiStrings.currentConditionLabels[0], 0, y, split, AppSettings.fcstPlainFont, 1);
					labelText = new AlignedText(forecast.header.getValue(4), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(4)), AppSettings.labelFont, 0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					// The unit starts at the value's width, so it reads straight after the value
					// in the value panel.
					unitTexts[count] = new AlignedText(" F", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont, 0) ;
				break;
				}
				case 1: {
					rowLabels[count] = new AlignedText(UiStrings.currentConditionLabels[1], 0, y, split, AppSettings.fcstPlainFont, 1);
					String wind = " mph";
					// A wind value of "Calm" gets no unit.
					if ("Calm".equals(forecast.header.getValue(7))) wind = "";
					labelText = new AlignedText(forecast.header.getValue(7), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(7)), AppSettings.labelFont, 0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					// If value plus " mph" would reach past the usable width, an empty unit is
					// used, so the value is not pushed over the border.
					int xOffset = labelText.getX() + labelText.getWidth2();
					//check if " mph" would push beyond border
					if (labelText.getWidth2() + AppSettings.fcstPlainFont.stringWidth(" mph") + split > width) {
						unitTexts[count] = new AlignedText("", xOffset, y, getWidth2() - xOffset, AppSettings.fcstPlainFont, 0);
					}
					else {
						unitTexts[count] = new AlignedText(wind, xOffset, y, getWidth2() - xOffset, AppSettings.fcstPlainFont, 0);
					}
				break;
				}
				case 2: {
					rowLabels[count] = new AlignedText(UiStrings.currentConditionLabels[2], 0, y, split, AppSettings.fcstPlainFont, 1);
					labelText = new AlignedText(forecast.header.getValue(6), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(6)), AppSettings.labelFont, 0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					unitTexts[count] = new AlignedText(" %", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont, 0) ;
				break;
				}
				case 3: {
					rowLabels[count] = new AlignedText(UiStrings.currentConditionLabels[3], 0, y, split, AppSettings.fcstPlainFont, 1);
					labelText = new AlignedText(forecast.header.getValue(8), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(8)), AppSettings.labelFont, 0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					unitTexts[count] = new AlignedText(" in", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont, 0) ;
				break;
				}
				case 4: {
					// With no name in field 19 the row is one shared empty text in all three
					// arrays, and y still advances, so the row stays as a blank line.
					if ("".equals(forecast.header.getValue(19))) 	{
						labelText = new AlignedText("", 0, 0, 0, AppSettings.fcstPlainFont, 1);
						rowLabels[count] = labelText ;
						rowFields[count] = labelText ;
						unitTexts[count] = labelText ;
					}

					else	{
						rowLabels[count] = new AlignedText(forecast.header.getValue(19) + ": ", 0, y, split, AppSettings.fcstPlainFont, 1);
						labelText = new AlignedText(forecast.header.getValue(20), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(20)), AppSettings.labelFont, 0);
						rowFields[count] = labelText;
						rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
						unitTexts[count] = new AlignedText(" F", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont, 0) ;
					}
				break;
				}

				case 5: {
					// Rows 5, 7 and 8 have no unit, so their unitTexts entries stay null.
					rowLabels[count] = new AlignedText(UiStrings.currentConditionLabels[5], 0, y, split, AppSettings.fcstPlainFont, 1);
					labelText = new AlignedText(forecast.header.getValue(5), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(5)), AppSettings.labelFont, 0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
				break;
				}
				case 6: {
					rowLabels[count] = new AlignedText(UiStrings.currentConditionLabels[6], 0, y, split, AppSettings.fcstPlainFont, 1);
					labelText = new AlignedText(forecast.header.getValue(21), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(21)), AppSettings.labelFont, 0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					unitTexts[count] = new AlignedText(" F", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont, 0) ;
				break;
				}
				case 7: {
					rowLabels[count] = new AlignedText(UiStrings.currentConditionLabels[7], 0, y, split, AppSettings.fcstPlainFont, 1);
					// Field 30 is parsed with 1 as the fallback and mapped through
					// UiHelper.moonPhaseIndex to a name in UiStrings.moonPhaseNames.
					String cond = UiStrings.moonPhaseNames[UiHelper.moonPhaseIndex(UiHelper.parseIntOrDefault(forecast.header.getValue(30),1))];
					labelText = new AlignedText(cond, 0, y, AppSettings.labelFont.stringWidth(cond), AppSettings.labelFont, 0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
				break;
				}

				case 8: {
					rowLabels[count] = new AlignedText(UiStrings.currentConditionLabels[8], 0, y, split, AppSettings.fcstPlainFont, 1);
					labelText = new AlignedText(forecast.header.getValue(27), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(27)), AppSettings.labelFont, 0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
				break;
				}
			}
			count++;
			y += labelFont.getHeight() + AppSettings.fcstLineMod;
        }

		Panel labelList = new Panel(0, 0, rowLabels, 0, 0);
		// Values come first and units after them in one array of twice the per-page size, all laid
		// out in the panel at x = split.
		AlignedText[] combineRows = new AlignedText[rowFields.length + unitTexts.length] ;
		for (int i = 0; i < rowFields.length; i++) {
			combineRows[i] = rowFields[i];
		}
		for (int i = 0; i < unitTexts.length; i++) {
			combineRows[rowFields.length + i] = unitTexts[i];
		}

		Panel valueList = new Panel(split, 0, combineRows, 0, 0);
		Panel backBox = new Panel(0, 0, width, availableHeight - UnderlinedLabel.computeRowHeight(1)) ;
		backBox.setLayoutMode(0);
		backBox.addChild(labelList);
		backBox.addChild(valueList);
		// The "Currents" frame is indented by half an arrow from xx, and its width is cut by the
		// arrow and arrowSpaceMod so the arrows stay outside it.
		UnderlinedLabel pageLabel = new UnderlinedLabel(backBox, "Currents", 1, xx + arrowSize/2, topY, width - AppSettings.arrowSpaceMod, hh);
		pageLabel.setLayoutMode(0);
		currentsShown = true;
		addChild(pageLabel);
  	}

	/**
	 * Builds one page of almanac rows the same way as buildCurrentsPage, from UiHelper.almanacRows
	 * and forecast.header. It adds the "Almanac" frame and sets almanacShown.
	 */
	private void buildAlmanacPage(int page) {
		AlignedText[] rowLabels = new AlignedText[almanacPerPage];
		AlignedText[] rowFields = new AlignedText[almanacPerPage];
		AlignedText[] unitTexts = new AlignedText[almanacPerPage];
		AlignedText[] extraTexts = new AlignedText[almanacPerPage];
		// The label column here is narrowed by fcstMidlineMod compared with the currents page.
		int split = getWidth2() * 5 / 10 - AppSettings.fcstMidlineMod;
		AlignedText labelText = null;
		int y = 0;
		Font labelFont = AppSettings.labelFont;
		int productId = 0;
		int w = AppSettings.fcstNoMast ? (getWidth2() - 5) : getWidth2();
		int xx = AppSettings.fcstNoMast ? (x + 3)  : x ;
		int hh = AppSettings.fcstNoMast ? (availableHeight - 3) : availableHeight;
		int width = w;
		if (almanacPageCount > 0) {
			split -=(arrowSize/2) - 2;
			width -= arrowSize;
			}
		int start = almanacPerPage * (page);
		int end = almanacPerPage * (page+1);
		if (end > UiHelper.almanacRows.length) end = UiHelper.almanacRows.length;
		int count = 0;
		for (int i = start;i < end ; i++) {
			productId = UiHelper.almanacRows[i];
			switch (productId)  {
				case 0: {
					rowLabels[count] = new AlignedText(UiStrings.climateLabels[0], 0, y, split, AppSettings.fcstPlainFont,  1);
					labelText = new AlignedText(forecast.header.getValue(11), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(11)), AppSettings.labelFont,  0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					// The second header field is added in parentheses after " F" only if value and
					// suffix fit within width. Otherwise only " F" is shown, sized to its own
					// text.
					if (labelText.getWidth2() + AppSettings.fcstPlainFont.stringWidth(" F(" + forecast.header.getValue(12) + ")")  + split > width) {
						unitTexts[count] = new AlignedText(" F", labelText.getWidth2(), y, AppSettings.fcstPlainFont.stringWidth(" F"), AppSettings.fcstPlainFont,  0) ;
					}
					else {
						unitTexts[count] = new AlignedText(" F(" + forecast.header.getValue(12) + ")", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont,  0) ;
					}
				break;
				}
				case 1: {
					rowLabels[count] = new AlignedText(UiStrings.climateLabels[1], 0, y, split, AppSettings.fcstPlainFont,  1);
					labelText = new AlignedText(forecast.header.getValue(13), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(13)), AppSettings.labelFont,  0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					if (labelText.getWidth2() + AppSettings.fcstPlainFont.stringWidth(" F(" + forecast.header.getValue(14) + ")")  + split > width) {
						unitTexts[count] = new AlignedText(" F", labelText.getWidth2(), y, AppSettings.fcstPlainFont.stringWidth(" F"), AppSettings.fcstPlainFont,  0) ;
					}
					else {
						unitTexts[count] = new AlignedText(" F(" + forecast.header.getValue(14) + ")", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont,  0) ;
					}
				break;
				}
				case 2: {
					rowLabels[count] = new AlignedText(UiStrings.climateLabels[2], 0, y, split, AppSettings.fcstPlainFont,  1);
					labelText = new AlignedText(forecast.header.getValue(9), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(9)), AppSettings.labelFont,  0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					unitTexts[count] = new AlignedText(" F", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont,  0) ;
				break;
				}
				case 3: {
					rowLabels[count] = new AlignedText(UiStrings.climateLabels[3], 0, y, split, AppSettings.fcstPlainFont,  1);
					labelText = new AlignedText(forecast.header.getValue(10), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(10)), AppSettings.labelFont,  0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
					unitTexts[count] = new AlignedText(" F", labelText.getWidth2(), y, getWidth2() - split, AppSettings.fcstPlainFont,  0) ;
				break;
				}
				case 4: {
					String prefix = forecast.header.getValue(15);
					// A label too wide for the split, and containing a space, is cut to the text
					// from its first space on, so "A B" becomes " B" before ": " is added.
					if (AppSettings.fcstPlainFont.stringWidth(forecast.header.getValue(15) + ": ") > split && forecast.header.getValue(15).indexOf(' ') != -1) {
						prefix = forecast.header.getValue(15).substring(forecast.header.getValue(15).indexOf(' '));
                    }
					rowLabels[count] = new AlignedText(prefix + ": ", 0, y, split, AppSettings.fcstPlainFont,  1);
					labelText = new AlignedText(forecast.header.getValue(16), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(16)), AppSettings.labelFont,  0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
				break;
				}
				case 5: {
					String prefix = forecast.header.getValue(17);
					if (AppSettings.fcstPlainFont.stringWidth(forecast.header.getValue(17) + ": ") > split && forecast.header.getValue(17).indexOf(' ') != -1) {
						prefix = forecast.header.getValue(17).substring(forecast.header.getValue(17).indexOf(' '));
                    }
					rowLabels[count] = new AlignedText(prefix + ": ", 0, y, split, AppSettings.fcstPlainFont,  1);
					labelText = new AlignedText(forecast.header.getValue(18), 0, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(18)), AppSettings.labelFont,  0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
				break;
				}
				case 6: {
					String prefix = forecast.header.getValue(24);
					// The last two row types give their labels and values extra room through
					// fcstMoonMod, both in the width test and in the x of the value.
					if (AppSettings.fcstPlainFont.stringWidth(forecast.header.getValue(24) + ": ") > split + AppSettings.fcstMoonMod && forecast.header.getValue(24).indexOf(' ') != -1) {
						prefix = forecast.header.getValue(24).substring(forecast.header.getValue(24).indexOf(' '));
                    }
					rowLabels[count] = new AlignedText(prefix + ": ", 0, y, split + AppSettings.fcstMoonMod, AppSettings.fcstPlainFont,  1);
					labelText = new AlignedText(forecast.header.getValue(25), 0 + AppSettings.fcstMoonMod, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(25)), AppSettings.labelFont,  0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
				break;
				}
				case 7: {
					String prefix = forecast.header.getValue(22);
					if (AppSettings.fcstPlainFont.stringWidth(forecast.header.getValue(22) + ": ") > split + AppSettings.fcstMoonMod && forecast.header.getValue(22).indexOf(' ') != -1) {
						prefix = forecast.header.getValue(22).substring(forecast.header.getValue(22).indexOf(' '));
                    }
					rowLabels[count] = new AlignedText(prefix + ": ", 0, y, split + AppSettings.fcstMoonMod, AppSettings.fcstPlainFont,  1);
					labelText = new AlignedText(forecast.header.getValue(23), 0 + AppSettings.fcstMoonMod, y, AppSettings.labelFont.stringWidth(forecast.header.getValue(23)) + AppSettings.fcstMoonMod, AppSettings.labelFont,  0);
					rowFields[count] = labelText;
					rowFields[count].setY(rowFields[count].getY() + AppSettings.fcstValVertMod);
				break;
				}
			}
			count++;
			y += labelFont.getHeight() + AppSettings.fcstLineMod;
		}

		Panel labelList = new Panel(0, 0, rowLabels, 0, 0);

		AlignedText[] combine = new AlignedText[rowFields.length + unitTexts.length + extraTexts.length];
		for (int i = 0; i < rowFields.length; i++) {
			combine[i] = rowFields[i];
		}
		for (int i = 0; i < unitTexts.length; i++) {
			combine[rowFields.length + i] = unitTexts[i];
		}
		for (int i = 0; i < extraTexts.length; i++) {
			combine[rowFields.length + unitTexts.length + i] = extraTexts[i];
		}


		Panel valueList = new Panel(split, 0, combine, 0, 0);


		// Unlike the currents page, this inner box spans the full width; the frame below still
		// uses the narrowed width.
		Panel backBox = new Panel(0, 0, getWidth2(),
					availableHeight - UnderlinedLabel.computeRowHeight(1)) ;
		backBox.setLayoutMode(0);
		backBox.addChild(labelList);
		backBox.addChild(valueList);

		UnderlinedLabel pageLabel = new UnderlinedLabel(backBox, "Almanac",
					1, xx + arrowSize/2, topY,
					width - AppSettings.arrowSpaceMod, hh);
		pageLabel.setLayoutMode(0);
		almanacShown = true;
		addChild(pageLabel);
  	}



	/**
	 * Shows the first visibleColumns hourly columns from index 0 in their slots, with a blank
	 * column in the spare slot, and puts the strip on screen.
	 */
	private void showHourlyView() {
		scrollContainer.clear();
		// The optional title sits above the strip, inside the space setItem kept when
		// wxPanelTitles is set.
		if (AppSettings.wxPanelTitles) addTitle("12-Hour");
	    for (int i = 0; i < (visibleColumns + 1) ; i++) {
	        //the extra column is blank so there is room to scroll
	        if (i >= (visibleColumns)) {
	            addBlankColumn();
	        }
	        else {
	            columnBoxes[i] = buildColumn(i, true);
	            columnBoxes[i].setY(0);
	            columnBoxes[i].setX(columnPositions[i]);
	        }
			scrollContainer.addChild(columnBoxes[i]);
	    }
		addChild(scrollContainer);
	}

	/**
	 * A one-row title between the arrows, from one arrow width past leftArrowX, with two arrow
	 * widths taken off the width.
	 */
	private void addTitle(String text) {
		int padX = leftArrowX + arrowSize;
		UnderlinedLabel title = new UnderlinedLabel(null, text, 1, padX, topY, getWidth2() - (2 * arrowSize), UnderlinedLabel.computeRowHeight(1));
		addChild(title);
	}

	/**
	 * Daily counterpart of showHourlyView, building from slotsB starting at index 0.
	 */
	private void showDailyView() {
		scrollContainer.clear();
		if (AppSettings.wxPanelTitles)addTitle("7-Day");
	    //i are index of next column to build
	    for (int i = 0; i < (visibleColumns + 1) ; i++) {
	        //the extra column is blank so there is room to scroll
	        if (i >= (visibleColumns)) {
	            addBlankColumn();
	        }
	        else {
	            columnBoxes[i] = buildColumn(i,false);
	            columnBoxes[i].setY(0);
	            columnBoxes[i].setX(columnPositions[i]);
	        }
			scrollContainer.addChild(columnBoxes[i]);
	    }
		addChild(scrollContainer);
	}

	/**
	 * The spare slot is blank while idle so the strip has an off-screen column ready at the right
	 * rest position. Callers add it to the panel.
	 */
	private void addBlankColumn() {
		columnBoxes[visibleColumns] = new ImageItem(null, 0, 0 , true);
		columnBoxes[visibleColumns].setY(0);
		columnBoxes[visibleColumns].setX(columnPositions[visibleColumns]);
	}

	/**
	 * Draws one column into a new image: a day band, the bordered weather icon, two text lines and
	 * a meter image. Hourly data comes from slotsA fields 0, 4, 5, 6 and 7, daily from slotsB
	 * fields 0, 3, 4, 5 and 7.
	 */
	private ImageItem buildColumn(int i, boolean build12Hour) {
		Image image = null;
		int meter = 0;
		String day = "N/A";
		String line1 = null;
		String line2 = null;

		SaveData saveData = SaveData.getInstance();
		ThemeSkin skin = saveData.skin;

		if (build12Hour) {
			 if  (forecast.slotsA[i].getValue(7) != null && !"".equals(forecast.slotsA[i].getValue(7))) {
				// Field 7 is an index into forecast.images; an empty or missing value uses the
				// default icon.
				image = forecast.images[Integer.parseInt(forecast.slotsA[i].getValue(7))];
			}
			else image = forecast.getDefaultIcon();
			if (forecast.slotsA[i].getValue(6) != null && !"".equals(forecast.slotsA[i].getValue(6))) {
				meter = Integer.parseInt(forecast.slotsA[i].getValue(6));
				// The meter value counts from 1 and is turned into a zero-based index, so 3
				// selects meterImages[2]. It must stay within the five loaded images.
				if (meter > 0) meter--;
			}
			 if (forecast.slotsA[i].getValue(0) != null &&  forecast.slotsA[i].getValue(0).length() < 8) { day = forecast.slotsA[i].getValue(0);}
			line1 = forecast.slotsA[i].getValue(4);
			line2 = forecast.slotsA[i].getValue(5);
			if (smallScreen) {
				// On small screens a five-character second line loses its third character, so
				// "12345" becomes "1245".
				if (line2.length() == 5) line2 = line2.substring(0,2)+line2.substring(3,5);
                }

		}
		else {
				if (forecast.slotsB[i].getValue(7) != null && !"".equals(forecast.slotsB[i].getValue(7))) {
					image = forecast.images[Integer.parseInt(forecast.slotsB[i].getValue(7))];
				}
				else image = forecast.getDefaultIcon();
				if (forecast.slotsB[i].getValue(5) != null && !"".equals(forecast.slotsB[i].getValue(5))) {
					meter = Integer.parseInt(forecast.slotsB[i].getValue(5));
					if (meter > 0) meter--;
                }
				if (forecast.slotsB[i].getValue(0) != null &&  forecast.slotsB[i].getValue(0).length() < 8) {day = forecast.slotsB[i].getValue(0);}
				line1 = forecast.slotsB[i].getValue(3);
				line2 = forecast.slotsB[i].getValue(4);
		}

		// Missing, empty or over-long day labels are drawn as "N/A".
		if (day == null || "".equals(day) || day.length() > 8) {
			 day = "N/A";
		}
		if (meter < 0) meter = 0;
		//create image

		Image c = Image.createImage(columnWidth, cellHeight);
		Graphics g = c.getGraphics();
		g.setColor(skin.borderColor);
		g.fillRect(0,0,columnWidth - 1, cellHeight - 1);
		g.setColor(getBorderColor());
		// Horizontal center of the column for all centered text, moved by fcstWxWidgetCenterMod.
		int x = (columnWidth / 2) - 1;
		x +=  AppSettings.fcstWxWidgetCenterMod;
		// The day band is filled with the border color, and the day text is drawn in the
		// background color on top of it.
		g.fillRect(0,0,columnWidth - 1,AppSettings.titleFont.getHeight() + AppSettings.fontHeightMod);
		g.setFont(AppSettings.titleFont);
		g.setColor(getBackgroundColor());
        g.drawString(day, x, AppSettings.titleFont.getHeight() + AppSettings.fontVertMod, Graphics.BOTTOM | Graphics.HCENTER);
		int dayHeight = AppSettings.titleFont.getHeight() + AppSettings.fontHeightMod;
		// separator line under the day with small corner marks
		g.setColor(0x0000);
		g.drawLine(0,dayHeight, columnWidth - 1 - 1, dayHeight);

		g.fillRect(0, dayHeight, 2,1);
		g.fillRect(0,dayHeight,1,2);

		g.fillRect(columnWidth - 3, dayHeight, 2,1);
		g.fillRect(columnWidth - 2, dayHeight, 1,2);

		int border = smallScreen ? 0 : 1;
		int imgX = iconX + border;
		int imgY = dayHeight + 2 + border;

		g.drawImage((Image) image, imgX, imgY, Graphics.LEFT | Graphics.TOP);
		//black border
		g.drawRect(iconX, dayHeight + 2, iconSize  - 1 + border * 2, iconSize  - 1 + border * 2);
		int rainY = dayHeight + 2 + iconSize + border;
		g.setFont(AppSettings.labelFont);

		// Hourly lines use the skin focus color. Daily lines use fixed colors, but fall back to
		// the focus color when UiHelper.colorDistance to the skin border color is below 170.
		if (build12Hour) g.setColor(skin.focusColor);
		else {
			int textColor = 0xb00000;
			if (UiHelper.colorDistance(textColor, skin.borderColor) < 170) {
				textColor = skin.focusColor;
			}
			g.setColor(textColor);
		}
		int y = rainY + AppSettings.labelFont.getHeight() + AppSettings.fcstWxWidgetSpacer + AppSettings.fcstWxExtraSp;
		g.drawString(line1, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		y += AppSettings.labelFont.getHeight() + AppSettings.fcstWxWidgetSpacer;
		if (build12Hour) g.setColor(skin.focusColor);
		else {
			int textColor = 0x0000b0;
			if (UiHelper.colorDistance(textColor, skin.borderColor) < 170) {
				textColor = skin.focusColor;
			}
			g.setColor(textColor);
		}
		g.drawString(line2, x, y, Graphics.BOTTOM | Graphics.HCENTER);

		// The meter goes under the second line, moved up by three times fcstWxExtraSp.
		y -= AppSettings.fcstWxExtraSp * 3;
		if (meterImages != null) g.drawImage((Image) meterImages[meter], meterX, y + (AppSettings.fcstWxWidgetSpacer + 1), Graphics.LEFT | Graphics.TOP);
		ImageItem item = new ImageItem(c, 0, 0, true);
		item.setHighlighted(true);
		return item;
	}

	/**
	 * Handles a pick from this screen's view menu; other lists go to the base class. It clears the
	 * view flags and removes the menu (and the header in fcstNoMast mode). Handler offset 7 is set
	 * so a later back command in onCommand returns to the menu. The view for the chosen menuOrder
	 * id is then built.
	 */
	public final void onMenuAction(OptionList list) {
		if (list != menu2.getFocused()) {
			super.onMenuAction(list);
			return;
		}
		hourlyMode = false;
		dailyMode = false;
		currentsShown = false;
		almanacShown = false;
		removeChild(menu2);
		if (AppSettings.fcstNoMast) removeChild(headerBox);
		// A footer that hasBottomMenu now rules out is removed; one it allows stays in place.
		if (footerBox != null && !hasBottomMenu()) removeChild(footerBox);
		setFocused(this);

        int index = 0;
		setHandler(this, 7);
		switch (menuOrder[list.getSelectedIndex()]) {
			case 0:
			//currents
				pageIndex = 0;
				buildCurrentsPage(pageIndex);
				break;
			case 1:
				//almanac Page
				pageIndex = 0;
				buildAlmanacPage(pageIndex);
				break;
			case 2:
			//hourly
				hourlyMode = true;
				showHourlyView();
				break;

			// The daily flag is set after showDailyView, which reads no flags itself.
			case 3:
			//Daily
				showDailyView();
				dailyMode = true;
				break;

			case 4: { //forecast Text
				StringBuffer forecastString = new StringBuffer();
				// With no forecast text entries, the screen goes straight back to the menu layout.
				if (forecast.entries.getCount() <= 0) {
					rebuildLayout();
					break;
				}
				// Entries are joined until getValue returns null, each followed by a blank line.
				// Two entries "A" and "B" give "A\n\nB\n\n".
				do {
					forecastString.append(forecast.entries.getValue(index)).append("\n\n");
					index++;
				} while (forecast.entries.getValue(index) != null);
				if (footerBox != null && hasBottomMenu()) this.addChild(footerBox);
				int w = AppSettings.fcstNoMast ? (getWidth2() - 5) : getWidth2();
				int xx = AppSettings.fcstNoMast ? (x + 3)  : x ;
				int hh = AppSettings.fcstNoMast ? (availableHeight - 3) : availableHeight;
				Panel forecastText = UiHelper.createChoiceText("Forecast Text", forecastString.toString(), xx, topY, w, hh, true);
				// Focus goes to the text panel's own focused widget.
				setFocused(forecastText.getFocused());
				addChild(forecastText);
				break;
			}
		}
		invalidate();
		canvas.refresh();
		screen.repaint();
    }

	public final boolean containsPoint(final int xx, final int yy) {
		// Hit area is the screen bounds widened by pointerForgive on every side.
		return xx >= getScreenX() - AppSettings.pointerForgive && yy >= getScreenY() - AppSettings.pointerForgive &&
		xx <= getScreenX() + width + AppSettings.pointerForgive&& yy <= getScreenY() + height + AppSettings.pointerForgive;
	}

	public final void pointerPressed(final int x, final int y) {
		// Each arrow's hit box spans from half an arrow before its x or y to one and a half arrows
		// after, plus pointerForgive. The right arrow is tested first where the boxes overlap.
		if (containsPoint(x,y)) {
			//check right arrow and fire if inside
			if (x >= rightArrowX - arrowSize/2 - AppSettings.pointerForgive && x <= rightArrowX + arrowSize + arrowSize/2 + AppSettings.pointerForgive
		 	&& y >= rightArrowY - arrowSize/2 - AppSettings.pointerForgive&& y <= rightArrowY + arrowSize + arrowSize/2 + AppSettings.pointerForgive) {
				onRight();
			}
			else if (x >= leftArrowX - arrowSize/2 - AppSettings.pointerForgive && x <= leftArrowX + arrowSize + arrowSize/2 + AppSettings.pointerForgive
					&& y >= leftArrowY - arrowSize/2 - AppSettings.pointerForgive && y <= leftArrowY + arrowSize + arrowSize/2 + AppSettings.pointerForgive) {
				onLeft();
			}
		}
	}

	public final void onMenuClosed(final OptionList list) {
        super.onMenuClosed(list);
		// Closing this screen's own menu also hides the menu overlay.
		if (list == menu2.getFocused()) {
			canvas.showMenu(null);
		}
	}
	public final void onCommand(final Command c, final Widget source, final int offset) {
		if (threaded) {
			// Before any command changes the view, queued steps are dropped, and the worker gets
			// up to 1000 to finish its current column and clear the latch.
			synchronized (this) { pendingSteps = 0; } // the steps queued for the old view are dropped
			try {
				worker.waitUntilFalse(1000);
			}
			catch (InterruptedException e) {

			}
		}
		if (Commands.menuCommand == c) {
            super.onCommand(c, source, offset);
		}
		else if (Commands.backCommand == c || Commands.goCommand == c) {

			// 7: back from a shown view
			if (offset == 7) {
				// Offset 7 marks a command from an open view. Go is ignored there, and back
				// restores the menu and clears all view flags and both offsets.
				if (c == Commands.goCommand) {

					return;
				}
				rebuildLayout();
				dailyMode = false;
				hourlyMode = false;
				currentsShown = false;
				almanacShown = false;
				hourlyOffset = 0;
				dailyOffset = 0;

				screen.refresh();
				}
			else if (offset == 8) {
				// Offset 8 marks this screen's menu handler; the command only hides the menu
				// overlay.
				canvas.showMenu(null);
				return;
			}

			else if (offset == 1) {

				//back from the menu itself leaves the screen
				if (source == menu2.getFocused()) {
					// Back from the menu list itself only hides the overlay. From anything else
					// with offset 1 the menu layout comes back and the view flags are cleared.
					canvas.showMenu(null);
					return;
				}
				rebuildLayout();
				dailyMode = false;
				hourlyMode = false;
				currentsShown = false;
				almanacShown = false;
				screen.refresh();
				}
				else {
					super.onCommand(c, source, offset);
				}
		}
		// Reached by every command path except the early returns above.
		screen.clearHighlight();
	}

	/**
	 * Drops the forecast and menu, then stops the worker: running goes false first, so the latch
	 * wake-up in run sees it and returns.
	 */
	public final void release() {
		forecast = null;
		menu2 = null;
		running = false;
		if (threaded) {
			worker.setValue(true);
		}
		super.release();
	}

	/**
	 * On a paged view, shows the next page if there is one. In a strip view it moves the columns
	 * one step right, queued for the worker when threaded or done at once otherwise.
	 */
	public final void onRight()	{
		if (currentsShown) {
		    if (pageIndex == currentsPageCount - 1 ) return;
		    else {
				// Pages change height, so the screen is rebuilt from the header and footer before
				// the new page is added.
				this.clear();
				if (!AppSettings.fcstNoMast) this.addChild(headerBox);
				if (hasBottomMenu()) this.addChild(footerBox);
				buildCurrentsPage(++pageIndex);
				setFocused(this);
				invalidate();
				canvas.refresh();
				screen.repaint();
			}
		}
		else if (almanacShown) {
			if (pageIndex == almanacPageCount - 1 ) return;
			else {
				this.clear();
				if (!AppSettings.fcstNoMast) this.addChild(headerBox);
				if (hasBottomMenu()) this.addChild(footerBox);
				buildAlmanacPage(++pageIndex);
				setFocused(this);
				invalidate();
				canvas.refresh();
				screen.repaint();
		}
	}
		else {
		    synchronized (this) {
			    // Index just past the last visible column once the queued steps are done. With
			    // offset 2, one queued step and 3 visible columns it is 6, so a step is allowed
			    // only while the count exceeds it. Counting queued steps keeps key presses from
			    // queuing past the end.
			    int label = pendingSteps + visibleColumns;
			    label += dailyMode ? dailyOffset : hourlyOffset;
			    if (hourlyMode && label < forecast.countA|| dailyMode && label < forecast.countB) {
					if (threaded) {
						pendingSteps++;
						worker.setValue(true);
					}
					else {
						// Immediate path: shiftColumns puts the new column in the spare slot, then
						// the leftmost is dropped, the slots move down, a blank refills the spare
						// slot, and all slots snap to their rest positions.
						shiftColumns(1);
							scrollContainer.removeChild(columnBoxes[0]);
							for (int i = 0; i < visibleColumns; i++) {
								columnBoxes[i] = columnBoxes[i + 1];
							}
							addBlankColumn();
						scrollContainer.addChild(columnBoxes[visibleColumns]);
						for (int i = 0; i < visibleColumns + 1; i++) {
								columnBoxes[i].setX(columnPositions[i]);
						}
						invalidate();
						screen.repaint();
					}
				}
            }
        }
    }


	/**
	 * Restores the menu layout without the menu itself, so onUp and onDown can open the next view
	 * without the menu showing.
	 */
	private void refreshMenu() {
		rebuildLayout();
		removeChild(menu2);
	}

    /**
     * Mirror of onRight: previous page, or one column step left while offset plus queued steps
     * stays above 0.
     */
    public final void onLeft()	 {
		if (currentsShown) {
			if (pageIndex == 0) return;
			else {
			//has to refresh this panel as its subcomponents changes in height
				this.clear();
				if (!AppSettings.fcstNoMast) this.addChild(headerBox);
				if (hasBottomMenu()) this.addChild(footerBox);
				buildCurrentsPage(--pageIndex);
				//methods for focus & repaint
				setFocused(this);
				invalidate();
				canvas.refresh();
				screen.repaint();
				return;
			}
		}
		else if (almanacShown) {
			if (pageIndex == 0) return;
			else {
				this.clear();
				if (!AppSettings.fcstNoMast) this.addChild(headerBox);
				if (hasBottomMenu()) this.addChild(footerBox);
				this.buildAlmanacPage(--pageIndex);
				setFocused(this);
				invalidate();
				canvas.refresh();
				screen.repaint();
				return;
			}
		}

    	else {
    	    synchronized (this) {
				// Offset after the queued steps; a left step is allowed only while it is above 0.
				int label = pendingSteps;
                if (dailyMode) {
                    label += dailyOffset;
                }
                else if (hourlyMode) {
                    label += hourlyOffset;
                }
                if(hourlyMode && label > 0 || dailyMode && label > 0) {
					if (threaded) {
						pendingSteps--;
						worker.setValue(true);
					}
					else {
						// shiftColumns(-1) has already placed the previous column at slot 0; the
						// snap below moves every slot to its rest position.
						shiftColumns(-1);
						scrollContainer.removeChild(columnBoxes[visibleColumns]); // the column pushed out on the right
						for (int i = 0; i < visibleColumns + 1; i++) {
								columnBoxes[i].setX(columnPositions[i]);
						}
						invalidate();
						screen.repaint();
					}
				}
			}
		}
		// When no strip view is active and the menu is not the focused child, the menu layout is
		// restored.
		if (!dailyMode && !hourlyMode && getFocused() !=  menu2) {
			rebuildLayout();
			invalidate();
		}
  	}

    /**
     * Stops any scroll and resets both offsets, then moves the menu selection up one entry and
     * opens that view directly. Nothing changes at the first entry.
     */
    public final void onUp()   {
		if (threaded) {
			synchronized (this) { pendingSteps = 0; } // the steps queued for the old view are dropped
			try {
				worker.waitUntilFalse(1000);
			}
			catch (InterruptedException e) {

			}
		}
		hourlyOffset = 0;
		dailyOffset = 0;

        OptionList box = (OptionList) menu2.getFocused();
        int val = box.getSelectedIndex();
        if (val > 0) {
			this.refreshMenu();
            box.moveUp();

            this.onMenuAction(box);
        }
    }

    /**
     * Same as onUp, moving down; nothing changes at the last of the menuOrder entries.
     */
    public final void onDown() {
		if (threaded) {
			synchronized (this) { pendingSteps = 0; } // the steps queued for the old view are dropped
			try {
				worker.waitUntilFalse(1000);
			}
			catch (InterruptedException e) {

			}
		}

		hourlyOffset = 0;
		dailyOffset = 0;

        OptionList box = (OptionList) menu2.getFocused();
        int val = box.getSelectedIndex();
        if (val < this.menuOrder.length - 1) {
			this.refreshMenu();
            box.moveDown();

            this.onMenuAction(box);
        }

    }
}
