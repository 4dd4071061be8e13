/*
 * MIDlet for ClientCanvas hosted by MultiME. Mode codes 1 (http) and 2 (tcp) and the chosen mode
 * sit in public statics, so they outlive the instance. Construction reads the version property and
 * stored setting 10, picks the mode and hands a new ClientCanvas to the FakeDisplay. The start,
 * pause and destroy callbacks are empty. The two static routines clear the statics and then
 * restore their initial values.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.ClientCanvas;

public class f extends FakeMIDlet
{
    public static int httpMode;
    public static int tcpMode;
    public static int connectionMode;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.f");
    	f.httpMode = 1;
    	f.tcpMode = 2;
    	f.connectionMode = f.tcpMode;
    }
    
    public f()
    {
        f.appVersion = this.getAppProperty("MIDlet-Version");
        // Only the exact value 1 selects http; a missing or other stored value leaves
        // connectionMode at tcpMode, 2.
        if (ClientCanvas.readSetting(10) == f.httpMode)
        {
            f.connectionMode = f.httpMode;
        }
        ClientCanvas clientCanvas = new ClientCanvas(this);
        FakeDisplay.getDisplay(this).setCurrent(clientCanvas);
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
    	MultiME.classLoaded("com.quavovia.Roshan.f");
    	f.httpMode = 1;
    	f.tcpMode = 2;
    	f.connectionMode = f.tcpMode;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	f.httpMode = 0;
    	f.tcpMode = 0;
    	f.connectionMode = 0;
    	f.appVersion = null;
    }
}
