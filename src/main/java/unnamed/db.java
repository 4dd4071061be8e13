/*
 * A drop-down selection list of SelectOption2 items. drawEntry draws the closed box with the
 * selected item's text. paint draws the open popup, centred on the screen, showing rows
 * firstVisible to lastVisible. moveUp and moveDown move the cursor, scroll that window and wrap
 * around at the ends. select copies the cursor into selected, and syncCursor reopens the list at
 * the selection. The window stays at most Layout2.linesPerPage rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class db
{
    public String title;
    public int x, y;
    public Vector items;
    /**
     * Index of the chosen item; drawEntry reads it, so items must not be empty.
     */
    public int selected = 0;
    public int cursor = 0;
    public int width;
    /**
     * Inclusive range of rows shown. The cursor is kept inside it.
     */
    public int firstVisible = 0;
    public int lastVisible = 0;
    
    static
    {
        MultiME.classLoaded("db");
    }
    
    public db(String title, int x, int y, int selected, int width, Vector items)
    {
        super();
        this.title = title;
        this.x = x;
        this.y = y;
        this.selected = selected;
        this.items = items;
        this.width = width;
    }
    
    /**
     * mw serves as the right edge here: the arrow sits at mw-10, and the text is truncated to
     * mw-xAnchor-10 so it stays clear of the arrow.
     */
    public void drawEntry(Graphics g, int xAnchor, int yAnchor, int mw, int height, boolean showBorder)
    {
        DeviceSupport.fillRectArea(g, xAnchor, mw, yAnchor, height);
        if (showBorder)
        {
            DeviceSupport.drawFrame(g, xAnchor, mw, yAnchor, height);
        }
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL));
        // draw drop-down arrow
        MessengerCanvas.drawArrowDown(g, mw - 10, yAnchor + (Layout2.lineSpacing / 2));
        // draw selected item text
        g.drawString(MessengerCanvas.truncateText(((SelectOption2) this.items.elementAt(this.selected)).text, mw - xAnchor - 10, g), xAnchor + 2, yAnchor + 1, 20);
    }
    
    public void paint(Graphics g)
    {
        int mh = (Layout2.linesPerPage * Layout2.lineSpacing);
        int menuX = (Layout2.screenWidth / 2) - (width / 2);
        // Keeps the popup's top-left corner for the border, because menuY is advanced per row
        // below.
        int myy = menuX;
        int menuY = (Layout2.screenHeight / 2) - (mh / 2);
        int mxx = menuY;
        // draw window
        g.setColor(255, 255, 255);
        // The box is always linesPerPage rows tall, even when there are fewer items.
        g.fillRect(menuX, menuY, width, mh);
        // draw items
        for (int i = firstVisible; i <= lastVisible; i++)
        {
            if (i == cursor)
            {
                // draw background of cursor
                g.setColor(226, 226, 226);
                g.fillRect(menuX, menuY, width, Layout2.lineSpacing);
            }
            // draw text
            g.setColor(0, 0, 0);
            // The 12 extra pixels leave room for the 12x12 selected marker to the left of the
            // text.
            g.drawString(MessengerCanvas.truncateText(((SelectOption2) this.items.elementAt(i)).text, width - 4 - Layout2.lineSpacing, g), menuX + 4 + 12, menuY, 20);
            // draw selected marker
            if (i == this.selected)
            {
                g.drawRGB(MessengerCanvas.getIconPixels(2), 0, 12, menuX + (Layout2.lineSpacing / 2) - 6, menuY + ((Layout2.lineSpacing - 12) / 2), 12, 12, true);
            }
            menuY += Layout2.lineSpacing;
        }
        // draw border
        g.setColor(0, 0, 0);
        g.drawRect(myy, mxx, width, mh);
    }
    
    public void moveDown()
    {
        // Example with 4 lines per page and 10 items: cursor 3 at the bottom of window 0..3 goes
        // to 4, and the window becomes 1..4. At item 9 it wraps to 0, with window 0..3.
        if (cursor == lastVisible)
        {
            if (lastVisible == this.items.size() - 1)
            {
                // last item is visible and on the bottom
                // position cursor and window on the top
                firstVisible = 0;
                cursor = 0;
                alignBottomFromTop();
            } else {
                cursor++;
                lastVisible++;
                alignTopFromBottom();
            }
        } else {
            cursor++;
        }
    }
    
    public void moveUp()
    {
        if (cursor == firstVisible)
        {
            // Wraps to the last item, with the window ending there.
            if (firstVisible == 0)
            {
                // first item is visible and on the top
                // position cursor and window on the bottom
                cursor = this.items.size() - 1;
                lastVisible = this.items.size() - 1;
                alignTopFromBottom();
            } else {
                cursor--;
                firstVisible--;
                alignBottomFromTop();
            }
        } else {
            cursor--;
        }
    }
    
    public void select()
    {
        // Synchronized on this list, so other code that locks it sees a settled selection.
        synchronized (this)
        {
            selected = cursor;
        }
    }
    
    public void syncCursor()
    {
        cursor = selected;
        // A selection within the first page opens at the top. Otherwise it becomes the bottom row;
        // for example, selected 6 with 4 lines per page shows 3..6.
        if (cursor < Layout2.linesPerPage)
        {
            firstVisible = 0;
            alignBottomFromTop();
        } else {
            lastVisible = cursor;
            alignTopFromBottom();
        }
    }
    
    private void alignTopFromBottom()
    {
        if ((lastVisible - (Layout2.linesPerPage - 1)) <= 0)
        {
            firstVisible = 0;
        } else {
            firstVisible = lastVisible - (Layout2.linesPerPage - 1);
        }
    }
    
    private void alignBottomFromTop()
    {
        // Clamps to the last item, so 2 items with 4 lines per page give the window 0..1.
        if ((firstVisible + (Layout2.linesPerPage - 1)) >= (this.items.size() - 1))
        {
            lastVisible = this.items.size() - 1;
        } else {
            lastVisible = firstVisible + (Layout2.linesPerPage - 1);
        }
    }
    
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("db");
    }
    
    public static void staticSuperCleaningRoutine()
    {}
}
