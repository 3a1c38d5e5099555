/*
 * A container widget that keeps an ordered list of children, tracks one focused widget and routes
 * input to it. Focus is shared up the tree: getFocused and setFocused defer to the parent, so the
 * root panel holds the real answer. focusNext and moveFocusTo are handled by the nearest panel
 * that has a focusOrder list. Pointer events are passed to every interactive descendant, and
 * children are rendered in insertion order.
 */
package ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Panel extends Widget
{
    private Vector children;
    /**
     * Only the root panel's value is returned by getFocused, because panels with a parent defer
     * upward.
     */
    protected Widget focused;
    /**
     * Position given to each added child when layoutMode is 1; nothing in this class changes it,
     * so such children all share it.
     */
    protected int childX;
    protected int childY;

    /**
     * Widgets visited in order by focusNext; when null, focus navigation is passed up to the
     * parent.
     */
    protected Vector focusOrder;
    private Widget content;

    /**
     * Mode 1 makes addChild place children at childX/childY; any other value keeps each child's
     * own coordinates.
     */
    protected int layoutMode = 1;
    protected int contentWidth;

    protected Panel()
    {
    }

    /**
     * Depth-first search through the direct children and then nested Panels; an unset child list
     * means false.
     */
    public final synchronized boolean containsRecursive(Widget widget)
    {
        if (children == null) {
            return false;
        }
        if (children.contains(widget)) {
            return true;
        }

        for (int i = 0; i < children.size(); i++) {
            Widget curNode = (Widget) children.elementAt(i);
            if (curNode instanceof Panel) {
                boolean result = ((Panel) curNode).containsRecursive(widget);
                if (result) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sizes the panel to the bounding box of the non-null widgets plus border: widgets at (0,0)
     * 50x20 and (10,30) 40x10 with border 4 give 54 by 44. Each widget is added before its
     * position is read, so in layout mode 1 the bounds use the position addChild assigned.
     */
    public Panel(int x, int y, Widget[] widgets, int border, int mode)
    {
        this.layoutMode = mode;
        this.x = x;
        this.y = y;
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i] != null) {
                addChild(widgets[i]);
                if (i == 0) {
                    minX = widgets[i].getX();
                    maxX = widgets[i].getX() + widgets[i].getWidth2();
                    minY = widgets[i].getY();
                    maxY = widgets[i].getY() + widgets[i].getHeight2();
                }
                if (widgets[i].getX() < minX) {
                    minX = widgets[i].getX();
                }
                if (widgets[i].getX() + widgets[i].getWidth2() > maxX) {
                    maxX = widgets[i].getX() + widgets[i].getWidth2();
                }
                if (widgets[i].getY() < minY) {
                    minY = widgets[i].getY();
                }
                if (widgets[i].getY() + widgets[i].getHeight2() > maxY) {
                    maxY = widgets[i].getY() + widgets[i].getHeight2();
                }
            }
        }
        this.width = maxX - minX + border;
        this.height = maxY - minY + border;
        contentWidth = this.width;
    }

    /**
     * Fixed-size panel with no children yet; layoutMode stays at its default of 1.
     */
    public Panel(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setContent(Widget w)
    {
        this.content = w;
    }

    /** The widget set as this panel's content, else its first child. */
    public final Widget getContent()
    {
        if (content == null && children != null && !children.isEmpty()) {
            return (Widget) children.elementAt(0);
        }
        return content;
    }

    public final void setFocusOrder(Vector list)
    {
        this.focusOrder = list;
    }

    public final Vector getFocusOrder()
    {
        return this.focusOrder;
    }

    public final int getContentWidth()
    {
        return contentWidth;
    }

    public final boolean isContainer()
    {
        return true;
    }

    public final void setLayoutMode(int mode)
    {
        this.layoutMode = mode;
    }

    public final void forwardKey(int key, boolean keyPressed)
    {
        // Only key releases (keyPressed false) reach the focused widget; presses are dropped.
        if (!keyPressed) {
            if (focused != null) {
                focused.handleKey(key);
            }
        }
    }

    public final void dispatchEvent(int x, int y, int type)
    {
        if (children == null) {
            return;
        }
        // Iterates over a copy, so handlers that add or remove children during the event do not
        // disturb the loop.
        Widget[] tempArray = new Widget[children.size()];
        children.copyInto(tempArray);
        for (int i = 0; i < tempArray.length; i++) {
            Widget n = tempArray[i];
            if (n != null) {
                if (n.interactive) {
                    // Type 1 is press, 2 release, 3 drag; other values reach no handler but still
                    // recurse into containers.
                    switch (type) {
                        case 1:
                            n.pointerPressed(x, y);
                            break;
                        case 3:
                            n.pointerDragged(x, y);
                            break;
                        case 2:
                            n.pointerReleased(x, y);
                            break;
                    }
                }
                // Containers are searched after their own handler runs, so a nested panel and its
                // children can all react to one event.
                if (n.isContainer()) {
                    ((Panel) n).dispatchEvent(x, y, type);
                }
            }
        }
    }

    public final Widget getFocused()
    {
        // Climbs to the root panel's field; this panel's own field is ignored while it has a
        // parent.
        if (hasParent()) {
            return parent.getFocused();
        } else {
            return focused;
        }
    }

    public final void setFocused(Widget w)
    {
        // Recurses upward first, so every panel from this one to the root records the same widget.
        if (hasParent()) {
            parent.setFocused(w);
        }

        focused = w;
    }

    public final Widget getChild(int no)
    {
        // Fails with a NullPointerException if no child was ever added, because the list is
        // created lazily.
        return (Widget) getChildren().elementAt(no);
    }

    protected final Vector getChildren()
    {
        return children;
    }

    public final void addChild(Widget w)
    {
        if (children == null) {
            children = new Vector();
        }

        // Adding a panel to itself would make containsRecursive and dispatchEvent recurse forever.
        if (w == this) {
            throw new RuntimeException("PROGRAMMER ERROR:  Please do not add a"
                    + " container to itself. (because that causes infinite"
                    + " loops.");
        }

        // The first focusable widget added takes focus: a panel's existing focused widget is
        // adopted, otherwise the widget itself if it is interactive.
        if (getFocused() == null) {
            Panel cont = null;
            if (w instanceof Panel) {
                cont = (Panel) w;
            }

            if ((cont != null) && (cont.getFocused() != null)) {
                this.setFocused(cont.getFocused());
            } else if (w.isInteractive()) {
                this.setFocused(w);
            }
        }

        children.addElement(w);
        if (w instanceof ScrollPane) {
            // A scroll pane's flat flag is copied onto this panel.
            flat = ((ScrollPane) w).flat;
        }

        w.markDirty();
        // The parent link is set only after the focus check above, so during that check a child
        // panel still answered for its own focus.
        w.setParent(this);
        if (layoutMode == 1) {
            w.x = childX;
            w.y = childY;
        }
    }

    public final void removeChild(Widget w)
    {
        if (children == null) {
            return;
        }
        Panel cont = null;
        if (w instanceof Panel) {
            cont = (Panel) w;
        }

        /* If the one being removed contains the focus... */
        if ((cont != null) && (cont.containsRecursive(focused))) {
            // Only a removed widget holding the focus is detached from its parent; other removed
            // widgets keep their parent link.
            cont.parent = null;
            this.focused = null;
        }

        if ((cont == null) && (focused == w)) {
            w.parent = null;
            focused = null;
        }

        children.removeElement(w);
    }

    public final void clear()
    {
        // Drops children, focus order and this panel's focus field together; a widget stored with
        // setContent is kept.
        children = null;
        focusOrder = null;
        focused = null;
    }

    protected final void paintChildren(final Graphics g)
    {
        if (children == null) {
            return;
        }
        Widget n;
        Enumeration nodes = children.elements();
        while (nodes.hasMoreElements()) {
            n = (Widget) nodes.nextElement();
            // A dirty panel marks each child dirty before rendering it, so one markDirty on a
            // panel reaches all of its children.
            if (dirty) {
                n.markDirty();
            }
            n.render(g);
        }
    }

    protected void paintOverlay(final Graphics g,
                                final boolean ignoreParentFocus)
    {
    }

    protected final void moveFocusTo(Widget w)
    {
        // Handled by the nearest panel with a focus order: it sets its own field, setFocused then
        // pushes the widget up to the root, and both the old and new widgets are marked dirty.
        if (hasParent() && (focusOrder == null)) {
            parent.moveFocusTo(w);
        } else {
            Widget old = focused;
            this.focused = w;
            setFocused(this.focused);
            if (old != null)
                old.markDirty();
            focused.markDirty();
        }
    }

    public final Widget focusNext(boolean away)
    {
        if (hasParent() && focusOrder == null) {
            return parent.focusNext(away);
        }

        if (focusOrder == null) {
            return null;
        }

        int nextIndex;
        // A focused widget missing from the list counts as index 0. With three entries and focus
        // on index 0, moving away selects index 1. At either end the current focus is returned
        // unchanged, so focus never wraps around.
        nextIndex = focusOrder.indexOf(focused);
        if (nextIndex == -1) {
            nextIndex = 0;
        }
        if (away) {
            nextIndex++;
            if (nextIndex >= focusOrder.size()) {
                return focused;
            }
        } else {
            nextIndex--;
            if (nextIndex < 0) {
                return focused;
            }
        }

        Widget result = (Widget) focusOrder.elementAt(nextIndex);
        moveFocusTo(result);
        return this.focused;
    }
}
