/*
 * Holds a labelled text field's value and draws it as one line inside a box. A null title falls
 * back to the label. While the field is focused, that title is copied to MainScreen.statusText,
 * and password fields are drawn masked.
 */
package unnamed;

import multime.MultiME;

public class TextInput2
{
	public java.lang.String label;
	public java.lang.String text;
	public boolean password;
	public java.lang.String title; //for status bar help text (optional).
	static
	{
		MultiME.classLoaded("ee");
	}
	public TextInput2(java.lang.String label, java.lang.String text, java.lang.String title, boolean password)
	{
		this.label=label;
		this.text=text;
		if(title!=null)this.title=title;
		else this.title=label;
		this.password=password;
	}
	public void paint(javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2, boolean focused)
	{
		//draw the outline
		BoxRenderer.drawOutline(g,x1,x2,y1,y2);
		if(focused)
		{
			BoxRenderer.drawInputFocus(g,x1,x2,y1,y2);
			if(title!=null)MainScreen.statusText=title;
		}
		//draw the text
		g.setColor(0,0,0);
		g.setFont(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, 0, javax.microedition.lcdui.Font.SIZE_SMALL));
		java.lang.String m="";
		if(password)
		{
			// Each character is shown as one asterisk, so the masked width matches the input;
			// "abc" is drawn as "***".
			for(int a=0;a<text.length();a++)
			{
				m+="*";
			}
		}
		else m=text;
		g.setColor(0,0,0);
		// The text is truncated to the box width minus 10 px.
		g.drawString(DrawUtils.truncateText(m,x2-x1-10,g),x1+2,y1+1,javax.microedition.lcdui.Graphics.TOP|javax.microedition.lcdui.Graphics.LEFT);
	}
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ee");
	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
