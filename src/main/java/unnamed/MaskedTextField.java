/*
 * Holds a keyed value with a display label and paints it as a one-line field. When focused, it
 * also draws a focus frame and puts the label in the status bar. The value, or its asterisk mask,
 * is truncated to fit.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class MaskedTextField {
	public String key, value;
	public boolean masked;
	public String label;

	static {
		MultiME.classLoaded("ht");
	}

	public MaskedTextField(String key, String value, String label, boolean mask){
		this.key=key;this.value=value;
		// A null label falls back to the key, so focus normally has text to show in the status
		// bar.
		if(label!=null) this.label=label; else this.label=key;
		this.masked =mask;
	}

	public void paint(Graphics g, int x, int y, int w, int h, boolean focussed){
		FieldPainter.drawBackground(g, x, w, y, h);

		if(focussed){FieldPainter.drawFieldFocus(g, x, w, y, h);if (label!=null)Screen.statusText=label;}

		// textfield
		int tx=x+2;
		int ty=y+1;
		g.setColor(0,0,0);
		g.setFont(Font.getFont(64, 0, 8));
		String val="";
		// Masking writes one asterisk per character, so "abc" becomes "***"; value must be
		// non-null here.
		if (masked){for (int i=0;i<value.length();i++)val+="*";}else{val=value;}

		g.setColor(0,0,0);
		g.drawString(MainCanvas3.truncateText(val, (w-x-10), g), tx, ty, Graphics.LEFT|Graphics.TOP);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ht");
	}

	public static void staticSuperCleaningRoutine() {}

}
