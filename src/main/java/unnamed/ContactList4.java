/*
 * Keeps a scrollable, grouped roster in one shared Vector of ChatEntry2 rows and paints the
 * visible window of it. Type-0 entries are painted as group rows, and the type-1 entries placed
 * directly after each one in sorted order are its children; other types go through paintHeader.
 * All navigation methods move three cursors together: topIndex (first visible row), selectedIndex
 * and bottomIndex (last visible row). After each change, fillFrom recomputes bottomIndex from the
 * top. Collapsed groups take one row, and their hidden children are skipped by nextIndex,
 * previousIndex and the page and scroll walks. Every mutating method locks the items Vector, so
 * cursor and list changes happen as one step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Nearly all state is static, so every instance shares the list and the top and selection cursors.
 * Only bottomIndex belongs to the instance, and constructing a new instance replaces the shared
 * Vector.
 */
public class ContactList4 
{
    /**
     * Supplies the header height used for rowHeight, the group entry that addMessage re-sorts, and
     * the scrollRoster callback used by updateStatus.
     */
    private AppState screen;
    /**
     * Height of every row in pixels; all page, fill and paint arithmetic steps by this one value.
     */
    public static int rowHeight;
    public static int margin;
    public static int gap;
    public static int spacing;
    /**
     * Vertical pixels available for rows; fillFrom, paint and the paging walks compare running
     * sums of rowHeight against it.
     */
    public static int listHeight;
    public static int listWidth;
    public static int indent;
    /**
     * Index of the last visible row, written by fillFrom, pageDown and scrollToBottom; unlike the
     * other cursors it is per instance.
     */
    public int bottomIndex = 0;
    /**
     * Index of the first visible row; fillFrom(topIndex) is the usual way to derive bottomIndex
     * from it.
     */
    public static int topIndex;    
    /**
     * Paint direction from the previous paint, 0 for downward from topIndex and 1 for upward from
     * bottomIndex; it is reused while the selection sits strictly inside the window.
     */
    private static int scrollDir;
    private static int iconSize;
    /**
     * When set, the next paint clears it and draws downward from topIndex without choosing a
     * direction. It is set by fillFrom when the list ends before filling the height, and by
     * explicit selection jumps.
     */
    private static boolean dirty;
    /**
     * Flat list of all rows in display order, with each group row followed by its contiguous run
     * of child rows. It is also the lock object for every synchronized block.
     */
    private static Vector items;    
    private static int selectedIndex;

    
    /**
     * Layout constants are computed once when the class loads, so listHeight and listWidth use
     * AppState.panelHeight and screenWidth as they stand at that moment. staticClinitSuperClone
     * repeats the same assignments.
     */
    static 
    {
        MultiME.classLoaded("o");
        margin = 2;
        gap = 3;
        spacing = 10;
        // With margin 2 the list is inset 2 pixels on each side; for example, panelHeight 120
        // gives listHeight 116.
        listHeight=AppState.panelHeight-2*margin;
        listWidth=AppState.screenWidth-2*margin;
        indent=4;
        topIndex=0;
        scrollDir=0;
        iconSize=12;
        dirty=false;
    }
    
    
    /**
     * Starts the list with a default entry at index 0, plus a Mail entry when AppState.mailUrl is
     * non-null; getTopLevel starts at index 1, so it never returns that first entry.
     */
    public ContactList4(AppState screen) 
    {
        this.screen=screen;
        // Replaces the shared static Vector, so creating a second instance discards the rows seen
        // by the first instance as well.
        items=new Vector();
        selectedIndex=0;
        rowHeight=this.screen.headerHeight+6;
        // Keeps a row at least one pixel taller than the 12-pixel icons; for example, headerHeight
        // 4 gives 10, which is raised to 13.
        if(rowHeight<iconSize+1) rowHeight=iconSize+1;
        items.addElement(new ChatEntry2());
        if(AppState.mailUrl!=null) items.addElement(new ChatEntry2("Mail"));
    }
    
    
    public void setDirty(boolean value) 
    {
        dirty=value;
    }

    
    public int size() 
    {
        return items.size();        
    }

    
    /*Scroll to bottom*/
    public void scrollToBottom() 
    {
        synchronized(items) 
        {
            // Walks backwards from the last index, subtracting rowHeight per visible row until the
            // height is used. Example: 10 plain rows, listHeight 100 and rowHeight 20 make h go
            // 100, 80, 60, 40, 20, 0, -20 while i falls from 9 to 3. topIndex becomes 4, and
            // bottomIndex and selectedIndex become 9.
            int i=items.size()-1,h=listHeight;
            // When the list ends with hidden children, bottom and selection step back past that
            // whole run and land on the row before it.
            if (getItem(i).getType()==1 && getItem(i).getHiddenFlag()==1) 
            {
                do 
                {
                    i--;
                } 
                while (getItem(i).getType()==1);
            }
            bottomIndex=i;
            selectedIndex=i;
            while(h>=0 && i>=0) 
            {
                // hidden contacts of a collapsed group count as the group's single row
                if(getItem(i).getType()==1 && getItem(i).getHiddenFlag()==1) 
                {
                    do
                    {
                        i--;
                    } 
                    while (getItem(i).getType()==1);
                }
                h-=rowHeight;                    
                i--;
            }
            // The loop has decremented once past the last counted row, so the top is the index
            // after it.
            topIndex=i+1;
        }
    }
    

    /**
     * A first press only moves the selection to the last visible row. A second press, with the
     * selection already there, turns the old bottom into the new top and measures a page forward.
     * If less than a page remains, it defers to scrollToBottom so the last page stays full.
     * Example: bottomIndex 4, 7 plain entries, rowHeight 20 and listHeight 100 sum only 60, so it
     * scrolls to the bottom.
     */
    public void pageDown() 
    {
        synchronized(items) 
        {
            if(getSelectedIndex()!=bottomIndex) 
            {
                selectedIndex=bottomIndex;
                return;
            }
            topIndex=bottomIndex;
            int h=0,i=bottomIndex;
            // Same measure as fillFrom, except that a collapsed group always jumps over its
            // getChildCount children here.
            while(h<listHeight && i<=items.size()-1) 
            {
                if(getItem(i).getType()==0) 
                {
                    if(getItem(i).isCollapsed()==true) 
                    {
                        int n=getItem(i).getChildCount();
                        i+=n;
                    }
                }
                h+=rowHeight;
                i++;
            }
            if(h<listHeight) 
            {
                scrollToBottom();
                return;
            }
            // i ends one past the last counted row, hence i-1 for both bottom and selection.
            bottomIndex=i-1;
            selectedIndex=i-1;
        }
    }
    

    public void scrollToTop() 
    {
        synchronized(items) 
        {
            topIndex=0;
            selectedIndex=0;
            // Recomputes bottomIndex for the new top, because the list may be shorter or longer
            // than one page.
            fillFrom(topIndex);
        }
    }
    

    /**
     * Mirror of pageDown. A first press moves the selection to topIndex; a second walks backwards
     * from it, subtracting rowHeight for each row except hidden children, which cost nothing.
     * Otherwise the row after the last walked index becomes both top and selection.
     */
    public void pageUp() 
    {
        synchronized(items) 
        {
            if(getSelectedIndex() != topIndex) 
            {
                selectedIndex=topIndex;
                return;
            }
            bottomIndex=topIndex;
            int h=listHeight, i=topIndex;
            while(h>=0 && i>=0) 
            {
                if(getItem(i).getType()==1) 
                {
                    if(getItem(i).getHiddenFlag()!=1) 
                    {
                        h-=rowHeight;
                    }
                }
                else 
                {
                    h-=rowHeight;
                }
                
                i--;
            }
            // h still at or above 0 means the walk ran off index 0 before filling a page, so the
            // start of the list is within reach and scrollToTop takes over.
            if(h>=0) 
            {
                scrollToTop();
                return;
            }
            topIndex=i+1;
            selectedIndex=i+1;
        }
    }

    
    /**
     * With the selection at or past bottomIndex the window must shift. When nextIndex cannot
     * advance from bottomIndex, the list is at its end and the selection wraps to the top;
     * otherwise topIndex advances one visible step. The selection then advances, and fillFrom
     * recomputes bottomIndex for the possibly new top.
     */
    public void moveDown() 
    {
        synchronized(items) 
        {
            if(getSelectedIndex() >= bottomIndex) 
            {
                if(nextIndex(bottomIndex)==bottomIndex) 
                {
                    scrollToTop();
                    return;
                }
                topIndex=nextIndex(topIndex);
            }
            selectedIndex=nextIndex(getSelectedIndex());
            fillFrom(topIndex);
        }
    }

    
    /**
     * At index 0 the selection wraps to the last page through scrollToBottom. At the top of the
     * window, top and selection step back together and dirty forces the next paint to draw
     * downward from the new top. Inside the window only the selection moves.
     */
    public void moveUp() 
    {
        synchronized(items) 
        {
            if(getSelectedIndex() > 0) 
            {
                if(getSelectedIndex()==topIndex) 
                {
                    topIndex=previousIndex(topIndex);
                    selectedIndex=topIndex;
                    setDirty(true);
                }
                else 
                {
                    selectedIndex=previousIndex(getSelectedIndex());
                }
                fillFrom(topIndex);
            }
            else  
            {
                scrollToBottom();
            }
        }
    }
    
    
    /**
     * Returns the index one visible step before from. When the entry just before from is a child,
     * hidden children are walked over backwards, so the step lands on the row before that run.
     * Example: a group at 1, hidden children at 2 and 3 and another group at 4 give
     * previousIndex(4) = 1. Callers keep from above 0, since from-1 is read.
     */
    public int previousIndex(int from) 
    {
        synchronized(items) 
        {
            // An index past the end is only possible after removals; it returns from-1 without
            // reading any entry.
            if(from > items.size() - 1) 
            {
                return from - 1;
            }

            if(getItem(from - 1).getType()==1) 
            {
                while(getItem(from - 1).getType()==1 && getItem(from - 1).getHiddenFlag()==1) 
                {
                    from--;
                }
            }
            else if(getItem(from).getType()==3) 
            {
                return from;
            }
            
            return from - 1;
        }
    }
    
    
    /**
     * Returns the index one visible step after from, skipping any run of hidden children that
     * follows. If that run reaches the end of the list, there is no visible row after it, so from
     * itself comes back. Example: a collapsed group at 5 with hidden children at 6 and 7 in an
     * 8-entry list gives nextIndex(5) = 5. At the last index it also returns from, which moveDown
     * uses to detect the end.
     */
    public int nextIndex(int from) 
    {
        synchronized(items) 
        {
            int last;
            if(from + 1 <= items.size() - 1) 
            {
                // last keeps the starting index because the loop below advances from.
                last=from;
                if(getItem(from + 1).getType()==1) 
                {
                    while(from + 1 <= items.size() - 1) 
                    {
                        if(getItem(from + 1).getType()!=1 || getItem(from+1).getHiddenFlag()!=1) 
                        {
                            break;
                        }
                        from++;
                    }
                }
                if(from + 1 > items.size() - 1) 
                {
                    return last;
                }
                return from + 1;
            }
            return from;
        }
    }
    
    
    /**
     * Clamps an index after a removal: any n beyond the last index goes through
     * previousIndex and steps back one visible row, while smaller values come back unchanged.
     */
    public int adjustIndex(int n) 
    {
        synchronized(items) 
        {
            if (n > items.size() - 1) 
            {
                return previousIndex(n);
            }
        }
        return n;
    }
    

    /**
     * Finds the entry by its group and contact ids through indexOfEntry, not by reference, so
     * another object with the same ids also matches. With no match it returns false and changes
     * nothing; this includes every entry whose type is neither 0 nor 1.
     */
    public boolean removeEntry(ChatEntry2 chatEntry2) 
    {
        synchronized(items) 
        {
            int index=indexOfEntry(chatEntry2);
            if(index!=-1) 
            {
                if(chatEntry2.getType()==1) 
                {
                    // For a child, the parent group is located through a probe entry carrying the
                    // same group id. Its count is adjusted with adjustChildCount(1, 1), the
                    // counterpart of the (0, 1) call insertEntry makes when adding a child.
                    ChatEntry2 parent=getItem(indexOfEntry(new ChatEntry2("", chatEntry2.getGroupId(), false, 0)));
                    parent.adjustChildCount(1, 1);
                }
                
                items.removeElementAt(index);
                
                // Removing above the window shifts every later index down by one, so topIndex
                // follows. Removing the last entry while it was the top would leave topIndex past
                // the end, so it is pulled back too.
                if(index<topIndex || (index==topIndex && index==items.size())) 
                {
                    topIndex=previousIndex(topIndex);
                }

                if(index<getSelectedIndex() || (index==topIndex && index==items.size())) 
                {
                    selectedIndex=previousIndex(getSelectedIndex());
                }
                
                // After the shifts the selection may sit past the new last index;
                // adjustIndex pulls it back before fillFrom rebuilds bottomIndex.
                selectedIndex=adjustIndex(getSelectedIndex());                
                fillFrom(topIndex);
                return true;
            }
            return false;
        }
    }
    

    /**
     * Inserts in sorted position, then keeps the cursors on the same rows. Groups are ordered by
     * lowercase name among the type-0 rows, children go inside the run after the group with the
     * same group id, and any other type goes to index 0. With shouldSelect, the window jumps so
     * the new entry is at the top and selected.
     */
    public void insertEntry(ChatEntry2 entry, boolean shouldSelect, boolean shouldExpand) 
    {
        synchronized(items) 
        {
            ChatEntry2 parent;
            int index=0;
            if(entry.getType()==0) 
            {
                // Stops at the first type-0 row whose lowercase name sorts at or after the new
                // one, skipping all other rows. Example: groups "alpha" and "zed" and a new "mid"
                // stop at "zed". With no such row, index ends at items.size() and the group is
                // appended.
                for(index = 0; index < items.size() && (getItem(index).getType() != 0 || getItem(index).getGroupName().toLowerCase().compareTo(entry.getGroupName().toLowerCase()) < 0); index++);
            }
            else if(entry.getType() == 1) 
            {
                // If no group has this group id, the loop runs out with index at items.size() and
                // the child is appended at the end of the list.
                for(index = 0; index < items.size(); index++) 
                {
                    if(getItem(index).getType()==0 && getItem(index).getGroupId()==entry.getGroupId()) 
                    {
                        parent=getItem(index);
                        // The count is adjusted before the child is placed, so a count of 1 below
                        // means this is the group's first child.
                        parent.adjustChildCount(0, 1);
                        if(!shouldExpand) 
                        {
                            parent.setCollapsed(false);
                        }
                        if(parent.getChildCount()==1) 
                        {
                            // First child: it goes directly after the group row and needs no
                            // ordering.
                            index++;
                            break;
                        }
                        index++;
                        if(!shouldExpand) 
                        {
                            // Marks the existing children from the first one onward with 0, the
                            // same run toggleGroup marks.
                            markGroup(0, index);
                        }
                        // Children are kept in two sorted bands: presence other than 99 first,
                        // then presence 99, each ordered by lowercase display name. The new entry
                        // goes before the first child in its band whose name sorts at or after its
                        // own.
                        if(entry.getPresence() != 99) 
                        {
                            while(index<=items.size()-1 && getItem(index).getType()==1 && getItem(index).getPresence()!=99) 
                            {
                                if(getItem(index).getDisplayName().toLowerCase().compareTo(entry.getDisplayName().toLowerCase())>=0) 
                                {
                                    // If that row is the same contact, the old copy is removed so
                                    // the new entry takes its place instead of appearing twice.
                                    if(getItem(index).getContactId()==entry.getContactId()) 
                                    {
                                        items.removeElementAt(index);
                                        parent.adjustChildCount(1, 1);
                                    }
                                    break;
                                }
                                index++;
                            }
                        }
                        else 
                        {
                            // For presence 99, the whole non-99 band is skipped first, and sorting
                            // happens within the 99 band that follows.
                            while(index<=items.size()-1 && getItem(index).getType()==1 && getItem(index).getPresence()!=99) 
                            {
                                index++;
                            }
                            while(index<=items.size()-1 && getItem(index).getType()==1) 
                            {
                                if(getItem(index).getDisplayName().toLowerCase().compareTo(entry.getDisplayName().toLowerCase())>=0) 
                                {
                                    if(getItem(index).getContactId()==entry.getContactId()) 
                                    {
                                        items.removeElementAt(index);
                                        parent.adjustChildCount(1, 1);
                                    }
                                    break;
                                }
                                index++;
                            }
                        }   
                        break;
                    }
                }
            }
            items.insertElementAt(entry, index);
            if(!shouldSelect) 
            {
                // Insertion at or before a cursor pushes that cursor's row down by one, so the
                // cursor follows; nextIndex also skips any hidden children.
                if(index <= topIndex) 
                {
                    topIndex=nextIndex(topIndex);
                }

                if(index <= getSelectedIndex()) 
                {
                    selectedIndex=nextIndex(getSelectedIndex());
                }
                fillFrom(topIndex);
                // If the selection was pushed past the window's last row, the window scrolls down
                // one step and is measured again.
                if(bottomIndex < getSelectedIndex()) 
                {
                    topIndex=nextIndex(topIndex);
                    fillFrom(topIndex);
                }
            }
            else 
            {
                topIndex=index;
                selectedIndex=index;
                fillFrom(topIndex);
                dirty=true; 
            }
        }
    }

    
    /**
     * Puts row n at the top of the window and selects it; dirty makes the next paint draw downward
     * from it. n is not checked against the list bounds.
     */
    public void selectAt(int n) 
    {
        synchronized(items) 
        {
            topIndex=n;
            selectedIndex=n;
            fillFrom(topIndex);
            dirty=true;
        }
    }
    
    
    /**
     * Measures how many rows fit from index and stores the last one in bottomIndex. A collapsed
     * group with children costs one row and jumps over its children, but only if another row still
     * fits after it. A collapsed group whose children end the list stops the walk at that group.
     * It returns true and sets dirty when the list runs out before the height is used.
     */
    public boolean fillFrom(int index) 
    {
        synchronized(items) 
        {
            int entriesWidth=index;
            int space=listHeight;
            // Example: listHeight 100, rowHeight 20 and plain rows from 0 make space go 100, 80,
            // 60, 40, 20, 0, so rows 0 to 4 fit, bottomIndex is 4 and the result is false. With
            // only 3 entries space stops at 40, bottomIndex is 2 and the result is true.
            while(space>0 && entriesWidth<=items.size()-1) 
            {
                if(getItem(entriesWidth).getType()==0) 
                {
                    if (getItem(entriesWidth).getChildCount()>0) 
                    {
                        if(getItem(entriesWidth).isCollapsed()==true) 
                        {
                            // Example: a group at 5 with 2 children in an 8-entry list gives 5+2,
                            // the last index 7, so the group is counted and the walk stops with
                            // bottomIndex 5.
                            if((entriesWidth+getItem(entriesWidth).getChildCount())==items.size()-1) 
                            {
                                entriesWidth++;
                                space-=rowHeight;
                                break;
                            }
                            else 
                            {
                                if((space-rowHeight)>0) 
                                {
                                    entriesWidth+=getItem(entriesWidth).getChildCount();
                                }
                            }
                        }
                    }
                }
                entriesWidth++;
                space-=rowHeight;
            }
            bottomIndex=entriesWidth-1;
            if(space>0) 
            {
                dirty=true;
                return true;
            }
            return false;
        }
    }
    
    
    /**
     * Stores the message in field 55 of screen.groupItem, then re-sorts that group and its
     * children by removing and reinserting them, because insertEntry orders entries only as they
     * go in. The children are copied out first because removeEntry changes indices.
     */
    public void addMessage(String message) 
    {
        synchronized(items) 
        {
            screen.groupItem.setField(55, message);
            int parentIndex=indexOfEntry(screen.groupItem);
            Vector children=new Vector();
            if(screen.groupItem.getChildCount()>0) 
            {
                for(int i = parentIndex + 1; i <= parentIndex + screen.groupItem.getChildCount(); i++) 
                {
                    children.addElement(getItem(i));
                }
                // Removes from the last child back to the first; working from the end leaves the
                // lower indices still to visit unchanged. The start expression reduces to
                // parentIndex plus the child count.
                for(int i2 = (parentIndex + screen.groupItem.getChildCount())-1+1; i2 > parentIndex; i2--) 
                {
                    removeEntry(getItem(i2));
                }
            }
            removeEntry(screen.groupItem);
            // Re-adds the group, then each child in its original order, each with shouldSelect
            // true, so every insert moves the window; the final selectAt settles it on the group.
            insertEntry(screen.groupItem, true, screen.groupItem.isCollapsed());
            for(int i = 0; i < children.size(); i++) 
            {
                insertEntry((ChatEntry2) children.elementAt(i), true, screen.groupItem.isCollapsed());
            }
            selectAt(indexOfEntry(screen.groupItem));
        }
    }
    
    
    /**
     * Applies new per-service status values to the first child whose contact id equals screenId;
     * -1 in any argument leaves that field alone. It then derives one overall status, reports it
     * through screen.scrollRoster, stores it in field 69 and reinserts the entry in its sorted
     * place. With no match nothing changes.
     */
    public void updateStatus(int screenId, int messengerStatus, int yahooStatus, int aimStatus, int iconId) 
    {
        synchronized(items) 
        {
            int i = 0;
            ChatEntry2 selectedScreenEntry = null;
            while(i < items.size()) 
            {
                if(getItem(i).getType()!=1 || getItem(i).getContactId()!=screenId) 
                {
                    i++;
                }
                else 
                {
                    boolean isSelected=false;
                    selectedScreenEntry=getItem(i);
                    if(messengerStatus!=-1) 
                    {
                        // Values are stored as decimal strings through setField.
                        selectedScreenEntry.setField(58, new StringBuffer().append(messengerStatus).toString());
                    }
                    if(yahooStatus!=-1) 
                    {
                        selectedScreenEntry.setField(60, new StringBuffer().append(yahooStatus).toString());
                    }
                    if(aimStatus!=-1) 
                    {
                        selectedScreenEntry.setField(76, new StringBuffer().append(aimStatus).toString());
                    }
                    if(iconId!=-1) 
                    {
                        selectedScreenEntry.setField(78, new StringBuffer().append(iconId).toString());
                    }
                    // The overall status comes from the first username/status pair, checked in the
                    // order native then the three other services, that has a username and a status
                    // other than 99. If every pair with a username is at 99, the first pair with a
                    // username supplies it; with no username at all it stays 99. Example: a native
                    // username at 99 and the second service at 1 give 1.
                    int statusIcon = 99;
                    if(selectedScreenEntry.getNativeUsername()==null || selectedScreenEntry.getNativeStatus()==99) 
                    {
                        if(selectedScreenEntry.getMsnUsername()==null || selectedScreenEntry.getMsnStatus()==99) 
                        {
                            if(selectedScreenEntry.getYahooUsername()==null || selectedScreenEntry.getYahooStatus()==99) 
                            {
                                if(selectedScreenEntry.getAimUsername()==null || selectedScreenEntry.getAimStatus()==99) 
                                {
                                    if(selectedScreenEntry.getNativeUsername()!=null) 
                                    {
                                        statusIcon=selectedScreenEntry.getNativeStatus();
                                    }
                                    else if(selectedScreenEntry.getMsnUsername()!=null) 
                                    {
                                        statusIcon=selectedScreenEntry.getMsnStatus();
                                    }
                                    else if(selectedScreenEntry.getYahooUsername()!=null) 
                                    {
                                        statusIcon=selectedScreenEntry.getYahooStatus();
                                    }
                                    else if(selectedScreenEntry.getAimUsername() != null) 
                                    {
                                        statusIcon = selectedScreenEntry.getAimStatus();
                                    }
                                }
                                else 
                                {
                                    statusIcon=selectedScreenEntry.getAimStatus();
                                }
                            }
                            else 
                            {
                                statusIcon=selectedScreenEntry.getYahooStatus();
                            }
                        }
                        else 
                        {
                            statusIcon=selectedScreenEntry.getMsnStatus();
                        }
                    }
                    else 
                    {
                        statusIcon=selectedScreenEntry.getNativeStatus();
                    }
                    screen.scrollRoster(screenId, statusIcon);
                    selectedScreenEntry.setField(69, new StringBuffer().append(statusIcon).toString());
                    // Whether the entry was selected is captured before removal, so insertEntry
                    // can keep it selected.
                    if(i==getSelectedIndex()) 
                    {
                        isSelected=true;
                    }
                    // An entry with no alternate contact and no native username, whose other
                    // services all sit at 99, is removed and not re-added when
                    // AppState.showOfflineContacts is false.
                    if(selectedScreenEntry.getAlternateContact()==null && selectedScreenEntry.getNativeUsername()==null && statusIcon==99 && (selectedScreenEntry.getMsnUsername() != null || selectedScreenEntry.getYahooUsername() != null || selectedScreenEntry.getAimUsername() != null)) 
                    {
                        if(!AppState.showOfflineContacts) 
                        {
                            removeEntry(getItem(i));
                            break;
                        }
                    }
                    removeEntry(getItem(i));
                    // Passing true when the hidden flag is 1 makes insertEntry skip its
                    // setCollapsed(false) and markGroup(0, ...) steps, leaving the group's
                    // collapsed state as it was.
                    insertEntry(selectedScreenEntry, isSelected, selectedScreenEntry.getHiddenFlag()==1);
                    break;
                }
            }
        }
    }

    
    /**
     * Rebuilds the constructor's starting rows but leaves topIndex, selectedIndex and bottomIndex
     * unchanged, so they may point past the remaining entries until a scroll or select method
     * runs.
     */
    public void reset() 
    {
        synchronized(items) 
        {
            items.removeAllElements();
            items.addElement(new ChatEntry2());
            if(AppState.mailUrl!=null) 
            {
                items.addElement(new ChatEntry2("Mail"));
            }
        }
    }

    
    /**
     * Writes flag as a decimal string into field 70 of the entry at start and of every type-1
     * entry directly after it, stopping at the first non-child or the end of the list. The
     * do-while writes the start entry whatever its type, so start must be a valid index.
     */
    public void markGroup(int flag, int start) 
    {
        synchronized(items) 
        {
            int index = start;
            do 
            {
                getItem(index).setField(70, new StringBuffer().append(flag).toString());
                index++;
            } 
            while(index<=items.size()-1 && getItem(index).getType() == 1);
        }
    }
    
    
    /**
     * For service code 1, 2 or 3, collects every child holding that service's username, then sets
     * one status field to "99" on each and moves or drops it. Collecting first keeps the scan
     * clear of the index shifts that removeEntry and insertEntry cause. Any other code collects
     * nothing. Afterwards the window returns to the top.
     */
    public void removeByType(int screenType, boolean reorganize) 
    {
        synchronized(items) 
        {
            Vector contacts = new Vector();
            int i = 0;
            boolean isSelected;
            while(true) 
            {
                if(i >= items.size()) 
                {
                    break;
                }
                if(getItem(i).getType()==1) 
                {
                    if(screenType==1 && getItem(i).getMsnUsername() != null) 
                    {
                        contacts.addElement(getItem(i));
                    }
                    else if(screenType==2 && getItem(i).getYahooUsername() != null) 
                    {
                        contacts.addElement(getItem(i));
                    }
                    else if(screenType==3 && getItem(i).getAimUsername() != null) 
                    {
                        contacts.addElement(getItem(i));
                    }
                }
                i++;
            }
            int protStatusField = 0;
            for(int i2 = 0; i2 < contacts.size(); i2++) 
            {
                ChatEntry2 contact = (ChatEntry2) contacts.elementAt(i2);
                isSelected=false;
                // isSelected is true here when the contact has neither of the other two usernames
                // checked for this code.
                if(screenType==1) 
                {
                    protStatusField=60;
                    if(contact.getAimUsername() == null && contact.getYahooUsername() == null) 
                    {
                        isSelected=true;
                    }
                }
                else if(screenType == 2) 
                {
                    protStatusField = 76;
                    if(contact.getAimUsername()==null && contact.getMsnUsername()==null) 
                    {
                        isSelected=true;
                    }
                }
                else if(screenType==3) 
                {
                    protStatusField=78;
                    if(contact.getYahooUsername()==null && contact.getMsnUsername()==null) 
                    {
                        isSelected=true;
                    }
                }
                contact.setField(protStatusField, "99");
                // Entries with no native username, no alternate contact and neither checked
                // username are dropped. Others are taken out, get field 69 recomputed and are
                // reinserted in their new sorted place.
                if(contact.getNativeUsername()==null && contact.getAlternateContact()==null && isSelected) 
                {
                    removeEntry(contact);
                }
                else 
                {
                    removeEntry(contact);
                    // Field 69 is rebuilt from "99": the native status applies when there is a
                    // native username, and each other service's status is tried in turn only while
                    // getPresence() still returns 99.
                    contact.setField(69, "99");
                    if(contact.getNativeUsername() != null) 
                    {
                        contact.setField(69, new StringBuffer().append(contact.getNativeStatus()).toString());
                    }
                    if(contact.getMsnUsername() != null && contact.getPresence()==99) 
                    {
                        contact.setField(69, new StringBuffer().append(contact.getMsnStatus()).toString());
                    }
                    if(contact.getYahooUsername() != null && contact.getPresence()==99) 
                    {
                        contact.setField(69, new StringBuffer().append(contact.getYahooStatus()).toString());
                    }
                    if(contact.getAimUsername() != null && contact.getPresence()==99) 
                    {
                        contact.setField(69, new StringBuffer().append(contact.getAimStatus()).toString());
                    }
                    insertEntry(contact, false, contact.getHiddenFlag()==1);
                }
            }
            selectedIndex=0;
            topIndex=0;
            fillFrom(0);
        }
    }
    

    /**
     * Linear search for the first type-1 entry with contact id n, or -1; a contact listed under
     * several groups reports only its first position.
     */
    public int indexOfChild(int n) 
    {
        synchronized(items) 
        {
            for(int i = 0; i < items.size(); i++) 
            {
                if(getItem(i).getType() == 1 && getItem(i).getContactId() == n) 
                {
                    return i;
                }
            }   
            return -1;
        }
    }
    

    /**
     * Linear search for the first type-0 entry with group id n, or -1.
     */
    public int indexOfParent(int n) 
    {
        synchronized(items) 
        {
            for(int i = 0; i < items.size(); i++) 
            {
                if(getItem(i).getType() == 0 && getItem(i).getGroupId() == n) 
                {
                    return i;
                }
            }
            return -1;
        }
    }
    
    
    /**
     * Matches by ids, never by reference. A group matches the type-0 row with its group id. A
     * child is searched only within the contiguous child run after the type-0 row with its group
     * id, so the same contact id under another group is not found. Entries of any other type
     * always give -1.
     */
    public int indexOfEntry(ChatEntry2 chatEntry2) 
    {
        synchronized(items) 
        {
            for(int i = 0; i < items.size(); i++) 
            {
                if(getItem(i).getType() == 0) 
                {
                    if(chatEntry2.getType() == 1) 
                    {
                        if(getItem(i).getGroupId() == chatEntry2.getGroupId()) 
                        {
                            // The inner loop advances the shared counter, so the outer loop
                            // resumes after the scanned run.
                            i++;
                            for(; i < items.size(); i++) 
                            {
                                if(getItem(i).getType()!=1) 
                                {
                                    break;
                                }
                                if(getItem(i).getContactId()==chatEntry2.getContactId()) 
                                {
                                    return i;
                                }
                            }
                        }
                    }
                    else if(chatEntry2.getType()==0) 
                    {
                        if(getItem(i).getGroupId()==chatEntry2.getGroupId()) 
                        {
                            return i;
                        }
                    }
                }
            }
            return -1;
        }
    }
    

    public int getSelectedIndex() 
    {
        return selectedIndex;
    }
    

    /**
     * Returns a new Vector of the type-0 rows in list order, starting at index 1 so the first
     * entry is never included.
     */
    public Vector getTopLevel() 
    {
        synchronized(items) 
        {
            Vector topLevel = new Vector();
            for(int i = 1; i < items.size(); i++) 
            {
                if(getItem(i).getType()==0) 
                {
                    topLevel.addElement(getItem(i));
                }
            }
            return topLevel;
        }
    }
    

    /**
     * Unsynchronized read; an index outside 0 to size-1 makes Vector.elementAt throw
     * ArrayIndexOutOfBoundsException. Every call in this class happens under the items lock.
     */
    public ChatEntry2 getItem(int n) 
    {
        return (ChatEntry2) items.elementAt(n);
    }
    
    
    /**
     * Applies isExpanded to the selected row through setCollapsed and marks the rows from
     * startIndex+1 onward with 1 or 0. startIndex should therefore be the selected group's index.
     * bottomIndex is then recomputed because the group's row count changed.
     */
    public void toggleGroup(boolean isExpanded, int startIndex) 
    {
        synchronized(items) 
        {
            getItem(selectedIndex).setCollapsed(isExpanded);
            markGroup(isExpanded ? 1 : 0, startIndex+1);
            fillFrom(topIndex);
        }
    }
    
    
    /**
     * Draws the window either downward from topIndex or upward from bottomIndex. Upward is chosen
     * when the selection sits on a full last row, so that row lines up with the bottom edge. A
     * selection strictly inside the window keeps the previous direction from scrollDir, and dirty
     * forces downward. Icon 52 is drawn at the centre of the list area before any row.
     */
    public void paint(Graphics g) 
    {
        synchronized(items) 
        {
            int space;
            int i;
            int direction = 0;
            int startX=margin;
            int startY=AppState.panelTop+margin+2;
            g.drawRGB(AppState.getIconPixels(52), 0, 12, startX + (listWidth / 2), startY + (listHeight / 2), 12, 12, true);
            if(dirty) 
            {
                setDirty(false);
            }
            else if(topIndex!=bottomIndex) 
            {
                // Re-measures from top to bottom the way fillFrom does; painting switches upward
                // only if those rows use the full height, with j at or below 0.
                if(getSelectedIndex()==bottomIndex) 
                {
                    int j=listHeight;
                    int k=topIndex;
                    while(j>0 && k<=bottomIndex) 
                    {
                        if(getItem(k).getType()==0) 
                        {
                            if(getItem(k).getChildCount()>0) 
                            {
                                if(getItem(k).isCollapsed()==true) 
                                {
                                    k+=getItem(k).getChildCount();
                                }
                            }
                        }
                        k++;
                        j-=rowHeight;
                    }
                    if(j<=0) 
                    {
                        direction=1;
                    }
                }
                else if(getSelectedIndex()!=topIndex) 
                {
                    direction=scrollDir==0 ? 0 : 1;
                }
            }
            scrollDir=direction;
            // direction 0 paints downwards from topIndex, 1 paints upwards from bottomIndex
            int entriesWidth=direction==0 ? 0 : listHeight-margin-2;
            if(direction==0) 
            {
                i=topIndex;
                while(entriesWidth<listHeight && i<=items.size()-1) 
                {
                    if(getItem(i).getType()==0) 
                    {
                        space=entriesWidth;
                        // Collapsed groups with children skip their children here just as in
                        // fillFrom, so downward painting never draws their hidden rows.
                        paintItem(startX, startY + space, i==getSelectedIndex(), getItem(i).getGroupName(), getItem(i).isCollapsed(), g);
                        if(getItem(i).getChildCount()>0) 
                        {
                            if(getItem(i).isCollapsed()==true) 
                            {
                                i+=getItem(i).getChildCount();
                            }
                        }
                    }
                    else if(getItem(i).getType()==1) 
                    {
                        ChatEntry2 contact = getItem(i);
                        // The service label picks which icon set paintChild uses, in the same
                        // order as updateStatus. The first pair with a username and a status other
                        // than 99 wins; failing that, the first non-native service with a
                        // username, otherwise the default label stays. The upward branch repeats
                        // this cascade.
                        String serviceName = "mig33";
                        if(contact.getNativeUsername()==null || contact.getNativeStatus()==99) 
                        {
                            if(contact.getMsnUsername()==null || contact.getMsnStatus()==99) 
                            {
                                if(contact.getYahooUsername()==null || contact.getYahooStatus()==99) 
                                {
                                    if(contact.getAimUsername()==null || contact.getAimStatus()==99) 
                                    {
                                        if(contact.getNativeUsername()==null) 
                                        {
                                            if(contact.getMsnUsername()!=null) 
                                            {
                                                serviceName="MSN";
                                            }
                                            else if(contact.getYahooUsername()!=null) 
                                            {
                                                serviceName="Yahoo!";
                                            }
                                            else if(contact.getAimUsername()!=null) 
                                            {
                                                serviceName="AIM";
                                            }
                                        }
                                    }
                                    else 
                                    {
                                        serviceName="AIM";
                                    }
                                }
                                else 
                                {
                                    serviceName="Yahoo!";
                                }
                            }
                            else 
                            {
                                serviceName="MSN";
                            }
                        }
                        paintChild(startX, startY + entriesWidth, i==getSelectedIndex(), contact.getDisplayName(), contact.getPresence(), g, serviceName);
                    }
                    else 
                    {
                        paintHeader(startX, startY + entriesWidth, i==getSelectedIndex(), getItem(i).getType(), g);
                    }
                    i++;
                    entriesWidth+=rowHeight;
                }
                // The offset passes listHeight only when the last drawn row reached past the list
                // area, and only then is the down arrow drawn.
                if(entriesWidth>listHeight) 
                {
                    AppState.drawArrowDown(g, startX+listWidth-10, startY+listHeight-8);
                }
                if(topIndex!=0) 
                {
                    AppState.drawArrowUp(g, startX+listWidth-6, startY+2);
                }
            }
            else 
            {
                i=bottomIndex;
                while(entriesWidth>0 && i>=0) 
                {
                    // Going upward, groups do not jump over children; instead, the type-1 branch
                    // skips children whose hidden flag is not 0 without using space.
                    if(getItem(i).getType()==0) 
                    {
                        space=entriesWidth-rowHeight;
                        paintItem(startX, startY+space, i==getSelectedIndex(), getItem(i).getGroupName(), getItem(i).isCollapsed(), g);
                        entriesWidth-=rowHeight;
                    }
                    else if(getItem(i).getType()==1) 
                    {
                        ChatEntry2 contact = getItem(i);
                        String serviceName = "mig33";
                        if(contact.getNativeUsername()==null || contact.getNativeStatus()==99) 
                        {
                            if(contact.getMsnUsername() == null || contact.getMsnStatus() == 99) 
                            {
                                if(contact.getYahooUsername() == null || contact.getYahooStatus() ==99) 
                                {
                                    if(contact.getAimUsername() == null || contact.getAimStatus() == 99) 
                                    {
                                        if(contact.getNativeUsername() == null) 
                                        {
                                            if(contact.getMsnUsername()!=null) 
                                            {
                                                serviceName = "MSN";
                                            }
                                            else if(contact.getYahooUsername()!=null) 
                                            {
                                                serviceName = "Yahoo!";
                                            }
                                            else if(contact.getAimUsername()!=null) 
                                            {
                                                serviceName = "AIM";
                                            }
                                        }
                                    }
                                    else 
                                    {
                                        serviceName="AIM";
                                    }
                                }
                                else 
                                {
                                    serviceName="Yahoo!";
                                }
                            }
                            else 
                            {
                                serviceName="MSN";
                            }
                        }
                        if(contact.getHiddenFlag()==0) 
                        {
                            paintChild(startX, startY + (entriesWidth - rowHeight), i == getSelectedIndex(), contact.getDisplayName(), contact.getPresence(), g, serviceName);
                            entriesWidth-=rowHeight;
                        }
                    }
                    else 
                    {
                        paintHeader(startX, startY + (entriesWidth - rowHeight), i == getSelectedIndex(), getItem(i).getType(), g);
                        entriesWidth-=rowHeight;
                    }
                    i--;
                }
                // The up arrow appears when the rows used all the height, meaning rows above were
                // cut off.
                if(entriesWidth<=0) 
                {
                    AppState.drawArrowUp(g, startX+listWidth-10, startY+2);
                }
                // The down arrow appears when a row follows bottomIndex, except when the bottom
                // row is a collapsed group whose children run to the end of the list.
                if(bottomIndex+1<=items.size()-1) 
                {
                    if(getItem(bottomIndex + 1).getType()==0) 
                    {
                        AppState.drawArrowDown(g, startX + listWidth - 10, startY + listHeight - 8);
                    }
                    else if(getItem(bottomIndex).getType()==1) 
                    {
                        AppState.drawArrowDown(g, startX + listWidth - 10, startY + listHeight - 8);
                    }
                    else if(getItem(bottomIndex).isCollapsed()==false) 
                    {
                        AppState.drawArrowDown(g, startX + listWidth - 10, startY + listHeight - 8);
                    }
                    else if((bottomIndex + getItem(bottomIndex).getChildCount()) != items.size()-1) 
                    {
                        AppState.drawArrowDown(g, startX + listWidth - 10, startY + listHeight - 8);
                    }
                }
            }
        }
    }
    

    /**
     * Paints a row that is neither group nor child: type 3 shows "Chat Rooms", and any other type
     * shows "Mail" with AppState.spareIndex in brackets. The icon is 0 for type 3, otherwise 50 or
     * 51 depending on whether spareIndex is above 0.
     */
    public void paintHeader(int x, int y, boolean selected, int serviceId, Graphics g) 
    {
        // Font.getFont(64, style, 8) uses MIDP's FACE_PROPORTIONAL and SIZE_SMALL, with style 1
        // (STYLE_BOLD) for the selected row and 0 (STYLE_PLAIN) otherwise; paintItem and
        // paintChild open with the same call.
        g.setFont(Font.getFont(64, selected ? 1 : 0, 8));
        int strHeight=AppState.fontHeight(g);
        String name=serviceId==3 ? "Chat Rooms" : new StringBuffer("Mail (").append(AppState.spareIndex).append(")").toString();
        // Truncating to the width left after the icon and gaps keeps the highlight box, sized from
        // the truncated string, inside the list.
        name=AppState.truncateText(name, listWidth-2*gap-iconSize-4, g);
        if(selected) 
        {
            g.setColor(242, 245, 251);
            // The highlight box starts at the text column, x+2*gap+iconSize, and is three pixels
            // wider than the text.
            g.fillRect(x+2*gap+iconSize, y+1, g.getFont().stringWidth(name)+3, rowHeight-2);
            g.setColor(51, 85, 153);
            g.drawRect(x+2*gap+iconSize, y+1, g.getFont().stringWidth(name)+3, rowHeight-2);
        }
        g.setColor(0, 0, 0);
        // 4 | 16 is Graphics.LEFT | Graphics.TOP, so the y given is the text's top edge, chosen to
        // centre the text in the row.
        g.drawString(name, x+gap+gap+iconSize + 2, (y + (rowHeight / 2)) - (strHeight / 2), 4 | 16);
        byte iconId= serviceId==3 ? (byte)0 : AppState.spareIndex>0 ? (byte)50 : (byte)51;
        // drawRGB with offset 0 and scan length 12 draws a 12 by 12 ARGB icon with alpha; y +
        // rowHeight/2 - 6 centres it in the row.
        g.drawRGB(AppState.getIconPixels(iconId), 0, 12, x + gap, y + (rowHeight / 2) - 6, 12, 12, true);
    }
    

    /**
     * Paints a group row with text colour (51, 85, 153), the same as the highlight border, and
     * icon 6 when group is true, otherwise 5; paint passes the group's collapsed state as group.
     */
    public void paintItem(int x, int y, boolean selected, String name, boolean group, Graphics g) 
    {
        g.setFont(Font.getFont(64, selected ? 1 : 0, 8));
        int strHeight=AppState.fontHeight(g);
        // The truncation width reserves 10 extra pixels for a non-null name and 4 otherwise.
        name=AppState.truncateText(name, listWidth-2*gap-iconSize-(name!=null ? 10 : 4), g);
        if(selected) 
        {
            g.setColor(242, 245, 251);
            g.fillRect(x+2*gap+iconSize, y+1, g.getFont().stringWidth(name)+3, rowHeight-2);
            g.setColor(51, 85, 153);
            g.drawRect(x+2*gap+iconSize, y+1, g.getFont().stringWidth(name)+3, rowHeight-2);
        }
        int nameColor=51;
        int nameColor2=85;
        g.setColor(nameColor, nameColor2, 153);
        g.drawString(name, x+2*gap+iconSize+2, (y+(rowHeight/2))-(strHeight/2), 4 | 16);
        
        byte iconId;
        if(group) 
        {
            iconId=6;
        }
        else 
        {
            iconId=5;
        }
        g.drawRGB(AppState.getIconPixels(iconId), 0, 12, x + gap, y + (rowHeight / 2) - 6, 12, 12, true);
    }
    
    
    /**
     * Paints a child row indented deeper than group rows. itemType receives the entry's presence
     * and, with serviceName, picks one icon: presence 1, 4, 3 and 99 each select a block of four
     * icons, and the label chooses within that block. In each block, any label not matched earlier
     * takes the last icon. Any other presence draws no icon.
     */
    public void paintChild(int x, int y, boolean isSelected, String name, int itemType, Graphics g, String serviceName) 
    {
        g.setFont(Font.getFont(64, isSelected?1:0, 8));
        name=AppState.truncateText(name, listWidth-iconSize-3*indent-10, g);
        if(isSelected) 
        {
            g.setColor(242, 245, 251);
            g.fillRect(x+3*indent+iconSize, y+1, g.getFont().stringWidth(name)+3, rowHeight-2);
            g.setColor(51, 85, 153);
            g.drawRect(x+3*indent+iconSize, y+1, g.getFont().stringWidth(name)+3, rowHeight-2);
        }
        // With indent 4 and iconSize 12, the status icon spans x+8 to x+20, the highlight box
        // starts at x+24 and the text at x+26.
        int indentX=2*indent;
        int statusIconY=y+(rowHeight/2)-6;
        if(itemType==1) 
        {
            if(serviceName.equals("mig33")) 
            {
                g.drawRGB(AppState.getIconPixels(10), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else if (serviceName.equals("MSN")) 
            {
                g.drawRGB(AppState.getIconPixels(15), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else if(serviceName.equals("Yahoo!")) 
            {
                g.drawRGB(AppState.getIconPixels(30), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else 
            {
                g.drawRGB(AppState.getIconPixels(35), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
        }
        else if(itemType==4) 
        {
            if(serviceName.equals("mig33")) 
            {
                g.drawRGB(AppState.getIconPixels(11), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else if (serviceName.equals("MSN")) 
            {
                g.drawRGB(AppState.getIconPixels(16), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else if(serviceName.equals("Yahoo!")) 
            {
                g.drawRGB(AppState.getIconPixels(31), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else 
            {
                g.drawRGB(AppState.getIconPixels(36), 0, 12, x + indentX, statusIconY, 12, 12, true);
            }
        }
        else if(itemType==3) 
        {
            if(serviceName.equals("mig33")) 
            {
                g.drawRGB(AppState.getIconPixels(12), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else if(serviceName.equals("MSN")) 
            {
                g.drawRGB(AppState.getIconPixels(17), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else if(serviceName.equals("Yahoo!")) 
            {
                g.drawRGB(AppState.getIconPixels(32), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else 
            {
                g.drawRGB(AppState.getIconPixels(37), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
        }
        else if(itemType==99) 
        {
            if(serviceName.equals("mig33")) 
            {
                g.drawRGB(AppState.getIconPixels(14), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else if(serviceName.equals("MSN")) 
            {
                g.drawRGB(AppState.getIconPixels(19), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else if(serviceName.equals("Yahoo!")) 
            {
                g.drawRGB(AppState.getIconPixels(34), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
            else 
            {
                g.drawRGB(AppState.getIconPixels(39), 0, 12, x+indentX, statusIconY, 12, 12, true);
            }
        }
        g.setColor(0,0,0);
        g.drawString(name, x+3*indent+iconSize+2, (y + (rowHeight / 2) - (AppState.fontHeight(g) / 2)), 4 | 16);
    }

    
    /**
     * Repeats the static initializer's assignments, restoring the layout constants and cursors
     * after staticSuperCleaningRoutine has zeroed them; listHeight and listWidth are re-read from
     * AppState at call time. rowHeight, items and selectedIndex are not restored here; the
     * constructor sets them.
     */
    public static void staticClinitSuperClone() 
    {
        MultiME.classLoaded("o");
        margin = 2;
        gap = 3;
        spacing = 10;
        listHeight=AppState.panelHeight-2*margin;
        listWidth=AppState.screenWidth-2*margin;
        indent=4;
        topIndex=0;
        scrollDir=0;
        iconSize=12;
        dirty=false;
    }


    /**
     * Zeroes every static and drops the shared Vector, so any method touching items throws
     * NullPointerException until a constructor builds a new one; bottomIndex, being per instance,
     * is left alone.
     */
    public static void staticSuperCleaningRoutine() 
    {
        rowHeight=0;
        margin=0;
        gap=0;
        spacing=0;
        listHeight=0;
        listWidth=0;
        indent=0;
        topIndex=0;
        scrollDir=0;
        iconSize=0;
        dirty=false;
        items=null;
        selectedIndex=0;
    }
}
