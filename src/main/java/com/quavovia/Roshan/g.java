package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MainCanvas3;

public class g extends FakeMIDlet
{
    public static int valueOne;
    public static int valueTwo;
    public static int selected;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.g");
    	g.valueOne = 1;
    	g.valueTwo = 2;
    	g.selected = g.valueTwo;
    }
    
    public g()
    {
        g.appVersion = this.getAppProperty("MIDlet-Version");
        if (MainCanvas3.loadSettingValue(10) == g.valueOne)
        {
            g.selected = g.valueOne;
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
    
    public void exitApp()
    {
        this.notifyDestroyed();
    }
    
    public static void staticClinitSuperClone()
    {
    	MultiME.classLoaded("com.quavovia.Roshan.g");
    	g.valueOne = 1;
    	g.valueTwo = 2;
    	g.selected = g.valueTwo;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	g.valueOne = 0;
    	g.valueTwo = 0;
    	g.selected = 0;
    	g.appVersion = null;
    }
}
