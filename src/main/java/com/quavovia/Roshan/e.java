package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.MainCanvas2;

public class e extends FakeMIDlet
{
    public static int valueOne;
    public static int valueTwo;
    public static int selected;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.e");
    	e.valueOne = 1;
    	e.valueTwo = 2;
    	e.selected = e.valueTwo;
    }
    
    public e()
    {
        e.appVersion = this.getAppProperty("MIDlet-Version");
        if (MainCanvas2.readSettingInt(10) == e.valueOne)
        {
            e.selected = e.valueOne;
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
    	e.valueOne = 1;
    	e.valueTwo = 2;
    	e.selected = e.valueTwo;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	e.valueOne = 0;
    	e.valueTwo = 0;
    	e.selected = 0;
    	e.appVersion = null;
    }
}
