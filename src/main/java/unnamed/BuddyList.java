/*
 * Keeps the contact list as one flat Vector of entries, with group heads (type 0), their contacts
 * (type 1) directly after each head, and header rows of other types, and draws a window of it onto
 * the canvas. The window is described by cursorIndex (first shown entry), focusIndex (last shown
 * entry) and selectedIndex. Navigation, insert and remove methods move these and then call
 * fitsFrom to recompute focusIndex, and paint reads them to choose a drawing direction. The list,
 * cursor and selection are static, so every instance shares them, and most methods lock the list
 * Vector while they work.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class BuddyList
{
	/**
	 * Reports the class load to the MultiME runtime under the tag shown; staticClinitSuperClone
	 * repeats the same call.
	 */
	static
	{
		MultiME.classLoaded("cy");
	}

	/**
	 * Canvas that supplies the line height, the group selected for renaming and the room-selection
	 * callback used by updateStatus.
	 */
	private MessengerCanvas owner;
	/**
	 * Height of one drawn row, set by the constructor; it stays 0 until an instance is built.
	 */
	public static int rowHeight;
	public static int padding = 2;
	public static int indent = 3;
	public static int spacing = 10;
	/**
	 * Read from MessengerCanvas when the class initialises, so later panel or screen size changes
	 * apply only after staticClinitSuperClone recomputes these.
	 */
	public static int listHeight = MessengerCanvas.panelHeight - 2 * padding;
	public static int listWidth = MessengerCanvas.screenWidth - 2 * padding;
	public static int colGap = 4;
	/**
	 * Unlike the cursor and the selection, this is per instance, and every fitsFrom call rewrites
	 * it.
	 */
	public int focusIndex = 0; //index of the last visible item
	public static int cursorIndex = 0; //index of the first visible item
	/**
	 * Keeps the direction the last paint chose, so the next paint can reuse it while the selection
	 * moves inside the window.
	 */
	private static int drawMode = 0; //0 down, 1 up
	private static int selectedIndex; //currently selected item index
	/**
	 * Shared entry list and the lock object for most methods; the constructor and
	 * staticSuperCleaningRoutine replace it.
	 */
	private static Vector items;
	private static int iconWidth = 12;
	private static boolean dirty = false; //forces a top-down redraw on the next paint
	
	/**
	 * Replaces the shared list with a fresh one holding the fixed top entries, resets the
	 * selection and derives rowHeight from the owner's line height. Example: lineHeight 5 gives
	 * 11, which is raised to the 13-pixel minimum so a 12-pixel icon fits; lineHeight 10 gives 16.
	 * cursorIndex is not reset here.
	 */
	public BuddyList(MessengerCanvas owner)
	{
		this.owner = owner;
		items = new Vector();
		selectedIndex = 0;
		rowHeight = owner.lineHeight + 6;
		if (rowHeight < iconWidth + 1)
			rowHeight = iconWidth + 1;
		
		// getGroupItems starts its scan at index 1, past this entry.
		items.addElement(new Contact()); //chat
		if (MessengerCanvas.mailUrl != null)
			items.addElement(new Contact("Mail")); //mail
	}
	
	public void setDirty(boolean dirty) {
		BuddyList.dirty = dirty;
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * Puts the window at the end of the list. It selects the last entry that is not a state-1
	 * contact and makes it the last shown entry, then counts rows backwards to find the first
	 * shown entry.
	 */
	public void scrollToBottom()
	{
		synchronized(items)
		{
			//select the last visible item, skipping offline contacts at the end of the list
			int maxIndex = (items.size() - 1);
			
			Contact selected;
			
			while (true)
			{
				selected = getItem(maxIndex);
				// When the last entry is a state-1 contact, the do-while steps back over the whole
				// run of contacts before it, whatever their state, so the search lands on the
				// entry above that run and the loop checks it again.
				if (selected.getType() == 1 && selected.getState() == 1)
				{
					do
					{
						maxIndex--;
					}
					while (getItem(maxIndex).getType() == 1);
				}
				else break;
			}
			
			focusIndex = maxIndex; //the last selected item is the last visible one
			selectedIndex = maxIndex;
			
			// Counting continues while the remaining space is not negative, so one partly fitting
			// row is included. Example: listHeight 40 and rowHeight 13 give remaining 40, 27, 14,
			// 1 and then -12, so four entries are counted and cursorIndex becomes the last shown
			// index minus 3.
			int remaining = listHeight;
			
			while (remaining >= 0 && maxIndex >= 0)
			{
				// A run of contacts that ends in a state-1 contact is passed over as a whole, and
				// the row is charged to the entry above the run.
				if (getItem(maxIndex).getType() == 1 && getItem(maxIndex).getState() == 1)
				{
					do
					{
						maxIndex--; //count backward over the offline contacts
					}
					while (getItem(maxIndex).getType() == 1);
				}
				
				remaining -= rowHeight;
				
				maxIndex--;
			}
			
			cursorIndex = maxIndex + 1; //first item to show so that the list ends with the last item
		}
	}
	
	/**
	 * Page-down step. The first call moves the selection to the last shown entry. A call while the
	 * selection is already there makes that entry the new top and selects the last entry of the
	 * new page, or falls back to scrollToBottom when fewer entries remain than the window holds.
	 */
	public void refreshSelection()
	{
		synchronized(items)
		{
			if (getSelectedIndex() != focusIndex)
			{
				selectedIndex = focusIndex;
			}
			else
			{
				//measure to the end, if the items can't fill the list then show the end of the list, else put at top
				cursorIndex = focusIndex;
				int remaining = listHeight;
				int i = cursorIndex;
				// Each entry uses one row, and a group head whose isGroupOpen() is true also skips
				// its children, as paint does. The loop ends with i one past the last entry that
				// got a row, which is why i - 1 is used below.
				while (remaining > 0 && i <= (items.size() - 1))
				{
					remaining -= rowHeight;
					if (getItem(i).getType() == 0)
					{
						if (getItem(i).isGroupOpen())
							i = i + getItem(i).getChildCount();
					}
						
					i++;
				}
					
				if (remaining > 0) //not enough items to fill the list
				{
					//scroll to bottom and update selected index
					scrollToBottom();
				}
				else
				{
					//put at top and update selected index accordingly
					focusIndex = i - 1;
					selectedIndex = i - 1;
				}
			}
		}
	}
	
	/**
	 * fitsFrom then sets focusIndex to the last entry that fits from index 0.
	 */
	public void scrollToTop()
	{
		synchronized(items)
		{
			cursorIndex = 0;
			selectedIndex = 0;
			fitsFrom(cursorIndex);
		}
	}

	/**
	 * Page-up counterpart of refreshSelection. The first call moves the selection to the first
	 * shown entry. A second call makes that entry the last shown one and slides the window up by a
	 * page, or goes to the top when everything above it fits.
	 */
	public void scrollUpToSelection()
	{
		synchronized(items)
		{
			if (getSelectedIndex() != cursorIndex)
			{
				selectedIndex = cursorIndex;
			}
			else
			{
				focusIndex = cursorIndex;
				// Walking back from the current top, state-1 contacts cost no space, and every
				// other entry, group children included, costs one row. The entry whose row drives
				// the space negative becomes the new top. Example: listHeight 40, rowHeight 13,
				// top at 10 and no state-1 contacts: space goes 27, 14, 1, -12 over entries 10 to
				// 7, so entries 7 to 10 form the new page.
				int remaining = listHeight;
				int i = cursorIndex;
				while (remaining >= 0 && i >= 0)
				{
					if (getItem(i).getType() == 1)
					{
						if (getItem(i).getState() != 1)
							remaining -= rowHeight;
					}
					else remaining -= rowHeight;
					i--;
				}
				
				if (remaining >= 0) //fits, easy
				{
					scrollToTop();
				}
				else
				{
					//slide up
					cursorIndex = i + 1;
					selectedIndex = i + 1;
				}
				
			}
		}
	}

	/**
	 * Moves the selection one visible entry down. When the selection is already on the last shown
	 * entry, the window scrolls by one entry; when no visible entry follows the window, it wraps
	 * to the top.
	 */
	public void pageDown()
	{
		synchronized(items)
		{
			if (getSelectedIndex() >= focusIndex)
			{
				int next = nextVisibleIndex(focusIndex); //if the last visible item can't move on, we are on the last page and wrap to the top
				if (next == focusIndex) //no scroll can be done
				{
					//refresh to top
					scrollToTop();
					return;
				}
				// The top moves one visible step, so the window keeps its height as the selection
				// passes the old bottom.
				cursorIndex = nextVisibleIndex(cursorIndex);
			}
			selectedIndex = nextVisibleIndex(getSelectedIndex());

			// Recomputes focusIndex from the top, which may have moved.
			fitsFrom(cursorIndex);
		}
	}

	/**
	 * Moves the selection one visible entry up and scrolls the top up with it when the selection
	 * is on the first shown entry; from index 0 it wraps to the bottom through scrollToBottom.
	 */
	public void moveUp()
	{
		synchronized(items)
		{
			if (getSelectedIndex() > 0)
			{
				if (getSelectedIndex() == cursorIndex)
				{
					cursorIndex = previousVisibleIndex(cursorIndex);
					selectedIndex = cursorIndex;
					// Marking the list dirty makes the next paint draw top-down from the new top,
					// so the newly exposed entry appears on the first row.
					setDirty(true);
				}
				else selectedIndex = previousVisibleIndex(getSelectedIndex());
				
				fitsFrom(cursorIndex);
			}
			else
				scrollToBottom();
		}
	}
	
	/**
	 * Returns the visible entry before currentIndex. An index past the end, as left by a removal,
	 * is simply lowered by one. Otherwise, when the entry before is a contact, state-1 contacts
	 * are skipped first; when it is not, a type-3 entry at currentIndex returns currentIndex
	 * unchanged. Example: with entry 2 a contact in state 0 and entry 3 a contact in state 1, a
	 * call for 4 skips 3 and returns 2. On the in-range path currentIndex must be at least 1,
	 * because entry currentIndex - 1 is read.
	 */
	public int previousVisibleIndex(int currentIndex)
	{
		synchronized(items)
		{
			int nextIndex = currentIndex;
			
			if (currentIndex > items.size() - 1)
			{
				nextIndex--;
			}
			else
			{
				if (getItem(currentIndex - 1).getType() == 1)
				{
					//skip offline contacts
					while ((getItem(nextIndex - 1).getType() == 1) && (getItem(nextIndex - 1).getState() == 1))
					{
						nextIndex--;
					}
				}
				else if (getItem(currentIndex).getType() == 3)
					return currentIndex; //dont move up if we already reached the display header!!
				
				nextIndex--;
			}
			return nextIndex;
		}
	}
	
	/**
	 * Returns the next visible entry after currentIndex, skipping state-1 contacts, or
	 * currentIndex itself when none follows; pageDown detects the end by this unchanged result.
	 * Example: from a contact at 5 with only a state-1 contact at 6 after it, the skip reaches 6,
	 * no entry 7 exists, and 5 is returned.
	 */
	public int nextVisibleIndex(int currentIndex)
	{
		synchronized(items)
		{
			int nextIndex = currentIndex;
	
			if (nextIndex + 1 <= items.size() - 1)
			{
				int tempIndex = nextIndex;
				
				if (getItem(nextIndex + 1).getType() == 1)
				{
					//skip offline contacts
					while ((nextIndex + 1 <= items.size() - 1) && getItem(nextIndex + 1).getType() == 1 && getItem(nextIndex + 1).getState() == 1)
					{
						nextIndex++;
					}
				}
				
				if (nextIndex + 1 <= items.size() - 1)
					nextIndex++;
				else //no visible item follows -> cannot be scrolled
					nextIndex = tempIndex;
			}
			
			return nextIndex;
		}
	}
	
	/**
	 * Changes only an index past the end of the list, lowering it by one through
	 * previousVisibleIndex; indices in range come back as given.
	 */
	public int clampIndex(int currentIndex)
	{
		synchronized(items)
		{
			int nextIndex = currentIndex;
			
			if (currentIndex > items.size() - 1)
			{
				nextIndex = previousVisibleIndex(currentIndex);
			}
			return nextIndex;
		}
	}
	
	/**
	 * Removes the entry that findItemIndex matches to item, then shifts the cursor and the
	 * selection so the same entries stay in view. It returns false and changes nothing when there
	 * is no match.
	 */
	public boolean removeItem(Contact item)
	{
		synchronized(items)
		{
			int index = findItemIndex(item);
			if (index != -1)
			{
				// For a contact, flag 1 is set on the entry that findItemIndex finds for a probe
				// built from the contact's group id.
				if (item.getType() == 1)
				{
					//update the group head
					Contact tempContact = getItem(findItemIndex(new Contact("", item.getGroupId(), false, 0)));
					tempContact.setFlag(1, 1);
				}
				items.removeElementAt(index);
				
				// An entry removed above the top moves the top up one visible step. The same
				// happens when the removed entry was both the top and the last entry, which would
				// otherwise leave cursorIndex past the end.
				if ((index < cursorIndex) || (index == cursorIndex) && (index == items.size())) cursorIndex = previousVisibleIndex(cursorIndex);
				if ((index < getSelectedIndex()) || (index == cursorIndex) && (index == items.size())) selectedIndex = previousVisibleIndex(getSelectedIndex());
	
				selectedIndex = clampIndex(getSelectedIndex()); //clamp to a valid visible index just in case after removal the previous index is an offline contact
				
				// Recomputes the last shown entry after the shift.
				fitsFrom(cursorIndex);
				
				return true;
			}
			else return false;
		}
	}

	/**
	 * Inserts item at its sorted position: a group by lowercase name among the group heads, a
	 * contact inside its own group. With cursorRefresh the new entry becomes the selected top row.
	 * Without it, the cursor and the selection move past the new entry so the view stays on the
	 * same entries. saveLayout leaves the group's expanded state and its marks untouched.
	 */
	public void insertItem(Contact item, boolean cursorRefresh, boolean saveLayout)
	{
		synchronized(items)
		{
			int index = 0;
			
			if (item.getType() == 0)
			{
				// Stops at the first group head whose lowercase name is not below the new one, so
				// equal names insert before it, and past the last group the item goes to the end.
				// Example: with groups alpha and delta, inserting Charlie gives alpha, Charlie,
				// delta.
				while (!(index >= items.size()) && ((getItem(index).getType() != 0) || (getItem(index).getName().toLowerCase().compareTo(item.getName().toLowerCase()) < 0))) //order the groups alphabetically
				{
					index++;
				}
			}
			else if (item.getType() == 1)
			{
				boolean cont = false;
				// Searches for the group head with the item's group id. If none exists, the loop
				// runs off the end and the contact is appended.
				while (index < items.size())
				{
					if (getItem(index).getType() == 0)
					{
						if (getItem(index).getGroupId() == item.getGroupId())
						{
							getItem(index).setFlag(0, 1);
							
							if (!saveLayout) getItem(index).setExpanded(false); //if saveLayout -> the child doesn't change so doesn't affect expanded value
							// A group whose child count is 1 gets the contact right after its
							// head, with no sorting and no marking.
							if (getItem(index).getChildCount() == 1)
							{
								index++;
								break;
							}
							
							index++;
							
							if (!saveLayout) //if saveLayout -> no need to update
								markRange(0, index); //reset the group update value of the group head and its contacts
							
							// Contacts with sort order 99 go after every other contact of the
							// group and are sorted by lowercase display name among themselves.
							// Other contacts are sorted among the non-99 contacts that lead the
							// group.
							if (item.getSortOrder() == 99)
							{
								//show the contact to the bottom
								while (!(index > items.size() - 1) && (getItem(index).getType() == 1) && (getItem(index).getSortOrder() != 99))
								{
									index++;
								}

								while (!(index > items.size() - 1) && (getItem(index).getType() == 1))
								{
									if (getItem(index).getDisplayName().toLowerCase().compareTo(item.getDisplayName().toLowerCase()) < 0) //compare lowercase to ensure non-alphabet toppest
									{
										index++;
									}
									else
									{
										// An entry with the same id at the insertion point is
										// removed, so the new item takes its place and no
										// duplicate is left.
										if (getItem(index).getId() == item.getId())
										{
											items.removeElementAt(index);
											getItem(findItemIndex(new Contact("", item.getGroupId(), false, 0))).setFlag(1, 1);
										}
										
										break;
									}
								}
							}
							else
							{
								while (!(index > items.size() - 1) && (getItem(index).getType() == 1) && (getItem(index).getSortOrder() != 99))
								{
									if (getItem(index).getDisplayName().toLowerCase().compareTo(item.getDisplayName().toLowerCase()) < 0) //compare lowercase to ensure non-alphabet toppest
									{
										index++;
									}
									else
									{
										if (getItem(index).getId() == item.getId())
										{
											items.removeElementAt(index);
											getItem(findItemIndex(new Contact("", item.getGroupId(), false, 0))).setFlag(1, 1);
										}
										
										break;
									}
								}
							}
							
							cont = true;
							break;
						}
					}
					if (cont) break;
					index++;
				}
			}
			
			// By this point, index holds the slot chosen above, or 0 for any item that is neither
			// a group nor a contact.
			items.insertElementAt(item, index);
			
			if (!cursorRefresh) //if not cursorRefresh -> meaning there should be no change regarding the visual screen -> just make sure the index remains the same so recalculate the selectedIndex
			{
				// Because of <=, an entry inserted exactly at the top pushes the old top one step
				// down, and the old top stays the first shown entry.
				if (index <= cursorIndex) cursorIndex = nextVisibleIndex(cursorIndex);
				if (index <= getSelectedIndex()) selectedIndex = nextVisibleIndex(getSelectedIndex());
				
				fitsFrom(cursorIndex);
				
				// If the selection now lies past the last shown entry, the window scrolls one more
				// step so the selection stays on screen.
				if (focusIndex < getSelectedIndex())
				{
					cursorIndex = nextVisibleIndex(cursorIndex);
					fitsFrom(cursorIndex);
				}
			}
			else //if cursorRefresh -> select the inserted item and refresh list
			{
				cursorIndex = index;
				selectedIndex = index;
				fitsFrom(cursorIndex);
				
				setDirty(true);
			}
		}
	}
	
	/**
	 * Puts index at the top of the window and selects it; fitsFrom works out how far the window
	 * reaches from there.
	 */
	public void setSelected(int index) {
		synchronized(items) {
			cursorIndex = index;
			selectedIndex = index;
			fitsFrom(cursorIndex);
			
			setDirty(true);
		}
	}

	/**
	 * Walks rows down from index to set focusIndex to the last shown entry. It returns true, and
	 * marks the list dirty, when the entries from index leave space unfilled. Each entry costs one
	 * row; a group head that has children and whose isGroupOpen() is true costs one row, and its
	 * children are skipped. Example: listHeight 40, rowHeight 13 and plain entries from 2: space
	 * goes 27, 14, 1, -12, focusIndex becomes 5 and false is returned.
	 */
	public boolean fitsFrom(int index)
	{
		synchronized(items)
		{
			int listOfItemsRemaining = index;
			int listRemainingSpace = listHeight;
				
			while ((listRemainingSpace > 0) && (listOfItemsRemaining <= items.size() - 1))
			{
				if (!((getItem(listOfItemsRemaining).getType() == 0) && (getItem(listOfItemsRemaining).getChildCount() > 0) && (getItem(listOfItemsRemaining).isGroupOpen())))
				{
					listRemainingSpace -= rowHeight;
				}
				else
				{
					// When that group's children run to the end of the list, the head takes its
					// row and the walk stops with focusIndex on the head itself.
					if (listOfItemsRemaining + getItem(listOfItemsRemaining).getChildCount() == items.size() - 1) //last item, add fit
					{
						listOfItemsRemaining++;
						listRemainingSpace -= rowHeight;
						break;
					}
					else
					{
						// Children are skipped only when a row still remains after the head;
						// otherwise the space runs out and the walk ends on the head.
						if (listRemainingSpace - rowHeight > 0)
						{
							listOfItemsRemaining += getItem(listOfItemsRemaining).getChildCount();
						}
						listRemainingSpace -= rowHeight;
					}
				}
				
				listOfItemsRemaining++;
			}

			focusIndex = listOfItemsRemaining - 1; //last visible item
			
			if (listRemainingSpace > 0)
			{
				setDirty(true);
				return true;
			}
			else return false;
		}
	}

	/**
	 * Stores text in attribute 55 of owner.selectedGroup and reinserts the group so insertItem
	 * places it again. Its children are copied and removed from last to first, so the indices
	 * still to be read stay valid. The group is removed and reinserted, the children are
	 * reinserted, and finally the group is selected at the top. The group's isGroupOpen() value is
	 * passed as saveLayout to each reinsert.
	 */
	public void renameContact(String text)
	{
		synchronized(items)
		{
			//To rename, delete the folder (remove folder sub children too) and insert it again
			owner.selectedGroup.setAttribute(55, text);
			
			int index = findItemIndex(owner.selectedGroup); //find index of group
			Vector temp = new Vector();
			if (owner.selectedGroup.getChildCount() > 0)
			{
				// The children are the childCount entries right after the head, copied here before
				// any removal shifts them.
				for (int i = index + 1; i <= index + owner.selectedGroup.getChildCount(); i++) //items following the group header
				{
					temp.addElement(getItem(i));
				}
				
				for (int i = index + owner.selectedGroup.getChildCount(); i > index; i--)
				{
					removeItem(getItem(i));
				}
			}
			
			removeItem(owner.selectedGroup);
			insertItem(owner.selectedGroup, true, owner.selectedGroup.isGroupOpen());
			for (int i = 0; i < temp.size(); i++) {
				insertItem(((Contact)temp.elementAt(i)), true, owner.selectedGroup.isGroupOpen());
			}
			
			setSelected(findItemIndex(owner.selectedGroup));

			temp = null;
		}
	}
	
	/**
	 * Applies new network ranks to the contact whose id is roomId; -1 leaves a rank as it is. It
	 * then works out the rank to show, passes it to owner.selectRoomItem and stores it in
	 * attribute 69. Finally it either reinserts the contact at its sorted place or drops it from
	 * the list. Only the first matching contact is processed.
	 */
	public void updateStatus(int roomId, int rankA, int rankB, int rankC, int rankD)
	{
		synchronized(items)
		{
			Contact contact = null;
			
			for (int i = 0; i < items.size(); i++)
			{
				if (getItem(i).getType() == 1)
					if (getItem(i).getId() == roomId)
					{
						boolean changePos = false;
						contact = getItem(i);
						
						if (rankA != -1) contact.setAttribute(58, rankA + "");
						if (rankB != -1) contact.setAttribute(60, rankB + "");
						if (rankC != -1) contact.setAttribute(76, rankC + "");
						if (rankD != -1) contact.setAttribute(78, rankD + "");

						//rank shown for the contact: the first network with a known rank, else the first network present
						int _rankA = 99;
						// Example: handles A and B present with ranks 99 and 2 give 2; if B's rank
						// is also 99, the second chain picks A's rank, 99.
						if ((contact.getHandleA() != null) && (contact.getRankA() != 99)) _rankA = contact.getRankA();
						else if ((contact.getHandleB() != null) && (contact.getRankB() != 99)) _rankA = contact.getRankB();
						else if ((contact.getHandleC() != null) && (contact.getRankC() != 99)) _rankA = contact.getRankC();
						else if ((contact.getHandleD() != null) && (contact.getRankD() != 99)) _rankA = contact.getRankD();
						else if (contact.getHandleA() != null) _rankA = contact.getRankA();
						else if (contact.getHandleB() != null) _rankA = contact.getRankB();
						else if (contact.getHandleC() != null) _rankA = contact.getRankC();
						else if (contact.getHandleD() != null) _rankA = contact.getRankD();

						owner.selectRoomItem(roomId, _rankA);
						contact.setAttribute(69, _rankA + "");
						
						if (i == getSelectedIndex()) //the selection follows the contact
							changePos = true;
	
						// The contact is removed without reinsertion only when it has neither an
						// alt handle nor handle A, its shown rank is 99, it has at least one of
						// handles B, C or D, and showOffline is off. In every other case it is
						// reinserted, with saveLayout set when its state is 1.
						if (!(((contact.getAltHandle() == null) && (contact.getHandleA() == null) && (_rankA == 99) && ((contact.getHandleB() != null) || (contact.getHandleC() != null) || (contact.getHandleD() != null))) && !MessengerCanvas.showOffline))
						{
							removeItem(getItem(i));
							insertItem(contact, changePos, contact.getState() == 1);
						}
						else removeItem(getItem(i));
						
						break;
					}
			}
		}
	}
	
	/**
	 * Empties the list and re-adds the fixed top entries; the cursor, the selection and focusIndex
	 * keep their old values.
	 */
	public void reset()
	{
		synchronized(items)
		{
			items.removeAllElements();
			
			items.addElement(new Contact()); //chat
			if (MessengerCanvas.mailUrl != null)
				items.addElement(new Contact("Mail")); //mail
		}
	}
	
	/**
	 * Writes state into attribute 70 of the entry at sIndex and of each contact directly after it,
	 * stopping at the first non-contact or at the list end. sIndex must be a valid index, because
	 * the first write happens unconditionally.
	 */
	public void markRange(int state, int sIndex)
	{
		synchronized(items)
		{
			while (true)
			{
				getItem(sIndex).setAttribute(70, state + "");
				sIndex++;
				if (sIndex <= items.size() - 1)
				{
					if (getItem(sIndex).getType() != 1)
						break;
				}
				else
					break;
			}
		}
	}
	
	/**
	 * Clears one network's rank on every contact that has that network's handle; 1, 2 and 3 select
	 * handles B, C and D and attributes 60, 76 and 78. It then re-sorts those contacts, drops the
	 * ones left with no other handle, and returns the window to the top. The contacts are
	 * collected into items2 first because removeItem and insertItem reorder the shared list during
	 * the second loop.
	 */
	public void refreshGroup(int networkType, boolean noMove)
	{
		synchronized(items)
		{
			Vector items2 = new Vector();
			
			int sort = 0;
			
			for (int i = 0; i < items.size(); i++)
			{
				if (getItem(i).getType() == 1)
					if ((networkType == 1) && (getItem(i).getHandleB() != null))
						items2.addElement(getItem(i));
					else if ((networkType == 2) && (getItem(i).getHandleC() != null))
						items2.addElement(getItem(i));
					else if ((networkType == 3) && (getItem(i).getHandleD() != null))
						items2.addElement(getItem(i));
			}
			
			Contact theItem = null;
			boolean isNoA = false;
			int rank = 0;
			
			for (int i = 0; i < items2.size(); i++)
			{
				theItem = (Contact)(items2.elementAt(i));
				isNoA = false;
				
				if (networkType == 1)
				{
					rank = 60;
					// isNoA is true when the contact has no handle on the other two of these three
					// networks.
					if ((theItem.getHandleD() == null) && (theItem.getHandleC() == null)) //no other network handle
						isNoA = true;
				}
				else if (networkType == 2)
				{
					rank = 76;
					if ((theItem.getHandleD() == null) && (theItem.getHandleB() == null)) //no other network handle
						isNoA = true;
				}
				else if (networkType == 3)
				{
					rank = 78;
					if ((theItem.getHandleC() == null) && (theItem.getHandleB() == null)) //no other network handle
						isNoA = true;
				}
				
				theItem.setAttribute(rank, "99"); //reset the rank of this network
				
				// The contact stays when it has handle A, an alt handle, or a handle on another of
				// the three networks; otherwise it is removed.
				if (!((theItem.getHandleA() == null) && (theItem.getAltHandle() == null) && isNoA)) //contact still has another handle -> reinsert it with its new rank
				{
					removeItem(theItem);
	
					// Attribute 69 is rebuilt in order: A's rank when handle A exists, then, for
					// sort order 99 only, the ranks of B, C and D overwrite it in turn, so the
					// last present handle wins.
					theItem.setAttribute(69, "99"); //initialize back
					if (theItem.getHandleA() != null) theItem.setAttribute(69, theItem.getRankA() + "");
					if ((theItem.getHandleB() != null) && (theItem.getSortOrder() == 99)) theItem.setAttribute(69, theItem.getRankB() + "");
					if ((theItem.getHandleC() != null) && (theItem.getSortOrder() == 99)) theItem.setAttribute(69, theItem.getRankC() + "");
					if ((theItem.getHandleD() != null) && (theItem.getSortOrder() == 99)) theItem.setAttribute(69, theItem.getRankD() + "");
		
					insertItem(theItem, false, (theItem.getState() == 1));
				}
				else removeItem(theItem);
			}
			
			theItem = null;
			items2 = null;
	
			// The view resets to the top after all the reinserts, wherever they left it.
			selectedIndex = 0;
			cursorIndex = 0;
			fitsFrom(cursorIndex);
		}
	}
	
	/**
	 * Linear scan that returns the first contact entry whose id equals roomId, or -1 when none
	 * does; group heads and headers never match.
	 */
	public int indexOfContact(int roomId)
	{
		synchronized(items)
		{
			int index = -1;
	
			for (int i = 0; i < items.size(); i++)
			{
				if (getItem(i).getType() == 1)
					if (getItem(i).getId() == roomId)
					{
						index = i;
						break;
					}
			}
	
			return index;
		}
	}
	
	/**
	 * The same scan over group heads by group id, returning -1 when no group matches.
	 */
	public int indexOfGroup(int groupId)
	{
		synchronized(items)
		{
			int index = -1;
	
			for (int i = 0; i < items.size(); i++)
			{
				if (getItem(i).getType() == 0)
					if (getItem(i).getGroupId() == groupId)
					{
						index = i;
						break;
					}
			}
	
			return index;
		}
	}
	
	/**
	 * Locates item by kind: a group by its group id among the group heads, a contact by its id
	 * among the contacts directly after its group's head. Any other kind, or a contact outside its
	 * group's run, gives -1.
	 */
	public int findItemIndex(Contact item)
	{
		synchronized(items)
		{
			int index = -1;
	
			for (int i = 0; i < items.size(); i++)
			{
				if (getItem(i).getType() == 0)
				{
					if (item.getType() == 1)
					{
						if (getItem(i).getGroupId() == item.getGroupId())
						{
							//search the contacts following the group head
							i++;
							for (; i < items.size() && getItem(i).getType() == 1; i++)
							{
								if (getItem(i).getId() == item.getId())
									return i;
							}
						}
					}
					else if (item.getType() == 0)
					{
						if (getItem(i).getGroupId() == item.getGroupId())
						{
							return i;
						}
					}
				}
			}
	
			return index;
		}
	}
	
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	/**
	 * Returns a new Vector of the group heads in list order. Changing the returned Vector does not
	 * change the list, but the Contact objects are the same ones.
	 */
	public Vector getGroupItems()
	{
		synchronized(items)
		{
			Vector groupItems = new Vector();
			
			for (int i = 1; i < items.size(); i++) //skip the first item
				if (getItem(i).getType() == 0)
					groupItems.addElement(getItem(i));
				
			return groupItems;
		}
	}
	
	/**
	 * Unlocked lookup that relies on callers in this class holding the list lock. An index outside
	 * 0 to size - 1 makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
	 */
	public Contact getItem(int i)
	{
		return ((Contact)(items.elementAt(i)));
	}
	
	/**
	 * Sets the expanded state of the selected entry, writes 1 or 0 into attribute 70 starting at
	 * from + 1, and refits the window. The head comes from selectedIndex, while the marking starts
	 * from from independently of it.
	 */
	public void setItemFlag(boolean open, int from)
	{
		synchronized(items)
		{
			Contact head = getItem(selectedIndex); //get selected item
			head.setExpanded(open);
			markRange(open ? 1 : 0, from + 1); //update all elements after the given index
			fitsFrom(cursorIndex);
		}
	}
	
	/**
	 * Draws the window in one of two directions: top-down from cursorIndex, or bottom-up from
	 * focusIndex so the last shown entry sits on the bottom row. Scroll arrows are added where
	 * entries lie outside the window, and the chosen direction is kept in drawMode for the next
	 * call.
	 */
	public void paint(Graphics g)
	{
		synchronized(items)
		{
			int drawDir = 0; //0 down, 1 up
			int cursorY = 0;
			int tx = padding;
			int ty = MessengerCanvas.panelY + padding + 2;
			
			//background icon in the middle of the list
			g.drawRGB(MessengerCanvas.getIconPixels(52), 0, 12, tx + (listWidth / 2), ty + (listHeight / 2), 12, 12, true);
			
			// The dirty flag forces a top-down pass and is cleared here, so it affects one paint
			// only.
			if (dirty) {
				setDirty(false);
				drawDir = 0;
			} else if (cursorIndex != focusIndex)
				if (getSelectedIndex() == focusIndex) {
					int remainingSpace = listHeight;
					for (int i = cursorIndex; (remainingSpace > 0) && (i <= focusIndex); i++, remainingSpace -= rowHeight)
						if ((getItem(i).getType() == 0) && (getItem(i).getChildCount() > 0) && (getItem(i).isGroupOpen()))
							i += getItem(i).getChildCount();
					drawDir = (remainingSpace > 0 ? 0 : 1);
				} else
					if (getSelectedIndex() != cursorIndex) drawDir = (BuddyList.drawMode == 0 ? 0 : 1);
					
			drawMode = drawDir;
			// Bottom-up starts just above the bottom edge. With listHeight 40 and padding 2,
			// cursorY is 36, and with rowHeight 13 the first row is drawn at ty + 23.
			cursorY = (drawDir == 0 ? 0 : listHeight - padding - 2);
			int theIndex = (drawDir == 0 ? cursorIndex : focusIndex);
			
			if (drawDir == 0) //0 down
			{
				// The loop stops once cursorY reaches listHeight, so the last row may run past the
				// list; the down-arrow test below checks for that overrun.
				while ((cursorY < listHeight) && (theIndex <= items.size() - 1))
				{
					if (getItem(theIndex).getType() == 0)
					{
						drawContact(tx, ty + cursorY, (theIndex == getSelectedIndex()), getItem(theIndex).getName(), getItem(theIndex).isGroupOpen(), g);
						
						//check if expanded and skip contacts if true
						if ((getItem(theIndex).getChildCount() > 0) && (getItem(theIndex).isGroupOpen())) theIndex += getItem(theIndex).getChildCount();
					}
					else if (getItem(theIndex).getType() == 1)
					{
						//pick the network whose icon is shown for the contact
						Contact _contact = getItem(theIndex);
						// The label is taken from the first network with a rank other than 99,
						// then from the first network with a handle. It defaults to the first
						// label when the contact has no handle, and drawBuddy maps it to an icon.
						String network = "mig33";
						if ((_contact.getHandleA() != null) && (_contact.getRankA() != 99)) network = "mig33";
						else if ((_contact.getHandleB() != null) && (_contact.getRankB() != 99)) network = "MSN";
						else if ((_contact.getHandleC() != null) && (_contact.getRankC() != 99)) network = "Yahoo!";
						else if ((_contact.getHandleD() != null) && (_contact.getRankD() != 99)) network = "AIM";
						else if (_contact.getHandleA() != null) network = "mig33";
						else if (_contact.getHandleB() != null) network = "MSN";
						else if (_contact.getHandleC() != null) network = "Yahoo!";
						else if (_contact.getHandleD() != null) network = "AIM";
						
						// The contact's sort order, not its state, is what drawBuddy receives as
						// contactState.
						drawBuddy(tx, ty + cursorY, (theIndex == getSelectedIndex()), _contact.getDisplayName(), _contact.getSortOrder(), g, network);
					}
					else
					{
						drawHeader(tx, ty + cursorY, (theIndex == getSelectedIndex()), getItem(theIndex).getType(), g);
					}
	
					cursorY += rowHeight;
					theIndex++;
				}
				
				if ((cursorY > listHeight)) MessengerCanvas.drawArrowDown(g, tx + listWidth - 10, ty + listHeight - 8);
				if (cursorIndex != 0) MessengerCanvas.drawArrowUp(g, tx + listWidth - 6, ty + 2);
				
			}
			else
			{
				// In the upward pass, group heads are drawn without skipping their children, and a
				// contact takes a row only in state 0.
				while ((cursorY > 0) && (theIndex >= 0))
				{
					if (getItem(theIndex).getType() == 0)
					{
						drawContact(tx, ty + cursorY - rowHeight, (theIndex == getSelectedIndex()), getItem(theIndex).getName(), getItem(theIndex).isGroupOpen(), g);	
						cursorY -= rowHeight;
					}
					else if (getItem(theIndex).getType() == 1)
					{
						//pick the network whose icon is shown for the contact
						Contact _contact = getItem(theIndex);
						String network = "mig33";
						if ((_contact.getHandleA() != null) && (_contact.getRankA() != 99)) network = "mig33";
						else if ((_contact.getHandleB() != null) && (_contact.getRankB() != 99)) network = "MSN";
						else if ((_contact.getHandleC() != null) && (_contact.getRankC() != 99)) network = "Yahoo!";
						else if ((_contact.getHandleD() != null) && (_contact.getRankD() != 99)) network = "AIM";
						else if (_contact.getHandleA() != null) network = "mig33";
						else if (_contact.getHandleB() != null) network = "MSN";
						else if (_contact.getHandleC() != null) network = "Yahoo!";
						else if (_contact.getHandleD() != null) network = "AIM";
						
						if (_contact.getState() == 0)
						{
							drawBuddy(tx, ty + cursorY - rowHeight, (theIndex == getSelectedIndex()), _contact.getDisplayName(), _contact.getSortOrder(), g, network);
							cursorY -= rowHeight;
						}
						_contact = null;
					}
					else
					{
						drawHeader(tx, ty + cursorY - rowHeight, (theIndex == getSelectedIndex()), getItem(theIndex).getType(), g);
						cursorY -= rowHeight;
					}
	
					theIndex--;
				}
				
				// cursorY at or below 0 means the rows used up the space, so entries above the
				// window are hidden.
				if ((cursorY <= 0)) MessengerCanvas.drawArrowUp(g, tx + listWidth - 10, ty + 2);
				// The down arrow is left out only when the entry after focusIndex is not a group
				// head and the last shown entry is a non-contact with isGroupOpen() true whose
				// child count reaches the end of the list.
				if ((focusIndex + 1) <= (items.size() - 1)) {
					if (getItem(focusIndex + 1).getType() == 0)
					{
						MessengerCanvas.drawArrowDown(g, tx + listWidth - 10, ty + listHeight - 8);
					}
					else if (getItem(focusIndex).getType() == 1)
					{
						MessengerCanvas.drawArrowDown(g, tx + listWidth - 10, ty + listHeight - 8);
					}
					else if (!getItem(focusIndex).isGroupOpen())
					{
						MessengerCanvas.drawArrowDown(g, tx + listWidth - 10, ty + listHeight - 8);
					}
					else if (getItem(focusIndex).getChildCount() + focusIndex != items.size() - 1)
					{
						MessengerCanvas.drawArrowDown(g, tx + listWidth - 10, ty + listHeight - 8);
					}
				}
			}
		}
	}
	
	/**
	 * Draws a header row. The label is the chat-rooms text for type 3 and otherwise the mail text
	 * with MessengerCanvas.unusedCounter, cut to the width left after the icon. The selected row
	 * gets a boxed highlight behind the text.
	 */
	public void drawHeader(int tx, int ty, boolean active, int type, Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (active ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
		int textHeight = MessengerCanvas.getLineHeight(g);
		String name = (type == 3 ? "Chat Rooms" : "Mail (" + MessengerCanvas.unusedCounter + ")");
		
		name = MessengerCanvas.truncateText(name, listWidth - indent * 2 - iconWidth - 4, g);
		
		if (active)
		{
			g.setColor(242, 245, 251);
			g.fillRect(tx + indent * 2 + iconWidth, ty + 1, g.getFont().stringWidth(name) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect(tx + indent * 2 + iconWidth, ty + 1, g.getFont().stringWidth(name) + 3, rowHeight - 2);
		}
		g.setColor(0, 0, 0);
		// The text is centred on the row: with rowHeight 13 and a text height of 11, it starts at
		// ty + 1.
		g.drawString(name, tx + indent * 2 + iconWidth + 2, ty + rowHeight / 2 - textHeight / 2, Graphics.TOP | Graphics.LEFT);
		
		//header icon
		g.drawRGB(MessengerCanvas.getIconPixels((type == 3 ? 0 : (MessengerCanvas.unusedCounter > 0 ? 50 : 51))), 0, 12, tx + indent , ty + rowHeight / 2 - 6, 12, 12, true);
	}
	
	/**
	 * Draws a group head row in the group text colour, bold and boxed when selected, with the icon
	 * chosen by isOpen. A null name reserves 4 pixels instead of 10 when truncating.
	 */
	public void drawContact(int tx, int ty, boolean active, String name, boolean isOpen, Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (active ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
		int textHeight = MessengerCanvas.getLineHeight(g);
		name = MessengerCanvas.truncateText(name, listWidth - indent * 2 - iconWidth - (name != null ? 10 : 4), g);
		
		if (active)
		{
			g.setColor(242, 245, 251);
			g.fillRect(tx + indent * 2 + iconWidth, ty + 1, g.getFont().stringWidth(name) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect(tx + indent * 2 + iconWidth, ty + 1, g.getFont().stringWidth(name) + 3, rowHeight - 2);
		}
		g.setColor(51, 85, 153);
		g.drawString(name, tx + indent * 2 + iconWidth + 2, ty + rowHeight / 2 - textHeight / 2, Graphics.TOP | Graphics.LEFT);
		
		//group icon, open or closed
		g.drawRGB((isOpen ? MessengerCanvas.getIconPixels(6) : MessengerCanvas.getIconPixels(5)), 0, 12, tx + indent , ty + rowHeight / 2 - 6, 12, 12, true);
	}
	
	/**
	 * Draws a contact row: a status icon chosen by contactState (1, 4, 3 or 99) and by the network
	 * label, with no icon for any other value, then the truncated name. With colGap 4 and
	 * iconWidth 12, the icon starts at tx + 8, the highlight box at tx + 24 and the text at tx +
	 * 26.
	 */
	public void drawBuddy(int tx, int ty, boolean active, String name, int contactState, Graphics g, String network)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (active ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
		name = MessengerCanvas.truncateText(name, listWidth - iconWidth - 3 * colGap - 10, g);
		
		if (active)
		{
			g.setColor(242, 245, 251);
			g.fillRect(tx + colGap * 3 + iconWidth, ty + 1, g.getFont().stringWidth(name) + 3, rowHeight - 2);
			g.setColor(51, 85, 153);
			g.drawRect(tx + colGap * 3 + iconWidth, ty + 1, g.getFont().stringWidth(name) + 3, rowHeight - 2);
		}
		
		//status icon of the contact's network
		if (contactState == 1)
			g.drawRGB(
					(network.equals("mig33") ? MessengerCanvas.getIconPixels(10) : (network.equals("MSN") ? MessengerCanvas.getIconPixels(15) : (network.equals("Yahoo!") ? MessengerCanvas.getIconPixels(30) : MessengerCanvas.getIconPixels(35)))), 
					0, 12, tx + 2 * colGap, ty + rowHeight / 2 - 6, 12, 12, true);
		else if (contactState == 4)
			g.drawRGB(
					(network.equals("mig33") ? MessengerCanvas.getIconPixels(11) : (network.equals("MSN") ? MessengerCanvas.getIconPixels(16) : (network.equals("Yahoo!") ? MessengerCanvas.getIconPixels(31) : MessengerCanvas.getIconPixels(36)))), 
					0, 12, tx + 2 * colGap, ty + rowHeight / 2 - 6, 12, 12, true);
		else if (contactState == 3) 
			g.drawRGB(
					(network.equals("mig33") ? MessengerCanvas.getIconPixels(12) : (network.equals("MSN") ? MessengerCanvas.getIconPixels(17) : (network.equals("Yahoo!") ? MessengerCanvas.getIconPixels(32) : MessengerCanvas.getIconPixels(37)))), 
					0, 12, tx + 2 * colGap, ty + rowHeight / 2 - 6, 12, 12, true);
		else if (contactState == 99) 
			g.drawRGB(
					(network.equals("mig33") ? MessengerCanvas.getIconPixels(14) : (network.equals("MSN") ? MessengerCanvas.getIconPixels(19) : (network.equals("Yahoo!") ? MessengerCanvas.getIconPixels(34) : MessengerCanvas.getIconPixels(39)))), 
					0, 12, tx + 2 * colGap, ty + rowHeight / 2 - 6, 12, 12, true);
		g.setColor(0, 0, 0);
		// The line height is read after setFont, so it matches the bold or plain font chosen for
		// this row.
		g.drawString(name, tx + colGap * 3 + iconWidth + 2, ty + rowHeight / 2 - MessengerCanvas.getLineHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Re-runs the static initialisation: it repeats the load report, restores the layout defaults
	 * and recomputes listHeight and listWidth from the current MessengerCanvas sizes. rowHeight,
	 * selectedIndex and items are left as they are.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("cy");
		padding = 2;
		indent = 3;
		spacing = 10;
		listHeight = MessengerCanvas.panelHeight - 2 * padding;
		listWidth = MessengerCanvas.screenWidth - 2 * padding;
		colGap = 4;
		cursorIndex = 0;
		drawMode = 0;
		iconWidth = 12;
		dirty = false;
	}

	/**
	 * Zeroes every static field and drops the shared list. Until a constructor runs again, methods
	 * that read or lock items throw NullPointerException, and the layout sizes stay 0 until
	 * staticClinitSuperClone restores them.
	 */
	public static void staticSuperCleaningRoutine()
	{
		rowHeight = 0;
		padding = 0;
		indent = 0;
		spacing = 0;
		listHeight = 0;
		listWidth = 0;
		colGap = 0;
		cursorIndex = 0;
		drawMode = 0;
		iconWidth = 0;
		dirty = false;
		items = null;
		selectedIndex = 0;
	}
}
