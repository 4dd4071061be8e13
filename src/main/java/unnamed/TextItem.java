/*
 * Holds a keyed text field and draws it inside a field frame. When the field is focused, painting
 * also puts its title into the shared soft-key label. A password field shows one asterisk per
 * character instead of the text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TextItem
{
  public String title;
  public String key;
  public String text;

  public boolean password;

  static {
    MultiME.classLoaded("p");
  }

  public TextItem(final String key, final String text, final String title, final boolean pw)
  {
    this.key = key;
    this.text = text;
    // A null title falls back to the key, so the soft-key label still gets a value when none is
    // given.
    if (title != null)
      this.title = title;
    else
      this.title = key;
    password = pw;
  }

  public void paint(Graphics g, int x0, int y0, int x1, int y1, boolean focused)
  {
    Buttons.drawField(g, x0, x1, y0, y1);

    if (focused) {
      Buttons.drawTextFocus(g, x0, x1, y0, y1);
      // Layout.softKeyLabel is shared static state, so whichever focused item is painted last sets
      // the label.
      if (title != null)
        Layout.softKeyLabel = this.title;
    }
    g.setColor(0, 0, 0);

    g.setFont(Font.getFont(64, 0, 8));
    String truncated = "";

    // Password fields show one asterisk per character
    if (password) {
      // text must be non-null here and in the else branch, since length() and truncateText both
      // read it.
      for (int i = 0; i < text.length(); i++)
        truncated += "*";
    }
    else {
      truncated = text;
    }
    g.setColor(0, 0, 0);
    // The width budget is the field width minus 10 px (x0=0, x1=100 gives 90 px); 0x10|0x4 are the
    // Graphics TOP|LEFT anchors.
    g.drawString(AppState.truncateText(truncated, x1 - x0 - 10, g), x0 + 2, y0 + 1, 0x10 | 0x4);
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("p");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
