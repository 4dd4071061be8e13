/*
 * Draws and navigates a list of ListEntry items. It keeps two indices: focused, which moves with
 * the scroll keys, and selected, which changes only when committed. scrollUp and scrollDown move
 * the focus and shift a window of at most MainScreen.linesPerPage rows, from firstVisible to
 * lastVisible, wrapping around at both ends. paint draws that window as a centred popup, and
 * drawItem draws the closed one-line form showing the selected entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ScrollList {
	public String title;
	public int x;
	public int y; //Coordinates of this list on the screen
	public int selected=0; //The selected choice
	public int focused=0; //The currently focused item, drawn on a grey background.
	public int width; // the width of this list in pixels
	public int firstVisible=0; //first visible item
	public int lastVisible=0; //last visible item.
	public java.util.Vector items;
	static
	{
		MultiME.classLoaded("eg");
	}
	public ScrollList (java.lang.String title, int x, int y, int selected, int width, java.util.Vector items)
	{
		this.title=title;
		this.x=x;
		this.y=y;
		this.selected=selected;
		this.items=items;
		this.width=width;
	}
	/**
	 * Draws an outline, a focus highlight, an arrow 10 px from the right edge and the selected
	 * entry's label, truncated so it clears the arrow.
	 */
	public void drawItem(javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2, boolean focused)
	{
		//draw the outline
		BoxRenderer.drawOutline(g,x1,x2,y1,y2);
		if(focused)
		{
			BoxRenderer.drawListFocus(g,x1,x2,y1,y2);
		}
		//draw the text
		g.setColor(0,0,0);
		g.setFont(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, 0, javax.microedition.lcdui.Font.SIZE_SMALL));
		DrawUtils.drawArrowB(g,x2-10,y1+MainScreen.rowHeight/2);
		g.drawString(DrawUtils.truncateText(((ListEntry)items.elementAt(selected)).label,x2-x1-10,g),x1+2,y1+1,javax.microedition.lcdui.Graphics.TOP|javax.microedition.lcdui.Graphics.LEFT);
	}
	public void paint(Graphics g)
	{
		// The popup is centred and always one page tall, whatever the item count; for example, 5
		// lines per page at 20 px each gives 100 px. x2 and y2 keep the top corner for the final
		// outline, because y1 advances one row per item.
		int height = MainScreen.linesPerPage * MainScreen.rowHeight;
		int x1 = (MainScreen.screenWidth)/2 - width/2;
		int x2 = x1;
		int y1 = (MainScreen.screenHeight)/2 - height/2;
		int y2 = y1;
		g.setColor(255,255,255);
		g.fillRect(x1,y1,width,height);
		for(int a=firstVisible;a<=lastVisible;a++)
		{
			if(a==focused)
			{
				g.setColor(226,226,226);
				g.fillRect(x1, y1, width, MainScreen.rowHeight);
			}
			g.setColor(0,0,0);
			// The text starts 16 px in, past the 12 px selection marker.
			g.drawString(DrawUtils.truncateText(((ListEntry)items.elementAt(a)).label,
					width-4-MainScreen.rowHeight,g),x1+4+12,y1,20);
			if(a==selected)
			{
				// Tile 2 is drawn as a 12x12 image, centred vertically within the row.
				g.drawRGB(DrawUtils.getTile(2),0,12,x1+MainScreen.rowHeight/2-6,y1+(MainScreen.rowHeight-12)/2,12,12,true);
			}
			y1+=MainScreen.rowHeight;
		}
		//outline the list
		g.setColor(0,0,0);
		g.drawRect(x2,y2,width,height);
	}
	public void scrollDown()
	{
		// Moving past the bottom row shifts the window down by one. For example, with 8 items and
		// 5 per page, focus 4 in window 0..4 becomes focus 5 in window 1..5. Moving past the last
		// item wraps back to the first page.
		if(focused==lastVisible)
		{
			if(lastVisible==items.size()-1)
			{
				//go to top of page
				firstVisible=0;
				focused=0;
				updateLastVisible();
			}
			else
			{
				focused++;
				lastVisible++;
				updateFirstVisible();
			}
		}
		else
		{
			focused++;
		}
	}
	public void scrollUp()
	{
		// Mirrors scrollDown. From the top of the list it wraps to the last page: with 8 items and
		// 5 per page, focus becomes 7 and the window 3..7.
		if(focused==firstVisible)
		{
			if(firstVisible==0)
			{
				//go to bottom
				focused=items.size()-1;
				lastVisible=items.size()-1;
				updateFirstVisible();
			}
			else
			{
				focused--;
				firstVisible--;
				updateLastVisible();
			}
		}
		else
		{
			focused--;
		}
	}
	public void commitSelection()
	{
		synchronized(this)
		{
			this.selected=focused;
		}
	}
	public void revertSelection()
	{
		focused=selected;
		// If the selection lies on the first page, that page is shown; otherwise the selection
		// becomes the bottom row. For example, selected 6 with 5 per page gives window 2..6.
		if(focused<MainScreen.linesPerPage)
		{//we were on the first page.
			firstVisible=0;
			updateLastVisible();
		}
		else
		{
			lastVisible=focused;
			updateFirstVisible();
		}
	}
	private void updateFirstVisible()
	{
		// Clamps at 0, so the window never starts before the first item.
		if(lastVisible-(MainScreen.linesPerPage-1)<=0)firstVisible=0;
		else firstVisible=lastVisible-(MainScreen.linesPerPage-1);
	}
	private void updateLastVisible()
	{
		// Clamps to the last item. For example, with 8 items, firstVisible 5 and 5 per page, 9 >=
		// 7, so lastVisible is 7.
		if(firstVisible+(MainScreen.linesPerPage-1)>=items.size()-1)lastVisible=items.size()-1;
		else lastVisible=firstVisible+(MainScreen.linesPerPage-1);
	}
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("eg");
	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
