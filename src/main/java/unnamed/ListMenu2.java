/*
 * Shows a scrollable pop-up list of NameValue names and a one-line field with the committed
 * choice. A row window of HtmlRenderer.linesPerPage rows, firstVisible to lastVisible, follows the
 * cursor, and the up and down moves wrap at both ends. The constructor leaves that window at row 0
 * only, so reset should run before paint to place the window around the selected row. select then
 * commits the cursor row, which drawField shows.
 */
package unnamed;

public class ListMenu2
{

    public int top;
    public int left;
    public int cursor;
    /**
     * The cursor is the highlighted row that moves freely, while selected changes only through
     * select and gets the marker icon.
     */
    public int selected;
    public int width;
    public int firstVisible;
    public int lastVisible;
    public java.lang.String title;
    public java.util.Vector items;

    public ListMenu2(java.lang.String title, int top, int left, int selected, int width, java.util.Vector items)
    {
        this.selected = 0;
        this.cursor = 0;
        this.firstVisible = 0;
        this.lastVisible = 0;
        this.title = title;
        this.top = top;
        this.left = left;
        this.selected = selected;
        this.items = items;
        this.width = width;
    }

    /**
     * The first coordinate pair spans horizontally: y+2 is the x passed to drawString, and the
     * arrow sits 10 pixels inside y1.
     */
    public void drawField(javax.microedition.lcdui.Graphics g, int y, int x, int y1, int x1, boolean boxSelected)
    {
        BoxPainter.drawBox(g, y, y1, x, x1);
        if(boxSelected)
            BoxPainter.drawHighlight(g, y, y1, x, x1);
        g.setColor(0, 0, 0);
        // Small plain proportional font with TOP|LEFT anchoring.
        g.setFont(javax.microedition.lcdui.Font.getFont(64, 0, 8));
        GraphicsHelper.drawArrow(g, y1 - 10, x + HtmlRenderer.lineSpacing / 2);
        g.drawString(GraphicsHelper.fitText(((NameValue)items.elementAt(selected)).name, (y1 - y) - 10, g), y + 2, x + 1, 20);
    }

    public void paint(javax.microedition.lcdui.Graphics g)
    {
        int height = HtmlRenderer.linesPerPage * HtmlRenderer.lineSpacing;
        // Centers the popup; top and left are not used here.
        int x = (HtmlRenderer.screenWidth / 2 - width / 2);
        int xtmp = x;
        int y = (HtmlRenderer.screenHeight / 2 - height / 2);
        int ytmp = y;
        g.setColor(255, 255, 255);
        g.fillRect(x, y, width, height);
        for(int i = firstVisible; i <= lastVisible; i++)
        {
            if(i == cursor)
            {
                g.setColor(226, 226, 226);
                g.fillRect(x, y, width, HtmlRenderer.lineSpacing);
            }
            g.setColor(0, 0, 0);
            g.drawString(GraphicsHelper.fitText(((NameValue)items.elementAt(i)).name, (width - 4) - HtmlRenderer.lineSpacing, g), x + 4 + 12, y, 20);
            if(i == selected)
                g.drawRGB(GraphicsHelper.getSmileyPixels(2), 0, 12, x + HtmlRenderer.lineSpacing / 2 - 6, y + (HtmlRenderer.lineSpacing - 12) / 2, 12, 12, true);
            y += HtmlRenderer.lineSpacing;
        }

        g.setColor(0, 0, 0);
        g.drawRect(xtmp, ytmp, width, height);
    }

    public void moveDown()
    {
        // With 5 lines per page and 8 items, the cursor at row 7 wraps to 0 and the window becomes
        // rows 0 to 4, clamped by alignBottomFromTop. Otherwise the window slides down one row.
        if(cursor == lastVisible)
        {
            if(lastVisible == items.size() - 1)
            {
                firstVisible = 0;
                cursor = 0;
                alignBottomFromTop();
            } else
            {
                cursor++;
                lastVisible++;
                alignTopFromBottom();
            }
        } else
        {
            cursor++;
        }
    }

    public void moveUp()
    {
        // At row 0 the cursor wraps to the last item and the window becomes the final page.
        if(cursor == firstVisible)
        {
            if(firstVisible == 0)
            {
                cursor = items.size() - 1;
                lastVisible = items.size() - 1;
                alignTopFromBottom();
            } else
            {
                cursor--;
                firstVisible--;
                alignBottomFromTop();
            }
        } else
        {
            cursor--;
        }
    }

    public void select()
    {
        // Guards the write to selected against other threads.
        synchronized(this)
        {
            selected = cursor;
        }
    }

    public void reset()
    {
        cursor = selected;
        // A selected row on the first page keeps the window at the top. Otherwise it ends the
        // window, so with 5 lines, row 7 shows rows 3 to 7.
        if(cursor < HtmlRenderer.linesPerPage)
        {
            firstVisible = 0;
            alignBottomFromTop();
        } else
        {
            lastVisible = cursor;
            alignTopFromBottom();
        }
    }

    // Derives the first visible row from the last one, one page up
    private void alignTopFromBottom()
    {
        if(lastVisible - (HtmlRenderer.linesPerPage - 1) <= 0)
            firstVisible = 0;
        else
            firstVisible = lastVisible - (HtmlRenderer.linesPerPage - 1);
    }

    // Derives the last visible row from the first one, clamped to the list end
    private void alignBottomFromTop()
    {
        if(firstVisible + (HtmlRenderer.linesPerPage - 1) >= items.size() - 1)
            lastVisible = items.size() - 1;
        else
            lastVisible = firstVisible + (HtmlRenderer.linesPerPage - 1);
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    public static void staticClinitSuperClone()
    {
        // Reports this class as loaded under "gq" whenever the static initializer runs.
        multime.MultiME.classLoaded("gq");
    }

    static
    {
        staticClinitSuperClone();
    }
}
