/*
 * MIDlet wrapper that starts MessengerCanvas under MultiME and records the connection mode in
 * static fields. The mode codes are 1 for http and 2 for tcp, and tcp is the default. Loading
 * registers the class with MultiME. staticSuperCleaningRoutine clears all four statics, and
 * staticClinitSuperClone repeats the static block to restore the codes and default. The lifecycle
 * callbacks do nothing, and exitApp ends the MIDlet.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MessengerCanvas;

public class c extends FakeMIDlet
{
    public static int httpMode;
    public static int tcpMode;
    public static int connectionMode;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.c");
    	c.httpMode = 1;
    	c.tcpMode = 2;
    	c.connectionMode = c.tcpMode;
    }
    
    public c()
    {
        c.appVersion = this.getAppProperty("MIDlet-Version");
        // The constructor compares against httpMode, so the codes need to be restored before a new
        // instance is built after cleaning.
        if (MessengerCanvas.loadSetting(10) == c.httpMode)
        {
            c.connectionMode = c.httpMode;
        }
        MessengerCanvas messengerCanvas = new MessengerCanvas(this);
        FakeDisplay.getDisplay(this).setCurrent(messengerCanvas);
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
    	MultiME.classLoaded("com.quavovia.Roshan.c");
    	c.httpMode = 1;
    	c.tcpMode = 2;
    	c.connectionMode = c.tcpMode;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	c.httpMode = 0;
    	c.tcpMode = 0;
    	c.connectionMode = 0;
    	c.appVersion = null;
    }
}
