/*
 * Stand-in for the phone's camera (the device behind JSR-135's "capture://video" and "capture://image"),
 * which this machine lacks. Manager.createPlayer hands it out for those locators. It is a Player whose
 * VideoControl shows a still preview Item (USE_GUI_PRIMITIVE) and whose getSnapshot returns a real JPEG
 * of the requested size, encoded with javax.imageio from a generated picture (sky over grass).
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl {

	private int state = UNREALIZED;
	private ImageItem preview;

	/** The camera's view (0xRRGGBB pixels) for a frame of w x h: a sky lighter towards the horizon, grass below. */
	private static int[] frame(int w, int h) {
		int horizon = h * 2 / 3;
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			int v = y * 100 / horizon;
			for (int x = 0; x < w; x++) {
				rgb[y * w + x] = y < horizon ? (70 + v) << 16 | (130 + v) << 8 | 230 : 0x2e8c32;
			}
		}
		return rgb;
	}

	// Player

	public void realize() {
		state = REALIZED;
	}

	public void prefetch() {
		state = PREFETCHED;
	}

	public void start() {
		state = STARTED;
	}

	public void stop() {
		state = PREFETCHED;
	}

	public void deallocate() {
		state = REALIZED;
	}

	public void close() {
		state = CLOSED;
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
		return "image/jpeg";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	// Controllable

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
	}

	// VideoControl

	/** The viewfinder Item: the picture at 160x120 until setDisplaySize. */
	public Object initDisplayMode(int mode, Object arg) {
		preview = new ImageItem(null, null, Item.LAYOUT_DEFAULT, null);
		setDisplaySize(160, 120);
		return preview;
	}

	public void setDisplaySize(int width, int height) {
		preview.setImage(Image.createRGBImage(frame(width, height), width, height, false));
	}

	/** "encoding=jpeg[&width=W&height=H]"; null means the default, a 320x240 JPEG. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		int width = 320, height = 240;
		if (imageType != null && imageType.indexOf("&width=") >= 0) {
			width = Integer.parseInt(imageType.substring(imageType.indexOf("&width=") + 7, imageType.indexOf("&height=")));
			height = Integer.parseInt(imageType.substring(imageType.indexOf("&height=") + 8));
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, frame(width, height), 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpeg", out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}
}
