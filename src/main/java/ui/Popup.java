/*
 * Draws a bordered panel with a title bar, and on pointer devices an optional close button drawn
 * as a crossed square in that bar. One constructor wraps a widget and sizes itself around it; the
 * other sizes from a requested width and height capped to fractions of the screen. Both place the
 * panel by a position code. Colours set to -1 fall back to the saved skin, and the title bar
 * inverts the text and background pair. Pointer handlers track the close button with
 * AppSettings.pointerForgive slack, and releasing on it after pressing on it sends
 * UiHelper.closeCommand to the screen.
 */
package ui;

import entities.AppSettings;
import entities.SaveData;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.UiHelper;

/**
 * Titled popup panel with an optional close button on pointer devices.
 */
public class Popup extends Panel {
	
	public Popup(Widget view, String windowTitle, int position) {
		this(view,windowTitle,position,true);
	}

	/**
	 * Example: a 100x60 view with titleHeight 16 gives width 103 (child plus border) and height 78
	 * (60 + 16 + 2). Without a title, 4 is added instead of 2.
	 */
	public Popup(Widget view, String windowTitle, int position, boolean addCloseButton) {
		hasCloseButton = addCloseButton;
		
		setTitle(windowTitle);
		if (((Canvas)screen).hasPointerEvents())
			interactive = true;
		
		width = view.width + 2 + 1;
		height = view.height + (titleHeight);
        if (windowTitle != null)
                height+=2;
        else
                height+=4;
        
        // Position 1 sits bottom-right with a 2 px margin, 0 is centred and 2 sits at the left
        // edge near the bottom. Any other value leaves x and y unchanged.
        if (position == 1) {
        	x = ((Displayable) screen).getWidth() - getWidth2() - 2;
        	y = screen.getScreenHeight() - getHeight2() - 2;
        } else if (position == 0) {
        	x = (((Displayable) screen).getWidth() - getWidth2()) / 2;
        	y = (screen.getScreenHeight() - getHeight2()) / 2;
        } else if (position == 2) {
        	x = 0;
        	y = screen.getScreenHeight() - getHeight2() - 2;
        }
        contentWidth = width - 2 - 1;
        addChild(view);
        		
		// The button is a square of titleHeight-5 pixels, 2 px below the top and 4 px in from the
		// right edge. With titleHeight 16 it is 11 px wide at x+width-15. buttonX and buttonY use
		// the same coordinates as x and y.
		if (hasCloseButton  && ((Canvas)screen).hasPointerEvents()) {
                        buttonSize = getTitleHeight() - 1 - 2 - 2;
			buttonY = y + 2;
			buttonX = x + width -buttonSize  - 2 - 2;
		}
	}
	
	/**
	 * For position 0, height is capped at 90% of the screen height (top = H - H/10). With H=320,
	 * top is 288, and a request of h=300 exceeds 288-16, so height becomes 288. Width is capped at
	 * getPopupWidth, plus 6 for a ProgressBar.
	 */
	public Popup(int position, int w, int h, String windowTitle) {
		setTitle(windowTitle);
		if (position == 0) {                
				int top = screen.getScreenHeight() - screen.getScreenHeight()*1/10;
				int maxWidth = getPopupWidth(position);
                if (this instanceof phone.ProgressBar) {
                    maxWidth+=6;
                }
				if ( h > (top - titleHeight))
					height = top;
				else
					height = h + titleHeight + 2 + 1;

				if ( w > maxWidth)
					width = maxWidth;
				else
					width = w + 2 + 1;
                  
				x = (((Displayable) screen).getWidth() - getWidth2()) / 2;
				y = (screen.getScreenHeight() - getHeight2()) / 2;
		} else if (position == 1) {
                width = w + 2 + 1;
			height = h + 3 + 1;
			x = ((Displayable) screen).getWidth() - getWidth2();
			y = screen.getScreenHeight() - getHeight2();
		}
		contentWidth = width - 2 - 1;
		if (hasCloseButton && ((Canvas)screen).hasPointerEvents()) {
			buttonSize = getTitleHeight() - 1 - 3;
			buttonX = x + width - getTitleHeight() - 1 - 1;
			buttonY = y + 1;
		}
	}
	
	/**
	 * A buttonSize of 0 marks a button that has not been placed yet, so the geometry is only
	 * worked out on the first enable.
	 */
	public final void setCloseButton(boolean addCloseButton) {
		hasCloseButton = addCloseButton;
		if (hasCloseButton && buttonSize == 0 && ((Canvas)screen).hasPointerEvents()) { // not placed by the constructor
			buttonSize = getTitleHeight() - 1 - 3;
			buttonX = x + width - getTitleHeight() - 1 - 1;
			buttonY = y + 1;
		}
	}
	
	/**
	 * With a null title, titleHeight stays 0 and the child sits at the very top; childX 1 leaves
	 * room for the left border.
	 */
	private void setTitle(String windowTitle) {
		bordered = true;
		highlighted = true;
		title = windowTitle;
		titleFont = AppSettings.titleFont;
		if (windowTitle != null)
			titleHeight = titleFont.getHeight() + AppSettings.fontHeightMod;
	    childX = 1;
	    childY = titleHeight;
	    dirty = true;
	}
        
        public final void setBackgroundColor2(int backgroundColor2) {
                this.backgroundColor2 = backgroundColor2;

        }        
        
        /**
         * The -1 defaults make the title bar use the text colour and the title text use the
         * background colour, so the bar appears in inverted colours.
         */
        public final int getBackgroundColor2() {
            if (backgroundColor2==-1) {
                return getForegroundColor();
            }
            return backgroundColor2;
        }
        
        public final void setTextColor(int textColor) {
                this.textColor = textColor;

        }

        public final int getTextColor() {
            if (textColor==-1) {
                return getBackgroundColor();
            }
            return textColor;
        }
        
    /**
     * Both branches give the same result: a share of the canvas width minus 3. A 240 px canvas at
     * 90% gives 213.
     */
    public static int getPopupWidth(int position) {
        if (position == 0) {
               return ((Displayable) UiHelper.canvas).getWidth() * AppSettings.popupWidthPercent / 100 - 1 - 2;
        } else {
            return ((Displayable) UiHelper.canvas).getWidth() * AppSettings.popupWidthPercent / 100 - 1 - 2;
        }
    }
    
    /**
     * A share of the screen height minus 4.
     */
    public static int getPopupHeight(int position) {
        if (position == 0) {
            return UiHelper.canvas.getScreenHeight() * AppSettings.popupHeightPercent / 100 - 2 - 2;
        } else {
            return UiHelper.canvas.getScreenHeight() * AppSettings.popupHeightPercent / 100 - 2 - 2;
        }
    }

    public final int getTitleHeight() {
        return titleHeight;
    }
    
	protected final void drawFrame(Graphics g, int pressedState, boolean hovered) {
		paintTitle(g, title);
		drawBorder(g, true, titleHeight);     		    
	}
	
	/**
	 * Each -1 colour is read from the SaveData skin on every call, so a skin change shows without
	 * resetting these fields.
	 */
	public final int getBackgroundColor() {
		if(backgroundColor == -1) {
			return SaveData.getInstance().skin.backColor;
		} else {
			return backgroundColor;
		}
	}

	public final int getForegroundColor() {
		if(foregroundColor == -1) {
			return SaveData.getInstance().skin.textColor;
		} else {
			return foregroundColor;
		}
	}
	
	public final int getBorderColor() {
		if(borderColor == -1) {
			return SaveData.getInstance().skin.borderColor;
		} else {
			return borderColor;
		}
	}
	
	/**
	 * The button is shifted by the same delta as the panel because its coordinates do not follow x
	 * and y on their own.
	 */
	public final void centerPopup() {
        int oldX = x, oldY = y;
        x = (((Displayable) screen).getWidth() - getWidth2()) / 2;
        y = (screen.getScreenHeight() - getHeight2()) / 2;
        buttonX += x - oldX; // the close button moves with the popup
        buttonY += y - oldY;
	}
	
	/**
	 * A null title draws nothing, not even the bar fill. With a close button the text is
	 * left-aligned and truncated to leave room for the button; without one it is centred.
	 */
	protected final void paintTitle(Graphics g, String text) {

        int _x = getScreenX();
        int _y = getScreenY();
        
		if (text == null)
			return;
		
		if (debug) {
			debugLog("in popup drawTitle", this);        
		}
    	
        Font oldFont = g.getFont();

        g.setColor(getBackgroundColor2());
        g.fillRect(_x, _y, width - 1, getTitleHeight());
                
		if (hasCloseButton && ((Canvas)screen).hasPointerEvents()) {
                    // On hover, the square is filled with the background colour and the cross
                    // switches to backgroundColor2 so it stays visible.
                    if (buttonHover) {
                            g.setColor(getBackgroundColor());
                            g.fillRect(buttonX, buttonY, buttonSize, buttonSize);

                    }
                    g.setColor(getBackgroundColor());
                    g.drawRect(buttonX, buttonY, buttonSize, buttonSize);
                    if (buttonHover) {
                            g.setColor(getBackgroundColor2());
                    }
                    g.drawLine(buttonX,buttonY,buttonX+buttonSize,buttonY+buttonSize);
                    g.drawLine(buttonX+buttonSize,buttonY,buttonX,buttonY+buttonSize);
    		g.setFont(titleFont);
	    	g.setColor(getTextColor());
                    text = UiHelper.truncateToWidth(text, titleFont, getContentWidth() - buttonSize);
		    g.drawString(text, _x + 2 + 1, _y + (titleFont.getHeight() + AppSettings.fontVertMod), 
		        Graphics.BOTTOM | Graphics.LEFT);          			
		} else {
    		g.setFont(titleFont);
	    	g.setColor(getTextColor());
                    text = UiHelper.truncateToWidth(text, titleFont, getContentWidth());
		    g.drawString(text, _x + width / 2, _y + (titleFont.getHeight() + AppSettings.fontVertMod), 
		        Graphics.BOTTOM | Graphics.HCENTER);   			
		}
	        g.setFont(oldFont);
	}


	/**
	 * The button's hit box is widened by pointerForgive on every side. A press anywhere else
	 * clears both flags.
	 */
	public final void pointerPressed(int localX, int localY) {
		
		if (hasCloseButton && (localX >= this.buttonX - AppSettings.pointerForgive 
				&& localX <= this.buttonX + this.buttonSize + AppSettings.pointerForgive ) 
			&& (localY >= this.buttonY - AppSettings.pointerForgive && localY <= this.buttonY + this.buttonSize + AppSettings.pointerForgive )) {
			this.buttonPressed = true;
			this.buttonHover = true;
		} else {
			this.buttonPressed = false;
			this.buttonHover = false;
		}
		screen.getFocusOrder();
		((Canvas)screen).repaint();
	}

	public final void pointerDragged(int localX, int localY) {
		
		if (hasCloseButton && this.buttonPressed && (localX >= this.buttonX - AppSettings.pointerForgive 
				&& localX <= this.buttonX + this.buttonSize + AppSettings.pointerForgive ) 
			&& (localY >= this.buttonY - AppSettings.pointerForgive && localY <= this.buttonY + this.buttonSize + AppSettings.pointerForgive )) {
			this.buttonHover = true;
		} else {
			this.buttonHover = false;
		}
		screen.getFocusOrder();
		((Canvas)screen).repaint();
	}

	/**
	 * The close command fires only if the press started on the button and the release ends on it;
	 * the flags reset either way.
	 */
	public final void pointerReleased(int localX, int localY) {
				
		if (hasCloseButton && this.buttonPressed && (localX >= this.buttonX - AppSettings.pointerForgive 
				&& localX <= this.buttonX + this.buttonSize + AppSettings.pointerForgive ) 
			&& (localY >= this.buttonY - AppSettings.pointerForgive && localY <= this.buttonY + this.buttonSize + AppSettings.pointerForgive 
			)) {
			screen.commandAction(UiHelper.closeCommand, screen);
			((Canvas)screen).repaint();
		}
		this.buttonPressed = false;
		this.buttonHover = false;
	}

	/**
	 * close button
	 */
	private int buttonSize;
	private int buttonY;
	private boolean hasCloseButton = false;
	private boolean buttonPressed = false;
	private boolean buttonHover = false;
	private int buttonX;

    protected String title;
    protected int titleHeight = 0;
    protected Font titleFont;
    /**
     * -1 means the value is taken from getForegroundColor.
     */
    protected int backgroundColor2 = -1;
    /**
     * -1 means the value is taken from getBackgroundColor.
     */
    protected int textColor = -1;
    
    public static boolean debug = false;

}
