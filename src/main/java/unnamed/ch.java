/*
 * Check box for a form: it stores a label and a checked state and paints a 12 by 12 icon from
 * MessengerCanvas, chosen by focus and state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ch
{
  public String label = null;
  public boolean checked = false;

  static {
    MultiME.classLoaded("ch");
  }
  
  public ch(String label, boolean checked) {
    this.label = label;
    this.checked = checked;
  }
  
  public void paint(Graphics graphics, int x, int y, boolean focused) {
    // Focused boxes use icons 3 (unchecked) and 4 (checked), unfocused ones 1 and 2; the icon is
    // drawn one pixel below y with alpha processing on.
    if (focused)
    { graphics.drawRGB(MessengerCanvas.getIconPixels(this.checked ? 4 : 3), 0, 12, x, y + 1, 12, 12, true); }
    else
    
    { graphics.drawRGB(MessengerCanvas.getIconPixels(this.checked ? 2 : 1), 0, 12, x, y + 1, 12, 12, true); }
  
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ch");
  }

  public static void staticSuperCleaningRoutine() {}
}
