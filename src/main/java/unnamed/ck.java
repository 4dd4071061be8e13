/*
 * Button with a caption. It is painted as an outline sized to the text plus ten pixels and filled
 * with a vertical gradient from white towards a light blue. When focused, it also gets a highlight
 * and sets the status text to "Go!".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ck
{
  public String text = null;
  public boolean selected = false;

  static {
    MultiME.classLoaded("ck");
  }
  
  public ck(String text) {
    this.text = text;
  }
  
  public void paint(Graphics graphics, int x, int top, int width, int bottom, boolean focused) {
    graphics.setColor(0, 0, 0);
    graphics.setFont(Font.getFont(64, 0, 8));
    
    // Width is the text width plus 10, which leaves 6 pixels before the text (drawn at x + 6) and
    // 4 after it.
    int right = x + graphics.getFont().stringWidth(this.text) + 10;
    DeviceSupport.drawOutline(graphics, x, right, top, bottom);
    
    // Vertical gradient fill inside the outline
    for (int lineY = top + 2; lineY <= bottom - 2; lineY++) {
      // Each row's colour is interpolated between white at top + 1 and (188, 212, 246) at bottom -
      // 1. Rows run from top + 2 to bottom - 2, so the outline stays visible.
      int[] rgb = ChatRoomList.gradientColor(255, 255, 255, 188, 212, 246, lineY, top + 1, bottom - 1);
      graphics.setColor(rgb[0], rgb[1], rgb[2]);
      graphics.drawLine(x + 1, lineY, right - 1, lineY);
    } 
    
    if (focused) {
      DeviceSupport.drawHighlight(graphics, x, right, top, bottom);
      
      HtmlPageCanvas.statusText = "Go!";
    } 
    
    graphics.setFont(Font.getFont(64, 0, 8));
    graphics.setColor(0, 0, 0);
    graphics.drawString(this.text, x + 6, top + 1, 20);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ck");
  }

  public static void staticSuperCleaningRoutine() {}
}
