/*
 * Models a labelled text field and paints it. The stored text is drawn truncated inside a frame,
 * shown as asterisks when masked, and a focused field publishes its label to
 * FormContext.statusText.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TextInput {
	public String key;
	public String text;
	public boolean masked;
	public String label;
	
	static {
		MultiME.classLoaded("bu");
	}
	
	public TextInput(String key, String startText, String label, boolean isPassword) {
		this.key = key;
		this.text = startText;
		// Falls back to the key, so label is null only when both label and key are null.
		if (label != null) {
			this.label = label;
		} else {
			this.label = key;
		}
		this.masked = isPassword;
	}
	
	public void paint(Graphics g, int x, int y, int width, int height, boolean selected) {
		Painter.drawFrame(g, x, width, y, height);
		if (selected) {
			// Writes shared status text during painting, so whichever field is painted as selected
			// last decides what FormContext.statusText holds.
			Painter.drawFocus(g, x, width, y, height);
			if (label != null) {
				FormContext.statusText = label;
			}
		}
		g.setColor(0,0,0);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		
		// Masked input shows one asterisk per character
		String text;
		if (masked) {
			text = "";
			for (int i = 0; i < this.text.length(); i++) {
				text += "*";
			}
		} else {
			text = this.text;
		}
		g.setColor(0,0,0);
		// Uses the same truncation width as ItemList.paintItem, leaving room beside the 2-pixel
		// left inset.
		g.drawString(MainCanvas.truncate(text, width - x - 10, g), x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bu");
	}
	
	public static void staticSuperCleaningRoutine() {}
}
