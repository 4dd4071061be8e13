package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MainCanvas;

public class b extends FakeMIDlet
{
    public static int valueOne;
    public static int valueTwo;
    public static int selected;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.b");
    	b.valueOne = 1;
    	b.valueTwo = 2;
    	b.selected = b.valueTwo;
    }
    
    public b()
    {
        b.appVersion = this.getAppProperty("MIDlet-Version");
        if (unnamed.MainCanvas.getSetting(10) == b.valueOne)
        {
            b.selected = b.valueOne;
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
    	b.valueOne = 1;
    	b.valueTwo = 2;
    	b.selected = b.valueTwo;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	b.valueOne = 0;
    	b.valueTwo = 0;
    	b.selected = 0;
    	b.appVersion = null;
    }
}
