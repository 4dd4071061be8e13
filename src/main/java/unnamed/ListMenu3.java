package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Drop-down list menu widget.
 *
 * Displays a collapsed label showing the currently selected item,
 * and when expanded, shows a scrollable list of options.
 */
public class ListMenu3
{
  public Vector items;
  public int firstVisible;
  public int lastVisible;
  public int selectedIndex;   // currently selected item
  public int cursorIndex;     // cursor position (may differ from selected)
  public String title;
  public int x, y;            // position
  public int width;           // width

  static {
    MultiME.classLoaded("r");
  }

  /**
   * Constructor.
   * @param title menu item title
   * @param selected currently selected item index
   * @param items vector of ListEntry objects
   */
  public ListMenu3(String title, int x, int y, int selected, int width, Vector items)
  {
    firstVisible = 0;
    lastVisible = 0;
    selectedIndex = 0;
    cursorIndex = 0;
    this.title = title;
    this.x = x;
    this.y = y;
    this.selectedIndex = selected;
    this.items = items;
    this.width = width;
  }

  /**
   * Paint collapsed label with currently selected item.
   */
  public void paintItem(Graphics g, int x0, int y0, int x1, int y1, boolean focused)
  {
    Buttons.drawField(g, x0, x1, y0, y1);
    if (focused) {
      Buttons.drawListFocus(g, x0, x1, y0, y1);
    }
    g.setColor(0, 0, 0);

    g.setFont(Font.getFont(64, 0, 8));

    AppState.drawArrowDown(g, x1 - 10, y0 + Layout.lineSpacing / 2);

    // items must hold ListEntry objects and selectedIndex must be a valid index, or the cast or
    // elementAt throws.
    String item = AppState.truncateText(((ListEntry)items.elementAt(selectedIndex)).label, x1 - x0 - 10, g);
    g.drawString(item, x0 + 2, y0 + 1, 0x10 | 0x4);
  }

  /**
   * Paint expanded list of options.
   */
  public void drawList(Graphics g)
  {
    int maxlines = Layout.visibleLineCount;
    int h = maxlines * Layout.lineSpacing;
    // The popup is centred on screen, and its height is always visibleLineCount rows, so short
    // lists leave blank rows at the bottom.
    int x = Layout.screenWidth / 2 - width / 2;
    int y = Layout.screenHeight / 2 - h / 2;
    // x1 and y0 keep the popup's top-left corner for the border, because y moves down one row per
    // item.
    int x1 = x;

    g.setColor(255, 255, 255);
    g.fillRect(x, y, width, h);

    int i = firstVisible;
    int y0 = y;

    while (i <= lastVisible) {
      if (i == cursorIndex) {
        g.setColor(226, 226, 226);
        g.fillRect(x, y, width, Layout.lineSpacing);
      }
      g.setColor(0, 0, 0);
      // The label starts 16 px in, leaving a 12 px icon column plus margin at the left.
      g.drawString(AppState.truncateText(((ListEntry)items.elementAt(i)).label, width - 4 - Layout.lineSpacing, g), x + 4 + 12, y, 0x10 | 0x4);

      // Mark the selected entry with a 12x12 icon
      if (i == selectedIndex) {
        // Centres the 12 px icon vertically, so a lineSpacing of 20 gives a 4 px top offset.
        int size = (Layout.lineSpacing - 12) / 2;
        g.drawRGB(AppState.getIconPixels(2), 0, 12, x + Layout.lineSpacing / 2 - 6, y + size, 12, 12, true);
      }

      y += Layout.lineSpacing;
      i++;
    }
    g.setColor(0, 0, 0);
    g.drawRect(x1, y0, width, h);
  }

  /**
   * Move cursor down with window scrolling.
   */
  public void moveDown()
  {
    // Example with 10 items and 5 rows: at cursor 9 with window 5..9 the cursor wraps to 0 and the
    // window becomes 0..4; at cursor 4 with window 0..4 the cursor moves to 5 and the window
    // becomes 1..5.
    if (cursorIndex == lastVisible) {
      if (lastVisible == items.size() - 1) {
        firstVisible = 0;
        cursorIndex = 0;
        updateLastVisible();
      }
      else {
        cursorIndex += 1;
        lastVisible += 1;
        updateFirstVisible();
      }
    }
    else
      cursorIndex += 1;
  }

  /**
   * Move cursor up with window scrolling.
   */
  public void moveUp()
  {
    // At the top of the list the cursor wraps to the last item, and the window is rebuilt so that
    // item is the bottom row.
    if (cursorIndex == firstVisible) {
      if (firstVisible == 0) {
        cursorIndex = items.size() - 1;
        lastVisible = items.size() - 1;
        updateFirstVisible();
      }
      else {
        cursorIndex -= 1;
        firstVisible -= 1;
        updateLastVisible();
      }
    }
    else
      cursorIndex -= 1;
  }

  /**
   * Select current cursor position as the active selection.
   */
  public void select()
  {
    synchronized (this) {
      selectedIndex = cursorIndex;
    }
  }

  /**
   * Synchronize window to show currently selected item.
   */
  public void syncToSelected()
  {
    cursorIndex = selectedIndex;

    // A selection inside the first page keeps the window at 0; otherwise the selection becomes the
    // bottom row, so with 5 rows a selection of 7 gives a window of 3..7.
    if (cursorIndex < Layout.visibleLineCount) {
      firstVisible = 0;
      updateLastVisible();
    }
    else {
      lastVisible = cursorIndex;
      updateFirstVisible();
    }
  }

  /**
   * Update firstVisible based on lastVisible.
   */
  private void updateFirstVisible()
  {
    // Clamps to 0 when the window would begin before the first item.
    if (lastVisible - (Layout.visibleLineCount - 1) <= 0)
      firstVisible = 0;
    else
      firstVisible = (lastVisible - (Layout.visibleLineCount - 1));
  }

  /**
   * Update lastVisible based on firstVisible.
   */
  private void updateLastVisible()
  {
    // Clamps to the last index when the list is shorter than a page, so 3 items with 5 rows gives
    // lastVisible 2.
    if (firstVisible + (Layout.visibleLineCount - 1) >= items.size() - 1)
      lastVisible = (items.size() - 1);
    else
      lastVisible = (firstVisible + (Layout.visibleLineCount - 1));
  }

  /**
   * Repeats the registration call made by the static initializer.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("r");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
