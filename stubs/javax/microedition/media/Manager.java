/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (microemu-midp), shadowing it
 * when these classes stand before microemu-midp on the JVM class path (MicroEmulator loads every
 * javax.* class from the system class loader, with or without --appclassloader system).
 * It adds one thing: a camera. "capture://video" and "capture://image" give the stand-in camera
 * (CapturePlayer). Every other call does what MicroEmulator's Manager does: createPlayer(String)
 * answers null, createPlayer(InputStream, String) plays sampled audio and MIDI, playTone beeps.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException();
		}
		if (locator.equals("capture://video") || locator.equals("capture://image")) {
			return new CapturePlayer();
		}
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
