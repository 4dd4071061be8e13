/*
 * Keeps one vector of list rows (group headers of type 0, contacts of type 1, and fixed header
 * rows such as the mail row) and draws a window of them on the canvas panel. Three indices drive
 * the view: topIndex is the first row drawn, cursorIndex is the highlighted row, and selectedIndex
 * is the last row that fits, which fitVisibleRange recomputes after most moves. The navigation
 * methods move these indices while stepping over hidden contacts, and insertItem and removeItem
 * keep group member counts and the indices in step as rows come and go. paint then lays rows out
 * either downward from topIndex or upward from selectedIndex. The items vector, topIndex and
 * cursorIndex are static, so all instances share them, and building a new instance replaces the
 * list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

//////////////////////////////////////////
////
//// List where is going to display the groups, and the users.
////
//////////////////////////////////////////

public class ContactList2 {
	static {
		// Reports the class to MultiME under the tag "gn"; staticClinitSuperClone repeats the same
		// call.
		MultiME.classLoaded("gn");
	}

	/**
	 * Supplies the font height and the selected group, and is told through scrollContacts about
	 * contact status changes.
	 */
	private MainCanvas screen;

	/**
	 * Index of the last row that fits in the view, as set by fitVisibleRange; when paint draws
	 * upward, it starts from this row.
	 */
	public int selectedIndex;
	
	/**
	 * Row height in pixels, set by the constructor, so it stays 0 until an instance exists.
	 */
	public static int itemHeight;
	public static int margin = 2;
	public static int indent = 3;
	public static int spacing = 10;
	
	/**
	 * Computed from the panel size when the class loads and recomputed only in
	 * staticClinitSuperClone.
	 */
	public static int viewHeight = MainCanvas.panelHeight - (2 * margin);
	public static int viewWidth = MainCanvas.screenWidth - (2 * margin);
	
	public static int gap = 4;
	
	/**
	 * First row drawn when paint lays rows out downward.
	 */
	public static int topIndex = 0;
	/**
	 * Set to 1 when the last paint drew upward and 0 otherwise; it is reused when the cursor sits
	 * strictly between topIndex and selectedIndex, so the layout direction does not flip.
	 */
	private static int lastScrollMode = 0;
	
	/**
	 * Side length in pixels of the 12x12 icons drawn with drawRGB.
	 */
	private static int iconSize = 0xc;
	/**
	 * When set, the next paint skips choosing a direction, draws downward from topIndex, and then
	 * clears the flag.
	 */
	private static boolean repaintNeeded = false;
	private static Vector items;
	private static int cursorIndex;
	
	public ContactList2(MainCanvas canvas) {
		selectedIndex = 0;
		screen = canvas;		
		items = new Vector();
		cursorIndex = 0;
		
		// Example: a font height of 10 gives 16; a font height of 5 gives 11, which is raised to
		// iconSize + 1 = 13.
		itemHeight = screen.fontHeight + 6;
		if (itemHeight < iconSize + 1) {
			itemHeight = iconSize + 1;
		}
		
		// The list always begins with a default row, plus a "Mail" row when mailUrl is set;
		// resetItems rebuilds the same head.
		items.addElement(new ContactItem());
		
		if (MainCanvas.mailUrl != null) {
			items.addElement(new ContactItem("Mail"));
		}
	}
	
	public void setRepaintNeeded(boolean used) {
		ContactList2.repaintNeeded = used;
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	/**
	 * Puts the cursor on the last row that is not a hidden contact, then walks upward, spending
	 * one row height per row until viewHeight is used up. Example: with viewHeight 100, itemHeight
	 * 16 and no hidden rows, the walk runs 7 times, so topIndex ends at last - 6 and 7 rows are
	 * shown.
	 */
	public void scrollToBottom() {
		synchronized (items) {
			int i = items.size() - 1;
			// Trailing hidden contacts are stepped over so that the cursor never lands on a row
			// that is not drawn.
			if (getItem(i).getType() == 1 && getItem(i).getHiddenFlag() == 1) {
				while (getItem(i).getType() == 1) {
					i--;
				}
			}
			selectedIndex = i;
			cursorIndex = i;
			int j = viewHeight;
			while (j >= 0 && i >= 0) {			
				if (!(getItem(i).getType() == 1 && getItem(i).getHiddenFlag() == 1)) {				
				} else {
					// When a hidden contact is met, the whole run of contacts above it is skipped,
					// so that group costs a single row height.
					while (getItem(i).getType() == 1) {
						i--;
					}
				}
				j -= itemHeight;
				i--;
			}
			topIndex = i + 1;
		}
	}

	/**
	 * Acts as page down. The first call only moves the cursor to the bottom visible row. A second
	 * call makes that row the new top and counts one page of rows forward, jumping over the
	 * members of collapsed groups.
	 */
	public void ensureSelectionVisible() {
		synchronized (items) {
			if (getCursor() != selectedIndex) {
				cursorIndex = selectedIndex;
			} else {
				topIndex = selectedIndex;
				int i = 0;
				int j = selectedIndex;
				for (; (i < viewHeight && j <= items.size() - 1);) { 
					if (getItem(j).getType() == 0 && getItem(j).isCollapsed()) {
						j += getItem(j).getMemberCount();
					}
					i += itemHeight;
					j++;					
				}
				
				// If the rows ran out before the page filled, scrollToBottom is used instead, so
				// the last page is shown full rather than partly empty.
				if (i < viewHeight) {
					scrollToBottom();
				} else {
					selectedIndex = j - 1;
					cursorIndex = j - 1;
					
				}
			}
		}
	}

	/**
	 * fitVisibleRange then sets selectedIndex to the last row of the first page.
	 */
	public void scrollToTop() {
		synchronized (items) {
			topIndex = 0;
			cursorIndex = 0;
			fitVisibleRange(topIndex);
		}
	}

	/**
	 * Acts as page up, the mirror of ensureSelectionVisible. The first call moves the cursor to
	 * topIndex; the next walks backward one page, with hidden contacts costing no height.
	 */
	public void ensureTopVisible() {
		synchronized (items) {
			if (getCursor() != topIndex) {
				cursorIndex = topIndex;				
			} else {
				selectedIndex = topIndex;
				int i = viewHeight;
				int j = topIndex;
				while (i >= 0 && j >= 0) {
					if (getItem(j).getType() == 1) {
						if (getItem(j).getHiddenFlag() == 1) {						
						} else {
							i -= itemHeight;							
						}
					} else {
						i -= itemHeight;						
					}
					j--;
				}				
				// A walk that reached row 0 with height left over means there is less than a page
				// above, so the view snaps to the top.
				if (i >= 0) {
					scrollToTop();
				} else {
					topIndex = j + 1;
					cursorIndex = j + 1;
				}
			}
		}
	}

	/**
	 * When the cursor is at or beyond the last visible row, the view scrolls down by one row, or
	 * wraps to the top if there is no next row. The cursor then advances, and fitVisibleRange
	 * recomputes selectedIndex.
	 */
	public void moveDown() {
		synchronized (items) {
			if (getCursor() >= selectedIndex) {
				// findNextItem returns its own argument when no visible row follows, so equality
				// marks the end of the list.
				if (findNextItem(selectedIndex) == selectedIndex) {
					scrollToTop();
			   
					return;
				}
				else{
					topIndex = findNextItem(topIndex);
				}
			} 
			
					cursorIndex = findNextItem(getCursor());
					fitVisibleRange(topIndex);
			
			return;
		}
	}
	
	/**
	 * At row 0 this wraps to the bottom. On the top row it scrolls up by one and flags a repaint,
	 * so that paint draws downward from the new top.
	 */
	public void moveUp() {
		synchronized (items) {			
			if (getCursor() > 0) {
				if (getCursor() == topIndex) {
					topIndex = findPreviousItem(topIndex);				
					cursorIndex = topIndex;					
					setRepaintNeeded(true);					
				} else {
					cursorIndex = findPreviousItem(getCursor());					
				}
				fitVisibleRange(topIndex);
			} else {        
				scrollToBottom();
			}
		}
	}	
	
	/**
	 * Returns the previous visible row and needs i >= 1, because row i - 1 is read. An index past
	 * the end just steps back by one. Hidden contacts directly above are skipped. A type 3 row
	 * with no contact above it is returned unchanged.
	 */
	public int findPreviousItem(int i)
	{
		synchronized (items) {	
			if (i > items.size() - 1)
			{
				return i -= 1;
			}
		
			if (getItem(i - 1).getType() == 1) {
				while (getItem(i - 1).getType() == 1 && getItem(i - 1).getHiddenFlag() == 1) {
					i--;
				}						
			} else if (getItem(i).getType() == 3) {
				return i;
			}
						
			return i - 1;
				
			
		}
	}
	
	/**
	 * Returns the next visible row after startIndex, skipping a run of hidden contacts. Example:
	 * with size 5, a start of 2, and rows 3 and 4 both hidden contacts, the scan reaches 4 and 2
	 * is returned unchanged.
	 */
	public int findNextItem(int startIndex)
	{
		synchronized (items) {	
			if ( startIndex + 1  <= items.size() - 1)
			{
				int eentry = startIndex;
				
				if (getItem(startIndex + 1).getType() == 1) {
					while ( startIndex + 1  <= items.size() - 1 && getItem(startIndex + 1).getType() == 1 && getItem(startIndex + 1).getHiddenFlag() == 1) {
						startIndex++;
					}						
				} 
				
				if (startIndex + 1  > items.size() - 1)
				{
					return eentry; // just return previous ... so do nothing
				}
				
				return startIndex + 1;							
			}
									
				return startIndex;					
		}
	}
	
	/**
	 * Pulls an index that is past the end back by one. Example: with 4 rows, 4 becomes 3.
	 */
	public int resolveIndex(int i)
	{
		synchronized (items) {	
			if (i > items.size() - 1 )
			{
				return findPreviousItem(i);			
			}
			return i;
		}
	}

	/**
	 * Locates the row by group and contact ids through indexOfItem, not by reference, so a
	 * different object with the same ids removes the listed row. Returns false when nothing
	 * matches.
	 */
	public boolean removeItem(ContactItem item) {
		synchronized (items) {
			
			int i = indexOfItem(item);
			
			if (i != -1) {
				
				if (item.getType() == 1) {
					// A probe item carrying only the group id finds the owning header, whose
					// member count is updated with adjustMemberCount(1, 1), the same call
					// insertItem makes when it drops a duplicate.
					getItem(indexOfItem(new ContactItem("", item.getGroupId(), false, 0))).adjustMemberCount(1, 1);
				}    			
				
				items.removeElementAt(i);
				
				// When a row above the view is removed, or the top row itself was the last one,
				// the top moves back so the same rows stay in view.
				if (i < topIndex || (i == topIndex && i == items.size()) ) {
				    topIndex = findPreviousItem(topIndex);					
				}
				if (i < getCursor()  || (i == topIndex && i == items.size()) )  {		
					cursorIndex =  findPreviousItem(getCursor());
				}
				
				// Keeps the cursor in range after the last row is removed.
				cursorIndex = resolveIndex(getCursor());				
				
				fitVisibleRange(topIndex);	
				
				return true;				
			}
			return false;			
		}
	}
	
	  /**
	   * Places a group header before the first header whose name sorts at or after its own,
	   * ignoring case; for example, "Beta" goes in front of the "delta" header, after the members
	   * of "alpha". A contact goes under the header with its group id, or is appended when no such
	   * header exists. Rows of any other type are inserted at index 0.
	   */
	  public void insertItem(ContactItem item, boolean select, boolean hidden)
	  {
		  synchronized (items) {
			    int i = 0;
			    if (item.getType() == 0)
			    {
			      for (i = 0; 
			        (i < items.size()) && ((getItem(i).getType() != 0) || (getItem(i).getGroupName().toLowerCase().compareTo(item.getGroupName().toLowerCase()) < 0)); i++)
			      {
			       
			    	 
			      }
			    }
			    else if (item.getType() == 1) {
			      for (i = 0; i < items.size(); i++) {			   
			        if ((getItem(i).getType() == 0) && (getItem(i).getGroupId() == item.getGroupId()))
			        {
			    
						// Raises the group's member count and, unless the contact is hidden,
						// expands the group.
						getItem(i).adjustMemberCount(0, 1);
						
						if  (!hidden)
			    	  getItem(i).setCollapsed(false);
						// A count of 1 means the new contact is the group's only member, so it
						// goes directly under the header.
						if (getItem(i).getMemberCount() == 1) {
							i++;
							break;
						}									
						i++;					
						// setGroupTag writes "0" to attribute 70 on every member row from the
						// first member on.
						if (!hidden)  setGroupTag(0, i);
					  
						// Members are kept as a block of contacts whose status is not 99, followed
						// by a block of status 99 contacts, each block sorted by display name; a
						// new contact is sorted only within its own block.
						if (item.getStatus() != 99)
						{						
				        while ((i <= items.size() - 1) && (getItem(i).getType() == 1) && getItem(i).getStatus() != 99)
				        {
				        	
				          if (getItem(i).getDisplayName().toLowerCase().compareTo(item.getDisplayName().toLowerCase()) >= 0)
				          {
				            // If the row at the insertion point has the same contact id, it is
				            // removed first, so the contact is not listed twice.
				            if (getItem(i).getContactId() == item.getContactId())
				            {
				              items.removeElementAt(i);
				              getItem(indexOfItem(new ContactItem("", item.getGroupId(), false, 0))).adjustMemberCount(1, 1);
				            }
				            
				            break;
				          }
			
				          i++;
				        }
					 } else {
				        while ((i <= items.size() - 1) && (getItem(i).getType() == 1) && getItem(i).getStatus() != 99) {
							
							i++;
				        }							

						 while ((i <= items.size() - 1) && (getItem(i).getType() == 1))
				        {
				        	
				          if (getItem(i).getDisplayName().toLowerCase().compareTo(item.getDisplayName().toLowerCase()) >= 0)
				          {
				            if (getItem(i).getContactId() == item.getContactId())
				            {
				              items.removeElementAt(i);
				              getItem(indexOfItem(new ContactItem("", item.getGroupId(), false, 0))).adjustMemberCount(1, 1);
				            }
				            
				            break;
				          }
			
				          i++;
				        }
					 }
						
			          break;					
			        }
				}

				}
				

		      items.insertElementAt(item, i);
		      
		      // Without select, the top and cursor shift forward when the row lands at or before
		      // them, so the view keeps showing the same rows. With select, the new row becomes
		      // both top and cursor.
		      if (!select) {
		        if (i <= topIndex) {
		          topIndex = findNextItem(topIndex);
		        }
		        
		        if (i <= getCursor()) {
		          cursorIndex = findNextItem(getCursor());
		        }
		        
		        fitVisibleRange(topIndex);	
		        		        
		        // If the cursor has moved past the last row that fits, the view scrolls one more
		        // row to keep it on screen.
		        if (selectedIndex < getCursor()) {
		        	  topIndex = findNextItem(topIndex);
			          fitVisibleRange(topIndex);				          			         
		        }
		         
		      } else {
		    	 		    	 
		        topIndex = i;
		        cursorIndex = i;
		    
		        fitVisibleRange(topIndex);
		        setRepaintNeeded(true);				
		      }
		  }
		  
	  }
	
	/**
	 * Makes the row at index the top of the view and the cursor, then refits.
	 */
	public void selectIndex(int index)
	{			  	   
		synchronized (items) {
		  topIndex = index;
	        cursorIndex = index;
	    
	        fitVisibleRange(topIndex);
	        setRepaintNeeded(true);				
		}
	}

	/**
	 * Walks forward from startIndex, spending one row height per row; a collapsed group with
	 * members counts as one row, and its members are jumped over. Example: with viewHeight 100,
	 * itemHeight 16, start 0 and 10 plain rows, the loop runs 7 times, selectedIndex becomes 6,
	 * and false is returned. It returns true and flags a repaint only when the rows ran out before
	 * the view was full.
	 */
	public boolean fitVisibleRange(int startIndex) {
		synchronized (items) {
			int i = startIndex;
			int j = viewHeight;
			while ((j > 0) && (i <= items.size() - 1)) {

				if ((getItem(i).getType() == 0)) {
					if (getItem(i).getMemberCount() > 0 && getItem(i).isCollapsed()) {
						
						
						// When a collapsed group's members reach the end of the list, the walk
						// stops at the header, which becomes selectedIndex.
						if (i + getItem(i).getMemberCount() == items.size() - 1) {
							i++;
							j -= itemHeight;
							break;
							
						}
						
						// Members are skipped only while room is left, so selectedIndex stays on
						// the header when the header is the last row that fits.
						if ((j - itemHeight > 0)) {
							i = i + getItem(i).getMemberCount();
						}
												
					}		
						
					
				}
				i++;
				j -= itemHeight;
			}
			
			selectedIndex = i - 1;        
			if (j > 0) {
				setRepaintNeeded(true);
				return true;
			}
			
			return false;
		}    
	}	
	
	public void refreshGroup(String str)
	{
		synchronized (items) {
			
			// Stores str as attribute 55 of the selected group before the group is taken out and
			// inserted again.
			screen.selectedGroup.setAttribute(55, str);
			
				  int index = indexOfItem(screen.selectedGroup);
				  Vector contList = new Vector();

			if (screen.selectedGroup.getMemberCount() > 0) {
				// The members are copied first, because removing the header drops the link between
				// the group and its rows.
				for (int i = index + 1; i <= index + screen.selectedGroup.getMemberCount(); i++) {
					contList.addElement(getItem(i)); // keep a copy of each contact of the group.
				}
	
				// Removing from the last member backward keeps the lower indices valid during the
				// loop.
				for (int i = index + screen.selectedGroup.getMemberCount(); i > index; i--) {
					removeItem(getItem(i));
				}
			}
			  
			  removeItem(screen.selectedGroup);
			  
			  // Reinserting re-sorts the header by name. Each member is inserted with select set,
			  // so it becomes top in turn; selectIndex finally puts the header on top.
			  insertItem(screen.selectedGroup, true, screen.selectedGroup.isCollapsed());
			  
			  	for (int i = 0; i < contList.size(); i++) {
				  	 
				  		  insertItem((ContactItem)contList.elementAt(i), true,  screen.selectedGroup.isCollapsed());
						  
				  }
			   
			   selectIndex(indexOfItem(screen.selectedGroup));
			
			contList = null;
		}
	}

	/**
	 * A status argument of -1 leaves that account's value unchanged. Only the first row with the
	 * contact id is updated.
	 */
	public void updateStatusIcons(int contactId, int homeStatus, int msnStatus, int yahooStatus, int aimStatus)
	{
		synchronized (items) {
			int i = 0;
			boolean hasCursor = false;
			
			int statusMSN;
			for (i = 0; i < items.size(); i++) {
				hasCursor = false;
				if ((getItem(i).getType() == 1) && (getItem(i).getContactId() == contactId))
				{
					ContactItem contItem = getItem(i);
					  
					if (homeStatus != -1) 
				 	    contItem.setAttribute(58, String.valueOf(homeStatus));
					  if (msnStatus != -1) 
					    contItem.setAttribute(60, String.valueOf(msnStatus));
					  if (yahooStatus != -1) 
					    contItem.setAttribute(76, String.valueOf(yahooStatus));
					  if (aimStatus != -1) 
						 contItem.setAttribute(78, String.valueOf(aimStatus));
					
					  // The summary status is the first non-99 status in the order home, MSN,
					  // Yahoo, AIM. Failing that, it is the status of the first account present;
					  // with no accounts it stays 99. The summary is stored in attribute 69.
					  statusMSN = 99;
					  
					  if (contItem.getHomeAccount() != null && contItem.getHomeStatus() != 99) 
					      statusMSN = contItem.getHomeStatus();	    
					  else if (contItem.getMsnAccount() != null && contItem.getMsnStatus() != 99) 
						      statusMSN = contItem.getMsnStatus();  
					  else if (contItem.getYahooAccount() != null && contItem.getYahooStatus() != 99) 
						    statusMSN = contItem.getYahooStatus();  
					  else if (contItem.getAimAccount() != null && contItem.getAimStatus() != 99) 
						      statusMSN = contItem.getAimStatus();  
					  else if (contItem.getHomeAccount() != null) 
					   	      statusMSN = contItem.getHomeStatus();	  
					  else if (contItem.getMsnAccount() != null) 
						  statusMSN = contItem.getMsnStatus();	  
					  else if (contItem.getYahooAccount() != null) 
						  statusMSN = contItem.getYahooStatus();	  
					  else if (contItem.getAimAccount() != null) 
						  statusMSN = contItem.getAimStatus();	  
					  
					  screen.scrollContacts(contactId, statusMSN);
					
				      contItem.setAttribute(69, String.valueOf(statusMSN));

					  
				      if (i == getCursor()) {
				    	  hasCursor = true;
				      }				      				     				      
				      
				      // The contact is dropped without being reinserted when it has no alias and
				      // no home account, its summary is 99, it has another account, and
				      // showOffline is off.
				      if  (((contItem.getAlias() == null) &&  (contItem.getHomeAccount() == null)) && (statusMSN == 99) && 
				          ((contItem.getMsnAccount() != null) || (contItem.getYahooAccount() != null) || (contItem.getAimAccount() != null)) && !MainCanvas.showOffline)
				      {
				        removeItem(getItem(i));
				      }
				      else
			          { 
						  
						  // Removing the row and inserting it again moves the contact to its
						  // sorted place for the new status, and it keeps the cursor if it had it.
						  removeItem(getItem(i));
				        insertItem(contItem, hasCursor, contItem.getHiddenFlag() == 1);
			          }
				      break;
				} 
				
			}
		}
	}
		  
	/**
	 * Only the rows are rebuilt; topIndex and cursorIndex keep their values.
	 */
	public void resetItems()
	{
		synchronized (items) {
			items.removeAllElements();
			items.addElement(new ContactItem());
			if (MainCanvas.mailUrl != null) {
				items.addElement(new ContactItem("Mail"));							
				}
		}
	}	
	
	/**
	 * Writes tag as attribute 70 on row startIndex and on each contact row that follows directly.
	 * startIndex must be in range, because Vector.elementAt throws otherwise.
	 */
	public void setGroupTag(int tag, int startIndex)
	{		
		synchronized (items) {
			
			for (;;) {
				getItem(startIndex).setAttribute(70, String.valueOf(tag));
				
				if ( (startIndex+1 <= items.size() - 1) && getItem(startIndex+1).getType() == 1) {				
					startIndex++;
				} else {
					break;
				}
				
				
			} 	
		}
	
	}

	/**
	 * Network 1, 2 or 3 selects the contacts holding an MSN, Yahoo or AIM account, respectively.
	 * That network's status is set to 99, and each matching contact is either dropped or
	 * reinserted with a recomputed summary. The view then resets to the top.
	 */
	public void sortByGroup(int network, boolean flag) {
		synchronized (items) {
			Vector subItems = new Vector();
			int x = 0;
			
			  
			  // Matches are collected first, because removing and inserting rows would shift
			  // indices during a single pass.
			  for (int i = 0; i < items.size(); i++) {     
			    if (getItem(i).getType() == 1) {
			      if ((network == 1) && (getItem(i).getMsnAccount() != null)) {
			        subItems.addElement(getItem(i));
			      }
			      else if ((network == 2) && (getItem(i).getYahooAccount() != null)) {
			        subItems.addElement(getItem(i));
			      } else if ((network == 3) && (getItem(i).getAimAccount() != null)) {
			        subItems.addElement(getItem(i));
			      }
			    }
			  }
			  
			  ContactItem cont2Move = null;
			  
			  int attIndexStatus = 0;
			  for (int i = 0; i < subItems.size(); i++) {
			    cont2Move = (ContactItem)subItems.elementAt(i);
			    x = 0;
			      if (network == 1) {
			        attIndexStatus = 60;
			        
			        if ((cont2Move.getAimAccount() == null) && (cont2Move.getYahooAccount() == null))
			        	x = 1;
			      } else if (network == 2) {
			        attIndexStatus = 76;
			        
			        if ((cont2Move.getAimAccount() == null) && (cont2Move.getMsnAccount() == null))
			        	x = 1;
			      } else if (network == 3) {
			        attIndexStatus = 78;
			        
			        if ((cont2Move.getYahooAccount() == null) && (cont2Move.getMsnAccount() == null))
			        	x = 1;
			      }
			      
			      cont2Move.setAttribute(attIndexStatus, "99");		     			      
			      
				  // A contact whose only account is the chosen network, and which has no home
				  // account or alias, is removed without being reinserted.
				  if (((cont2Move.getHomeAccount() == null) &&  (cont2Move.getAlias() == null)) && x == 1)
				  {
    					removeItem(cont2Move);          		
    					continue;
				  }  
			    
			      removeItem(cont2Move);			      

			      // The summary restarts at 99, and the home status is used when a home account
			      // exists. The MSN, Yahoo and AIM checks then each apply only while getStatus()
			      // still returns 99.
			      cont2Move.setAttribute(69, String.valueOf(99));
			    
				    if (cont2Move.getHomeAccount() != null) {
				    	cont2Move.setAttribute(69, String.valueOf(cont2Move.getHomeStatus()));
				    }
				    
			    if ((cont2Move.getMsnAccount() != null) && (cont2Move.getStatus() == 99))
			    {
			    	cont2Move.setAttribute(69, String.valueOf(cont2Move.getMsnStatus()));              
			    }
			    
			    if ((cont2Move.getYahooAccount() != null) && (cont2Move.getStatus() == 99))
			    {
			    	cont2Move.setAttribute(69, String.valueOf(cont2Move.getYahooStatus()));
			    }
			    
			    if ((cont2Move.getAimAccount() != null) && (cont2Move.getStatus() == 99)) {
			    	cont2Move.setAttribute(69, String.valueOf(cont2Move.getAimStatus()));
			    }
			    
			    insertItem(cont2Move, false, cont2Move.getHiddenFlag() == 1);	
			  }
			  subItems = null;
			  cursorIndex = 0;
			  topIndex = 0;
			  fitVisibleRange(0);			 
			  

		}
		}

	/**
	 * Returns the index of the first contact row with the given id, or -1.
	 */
	public int findRosterIndex(int contactId) {
		synchronized (items) {
			int i = -1;int j = 0;
			for (j = 0; j < items.size(); j++) {
				if ((getItem(j).getType() == 1) && (getItem(j).getContactId() == contactId)) {
					i = j;break;
				}
			}return i;
		}
	}

	/**
	 * Returns the index of the header with the given group id, or -1.
	 */
	public int findGroupIndex(int groupId) {
		synchronized (items) {
			int i = -1;
			for (int j = 0; j < items.size(); j++) {
				if ((getItem(j).getType() == 0) && (getItem(j).getGroupId() == groupId)) {
					i = j;
					return i;
				}
			}
			return -1;
		}
	}
	

	
	/**
	 * Matches on ids rather than references. A contact is searched for only in the run of rows
	 * under the header with its group id. Items of any type other than 0 or 1 never match, so -1
	 * is returned for them.
	 */
	public int indexOfItem(ContactItem item) {
		synchronized (items) {
			int i = -1;
			for (int j = 0; j < items.size(); j++) {
				if (getItem(j).getType() == 0)
				{
					if (item.getType() == 1) {				
						if (getItem(j).getGroupId() == item.getGroupId()) {
						  j++;
				        while ((j < items.size()) && (getItem(j).getType() == 1))
				        {
				          if (getItem(j).getContactId() == item.getContactId())
				            return j;
				          j++;
				        } 
						}
					}
					else if (item.getType() == 0) {
						if (getItem(j).getGroupId() == item.getGroupId()) {
						i = j;
						return i;
						}				
					}							
					
				}
			}
			return -1;
		}
	}
	
	  public int getCursor()
	  {
	    return cursorIndex;    
	  }
	
	/**
	 * Collects only the group header rows, starting after row 0.
	 */
	public Vector getVisibleEntries() {
		synchronized (items) {
			Vector subItems = new Vector();
			for (int i = 1; i < items.size(); i++) {
				if (getItem(i).getType() == 0) {
					subItems.addElement(getItem(i));
				}
			}
		return subItems;
		}
	}
	
	/**
	 * Takes no lock and throws for an index outside the list.
	 */
	public ContactItem getItem(int index) {
		return (ContactItem) items.elementAt(index);
	}

	public void setCursorState(boolean hasCursor, int index) {
		synchronized (items) {
			// The collapsed flag is set on the cursor row, while index is used only to choose
			// where the tagging starts: members from index + 1 get tag 1 when collapsing and 0
			// when expanding.
			getItem(cursorIndex).setCollapsed(hasCursor);
				  
	        setGroupTag(hasCursor ? 1 : 0, index + 1);
	        fitVisibleRange(topIndex);
		}
	}
	
	public void paint(Graphics g) {
		synchronized (items) {
			boolean drawDown = false;
			int topX = margin;
			int topY = MainCanvas.panelTop + margin + 2;
			
			// Drawn before the rows so that the rows paint over it.
			g.drawRGB(MainCanvas.getSmileyPixels(52), 0, 12, topX + viewWidth / 2, topY + viewHeight / 2, 12, 12, true);
			
			if (repaintNeeded)
			{
			    setRepaintNeeded(false);				      			     
			}
			else if (topIndex != selectedIndex) {
				// When the cursor is on selectedIndex, rows from topIndex through selectedIndex
				// are measured. If they overflow the view, the layout runs upward so that the
				// selected row sits at the bottom.
				if  (getCursor() == selectedIndex) {
					int i = viewHeight;
					// forward					
					for (int j = topIndex; i > 0 && j <= selectedIndex; j++) { 
						if (getItem(j).getType() == 0) {
							
							if (getItem(j).getMemberCount() > 0  && getItem(j).isCollapsed() ) {		
								j+= getItem(j).getMemberCount();
							}  
							i -= itemHeight;
						} else {							
							i -= itemHeight;
						}		
							
					}					
					
					if  (i > 0)	drawDown = false;
					else drawDown = true;
				} else if  (getCursor() == topIndex) {
					drawDown = false;
				} else {
					drawDown = lastScrollMode == 0 ? false : true; 
				}				
				
			}		
			
			// when drawing down, the list is laid out upwards from the last visible item
			int start = drawDown ? viewHeight - margin - 2 : 0;
			int index = drawDown ? selectedIndex : topIndex;			
			
			lastScrollMode = drawDown ? 1 : 0;
			
			if (drawDown) {
														
				// Lays rows out upward from selectedIndex toward row 0, placing each one above the
				// previous. Hidden contacts are passed over and use no space.
				for (int i = index; (start > 0 && i >= 0); ) { // selectedindex to topIndex
					boolean selected = i == getCursor();							
					
					
					if (getItem(i).getType() == 0) {						
						drawContact(topX, topY + start - itemHeight, selected, getItem(i).getGroupName(), getItem(i).isCollapsed(), g);
						start -= itemHeight;
					} else if (getItem(i).getType() == 1) {						
						ContactItem cont = getItem(i);
						// The label picks the icon set. It stays "Chatwave" when a home account
						// exists with a status other than 99. Otherwise it is the first of MSN,
						// Yahoo or AIM with a non-99 status, or, when there is no home account at
						// all, the first of those that exists.
						String network = "Chatwave";						
						if  (cont.getHomeAccount() == null  || cont.getHomeStatus() == 99 ) {
							if (cont.getMsnAccount() != null && cont.getMsnStatus() != 99) network = "MSN";
							else if (cont.getYahooAccount() != null &&  cont.getYahooStatus() != 99) network = "Yahoo!";
							else if (cont.getAimAccount() != null && cont.getAimStatus() != 99)  network = "AIM";
							else  if  (cont.getHomeAccount() == null) {
								if (cont.getMsnAccount() != null) {
									network = "MSN";
								} else if (cont.getYahooAccount() != null) {
									network = "Yahoo!";
								} else if (cont.getAimAccount() != null) {
									network = "AIM";
								}								
							}								
						}					
						if (cont.getHiddenFlag() == 0)	{					
							drawAccountEntry(topX, topY + start - itemHeight, selected, getItem(i).getDisplayName(), getItem(i).getStatus(), g, network);
							start -= itemHeight;					
						}
						
						cont = null;						

					} else {
						drawGroupHeader(topX, topY + start - itemHeight, selected, getItem(i).getType(), g);
						start -= itemHeight;						
					}

					i--;
				}
				
				// Space ran out before row 0, so more rows lie above the view.
				if  (start <= 0) {
					MainCanvas.drawArrowUp(g, topX + viewWidth - 10, topY + 2);
				}				
			
				// A down arrow is drawn whenever rows follow the selected one, except when the
				// selected row is a collapsed non-contact row whose members are the rest of the
				// list.
				if (selectedIndex + 1  <= items.size() - 1) {
					if (getItem(selectedIndex + 1).getType() == 0 || getItem(selectedIndex).getType() == 1
							|| !getItem(selectedIndex).isCollapsed()
							|| getItem(selectedIndex).getMemberCount() + selectedIndex != items.size() - 1) {
						MainCanvas.drawArrowDown(g, topX + viewWidth - 10, topY
								+ viewHeight - 8);
					}
				}
			} else {
				
			     
				// Lays rows out downward from topIndex; the members of a collapsed group are
				// jumped over after its header is drawn.
				for (int i = index; (start < viewHeight && i <= items.size() - 1);) {
					boolean selected = i == getCursor();
					
					if (getItem(i).getType() == 0) {
						drawContact(topX, topY + start, selected, getItem(i).getGroupName(), getItem(i).isCollapsed(), g);
						if (getItem(i).getMemberCount() > 0 && getItem(i).isCollapsed() ) {		
							i += (getItem(i).getMemberCount());
						}
						i++;
						start += itemHeight;
					} else if (getItem(i).getType() == 1) {
						ContactItem cont = getItem(i);
						String network = "Chatwave";						
						if  (cont.getHomeAccount() == null  || cont.getHomeStatus() == 99 ) {
							if (cont.getMsnAccount() != null && cont.getMsnStatus() != 99) network = "MSN";
							else if (cont.getYahooAccount() != null &&  cont.getYahooStatus() != 99) network = "Yahoo!";
							else if (cont.getAimAccount() != null && cont.getAimStatus() != 99)  network = "AIM";
							else  if  (cont.getHomeAccount() == null) {
								if (cont.getMsnAccount() != null) {
									network = "MSN";
								} else if (cont.getYahooAccount() != null) {
									network = "Yahoo!";
								} else if (cont.getAimAccount() != null) {
									network = "AIM";
								}								
							}								
						}							
						drawAccountEntry(topX, topY + start, selected, getItem(i).getDisplayName(), getItem(i).getStatus(), g, network);
						i++;	
						start += itemHeight;						
					} else {
						drawGroupHeader(topX, topY + start, selected,getItem(i).getType(), g);      
						i++;			        
						start += itemHeight;	        	        	        	
					}    
				}		    	

				// A start past viewHeight means the last row was clipped.
				if  (start > viewHeight) {
					MainCanvas.drawArrowDown(g, topX + viewWidth - 10, topY
							+ viewHeight - 8);
				}

				if  (topIndex != 0) {
					MainCanvas.drawArrowUp(g, topX + viewWidth - 6, topY + 2);
				}						
			
				
			}
		}
	  } 

	/**
	 * Type 3 draws "Chat Rooms" with icon 0; any other type draws "Mail (counter)" with icon 50
	 * when counter is above 0 and icon 51 otherwise. Face 64 is Font.FACE_PROPORTIONAL, and anchor
	 * 20 is TOP | LEFT.
	 */
	public void drawGroupHeader(int x, int y, boolean selected,
			int type, Graphics graphics) {
	  graphics.setFont(Font.getFont(64, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
	  int i =  MainCanvas.getTextHeight(graphics);
	  String str = new StringBuffer(type == 3 ? "Chat Rooms" : "Mail (" + MainCanvas.counter + ")").toString();

	  str = MainCanvas.fitText(str, viewWidth - (2 * indent) - iconSize - 4, graphics);
	  if (selected) {
	    graphics.setColor(242, 245, 251);
	    // The highlight box spans the fitted text plus 3 pixels, so it shrinks with short names.
	    graphics.fillRect(x + 2 * indent + iconSize, y + 1, graphics.getFont().stringWidth(str) + 3, itemHeight - 2);
	    
	    graphics.setColor(51, 85, 153);
	    graphics.drawRect(x + 2 * indent + iconSize, y + 1, graphics.getFont().stringWidth(str) + 3, itemHeight - 2);
	  }
	  graphics.setColor(0, 0, 0);
	  graphics.drawString(str, x + 2 * indent + iconSize + 2, y + itemHeight / 2 - i / 2, 20);
	  graphics.drawRGB(MainCanvas.getSmileyPixels(type == 3 ? 0 : MainCanvas.counter > 0 ? 50 : 51), 0, 12, x + indent, y + itemHeight / 2 - 6, 12, 12, true);
	  
	 
	}

	/**
	 * Draws a group header row: the fitted name is followed by icon 6 when the group is collapsed
	 * and icon 5 when it is expanded. Four extra pixels of width are reserved when name is not
	 * null.
	 */
	public void drawContact(int x, int y, boolean selected,
			String name, boolean collapsed, Graphics graphics) {
	  graphics.setFont(Font.getFont(64, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
	  int i = MainCanvas.getTextHeight(graphics);
	  
	  String str = MainCanvas.fitText(name, viewWidth - (2 * indent) - iconSize -
			    (name != null ? 10 : 4), graphics);
			    if (selected) {
			      graphics.setColor(242, 245, 251);
			      graphics.fillRect(x + 2 * indent + iconSize, y + 1, graphics.getFont().stringWidth(str) + 3, itemHeight - 2);
			      
			      graphics.setColor(51, 85, 153);
			      graphics.drawRect(x + 2 * indent + iconSize, y + 1, graphics.getFont().stringWidth(str) + 3, itemHeight - 2);
			    }
	      
	      graphics.setColor(51, 85, 153);
	      graphics.drawString(str, x + 2 * indent + iconSize + 2, y + itemHeight / 2 - i / 2, 20);
	     
	      graphics.drawRGB(collapsed ? MainCanvas.getSmileyPixels(6) : MainCanvas.getSmileyPixels(5), 0, 12, x + indent, y + itemHeight / 2 - 6, 12, 12, true);
	     
	}
	
	/**
	 * Status 1, 4, 3 or 99 picks an icon from the set for the network label. For example, MSN with
	 * status 4 uses icon 16. Any other status draws no icon.
	 */
	public void drawAccountEntry(int x, int y, boolean selected,
			String account, int statusCont, Graphics graphics, String network) {
	  graphics.setFont(Font.getFont(64, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
	  String str = MainCanvas.fitText(account, viewWidth - iconSize - 3 * gap - 10, graphics);
	  
	 if (selected) {
	        
	      graphics.setColor(242, 245, 251);
	      graphics.fillRect(x + 3 * gap + iconSize, y + 1, graphics.getFont().stringWidth(str) + 3, itemHeight - 2);
	      
	      graphics.setColor(51, 85, 153);
	      graphics.drawRect(x + 3 * gap + iconSize, y + 1, graphics.getFont().stringWidth(str) + 3, itemHeight - 2);
	    }
	      
	  
	  if (statusCont == 1)
	    graphics.drawRGB(network.equals("Chatwave") ? MainCanvas.getSmileyPixels(10) : network.equals("MSN") ? MainCanvas.getSmileyPixels(15) : network.equals("Yahoo!") ? MainCanvas.getSmileyPixels(30) : MainCanvas.getSmileyPixels(35), 0, 12, x + 2 * gap, y + itemHeight / 2 - 6, 12, 12, true);
	  else if (statusCont == 4)
	    graphics.drawRGB(network.equals("Chatwave") ? MainCanvas.getSmileyPixels(11) : network.equals("MSN") ? MainCanvas.getSmileyPixels(16) : network.equals("Yahoo!") ? MainCanvas.getSmileyPixels(31) : MainCanvas.getSmileyPixels(36), 0, 12, x + 2 * gap, y + itemHeight / 2 - 6, 12, 12, true);
	  else if (statusCont == 3)
	    graphics.drawRGB(network.equals("Chatwave") ? MainCanvas.getSmileyPixels(12) : network.equals("MSN") ? MainCanvas.getSmileyPixels(17) : network.equals("Yahoo!") ? MainCanvas.getSmileyPixels(32) : MainCanvas.getSmileyPixels(37), 0, 12, x + 2 * gap, y + itemHeight / 2 - 6, 12, 12, true);
	  else if (statusCont == 99)
	    graphics.drawRGB(network.equals("Chatwave") ? MainCanvas.getSmileyPixels(14) : network.equals("MSN") ? MainCanvas.getSmileyPixels(19) : network.equals("Yahoo!") ? MainCanvas.getSmileyPixels(34) : MainCanvas.getSmileyPixels(39), 0, 12, x + 2 * gap, y + itemHeight / 2 - 6, 12, 12, true);
	  graphics.setColor(0, 0, 0);
	  graphics.drawString(str, x + 3 * gap + iconSize + 2, y + itemHeight / 2 - MainCanvas.getTextHeight(graphics) / 2, 20);
	      
	}

	// Runs the static initialisation again.
	public static void staticClinitSuperClone() {
		// itemHeight, items and cursorIndex are left alone here, since the constructor sets them.
		MultiME.classLoaded("gn");
		margin = 2;
		indent = 3;
		spacing = 10;
		viewHeight = MainCanvas.panelHeight - (2 * margin);
		viewWidth = MainCanvas.screenWidth - (2 * margin);
		gap = 4;
		topIndex = 0;
		lastScrollMode = 0;
		iconSize = 0xc;
		repaintNeeded = false;
	}

	// Clears all static state.
	public static void staticSuperCleaningRoutine() {
		// Afterwards items is null, so every list method throws NullPointerException until a new
		// ContactList2 is built.
		itemHeight = 0;
		margin = 0;
		indent = 0;
		spacing = 0;
		viewHeight = 0;
		viewWidth = 0;
		gap = 0;
		topIndex = 0;
		lastScrollMode = 0;
		iconSize = 0;
		repaintNeeded = false;
		items = null;
		cursorIndex = 0;
	}
	
}
