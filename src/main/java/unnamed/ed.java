/*
 * Keeps a scrollable contact list in one static Vector of ChatEntry rows and draws it. Type 0 rows
 * are groups, type 1 rows are buddies that follow their group, and other types are header rows.
 * Three indexes describe the view: topIndex is the first row drawn, focusIndex is the last row
 * that fits, and cursorIndex is the highlighted row. Most methods that change rows or indexes lock
 * the Vector, update it, then call fitFrom so focusIndex matches topIndex again. paint reads the
 * same three indexes to choose whether to draw downwards or upwards, and the navigation helpers
 * step over buddy rows whose getShown() is 1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ed
{
  /**
   * Canvas that owns this list: it supplies the font height and selectedGroup, and is told of
   * presence changes through scrollContactList.
   */
  private MessengerCanvas2 host;
  /**
   * Height in pixels of every row. The constructor sets it to the font height plus 6, but not
   * below iconSize + 1, so a 12-pixel icon plus one pixel fits.
   */
  public static int rowHeight;
  public static int padding;
  public static int iconGap;
  public static int sectionGap;
  /**
   * Pixel budget that the row-fitting loops spend, one rowHeight per counted row; it and viewWidth
   * are the canvas content size with padding removed on both sides.
   */
  public static int viewHeight;
  public static int viewWidth;
  public static int smallGap;
  /**
   * Last row that fits below topIndex, as set by fitFrom or by the paging methods; the upward draw
   * mode starts from it.
   */
  public int focusIndex = 0;
  public static int topIndex;
  /**
   * Draw direction used by the previous paint (0 down from topIndex, 1 up from focusIndex), kept
   * while the cursor sits strictly between the two ends.
   */
  private static int lastDrawMode;
  private static int iconSize;
  /**
   * When true, the next paint uses the downward mode and clears the flag.
   */
  private static boolean needsRedraw;
  /**
   * Static and replaced by each constructor, so every instance shares one list; the list methods
   * lock on it.
   */
  private static Vector items;
  private static int cursorIndex;

  /**
   * Reads MessengerCanvas2.contentHeight and screenWidth, so those must hold their values before
   * this class first loads; for example, contentHeight 200 gives viewHeight 196.
   */
  static
  {
    MultiME.classLoaded("ed");
    padding = 2;
    iconGap = 3;
    sectionGap = 10;
    viewHeight = MessengerCanvas2.contentHeight - 2 * padding;
    viewWidth = MessengerCanvas2.screenWidth - 2 * padding;
    smallGap = 4;
    topIndex = 0;
    lastDrawMode = 0;
    iconSize = 12;
    needsRedraw = false;
  }

  public ed(MessengerCanvas2 paramMessengerCanvas2)
  {
    this.host = paramMessengerCanvas2;
    // A new Vector replaces the shared list, so constructing a second view discards the rows of
    // the first.
    items = new Vector();
    cursorIndex = 0;
    // Example: font height 10 gives 16, while font height 5 gives 11, which is raised to 13.
    rowHeight = (this.host.fontHeight + 6);
    if (rowHeight < iconSize + 1)
      rowHeight = (iconSize + 1);
    // Same seed rows as reset: a default entry, then a mail entry only when mailUrl is set.
    items.addElement(new ChatEntry());
    if (MessengerCanvas2.mailUrl != null)
      items.addElement(new ChatEntry("Mail"));
  }

  public void setNeedsRedraw(boolean paramBoolean)
  {
    needsRedraw = paramBoolean;
  }

  public int getCount()
  {
    return items.size();
  }

  /**
   * Puts focusIndex and the cursor on the last selectable row, then walks upward spending
   * rowHeight per row and makes the row after the stopping point the top.
   */
  public void scrollToBottom()
  {
    synchronized (items)
    {
      int i13 = items.size() - 1;
      // A hidden buddy at the end cannot be selected, so the index backs up through the whole run
      // of type 1 rows before it.
      if ((getEntry(i13).getType() == 1) && (getEntry(i13).getShown() == 1))
      {
        do
          --i13;
        while (getEntry(i13).getType() == 1);
      }
      this.focusIndex = i13;
      cursorIndex = i13;
      int i12 = viewHeight;
      // The loop keeps running while the budget is still >= 0, so it counts one row more than fits
      // exactly. With viewHeight 100, rowHeight 16 and the last row at 19, seven rows are counted,
      // i13 ends at 12 and topIndex becomes 13.
      while ((i12 >= 0) && (i13 >= 0))
      {
        i12 -= rowHeight;
        if ((getEntry(i13).getType() == 1) && (getEntry(i13).getShown() == 1))
        {
          do
            --i13;
          while (getEntry(i13).getType() == 1);
        }
        --i13;
      }
      topIndex = i13 + 1;
    }
  }

  /**
   * Page-down. The first call moves the cursor to the bottom row; a second call, with the cursor
   * already there, starts a new page at that row.
   */
  public void adjustScroll()
  {
    synchronized (items)
    {
      int i13 = getCursorIndex();
      int i1 = this.focusIndex;
      int i12 = 0;
      int i14;
      if (i13 != i1)
      {
        cursorIndex = this.focusIndex;
      }
      else
      {
        topIndex = this.focusIndex;
        i14 = this.focusIndex;
        // Counts rows forward from the new top; a group whose isExpanded() is true counts as one
        // row and its child run is jumped over.
        while ((i12 < viewHeight) && (i14 <= items.size() - 1))
        {
          i12 += rowHeight;
          if ((getEntry(i14).getType() == 0) && (getEntry(i14).isExpanded()))
            i14 += getEntry(i14).getChildCount();
          ++i14;
        }
        // Less than a page remains, so the view is anchored to the end instead.
        if (i12 < viewHeight)
        {
          scrollToBottom();
        }
        else
        {
          // i14 is the first row not counted, so the bottom is the row before it.
          this.focusIndex = (i14 - 1);
          cursorIndex = (i14 - 1);
        }
      }
    }
  }

  public void scrollToTop()
  {
    synchronized (items)
    {
      topIndex = 0;
      cursorIndex = 0;
      // fitFrom recomputes focusIndex for the new top.
      fitFrom(topIndex);
    }
  }

  /**
   * Page-up, the mirror of adjustScroll. The first call moves the cursor to the top row; a second
   * call counts a page upward from there.
   */
  public void pageUp()
  {
    synchronized (items)
    {
      if (getCursorIndex() != topIndex)
      {
        cursorIndex = topIndex;
      }
      else
      {
        // The old top becomes the bottom of the new page.
        this.focusIndex = topIndex;
        int i12 = topIndex;
        int i13 = viewHeight;
        while ((i13 >= 0) && (i12 >= 0))
        {
          // Hidden buddies cost no height, so a hidden run does not shorten the page.
          if (getEntry(i12).getType() == 1)
          {
            if (getEntry(i12).getShown() != 1)
              i13 -= rowHeight;
          }
          else
          {
            i13 -= rowHeight;
          }
          --i12;
        }
        // Budget left over means the start of the list was reached before a full page was counted.
        if (i13 >= 0)
        {
          scrollToTop();
        }
        else
        {
          topIndex = (i12 + 1);
          cursorIndex = (i12 + 1);
        }
      }
    }
  }

  /**
   * Moves the cursor down one selectable row. When the cursor is at or past the bottom row the
   * view scrolls one row as well, and when nothing selectable follows the bottom row the view
   * wraps to the top.
   */
  public void scrollDown()
  {
    synchronized (items)
    {
      if (getCursorIndex() >= this.focusIndex)
      {
        if (nextSelectable(this.focusIndex) == this.focusIndex)
        {
          scrollToTop();
          return;
        }
        topIndex = nextSelectable(topIndex);
      }
      cursorIndex = nextSelectable(getCursorIndex());
      fitFrom(topIndex);
    }
  }

  /**
   * Moves the cursor up one selectable row, and moves the top with it when the cursor was on the
   * top row; from row 0 it wraps to the end through scrollToBottom.
   */
  public void selectPrevious()
  {
    synchronized (items)
    {
      if (getCursorIndex() > 0)
      {
        if (getCursorIndex() == topIndex)
        {
          topIndex = previousSelectable(topIndex);
          cursorIndex = topIndex;
          // Scrolling shifts every row, so a full downward redraw is requested instead of reusing
          // the previous draw mode.
          setNeedsRedraw(true);
        }
        else
        {
          cursorIndex = previousSelectable(getCursorIndex());
        }
        fitFrom(topIndex);
      }
      else
      {
        scrollToBottom();
      }
    }
  }

  /**
   * Returns the row above paramInt, passing over hidden buddies. getEntry(paramInt - 1) is read,
   * so paramInt must be at least 1 unless it is past the end. Example: with rows [group, hidden
   * buddy, hidden buddy, group] and paramInt 3, the loop lowers paramInt to 1 and 0 is returned.
   */
  public int previousSelectable(int paramInt)
  {
    synchronized (items)
    {
      // An index past the end just steps back one, which is how clampToSelectable pulls an index
      // back after a removal.
      if (paramInt > items.size() - 1)
        return paramInt - 1;
      if (getEntry(paramInt - 1).getType() == 1)
      {
        while ((getEntry(paramInt - 1).getType() == 1) && (getEntry(paramInt - 1).getShown() == 1))
          --paramInt;
      }
      else if (getEntry(paramInt).getType() == 3)
        return paramInt;
      return paramInt - 1;
    }
  }

  /**
   * Returns the next row after paramInt, skipping a run of hidden buddies. It returns paramInt
   * unchanged when paramInt is the last row or only hidden buddies follow, which scrollDown uses
   * to detect the end. Example: with [group, hidden buddy, hidden buddy] and paramInt 0, the loop
   * reaches 2, row 3 is past the end, and 0 is returned.
   */
  public int nextSelectable(int paramInt)
  {
    synchronized (items)
    {
      if (paramInt + 1 > items.size() - 1)
        return paramInt;
      int i12 = paramInt;
      if ((getEntry(paramInt + 1).getType() == 1) && (getEntry(paramInt + 1).getShown() == 1))
        do
          ++paramInt;
        while ((paramInt + 1 <= items.size() - 1) && (getEntry(paramInt + 1).getType() == 1) && (getEntry(paramInt + 1).getShown() == 1));
      if (paramInt + 1 > items.size() - 1)
        return i12;
      return paramInt + 1;
    }
  }

  /**
   * Steps an index that is past the end back by one row; an index in range is returned unchanged.
   */
  public int clampToSelectable(int paramInt)
  {
    synchronized (items)
    {
      if (paramInt > items.size() - 1)
        return previousSelectable(paramInt);
      return paramInt;
    }
  }

  /**
   * Removes a row and keeps topIndex and cursorIndex on the same rows by stepping them back when
   * the removed row was before them. Returns false, with nothing changed, when the entry is not
   * found.
   */
  public boolean removeEntry(ChatEntry paramChatEntry)
  {
    synchronized (items)
    {
      int i13 = indexOfEntry(paramChatEntry);
      if (i13 != -1)
      {
        if (paramChatEntry.getType() == 1)
        {
          // A probe entry carrying the buddy's contact id is looked up, and flag 1 is set on the
          // row found before the buddy is removed.
          int i1 = indexOfEntry(new ChatEntry("", paramChatEntry.getContactId(), false, 0));
          getEntry(i1).setFlag(1, 1);
        }
        items.removeElementAt(i13);
        // Removing the last row while it was the top leaves topIndex past the end, so it is
        // stepped back too.
        if ((i13 < topIndex) || ((i13 == topIndex) && (i13 == items.size())))
          topIndex = previousSelectable(topIndex);
        if ((i13 < getCursorIndex()) || ((i13 == topIndex) && (i13 == items.size())))
          cursorIndex = previousSelectable(getCursorIndex());
        // Covers a cursor left one past the end.
        cursorIndex = clampToSelectable(getCursorIndex());
        fitFrom(topIndex);
        return true;
      }
      return false;
    }
  }

  /**
   * Inserts a row at its sorted place. With paramBoolean1 true the new row becomes top and cursor;
   * with false the view stays on the same rows. With paramBoolean2 false, a buddy's group gets
   * setExpanded(false) and its buddy run gets 0 in attribute 70. Types other than 0 and 1 go to
   * index 0, and a buddy whose group is not found is appended at the end.
   */
  public void insertEntry(ChatEntry paramChatEntry, boolean paramBoolean1, boolean paramBoolean2)
  {
    synchronized (items)
    {
      int i15 = 0;
      // Groups are placed in title order; buddies go into their group in name order
      if (paramChatEntry.getType() == 0)
      {
        // Non-group rows are stepped over, so a new group lands right before the first group whose
        // lower-cased title is not smaller, which is after the previous group's buddies.
        while ((i15 < items.size()) && ((getEntry(i15).getType() != 0) || (getEntry(i15).getTitle().toLowerCase().compareTo(paramChatEntry.getTitle().toLowerCase()) < 0)))
          ++i15;
      }
      else if (paramChatEntry.getType() == 1)
      {
        for (; i15 < items.size(); ++i15)
        {
          if ((getEntry(i15).getType() == 0) && (getEntry(i15).getContactId() == paramChatEntry.getContactId()))
          {
            // Flag 0 is set on the owning group for each buddy added.
            getEntry(i15).setFlag(0, 1);
            if (!paramBoolean2)
              getEntry(i15).setExpanded(false);
            // A group that reports one child takes the buddy right after its row, with no name
            // comparison.
            if (getEntry(i15).getChildCount() == 1)
            {
              ++i15;
              break;
            }
            ++i15;
            if (!paramBoolean2)
              setGroupId(0, i15);
            // Within a group, buddies whose presence is not 99 come first and presence-99 buddies
            // follow; this scan keeps the first part in name order.
            if (paramChatEntry.getPresence() != 99)
            {
              while ((i15 <= items.size() - 1) && (getEntry(i15).getType() == 1) && (getEntry(i15).getPresence() != 99))
              {
                if (getEntry(i15).getName().toLowerCase().compareTo(paramChatEntry.getName().toLowerCase()) < 0)
                {
                  ++i15;
                  continue;
                }
                // An existing row with the same buddy id at the sorted place is replaced: it is
                // removed and flag 1 is set on the group, as removeEntry does.
                if (getEntry(i15).getBuddyId() == paramChatEntry.getBuddyId())
                {
                  items.removeElementAt(i15);
                  getEntry(indexOfEntry(new ChatEntry("", paramChatEntry.getContactId(), false, 0))).setFlag(1, 1);
                }
                break;
              }
            }
            else
            {
              // Skips past the non-99 part so names are compared only among presence-99 buddies.
              while ((i15 <= items.size() - 1) && (getEntry(i15).getType() == 1) && (getEntry(i15).getPresence() != 99))
                ++i15;
              while ((i15 <= items.size() - 1) && (getEntry(i15).getType() == 1))
              {
                if (getEntry(i15).getName().toLowerCase().compareTo(paramChatEntry.getName().toLowerCase()) < 0)
                {
                  ++i15;
                  continue;
                }
                if (getEntry(i15).getBuddyId() == paramChatEntry.getBuddyId())
                {
                  items.removeElementAt(i15);
                  getEntry(indexOfEntry(new ChatEntry("", paramChatEntry.getContactId(), false, 0))).setFlag(1, 1);
                }
                break;
              }
            }
            break;
          }
        }
      }
      items.insertElementAt(paramChatEntry, i15);
      if (!paramBoolean1)
      {
        // Indexes at or after the insertion point move down one selectable row so they still point
        // at the same rows.
        if (i15 <= topIndex)
          topIndex = nextSelectable(topIndex);
        if (i15 <= getCursorIndex())
          cursorIndex = nextSelectable(getCursorIndex());
        fitFrom(topIndex);
        // If the cursor ended below the last row that fits, the view scrolls one more row.
        if (this.focusIndex < getCursorIndex())
        {
          topIndex = nextSelectable(topIndex);
          fitFrom(topIndex);
        }
      }
      else
      {
        topIndex = i15;
        cursorIndex = i15;
        fitFrom(topIndex);
        needsRedraw = true;
      }
    }
  }

  /**
   * Makes the given row both top and cursor, then refits and requests a full redraw; renameEntry
   * uses it to show the moved group.
   */
  public void setTopIndex(int paramInt)
  {
    synchronized (items)
    {
      topIndex = paramInt;
      cursorIndex = paramInt;
      fitFrom(topIndex);
      needsRedraw = true;
    }
  }

  /**
   * Walks from paramInt spending rowHeight per row and stores the last row counted in focusIndex.
   * Returns true and requests a redraw when the rows run out before the height is used up.
   * Example: viewHeight 100, rowHeight 16 and three plain rows from 0: the budget goes 100, 84,
   * 68, 52, focusIndex becomes 2 and true is returned.
   */
  public boolean fitFrom(int paramInt)
  {
    synchronized (items)
    {
      int i2 = paramInt;
      int i13 = viewHeight;
      while ((i13 > 0) && (i2 <= items.size() - 1))
      {
        // A group with children whose isExpanded() is true counts as one row.
        if ((getEntry(i2).getType() == 0) && (getEntry(i2).getChildCount() > 0) && (getEntry(i2).isExpanded()))
        {
          // If the group's child run ends the list, counting stops right after the group row.
          if (i2 + getEntry(i2).getChildCount() == items.size() - 1)
          {
            ++i2;
            i13 -= rowHeight;
            break;
          }
          // Without room for another row the children are not jumped, and focusIndex ends on the
          // group row itself.
          if (i13 - rowHeight > 0)
            i2 += getEntry(i2).getChildCount();
        }
        ++i2;
        i13 -= rowHeight;
      }
      this.focusIndex = (i2 - 1);
      if (i13 > 0)
      {
        needsRedraw = true;
        return true;
      }
      return false;
    }
  }

  /**
   * Writes paramString into attribute 55 of host.selectedGroup, then moves the group and its
   * buddies to the group's new sorted place and scrolls to it.
   */
  public void renameEntry(String paramString)
  {
    synchronized (items)
    {
      this.host.selectedGroup.setAttribute(55, paramString);
      int i2 = indexOfEntry(this.host.selectedGroup);
      Vector localVector = new Vector();
      if (this.host.selectedGroup.getChildCount() > 0)
      {
        int i13 = i2 + 1;
        while (i13 <= i2 + this.host.selectedGroup.getChildCount())
        {
          // Children are copied first because removing rows shifts the indexes.
          localVector.addElement(getEntry(i13));
          ++i13;
        }
        // Rows are removed from the last child back to the first, so the indexes still to be
        // removed do not shift.
        i13 = i2 + this.host.selectedGroup.getChildCount();
        while (i13 > i2)
        {
          removeEntry(getEntry(i13));
          --i13;
        }
      }
      removeEntry(this.host.selectedGroup);
      // The group is reinserted in jump mode; each buddy then finds the group by contact id and
      // goes into its run.
      insertEntry(this.host.selectedGroup, true, this.host.selectedGroup.isExpanded());
      int i1 = 0;
      while (i1 < localVector.size())
      {
        insertEntry((ChatEntry)localVector.elementAt(i1), true, this.host.selectedGroup.isExpanded());
        ++i1;
      }
      setTopIndex(indexOfEntry(this.host.selectedGroup));
      localVector = null;
    }
  }

  /**
   * Applies new per-service values to the first buddy with id paramInt1. paramInt2 to paramInt5 go
   * into attributes 58, 60, 76 and 78, and -1 leaves a value unchanged. The buddy is then removed
   * and, unless it is dropped as offline, reinserted at its sorted place.
   */
  public void updateStatus(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    synchronized (items)
    {
      Object localObject = null;
      int i2 = 0;
      while (i2 < items.size())
      {
         if ((getEntry(i2).getType() == 1) && (getEntry(i2).getBuddyId() == paramInt1))
        {
          boolean bool = false;
          localObject = getEntry(i2);
          if (paramInt2 != -1)
            ((ChatEntry)localObject).setAttribute(58, new StringBuffer().append("").append(paramInt2).toString());
          if (paramInt3 != -1)
            ((ChatEntry)localObject).setAttribute(60, new StringBuffer().append("").append(paramInt3).toString());
          if (paramInt4 != -1)
            ((ChatEntry)localObject).setAttribute(76, new StringBuffer().append("").append(paramInt4).toString());
          if (paramInt5 != -1)
            ((ChatEntry)localObject).setAttribute(78, new StringBuffer().append("").append(paramInt5).toString());
          // The summary presence is the value of the first of status and the three services whose
          // text is set and whose value is not 99; failing that, the first with text set;
          // otherwise 99. Example: a status value of 99 and a second-service value of 1 give 1.
          int i3 = 99;
          if ((((ChatEntry)localObject).getStatusText() != null) && (((ChatEntry)localObject).getStatusValue() != 99))
            i3 = ((ChatEntry)localObject).getStatusValue();
          else if ((((ChatEntry)localObject).getMsnText() != null) && (((ChatEntry)localObject).getMsnValue() != 99))
            i3 = ((ChatEntry)localObject).getMsnValue();
          else if ((((ChatEntry)localObject).getYahooText() != null) && (((ChatEntry)localObject).getYahooValue() != 99))
            i3 = ((ChatEntry)localObject).getYahooValue();
          else if ((((ChatEntry)localObject).getAimText() != null) && (((ChatEntry)localObject).getAimValue() != 99))
            i3 = ((ChatEntry)localObject).getAimValue();
          else if (((ChatEntry)localObject).getStatusText() != null)
            i3 = ((ChatEntry)localObject).getStatusValue();
          else if (((ChatEntry)localObject).getMsnText() != null)
            i3 = ((ChatEntry)localObject).getMsnValue();
          else if (((ChatEntry)localObject).getYahooText() != null)
            i3 = ((ChatEntry)localObject).getYahooValue();
          else if (((ChatEntry)localObject).getAimText() != null)
            i3 = ((ChatEntry)localObject).getAimValue();
          this.host.scrollContactList(paramInt1, i3);
          ((ChatEntry)localObject).setAttribute(69, new StringBuffer().append("").append(i3).toString());
          // A buddy under the cursor is reinserted in jump mode so the selection follows it.
          if (i2 == getCursorIndex())
            bool = true;
          // Dropped when it has no alias and no status text, its presence is 99, it has text on at
          // least one service, and showOffline is off.
          if ((((ChatEntry)localObject).getAlias() == null) && (((ChatEntry)localObject).getStatusText() == null) && (i3 == 99) && (((((ChatEntry)localObject).getMsnText() != null) || (((ChatEntry)localObject).getYahooText() != null) || (((ChatEntry)localObject).getAimText() != null))) && (!(MessengerCanvas2.showOffline)))
          {
            removeEntry(getEntry(i2));
          }
          else
          {
            removeEntry(getEntry(i2));
            insertEntry((ChatEntry)localObject, bool, ((ChatEntry)localObject).getShown() == 1);
          }
          break;
        }
        i2++;
      }
    }
  }

  /**
   * Empties the list back to the constructor's seed rows; the indexes are left as they were.
   */
  public void reset()
  {
    synchronized (items)
    {
      items.removeAllElements();
      items.addElement(new ChatEntry());
      if (MessengerCanvas2.mailUrl != null)
        items.addElement(new ChatEntry("Mail"));
    }
  }

  /**
   * Writes paramInt1 as attribute 70 into the row at paramInt2 and into each following buddy row,
   * up to the next non-buddy or the end. The first row is written whatever its type, so paramInt2
   * must be a valid index.
   */
  public void setGroupId(int paramInt1, int paramInt2)
  {
    synchronized (items)
    {
      while (true)
      {
        getEntry(paramInt2).setAttribute(70, new StringBuffer().append("").append(paramInt1).toString());
        ++paramInt2;
        if (paramInt2 > items.size() - 1)
          break;
        if (getEntry(paramInt2).getType() != 1)
          break;
      }
    }
  }

  /**
   * Drops service paramInt (1, 2 or 3, matched to the three text checks below) from every buddy
   * that has it by setting that service attribute to "99". Each buddy is then reinserted with a
   * recomputed attribute 69, or removed when nothing else is left to show, and the view returns to
   * the top.
   */
  public void rebuildGroup(int paramInt, boolean paramBoolean)
  {
    synchronized (items)
    {
      // Matching buddies are gathered first because the removals and inserts below shift indexes.
      Vector vector = new Vector();
      int i2 = 0;
      while (i2 < items.size())
      {
        if (getEntry(i2).getType() == 1)
        {
          if ((paramInt == 1) && (getEntry(i2).getMsnText() != null))
            vector.addElement(getEntry(i2));
          else if ((paramInt == 2) && (getEntry(i2).getYahooText() != null))
            vector.addElement(getEntry(i2));
          else if ((paramInt == 3) && (getEntry(i2).getAimText() != null))
            vector.addElement(getEntry(i2));
        }
        ++i2;
      }
      ChatEntry localObject = null;
      boolean bool = false;
      int i3 = 0;
      int i4 = 0;
      while (i4 < vector.size())
      {
        localObject = (ChatEntry)vector.elementAt(i4);
        // true when the buddy is on no other service
        bool = false;
        if (paramInt == 1)
        {
          i3 = 60;
          if ((((ChatEntry)localObject).getAimText() == null) && (((ChatEntry)localObject).getYahooText() == null))
            bool = true;
        }
        else
        {
          if (paramInt == 2)
          {
            i3 = 76;
            if ((((ChatEntry)localObject).getAimText() == null) && (((ChatEntry)localObject).getMsnText() == null))
              bool = true;
          }
          else if (paramInt == 3)
          {
            i3 = 78;
            if ((((ChatEntry)localObject).getYahooText() == null) && (((ChatEntry)localObject).getMsnText() == null))
              bool = true;
          }
        }
        ((ChatEntry)localObject).setAttribute(i3, "99");
        // Kept when it has status text, an alias or another service; it is removed and reinserted
        // so it sorts by its new presence.
        if ((((ChatEntry)localObject).getStatusText() != null) || (((ChatEntry)localObject).getAlias() != null) || (!(bool)))
        {
          removeEntry((ChatEntry)localObject);
          ((ChatEntry)localObject).setAttribute(69, "99");
          // Attribute 69 starts at "99" and the status value replaces it; each service value then
          // replaces it only while getPresence() still reports 99.
          if (((ChatEntry)localObject).getStatusText() != null)
            ((ChatEntry)localObject).setAttribute(69, new StringBuffer().append("").append(((ChatEntry)localObject).getStatusValue()).toString());
          if ((((ChatEntry)localObject).getMsnText() != null) && (((ChatEntry)localObject).getPresence() == 99))
            ((ChatEntry)localObject).setAttribute(69, new StringBuffer().append("").append(((ChatEntry)localObject).getMsnValue()).toString());
          if ((((ChatEntry)localObject).getYahooText() != null) && (((ChatEntry)localObject).getPresence() == 99))
            ((ChatEntry)localObject).setAttribute(69, new StringBuffer().append("").append(((ChatEntry)localObject).getYahooValue()).toString());
          if ((((ChatEntry)localObject).getAimText() != null) && (((ChatEntry)localObject).getPresence() == 99))
            ((ChatEntry)localObject).setAttribute(69, new StringBuffer().append("").append(((ChatEntry)localObject).getAimValue()).toString());
          insertEntry((ChatEntry)localObject, false, ((ChatEntry)localObject).getShown() == 1);
        }
        else
        {
          removeEntry((ChatEntry)localObject);
        }
        ++i4;
      }
      localObject = null;
      // Indexes can point anywhere after the reshuffle, so the view is reset to the top.
      cursorIndex = 0;
      topIndex = 0;
      fitFrom(0);
    }
  }

  /**
   * Linear scan for the first buddy row with this id; -1 when none.
   */
  public int indexOfBuddy(int paramInt)
  {
    synchronized (items)
    {
      int i2 = -1;
      i2 = 0;
      while (i2 < items.size())
      {
        if ((getEntry(i2).getType() == 1) && (getEntry(i2).getBuddyId() == paramInt))
          return i2;
        ++i2;
      }
      return -1;
    }
  }

  /**
   * Linear scan for the first group row with this contact id; -1 when none.
   */
  public int indexOfGroup(int paramInt)
  {
    synchronized (items)
    {
      int i2 = -1;
      i2 = 0;
      while (i2 < items.size())
      {
        if ((getEntry(i2).getType() == 0) && (getEntry(i2).getContactId() == paramInt))
          return i2;
        ++i2;
      }
      return -1;
    }
  }

  /**
   * Finds a group by contact id, or a buddy by buddy id within the run right after its group;
   * other types return -1.
   */
  public int indexOfEntry(ChatEntry paramChatEntry)
  {
    synchronized (items)
    {
      int i2 = -1;
      int i13 = 0;
      while (i13 < items.size())
      {
        if (getEntry(i13).getType() == 0)
          if (paramChatEntry.getType() == 1)
          {
            if (getEntry(i13).getContactId() == paramChatEntry.getContactId())
            {
              ++i13;
              while ((i13 < items.size()) && (getEntry(i13).getType() == 1))
              {
                if (getEntry(i13).getBuddyId() == paramChatEntry.getBuddyId())
                  return i13;
                ++i13;
              }
            }
          }
          else if ((paramChatEntry.getType() == 0) && (getEntry(i13).getContactId() == paramChatEntry.getContactId()))
            return i13;
        ++i13;
      }
      return -1;
    }
  }

  public int getCursorIndex()
  {
    return cursorIndex;
  }

  /**
   * Returns the group rows in list order; the scan starts at 1, so row 0 is not checked.
   */
  public Vector getContacts()
  {
    synchronized (items)
    {
      Vector localVector = new Vector();
      int i2 = 1;
      while (i2 < items.size())
      {
        if (getEntry(i2).getType() == 0)
          localVector.addElement(getEntry(i2));
        ++i2;
      }
      return localVector;
    }
  }

  /**
   * Reads without locking, since the other methods already hold the list lock; an index out of
   * range makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
   */
  public ChatEntry getEntry(int paramInt)
  {
    return (ChatEntry)items.elementAt(paramInt);
  }

  /**
   * Sets the expansion flag on the cursor row, while the attribute 70 run written (1 when
   * expanding, 0 otherwise) starts after paramInt.
   */
  public void setExpanded(boolean paramBoolean, int paramInt)
  {
    synchronized (items)
    {
      getEntry(cursorIndex).setExpanded(paramBoolean);
      setGroupId(paramBoolean ? 1 : 0, paramInt + 1);
      fitFrom(topIndex);
    }
  }

  /**
   * Draws a 12x12 tile at the center of the view, then the rows, either downwards from topIndex
   * (mode 0) or upwards from focusIndex (mode 1), then the scroll arrows.
   */
  public void paint(Graphics paramGraphics)
  {
      
    synchronized (items)
    {
      int i2 = 0;
      int i3 = padding;
      // Rows start 2 pixels below the padded content top.
      int i4 = MessengerCanvas2.contentTop + padding + 2;
      paramGraphics.drawRGB(MessengerCanvas2.getTile(52), 0, 12, i3 + viewWidth / 2, i4 + viewHeight / 2, 12, 12, true);
      if (needsRedraw)
      {
        setNeedsRedraw(false);
      }
      else if (topIndex != this.focusIndex)
      {
        // With the cursor on the bottom row, rows from topIndex to focusIndex are measured. If
        // they fit, mode 0 is used; otherwise mode 1 draws upwards so the bottom row is shown in
        // full.
        if (getCursorIndex() == this.focusIndex)
        {
          int i7 = viewHeight;
          int i6 = topIndex;
          while ((i7 > 0) && (i6 <= this.focusIndex))
          {
            i7 -= rowHeight;
            if ((getEntry(i6).getType() == 0) && (getEntry(i6).getChildCount() > 0) && (getEntry(i6).isExpanded()))
              i6 += getEntry(i6).getChildCount();
            ++i6;
          }
          if (i7 > 0)
            i2 = 0;
          else
            i2 = 1;
        }
        else if (getCursorIndex() != topIndex)
        {
          // Cursor strictly between top and bottom keeps the previous mode; in every other case
          // mode 0 is used.
          i2 = (lastDrawMode == 0) ? 0 : 1;
        }
      }
      lastDrawMode = i2;

      // Mode 0 draws downwards from topIndex, mode 1 upwards from focusIndex
      int i6;
      if (i2 == 0)
        i6 = 0;
      else
        i6 = viewHeight - padding - 2;

      int i7;
      if (i2 == 0)
        i7 = topIndex;
      else
        i7 = this.focusIndex;
      if (i2 == 0)
      {
        while ((i6 < viewHeight) && (i7 <= items.size() - 1))
        {
          if (getEntry(i7).getType() == 0)
          {
            paintContact(i3, i4 + i6, i7 == getCursorIndex(), getEntry(i7).getTitle(), getEntry(i7).isExpanded(), paramGraphics);
            // Children of an expanded group are skipped, as fitFrom counts them.
            if ((getEntry(i7).getChildCount() > 0) && (getEntry(i7).isExpanded()))
              i7 += getEntry(i7).getChildCount();
          }
          else if (getEntry(i7).getType() == 1)
          {
            // The label chooses the icon set in paintBuddy: the first service with text and a
            // non-99 value, else the first with text.
            String line = "mig33";
            ChatEntry contact = getEntry(i7);
            if ((contact.getStatusText() != null) && (contact.getStatusValue() != 99))
              line = "mig33";
            else if ((contact.getMsnText() != null) && (contact.getMsnValue() != 99))
              line = "MSN";
            else if ((contact.getYahooText() != null) && (contact.getYahooValue() != 99))
              line = "Yahoo!";
            else if ((contact.getAimText() != null) && (contact.getAimValue() != 99))
              line = "AIM";
            else if (contact.getStatusText() != null)
              line = "mig33";
            else if (contact.getMsnText() != null)
              line = "MSN";
            else if (contact.getYahooText() != null)
              line = "Yahoo!";
            else if (contact.getAimText() != null)
              line = "AIM";
            paintBuddy(i3, i4 + i6, i7 == getCursorIndex(), contact.getName(), contact.getPresence(), paramGraphics, line);
          }
          else
          {
            paintGroupHeader(i3, i4 + i6, i7 == getCursorIndex(), getEntry(i7).getType(), paramGraphics);
          }
          i7 += 1;
          i6 += rowHeight;
        }
        // A down arrow appears when the last row drawn ran past the view height, and an up arrow
        // whenever the top is not row 0.
        if (i6 > viewHeight)
          MessengerCanvas2.drawDownArrow(paramGraphics, i3 + viewWidth - 10, i4 + viewHeight - 7 - 1);
        if (topIndex != 0)
          MessengerCanvas2.drawUpArrow(paramGraphics, i3 + viewWidth - 6, i4 + 2);
      }
      else
      {
        // Each row is drawn ending at y, then y moves up one row.
        while ((i6 > 0) && (i7 >= 0))
        {
          if (getEntry(i7).getType() == 0)
          {
            paintContact(i3, i4 + i6 - rowHeight, i7 == getCursorIndex(), getEntry(i7).getTitle(), getEntry(i7).isExpanded(), paramGraphics);
            i6 -= rowHeight;
          }
          else if (getEntry(i7).getType() == 1)
          {
            String line = "mig33";
            ChatEntry contact = getEntry(i7);
            if ((contact.getStatusText() != null) && (contact.getStatusValue() != 99))
              line = "mig33";
            else if ((contact.getMsnText() != null) && (contact.getMsnValue() != 99))
              line = "MSN";
            else if ((contact.getYahooText() != null) && (contact.getYahooValue() != 99))
              line = "Yahoo!";
            else if ((contact.getAimText() != null) && (contact.getAimValue() != 99))
              line = "AIM";
            else if (contact.getStatusText() != null)
              line = "mig33";
            else if (contact.getMsnText() != null)
              line = "MSN";
            else if (contact.getYahooText() != null)
              line = "Yahoo!";
            else if (contact.getAimText() != null)
              line = "AIM";
            // Buddies whose getShown() is not 0 take no space in this mode.
            if (contact.getShown() == 0)
            {
              paintBuddy(i3, i4 + i6 - rowHeight, i7 == getCursorIndex(), contact.getName(), contact.getPresence(), paramGraphics, line);
              i6 -= rowHeight;
            }
            contact = null;
          }
          else
          {
            paintGroupHeader(i3, i4 + i6 - rowHeight, i7 == getCursorIndex(), getEntry(i7).getType(), paramGraphics);
            i6 -= rowHeight;
          }
          --i7;
        }
        // Reaching the top edge means rows above remain.
        if (i6 <= 0)
          MessengerCanvas2.drawUpArrow(paramGraphics, i3 + viewWidth - 10, i4 + 2);
        // A down arrow appears when rows remain below the bottom row, except when the next row is
        // not a group and the bottom row is a non-buddy with isExpanded() true whose child run
        // ends the list.
        if (this.focusIndex + 1 <= items.size() - 1)
        {
          if (getEntry(this.focusIndex + 1).getType() == 0)
          {
            MessengerCanvas2.drawDownArrow(paramGraphics, i3 + viewWidth - 10, i4 + viewHeight - 8);
          }
          else if (getEntry(this.focusIndex).getType() == 1)
          {
            MessengerCanvas2.drawDownArrow(paramGraphics, i3 + viewWidth - 10, i4 + viewHeight - 8);
          }
          else if (!(getEntry(this.focusIndex).isExpanded()))
          {
            MessengerCanvas2.drawDownArrow(paramGraphics, i3 + viewWidth - 10, i4 + viewHeight - 8);
          }
          else if (getEntry(this.focusIndex).getChildCount() + this.focusIndex != items.size() - 1)
          {
            MessengerCanvas2.drawDownArrow(paramGraphics, i3 + viewWidth - 10, i4 + viewHeight - 8);
          }
        }
      }
    }
  }

  /**
   * Draws a header row at (paramInt1, paramInt2). Type 3 is labelled as chat rooms with tile 0;
   * any other type is the mail header showing MessengerCanvas2.unusedCounter, with tile 50 when
   * the counter is above 0 and 51 otherwise. A selected row gets a bold font and a framed
   * highlight behind its text.
   */
  public void paintGroupHeader(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3, Graphics paramGraphics)
  {
    // Face 64 is proportional and size 8 is small; style 1 is bold and 0 is plain.
    paramGraphics.setFont(Font.getFont(64, paramBoolean ? 1 : 0, 8));
    int i2 = MessengerCanvas2.lineHeight(paramGraphics);
    String str = null;
    if (paramInt3 == 3)
      str = "Chat Rooms";
    else
      str = new StringBuffer().append("Mail (").append(MessengerCanvas2.unusedCounter).append(")").toString();
    str = MessengerCanvas2.truncateText(str, viewWidth - 2 * iconGap - iconSize - 4, paramGraphics);
    if (paramBoolean)
    {
      paramGraphics.setColor(242, 245, 251);
      // The highlight starts two gaps plus the icon width from the left, x + 18 with the defaults,
      // and is 3 pixels wider than the text.
      paramGraphics.fillRect(paramInt1 + 2 * iconGap + iconSize, paramInt2 + 1, paramGraphics.getFont().stringWidth(str) + 3, rowHeight - 2);
      paramGraphics.setColor(51, 85, 153);
      paramGraphics.drawRect(paramInt1 + 2 * iconGap + iconSize, paramInt2 + 1, paramGraphics.getFont().stringWidth(str) + 3, rowHeight - 2);
    }
    paramGraphics.setColor(0, 0, 0);
    // Anchor 20 is TOP|LEFT. The top is placed so the line is centered in the row, 2 pixels right
    // of the highlight edge.
    paramGraphics.drawString(str, paramInt1 + 2 * iconGap + iconSize + 2, paramInt2 + rowHeight / 2 - i2 / 2, 20);
    // A 12x12 image with scan length 12 and alpha; y is the row middle minus 6, which centers it.
    paramGraphics.drawRGB(MessengerCanvas2.getTile((paramInt3 == 3) ? 0 : (MessengerCanvas2.unusedCounter > 0) ? 50 : 51), 0, 12, paramInt1 + iconGap, paramInt2 + rowHeight / 2 - 6, 12, 12, true);
  }

  /**
   * Draws a group row with its title in blue, tile 6 when isExpanded() is true and 5 otherwise,
   * plus the same selection highlight as the headers.
   */
  public void paintContact(int paramInt1, int paramInt2, boolean paramBoolean1, String paramString, boolean paramBoolean2, Graphics paramGraphics)
  {
    paramGraphics.setFont(Font.getFont(64, paramBoolean1 ? 1 : 0, 8));
    int i2 = MessengerCanvas2.lineHeight(paramGraphics);
    // A non-null title reserves 10 pixels beyond the icon and gaps; a null title reserves 4.
    paramString = MessengerCanvas2.truncateText(paramString, viewWidth - 2 * iconGap - iconSize - ((paramString != null) ? 10 : 4), paramGraphics);
    if (paramBoolean1)
    {
      paramGraphics.setColor(242, 245, 251);
      paramGraphics.fillRect(paramInt1 + 2 * iconGap + iconSize, paramInt2 + 1, paramGraphics.getFont().stringWidth(paramString) + 3, rowHeight - 2);
      paramGraphics.setColor(51, 85, 153);
      paramGraphics.drawRect(paramInt1 + 2 * iconGap + iconSize, paramInt2 + 1, paramGraphics.getFont().stringWidth(paramString) + 3, rowHeight - 2);
    }
    paramGraphics.setColor(51, 85, 153);
    paramGraphics.drawString(paramString, paramInt1 + 2 * iconGap + iconSize + 2, paramInt2 + rowHeight / 2 - i2 / 2, 20);
    paramGraphics.drawRGB(paramBoolean2 ? MessengerCanvas2.getTile(6) : MessengerCanvas2.getTile(5), 0, 12, paramInt1 + iconGap, paramInt2 + rowHeight / 2 - 6, 12, 12, true);
  }

  /**
   * Draws a buddy row: the name truncated to leave room for the icon, an icon chosen by presence
   * (1, 4, 3 or 99) and by the service label, then the name in black. Presence values other than
   * those four draw no icon.
   */
  public void paintBuddy(int paramInt1, int paramInt2, boolean paramBoolean, String paramString1, int paramInt3, Graphics paramGraphics, String paramString2)
  {
    paramGraphics.setFont(Font.getFont(64, paramBoolean ? 1 : 0, 8));
    String str = MessengerCanvas2.truncateText(paramString1, viewWidth - iconSize - 3 * smallGap - 10, paramGraphics);
    if (paramBoolean)
    {
      paramGraphics.setColor(242, 245, 251);
      // The text area starts at x + 3 * smallGap + iconSize, x + 24 with the defaults, and the
      // icon sits at x + 8.
      paramGraphics.fillRect(paramInt1 + 3 * smallGap + iconSize, paramInt2 + 1, paramGraphics.getFont().stringWidth(str) + 3, rowHeight - 2);
      paramGraphics.setColor(51, 85, 153);
      paramGraphics.drawRect(paramInt1 + 3 * smallGap + iconSize, paramInt2 + 1, paramGraphics.getFont().stringWidth(str) + 3, rowHeight - 2);
    }
    if (paramInt3 == 1)
    {
      // Each presence has its own tile for each label; the fourth tile covers any label not
      // matched by the three equals tests.
      paramGraphics.drawRGB(paramString2.equals("mig33") ? MessengerCanvas2.getTile(10) : (paramString2.equals("MSN")) ? MessengerCanvas2.getTile(15) : (paramString2.equals("Yahoo!")) ? MessengerCanvas2.getTile(30) : MessengerCanvas2.getTile(35), 0, 12, paramInt1 + 2 * smallGap, paramInt2 + rowHeight / 2 - 6, 12, 12, true);
    }
    else if (paramInt3 == 4)
    {
      paramGraphics.drawRGB(paramString2.equals("mig33") ? MessengerCanvas2.getTile(11) : (paramString2.equals("MSN")) ? MessengerCanvas2.getTile(16) : (paramString2.equals("Yahoo!")) ? MessengerCanvas2.getTile(31) : MessengerCanvas2.getTile(36), 0, 12, paramInt1 + 2 * smallGap, paramInt2 + rowHeight / 2 - 6, 12, 12, true);
    }
    else if (paramInt3 == 3)
    {
      paramGraphics.drawRGB(paramString2.equals("mig33") ? MessengerCanvas2.getTile(12) : (paramString2.equals("MSN")) ? MessengerCanvas2.getTile(17) : (paramString2.equals("Yahoo!")) ? MessengerCanvas2.getTile(32) : MessengerCanvas2.getTile(37), 0, 12, paramInt1 + 2 * smallGap, paramInt2 + rowHeight / 2 - 6, 12, 12, true);
    }
    else if (paramInt3 == 99)
    {
      paramGraphics.drawRGB(paramString2.equals("mig33") ? MessengerCanvas2.getTile(14) : (paramString2.equals("MSN")) ? MessengerCanvas2.getTile(19) : (paramString2.equals("Yahoo!")) ? MessengerCanvas2.getTile(34) : MessengerCanvas2.getTile(39), 0, 12, paramInt1 + 2 * smallGap, paramInt2 + rowHeight / 2 - 6, 12, 12, true);
    }
     paramGraphics.setColor(0, 0, 0);
    paramGraphics.drawString(str, paramInt1 + 3 * smallGap + iconSize + 2, paramInt2 + rowHeight / 2 - MessengerCanvas2.lineHeight(paramGraphics) / 2, 20);
  }

  /**
   * Repeats the static initializer, restoring layout constants and scroll state after
   * staticSuperCleaningRoutine; rowHeight and items are set only by the constructor, so a new
   * instance is still needed.
   */
  public static void staticClinitSuperClone()
  {
      MultiME.classLoaded("ed");
    padding = 2;
    iconGap = 3;
    sectionGap = 10;
    viewHeight = MessengerCanvas2.contentHeight - 2 * padding;
    viewWidth = MessengerCanvas2.screenWidth - 2 * padding;
    smallGap = 4;
    topIndex = 0;
    lastDrawMode = 0;
    iconSize = 12;
    needsRedraw = false;
  }

  /**
   * Zeroes every static field and drops the list. Until the list is rebuilt, any method that
   * synchronizes on the null items throws NullPointerException.
   */
  public static void staticSuperCleaningRoutine()
  {
    rowHeight = 0;
    padding = 0;
    iconGap = 0;
    sectionGap = 0;
    viewHeight = 0;
    viewWidth = 0;
    smallGap = 0;
    topIndex = 0;
    lastDrawMode = 0;
    iconSize = 0;
    needsRedraw = false;
    items = null;
    cursorIndex = 0;
  }
}
