/*
 * Stand-in for JSR-135's javax.microedition.media.control.VideoControl: the phone's camera viewfinder
 * and snapshot control. MicroEmulator 2.0.4 on Maven Central ships no JSR-135 jar, so the interface is
 * declared here with the members the client calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	byte[] getSnapshot(String imageType) throws MediaException;
}
