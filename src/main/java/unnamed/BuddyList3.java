/*
 * Keeps the buddy list as one flat Vector of ContactEntry rows, scrolls it, edits it and paints it
 * in a fixed-height panel. Groups are type 0, contacts are type 1 and sit right after their group,
 * and type 3 and other types are special rows. Three indices describe the view: topIndex is the
 * first row painted, focusIndex is the last row that fits (recomputed by computeWindow), and
 * cursorIndex is the selected row. Navigation moves these through skipForward and skipBackward,
 * which pass over contacts whose flag is 1, while windowing and painting jump the children of
 * groups whose isExpanded is true. Edits go through removeItem and insertItem, which keep rows
 * sorted and shift top and cursor so the view stays put; updateStatus, renameContact and
 * rebuildGroup are built on that remove-then-insert pair, and most methods run under a lock on the
 * shared items Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class BuddyList3 {

    static {
        // Reports the class load to MultiME with this tag; staticClinitSuperClone repeats the same
        // call.
        MultiME.classLoaded("fi");
    }

    /**
     * The canvas this list draws for; it supplies selectedGroup and receives scrollChat calls.
     */
    private MainCanvas2 screen;
    /**
     * Row height in pixels shared by every row; set in the constructor from the canvas line height
     * plus 6, never below iconSize + 1.
     */
    public static int itemHeight;
    /**
     * Gap between the panel edge and the rows; it is subtracted twice from each panel dimension.
     */
    public static int marginX = 2;
    public static int padding = 3;
    public static int listMargin = 10;
    /**
     * Both visible sizes are read from MainCanvas2 when the class initialises, so panelHeight and
     * screenWidth must already be set; staticClinitSuperClone recomputes them. Example:
     * panelHeight 120 with marginX 2 gives visibleHeight 116.
     */
    public static int visibleHeight = MainCanvas2.panelHeight - 2 * marginX;
    public static int visibleWidth = MainCanvas2.screenWidth - 2 * marginX;
    /**
     * Horizontal step used to place contact icons and names in drawContactRow.
     */
    public static int iconSpacing = 4;

    /**
     * Index of the last row that fits in the panel, written by computeWindow, pageDown and
     * scrollToEnd; unlike topIndex and cursorIndex it belongs to each instance.
     */
    public int focusIndex = 0;
    /**
     * Index of the first painted row; static, so all instances share one view.
     */
    public static int topIndex = 0;
    /**
     * drawMode from the previous paint, reused when the cursor sits between the top and bottom
     * rows so the layout does not jump.
     */
    private static int lastDrawMode = 0;
    /**
     * Icon width used in layout arithmetic; the icons themselves are always drawn 12x12 by
     * drawRGB.
     */
    private static int iconSize = 12;
    /**
     * When true, the next paint lays rows out from the top; paint clears it.
     */
    private static boolean dirty = false;
    /**
     * Flat list of rows and the lock object for the list methods; static, so all instances share
     * one list.
     */
    private static Vector items;
    /**
     * Index of the selected row.
     */
    private static int cursorIndex;

    /**
     * Replaces the shared list, resets the cursor and seeds the list with a default first entry,
     * plus a Mail entry when mailUrl is set. Example: lineHeight 5 gives itemHeight 11, which is
     * raised to 13.
     */
    public BuddyList3(MainCanvas2 mc) {
        screen = mc;
        items = new Vector();
        cursorIndex = 0;

        itemHeight = screen.lineHeight + 6;
        if (itemHeight < iconSize + 1) {
            itemHeight = iconSize + 1;
        }
        // getGroupItems starts after index 0, where this default entry is placed.
        ContactEntry contact = new ContactEntry();
        items.addElement(contact);
        if (MainCanvas2.mailUrl != null) {
            contact = new ContactEntry("Mail");
            items.addElement(contact);
        }
    }

    public void setDirty(boolean b) {
        dirty = b;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Puts the cursor and focus on the last visible row and sets topIndex so the rows above it
     * fill the panel. If the last row is a hidden contact (flag 1), the do-while steps back to the
     * nearest non-contact, which is its group.
     */
    public void scrollToEnd() {
        synchronized (items) {
            int pixelCount = 0;
            int elementIndex = items.size() - 1;
            if (this.getItem(elementIndex).getType() == 1 && this.getItem(elementIndex).getFlag() == 1) {
                do {
                    elementIndex--;
                } while (!(this.getItem(elementIndex).getType() != 1));
            }
            focusIndex = elementIndex;
            cursorIndex = elementIndex;
            // Walks upward one itemHeight per row, and a run of hidden contacts collapses onto its
            // group as a single row. Example: visibleHeight 100 and itemHeight 20 run the loop six
            // times (100 down to -20), so topIndex ends five rows above the focus.
            pixelCount = visibleHeight;
            while (pixelCount >= 0 && elementIndex >= 0) {
                if (this.getItem(elementIndex).getType() == 1 && this.getItem(elementIndex).getFlag() == 1) {
                    do {
                        elementIndex--;
                    } while (!(this.getItem(elementIndex).getType() != 1));
                }
                pixelCount -= itemHeight;
                elementIndex--;
            }
            // The loop leaves elementIndex one above the first counted row.
            topIndex = elementIndex + 1;
        }
    }

    /**
     * The first press moves the cursor to the bottom row; when the cursor is already there, that
     * row becomes the new top and the next screenful is measured.
     */
    public void pageDown() {
        synchronized (this.items) {
            int totalPixels = 0;
            int currentIndex;
            if (this.getCursor() != this.focusIndex) {
                this.cursorIndex = this.focusIndex;
            } else {
                this.topIndex = this.focusIndex;
                currentIndex = focusIndex;
                // Each step is one row, and an expanded group jumps its getChildCount children as
                // paint does. Example: with visibleHeight 100 and itemHeight 20, five steps bring
                // totalPixels to 100, and the fifth row counted becomes focus and cursor.
                while (totalPixels < visibleHeight && currentIndex <= items.size() - 1) {
                    if (this.getItem(currentIndex).getType() == 0 && this.getItem(currentIndex).isExpanded()) {
                        currentIndex += this.getItem(currentIndex).getChildCount();
                    }
                    currentIndex++;
                    totalPixels += itemHeight;
                }
                // Less than a screen of rows is left, so the end of the list is aligned to the
                // bottom instead.
                if (totalPixels < visibleHeight) {
                    scrollToEnd();
                    return;
                } else {
                    focusIndex = currentIndex - 1;
                    cursorIndex = currentIndex - 1;
                }

            }
        }
    }

    /**
     * Moves top and cursor to row 0; computeWindow then recomputes focusIndex for that page.
     */
    public void scrollToTop() {
        synchronized (items) {
            topIndex = 0;
            cursorIndex = 0;
            computeWindow(topIndex);
        }
    }

    /**
     * The first press moves the cursor to the top row; when the cursor is already there, the view
     * moves back by one screen.
     */
    public void pageUp() {
        synchronized (this.items) {
            int pixelCount;
            int currentIndex;
            if (this.getCursor() != this.topIndex) {
                this.cursorIndex = this.topIndex;
            } else {
                this.focusIndex = this.topIndex;
                pixelCount = visibleHeight;
                currentIndex = topIndex;
                // Hidden contacts (type 1, flag 1) cost no height on the way back. If the walk
                // passes index 0 with height still unspent, less than a screen lies above and the
                // list snaps to the top; otherwise the row after the stopping point becomes top
                // and cursor.
                while (pixelCount >= 0 && currentIndex >= 0) {
                    if (this.getItem(currentIndex).getType() == 1) {
                        if (this.getItem(currentIndex).getFlag() != 1) {
                            pixelCount -= itemHeight;
                        }
                    } else {
                        pixelCount -= itemHeight;
                    }
                    currentIndex--;
                }
                if (pixelCount >= 0) {
                    scrollToTop();
                } else {
                    this.topIndex = currentIndex + 1;
                    this.cursorIndex = currentIndex + 1;
                }
            }
        }
    }

    /**
     * Moves the cursor one visible row down. When the cursor is at or past the bottom row, the
     * window first scrolls by one visible row, and if no visible row follows the bottom row the
     * selection wraps to the top.
     */
    public void selectNext() {
        synchronized (items) {
            if (this.getCursor() >= focusIndex) {
                int limit = skipForward(focusIndex);
                // skipForward returns its argument unchanged when nothing visible follows, which
                // is how the end of the list is detected.
                if (limit == focusIndex) {
                    scrollToTop();
                    return;
                }
                topIndex = skipForward(topIndex);
            }
            this.cursorIndex = skipForward(this.getCursor());

            // Recomputes focusIndex for the new top so the next move knows where the bottom row
            // is.
            computeWindow(topIndex);
        }
    }

    /**
     * Moves the cursor one visible row up and scrolls the window when the cursor is the top row;
     * at index 0 it wraps to the end through scrollToEnd. The cursor > 0 guard also keeps
     * skipBackward from reading index -1.
     */
    public void selectPrevious() {
        synchronized (items) {
            if (this.getCursor() > 0) {
                if (this.getCursor() == topIndex) {
                    topIndex = skipBackward(topIndex);
                    cursorIndex = topIndex;
                    // Forces the next paint to lay rows out from the new top.
                    setDirty(true);
                } else {
                    this.cursorIndex = skipBackward(this.getCursor());
                }
                computeWindow(topIndex);
            } else {
                scrollToEnd();
            }
        }
    }

    /**
     * Returns the index of the visible row above currentIndex, stepping back over contacts with
     * flag 1. An index past the end only steps back by one, which removeItem and clampIndex rely
     * on after a removal. Example: for [group 0, hidden contact 1, hidden contact 2, group 3],
     * skipBackward(3) steps over rows 2 and 1 and returns 0. A type 3 row whose predecessor is not
     * a contact returns its own index. Callers must pass at least 1, because item currentIndex - 1
     * is read.
     */
    public int skipBackward(int currentIndex) {
        synchronized (items) {
            if (currentIndex > items.size() - 1) {
                currentIndex--;
                return currentIndex;
            }
            if (this.getItem(currentIndex - 1).getType() == 1) {
                while (this.getItem(currentIndex - 1).getType() == 1) {
                    if (this.getItem(currentIndex - 1).getFlag() == 1) {
                        currentIndex--;
                    } else {
                        return currentIndex - 1;
                    }
                }

            } else if (this.getItem(currentIndex).getType() == 3) {
                return currentIndex;
            }
            return currentIndex - 1;
        }
    }

    /**
     * Returns the index of the next visible row after currentIndex, stepping over contacts with
     * flag 1. It returns currentIndex itself when that is the last row or only hidden contacts
     * follow it. Example: [group 0, hidden contact 1, group 2] gives skipForward(0) = 2, and
     * [group 0, hidden contact 1] gives 0.
     */
    public int skipForward(int currentIndex) {
        // Holds the starting index for the case where only hidden rows remain.
        int limit = currentIndex;
        synchronized (items) {
            if (currentIndex + 1 <= items.size() - 1) {
                if (this.getItem(currentIndex + 1).getType() == 1) {
                    while (currentIndex + 1 <= items.size() - 1) {
                        if (this.getItem(currentIndex + 1).getType() == 1) {
                            if (this.getItem(currentIndex + 1).getFlag() == 1) {
                                currentIndex++;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (currentIndex + 1 > items.size() - 1) {
                    return limit;
                }
                return currentIndex + 1;
            } else {
                return currentIndex;
            }
        }
    }

    /**
     * An index past the end is pulled back by one row and any other index is returned unchanged,
     * so this only covers a list that shrank by one.
     */
    public int clampIndex(int currentIndex) {
        synchronized (items) {
            if (currentIndex > items.size() - 1) {
                return skipBackward(currentIndex);
            }
            return currentIndex;
        }
    }

    /**
     * Removes the row that indexOfItem matches to item and keeps topIndex and cursorIndex on the
     * same rows. Returns false and changes nothing when the row is not found.
     */
    public boolean removeItem(ContactEntry item) {
        synchronized (items) {
            int target = this.indexOfItem(item);
            if (target != -1) {


                // Removing a contact updates its owning group through setFlag(1, 1), the
                // counterpart of insertItem's setFlag(0, 1); the group is located by an entry
                // built with the contact's getContactId.
                if (item.getType() == 1) {
                    this.getItem(this.indexOfItem(new ContactEntry("", item.getContactId(), false, 0))).setFlag(1, 1);
                }


                items.removeElementAt(target);
                // Rows above the top move up by one, so topIndex follows them; when the top row
                // was also the last row, topIndex would now point past the end and steps back
                // instead.
                if (target < topIndex || (target == topIndex && target == items.size())) {
                    topIndex = skipBackward(topIndex);
                }
                if (target < this.getCursor() || (target == topIndex && target == items.size())) {
                    this.cursorIndex = skipBackward(this.getCursor());
                }
                // clampIndex pulls the cursor back if it now points past the end, and
                // computeWindow then refreshes focusIndex.
                this.cursorIndex = clampIndex(this.getCursor());
                computeWindow(topIndex);
                return true;
            }
            return false;
        }
    }

    /**
     * Inserts item at its sorted place. A group goes before the first group whose lower-cased
     * label is not smaller, skipping every non-group row. A contact goes under the group with the
     * matching getContactId, with online contacts (status other than 99) first and offline ones
     * after, each part sorted by lower-cased name. A contact with no matching group is appended at
     * the end, and rows of other types go to index 0. With reset true the view jumps to the new
     * row; otherwise top and cursor shift so the same rows stay in view.
     */
    public void insertItem(ContactEntry item, boolean reset, boolean expanded) {
        synchronized (items) {
            int i = 0;

            if (item.getType() == 0) {
                while (i < items.size() && (this.getItem(i).getType() != 0 || this.getItem(i).getLabel().toLowerCase().compareTo(item.getLabel().toLowerCase()) < 0)) {
                    i++;
                }
            } else if (item.getType() == 1) {
                while (i < items.size()) {
                    if (this.getItem(i).getType() == 0 && this.getItem(i).getContactId() == item.getContactId()) {
                        // Updates the group's flag for its new child, and clears the group's
                        // expanded state when the caller passes expanded false.
                        this.getItem(i).setFlag(0, 1);
                        if (expanded == false) {
                            this.getItem(i).setExpanded(false);
                        }
                        // When getChildCount is exactly one, the new contact goes straight after
                        // the group with no sorting.
                        int offset = (i + this.getItem(i).getChildCount());
                        if (offset == i + 1) {
                            i++;
                            break;
                        } else {
                            i++;
                            // Marks the existing children with flag 0 so navigation no longer
                            // skips them.
                            if (expanded == false) {
                                setGroupTag(0, i);
                            }

                            // Online contact: step past online siblings whose names sort before
                            // it. If the first sibling not before it has the same getGroupId, the
                            // contact is already listed, and that old row is removed so the new
                            // one replaces it.
                            if (item.getStatus() != 99) {
                                while (i <= items.size() - 1 && this.getItem(i).getType() == 1 && this.getItem(i).getStatus() != 99) {
                                    if (this.getItem(i).getName().toLowerCase().compareTo(item.getName().toLowerCase()) < 0) {
                                        i++;
                                    } else {
                                        if (this.getItem(i).getGroupId() == item.getGroupId()) {
                                            items.removeElementAt(i);
                                            this.getItem(this.indexOfItem(new ContactEntry("", item.getContactId(), false, 0))).setFlag(1, 1);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // Offline contact: skip all online siblings, then sort among the
                                // offline ones in the same way.
                                while (i <= items.size() - 1 && this.getItem(i).getType() == 1 && this.getItem(i).getStatus() != 99) {
                                    i++;
                                }
                                while (i <= items.size() - 1 && this.getItem(i).getType() == 1) {
                                    if (this.getItem(i).getName().toLowerCase().compareTo(item.getName().toLowerCase()) < 0) {
                                        i++;
                                    } else {
                                        if (this.getItem(i).getGroupId() == item.getGroupId()) {
                                            items.removeElementAt(i);
                                            this.getItem(this.indexOfItem(new ContactEntry("", item.getContactId(), false, 0))).setFlag(1, 1);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    } else {
                        i++;
                    }
                }
            }
            // i is now the sorted slot for the new row.
            items.insertElementAt(item, i);

            // Without reset, a row inserted at or above the top or the cursor pushes them down by
            // one, so each steps forward to stay on the same row.
            if (reset != true) {
                if (i <= topIndex) {
                    topIndex = skipForward(topIndex);
                }
                if (i <= this.getCursor()) {
                    this.cursorIndex = skipForward(this.getCursor());
                }
                computeWindow(topIndex);
                // If the cursor has fallen below the new bottom row, scroll one more row so it
                // stays visible.
                if (this.focusIndex < this.getCursor()) {
                    topIndex = skipForward(topIndex);
                    computeWindow(topIndex);
                }
            } else {
                // With reset, the new row becomes both the top row and the cursor.
                topIndex = i;
                cursorIndex = i;
                computeWindow(topIndex);
                setDirty(true);
            }
        }
    }

    /**
     * Scrolls so that index is the top row and selected, and forces a top-aligned repaint.
     */
    public void selectIndex(int index) {
        synchronized (items) {
            topIndex = index;
            cursorIndex = index;
            computeWindow(topIndex);
            setDirty(true);
        }
    }

    /**
     * Sets focusIndex to the last row that fits when rows are laid out from topIndex1, one
     * itemHeight each, jumping the children of expanded groups that have any. Returns true and
     * sets dirty when the list ends with space still free, and false when the panel fills.
     * Example: with visibleHeight 100 and itemHeight 20, ten plain rows from 0 give focusIndex 4
     * and false; three rows give focusIndex 2 and true.
     */
    public boolean computeWindow(int topIndex1) {
        synchronized (items) {
            int posCount = topIndex1;
            int drawnWindow = visibleHeight;
            while (drawnWindow > 0 && posCount <= items.size() - 1) {
                if (this.getItem(posCount).getType() == 0 && this.getItem(posCount).getChildCount() > 0 && this.getItem(posCount).isExpanded()) {
                    // A group whose children run to the end of the list is the last visible row,
                    // so counting stops on it.
                    if (posCount + this.getItem(posCount).getChildCount() == items.size() - 1) {
                        posCount++;
                        drawnWindow -= itemHeight;
                        break;
                    } else {
                        // Children are jumped only if another row fits; when the group is the last
                        // row that fits, focusIndex stays on the group rather than on its final
                        // child.
                        if (drawnWindow - itemHeight > 0) {
                            posCount += this.getItem(posCount).getChildCount();
                        }
                    }
                }
                posCount++;
                drawnWindow -= itemHeight;
            }
            focusIndex = posCount - 1;
            if (drawnWindow > 0) {
                setDirty(true);
                return true;
            }
            return false;
        }
    }

    /**
     * Renames screen.selectedGroup by writing field 55 and then re-sorts it. Its children are
     * saved and removed, the group is removed and reinserted at its new place, and the children
     * are inserted back under it. Children must go before the group, because indexOfItem finds a
     * contact only by scanning the rows after its group.
     */
    public void renameContact(String newNick) {
        synchronized (items) {
            this.screen.selectedGroup.setField(55, newNick);
            int index = this.indexOfItem(this.screen.selectedGroup);
            Vector v = new Vector();
            if (this.screen.selectedGroup.getChildCount() > 0) {
                for (int i = index + 1; i <= index + screen.selectedGroup.getChildCount(); i++) {
                    v.addElement(this.getItem(i));
                }
                // Removes from the last child back to the first, so the indices of the children
                // still to be removed do not shift.
                for (int i = index + screen.selectedGroup.getChildCount(); i > index; i--) {
                    this.removeItem(this.getItem(i));
                }
            }

            this.removeItem(this.screen.selectedGroup);
            this.insertItem(this.screen.selectedGroup, true, this.screen.selectedGroup.isExpanded());
            for (int i = 0; i < v.size(); i++) {
                this.insertItem((ContactEntry) v.elementAt(i), true, this.screen.selectedGroup.isExpanded());
            }
            // Selects the group at its new position and makes it the top row.
            this.selectIndex(this.indexOfItem(this.screen.selectedGroup));
        }
    }

    /**
     * Applies new per-protocol statuses to the first contact whose getGroupId equals group,
     * storing them as strings in fields 58, 60, 76 and 78. Passing -1 for a protocol leaves its
     * field unchanged, and when no contact matches the method returns without changes.
     */
    public void updateStatus(int group, int mig33Status, int msnStatus, int yahooStatus, int aimStatus) {
        synchronized (items) {
            ContactEntry user = null;
            boolean found = false;
            int i;
            for (i = 0; i < items.size(); i++) {
                if (this.getItem(i).getType() == 1 && this.getItem(i).getGroupId() == group) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                return;
            }
            boolean selected = false;
            user = this.getItem(i);
            if (mig33Status != -1) {
                user.setField(58, "" + mig33Status);
            }

            if (msnStatus != -1) {
                user.setField(60, "" + msnStatus);
            }

            if (yahooStatus != -1) {
                user.setField(76, "" + yahooStatus);
            }

            if (aimStatus != -1) {
                user.setField(78, "" + aimStatus);
            }
            // Picks the displayed status: the first of mig33, MSN, Yahoo and AIM that has a name
            // and a status other than 99. If none is online, it takes the status of the first
            // protocol with a name, and 99 if the contact has no names. Example: no mig33 name,
            // MSN status 1 and Yahoo status 4 give 1.
            int highest = 99;
            if (user.getMig33Name() != null && user.getMig33Status() != 99) {
                highest = user.getMig33Status();
            } else if (user.getMsnName() != null && user.getMsnStatus() != 99) {
                highest = user.getMsnStatus();
            } else if (user.getYahooName() != null && user.getYahooStatus() != 99) {
                highest = user.getYahooStatus();
            } else if (user.getAimName() != null && user.getAimStatus() != 99) {
                highest = user.getAimStatus();
            } else if (user.getMig33Name() != null) {
                highest = user.getMig33Status();
            } else if (user.getMsnName() != null) {
                highest = user.getMsnStatus();
            } else if (user.getYahooName() != null) {
                highest = user.getYahooStatus();
            } else if (user.getAimName() != null) {
                highest = user.getAimStatus();
            }

            // The chosen status is passed to the canvas and stored in field 69.
            screen.scrollChat(group, highest);
            user.setField(69, "" + highest);
            // A contact under the cursor is reinserted with reset true so the view follows it.
            if (i == this.getCursor()) {
                selected = true;
            }

            // The contact stays listed and is re-sorted for its new status if it has an address or
            // a mig33 name, is online, has no MSN, Yahoo or AIM name, or showOfflineContacts is
            // on; otherwise it is only removed. The expanded argument comes from its flag.
            if (user.getAddress() != null || user.getMig33Name() != null || highest != 99 || (user.getMsnName() == null && user.getYahooName() == null && user.getAimName() == null) || MainCanvas2.showOfflineContacts == true) {
                this.removeItem(this.getItem(i));
                this.insertItem(user, selected, (user.getFlag() == 1));
            } else {
                this.removeItem(this.getItem(i));
            }
        }

    }

    /**
     * Empties the list and re-adds the default first entry, plus the Mail entry when mailUrl is
     * set, as the constructor does; topIndex and cursorIndex are not changed here.
     */
    public void reset() {
        synchronized (items) {
            items.removeAllElements();
            ContactEntry contact = new ContactEntry();
            items.addElement(contact);
            if (MainCanvas2.mailUrl != null) {
                contact = new ContactEntry("Mail");
                items.addElement(contact);
            }

        }
    }

    /**
     * Writes flag into field 70 of the row at currentIndex and of each contact directly after it,
     * stopping at the first non-contact or at the end. The first row is written even if it is not
     * a contact, so currentIndex must be a valid index.
     */
    public void setGroupTag(int flag, int currentIndex) {
        synchronized (items) {
            do {
                this.getItem(currentIndex).setField(70, "" + flag);
                currentIndex++;
            } while (currentIndex <= items.size() - 1 && this.getItem(currentIndex).getType() == 1);
        }
    }

    /**
     * Sets one protocol to status "99" for every contact that has a name on it: filterStatus 1
     * uses the MSN name and field 60, 2 the Yahoo name and field 76, and 3 the AIM name and field
     * 78. Each such contact is then either re-sorted with a recomputed field 69 or removed. Any
     * other filterStatus changes no rows and only resets the view to the top.
     */
    public void rebuildGroup(int filterStatus, boolean mru) {
        synchronized (items) {
            Vector backup = new Vector();

            // Matches are collected first so the removals and insertions below do not disturb this
            // scan.
            for (int i = 0; i < items.size(); i++) {
                if (this.getItem(i).getType() == 1) {
                    if (filterStatus == 1 && this.getItem(i).getMsnName() != null) {
                        backup.addElement(this.getItem(i));
                    } else if (filterStatus == 2 && this.getItem(i).getYahooName() != null) {
                        backup.addElement(this.getItem(i));
                    } else if (filterStatus == 3 && this.getItem(i).getAimName() != null) {
                        backup.addElement(this.getItem(i));
                    }
                }
            }

            // notFound is true when the contact has neither of the other two MSN, Yahoo or AIM
            // names.
            boolean notFound = false;
            int field = 0;
            for (int i = 0; i < backup.size(); i++) {
                ContactEntry item = (ContactEntry) backup.elementAt(i);
                if (filterStatus == 1) {
                    field = 60;
                    if (item.getAimName() == null && item.getYahooName() == null) {
                        notFound = true;
                    } else {
                        notFound = false;
                    }
                } else if (filterStatus == 2) {
                    field = 76;
                    if (item.getAimName() == null && item.getMsnName() == null) {
                        notFound = true;
                    } else {
                        notFound = false;
                    }
                } else if (filterStatus == 3) {
                    field = 78;
                    if (item.getYahooName() == null && item.getMsnName() == null) {
                        notFound = true;
                    } else {
                        notFound = false;
                    }
                }
                item.setField(field, "99");

                // The contact is kept if it has a mig33 name or an address, or still has another
                // of those protocols.
                if (item.getMig33Name() != null || item.getAddress() != null || notFound == false) {
                    this.removeItem(item);
                    // Rebuilds field 69 starting from 99: the mig33 status is written first, and
                    // each later protocol is tried in turn only while getStatus() still reports
                    // 99.
                    item.setField(69, "99");
                    if (item.getMig33Name() != null) {
                        item.setField(69, "" + item.getMig33Status());
                    }
                    if (item.getMsnName() != null && item.getStatus() == 99) {
                        item.setField(69, "" + item.getMsnStatus());
                    }
                    if (item.getYahooName() != null && item.getStatus() == 99) {
                        item.setField(69, "" + item.getYahooStatus());
                    }
                    if (item.getAimName() != null && item.getStatus() == 99) {
                        item.setField(69, "" + item.getAimStatus());
                    }

                    insertItem(item, false, (item.getFlag() == 1));
                } else {
                    this.removeItem(item);
                }
            }

            // Resets the view to the top after all the changes.
            cursorIndex = 0;
            topIndex = 0;
            computeWindow(0);
        }
    }

    /**
     * Returns the index of the first contact whose getGroupId equals group, or -1 if there is
     * none.
     */
    public int findContactIndex(int group) {
        synchronized (items) {
            int z = -1;
            for (int i = 0; i < items.size(); i++) {
                if (this.getItem(i).getType() == 1 && this.getItem(i).getGroupId() == group) {
                    z = i;
                    break;
                }
            }
            return z;
        }
    }

    /**
     * Returns the index of the first group row whose getContactId matches, or -1 if there is none.
     */
    public int findGroupIndex(int contactId) {
        synchronized (items) {
            int z = -1;
            for (int i = 0; i < items.size(); i++) {
                if (this.getItem(i).getType() == 0 && this.getItem(i).getContactId() == contactId) {
                    z = i;
                    break;
                }
            }
            return z;
        }
    }

    /**
     * Finds a group by getContactId. A contact is found by first locating the group with its
     * getContactId, then scanning that group's run of consecutive contacts for the same
     * getGroupId. A contact is never matched outside its group's run, rows of other types are
     * never found, and the result is -1 when nothing matches.
     */
    public int indexOfItem(ContactEntry item) {
        synchronized (items) {
            int target = -1;
            for (int i = 0; i < items.size(); i++) {
                if (this.getItem(i).getType() == 0) {
                    if (item.getType() == 1) {
                        if (this.getItem(i).getContactId() == item.getContactId()) {
                            i++;
                            while (i < items.size() && this.getItem(i).getType() == 1) {
                                if (this.getItem(i).getGroupId() == item.getGroupId()) {
                                    target = i;
                                    return target;
                                }
                                i++;
                            }
                        }
                    } else if (item.getType() == 0 && this.getItem(i).getContactId() == item.getContactId()) {
                        target = i;
                        return target;
                    }
                }
            }
            return target;
        }
    }

    public int getCursor() {
        return cursorIndex;
    }

    /**
     * Collects every group row from index 1 on, skipping index 0 where the constructor and reset
     * place the default entry.
     */
    public Vector getGroupItems() {
        synchronized (items) {
            Vector v = new Vector();
            for (int i = 1; i < items.size(); i++) {
                if (this.getItem(i).getType() == 0) {
                    v.addElement(this.getItem(i));
                }
            }
            return v;
        }
    }


    /**
     * Takes no lock and does no bounds check; Vector.elementAt throws
     * ArrayIndexOutOfBoundsException for a bad index, so callers must range-check.
     */
    public ContactEntry getItem(int index) {
        return (ContactEntry) items.elementAt(index);
    }

    /**
     * Sets expanded on the row at cursorIndex but writes the child tags from selectedIndex + 1, so
     * selectedIndex must be the cursor's group. Expanding writes flag 1 to the children, which
     * navigation skips, and collapsing writes 0.
     */
    public void setItemExpanded(boolean expanded, int selectedIndex) {
        synchronized (items) {
            this.getItem(cursorIndex).setExpanded(expanded);
            int resetInt = 0;
            if (expanded) {
                resetInt = 1;
            }
            this.setGroupTag(resetInt, selectedIndex + 1);
            computeWindow(topIndex);
        }

    }

    /**
     * Draws the visible rows in one of two layouts: drawMode 0 lays rows down from topIndex, and
     * drawMode 1 lays them up from focusIndex so the bottom row sits against the panel's bottom
     * edge.
     */
    public void paint(Graphics g) {
        synchronized (items) {
            int drawMode = 0;
            int x = marginX;
            int y = MainCanvas2.barY + marginX + 2;

            // Icon 52 is drawn at the panel centre first, underneath the rows.
            g.drawRGB(MainCanvas2.getIcon(52), 0, 12, x + visibleWidth / 2, y + visibleHeight / 2, 12, 12, true);
            // A pending dirty flag forces mode 0 and is consumed here.
            if (dirty) {
                dirty = false;
            } else if (topIndex != focusIndex) {
                // With the cursor on the bottom row, the rows from top to focus are counted again.
                // If they leave space the list is drawn from the top; otherwise it is anchored at
                // the bottom so the cursor row is fully shown. Example: visibleHeight 100,
                // itemHeight 20 and five rows leave 0, which gives mode 1.
                if (this.getCursor() == focusIndex) {
                    int forward = topIndex;
                    int remaining = visibleHeight;
                    while (remaining > 0 && forward <= focusIndex) {
                        if (this.getItem(forward).getType() == 0 && this.getItem(forward).getChildCount() > 0 && this.getItem(forward).isExpanded()) {
                            forward += this.getItem(forward).getChildCount();
                        }
                        forward++;
                        remaining -= itemHeight;
                    }
                    if (remaining > 0) {
                        drawMode = 0;
                    } else {
                        drawMode = 1;
                    }
                } else if (this.getCursor() == topIndex) {
                    drawMode = 0;
                } else {
                    // With the cursor between the top and bottom rows, the previous mode is kept.
                    drawMode = lastDrawMode == 0 ? 0 : 1;
                }
            }
            lastDrawMode = drawMode;

            // Mode 1 starts its offset near the bottom edge and draws each row one itemHeight
            // above the offset.
            int offset = drawMode == 0 ? 0 : visibleHeight - marginX - 2;
            int index = drawMode == 0 ? topIndex : focusIndex;
            if (drawMode == 0) {
                while (offset < visibleHeight && index <= items.size() - 1) {
                    // The children of an expanded group are jumped, matching computeWindow.
                    if (this.getItem(index).getType() == 0) {
                        boolean selected = (index == this.getCursor());
                        drawGroupRow(x, y + offset, selected, this.getItem(index).getLabel(), this.getItem(index).isExpanded(), g);
                        if (this.getItem(index).getChildCount() > 0 && this.getItem(index).isExpanded()) {
                            index += this.getItem(index).getChildCount();
                        }
                    } else if (this.getItem(index).getType() == 1) {
                        boolean selected = (index == this.getCursor());
                        ContactEntry item = this.getItem(index);
                        // The protocol for the icon is the first of mig33, MSN, Yahoo and AIM with
                        // a name and a status other than 99. Otherwise it is the first named of
                        // MSN, Yahoo and AIM when there is no mig33 name, and mig33 in every other
                        // case.
                        String protocol = "mig33";
                        if (item.getMig33Name() != null && item.getMig33Status() != 99) {
                            protocol = "mig33";
                        } else if (item.getMsnName() != null && item.getMsnStatus() != 99) {
                            protocol = "MSN";
                        } else if (item.getYahooName() != null && item.getYahooStatus() != 99) {
                            protocol = "Yahoo!";
                        } else if (item.getAimName() != null && item.getAimStatus() != 99) {
                            protocol = "AIM";
                        } else if (item.getMig33Name() == null) {
                            if (item.getMsnName() != null) {
                                protocol = "MSN";
                            } else if (item.getYahooName() != null) {
                                protocol = "Yahoo!";
                            } else if (item.getAimName() != null) {
                                protocol = "AIM";
                            }
                        }
                        drawContactRow(x, y + offset, selected, item.getName(), item.getStatus(), g, protocol);
                    } else {
                        boolean selected = (index == this.getCursor());
                        drawSpecialRow(x, y + offset, selected, this.getItem(index).getType(), g);
                    }
                    index++;
                    offset += itemHeight;
                }
                // An offset past visibleHeight means the last row was cut off, so a down arrow
                // marks more rows below; an up arrow appears whenever the top row is not the
                // first.
                if (offset > visibleHeight) {
                    MainCanvas2.drawArrowBottomLeft(g, x + visibleWidth - 10, y + visibleHeight - 8);
                }
                if (topIndex != 0) {
                    MainCanvas2.drawArrowTopLeft(g, x + visibleWidth - 6, y + 2);
                }
            } else {
                // Walking up from the focus row, contacts with a flag other than 0 take no space
                // and are not drawn.
                while (offset > 0 && index >= 0) {
                    if (this.getItem(index).getType() == 0) {
                        boolean selected = (index == this.getCursor());
                        drawGroupRow(x, y + offset - itemHeight, selected, this.getItem(index).getLabel(), this.getItem(index).isExpanded(), g);
                        offset -= itemHeight;
                    } else if (this.getItem(index).getType() == 1) {
                        boolean selected = (index == this.getCursor());
                        ContactEntry item = this.getItem(index);
                        String protocol = "mig33";
                        if (item.getMig33Name() != null && item.getMig33Status() != 99) {
                            protocol = "mig33";
                        } else if (item.getMsnName() != null && item.getMsnStatus() != 99) {
                            protocol = "MSN";
                        } else if (item.getYahooName() != null && item.getYahooStatus() != 99) {
                            protocol = "Yahoo!";
                        } else if (item.getAimName() != null && item.getAimStatus() != 99) {
                            protocol = "AIM";
                        } else if (item.getMig33Name() == null) {
                            if (item.getMsnName() != null) {
                                protocol = "MSN";
                            } else if (item.getYahooName() != null) {
                                protocol = "Yahoo!";
                            } else if (item.getAimName() != null) {
                                protocol = "AIM";
                            }
                        }
                        if (item.getFlag() == 0) {
                            drawContactRow(x, y + offset - itemHeight, selected, item.getName(), item.getStatus(), g, protocol);
                            offset -= itemHeight;
                        }
                        item = null;
                    } else {
                        boolean selected = (index == this.getCursor());
                        drawSpecialRow(x, y + offset - itemHeight, selected, this.getItem(index).getType(), g);
                        offset -= itemHeight;
                    }
                    index--;
                }
                // Using up all the offset means rows remain above.
                if (offset <= 0) {
                    MainCanvas2.drawArrowTopLeft(g, x + visibleWidth - 10, y + 2);
                }
                // The down arrow is left out only when the next row is not a group and the focus
                // row is not a contact, is expanded, and its getChildCount children reach the last
                // index.
                if (focusIndex + 1 <= items.size() - 1) {
                    if (this.getItem(focusIndex + 1).getType() == 0) {
                        MainCanvas2.drawArrowBottomLeft(g, x + visibleWidth - 10, y + visibleHeight - 8);
                    } else if (this.getItem(focusIndex).getType() == 1) {
                        MainCanvas2.drawArrowBottomLeft(g, x + visibleWidth - 10, y + visibleHeight - 8);
                    } else if (!this.getItem(focusIndex).isExpanded()) {
                        MainCanvas2.drawArrowBottomLeft(g, x + visibleWidth - 10, y + visibleHeight - 8);
                    } else if (this.getItem(focusIndex).getChildCount() + focusIndex != items.size() - 1) {
                        MainCanvas2.drawArrowBottomLeft(g, x + visibleWidth - 10, y + visibleHeight - 8);
                    }
                }
            }
        }

    }

    /**
     * Draws a type 3 row as "Chat Rooms" with icon 0, and any other type as the Mail row showing
     * unusedCount, with icon 50 when the count is above zero and 51 otherwise.
     */
    public void drawSpecialRow(int x, int y, boolean inFocus, int type, Graphics g) {
        String label;
        Font font;
        int textHeight;
        // Bold marks the focused row; each draw method sets its own font because they all share g.
        font = Font.getFont(Font.FACE_PROPORTIONAL, (inFocus) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        textHeight = MainCanvas2.lineHeightOf(g);
        if (type == 3) {
            label = "Chat Rooms";
        } else {
            if (MainCanvas2.unusedCount > 0) {
                label = "Mail (" + MainCanvas2.unusedCount + ")";
            } else {
                label = "Mail (" + MainCanvas2.unusedCount + ")";
            }
        }
        // Width left for text after padding and the icon. Example: visibleWidth 172 gives 172 - 6
        // - 12 - 4 = 150.
        final int space = visibleWidth - 2 * padding - iconSize - 4;
        label = MainCanvas2.truncateText(label, space, g);
        if (inFocus) {
            // Colours are packed as 0xRRGGBB for setColor(int): red 242, green 245 and blue 251
            // for the highlight fill, and 51, 85, 153 for its outline.
            int labelColor = 242 * 256 * 256 + 245 * 256 + 251;
            g.setColor(labelColor);
            g.fillRect(x + 2 * padding + iconSize, y + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);

            labelColor = 51 * 256 * 256 + 85 * 256 + 153;
            g.setColor(labelColor);
            g.drawRect(x + 2 * padding + iconSize, y + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
        }

        g.setColor(0, 0, 0);
        if (type == 3) {
            // Anchor 20 is Graphics.TOP | LEFT (16 + 4), with the text centred vertically in the
            // row. Example: itemHeight 20 and a 14-pixel line put the text 3 pixels below y.
            g.drawString(label, x + 2 * padding + iconSize + 2, y + itemHeight / 2 - textHeight / 2, 20);
            // drawRGB with scan length 12 draws the 12x12 icon with alpha, centred in the row by
            // itemHeight / 2 - 6.
            g.drawRGB(MainCanvas2.getIcon(0), 0, 12, x + padding, y + itemHeight / 2 - 6, 12, 12, true);
        } else {
            if (MainCanvas2.unusedCount > 0) {
                g.drawString(label, x + 2 * padding + iconSize + 2, y + itemHeight / 2 - textHeight / 2, 20);
            } else {
                g.drawString(label, x + 2 * padding + iconSize + 2, y + itemHeight / 2 - textHeight / 2, 20);
            }

            int iconId = 50;
            if (MainCanvas2.unusedCount > 0) {
                iconId = 50;
            } else {
                iconId = 51;
            }
            g.drawRGB(MainCanvas2.getIcon(iconId), 0, 12, x + padding, y + itemHeight / 2 - 6, 12, 12, true);
        }

    }

    /**
     * Draws a group label in the outline blue (51, 85, 153), with icon 6 when expanded and icon 5
     * otherwise.
     */
    public void drawGroupRow(int x, int y, boolean inFocus, String label, boolean expanded, Graphics g) {
        Font font;
        int textHeight;
        font = Font.getFont(Font.FACE_PROPORTIONAL, (inFocus) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        textHeight = MainCanvas2.lineHeightOf(g);
        // A null label reserves 4 pixels instead of 10 when the truncation width is worked out.
        int offset = (label != null) ? 10 : 4;
        final int space = visibleWidth - 2 * padding - iconSize - offset;
        label = MainCanvas2.truncateText(label, space, g);
        if (inFocus) {
            int labelColor = 242 * 256 * 256 + 245 * 256 + 251;
            g.setColor(labelColor);
            g.fillRect(x + 2 * padding + iconSize, y + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
            labelColor = 51 * 256 * 256 + 85 * 256 + 153;
            g.setColor(labelColor);
            g.drawRect(x + 2 * padding + iconSize, y + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
        }
        g.setColor(51, 85, 153);
        g.drawString(label, x + 2 * padding + iconSize + 2, y + itemHeight / 2 - textHeight / 2, 20);
        int iconId = 5;
        if (expanded) {
            iconId = 6;
        }
        g.drawRGB(MainCanvas2.getIcon(iconId), 0, 12, x + padding, y + itemHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Draws the status icon at x + 2 * iconSpacing and the name at x + 3 * iconSpacing + iconSize,
     * which is 8 and 24 pixels in with the defaults. Only statuses 1, 4, 3 and 99 get an icon; any
     * other value draws the name alone.
     */
    public void drawContactRow(int x, int y, boolean inFocus, String label, int contactStatus, Graphics g, String protocol) {
        Font font;
        font = Font.getFont(Font.FACE_PROPORTIONAL, (inFocus) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // Example: visibleWidth 172 leaves 172 - 12 - 12 - 10 = 138 pixels for the name.
        label = MainCanvas2.truncateText(label, visibleWidth - iconSize - 3 * iconSpacing - 10, g);
        if (inFocus) {
            int labelColor = 242 * 256 * 256 + 245 * 256 + 251;
            g.setColor(labelColor);
            g.fillRect(x + 3 * iconSpacing + iconSize, y + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
            labelColor = 51 * 256 * 256 + 85 * 256 + 153;
            g.setColor(labelColor);
            g.drawRect(x + 3 * iconSpacing + iconSize, y + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);

        }


        int iconId;
        // Icon ids start from a base per protocol (mig33 10, MSN 15, Yahoo 30, any other 35) and
        // add 0 for status 1, 1 for status 4, 2 for status 3 and 4 for status 99.
        if (contactStatus == 1) {
            if (protocol.equals("mig33")) {
                iconId = 10;
            } else if (protocol.equals("MSN")) {
                iconId = 15;
            } else if (protocol.equals("Yahoo!")) {
                iconId = 30;
            } else {
                iconId = 35;
            }
            g.drawRGB(MainCanvas2.getIcon(iconId), 0, 12, x + 2 * iconSpacing, y + itemHeight / 2 - 6, 12, 12, true);
        } else if (contactStatus == 4) {
            if (protocol.equals("mig33")) {
                iconId = 11;
            } else if (protocol.equals("MSN")) {
                iconId = 16;
            } else if (protocol.equals("Yahoo!")) {
                iconId = 31;
            } else {
                iconId = 36;
            }
            g.drawRGB(MainCanvas2.getIcon(iconId), 0, 12, x + 2 * iconSpacing, y + itemHeight / 2 - 6, 12, 12, true);
        } else if (contactStatus == 3) {
            if (protocol.equals("mig33")) {
                iconId = 12;
            } else if (protocol.equals("MSN")) {
                iconId = 17;
            } else if (protocol.equals("Yahoo!")) {
                iconId = 32;
            } else {
                iconId = 37;
            }
            g.drawRGB(MainCanvas2.getIcon(iconId), 0, 12, x + 2 * iconSpacing, y + itemHeight / 2 - 6, 12, 12, true);
        } else if (contactStatus == 99) {
            if (protocol.equals("mig33")) {
                iconId = 14;
            } else if (protocol.equals("MSN")) {
                iconId = 19;
            } else if (protocol.equals("Yahoo!")) {
                iconId = 34;
            } else {
                iconId = 39;
            }
            g.drawRGB(MainCanvas2.getIcon(iconId), 0, 12, x + 2 * iconSpacing, y + itemHeight / 2 - 6, 12, 12, true);
        }
        g.setColor(0, 0, 0);
        g.drawString(label, x + 3 * iconSpacing + iconSize + 2, y + itemHeight / 2 - MainCanvas2.lineHeightOf(g) / 2, 20);
    }

    // Runs the static initialisation again
    public static void staticClinitSuperClone() {
        // itemHeight, items and cursorIndex are left alone here, since the constructor sets them;
        // visibleHeight and visibleWidth are recomputed from the current MainCanvas2 values.
        MultiME.classLoaded("fi");
        marginX = 2;
        padding = 3;
        listMargin = 10;
        visibleHeight = MainCanvas2.panelHeight - 2 * marginX;
        visibleWidth = MainCanvas2.screenWidth - 2 * marginX;
        iconSpacing = 4;
        topIndex = 0;
        lastDrawMode = 0;
        iconSize = 12;
        dirty = false;
    }

    // Clears all static state
    public static void staticSuperCleaningRoutine() {
        // Afterwards items is null, so the list methods throw NullPointerException until a new
        // BuddyList3 is constructed, and the sizes stay 0 until staticClinitSuperClone runs.
        itemHeight = 0;
        marginX = 0;
        padding = 0;
        listMargin = 0;
        visibleHeight = 0;
        visibleWidth = 0;
        iconSpacing = 0;
        topIndex = 0;
        lastDrawMode = 0;
        iconSize = 0;
        dirty = false;
        items = null;
        cursorIndex = 0;
    }
}
