/*
 * Drives a pop-up list over a Vector of ListEntry objects. It keeps a window of rows
 * firstVisible..lastVisible, sized by Screen.visibleRows, and a cursor that selectNext and
 * selectPrevious move with wrap-around. confirmSelection copies the cursor into selected, and
 * cancelSelection puts the cursor back and rebuilds the window. paintItem draws the closed
 * one-line view of the chosen entry, and paint draws the open list centred on screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ScrollList2 {
    public int selected =0;
    public int cursor=0;
    public String title;
    public int top;
    public int left;
    public int width;
    public int firstVisible=0;
    /**
     * Both window bounds start at 0, so paint shows only the first row until a move or
     * cancelSelection recomputes the window.
     */
    public int lastVisible=0;
    public Vector items;

    static {
        MultiME.classLoaded("hv");
    }

    public ScrollList2(String title, int x, int y, int selected, int width, Vector liste){
        this.title=title;
        this.left =x;this.top =y;this.selected=selected;
        this.items =liste;
        this.width=width;
    }

    public void paintItem(Graphics g, int x, int y, int x2, int y2, boolean selected){
        FieldPainter.drawBackground(g, x, x2, y, y2);
        if (selected) { FieldPainter.drawListFocus(g, x, x2, y, y2); }

        int tx=x+2;
        int ty=y+1;
        g.setColor(0,0,0);
        g.setFont(Font.getFont(64, 0, 8));
        // Pfeil unten
        MainCanvas3.drawArrowDown(g, x2-10, y+Screen.lineHeight/2);
        // The text comes from the field this.selected, not the parameter of the same name, which
        // only toggles the focus frame.
        g.drawString(MainCanvas3.truncateText(((ListEntry)items.elementAt(this.selected)).text, (x2-x-10), g), tx, ty, Graphics.LEFT|Graphics.TOP);
    }

    public void paint(Graphics g){
        int lw=width;
        // The box height fits exactly visibleRows lines; with lineHeight 20 and 5 rows it is 100
        // pixels, centred vertically.
        int lh=Screen.visibleRows* Screen.lineHeight;
        int lx=Screen.width/2-lw/2;
        int mylx=lx;
        int ly=Screen.height/2-lh/2;
        int myly=ly;
        g.setColor(255,255,255);
        g.fillRect(lx,ly,lw,lh);

        for(int i=firstVisible;i<=lastVisible;i++){
            if (i==cursor){
                g.setColor(226,226,226);
                g.fillRect(lx,ly,lw,Screen.lineHeight);
            }    //cursor
            g.setColor(0,0,0);
            g.drawString(MainCanvas3.truncateText(((ListEntry)items.elementAt(i)).text, (lw-4-Screen.lineHeight), g), lx+4+12, ly,  Graphics.LEFT|Graphics.TOP);
            if (i==this.selected){
                // A 12x12 icon marks the confirmed entry, centred within the row's left
                // lineHeight-wide area.
                g.drawRGB(MainCanvas3.getEmoticonPixels(2),0,12,lx+Screen.lineHeight/2-6,ly+(Screen.lineHeight-12)/2, 12, 12, true);
            }
            ly+= Screen.lineHeight;
        }

        // border
        g.setColor(0,0,0);
        g.drawRect(mylx,myly+0,lw,lh);
    }

    public void selectNext(){
        // At the window's last row, the cursor wraps to the top if it is on the final item;
        // otherwise the window scrolls down one. With 10 items, 4 rows and window 3..6, the cursor
        // moves from 6 to 7 and the window becomes 4..7.
        if(cursor ==lastVisible){
            if (lastVisible ==items.size()-1){
                firstVisible=0;cursor=0;
                computeBottomIndex();
            }else{
                cursor++;lastVisible++;
                computeTopIndex();
            }
        }else{ cursor++; }
    }
    public void selectPrevious(){
        // This mirrors selectNext: from the first item, it wraps to the last item with the window
        // ending there.
        if (cursor ==firstVisible){
            if (firstVisible ==0){
                cursor= items.size()-1;lastVisible= items.size()-1;
                computeTopIndex();
            }else{
                cursor--;firstVisible--;
                computeBottomIndex();
            }
        }else{ cursor--; }
    }
    public void confirmSelection(){
        synchronized(this){ selected=cursor; }
    }
    public void cancelSelection(){
        cursor=selected;
        // The window is rebuilt so the restored cursor is visible. With 4 rows and selected 9, the
        // window becomes 6..9.
        if (cursor<Screen.visibleRows) {
            firstVisible=0;
            computeBottomIndex();
        }else{ // cursor>=Screen.visibleRows
            lastVisible=cursor;
            computeTopIndex();
        }
    }
    private void computeTopIndex(){
        // firstVisible is lastVisible-(rows-1), clamped at 0.
        if (lastVisible-(Screen.visibleRows-1) <=0){
            firstVisible=0;
        }else{
            firstVisible= lastVisible-(Screen.visibleRows-1);}
    }
    private void computeBottomIndex(){
        // lastVisible is firstVisible+(rows-1), clamped to the last item. An empty Vector gives
        // -1, so paint draws no rows.
        if (firstVisible +(Screen.visibleRows-1)>= items.size()-1){
            lastVisible= items.size()-1;
        }else{
            lastVisible= firstVisible +(Screen.visibleRows-1);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("hv");
    }

    public static void staticSuperCleaningRoutine() {}

}
