package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MessengerCanvas;

public class c extends FakeMIDlet
{
    public static int valueOne;
    public static int valueTwo;
    public static int selected;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.c");
    	c.valueOne = 1;
    	c.valueTwo = 2;
    	c.selected = c.valueTwo;
    }
    
    public c()
    {
        c.appVersion = this.getAppProperty("MIDlet-Version");
        if (MessengerCanvas.loadSetting(10) == c.valueOne)
        {
            c.selected = c.valueOne;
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
    	c.valueOne = 1;
    	c.valueTwo = 2;
    	c.selected = c.valueTwo;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	c.valueOne = 0;
    	c.valueTwo = 0;
    	c.selected = 0;
    	c.appVersion = null;
    }
}
