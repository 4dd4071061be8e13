/*
 * Full-screen info screen for the MultiME launcher. paint clears to white and, only in MODE_INFO,
 * draws a header, live heap figures and three lines stacked up from the bottom edge; any other
 * mode leaves a blank white screen. Key and pointer releases return to MultiME's list, except the
 * star key, which alternates the backlight call. Hiding the canvas asks for the Integer.MAX_VALUE
 * backlight duration again.
 */
package app.splash;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class SplashCanvas extends Canvas
    {
    /**
     * Shared by every instance and built once in the static block, so paint never creates a font.
     */
    private static Font font;
    public int pageIndex;
    public int pageCount;
	public static final int MODE_INFO=0;
	public static final int MODE_OTHER=1;
	private int mode;
	/**
	 * Starts false, so the first star press passes 0 to flashBacklight and the next one passes
	 * Integer.MAX_VALUE.
	 */
	private boolean backlightOn;

	static
	{
		font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

    public SplashCanvas()
        {
        setFullScreenMode(true);
        }


	public void setMode(int mode)
	{
		this.mode=mode;
	}

    public void paint(Graphics gr)
    {
		gr.setColor(0xffffff);
        int w=getWidth();
        int h=getHeight();
        gr.fillRect(0, 0, w, h);

        int x=w>>1;
        int y=2;
        gr.setColor(0x002800);
		if(mode==MODE_INFO)
		{
		    gr.setFont(font);
        	gr.drawString("www.splash-home.example", x, y, Graphics.TOP|Graphics.HCENTER);
			y+=font.getHeight();

	        // Shifting by 10 turns bytes into KiB, e.g. 2097152 bytes shows as 2048; free is
	        // printed before total.
	        long total=Runtime.getRuntime().totalMemory()>>10;
	        long free=Runtime.getRuntime().freeMemory()>>10;
	        gr.drawString("Heap: "+free+"/"+total, x, y, Graphics.TOP|Graphics.HCENTER);

			// The bottom lines go upward from h minus one font height, each later line one height
			// higher.
			y=h-font.getHeight();
        	gr.setColor(0x282896);
			gr.drawString("...devoted to Mira", getWidth()-2, y, Graphics.TOP|Graphics.RIGHT);

			y-=font.getHeight();
			gr.setColor(0x000000);
	        gr.drawString("\u00a9 2006, SAMPLEDEV", x, y, Graphics.TOP|Graphics.HCENTER);
			y-=font.getHeight();
	        gr.drawString("MULTiME v0.0.12", x, y, Graphics.TOP|Graphics.HCENTER);
		}
    }

    public void showNotify()
    {
        setFullScreenMode(true);
    }

	public void hideNotify()
	{
		MultiME.multiME.display.flashBacklight(Integer.MAX_VALUE);
	}

	public void keyReleased(int c)
    {
		// the star key toggles the backlight, any other key returns to the list
		if(c==KEY_STAR)
		{
        	MultiME.multiME.display.flashBacklight(backlightOn?Integer.MAX_VALUE:0);
			backlightOn=!backlightOn;
		}
		else
        	MultiME.multiME.showList();
    }

    public void pointerReleased(int x, int y)
    {
        MultiME.multiME.showList();
    }
    }
