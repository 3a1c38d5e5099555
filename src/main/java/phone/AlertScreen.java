package phone;

import entities.AppSettings;
import entities.Entity;
import entities.ItemTable;
import entities.ThemeSkin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import util.UiHelper;

/**
 * A screen for displaying alerts. A summary of the current alert is displayed at the top of the
 * screen. If more than one alert is present, a list of alerts is shown below it. When an alert
 * is selected from the list (or when there is only one alert) the details for that alert are
 * displayed in the main display area.
 */
public final class AlertScreen extends BaseScreen implements ResultListener {
    /** The parent screen. */
    
    /** The table that contains the list of alerts. */
    ItemTable alerts;
    
    /** The x coordinate of the (content) display area. */
    private int areaX;
    
    /** The y coordinate of the (content) display area. */
    private int areaY;

    /** The width of the display area. */
    private int areaWidth;
    
    /** The height of the display area. */
    private int areaHeight;
    
    /** The label displayed if there are no alerts. */
    private ui.ScrollPane noAlertsPane;
    
    /** The label for the selected alert. */
    private ui.ScrollPane detailLabel;
    
    /** The selector for the list of alerts. */
    private ui.UnderlinedLabel selector;
    
    /** The height of the alert summary area. */
    private int rowHeight;
    
    /** The panel holding the list of alerts. */
    private ui.Panel alertList;
    
    /** The height reserved for the bottom bar. */
    int topOffset = 0;
    
    /** Invoked before the screen is setup. */
    public final void setup(Navigator nav, int id) {
    	// The bottom bar height is reserved only when image footers are allowed and either footer
    	// switching is off or the canvas is in portrait (width less than height).
    	super.setup(nav, id);
    	
    	
        if (!AppSettings.noImageFooter && (!AppSettings.switchNoFooter || this.canvas.getWidth() < this.canvas.getHeight()))
            this.topOffset = this.canvas.bottomBarHeight;
        this.borderWidth = 0;
        this.areaX = AppSettings.sideMargin;
        this.areaY = this.boxTop;
        this.areaWidth = this.getWidth2() - 2 * AppSettings.sideMargin;
        // The content area spans the screen width less a side margin on each side, and runs from
        // boxTop down to the reserved bottom bar, less 2 pixels.
        this.areaHeight = this.screen.getHeight() - this.boxTop - this.topOffset - 2;
        this.boxWidth = this.areaWidth;
        this.boxHeight = this.areaHeight;
    }
    
    /**
     * Sets the data item to be displayed in this screen.
     * @param item The data item.
     */
    public final void setItem(Entity item) {
        super.setItem(item);
        // The item must be an ItemTable, or this cast throws ClassCastException.
        this.alerts = (ItemTable)item;
        
        // If there are no alerts, then show a message to that effect.
        if (this.alerts.count == 0) {
            this.noAlertsPane = UiHelper.createLabel(this.areaX, this.areaY, this.areaWidth - 10, this.areaHeight, "There are currently no alerts at this location.", AppSettings.medFont);
            this.noAlertsPane.setOrigin(this.getX() + 10, this.getY() + this.areaHeight / 3);
            this.setFocused(this.noAlertsPane);
            this.addChild(this.noAlertsPane);
            // This returns before rowHeight is computed, because imgs[0] is read below and an
            // empty table has no first icon.
            return;
        }

        // The summary row must fit the first icon or two title-font lines, since a long name wraps
        // to two lines. Each has 4 pixels of padding. For example, a 32 px icon and a 14 px font
        // give max(36, 32) = 36.
        this.rowHeight = Math.max(this.alerts.imgs[0].getHeight() + 4, 2 * AppSettings.titleFont.getHeight() + 4);
        
        // If there is just one alert, directly build the alert details panel.
        if (this.alerts.count == 1) {
        	this.showAlertDetails(0);
        }
        
        // If there are multiple alerts, build a menu for selecting alerts.
        if (this.alerts.count > 1) {
            // The list fills the area below the summary row. showAlertDetails later uses the same
            // rectangle.
            this.alertList = new ui.Panel(this.areaX, this.areaY + this.rowHeight, this.areaWidth, this.areaHeight - this.rowHeight);
            this.alertList.setBackgroundColor(ThemeSkin.getInstance().borderColor);
            this.alertList.setLayoutMode(0);
            String title = AppSettings.noTitles ? null : "Select Alert";
            this.selector = UiHelper.createChoiceList(title, this.alerts.names, this, this.areaX + 5, 0, this.areaWidth - 8, this.areaHeight - this.rowHeight, true);
            this.selector.setY(0);
            this.selector.setBackgroundColor(ThemeSkin.getInstance().borderColor);
            this.selector.setForegroundColor(ThemeSkin.getInstance().focusColor);
            this.selector.setBorderColor(ThemeSkin.getInstance().shadowColor);
            this.alertList.addChild(this.selector);
            this.alertList.setFocused(this.selector.getContent());
            // Focus is set on both the panel and the screen so that key events reach the option
            // list.
            this.setFocused(this.selector.getContent());
            // With handler id 9, back and go commands from the list reach canvas.showMenu(null) in
            // onCommand.
            this.selector.setHandler(this, 9);
                        
            this.addChild(this.alertList);
        }
    }
    
    /**
     * Builds the details panel for display in the main screen area.
     * @param index The index of the alert to display.
     */
    private void showAlertDetails(int index) {
        // This panel occupies the same rectangle as the alert list. onMenuAction removes the list
        // before calling this.
        ui.Panel alertDetails = new ui.Panel(this.areaX, this.areaY + this.rowHeight, this.areaWidth, this.areaHeight - this.rowHeight);
        alertDetails.setBackgroundColor(ThemeSkin.getInstance().borderColor);
        alertDetails.setForegroundColor(ThemeSkin.getInstance().focusColor);
        alertDetails.setLayoutMode(0);
        this.detailLabel = UiHelper.createLabel(0, 1, alertDetails.getWidth2(), alertDetails.getHeight2() - 1, this.alerts.details[index], AppSettings.smallFont);
        alertDetails.addChild(this.detailLabel);
        alertDetails.setFocused(this.detailLabel);
        this.setFocused(this.detailLabel);
        
        // Only the first alert's panel uses id 9. Other panels use id 0, which sends back commands
        // to the superclass unless the command is go.
        if (index == 0)
        	alertDetails.setHandler(this, 9);
        else
        	alertDetails.setHandler(this, 0);
        
        this.addChild(alertDetails);
    }
    
    /** Paints the summary of the alerts. */
    private void paintSummary(Graphics g) {
        // Nothing is painted when there are no alerts, and imgs holds no entry to index.
        if (this.alerts.count == 0)
            return;
        
        int index = 0;
        // With several alerts, the summary follows the list selection. Otherwise it shows alert 0.
        if (this.alerts.count > 1)
            index = ((ui.OptionList)this.selector.getContent()).getSelected();
        g.setColor(ThemeSkin.getInstance().borderColor);
        g.fillRect(this.areaX, this.areaY, this.areaWidth, this.rowHeight);
        
        g.drawImage(this.alerts.imgs[index], this.areaX + 3, this.areaY + 3, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0);
        // The black frame sits 1 pixel outside the icon, which is drawn at offset 3.
        g.drawRect(this.areaX + 2, this.areaY + 2, this.alerts.imgs[index].getWidth() + 1, this.alerts.imgs[index].getHeight() + 1);
        
        g.setColor(ThemeSkin.getInstance().focusColor);
        
        int width = this.areaWidth - this.alerts.imgs[index].getWidth() - 6;
        // The text area is the part to the right of the icon plus 6 pixels, and mx is its center.
        // For example, an areaWidth of 176 and a 32 px icon give a width of 138 and mx = areaX +
        // 107.
        int mx = this.areaX + (this.areaWidth + this.alerts.imgs[index].getWidth() + 6) / 2;
        // A single line is centered vertically against the icon.
        int my = this.areaY + 3 + (this.alerts.imgs[index].getHeight() - AppSettings.titleFont.getHeight()) / 2;
        
        g.setFont(AppSettings.titleFont);
        
        String alertName = null;
        
        // While the list is shown, the summary reads "Multiple Alerts!". After a pick the list is
        // removed, and the chosen name appears.
        if ((this.alerts.count > 1) && this.containsRecursive(this.alertList))
        	alertName = "Multiple Alerts!";
        else
        	alertName = this.alerts.names[index] + "!";
        
        int charwidth = 0;
        if ((charwidth = AppSettings.titleFont.stringWidth(alertName)) >= width) {
            int ix = -1;
            // The name is split at the last space, and that space stays at the start of line2.
            // Only line1 is truncated to the width. A space at index 0 gives no split.
            if ((ix = alertName.lastIndexOf(' ')) > 0) {
                String line2 = alertName.substring(ix);
                String line1 = UiHelper.truncateToWidth(alertName.substring(0, ix), AppSettings.titleFont, width);
                // The icon height left over after two lines is spread over three gaps. For
                // example, a 32 px icon and a 14 px font give a gap of 2, so the lines start at
                // areaY + 5 and areaY + 21.
                int gap = (this.alerts.imgs[index].getHeight() - 2 * AppSettings.titleFont.getHeight() + 2) / 3;
                int len = 3 + gap;
                my = this.areaY + len;
                g.drawString(line1, mx, my, Graphics.TOP | Graphics.HCENTER);
                my += (AppSettings.titleFont.getHeight() + gap);
                g.drawString(line2, mx, my, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            else {
                alertName = UiHelper.truncateToWidth(alertName, AppSettings.titleFont, width);
            }
        }
        g.drawString(alertName, mx, my, Graphics.TOP | Graphics.HCENTER);
    }
    
    /** Invoked by the event dispatcher when a popup menu is closed. */
    public final void onMenuClosed(ui.OptionList opt) {
        super.onMenuClosed(opt);
        if (this.selector != null && opt == this.selector.getContent())
            this.canvas.showMenu(null);
    }
    
    /** Invoked by the event dispatcher to paint the screen. */
    public final void paintContent(Graphics g, boolean clearbg) {
        // The border is painted last so that it stays above the summary.
        this.drawBackground(g);
        this.paintSummary(g);
        this.paintBorder(g);
    }
    
    /** Callback when a menu selection is made. */
    public final void onMenuAction(ui.OptionList opt) {
        super.onMenuAction(opt);
        if (this.selector != null && opt == this.selector.getContent()) {
            // The list is removed first so that it and the details panel never share the area at
            // once.
            this.removeChild(this.alertList);
            this.showAlertDetails(opt.getSelected());
            this.setFocused(this.detailLabel);
            this.markDirty();
            this.screen.repaint();
        }
    }
    
    /** Handles commands. */
    public final void onCommand(Command cmd, ui.Widget source, int id) {
        if (cmd != util.Commands.backCommand && cmd != util.Commands.goCommand) {
            super.onCommand(cmd, source, id);
            return;
        }
        
        if (source == this.detailLabel && this.alerts.details.length > 1) {
            // clear() drops every child. The bottom bar is therefore added again, under the same
            // conditions used for topOffset plus noFooter.
            this.clear();
            this.setFocused(this.selector.getContent());
            this.addChild(this.alertList);
            if (!AppSettings.noFooter && !AppSettings.noImageFooter && (!AppSettings.switchNoFooter || this.canvas.getWidth() < this.canvas.getHeight()))
                this.addChild(this.canvas.bottomBar);
            this.screen.refresh();
            this.screen.repaint();
        }
        else if ((cmd == util.Commands.goCommand || id == 9) && id != 3) {
            this.canvas.showMenu(null);
        }
        else
            super.onCommand(cmd, source, id);
    }
}
