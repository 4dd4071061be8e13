/*
 * Keeps a list of SelectOption3 entries that is drawn either as one row showing the committed
 * choice or as a centered popup of MenuStyle.linesPerPage rows. selectedIndex is the committed
 * choice and cursorIndex is the highlighted row while browsing. moveUp and moveDown move the
 * cursor and shift the visible window firstVisible..lastVisible, wrapping at either end. select
 * commits the cursor, and resetCursor reopens the popup at the committed entry. Call resetCursor
 * before paintList, because the constructor leaves the window at 0..0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ScrollableList {
    public String title;
    public Vector items;
    public int x, y;
    public int selectedIndex = 0;
    public int cursorIndex = 0;
    public int width;
    
    public int firstVisible = 0;
    public int lastVisible = 0;

    static {
        MultiME.classLoaded("fl");
    }
    
    public ScrollableList(String theTitle, int theX, int theY, int theSelectedIndex, int theWidth, Vector theItems) {
        title = theTitle;
        x = theX;
        y = theY;
        selectedIndex = theSelectedIndex;
        items = theItems;
        width = theWidth;
    }
    
    
    public void paintItem(Graphics g, int x, int y, int width, int height, boolean selected) {
        CameraSupport.drawItemFrame(g, x, width, y, height);
        
        if (selected) {
            CameraSupport.drawChoiceFocus(g, x, width, y, height);
        }

        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        MainCanvas2.drawArrowBottomLeft(g, width - 10, y + MenuStyle.rowHeight / 2);
        // Clip
        
        g.drawString(MainCanvas2.truncateText(((SelectOption3)items.elementAt(selectedIndex)).label, width - x - 10, g), x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
        
    }
    
    
    public void paintList(Graphics g) {
        // Centers the popup on screen; linesPerPage 5 and rowHeight 20 give a box 100 pixels tall
        // starting at screenHeight/2 - 50.
        int outerTotalHeight = MenuStyle.linesPerPage * MenuStyle.rowHeight;
        int outerX = MenuStyle.screenWidth / 2 - width / 2;
        int outerY = MenuStyle.screenHeight / 2 - outerTotalHeight / 2;

        g.setColor(255, 255, 255);
        g.fillRect(outerX, outerY, width, outerTotalHeight);
        
        for (int i = firstVisible; i <= lastVisible; i++) {
            // Selected?
            if (i == cursorIndex) {
                g.setColor(226, 226, 226);
                g.fillRect(outerX, outerY, width, MenuStyle.rowHeight);
            }
            
            g.setColor(0, 0, 0);
            g.drawString(MainCanvas2.truncateText(((SelectOption3)items.elementAt(i)).label, width - 4 - MenuStyle.rowHeight, g), outerX + 4 + 12, outerY, Graphics.LEFT | Graphics.TOP);
           
            if (i == selectedIndex) {
                int s = 12;
                g.drawRGB(MainCanvas2.getIcon(2), 0, 12, outerX + MenuStyle.rowHeight / 2 - s / 2, outerY + (MenuStyle.rowHeight - s) / 2, 12, 12, true);
            }
            
            outerY += MenuStyle.rowHeight;
        }

        g.setColor(0, 0, 0);
        g.drawRect(outerX, MenuStyle.screenHeight / 2 - outerTotalHeight / 2, width, MenuStyle.linesPerPage * MenuStyle.rowHeight);
    }
    
    public void moveDown() {
        // From the last visible row, the cursor wraps to the top if that row is the final item,
        // otherwise the window slides down one; with 10 items and 4 per page, cursor 5 in window
        // 2..5 becomes cursor 6 in window 3..6.
        if (cursorIndex == lastVisible) {
            // We're at the bottom, scroll or wrap?
            if (lastVisible == (items.size() - 1)) {
                // End, wrap
                firstVisible = 0;
                cursorIndex = 0;
                updateLastVisible();
            } else {
                cursorIndex++;
                lastVisible++;
                updateFirstVisible();
            }
        } else {
            // Not at bottom, move down
            cursorIndex++;
        }
    }
    
    
    public void moveUp() {
        // Mirrors moveDown: from the first visible row, wrap to the last item with the window
        // ending there, or slide the window up one.
        if (cursorIndex == firstVisible) {
            // We're at top, scroll or wrap?
            if (firstVisible == 0) {
                // Begin, wrap
                cursorIndex = items.size() - 1;
                lastVisible = items.size() - 1;
                updateFirstVisible();
            } else {
                cursorIndex--;
                firstVisible--;
                updateLastVisible();
            }
        } else {
            cursorIndex--;
        }
    }
    
    
    public void select() {
        synchronized(this){
            selectedIndex = cursorIndex;
        }
    }
    
    
    public void resetCursor() {
        cursorIndex = selectedIndex;
        
        // A committed entry on the first page opens the window at 0; otherwise the window ends at
        // it, so index 7 with 4 per page shows 4..7.
        if (cursorIndex < MenuStyle.linesPerPage) {
            firstVisible = 0;
            updateLastVisible();
        } else {
            lastVisible = cursorIndex;
            updateFirstVisible();
        }
    }
    
    
    private void updateFirstVisible() {
        // Clamps the start at 0 so the window never begins before the first item.
        if (lastVisible - (MenuStyle.linesPerPage - 1) <= 0) {
            firstVisible = 0;
        } else {
            firstVisible = lastVisible - (MenuStyle.linesPerPage - 1);
        }
    }
    
    
    private void updateLastVisible() {
        // Clamps the end to the last item; with 3 items and 5 per page, lastVisible becomes 2.
        if ((firstVisible + (MenuStyle.linesPerPage - 1) >= items.size() - 1)) {
            lastVisible = items.size() - 1;
        } else {
            lastVisible = firstVisible + (MenuStyle.linesPerPage - 1);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fl");
    }

    public static void staticSuperCleaningRoutine() {}
}
