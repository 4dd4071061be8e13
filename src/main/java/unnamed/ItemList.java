/*
 * Implements a drop-down selection list over a Vector of SelectOption items. paintItem draws the
 * closed field with the committed choice, and paintList draws one page of rows centred in the
 * view. The moveUp and moveDown methods shift focus through a window from firstVisible to
 * lastVisible that holds at most FormContext.linesPerPage rows, and wrap at either end. select
 * commits focus into selected, while resetFocus moves focus back to selected and rebuilds the
 * window around it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ItemList {
	public int selected = 0;
	public Vector items;
	public int x;
	public int y;
	public String title;
	public int focus = 0;
	public int width;
	
	/**
	 * Inclusive bounds of the rows paintList draws; the two update helpers keep lastVisible -
	 * firstVisible at most linesPerPage - 1.
	 */
	public int firstVisible = 0;// Index
	public int lastVisible = 0;// Index
	
	static {
		MultiME.classLoaded("bw");
	}
	
	public ItemList(String title, int x, int y, int selectedSlot, int width, Vector items) {
		this.title = title;
		this.x = x;
		this.y = y;
		this.selected = selectedSlot;
		this.items = items;
		this.width = width;
	}
	
	public void paintItem(Graphics g, int x, int y, int width, int height, boolean selected){
		Painter.drawFrame(g, x, width, y, height);
		if (selected){
			Painter.drawHighlight(g, x, width, y, height);
		}

		g.setColor(0,0,0);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		MainCanvas.drawDownArrow(g, width - 10, y + FormContext.lineSpacing/2);
		
		// Shows the committed option this.selected, not the focused row, so browsing does not
		// change the closed field until select runs.
		g.drawString(MainCanvas.truncate(((SelectOption)items.elementAt(this.selected)).name, width - x - 10, g), x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
	}
	
	public void paintList(Graphics g){
		int height = FormContext.linesPerPage * FormContext.lineSpacing;
		int width = this.width;
		// Centres the popup: with viewWidth 240 and width 200, x1 = 120 - 100 = 20.
		int x1 = FormContext.viewWidth/2 - width/2;
		int fX1 = x1;
		int y1 = FormContext.viewHeight/2 - height/2;
		int fY1 = y1;		
		
		g.setColor(255,255,255);
		g.fillRect(x1, y1, width, height);
		
		for (int i = firstVisible; i <= lastVisible; i++){
			if (i == focus){
				g.setColor(226,226,226);
				g.fillRect(x1, y1, width, FormContext.lineSpacing);
			}
			g.setColor(0,0,0);
			g.drawString(MainCanvas.truncate(((SelectOption)items.elementAt(i)).name, width - 4 - FormContext.lineSpacing, g), x1 + 4 + 12, y1, Graphics.LEFT | Graphics.TOP);
			// if selected
			if (i == selected){
				// Centres the 12x12 icon vertically in the row and horizontally in a
				// lineSpacing-wide cell at the left of the row.
				g.drawRGB(MainCanvas.getIcon(2), 0, 12, x1 + FormContext.lineSpacing/2 - 6, y1 + (FormContext.lineSpacing - 12)/2, 12, 12, true);
			}
			// Next row
			y1 += FormContext.lineSpacing;
		}
		g.setColor(0,0,0);
		g.drawRect(fX1, fY1, width, height);
	}
	
	public void moveDown(){
		// At the window's bottom row, moving down wraps to the top when this is the last item, or
		// else scrolls by one. With linesPerPage 5, 8 items and window 0..4, focus 4 becomes 5 and
		// the window becomes 1..5.
		if (focus == lastVisible){
			if (lastVisible == items.size()-1){
				firstVisible = 0;
				focus = 0;
				updateBottomFromTop();
			} else {
				focus++;
				lastVisible++;
				updateTopFromBottom();
			}
		} else {
			focus++;
		}
	}
	public void moveUp(){
		// Mirrors moveDown: from the top row of the first page it wraps to the last item and
		// derives the window upward from there.
		if (focus == firstVisible){
			if(firstVisible == 0){
				focus = items.size()-1;
				lastVisible = items.size()-1;
				updateTopFromBottom();
			} else {
				focus--;
				firstVisible--;
				updateBottomFromTop();
			}
		} else {
			focus--;
		}
	}
				
	public void select(){
		synchronized(this){
			selected = focus;
		}
	}

	public void resetFocus() {
		focus = selected;
		// A selection that fits on the first page is shown from the top. Otherwise it is placed on
		// the bottom row; with linesPerPage 5 and selected 7 the window is 3..7.
		if (focus < FormContext.linesPerPage){
			firstVisible = 0;
			updateBottomFromTop();
		} else {
			lastVisible = focus;
			updateTopFromBottom();
		}
	}

	private void updateTopFromBottom(){
		// Clamps at 0 when fewer than a page of items lie above lastVisible.
		if ((lastVisible - (FormContext.linesPerPage - 1)) <= 0){
			firstVisible = 0;
		} else {
			firstVisible = lastVisible - (FormContext.linesPerPage - 1);
		}
	}
	
	private void updateBottomFromTop(){
		// Clamps to the last item; with 3 items and linesPerPage 5, lastVisible becomes 2.
		if ((firstVisible + (FormContext.linesPerPage - 1)) >= (items.size()-1)) {
			lastVisible = items.size()-1;
		} else {
			lastVisible = firstVisible + (FormContext.linesPerPage - 1);
		}
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bw");
	}
	
	public static void staticSuperCleaningRoutine() {}
}
