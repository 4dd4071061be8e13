package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Static helpers: boxes of the HTML form controls, the title bar, the text and URL functions of
 * the page engine, and what the platform supports. Box arguments are left, right, top, bottom
 * (edges, not sizes), and the edges themselves are drawn.
 */
public class Painter {

	static {
		MultiME.classLoaded("by");
	}

	// Field box: white inside, sunken border (dark top and left, light bottom and right).
	public static void drawFrame(Graphics g, int x1, int x2, int y1, int y2) {
		g.setColor(255, 255, 255);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(51, 85, 153);
		g.drawLine(x1, y2, x1, y1);
		g.drawLine(x1, y1, x2, y1);
		g.setColor(136, 170, 221);
		g.drawLine(x2, y1, x2, y2);
		g.drawLine(x2, y2, x1, y2);
	}

	// Focus of a text input or text area.
	public static void drawFocus(Graphics g, int x1, int x2, int y1, int y2) {
		g.setColor(251, 202, 106);
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
		g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
	}

	// Focus of a select box: the border, and a shaded zone behind the arrow at its right end.
	public static void drawHighlight(Graphics g, int x1, int x2, int y1, int y2) {
		g.setColor(0xd5e3fa);
		g.fillRect(x2 - 14, y1 + 2, 12, y2 - y1 - 3);
		drawFocus(g, x1, x2, y1, y2);
	}

	// Focus of a submit button.
	public static void drawSelectedFrame(Graphics g, int x1, int x2, int y1, int y2) {
		drawFocus(g, x1, x2, y1, y2);
	}

	// Rows y1..y2 from x1 to x2, shaded from (r1,g1,b1) in the top row to (r2,g2,b2) in the bottom row.
	public static void drawGradient(Graphics g, int x1, int x2, int y1, int y2, int r1, int g1, int b1, int r2, int g2, int b2) {
		for (int y = y1; y <= y2; y++) {
			int[] rgb = ColorGradient.interpolate(r1, g1, b1, r2, g2, b2, y, y1, y2);
			g.setColor(rgb[0], rgb[1], rgb[2]);
			g.drawLine(x1, y, x2, y);
		}
	}

	/**
	 * Title bar over rows 0..barHeight-1 with the title centred (none if title is null). With
	 * withStatusBar the bottom barHeight rows get the status bar that the caller writes into. Leaves
	 * the plain small font and black set for that text.
	 */
	public static void drawTitle(Graphics g, String title, int barHeight, boolean withStatusBar) {
		int width = MainCanvas.screenWidth;
		drawGradient(g, 0, width, 0, barHeight - 1, 51, 85, 153, 136, 170, 221);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		if (title != null) {
			g.setColor(255, 255, 255);
			g.drawString(MainCanvas.truncate(title, width - 4, g), width / 2, (barHeight - g.getFont().getHeight()) / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (withStatusBar) {
			int top = MainCanvas.screenHeight - barHeight;
			g.setColor(242, 245, 251);
			g.fillRect(0, top, width, barHeight);
			g.setColor(136, 170, 221);
			g.drawLine(0, top, width, top);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
	}

	// Replaces every occurrence of from in s by to.
	public static String replaceText(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		while ((i = s.indexOf(from, start)) >= 0) {
			sb.append(s.substring(start, i)).append(to);
			start = i + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	public static String replace(String s, String from, String to) {
		return replaceText(s, from, to);
	}

	// The n-th (1-based) token of s split at sep; with skipEmpty, empty tokens are not counted.
	// Null past the last token.
	public static String nthToken(String s, int n, char sep, boolean skipEmpty) {
		if (s == null || n < 1) {
			return null;
		}
		int count = 0;
		int start = 0;
		int len = s.length();
		while (start <= len) {
			int end = s.indexOf(sep, start);
			if (end < 0) {
				end = len;
			}
			if (!skipEmpty || end > start) {
				if (++count == n) {
					return s.substring(start, end);
				}
			}
			start = end + 1;
		}
		return null;
	}

	public static int countQuotes(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '"') {
				count++;
			}
		}
		return count;
	}

	// "#rrggbb" or "rrggbb" to 0xRRGGBB; black if it is not a hex number.
	public static int parseColor(String s) {
		s = s.trim();
		if (s.startsWith("#")) {
			s = s.substring(1);
		}
		try {
			return Integer.parseInt(s, 16) & 0xffffff;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Base for relative links: url without query and fragment, cut after its last '/' (the
	 * directory of the page), e.g. http://host/dir/page?a=1 gives http://host/dir/ and http://host
	 * gives http://host/.
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		int end = url.indexOf('?');
		if (end < 0) {
			end = url.length();
		}
		int hash = url.indexOf('#');
		if (hash >= 0 && hash < end) {
			end = hash;
		}
		String s = url.substring(0, end);
		int hostStart = s.indexOf("://");
		hostStart = hostStart < 0 ? 0 : hostStart + 3;
		int slash = s.lastIndexOf('/');
		if (slash < hostStart) {
			return s + "/";
		}
		return s.substring(0, slash + 1);
	}

	// Absolute URL for href: absolute hrefs stay, "/x" goes to the host of base, others are
	// appended to the directory of base after taking off leading "./" and "../" steps.
	public static String resolveUrl(String href, String base) {
		if (href == null || base == null || href.indexOf("://") >= 0) {
			return href;
		}
		String dir = normalizeUrl(base);
		int hostStart = dir.indexOf("://");
		hostStart = hostStart < 0 ? 0 : hostStart + 3;
		int rootEnd = dir.indexOf('/', hostStart);
		if (href.startsWith("/")) {
			return dir.substring(0, rootEnd) + href;
		}
		while (true) {
			if (href.startsWith("./")) {
				href = href.substring(2);
			} else if (href.startsWith("../")) {
				href = href.substring(3);
				int parent = dir.lastIndexOf('/', dir.length() - 2);
				if (parent >= rootEnd) {
					dir = dir.substring(0, parent + 1);
				}
			} else {
				break;
			}
		}
		return dir + href;
	}

	// Copy of image stretched (nearest pixel) to width x height.
	public static Image scaleImage(Image image, int width, int height) {
		int w = image.getWidth();
		int h = image.getHeight();
		if (width <= 0 || height <= 0 || (w == width && h == height)) {
			return image;
		}
		int[] src = new int[w * h];
		image.getRGB(src, 0, w, 0, 0, w, h);
		int[] dst = new int[width * height];
		for (int y = 0; y < height; y++) {
			int row = (y * h / height) * w;
			for (int x = 0; x < width; x++) {
				dst[y * width + x] = src[row + x * w / width];
			}
		}
		return Image.createRGBImage(dst, width, height, true);
	}

	public static boolean isCameraSupported() {
		return "true".equals(System.getProperty("supports.video.capture"));
	}

	public static boolean isFileSystemSupported() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("by");
	}

	public static void staticSuperCleaningRoutine() {}
}
