/*
 * Launches MessengerCanvas2 as a FakeMIDlet inside MultiME. Static state is the pair of mode
 * codes, 1 and 2, the active connection mode, which starts at 2, and the MIDlet-Version property.
 * The constructor reads stored setting 10 and uses http only when it equals 1, then makes the new
 * canvas current. The two static routines zero that state and rebuild it the same way the class
 * initializer does.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MessengerCanvas2;

public class d extends FakeMIDlet
{
    public static int httpMode;
    public static int tcpMode;
    public static int connectionMode;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.d");
    	d.httpMode = 1;
    	d.tcpMode = 2;
    	d.connectionMode = d.tcpMode;
    }
    
    public d()
    {
        d.appVersion = this.getAppProperty("MIDlet-Version");
        // Runs before the canvas is created, so connectionMode is already final when
        // MessengerCanvas2 is constructed.
        if (MessengerCanvas2.loadSetting(10) == d.httpMode)
        {
            d.connectionMode = d.httpMode;
        }
        MessengerCanvas2 messengerCanvas2 = new MessengerCanvas2(this);
        FakeDisplay.getDisplay(this).setCurrent(messengerCanvas2);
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
    	MultiME.classLoaded("com.quavovia.Roshan.d");
    	d.httpMode = 1;
    	d.tcpMode = 2;
    	d.connectionMode = d.tcpMode;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	d.httpMode = 0;
    	d.tcpMode = 0;
    	d.connectionMode = 0;
    	d.appVersion = null;
    }
}
