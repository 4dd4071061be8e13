/*
 * Stand-in for the phone's camera (the device behind JSR-135's "capture://video" and "capture://image"),
 * which this machine lacks. Manager.createPlayer hands it out for those locators. It is a Player whose
 * VideoControl shows a live preview Item (USE_GUI_PRIMITIVE) and whose getSnapshot returns a real JPEG
 * (or PNG) of the requested size, encoded with javax.imageio from a generated frame: a landscape whose
 * sun and cloud move with the clock, so two snapshots differ.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

class CapturePlayer implements Player, VideoControl, Runnable {

	private static final int MAX_SIZE = 1280;

	private int state = UNREALIZED;
	private Preview preview;
	private int displayWidth = 160;
	private int displayHeight = 120;
	private final Vector listeners = new Vector();

	/** One pixel (0xRRGGBB) of the camera's view at time t, for a frame of w x h. */
	static int pixel(int x, int y, int w, int h, long t) {
		double fx = (double) x / w, fy = (double) y / h, phase = (t % 20000) / 20000.0;
		double sx = 0.15 + 0.7 * phase, sy = 0.3 - 0.15 * Math.sin(Math.PI * phase);
		double hill = 0.62 + 0.08 * Math.sin(fx * 2 * Math.PI * 1.5 + 1.0) + 0.04 * Math.sin(fx * 2 * Math.PI * 4);
		if ((fx - sx) * (fx - sx) * w * w + (fy - sy) * (fy - sy) * h * h < 0.01 * w * h) {
			return 0xffd020;
		}
		double cx = (phase * 1.6 + 0.5) % 1.3 - 0.15, cloud = (fx - cx) * (fx - cx) * 4 + (fy - 0.18) * (fy - 0.18) * 40;
		if (fy < hill && cloud < 0.02) {
			return 0xf4f4f8;
		}
		if (fy < hill) {
			int v = (int) (fy / hill * 120);
			return (70 + v / 2) << 16 | (130 + v / 2) << 8 | 230;
		}
		int stripe = ((int) ((fy - hill) * 40) & 1) * 18;
		return (40 + stripe) << 16 | (140 - (int) (fy * 60) + stripe) << 8 | 50;
	}

	private static int[] frame(int w, int h) {
		long t = System.currentTimeMillis();
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				rgb[y * w + x] = pixel(x, y, w, h, t);
			}
		}
		return rgb;
	}

	// Player

	public void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			new Thread(this).start();
			notifyListeners(PlayerListener.STARTED, Long.valueOf(0));
		}
	}

	public synchronized void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED, Long.valueOf(0));
		}
	}

	public synchronized void deallocate() {
		checkOpen();
		if (state >= PREFETCHED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state != CLOSED) {
			state = CLOSED;
			MIDletBridge.removeMediaPlayer(this);
			notifyListeners(PlayerListener.CLOSED, null);
		}
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("capture has no media time to set");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		checkOpen();
		return "image/jpeg";
	}

	public void setLoopCount(int count) {
		checkOpen();
	}

	public void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	private void notifyListeners(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}

	// Controllable

	public Control[] getControls() {
		if (state == UNREALIZED || state == CLOSED) {
			throw new IllegalStateException();
		}
		return new Control[] { this };
	}

	public Control getControl(String type) {
		if (state == UNREALIZED || state == CLOSED) {
			throw new IllegalStateException();
		}
		return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
	}

	// VideoControl

	public Object initDisplayMode(int mode, Object arg) {
		if (preview != null) {
			throw new IllegalStateException("display mode already set");
		}
		if (mode != USE_GUI_PRIMITIVE || (arg != null && !"javax.microedition.lcdui.Item".equals(arg))) {
			throw new IllegalArgumentException("only USE_GUI_PRIMITIVE with an Item");
		}
		preview = new Preview();
		return preview;
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		if (preview == null) {
			throw new IllegalStateException("initDisplayMode first");
		}
		if (width < 1 || height < 1) {
			throw new IllegalArgumentException();
		}
		displayWidth = width;
		displayHeight = height;
		preview.resized();
	}

	/** "encoding=jpeg|png[&width=W&height=H]"; null means the default, a 320x240 JPEG. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (preview == null) {
			throw new IllegalStateException("initDisplayMode first");
		}
		String encoding = "jpeg";
		int width = 320, height = 240;
		if (imageType != null) {
			encoding = null;
			int start = 0;
			while (start < imageType.length()) {
				int end = imageType.indexOf('&', start);
				String pair = imageType.substring(start, end < 0 ? imageType.length() : end);
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					if (key.equals("encoding")) {
						encoding = value;
					} else if (key.equals("width")) {
						width = Integer.parseInt(value);
					} else if (key.equals("height")) {
						height = Integer.parseInt(value);
					}
				} catch (NumberFormatException e) {
					throw new MediaException("bad image type: " + imageType);
				}
				start = end < 0 ? imageType.length() : end + 1;
			}
		}
		if (!"jpeg".equals(encoding) && !"png".equals(encoding)) {
			throw new MediaException("unsupported encoding: " + encoding);
		}
		if (width < 1 || height < 1 || width > MAX_SIZE || height > MAX_SIZE) {
			throw new MediaException("unsupported size: " + width + "x" + height);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, frame(width, height), 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(image, encoding, out)) {
				throw new MediaException("no " + encoding + " writer");
			}
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	/** Keeps the preview moving while the player is started. */
	public void run() {
		while (state == STARTED) {
			if (preview != null) {
				preview.refresh();
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The viewfinder Item: the generated frame at the display size. */
	class Preview extends CustomItem {

		Preview() {
			super(null);
		}

		void resized() {
			invalidate();
		}

		void refresh() {
			repaint();
		}

		protected int getMinContentWidth() {
			return displayWidth;
		}

		protected int getMinContentHeight() {
			return displayHeight;
		}

		protected int getPrefContentWidth(int height) {
			return displayWidth;
		}

		protected int getPrefContentHeight(int width) {
			return displayHeight;
		}

		protected void paint(Graphics g, int w, int h) {
			int pw = displayWidth, ph = displayHeight;
			g.drawImage(Image.createRGBImage(frame(pw, ph), pw, ph, false), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
