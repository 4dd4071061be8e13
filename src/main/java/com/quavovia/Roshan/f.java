package com.quavovia.Roshan;

import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.ClientCanvas;

public class f extends FakeMIDlet
{
    public static int valueOne;
    public static int valueTwo;
    public static int selected;
    public static String appVersion;
    
    static
    {
    	MultiME.classLoaded("com.quavovia.Roshan.f");
    	f.valueOne = 1;
    	f.valueTwo = 2;
    	f.selected = f.valueTwo;
    }
    
    public f()
    {
        f.appVersion = this.getAppProperty("MIDlet-Version");
        if (ClientCanvas.readSetting(10) == f.valueOne)
        {
            f.selected = f.valueOne;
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
    	f.valueOne = 1;
    	f.valueTwo = 2;
    	f.selected = f.valueTwo;
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	f.valueOne = 0;
    	f.valueTwo = 0;
    	f.selected = 0;
    	f.appVersion = null;
    }
}
