package multime.misc;

/**
 * The key handlers of a bundled application's canvas. Canvas.keyPressed is protected, so the launcher
 * hands each key on through this interface.
 */
public interface PublicKeys
{
	void __keyPressed(int keyCode);

	void __keyReleased(int keyCode);

	void __keyRepeated(int keyCode);
}
