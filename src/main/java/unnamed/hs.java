/*
 * Keeps a flat, lock-guarded list of contact-list rows (group rows each followed by their member
 * rows, plus special header rows) and draws a scrolling window of it onto an MIDP Graphics. Three
 * indices describe the view: topIndex is the highlighted row, focusIndex is the first row drawn
 * and cursor is the last row that fits. The navigation methods move these indices, and
 * ensureVisible recomputes cursor from focusIndex by spending viewHeight in rowHeight steps.
 * insertItem and removeItem keep groups sorted by title and members sorted by name, with offline
 * members last, then shift the indices so the view stays in place; updateContact, renameContact
 * and sortByType work by removing and re-inserting rows. The list and most index state are static,
 * so every instance shares them, and each constructor replaces the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class hs {
    /**
     * Source of lineHeight for the row size, of selectedGroup for renameContact, and the receiver
     * of scrollContacts calls from updateContact.
     */
    private MainCanvas3 canvas;
    /**
     * Pixel height of every row, set by the constructor; all row-fitting loops in this class step
     * by it.
     */
    public static int rowHeight;
    public static int margin;
    public static int indent;
    public static int maxHeight;
    /**
     * Pixel budget for rows: content height minus margin at top and bottom, fixed when the class
     * is initialised.
     */
    public static int viewHeight;
    public static int viewWidth;
    public static int iconSpacing;
    
    /**
     * Index of the last row that fits in the view. ensureVisible, moveToEnd and the paging methods
     * write it, and paint starts drawing upward from it.
     */
    public int cursor = 0;
    /**
     * Index of the first row drawn when paint draws top-down; it is shared by all instances.
     */
    public static int focusIndex;
    
    /**
     * Direction of the last paint: 0 for top-down, 1 for bottom-up. It is reused when the
     * selection moves inside the window, so the view does not jump.
     */
    private static int scrollMode;
    /**
     * Horizontal gap before row text. It is also the lower bound for rowHeight, because a row must
     * be taller than the 12-pixel icons drawn beside the text.
     */
    private static int textOffset;
    /**
     * When set, the next paint skips choosing a direction and draws top-down from focusIndex, then
     * clears the flag.
     */
    private static boolean needsRedraw;
    //item types: 0 = group, 1 = contact, 3 = chat rooms, others = mail
    private static Vector items;
    /**
     * Index of the highlighted row; paint draws the row whose index equals it in bold inside a
     * box.
     */
    private static int topIndex;
    
    static {
        // Sets the layout constants once, when the class is initialised; staticClinitSuperClone
        // repeats the same assignments.
        MultiME.classLoaded("hs");
        margin = 2;
        indent = 3;
        maxHeight = 10;
        // Both view sizes are read from MainCanvas3 at this moment, so later changes to its
        // content size are not reflected here.
        viewHeight = MainCanvas3.contentHeight - 2 * margin;
        viewWidth = MainCanvas3.contentWidth - 2 * margin;
        iconSpacing = 4;
        focusIndex = 0;
        scrollMode = 0;
        textOffset = 12;
        needsRedraw = false;
    }
    
    /**
     * Replaces the shared list with a fresh one that holds a default item and an optional mail
     * header, and puts the selection on row 0. focusIndex and cursor are left as they were.
     */
    public hs(MainCanvas3 canvas) {
        this.canvas = canvas;
        items = new Vector();
        topIndex = 0;
        // Example: lineHeight 5 gives 11, which is below textOffset + 1 = 13, so rowHeight becomes
        // 13; lineHeight 10 gives 16, which is kept.
        rowHeight = this.canvas.lineHeight + 6;
        if(rowHeight < textOffset + 1) {
            rowHeight = textOffset + 1;
        }
        
        //add group headers
        ContactItem item = new ContactItem();
        items.addElement(item);
        // The mail header row exists only when MainCanvas3.mailUrl is set; reset applies the same
        // rule.
        if(MainCanvas3.mailUrl != null){
            item = new ContactItem("Mail");
            items.addElement(item);
        }
    }
    
    public void setNeedsRedraw(boolean redraw) {
        needsRedraw = redraw;
    }
    
    public int getSize() {
        return items.size();
    }
    
    /**
     * Selects the last row and then walks upward one rowHeight at a time to find the first visible
     * row, so that the list's end fills the bottom of the view.
     */
    public void moveToEnd() {
        synchronized(items) {
            int i = items.size() - 1;
            //skip the trailing online members
            if(get(i).getType() == 1 && get(i).getOnline() == 1) {
                while(get(i).getType() == 1) {
                    i--;
                }
            }
            cursor = i;
            topIndex = i;
            
            int pixLeft = viewHeight;
            // Each step costs rowHeight; a member run starting at a member with getOnline() 1 is
            // passed over at no cost. Example: viewHeight 60, rowHeight 20, i 9: pixLeft goes 40,
            // 20, 0, -20 as i goes 8, 7, 6, 5, and the loop stops.
            while(pixLeft >= 0 && i >= 0) {
                if(get(i).getType() == 1 && get(i).getOnline() == 1) {
                    while(get(i).getType() == 1) {
                        i--;
                    }
                }
                i--;
                pixLeft -= rowHeight;
            }
            // The loop steps one row too far before stopping, so the row after it is the first
            // visible one; in the example, focusIndex becomes 6.
            focusIndex = i + 1;
        }
    }
    
    /**
     * Works in two steps. The first press only moves the selection down to the last visible row; a
     * press made while the selection is already there scrolls a full screen, making that row the
     * first visible one.
     */
    public void pageDown() {
        synchronized(items) {
            if(getTopIndex() != cursor) {
                topIndex = cursor;
            } else {
                focusIndex = cursor;
                
                int pixLeft = 0;
                int i = cursor;
                
                // Counts rows forward from the new first row until viewHeight is used up or the
                // list ends. Example: viewHeight 60, rowHeight 20, cursor 4: pixLeft reaches 60 at
                // i 7, so cursor and the selection become 6.
                while(pixLeft < viewHeight && i <= items.size() - 1) {
                    pixLeft += rowHeight;
                    // An expanded group takes one row, and its members are jumped over in the
                    // count.
                    if(get(i).getType() == 0 && get(i).isExpanded()) {
                        i += get(i).getMemberCount();
                    }
                    i++;
                }
                
                // The list ended before a screen was filled, so the view is aligned to the end
                // instead, and the last page is not left half empty.
                if(pixLeft < viewHeight) {
                    moveToEnd();
                } else {
                    cursor = i - 1;
                    topIndex = i - 1;
                }
            }
        }
    }

    /**
     * Puts row 0 at the top of the view, selects it and recomputes cursor.
     */
    public void scrollToTop() {
        synchronized(items) {
            focusIndex = 0;
            topIndex = 0;
            ensureVisible(focusIndex);
        }
    }
    
    /**
     * Mirrors pageDown. The first press moves the selection up to the first visible row; a press
     * made while the selection is already there makes the old first row the last one and walks
     * upward one screen.
     */
    public void pageUp() {
        synchronized(items) {
            if(getTopIndex() != focusIndex) {
                topIndex = focusIndex;
            } 
            else {
                cursor = focusIndex;
                
                int i = focusIndex;
                int pixLeft = viewHeight;
                // Member rows take height only when getOnline() is not 1; every other row costs
                // rowHeight. Example: focusIndex 10, viewHeight 60, rowHeight 20, no members:
                // pixLeft reaches -20 at i 6, so the new first row and selection are 7.
                while(pixLeft >= 0 && i >= 0) {
                    if(get(i).getType() == 1) {
                        if(get(i).getOnline() != 1) {
                            pixLeft -= rowHeight;
                        }
                    } else {
                        pixLeft -= rowHeight;
                    }
                    i--;
                }
                
                // Budget left over means row 0 was reached with room to spare, so the view snaps
                // to the top.
                if(pixLeft >= 0) {
                    scrollToTop();
                } else {
                    focusIndex = i + 1;
                    topIndex = i + 1;
                }
            }
        }
    }

    /**
     * When the selection is at or past the last visible row, the window has to scroll along with
     * it.
     */
    public void selectNext(){
        synchronized(items) {
            if(getTopIndex() >= cursor) {
                // nextSelectable returns its argument unchanged when no selectable row follows, so
                // an unchanged cursor means the end was reached and the selection wraps to the
                // top.
                if(nextSelectable(cursor) == cursor) {
                    //means at the very bottom
                    scrollToTop();
                    return;
                }
                focusIndex = nextSelectable(focusIndex);
            }
            
            // The selection always advances one selectable step; ensureVisible then recomputes the
            // last visible row from the possibly moved first row.
            topIndex = nextSelectable(getTopIndex());
            ensureVisible(focusIndex);
        }
    }
    
    /**
     * Moves the selection up one selectable step. At row 0 it wraps to the end through moveToEnd.
     */
    public void selectPrevious(){
        synchronized(items) {
            if(getTopIndex() > 0){
                // When the selection is on the first visible row, the window scrolls up with it
                // and a top-down repaint is forced from the new first row.
                if(getTopIndex() == focusIndex) {
                    focusIndex = previousSelectable(focusIndex);
                    topIndex = focusIndex;
                    setNeedsRedraw(true);
                } else {
                    topIndex = previousSelectable(getTopIndex());
                }
                
                ensureVisible(focusIndex);
            } else {
                moveToEnd();
            }
        }
    }
    
    /**
     * Returns the index one selectable step before i. When i lies within the list it reads get(i -
     * 1), so callers must pass i of at least 1 in that case.
     */
    public int previousSelectable(int i) {
        synchronized(items) {
            int index = i;
            // An index past the end, as left behind after a removal, just moves back by one.
            if(i > items.size() - 1) {
                index--;
            } 
            else {
                // Steps back over member rows whose getOnline() is 1, then one row more. Example:
                // i 5, rows 3 and 4 being such members and row 2 their group: index goes 4, 3,
                // then 2, the group.
                if(get(i - 1).getType() == 1) {
                    while(get(index - 1).getType() == 1 && get(index - 1).getOnline() == 1) {
                        index--;
                    }
                } else if (get(index).getType() == 3) {
                    return index;
                }
                
                index--;
            }
            return index;
        }
    }
    
    /**
     * Returns the index of the next selectable row after i, passing over member rows whose
     * getOnline() is 1.
     */
    public int nextSelectable(int i) {
        synchronized(items) {
            if(i + 1 <= items.size() - 1) {
                int index = i;
                if(get(i + 1).getType() == 1) {
                    //skip the online members that follow
                    while(i + 1 <= items.size() - 1 && get(i + 1).getType() == 1 && get(i + 1).getOnline() == 1) {
                        i++;
                    }
                }
                
                // If that skip ran off the end of the list, the original index is returned;
                // selectNext relies on this to detect the bottom. Example: size 6, i 2, rows 3 to
                // 5 such members: returns 2.
                if(i + 1 > items.size() - 1) {
                    return index;
                }
                
                i++;
            }
            return i;
        }
    }
    
    /**
     * Pulls an index that points past the end of the list back by one selectable step; used after
     * removals.
     */
    public int adjustIndex(int topIndex) {
        synchronized(items) {
            int i = topIndex;
            if(i > items.size() - 1) {
                i = previousSelectable(i);
            }
            return i;
        }
    }
    
    /**
     * Removes the row that matches item by id (through indexOf, not by reference) and shifts the
     * view indices to make up for the removal. Returns false, changing nothing, when there is no
     * match.
     */
    public boolean removeItem(ContactItem item) {
        synchronized(items) {
            int index = indexOf(item);
            
            if(index != -1) {
                //look up the member's group header
                if(item.getType() == 1){
                    // The group row is found through a probe item built from the member's group
                    // id; indexOf matches group rows by group id alone.
                    int groupIndex = indexOf(new ContactItem("", item.getGroupId(), false, 0));
                    get(groupIndex).setFlag(1, 1);
                }
                
                items.removeElementAt(index);
                
                // Rows after the removed one move up by one, so the first visible row steps back
                // when the removal happened above it, or when the first visible row itself was the
                // last row and is now gone.
                if(index < focusIndex || index == focusIndex && index == items.size()) {
                    focusIndex = previousSelectable(focusIndex);
                }
                if(index < getTopIndex() || index == focusIndex && index == items.size()) {
                    topIndex = previousSelectable(getTopIndex());
                }

                // The selection may now point past the end, so it is clamped and cursor is
                // recomputed.
                topIndex = adjustIndex(getTopIndex());
                ensureVisible(focusIndex);
                
                return true;
            }
            return false;
        }
    }
    /**
     * Inserts item at its sorted position. Group rows are placed by lower-cased title, member rows
     * go inside their own group by name with status 99 last, and any other type goes to the front.
     * The view indices are then adjusted, or moved to the new row when jumpToNewEntry is true.
     */
    public void insertItem(ContactItem item, boolean jumpToNewEntry, boolean expanded) {
        synchronized(items) {
            int index = 0;
            if(item.getType() == 0) {
                // Walks past non-group rows and past groups whose lower-cased title sorts before
                // the new title. Example: groups "Family" and "Work" with "friends" inserted:
                // "family" sorts before "friends" and "work" does not, so the new group lands just
                // before Work.
                while(index < items.size() && (get(index).getType() != 0 || get(index).getTitle().toLowerCase().compareTo(item.getTitle().toLowerCase()) < 0)) {
                    index++;
                }
            } 
            else if (item.getType() == 1) {
                // If the member's group is not found, index ends at items.size() and the member is
                // appended.
                while(index < items.size()) {
                    if(get(index).getType() == 0 && get(index).getGroupId() == item.getGroupId()) {
                        get(index).setFlag(0, 1);
                        if(!expanded) {
                            get(index).setExpanded(false);
                        }
                        // A group whose member count is 1 gets the new member directly after the
                        // group row, with no name scan.
                        if(get(index).getMemberCount() == 1) {
                            index++;
                            break;
                        }
                        
                        index++;
                        if(!expanded) {
                            // For a collapsed insert, the rows from just after the group onward
                            // are given group id 0 through setGroupId.
                            setGroupId(0, index);
                        }
                        
                        //99 = offline
                        if(item.getPriority() == 99) {
                            // Offline members first skip every member with a status other than 99,
                            // then sort by name among the offline members.
                            while(index <= items.size() - 1 && get(index).getType() == 1 && get(index).getPriority() != 99) {
                                index++;
                            }
                            while(index <= items.size() - 1 && get(index).getType() == 1) {
                                if(get(index).getName().toLowerCase().compareTo(item.getName().toLowerCase()) < 0) {
                                    index++;
                                }
                                else {
                                    // An existing row with the same contact id at the insertion
                                    // point is removed first, so the new item takes its place
                                    // rather than appearing twice.
                                    if(get(index).getContactId() == item.getContactId()) {
                                        items.removeElementAt(index);
                                        get(indexOf(new ContactItem("", item.getGroupId(), false, 0))).setFlag(1, 1);
                                    }
                                    break;
                                }
                            }
                        } 
                        else {
                            // Members that are not offline are sorted by name only among the
                            // members with a status other than 99, which keeps them ahead of the
                            // offline ones.
                            while(index <= items.size() - 1 && get(index).getType() == 1 && get(index).getPriority() != 99) {
                                if(get(index).getName().toLowerCase().compareTo(item.getName().toLowerCase()) < 0) {
                                    index++;
                                }
                                else {
                                    if(get(index).getContactId() == item.getContactId()) {
                                        items.removeElementAt(index);
                                        get(indexOf(new ContactItem("", item.getGroupId(), false, 0))).setFlag(1, 1);
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    index++;
                }
            }
            
            items.insertElementAt(item, index);
            // Without a jump, every index at or after the insertion point has moved down by one
            // row, so the first visible row and the selection each advance one step to keep
            // showing the same rows.
            if(!jumpToNewEntry) {
                if(index <= focusIndex) {
                    focusIndex = nextSelectable(focusIndex);

                }
                if(index <= getTopIndex()) {
                    topIndex = nextSelectable(getTopIndex());
                }

                ensureVisible(focusIndex);
                
                // If the recomputed last visible row now lies above the selection, the window
                // scrolls one more step so that the selection stays on screen.
                if(cursor < getTopIndex()) {
                    focusIndex = nextSelectable(focusIndex);
                    ensureVisible(focusIndex);
                }
            } 
            else {
                // With a jump, the new row becomes both the first visible row and the selection.
                focusIndex = index;
                topIndex = index;

                ensureVisible(focusIndex);
                
                needsRedraw = true;
            }
        }
    }
    
    /**
     * Makes the given row both the first visible row and the selection, recomputes cursor and
     * forces a top-down repaint.
     */
    public void setFocusIndex(int index) {
        synchronized(items) {
            focusIndex = index;
            topIndex = index;
            ensureVisible(focusIndex);
            needsRedraw = true;
        }
    }
    
    /**
     * Treats i as the first visible row and sets cursor to the last row that fits under it.
     * Returns true, and flags a redraw, only when the list ends before viewHeight is used up.
     */
    public boolean ensureVisible(int i) {
        synchronized(items) {
            int index = i;
            int pixLeft = viewHeight;
                    
            while(pixLeft > 0 && index <= items.size() - 1) {
                // An expanded group with members counts as one row and the count continues past
                // its members; the checks below decide whether the walk may continue.
                if(get(index).getType() == 0 && get(index).getMemberCount() > 0 && get(index).isExpanded()) {
                    // When the group's members run to the end of the list, the group row is
                    // counted and the walk stops, which leaves cursor on the group.
                    if(index + get(index).getMemberCount() == items.size() - 1) {
                        pixLeft -= rowHeight;
                        index++;
                        break;
                    } 
                    else {
                        // If there is room for another row after this one, the index jumps over
                        // the members; otherwise the group row is the last one that fits.
                        if(pixLeft - rowHeight > 0) {
                            index += get(index).getMemberCount();
                        } 
                        else {
                            index++;
                            pixLeft -= rowHeight;
                            break;
                        }
                    }
                }
                index++;
                pixLeft -= rowHeight;
            }
            // The loop exits one row past the last row that fits. Example: viewHeight 60,
            // rowHeight 20, i 0, ten plain rows: index reaches 3 with pixLeft 0, so cursor is 2
            // and the result is false.
            cursor = index - 1;

            if(pixLeft > 0) {
                needsRedraw = true;
                return true;
            }

            return false;
        }
    }

    /**
     * Gives the selected group a new name and moves it, with its members, to the position that the
     * new name sorts to.
     */
    public void renameContact(String name) {
        synchronized(items) {
            canvas.selectedGroup.setProperty(55, name);
            int groupIndex = indexOf(canvas.selectedGroup);
            Vector contacts = new Vector();
            
            // Members are copied out first because each removeItem call shifts the indices;
            // removing them from the last to the first keeps the remaining indices valid.
            if(canvas.selectedGroup.getMemberCount() > 0) {
                for(int i = groupIndex + 1; i <= groupIndex + canvas.selectedGroup.getMemberCount(); i++) {
                    contacts.addElement(get(i));
                }
                
                for(int i = groupIndex + canvas.selectedGroup.getMemberCount(); i > groupIndex; i--) {
                    removeItem(get(i));
                }
            }
            
            removeItem(canvas.selectedGroup);
            
            //move the group to expected location
            insertItem(canvas.selectedGroup, true, canvas.selectedGroup.isExpanded());
            
            //add the members back
            for(int i = 0; i < contacts.size(); i++) {
                insertItem((ContactItem)contacts.elementAt(i), true, canvas.selectedGroup.isExpanded());
            }
            
            setFocusIndex(indexOf(canvas.selectedGroup));
            
            contacts = null;
        }
    }
    
    /**
     * Applies new per-network statuses to one contact, works out a single combined status, and
     * re-sorts the contact or drops it. An argument of -1 leaves that network's stored status
     * unchanged.
     */
    public void updateContact(int contactId, int mig33Status, int msnStatus, int yahooStatus, int aimStatus) {
        synchronized(items) {
            ContactItem newItem = null;
            
            for(int i = 0; i < items.size(); i++) {
                if(get(i).getType() == 1 && get(i).getContactId() == contactId) {
                    boolean isSelected = false;
                    ContactItem contact = get(i);
                    if(mig33Status != -1) {
                        contact.setProperty(58, Integer.toString(mig33Status));
                    }
                    
                    if(msnStatus != -1) {
                        contact.setProperty(60, Integer.toString(msnStatus));
                    }
                    
                    if(yahooStatus != -1) {
                        contact.setProperty(76, Integer.toString(yahooStatus));
                    }
                    
                    if(aimStatus != -1) {
                        contact.setProperty(78, Integer.toString(aimStatus));
                    }
                    
                    //get the highest priority status
                    int cStatus = 99;
                    if(contact.getMig33Id() != null && contact.getMig33Status() != 99) {
                        cStatus = contact.getMig33Status();
                    } else if(contact.getMsnId() != null && contact.getMsnStatus() != 99) {
                        cStatus = contact.getMsnStatus();
                    } else if(contact.getYahooId() != null && contact.getYahooStatus() != 99) {
                        cStatus = contact.getYahooStatus();
                    } else if(contact.getAimId() != null && contact.getAimStatus() != 99) {
                        cStatus = contact.getAimStatus();
                    } else {
                        //prioritize mig33
                        if(contact.getMig33Id() != null) {
                            cStatus = contact.getMig33Status();
                        } else if(contact.getMsnId() != null) {
                            cStatus = contact.getMsnStatus();
                        } else if(contact.getYahooId() != null) {
                            cStatus = contact.getYahooStatus();
                        } else if(contact.getAimId() != null) {
                            cStatus = contact.getAimStatus();
                        }
                    }
                    
                    canvas.scrollContacts(contactId, cStatus);
                    
                    contact.setProperty(69, Integer.toString(cStatus));
                    
                    // The selection follows the contact through the remove and insert only when
                    // this row was the selected one.
                    if(i == getTopIndex()) {
                        isSelected = true;
                    }
                    
                    // A contact that has no local id and no first-order id, is offline, has at
                    // least one other network id, and is shown while offline contacts are hidden,
                    // is removed and not re-inserted.
                    if(contact.getLocalId() == null && contact.getMig33Id() == null && cStatus == 99 && 
                            (contact.getMsnId() != null || contact.getYahooId() != null || 
                            contact.getAimId() != null) && !MainCanvas3.showOfflineContacts) {
                        removeItem(get(i));
                    }
                    else {
                        removeItem(get(i));
                        insertItem(contact, isSelected, contact.getOnline() == 1);
                    }
                    // Stops after the first match, because the remove and insert have shifted
                    // every later index.
                    break;
                }
            }
        }
    }
    
    /**
     * Empties the list back to the default item and the optional mail header; the view indices are
     * not touched here.
     */
    public void reset() {
        synchronized(items) {
            items.removeAllElements();
            items.addElement(new ContactItem());
            
            //add group headers
            if(MainCanvas3.mailUrl != null){
                items.addElement(new ContactItem("Mail"));
            }
        }
    }
    
    /**
     * Writes id onto the row at index and onto each member row that follows. Because this is a
     * do-while, the row at index is written even when it is not a member. Example: rows 5 and 6
     * members, row 7 a group: rows 5 and 6 are written.
     */
    public void setGroupId(int id, int index) {
        synchronized(items) {
            do {
                get(index).setProperty(70, Integer.toString(id));
                index++;
            } while(index <= items.size() - 1 && get(index).getType() == 1);
        }
    }
    
    /**
     * Removes one network from every contact that has an id on it, then re-sorts or drops those
     * contacts. Type values outside 1 to 3 collect nothing, so only the view reset at the end
     * takes effect.
     */
    public void sortByType(int type, boolean isExpanded) {
        synchronized(items) {
            Vector removedContacts = new Vector();
            //type 1 = MSN, 2 = Yahoo!, 3 = AIM
            for(int i = 0; i < items.size(); i++) {
                if(get(i).getType() == 1) {
                    if(type == 1 && get(i).getMsnId() != null) {
                        removedContacts.addElement(get(i));
                    } 
                    else if(type == 2 && get(i).getYahooId() != null) {
                        removedContacts.addElement(get(i));
                    }
                    else if(type == 3 && get(i).getAimId() != null) {
                        removedContacts.addElement(get(i));
                    }
                }
            }

            Vector defaultRemovedContacts = null;
            ContactItem defaultContact = null;
            boolean isContactDeleted = false;
            int typeId = 0;
            
            for(int i = 0; i < removedContacts.size(); i++) {
                defaultContact = (ContactItem)removedContacts.elementAt(i);
                isContactDeleted = false;
                // typeId picks which status property is forced to 99. A contact counts as deleted
                // when neither of the other two network ids in this set is present.
                if(type == 1) {
                    typeId = 60;
                    if(defaultContact.getAimId() == null && defaultContact.getYahooId() == null) {
                        isContactDeleted = true;
                    }
                } else if(type == 2) {
                    typeId = 76;
                    if(defaultContact.getAimId() == null && defaultContact.getMsnId() == null) {
                        isContactDeleted = true;
                    }
                } else if(type == 3) {
                    typeId = 78;
                    if(defaultContact.getYahooId() == null && defaultContact.getMsnId() == null) {
                        isContactDeleted = true;
                    }
                }
                
                defaultContact.setProperty(typeId, "99");
                
                // Deleted contacts without a first-order id or a local id are only removed; every
                // other contact is re-inserted below with a recomputed combined status.
                if(defaultContact.getMig33Id() == null && defaultContact.getLocalId() == null && isContactDeleted) {
                    removeItem(defaultContact);
                }
                else {
                    removeItem(defaultContact);
                    // The combined status starts at 99 and takes the first-order status when that
                    // id exists. Each later network is consulted only while getPriority() still
                    // returns 99.
                    defaultContact.setProperty(69, "99");

                    if(defaultContact.getMig33Id() != null) {
                        defaultContact.setProperty(69, Integer.toString(defaultContact.getMig33Status()));
                    }
                    if(defaultContact.getMsnId() != null && defaultContact.getPriority() == 99) {
                        defaultContact.setProperty(69, Integer.toString(defaultContact.getMsnStatus()));
                    }
                    if(defaultContact.getYahooId() != null && defaultContact.getPriority() == 99) {
                        defaultContact.setProperty(69, Integer.toString(defaultContact.getYahooStatus()));
                    }
                    if(defaultContact.getAimId() != null && defaultContact.getPriority() == 99) {
                        defaultContact.setProperty(69, Integer.toString(defaultContact.getAimStatus()));
                    }

                    insertItem(defaultContact, false, defaultContact.getOnline() == 1);
                }
            }
            removedContacts = null;
            defaultRemovedContacts = null;
            defaultContact = null;
            
            // The view is reset to the top, because re-inserting may have moved rows anywhere in
            // the list.
            topIndex = 0;
            focusIndex = 0;
            
            ensureVisible(0);
        }
    }
    
    /**
     * Linear scan returning the index of the first member row with this contact id, or -1 when
     * there is none.
     */
    public int indexOfContact(int id) {
        synchronized(items) {
            int index = -1;
            for(int i = 0; i < items.size(); i++) {
                if(get(i).getType() == 1 && get(i).getContactId() == id) {
                    return i;
                }
            }
            return -1;
        }
    }
    
    /**
     * Linear scan returning the index of the first group row with this group id, or -1 when there
     * is none.
     */
    public int indexOfGroup(int id) {
        synchronized(items) {
            int index = -1;
            for(int i = 0; i < items.size(); i++) {
                if(get(i).getType() == 0 && get(i).getGroupId() == id) {
                    return i;
                }
            }
            return -1;
        }
    }
    
    /**
     * Finds a row by ids. A group item matches the group row with the same group id. A member item
     * is searched only inside the member run that follows its own group, so a member filed under
     * another group id is not found. Items of other types return -1.
     */
    public int indexOf(ContactItem item) {
        synchronized(items) {
            int index = -1;
            for(int i = 0; i < items.size(); i++) {
                if(get(i).getType() == 0) {
                    if(item.getType() == 1 && get(i).getGroupId() == item.getGroupId()) {
                        i++;
                        while(i < items.size() && get(i).getType() == 1) {
                            if(get(i).getContactId() == item.getContactId()) {
                                return i;
                            }
                            i++;
                        }
                    } else if (item.getType() == 0 && get(i).getGroupId() == item.getGroupId()) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }
    
    public int getTopIndex() {
        return topIndex;
    }
    
    /**
     * Collects the group rows from index 1 onward into a new Vector holding the same item objects;
     * row 0 is always skipped.
     */
    public Vector getContacts() {
        synchronized(items) {
            Vector contacts = new Vector();
            for(int i = 1; i < items.size(); i++) {
                if(get(i).getType() == 0) {
                    contacts.addElement(get(i));
                }
            }
            return contacts;
        }
    }
    
    /**
     * Reads without taking the lock; the other methods here call it only while they already hold
     * it.
     */
    public ContactItem get(int index) {
        return (ContactItem)items.elementAt(index);
    }
    
    /**
     * Sets the expanded state on the selected row, writes group id 1 or 0 onto the rows from index
     * + 1 onward, and recomputes cursor.
     */
    public void setExpanded(boolean isExpand, int index) {
        synchronized(items) {
            get(topIndex).setExpanded(isExpand);
            setGroupId((isExpand) ? 1 : 0, index + 1);
            ensureVisible(focusIndex);
        }
    }
    
    public void paint(Graphics g) {
        synchronized(items) {
            boolean forward = true;
            
            int dx = margin;
            int dy = MainCanvas3.chatTop + margin + 2;
            // A 12 by 12 icon is drawn at the centre of the view before any rows, so rows painted
            // later draw over it.
            g.drawRGB(MainCanvas3.getEmoticonPixels(52), 0, 12, dx + viewWidth/2, dy + viewHeight/2, 12, 12, true);
            
            // A requested redraw always paints top-down from focusIndex.
            if(needsRedraw) {
                setNeedsRedraw(false);
            } 
            else if(focusIndex != cursor) {
                // With the selection on the last visible row, the rows from focusIndex to cursor
                // are measured. If they fit, painting stays top-down; if not, it goes bottom-up,
                // so the selected last row stays on screen.
                if(getTopIndex() == cursor) {
                    int pixLeft = viewHeight;
                    int i = focusIndex;
                    while(pixLeft > 0 && i <= cursor) {
                        if(get(i).getType() == 0 && get(i).getMemberCount() > 0 && get(i).isExpanded()) {
                            i += get(i).getMemberCount();
                        }
                        pixLeft -= rowHeight;
                        i++;
                    }

                    if(pixLeft > 0) {
                        forward = true;
                    } else {
                        forward = false;
                    }
                } 
                else {
                    // When the selection lies strictly inside the window, the previous direction
                    // is kept through scrollMode. When the view shows a single row (focusIndex
                    // equals cursor), painting is top-down.
                    if(getTopIndex() != focusIndex) {
                        if(scrollMode == 0) {
                            forward = true;
                        } else {
                            forward = false;
                        }
                    }
                }
            }

            scrollMode = (forward) ? 0 : 1; //true = down; false = up;
            // Bottom-up painting starts just above the bottom edge. Example: viewHeight 60 with
            // margin 2 starts at 56, and the first row drawn has its top at dy + 56 - rowHeight.
            int pixTotal = (forward) ? 0 : viewHeight - margin - 2;
            int i = (forward) ? focusIndex : cursor;
            
            if(forward) {
                // Rows are laid out top-down from focusIndex until the view is full; an expanded
                // group takes one row and its members are jumped over.
                while(pixTotal < viewHeight && i <= items.size() - 1) {
                    if(get(i).getType() == 0) {
                        paintGroupName(dx, dy + pixTotal, (i == getTopIndex()), get(i).getTitle(), get(i).isExpanded(), g);
                        if(get(i).getMemberCount() > 0 && get(i).isExpanded()) {
                            i += get(i).getMemberCount();
                        }
                    } 
                    else if(get(i).getType() == 1) {
                        ContactItem item = get(i);
                        // The network label picks a contact's icon set. It names the first
                        // account, in fixed order, that has an id and is not at 99; with none
                        // online and no first-order id, it names the first other network that has
                        // an id; otherwise the default label is kept.
                        String producperName = "mig33";
                        
                        if(item.getMig33Id() != null && item.getMig33Status() != 99) {
                            //online on mig33: keep the default
                        } else if(item.getMsnId() != null && item.getMsnStatus() != 99) {
                            producperName = "MSN";
                        } else if(item.getYahooId() != null && item.getYahooStatus() != 99) {
                            producperName = "Yahoo!";
                        } else if(item.getAimId() != null && item.getAimStatus() != 99) {
                            producperName = "AIM";
                        } else {
                            if(item.getMig33Id() == null) {
                                if(item.getMsnId() != null) {
                                    producperName = "MSN";
                                } else if(item.getYahooId() != null) {
                                    producperName = "Yahoo!";
                                } else if(item.getAimId() != null) {
                                    producperName = "AIM";
                                }
                            }
                        }
                        
                        paintContact(dx, dy + pixTotal, (i == getTopIndex()), item.getName(), item.getPriority(), g, producperName);
                    } else {
                        paintGroupHeader(dx, dy + pixTotal, (i == getTopIndex()), get(i).getType(), g);
                    }
                    i++;
                    pixTotal += rowHeight;
                }

                // A down arrow is shown when the last row drawn ran past the bottom, and an up
                // arrow whenever the first visible row is not row 0.
                if(pixTotal > viewHeight) {
                    MainCanvas3.drawArrowDown(g, dx + viewWidth - 10, dy + viewHeight - 8);
                }
                if(focusIndex != 0) {
                    MainCanvas3.drawArrowUp(g, dx + viewWidth - 6, dy + 2);
                }
            } 
            else {
                // Bottom-up painting goes from cursor toward row 0; member rows are drawn, and
                // take space, only when getOnline() is 0.
                while(pixTotal > 0 && i >= 0) {
                    if(get(i).getType() == 0) {
                        paintGroupName(dx, dy + pixTotal - rowHeight, (i == getTopIndex()), get(i).getTitle(), get(i).isExpanded(), g);
                        pixTotal -= rowHeight;
                    } 
                    else if(get(i).getType() == 1) {
                        ContactItem item = get(i);
                        // Uses the same network label choice as the top-down branch.
                        String producperName = "mig33";
                        
                        if(item.getMig33Id() != null && item.getMig33Status() != 99) {
                            //online on mig33: keep the default
                        } else if(item.getMsnId() != null && item.getMsnStatus() != 99) {
                            producperName = "MSN";
                        } else if(item.getYahooId() != null && item.getYahooStatus() != 99) {
                            producperName = "Yahoo!";
                        } else if(item.getAimId() != null && item.getAimStatus() != 99) {
                            producperName = "AIM";
                        } else {
                            if(item.getMig33Id() == null) {
                                if(item.getMsnId() != null) {
                                    producperName = "MSN";
                                } else if(item.getYahooId() != null) {
                                    producperName = "Yahoo!";
                                } else if(item.getAimId() != null) {
                                    producperName = "AIM";
                                }
                            }
                        }
                        
                        if(item.getOnline() == 0) {
                            paintContact(dx, dy + pixTotal - rowHeight, (i == getTopIndex()), item.getName(), item.getPriority(), g, producperName);
                            pixTotal -= rowHeight;
                        }
                        item = null;
                    } else {
                        paintGroupHeader(dx, dy + pixTotal - rowHeight, (i == getTopIndex()), get(i).getType(), g);
                        pixTotal -= rowHeight;
                    }
                    i--;
                }
                
                // When the budget ran out before row 0, rows remain above the view, so an up arrow
                // is drawn.
                if(pixTotal <= 0) {
                    MainCanvas3.drawArrowUp(g, dx + viewWidth - 10, dy + 2);
                }

                // A down arrow is drawn when a row follows cursor and that row is a group, or
                // cursor is a member, or cursor is a collapsed row, or the members of cursor do
                // not reach the end of the list.
                if(cursor + 1 <= items.size() - 1) {
                    if(get(cursor + 1).getType() == 0) {
                        MainCanvas3.drawArrowDown(g, dx + viewWidth - 10, dy + viewHeight - 8);
                    } 
                    else if(get(cursor).getType() == 1) {
                        MainCanvas3.drawArrowDown(g, dx + viewWidth - 10, dy + viewHeight - 8);
                    } 
                    else if(!get(cursor).isExpanded()) {
                        MainCanvas3.drawArrowDown(g, dx + viewWidth - 10, dy + viewHeight - 8);
                    } 
                    else if(get(cursor).getMemberCount() + cursor != items.size() - 1) {
                        MainCanvas3.drawArrowDown(g, dx + viewWidth - 10, dy + viewHeight - 8);
                    }
                }
            }
        }
    }

    /**
     * Draws a header row that is neither a group nor a member: type 3 gets a fixed title, and any
     * other type gets the mail title with the count taken from MainCanvas3.zeroValue. The icon
     * depends on the type and on whether that count is above zero.
     */
    public void paintGroupHeader(int x, int y, boolean isSelected, int type, Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 
                (isSelected) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, 8));
        
        int fontHeight = MainCanvas3.measureLineHeight(g);
        String mailTitleWithCount = "Mail (" + MainCanvas3.zeroValue + ")";
        // The title is cut to the width left after the indent, the icon gap and a 4-pixel pad.
        String title = MainCanvas3.truncateText(((type == 3) ? "Chat Rooms" : mailTitleWithCount), (viewWidth - 2 * indent) - textOffset - 4, g);
        // The selection box is sized to the title's width in the bold font set above, and inset by
        // one pixel at top and bottom.
        if(isSelected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + 2 * indent + textOffset, y + 1, 
                g.getFont().stringWidth(title) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + 2 * indent + textOffset, y + 1, 
                g.getFont().stringWidth(title) + 3, rowHeight - 2);
        }
        
        g.setColor(0, 0, 0);
        // Text is centred vertically. Example: rowHeight 20 and fontHeight 12 give a top of y + 4,
        // the same as the 12-pixel icon at y + 10 - 6.
        g.drawString(title, x + 2 * indent + textOffset + 2, y + rowHeight / 2 - (fontHeight / 2), 
                Graphics.LEFT | Graphics.TOP);
        g.drawRGB(MainCanvas3.getEmoticonPixels((type == 3) ? 0 : (MainCanvas3.zeroValue > 0) ? 50 : 51), 0, 12, x + indent, y + (rowHeight / 2) - 6, 12, 12, true);
    }
    
    /**
     * Draws a group row: the title in the group colour, with one of two icons chosen by the
     * expanded state, drawn at x + indent. A non-null name reserves 10 pixels on the right, a null
     * name 4.
     */
    public void paintGroupName(int x, int y, boolean isSelected, String name, boolean expanded, Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 
                (isSelected) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, 8));
        
        int fontHeight = MainCanvas3.measureLineHeight(g);
        String title = MainCanvas3.truncateText(name, (viewWidth - 2 * indent) - textOffset - ((name != null) ? 10 : 4), g);
        if(isSelected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + 2 * indent + textOffset, y + 1, 
                g.getFont().stringWidth(title) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + 2 * indent + textOffset, y + 1, 
                g.getFont().stringWidth(title) + 3, rowHeight - 2);
        }
        
        g.setColor(51, 85, 153);
        g.drawString(title, x + 2 * indent + textOffset + 2, y + rowHeight / 2 - (fontHeight / 2), 
                Graphics.LEFT | Graphics.TOP);
        g.drawRGB((expanded) ? MainCanvas3.getEmoticonPixels(6) : MainCanvas3.getEmoticonPixels(5), 
                0, 12, x + indent, y + (rowHeight / 2) - 6, 12, 12, true);
    }
    
    /**
     * Draws a member row whose icon is taken from a table of status by network label; labels other
     * than the first three fall to the last column. Status values other than 1, 4, 3 and 99 draw
     * no icon.
     */
    public void paintContact(int x, int y, boolean isSelected, String name, int type, Graphics g, String producperName) {        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 
                (isSelected) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, 8));
        
        // Member text is indented further than group text. With iconSpacing 4 and textOffset 12
        // the box starts at x + 24 and the icon at x + 8, while group rows start at x + 18 with
        // the icon at x + 3.
        String title = MainCanvas3.truncateText(name, (viewWidth - textOffset - 3 * iconSpacing)- 10, g);
        if(isSelected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + 3 * iconSpacing + textOffset, y + 1, 
                g.getFont().stringWidth(title) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + 3 * iconSpacing + textOffset, y + 1, 
                g.getFont().stringWidth(title) + 3, rowHeight - 2);
        }
        
        //status: 1 = available, 4 = away, 3 = busy, 99 = offline
        if(type == 1) {
            if(producperName.equals("mig33")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(10), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else if(producperName.equals("MSN")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(15), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else if(producperName.equals("Yahoo!")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(30), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else {
                g.drawRGB(MainCanvas3.getEmoticonPixels(35), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            }
        } 
        else if(type == 4) {
            if(producperName.equals("mig33")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(11), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else if(producperName.equals("MSN")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(16), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else if(producperName.equals("Yahoo!")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(31), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else {
                g.drawRGB(MainCanvas3.getEmoticonPixels(36), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            }  
        }
        else if(type == 3) {
            if(producperName.equals("mig33")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(12), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else if(producperName.equals("MSN")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(17), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else if(producperName.equals("Yahoo!")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(32), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else {
                g.drawRGB(MainCanvas3.getEmoticonPixels(37), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } 
        }
        else if(type == 99) {
            if(producperName.equals("mig33")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(14), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else if(producperName.equals("MSN")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(19), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else if(producperName.equals("Yahoo!")) {
                g.drawRGB(MainCanvas3.getEmoticonPixels(34), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            } else {
                g.drawRGB(MainCanvas3.getEmoticonPixels(39), 0, 12, x + 2 * iconSpacing, y + (rowHeight / 2) - 6, 
                    12, 12, true);
            }
        }
        
        // The colour is reset to black after the icon, so the text is not drawn in the selection
        // outline colour.
        g.setColor(0, 0, 0);
        g.drawString(title, x + 3 * iconSpacing + textOffset + 2, y + rowHeight / 2 - 
                MainCanvas3.measureLineHeight(g) / 2, 
                Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Repeats the static initializer's assignments, recomputing the view size from the current
     * MainCanvas3 content size. rowHeight, items and topIndex are left alone, so an instance must
     * still be constructed before the list is used.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hs");
        margin = 2;
        indent = 3;
        maxHeight = 10;
        viewHeight = MainCanvas3.contentHeight - 2 * margin;
        viewWidth = MainCanvas3.contentWidth - 2 * margin;
        iconSpacing = 4;
        focusIndex = 0;
        scrollMode = 0;
        textOffset = 12;
        needsRedraw = false;
    }
    
    /**
     * Zeroes every static field and drops the list. Until a constructor runs again, any method
     * that locks on items throws NullPointerException.
     */
    public static void staticSuperCleaningRoutine() {
        rowHeight = 0;
        margin = 0;
        indent = 0;
        maxHeight = 0;
        viewHeight = 0;
        viewWidth = 0;
        iconSpacing = 0;
        focusIndex = 0;
        scrollMode = 0;
        textOffset = 0;
        needsRedraw = false;
        items = null;
        topIndex = 0;
    }
}
