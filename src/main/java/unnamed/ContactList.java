/*
 * Keeps the contact roster as one flat Vector of rows (group rows of type 0, contact rows of type
 * 1 placed after their group, and header rows of other types) and handles paging, selection and
 * drawing over it. Three indices drive the view: topIndex is the first row drawn, selectedIndex is
 * the highlighted row and focusIndex is the last row that fits. Most moves and edits end in
 * layoutFromIndex, which recomputes focusIndex from topIndex. insertItem keeps groups in
 * case-insensitive name order and contacts sorted inside their group, so updateItemAttributes,
 * refreshGroup and renameSelected change an item by removing it and inserting it again. paint
 * draws either downward from topIndex or upward from focusIndex, and methods that walk the Vector
 * lock on it while getItem, getCount and getSelectedIndex do not.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ContactList
{
   /**
    * Reports the class to MultiME under the key "bt" when it initializes; staticClinitSuperClone
    * makes the same call when static state is rebuilt.
    */
   static
   {
      MultiME.classLoaded( "bt" );
   }

   /**
    * Supplies fontHeight for the row height, selectedGroup for renameSelected and updateChat for
    * status changes.
    */
   private MainCanvas canvas = null;
   /**
    * Static, so every instance shares one list and each constructor replaces it; it is also the
    * monitor that every list walk synchronizes on.
    */
   private static Vector items = null;
   /**
    * Static index into items of the highlighted row; the paging methods keep it between topIndex
    * and focusIndex.
    */
   private static int selectedIndex = 0;
   /**
    * Set only by the constructor from the canvas font, so it stays 0 until a ContactList is built
    * and again after staticSuperCleaningRoutine.
    */
   public static int rowHeight = 0;
   public static int padding = 2;
   public static int gap = 3;
   public static int headerHeight = 10;
   /**
    * Evaluated once when the class initializes, so MainCanvas must already hold its sizes; with
    * contentHeight 200 and padding 2 it is 196, and staticClinitSuperClone recomputes it.
    */
   public static int viewHeight = MainCanvas.contentHeight -( 2 * padding);
   public static int viewWidth = MainCanvas.screenWidth -( 2 * padding);
   /**
    * Per instance, unlike topIndex and selectedIndex: the index of the last row that fits in the
    * view, set by layoutFromIndex, moveDown, moveUp and scrollToBottom.
    */
   public int focusIndex = 0;
   private static int iconSize = 12;
   /**
    * When true, the next paint skips its direction choice and draws downward from topIndex, then
    * clears the flag.
    */
   private static boolean repaintPending = false;
   public static int iconGap = 4;
   public static int topIndex = 0;
   /**
    * Direction chosen by the previous paint, 0 for downward from topIndex and 1 for upward from
    * focusIndex; paint reuses it while the selection sits strictly inside the view.
    */
   private static int scrollState = 0;

   /**
    * Builds the list with its initial rows and derives rowHeight from the canvas font.
    */
   public ContactList( MainCanvas c )
   {
      this.canvas = c;
      // Assigns the static field, so any list held by an earlier instance is dropped for all of
      // them.
      this.items = new Vector();
      this.selectedIndex = -0;
      // Six pixels of spacing around the font; with fontHeight 5 this gives 11, which the check
      // below raises to 13 so a 12-pixel icon fits.
      rowHeight = this.canvas.fontHeight + 6;
      
      if ( rowHeight < iconSize + 1 )
      {
         rowHeight = iconSize + 1;
      }

      // The same starting rows are rebuilt by resetItems; the Mail row exists only when
      // MainCanvas.mailUrl is set.
      this.items.addElement( new ContactItem() );
      
      if ( MainCanvas.mailUrl != null )
      {
         this.items.addElement( new ContactItem( "Mail" ) );
      }
   }

   /**
    * Writes the static flag, so the change is seen by every instance.
    */
   public void setRepaintPending( boolean newValue )
   {
      this.repaintPending = newValue;
   }
   
   /**
    * Gets the count attribute of the ContactList object
    *
    * @return The count value
    */
   public int getCount()
   {
      return this.items.size();
   }

   /**
    * Moves the view to the end of the list: the last visible row becomes both selected and
    * focused, then rows are counted back upward to find topIndex.
    */
   public void scrollToBottom()
   {
      synchronized ( this.items )
      {
         int i = this.items.size() - 1;
         // A trailing contact whose isOnline() returns 1 is not shown, so the walk steps back past
         // the whole run of contacts to the row before them.
         if ( this.getItem( i ).getType() == 1 && this.getItem( i ).isOnline() == 1 )
         {
            do
            {
               i--;
            }
            while ( this.getItem( i ).getType() == 1 );
         }
         
         this.focusIndex = i;
         this.selectedIndex = i;
         // Each pass takes one row's height; with viewHeight 100 and rowHeight 20 it runs for 100,
         // 80, 60, 40, 20 and 0, stepping back six rows, so topIndex ends five rows above the last
         // one.
         for ( int eheight = this.viewHeight; eheight >= 0 && i >= 0; eheight -= rowHeight, i-- )
         {
            // Runs of hidden contacts take no height, so they are skipped without using up a row.
            if ( this.getItem( i ).getType() == 1 && this.getItem( i ).isOnline() == 1 )
            {
               do
               {
                  i--;
               }
               while ( this.getItem( i ).getType() == 1 );
            }
         }
         // The loop leaves i one row above the first row that fits.
         this.topIndex = i + 1;
      }
   }

   /**
    * Pages down: the first press moves the selection to the last visible row, and a second press
    * makes that row the new top and moves selection and focus a page further.
    */
   public void moveDown()
   {
      synchronized ( this.items )
      {
         // When the selection is not yet on focusIndex, only the selection moves and the view
         // stays.
         if ( this.getSelectedIndex() != this.focusIndex )
         {
            this.selectedIndex = this.focusIndex;
         }
         else
         {
            this.topIndex = this.focusIndex;

            int eheight = 0;
            int i = this.focusIndex;
            // With viewHeight 100 and rowHeight 20 the loop runs while eheight is 0, 20, 40, 60
            // and 80, ending five rows past the old focus, so the new focus is four rows further
            // down.
            for ( ; eheight < this.viewHeight && i <= this.items.size() - 1; eheight += rowHeight, i++ )
            {
               // An expanded group with isExpanded() true counts as one row here and its child
               // rows are jumped over.
               if ( getItem( i ).getType() == 0 && getItem( i ).isExpanded() )
               {
                  i += getItem( i ).getChildCount();
               }
            }
            // the end of the list was reached before the view was filled
            if ( eheight < viewHeight )
            {
               // scrollToBottom sets topIndex, selection and focus itself, so the partial page is
               // replaced by the final full page.
               scrollToBottom();
            }
            else
            {
               // i stops one past the last counted row.
               this.focusIndex = i - 1;
               this.selectedIndex = i - 1;
            }
         }
      }
   }

   /**
    * Returns the view to the first row and lets layoutFromIndex work out which row is last on
    * screen.
    */
   public void scrollToTop()
   {
      synchronized ( this.items )
      {
         this.topIndex = 0;
         this.selectedIndex = 0;
         layoutFromIndex( this.topIndex );
      }
   }

   /**
    * Pages up: the first press selects the top row, and a second press moves a page back so the
    * old top row becomes the last visible one.
    */
   public void moveUp()
   {
      synchronized ( this.items )
      {
         if ( this.getSelectedIndex() != this.topIndex )
         {
            this.selectedIndex = this.topIndex;
         }
         else
         {
            // fh is the height still free above the current top; rows are taken from topIndex
            // backward until it drops below zero or the list start is passed.
            int fh = viewHeight;
            int i = this.topIndex;
            this.focusIndex = this.topIndex;
            while ( ( 0 <= fh ) && ( 0 <= i ) )
            {
               // A contact whose isOnline() returns 1 is not drawn, so it uses no height; every
               // other row takes one rowHeight.
               if ( getItem( i ).getType() == 1 )
               {
                  if ( getItem( i ).isOnline() != 1 )
                  {
                     fh -= rowHeight;
                  }
                  
               }
               else
               {
                  fh -= rowHeight;
               }
               
               i--;
               
            }
            
            // Height still left means the list ran out before a full page, so the view simply goes
            // back to row 0.
            if ( fh >= 0 )
            {
               scrollToTop();
            }
            else
            {
               // With viewHeight 100, rowHeight 20 and topIndex 10 the loop handles rows 10 down
               // to 5, fh ends at -20 and i at 4, so the new top and selection are row 5.
               this.topIndex = i + 1;
               this.selectedIndex = i + 1;
            }
         }
      }
   }

   /**
    * Moves the selection one visible row down, scrolling the view by one row when the selection is
    * already on the last visible row and wrapping to the top at the end.
    */
   public void selectNext()
   {
      synchronized ( this.items )
      {
         if ( this.getSelectedIndex() >= this.focusIndex )
         {
            // findNextIndex returns its argument unchanged when no later visible row exists, which
            // is the signal to wrap around.
            if ( findNextIndex( this.focusIndex ) == this.focusIndex )
            {
               scrollToTop();
               return;
            }            
            this.topIndex = findNextIndex( this.topIndex );
         }
         // The selection moves after topIndex so that layoutFromIndex can compute focusIndex for
         // the new window.
         this.selectedIndex = findNextIndex( this.getSelectedIndex() );
         layoutFromIndex( this.topIndex );
      }
   }

   /**
    * Moves the selection one visible row up, scrolling the view when the selection is on the top
    * row and wrapping to the bottom from row 0.
    */
   public void selectPrevious()
   {
      synchronized ( this.items )
      {
         if ( this.getSelectedIndex() > 0 )
         {
            if ( this.getSelectedIndex() == this.topIndex )
            {
               // The selection sits on the top row, so the top moves up one visible row and the
               // selection follows it; repaintPending makes the next paint draw downward from the
               // new top.
               this.topIndex = findPreviousIndex( this.topIndex );
               this.selectedIndex = this.topIndex;
               setRepaintPending( true );
            }
            else
            {
               this.selectedIndex = findPreviousIndex( this.getSelectedIndex() );
            }
            layoutFromIndex( this.topIndex );
         }
         else
         {
            scrollToBottom();
         }
      }
   }

   /**
    * Finds the index of the previous visible item (contactItem/group)
    */
   public int findPreviousIndex( int i )
   {
      synchronized ( this.items )
      {
         if ( i > items.size() - 1 )
         {
            return i - 1;
         }
         
         // Only contact rows can be hidden, so the backward skip applies only when the row above
         // is a contact.
         if ( getItem( i - 1 ).getType() == 1 )
         {
            while ( getItem( i - 1 ).getType() == 1 && getItem( i - 1 ).isOnline() == 1 )
            {
               i--;
            }
         }
         else
         {
            // When the row above is not a contact and row i is of type 3, the index is returned
            // unchanged, so no step is taken above a type 3 row in that case.
            if ( getItem( i ).getType() == 3 )
            {
               return i;
            }            
         }
         return  - 1 + i;
      }
   }

   /**
    * Finds the index of the next visible item (contactItem/group)
    */
   public int findNextIndex( int i )
   {
      synchronized ( this.items )
      {
         if ( i + 1 <= items.size() - 1 )
         {
            int orig = i;
            if ( getItem( i + 1 ).getType() == 1 )
            {
               while ( i + 1 <= items.size() - 1 && getItem( i + 1 ).getType() == 1 && getItem( i + 1 ).isOnline() == 1 )
               {
                  i++;
               }
            }
            
            // The hidden run reached the end of the list, so no visible row follows and the
            // original index is kept.
            if ( i + 1 > items.size() - 1 )
            {
               return orig;
            }
                        
            return i + 1;
         }
         return i;
      }
   } 

   /**
    * Pulls an index that points past the end back by one step through findPreviousIndex; with 5
    * rows, 5 becomes 4, while indices inside the list are returned as they are.
    */
   public int clampIndex( int i )
   {
      synchronized ( this.items )
      {
         if ( i > items.size() - 1 )
         {
            return findPreviousIndex( i );
         }
         return i;
      }
   }

   /**
    * Removes the row for ci, keeps topIndex and selectedIndex pointing at the same rows and lays
    * the view out again; returns false when indexOfItem cannot find ci.
    */
   public boolean removeItem( ContactItem ci )
   {
      synchronized ( this.items )
      {
         int index = indexOfItem( ci );
         if ( index != -1 )
         {
            // Removing a contact calls setFlag(1, 1) on its group row, found through a probe item
            // carrying the contact's group id; insertItem applies setFlag(0, 1) when a contact is
            // added to a group.
            if ( ci.getType() == 1 )
            {
               this.getItem( indexOfItem( new ContactItem( "", ci.getGroupId(), false,
                     0 ) ) ).setFlag( 1, 1 );
            }

            items.removeElementAt( index );

            // Removing a row above the top shifts every later row up one place, and removing the
            // final row while it is the top leaves topIndex past the end, so in both cases the top
            // moves back.
            if ( index < this.topIndex || ( index == this.topIndex && index == items.size() ) )
            {
               this.topIndex = findPreviousIndex( this.topIndex );
            }
            
            if ( index < this.getSelectedIndex() || ( index == this.topIndex && index == items.size() ) )
            {
               this.selectedIndex = findPreviousIndex( this.getSelectedIndex() );
            }
                        
            // The adjustments above can leave the selection one place past the end, which
            // clampIndex pulls back.
            this.selectedIndex = clampIndex( this.getSelectedIndex() );
            layoutFromIndex( this.topIndex );
            return true;
         }
         return false;
      }
   }

   /**
    * Inserts ci at its sorted position: a group goes before the first group whose name is not
    * smaller ignoring case, a contact goes inside its group, and any other type goes at index 0.
    * With updateSelection the view jumps to the new row; without it, topIndex and selectedIndex
    * are shifted so the same rows stay in view.
    */
   public void insertItem( ContactItem ci, boolean updateSelection, boolean expanded )
   {
      synchronized ( this.items )
      {
         int i = 0;
         if ( ci.getType() == 0 )
         {
            // Non-group rows and groups whose lower-cased name sorts before the new one are
            // passed; if none stops the loop, the group is appended at the end.
            while ( i < items.size() && ( getItem( i ).getType() != 0 || ( getItem( i ).getGroupName().toLowerCase().compareTo( ci.getGroupName().toLowerCase() ) < 0 ) ) )
            {
               i++;
            }
         }
         else
         {
            if ( ci.getType() == 1 )
            {
               // Looks for the group row with the contact's group id; if no such group exists, i
               // runs to the end and the contact is appended.
               while ( i < items.size() )
               {
                  if ( getItem( i ).getType() == 0 && getItem( i ).getGroupId() == ci.getGroupId() )
                  {
                     getItem( i ).setFlag( 0, 1 );
                     if ( !expanded )
                     {
                        getItem( i ).setExpanded( false );
                     }

                     // When getChildCount() reports 1 at this point, the new contact goes directly
                     // after the group row without any sorting.
                     if ( getItem( i ).getChildCount() == 1 )
                     {
                        i++;
                        break;
                     }
                     
                     i++;

                     if ( !expanded )
                     {
                        // Writes "0" into attribute 70 of the row just after the group and of each
                        // contact following it.
                        markGroupItems( 0, i );
                     }

                     //search for it.
                     if ( ci.getSortOrder() != 99 )
                     {
                        //if it is now online, find the first item
                        //that is above it.
                        while ( i <= ( items.size() - 1 ) && getItem( i ).getType() == 1 && getItem( i ).getSortOrder() != 99 )
                        {
                           if ( getItem( i ).getNickname().toLowerCase().compareTo( ci.getNickname().toLowerCase() ) < 0 )
                           {
                              i++;
                           }
                           else
                           {
                              // The existing copy of this contact sits where the new one would go,
                              // so it is removed first and its group gets the same setFlag(1, 1)
                              // that removeItem applies, which keeps a single row per id.
                              if ( getItem( i ).getId() == ci.getId() )
                              {
                                 items.removeElementAt( i );
                                 getItem( indexOfItem( new ContactItem( "", ci.getGroupId(), false, 0 ) ) ).setFlag( 1, 1 );
                              }
                                                            
                              break;
                           }
                        }
                        break;
                     }
                     else
                     {
                        //item went offline, find the first 
                        // pre-existing offline item then find the sorted position.
                        while ( i <= ( items.size() - 1 ) && getItem( i ).getType() == 1 && getItem( i ).getSortOrder() != 99 )
                        {

                           i++;
                        }
                        while ( i <= ( items.size() - 1 ) && getItem( i ).getType() == 1 )
                        {
                           if ( getItem( i ).getNickname().toLowerCase().compareTo( ci.getNickname().toLowerCase() ) < 0 )
                           {
                              i++;
                           }
                           else
                           {
                              if ( getItem( i ).getId() == ci.getId() )
                              {
                                 items.removeElementAt( i );
                                 getItem( indexOfItem( new ContactItem( "", ci.getGroupId(), false, 0 ) ) ).setFlag( 1, 1 );
                              }

                              
                              break;
                           }
                        }
                        break;
                     }
                  }
                  else
                  {
                     i++;
                  }
               }
            }
         }
         items.insertElementAt( ci, i );
         if ( !updateSelection )
         {
            // A row inserted at or above the top pushes the old rows down one place, so top and
            // selection advance to stay on the rows they held.
            if ( i <= this.topIndex )
            {
               this.topIndex = findNextIndex( this.topIndex );
            }
            if ( i <= this.getSelectedIndex() )
            {
               this.selectedIndex = findNextIndex( this.getSelectedIndex() );
            }

            layoutFromIndex( this.topIndex );

            // If the selection now lies below the last row that fits, the view scrolls one more
            // row so the selection stays on screen.
            if( ( this.focusIndex < this.getSelectedIndex() ) )
            {
               this.topIndex = findNextIndex( this.topIndex );
               layoutFromIndex( this.topIndex );
            }
         }
         else
         {
            this.topIndex = i;
            this.selectedIndex = i;

            layoutFromIndex( this.topIndex );
            this.repaintPending = true;
         }
      }
   }

   /**
    * Puts row i at the top of the view and selects it; i must be a valid row index.
    */
   public void setSelection( int i )
   {
      synchronized ( this.items )
      {
         this.topIndex = i;
         this.selectedIndex = i;
         layoutFromIndex( this.topIndex );
         this.repaintPending = true;
      }
   }
   
   /**
    * Computes the last visible index when the view starts at startIndex.
    *
    * @return true if the view is not completely filled
    */
   public boolean layoutFromIndex( int startIndex )
   {
      synchronized ( this.items )
      {
         int i = startIndex;
         int eheight = viewHeight;
         do
         {
            if ( eheight > 0 && i <= items.size() - 1 )
            {
               i++;
               i--;
               
               // An expanded group with children counts as one row and its children are jumped
               // over, matching how paint draws downward.
               if ( getItem( i ).getType() == 0 && getItem( i ).getChildCount() > 0 && getItem( i ).isExpanded() )
               {
                  // When the group's children run to the end of the list, the group is the last
                  // row, so focusIndex ends on the group itself.
                  if ( i + getItem( i ).getChildCount() == items.size() - 1 )
                  {
                     //last item, break
                     i++;
                     eheight -= rowHeight;
                     break;
                  }
                  else
                  {
                     // Children are jumped only if another row still fits after this one;
                     // otherwise this is the last row and focusIndex must stay on it.
                     if ( eheight - rowHeight > 0 )
                     {
                        i += getItem( i ).getChildCount();
                     }
                  }
               }
               
               i++;
               eheight -= rowHeight;
               
            }
            else
            {
               break;
            }
            
         }
         while ( 1 == 1 );
         
         this.focusIndex = i - 1;
         // A view left unfilled also sets repaintPending, so the next paint draws downward from
         // topIndex.
         if ( eheight > 0 )
         {
            this.repaintPending = true;
            return true;
         }
         return false;
      }
   }

   /**
    * Renames canvas.selectedGroup through attribute 55 and moves it with its child rows to
    * wherever insertItem now places the group, then selects it.
    */
   public void renameSelected( String newName )
   {
      synchronized ( this.items )
      {
         canvas.selectedGroup.setAttribute( 55, newName );
         int gi = indexOfItem( canvas.selectedGroup );
         Vector oldItems = new Vector();

         ContactItem item;
         int i;
         int j;

         if ( canvas.selectedGroup.getChildCount() > 0 )
         {
            i = gi + 1;
            // The child rows are copied before any removal, because each removeItem shifts the
            // indices of later rows.
            for ( ; i <= gi + canvas.selectedGroup.getChildCount(); i++ )
            {
               oldItems.addElement( getItem( i ) );
            }
            // Removing from the highest child index down leaves the lower children at their
            // indices, and children are removed before the group because removeItem looks up their
            // group row.
            for ( j = gi + canvas.selectedGroup.getChildCount(); j > gi; j-- )
            {
               removeItem( getItem( j ) );
            }
         }

         removeItem( canvas.selectedGroup );
         // The group is inserted before its children, since insertItem places each contact by
         // finding its group row.
         insertItem( canvas.selectedGroup, true, canvas.selectedGroup.isExpanded() );

         for ( i = 0; i < oldItems.size(); i++ )
         {
            insertItem( ( ContactItem )oldItems.elementAt( i ), true, canvas.selectedGroup.isExpanded() );
         }

         setSelection( indexOfItem( canvas.selectedGroup ) );

         item = null;
      }
   }

   

   /**
    * Stores new per-service statuses for the contact with this id, where -1 leaves a service
    * unchanged, then derives one overall status for it and re-sorts or drops the row.
    */
   public void updateItemAttributes( int id, int migstatus, int msnstatus, int yahoostatus, int aolstatus )
   {
      synchronized ( this.items )
      {
         ContactItem item = null;

         for ( int i = 0; i < items.size(); i++ )
         {
            if ( getItem( i ).getType() == 1 && getItem( i ).getId() == id )
            {
               int itemStatus = 99;
               boolean sel = false;
               item = getItem( i );

               if ( migstatus != -1 )
               {
                  item.setAttribute( 58, migstatus + "" );
                  
               }
               if ( msnstatus != -1 )
               {
                  item.setAttribute( 60, msnstatus + "" );
               }
               if ( yahoostatus != -1 )
               {
                  item.setAttribute( 76, yahoostatus + "" );
               }
               if ( aolstatus != -1 )
               {
                  item.setAttribute( 78, aolstatus + "" );
               }

               
               // The overall status is taken from the first service in the order mig33, MSN,
               // Yahoo!, AIM that has an id and a status other than 99; if none has one, it is the
               // status of the first service with an id, and 99 when none has an id. With a mig33
               // id at 99 and an MSN id at 1 the result is 1.
               if ( item.getMigId() != null && item.getMigStatus() != 99 )
               {
                  itemStatus = item.getMigStatus();
               }
               else
               {
                  if ( item.getMsnId() != null && item.getMsnStatus() != 99 )
                  {
                     itemStatus = item.getMsnStatus();
                  }
                  else
                  {
                     if ( item.getYahooId() != null && item.getYahooStatus() != 99 )
                     {
                        itemStatus = item.getYahooStatus();
                     }
                     else
                     {
                        if ( item.getAimId() != null && item.getAimStatus() != 99 )
                        {
                           itemStatus = item.getAimStatus();
                        }
                        else
                        {
                           if ( item.getMigId() != null )
                           {
                              itemStatus = item.getMigStatus();
                           }
                           else
                           {
                              if ( item.getMsnId() != null )
                              {
                                 itemStatus = item.getMsnStatus();
                              }
                              else
                              {
                                 if ( item.getYahooId() != null )
                                 {
                                    itemStatus = item.getYahooStatus();
                                 }
                                 else
                                 {
                                    if ( item.getAimId() != null )
                                    {
                                       itemStatus = item.getAimStatus();
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
               // The chat view gets the derived status before the row is moved, and attribute 69
               // holds the same value as a string.
               canvas.updateChat( id, itemStatus );
               item.setAttribute( 69, itemStatus + "" );
               if ( i == getSelectedIndex() )
               {
                  sel = true;
               }
               // A contact with no alias, no mig33 id, an overall status of 99 and only
               // other-service ids is dropped entirely when offline contacts are hidden.
               if ( item.getAlias() == null && item.getMigId() == null && itemStatus == 99 && ( item.getMsnId() != null || item.getYahooId() != null || item.getAimId() != null ) && MainCanvas.showOfflineContacts == false )
               {
                  removeItem( getItem( i ) );
               }
               else
               {
                  // Removing and inserting again lets insertItem re-sort the row; passing sel
                  // keeps the selection on it when it was selected.
                  removeItem( getItem( i ) );
                  insertItem( item, sel, item.isOnline() == 1 );
               }
               break;
            }
         }

         item = null;
      }
   }

   /**
    * Restores the initial rows from the constructor; topIndex, selectedIndex and focusIndex are
    * left as they are.
    */
   public void resetItems()
   {
      synchronized ( this.items )
      {
         this.items.removeAllElements();
         this.items.addElement( new ContactItem() );
         if ( MainCanvas.mailUrl != null )
         {
            this.items.addElement( new ContactItem( "Mail" ) );
         }         
      }
   }

   /**
    * Writes value as a string into attribute 70 of the row at groupIndex, always, and of each
    * contact row after it until a non-contact row or the end; callers pass the index just after a
    * group row.
    */
   public void markGroupItems( int value, int groupIndex )
   {
      synchronized ( this.items )
      {
         int i = groupIndex;
         do
         {
            getItem( i ).setAttribute( 70, value + "" );
            i++;
         }
         while ( ( i <= items.size() - 1 ) && getItem( i ).getType() == 1 );

      }
   }

   /**
    * Resets the given service's status (1 MSN, 2 Yahoo!, 3 AIM) of all
    * contacts and re-sorts them; contacts left without any id are removed.
    */
   public void refreshGroup( int type, boolean expanded )
   {
      synchronized ( this.items )
      {

         ContactItem ci = null;
         boolean orphan = false;
         int status = 0;
         
         Vector itemList = new Vector();
         for ( int i = 0; i < items.size(); i++ )
         {
            if ( getItem( i ).getType() == 1 )
            {
               if ( type == 1 && getItem( i ).getMsnId() != null )
               {
                  itemList.addElement( getItem( i ) );
               }
               else
               {
                  if ( type == 2 && getItem( i ).getYahooId() != null )
                  {
                     itemList.addElement( getItem( i ) );
                  }
                  else
                  {
                     if ( type == 3 && getItem( i ).getAimId() != null )
                     {
                        itemList.addElement( getItem( i ) );
                     }
                  }
               }
            }
         }

         for ( int i = 0; i < itemList.size(); i++ )
         {
            ci = ( ContactItem )itemList.elementAt( i );
            // A contact is orphaned when neither of the other two non-mig33 services has an id for
            // it.
            orphan = false;

            if ( type == 1 )
            {
               status = 60;
               if ( ci.getAimId() == null && ci.getYahooId() == null )
               {
                  orphan = true;
               }
            }
            else
            {
               if ( type == 2 )
               {
                  status = 76;
                  if ( ci.getAimId() == null && ci.getMsnId() == null )
                  {
                     orphan = true;
                  }
               }
               else
               {
                  if ( type == 3 )
                  {
                     status = 78;
                     if ( ci.getYahooId() == null && ci.getMsnId() == null )
                     {
                        orphan = true;
                     }
                  }
               }
            }

            // Keys 60, 76 and 78 are the same status attributes updateItemAttributes writes for
            // MSN, Yahoo! and AIM.
            ci.setAttribute( status, "99" );

            if ( ci.getMigId() == null && ci.getAlias() == null && orphan )
            {
               removeItem( ci );
            }
            else
            {
               removeItem( ci );

               // Attribute 69 starts at "99" and is filled from the mig33 status, then from each
               // later service only while getSortOrder() still returns 99.
               ci.setAttribute( 69, "99" );

               if ( ci.getMigId() != null )
               {
                  ci.setAttribute( 69, ci.getMigStatus() + "" );
               }
               if ( ci.getMsnId() != null && ci.getSortOrder() == 99 )
               {
                  ci.setAttribute( 69, ci.getMsnStatus() + "" );
               }
               if ( ci.getYahooId() != null && ci.getSortOrder() == 99 )
               {
                  ci.setAttribute( 69, ci.getYahooStatus() + "" );
               }
               if ( ci.getAimId() != null && ci.getSortOrder() == 99 )
               {
                  ci.setAttribute( 69, ci.getAimStatus() + "" );
               }
               
               // Inserting without updateSelection keeps the view still during the loop; the
               // selection and top are reset to row 0 once all contacts are handled.
               insertItem( ci, false, ci.isOnline() == 1 );
            }
         }

         itemList = null;
         
         this.selectedIndex = 0;
         this.topIndex = 0;
         layoutFromIndex( this.topIndex );
      }
   }

   /**
    * Linear search over contact rows only, so a group whose id equals userId is never returned; -1
    * when absent.
    */
   public int findIndexOfId( int userId )
   {
      synchronized ( this.items )
      {
         int i = -1;

         for ( i = 0; i < items.size(); i++ )
         {
            if ( getItem( i ).getType() == 1 )
            {
               if ( getItem( i ).getId() == userId )
               {
                  return i;
               }
            }
         }
         return -1;
      }
   }

   /**
    * Linear search over group rows only; -1 when no group has groupId.
    */
   public int findGroupIndex( int groupId )
   {
      synchronized ( this.items )
      {
         int i = -1;
         for ( i = 0; i < items.size(); i++ )
         {
            if ( getItem( i ).getType() == 0 )
            {
               if ( getItem( i ).getGroupId() == groupId )
               {
                  return i;
               }
            }
         }
         return -1;
      }
   }

   /**
    * Finds ci's row: a contact is looked for only in the run of contacts after a group with its
    * group id, a group is matched by group id, and any other type yields -1, so removeItem cannot
    * find header rows.
    */
   public int indexOfItem( ContactItem ci )
   {
      synchronized ( this.items )
      {
         int i = -1;
         for ( i = 0; i < items.size(); i++ )
         {
            if ( getItem( i ).getType() == 0 )
            {
               if ( ci.getType() == 1 )
               {
                  if ( getItem( i ).getGroupId() == ci.getGroupId() )
                  {
                     i++;

                     while ( i < items.size() && getItem( i ).getType() == 1 )
                     {
                        if ( getItem( i ).getId() == ci.getId() )
                        {
                           return i;
                        }
                        i++;
                     }
                  }
               }
               else
               {
                  if ( ci.getType() == 0 )
                  {
                     if ( getItem( i ).getGroupId() == ci.getGroupId() )
                     {
                        return i;
                     }
                  }
                  
               }

            }
         }
         return -1;
      }         
   }

   /**
    * Gets the selectedIndex attribute of the ContactList object
    *
    * @return The selectedIndex value
    */
   public int getSelectedIndex()
   {
      return this.selectedIndex;
   }

   /**
    * Gets the groupItems attribute of the ContactList object
    *
    * @return The groupItems value
    */
   public Vector getGroupItems()
   {
      synchronized ( this.items )            
      {         
         Vector groupItems = new Vector();         
         for ( int i = 1; i < items.size(); i++ )            
         {
            if ( getItem( i ).getType() == 0 )
            {               
               groupItems.addElement( getItem( i ) );
            }
         }         
         return groupItems;         
      }         
   }

   /**
    * Gets the item attribute of the ContactList object
    *
    * @return The item value
    */
   public ContactItem getItem( int i )
   {
      return ( ContactItem )this.items.elementAt( i );
   }

   /**
    * The expanded flag is set on the row at selectedIndex, while the marking starts after index,
    * so callers pass the index of the selected group.
    */
   public void setExpanded( boolean expanded, int index )
   {
      synchronized ( this.items )
      {
         getItem( this.selectedIndex ).setExpanded( expanded );
         // The boolean becomes 1 or 0 for attribute 70 on the contact rows that follow the group.
         markGroupItems( ( expanded + "" ).equals( "true" ) ? 1 : 0, index + 1 );   
         layoutFromIndex( this.topIndex );
      }   
   }
      

   /**
    * Draws the background icon, chooses a direction, then paints rows downward from topIndex (ri
    * 0) or upward from focusIndex (ri 1), followed by the scroll arrows.
    */
   public void paint( Graphics g )
   {
      synchronized ( this.items )      
      {         
         int ri = 0;               
         int le = padding;
         int to = MainCanvas.contentTop + padding + 2;

         // Draws the 12 by 12 ARGB icon 52 at the centre of the view before the rows, so rows
         // paint over it.
         g.drawRGB( MainCanvas.getIcon( 52 ), 0, 12, le + ( viewWidth / 2 ), to + ( viewHeight / 2 ), 12, 12, true );

         if ( this.repaintPending )            
         {               
            setRepaintPending( false );            
         }else{               
            // When top and focus are the same row, ri stays 0 and the view draws downward.
            if( this.topIndex != this.focusIndex  )
            {
               if ( getSelectedIndex() == this.focusIndex )               
               {                  
                  // With the selection on the last row, rows from the top are counted to focus; if
                  // they do not fit (eh ends at or below 0), the view is drawn upward from
                  // focusIndex so the selected row is fully shown.
                  int eh = viewHeight;                  
                  int i = this.topIndex;                  
                  do                  
                  {                     
                     if ( eh > 0 &&  i <= this.focusIndex  )                     
                     {                        
                        i++;                        
                        i--;                        
                        if ( getItem( i ).getType() == 0 && getItem( i ).getChildCount() > 0 && getItem( i ).isExpanded() )                        
                        {                           
                           i += getItem( i ).getChildCount();                        
                        }                        
                        i++;                        
                        eh -= rowHeight;                     
                     }                     
                     else                     
                     {                        
                        break;                     
                     }                  
                  }                  
                  while ( 1 == 1 );                  
                  ri = ( ( eh > 0 ) ? 0 : 1 );                  
               }               
               else                
               { 
                  if ( this.getSelectedIndex() != this.topIndex )
                  {
                     // With the selection strictly between top and focus, the previous direction
                     // is reused so the view does not jump between the two anchors.
                     ri = ( ( scrollState == 0 ) ? 0 : 1 );                  
                     //same as last time               
                  }                  
               }            
            }            
         }            
         scrollState = ri;            
         // Drawing upward starts at the bottom edge less padding and 2; with viewHeight 100 and
         // padding 2, rows go at 76, 56, 36 and so on for rowHeight 20.
         int yOffset = ( ( ri == 0 ) ? 0 : viewHeight - padding - 2 );            
         int index = ( ( ri == 0 ) ? topIndex : this.focusIndex  );            
         if ( ri == 0 )            
         {               
            do               
            {                  
               // Rows are drawn until the next one would start at or below viewHeight or the list
               // ends.
               if ( yOffset < viewHeight && index <= items.size() - 1 )               
               {                  
                  if ( getItem( index ).getType() == 0 )                  
                  {                     
                     paintEntry( le, to + yOffset, index == this.getSelectedIndex(),
                           getItem( index ).getGroupName(), getItem( index ).isExpanded(), g );                     
                     yOffset += rowHeight;                     
                     index++;                     
                     // An expanded group with children advances index past them, matching the
                     // count used by layoutFromIndex.
                     if ( getItem( index - 1 ).getChildCount() > 0 && getItem( index - 1 ).isExpanded() )                     
                     {                        
                        index += getItem( index - 1 ).getChildCount();                     
                     }                  
                  }else if ( getItem( index ).getType() == 1 )                  
                  {                     
                     String serviceType = "mig33";                     
                     ContactItem ci = getItem( index );                     
                     // The label names mig33 unless it has no mig33 id or its mig33 status is 99;
                     // then the first of MSN, Yahoo! and AIM with a status other than 99 is used,
                     // or the first with an id when there is no mig33 id.
                     if ( ci.getMigId() == null || ci.getMigStatus() == 99 )                     
                     {                        
                        if ( ci.getMsnId() != null && ci.getMsnStatus() != 99 )                        
                        {                           
                           serviceType = "MSN";                        
                        }                        
                        else if ( ci.getYahooId() != null && ci.getYahooStatus() != 99 )                        
                        {                           
                           serviceType = "Yahoo!";                       
                        }                        
                        else if( ci.getAimId() != null && ci.getAimStatus() != 99 )                        
                        {                           
                           serviceType = "AIM";                        
                        }                        
                        else if( ci.getMigId() == null )                        
                        {                           
                        	if( ci.getMsnId() != null )                           
                        	{                              
                        		serviceType = "MSN";                            
                        	}else if( ci.getYahooId() != null )                           
                        	{                              
                        		serviceType = "Yahoo!";                           
                        	}else if( ci.getAimId() != null )                            
                        	{                              
                        		serviceType = "AIM";                           
                             }                        
                        }                     
                     }                     
                                 
                     paintChatEntry( le, to + yOffset,                           
                              		index == this.getSelectedIndex(), ci.getNickname(),                                
                                   ci.getSortOrder(), g, serviceType );                     
                     index++;                     
                     yOffset += rowHeight;                     
                                          ci = null;                  
                  }                  
                  else                   
                  {                     
                     paintHeader( le, to + yOffset, index == this.getSelectedIndex(),                       
                           getItem( index ).getType(), g );                     
                     index++;                     
                     yOffset += rowHeight;                  
                  }               
               }               
               else               
               {                  
                  break;               
               }
            }            
            while ( 1 == 1 );            
            // The last row drawn ran past the bottom; with viewHeight 100 and rowHeight 30, rows
            // start at 0, 30, 60 and 90, yOffset ends at 120 and the down arrow is drawn.
            if ( yOffset > viewHeight )            
            {               
               MainCanvas.drawDownArrow( g, le + viewWidth - 10, to + viewHeight - 8 );            
            }            
            if ( topIndex != 0 )            
            {               
               MainCanvas.drawUpArrow( g, le + viewWidth - 6, to + 2 );            
            }         
         }else{            
            do               
            {                  
               // Drawing upward stops once the space above is used or row 0 has been drawn.
               if ( yOffset > 0 && index >= 0 )                  
               {                     
                  if ( getItem( index ).getType() == 0 )                     
                  {                        
                     paintEntry( le, to + yOffset - rowHeight, index == this.getSelectedIndex(),
                           getItem( index ).getGroupName(), getItem( index ).isExpanded(), g );                        
                     yOffset -= rowHeight;                        
                     index--;                     
                  }                     
                  else if ( getItem( index ).getType() == 1 )                     
                  {                        
                     String serviceType = "mig33";                        
                     ContactItem ci = getItem( index );                        
                     if ( ci.getMigId() == null || ci.getMigStatus() == 99 )                        
                     {                           
                     	if ( ci.getMsnId() != null && ci.getMsnStatus() != 99 )                           
                     	{                              
                     		serviceType = "MSN";                           
                     	}                           
                     	else if ( ci.getYahooId() != null && ci.getYahooStatus() != 99 )                           
                     	{                              
                     		serviceType = "Yahoo!";                           
                     	}                           
                     	else if( ci.getAimId() != null && ci.getAimStatus() != 99 )                           
                     	{                              
                     		serviceType = "AIM";                           
                     	}                           
                     	else if( ci.getMigId() == null )                           
                     	{                              
                     		if( ci.getMsnId() != null )                              
                     		{                                 
                     			serviceType = "MSN";                              
                     		}else if( ci.getYahooId() != null )                              
                     		{                                 
                     			serviceType = "Yahoo!";                              
                     		}else if( ci.getAimId() != null )                               
                     		{                                 
                     			serviceType = "AIM";                              
                     			}                           
                     		}                        
                     	}                        
                     	// In the upward pass only contacts whose isOnline() returns 0 are drawn;
                     	// the others are passed over without using height.
                     	if( ci.isOnline() == 0 )                        
                     	{                           
                     		paintChatEntry( le, to + yOffset - rowHeight, index == getSelectedIndex(),                         
                           					ci.getNickname(), ci.getSortOrder(), g, serviceType );                           
                     		yOffset -= rowHeight;                           
                     		index--;                        
                     	}                        
                     	else                        
                     	{                           
                     		index--;                        
                     	}                        
                     	ci = null;                     
                  }                     
                  else                     
                  {                        
                     paintHeader( le, to + yOffset - rowHeight, index == this.getSelectedIndex(),                           
                           getItem( index ).getType(), g );                        
                     yOffset -= rowHeight;                        
                     index--;                     
                  }                  
               }                  
               else                  
               {                     
                  break;                  
               }            
            }            
            while ( true );            
            // The rows used up all the height above, so rows further up may be hidden and the up
            // arrow is drawn.
            if ( yOffset <= 0 )            
            {               
               MainCanvas.drawUpArrow( g, le + viewWidth - 10, to + 2 );            
            }            
            // A down arrow is drawn when a row follows focusIndex, unless the focus is an expanded
            // group whose children run exactly to the end of the list.
            if (  focusIndex + 1 <= items.size() - 1 )
            {               
               if( getItem(  this.focusIndex + 1 ).getType() == 0 )               
               {                  
                  MainCanvas.drawDownArrow( g, le + viewWidth - 10, to + viewHeight - 8 );               
               }               
               else               
               {                  
                  if( getItem(  this.focusIndex ).getType() == 1 )                  
                  {                     
                     MainCanvas.drawDownArrow( g, le + viewWidth - 10, to + viewHeight - 8 );                  
                  }else if( !getItem(  this.focusIndex ).isExpanded() )                  
                  {                     
                     MainCanvas.drawDownArrow( g, le + viewWidth - 10, to + viewHeight - 8 );                  
                  }else if( getItem(  this.focusIndex ).getChildCount()  + this.focusIndex != items.size() - 1 )                  
                  {                     
                     MainCanvas.drawDownArrow( g, le + viewWidth - 10, to + viewHeight - 8 );                  
                  }               
               }            
            }
            
            
               
         }         
      }      

   } //end paint()

   /**
    * Paints the "Chat Rooms" (type 3) or mail header row.
    */
   public void paintHeader( int x, int y, boolean selected, int type, Graphics g )
   {
      g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL ) );

      // Line height centres the text; with rowHeight 19 and a line height of 13 the text starts 3
      // pixels below y.
      int hd = MainCanvas.getLineHeight( g );

      String sLabel = MainCanvas.truncate( 
         ( ( type == 3 ) ? "Chat Rooms" : "Mail (" + MainCanvas.unusedCounter + ")" ),
            viewWidth - 2 * gap - iconSize - 4, g );

      if ( selected )
      {
         g.setColor( 242, 245, 251 );
         // The highlight starts after the icon column; with gap 3 and iconSize 12 it begins at x +
         // 18 and is 3 pixels wider than the label.
         g.fillRect( x + ( 2 * gap ) + iconSize,
            y + 1,
            g.getFont().stringWidth( sLabel ) + 3, rowHeight - 2 );
         g.setColor( 51, 85, 153 );
         g.drawRect( x + ( 2 * gap ) + iconSize,
            y + 1,
            g.getFont().stringWidth( sLabel ) + 3, rowHeight - 2 );

      }
      g.setColor( 0, 0, 0 );
      
      g.drawString( sLabel,
         ( x + ( 2 * gap ) + iconSize ) + 2,
         ( y + ( ( rowHeight / 2 ) - ( ( hd ) / 2 ) ) ), Graphics.TOP | Graphics.LEFT );

      // Icons are 12 by 12 ARGB arrays with alpha, placed at x + gap and centred by subtracting
      // half their height from the row middle.
      g.drawRGB( MainCanvas.getIcon( ( type == 3 ) ? 0 : ( ( MainCanvas.unusedCounter > 0 ) ? 50 : 51 ) ), 0, 12, x + ( gap ), ( y + ( ( rowHeight / 2 ) - 6 ) ), 12, 12, true );
   }

   /**
    * Paints a group row.
    */
   public void paintEntry( int x, int y, boolean selected, String label, boolean expanded, Graphics g )
   {
      g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL ) );

      int hd = MainCanvas.getLineHeight( g );

      // A non-null label reserves 10 pixels at the right edge instead of 4.
      String sLabel = MainCanvas.truncate( label, viewWidth - ( 2 * gap ) - 
         iconSize - ( label != null ? 10 : 4 ), g );

      if ( selected )
      {
         g.setColor( 242, 245, 251 );
         g.fillRect( x + ( 2 * gap ) + iconSize,
            y + 1,
            g.getFont().stringWidth( sLabel ) + 3, rowHeight - 2 );
         g.setColor( 51, 85, 153 );
         g.drawRect( x + ( 2 * gap ) + iconSize,
            y + 1,
            g.getFont().stringWidth( sLabel ) + 3, rowHeight - 2 );

      }
      g.setColor( 51, 85, 153 );
      
      g.drawString( sLabel,
         ( x + ( 2 * gap ) + iconSize ) + 2,
         ( y + ( ( rowHeight / 2 ) - ( ( hd ) / 2 ) ) ), Graphics.TOP | Graphics.LEFT );

      g.drawRGB( ( expanded ? MainCanvas.getIcon( 6 ) : MainCanvas.getIcon( 5 ) ), 
         0, 12, x + ( gap ), ( y + ( ( rowHeight / 2 ) - 6 ) ), 12, 12, true );
   }

   /**
    * Paints a contact row with the status icon of the given service.
    */
   public void paintChatEntry( int x, int y, boolean selected, String label, 
         int type, Graphics g, String statusImgIndexId )
   {
      g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
      
      // The text column starts at x + 3 * iconGap + iconSize; with iconGap 4 and iconSize 12 the
      // icon sits at x + 8 and the label at x + 26.
      label = MainCanvas.truncate( label, viewWidth - 
         iconSize - ( 3 * iconGap ) - 10, g );
      if( selected )
      {
         g.setColor( 242, 245, 251 );
         g.fillRect( x + ( 3 * iconGap ) + iconSize, y + 1, g.getFont().stringWidth( label ) + 3, rowHeight - 2 );
         g.setColor( 51, 85, 153 );
         g.drawRect( x + ( 3 * iconGap ) + iconSize, y + 1, g.getFont().stringWidth( label ) + 3, rowHeight - 2 );
      }

      if( type == 1 )
      {         
         // Any service string other than mig33, MSN and Yahoo! selects the fourth icon;
         // statusImgIndexId must not be null because equals is called on it.
         g.drawRGB( ( statusImgIndexId.equals( "mig33" ) ? MainCanvas.getIcon( 10 ): statusImgIndexId.equals( "MSN" ) ? MainCanvas.getIcon( 15 ) : statusImgIndexId.equals( "Yahoo!" ) ? MainCanvas.getIcon( 30 ) : MainCanvas.getIcon( 35 ) ), 0, 12,
            ( x + ( iconGap * 2 ) ), ( y + ( ( rowHeight / 2 ) - 6 ) ), 12, 12, true );
      }
      else if( type == 4 )
      {
         g.drawRGB( ( statusImgIndexId.equals( "mig33" ) ? MainCanvas.getIcon( 11 ): statusImgIndexId.equals( "MSN" ) ? MainCanvas.getIcon( 16 ) : statusImgIndexId.equals( "Yahoo!" ) ? MainCanvas.getIcon( 31 ) : MainCanvas.getIcon( 36 ) ), 0, 12,
            ( x + ( iconGap * 2 ) ), ( y + ( ( rowHeight / 2 ) - 6 ) ), 12, 12, true );
      }
      else if( type == 3 )
      {
         g.drawRGB( ( statusImgIndexId.equals( "mig33" ) ? MainCanvas.getIcon( 12 ): statusImgIndexId.equals( "MSN" ) ? MainCanvas.getIcon( 17 ) : statusImgIndexId.equals( "Yahoo!" ) ? MainCanvas.getIcon( 32 ) : MainCanvas.getIcon( 37 ) ), 0, 12,
            ( x + ( iconGap * 2 ) ), ( y + ( ( rowHeight / 2 ) - 6 ) ), 12, 12, true );
      }
      else if( type == 99 )
      {
         g.drawRGB( ( statusImgIndexId.equals( "mig33" ) ? MainCanvas.getIcon( 14 ): statusImgIndexId.equals( "MSN" ) ? MainCanvas.getIcon( 19 ) : statusImgIndexId.equals( "Yahoo!" ) ? MainCanvas.getIcon( 34 ) : MainCanvas.getIcon( 39 ) ), 0, 12,
             ( x + ( iconGap * 2 ) ), ( y + ( ( rowHeight / 2 ) - 6 ) ), 12, 12, true );
      }

      g.setColor( 0, 0, 0 );
      
      g.drawString( label,
         ( x + ( 3 * iconGap ) + iconSize ) + 2, ( y + ( ( rowHeight / 2 ) - ( MainCanvas.getLineHeight( g ) / 2 ) ) ), Graphics.TOP | Graphics.LEFT );
      
   }

   /**
    * Re-runs the static initialisation of this class.
    */
   public static void staticClinitSuperClone()
   {
      MultiME.classLoaded( "bt" );
      padding = 2;
      gap = 3;
      headerHeight = 10;
      viewHeight = MainCanvas.contentHeight - ( 2 * padding );
      viewWidth = MainCanvas.screenWidth - ( 2 * padding );
      iconGap = 4;
      topIndex = 0;
      scrollState = 0;
      iconSize = 12;
      repaintPending = false;
   }

   /**
    * Clears all static state of this class.
    */
   public static void staticSuperCleaningRoutine()
   {
      rowHeight = 0;
      padding = 0;
      gap = 0;
      headerHeight = 0;
      viewHeight = 0;
      viewWidth = 0;
      iconGap = 0;
      topIndex = 0;
      scrollState = 0;
      iconSize = 0;
      repaintPending = false;
      items = null;
      selectedIndex = 0;
   }
}
