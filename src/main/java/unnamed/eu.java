/*
 * A button drawn as a panel sized to its label, with a gradient fill that runs from top to bottom
 * and a frame when selected.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class eu {

	public String label;
	public boolean highlighted = false;

	static {
		MultiME.classLoaded("eu");
	}

	public eu(String label) {
		this.label = label;
	}

	public void paint(Graphics graphics, int x, int top, int width, int bottom, boolean selected) {
		graphics.setColor(0, 0, 0);
		graphics.setFont(Font.getFont(64, 0, 8));

		// The width is the label width plus 10: 6 pixels before the text, where the label is
		// drawn, and 4 after it.
		int right = x + graphics.getFont().stringWidth(this.label) + 10;

		CameraSupport.drawPanel(graphics, x, right, top, bottom);
		// Each row from top+2 to bottom-2 gets its own color from ChatPanel.gradientColor, blended
		// between the two RGB triples.
		for (int y = top + 2; y <= bottom - 2; y++) {
			int[] color = ChatPanel.gradientColor(255, 255, 255, 188, 212, 246, y, top + 1, bottom - 1);

			graphics.setColor(color[0], color[1], color[2]);
			graphics.drawLine(x + 1, y, right - 1, y);
		}

		// Selection adds a frame and sets the status text to Go!
		if (selected) {
			CameraSupport.drawFrame(graphics, x, right, top, bottom);

			ChatSession.statusText = "Go!";
		}

		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.setColor(0, 0, 0);
		graphics.drawString(this.label, x + 6, top + 1, 20);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("eu");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
