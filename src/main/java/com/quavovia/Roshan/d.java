package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MessengerCanvas2;

public class d extends FakeMIDlet
{
    public static int valueOne;
    public static int valueTwo;
    public static int selected;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.d");
    	d.valueOne = 1;
    	d.valueTwo = 2;
    	d.selected = d.valueTwo;
    }
    
    public d()
    {
        d.appVersion = this.getAppProperty("MIDlet-Version");
        if (MessengerCanvas2.loadSetting(10) == d.valueOne)
        {
            d.selected = d.valueOne;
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
    	d.valueOne = 1;
    	d.valueTwo = 2;
    	d.selected = d.valueTwo;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	d.valueOne = 0;
    	d.valueTwo = 0;
    	d.selected = 0;
    	d.appVersion = null;
    }
}
