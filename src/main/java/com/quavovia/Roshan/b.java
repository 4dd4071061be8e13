/*
 * Entry MIDlet run inside MultiME that opens MainCanvas on the FakeDisplay. Its static fields hold
 * the two connection-mode codes (1 and 2), the chosen mode, which defaults to 2, and the version
 * read from the application properties. The constructor picks the mode and then shows the canvas.
 * staticSuperCleaningRoutine zeroes these statics and staticClinitSuperClone sets them back as the
 * static block did.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MainCanvas;

public class b extends FakeMIDlet
{
    public static int httpMode;
    public static int tcpMode;
    public static int connectionMode;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.b");
    	b.httpMode = 1;
    	b.tcpMode = 2;
    	b.connectionMode = b.tcpMode;
    }
    
    public b()
    {
        b.appVersion = this.getAppProperty("MIDlet-Version");
        // A stored setting 10 equal to 1 switches to httpMode; any other value keeps tcpMode.
        if (unnamed.MainCanvas.getSetting(10) == b.httpMode)
        {
            b.connectionMode = b.httpMode;
        }
        MainCanvas mainCanvas = new MainCanvas(this);
        FakeDisplay.getDisplay(this).setCurrent(mainCanvas);
    }
    
    public void startApp() throws MIDletStateChangeException
    {
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }
    
    public void exitApp()
    {
        this.notifyDestroyed();
    }
    
    public static void staticClinitSuperClone()
    {
    	MultiME.classLoaded("com.quavovia.Roshan.b");
    	b.httpMode = 1;
    	b.tcpMode = 2;
    	b.connectionMode = b.tcpMode;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	b.httpMode = 0;
    	b.tcpMode = 0;
    	b.connectionMode = 0;
    	b.appVersion = null;
    }
}
