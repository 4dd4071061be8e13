/*
 * Holds one form field's name, text, status title and masking flag, and paints the field as a
 * framed box with its text cut to fit.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class InputField
{
	static
	{
		MultiME.classLoaded("cz");
	}

	public String name;
	public String text;
	public boolean masked;
	public String title; //shown as status text while focused
	
	/**
	 * A null title falls back to name.
	 */
	public InputField(String name, String text, String title, boolean masked)
	{
		this.name = name;
		this.text = text;
		if (title != null)
			this.title = title;
		else
			this.title = name;
		this.masked = masked;
	}
	
	/**
	 * When focused, the field also publishes its title as HtmlPageCanvas.statusText. Masked text
	 * shows one asterisk per character, so a masked field needs non-null text.
	 */
	public void paint(Graphics g, int x, int y, int right, int bottom, boolean focus)
	{
		DeviceSupport.drawFrame(g, x, right, y, bottom);
		
		if (focus)
		{
			DeviceSupport.drawFocus(g, x, right, y, bottom);
	    	if (title != null)
	    		HtmlPageCanvas.statusText = title;
		}
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		String _text = "";
		if (masked)
		{
			for (int i = 0; i < text.length(); i++)
			{
				_text += "*";
			}
		}
		else
		{
			_text = text;
		}
		
		//draw text
		g.setColor(0, 0, 0);
		// 10 pixels of the box width are held back when truncating, and the text starts 2 pixels
		// in from the frame.
		g.drawString(MessengerCanvas.truncateText(_text, right - x - 10, g), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("cz");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
