package multime;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A bundled application: it lives inside the suite's one real MIDlet, MultiME.
 */
public abstract class FakeMIDlet
{
	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public String getAppProperty(String key)
	{
		return MultiME.multiME.getAppProperty(key);
	}

	public void notifyDestroyed()
	{
		MultiME.multiME.appDestroyed(this);
	}
}
