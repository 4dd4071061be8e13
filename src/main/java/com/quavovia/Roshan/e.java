/*
 * FakeMIDlet that shows MainCanvas2 through the FakeDisplay once it is constructed. Its static
 * block tells MultiME the class was loaded and sets httpMode 1, tcpMode 2 and connectionMode to
 * tcp. The constructor stores the version property and swaps to http if setting 10 holds 1.
 * staticSuperCleaningRoutine resets everything to 0 or null, and staticClinitSuperClone sets the
 * load-time values back.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MainCanvas2;

public class e extends FakeMIDlet
{
    public static int httpMode;
    public static int tcpMode;
    public static int connectionMode;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.e");
    	e.httpMode = 1;
    	e.tcpMode = 2;
    	e.connectionMode = e.tcpMode;
    }
    
    public e()
    {
        e.appVersion = this.getAppProperty("MIDlet-Version");
        if (MainCanvas2.readSettingInt(10) == e.httpMode)
        {
            e.connectionMode = e.httpMode;
        }
        MainCanvas2 mainCanvas2 = new MainCanvas2(this);
        FakeDisplay.getDisplay(this).setCurrent(mainCanvas2);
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
    	MultiME.classLoaded("com.quavovia.Roshan.e");
    	e.httpMode = 1;
    	e.tcpMode = 2;
    	e.connectionMode = e.tcpMode;
    }
    
    /**
     * appVersion stays null after this until a constructor runs again; staticClinitSuperClone does
     * not set it.
     */
    public static void staticSuperCleaningRoutine()
    {
    	e.httpMode = 0;
    	e.tcpMode = 0;
    	e.connectionMode = 0;
    	e.appVersion = null;
    }
}
