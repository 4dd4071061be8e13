/*
 * Starts MainCanvas3 inside MultiME as a FakeMIDlet. Static fields hold the connection codes 1 and
 * 2, the mode in use, which defaults to 2, and the application version. The constructor sets the
 * mode from stored setting 10 before creating the canvas and making it current.
 * staticSuperCleaningRoutine zeroes this state, and staticClinitSuperClone repeats the class
 * initializer to rebuild it.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MainCanvas3;

public class g extends FakeMIDlet
{
    public static int httpMode;
    public static int tcpMode;
    public static int connectionMode;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.g");
    	g.httpMode = 1;
    	g.tcpMode = 2;
    	g.connectionMode = g.tcpMode;
    }
    
    public g()
    {
        g.appVersion = this.getAppProperty("MIDlet-Version");
        if (MainCanvas3.loadSettingValue(10) == g.httpMode)
        {
            g.connectionMode = g.httpMode;
        }
        MainCanvas3 mainCanvas3 = new MainCanvas3(this);
        FakeDisplay.getDisplay(this).setCurrent(mainCanvas3);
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
    
    /**
     * Ends the MIDlet through notifyDestroyed without calling destroyApp, which is empty here
     * anyway.
     */
    public void exitApp()
    {
        this.notifyDestroyed();
    }
    
    public static void staticClinitSuperClone()
    {
    	MultiME.classLoaded("com.quavovia.Roshan.g");
    	g.httpMode = 1;
    	g.tcpMode = 2;
    	g.connectionMode = g.tcpMode;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	g.httpMode = 0;
    	g.tcpMode = 0;
    	g.connectionMode = 0;
    	g.appVersion = null;
    }
}
