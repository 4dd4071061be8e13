package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// Photo picker (screen 47): browses the phone's file system through JSR-75 FileConnection, lists
// folders and picture files, and loads the chosen file's bytes for sending or uploading.
public class PhotoStorage extends Thread {

	static {
		MultiME.classLoaded("bz");
	}

	public int mode;
	public int state;
	public byte[] imageData;
	public String statusText = "Processing...";

	private MainCanvas owner;
	private String folder; // URL of the listed folder, null for the list of roots
	private Vector entries = new Vector(); // names; folders end with '/', ".." is the parent
	private int selected;
	private int first;
	private boolean busy = true;
	private String fileUrl; // file being loaded, null when the job is a listing
	private String message;
	private Image preview;
	private int top;

	public PhotoStorage(MainCanvas canvas) {
		owner = canvas;
		top = canvas.fontHeight + 6;
	}

	// Lists the current folder, or loads the chosen file, in the background.
	public void run() {
		String url = fileUrl;
		try {
			if (url != null) {
				byte[] data = readFile(url);
				try {
					preview = Image.createImage(data, 0, data.length);
				} catch (Exception e) {
					preview = null;
				}
				if (url == fileUrl && state != 0) {
					imageData = data;
				}
			} else {
				listFolder();
			}
		} catch (Throwable e) {
			if (url != null) {
				statusText = "Unable to read the file";
			} else {
				entries = folder == null ? new Vector() : single("..");
				selected = 0;
				first = 0;
				message = "Unable to open the folder";
			}
		}
		fileUrl = null;
		busy = false;
		owner.repaint();
	}

	private Vector single(String name) {
		Vector v = new Vector();
		v.addElement(name);
		return v;
	}

	private void listFolder() throws Exception {
		Vector names = folder == null ? new Vector() : single("..");
		Enumeration e;
		FileConnection dir = null;
		if (folder == null) {
			e = FileSystemRegistry.listRoots();
		} else {
			dir = (FileConnection) Connector.open(folder, Connector.READ);
			e = dir.list();
		}
		try {
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				if (folder == null || name.endsWith("/") || mode != 0 || isPicture(name)) {
					insertSorted(names, name, folder == null ? 0 : 1);
				}
			}
		} finally {
			if (dir != null) {
				dir.close();
			}
		}
		message = names.size() == (folder == null ? 0 : 1) ? (folder == null ? "No storage found" : "No photos here") : null;
		entries = names;
		selected = 0;
		first = 0;
	}

	// folders before files, each in name order, after the first `from` entries
	private static void insertSorted(Vector names, String name, int from) {
		int i = from;
		boolean dir = name.endsWith("/");
		while (i < names.size()) {
			String other = (String) names.elementAt(i);
			boolean otherDir = other.endsWith("/");
			if (dir != otherDir ? dir : name.toLowerCase().compareTo(other.toLowerCase()) < 0) {
				break;
			}
			i++;
		}
		names.insertElementAt(name, i);
	}

	private static boolean isPicture(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif");
	}

	private static byte[] readFile(String url) throws Exception {
		FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
		InputStream in = null;
		try {
			byte[] data = new byte[(int) file.fileSize()];
			in = file.openInputStream();
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					throw new Exception("short read");
				}
				n += r;
			}
			return data;
		} finally {
			if (in != null) {
				in.close();
			}
			file.close();
		}
	}

	// Continue while browsing: enter the selected folder, or load the selected file.
	public void openSelected() {
		if (busy || state != 0 || entries.size() == 0) {
			return;
		}
		String name = (String) entries.elementAt(selected);
		if (name.equals("..")) {
			int cut = folder.lastIndexOf('/', folder.length() - 2);
			folder = cut < "file:///".length() ? null : folder.substring(0, cut + 1);
		} else if (name.endsWith("/")) {
			folder = (folder == null ? "file:///" : folder) + name;
		} else {
			state = 1;
			imageData = null;
			preview = null;
			fileUrl = folder + name;
		}
		busy = true;
		new Thread(this).start();
	}

	public void scrollUp() {
		if (!busy && state == 0 && entries.size() > 0) {
			selected = (selected + entries.size() - 1) % entries.size();
		}
	}

	public void scrollDown() {
		if (!busy && state == 0 && entries.size() > 0) {
			selected = (selected + 1) % entries.size();
		}
	}

	// LEFT: a page up
	public void previous() {
		if (!busy && state == 0) {
			selected = Math.max(0, selected - rows());
		}
	}

	// RIGHT: a page down
	public void next() {
		if (!busy && state == 0) {
			selected = Math.max(0, Math.min(entries.size() - 1, selected + rows()));
		}
	}

	private int rows() {
		return Math.max(1, (MainCanvas.screenHeight - top - 4) / (MainCanvas.smallFont.getHeight() + 4));
	}

	public void draw(Graphics g) {
		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		String title = state != 0 ? "Send Photo" : folder == null ? "Storage" : folder.substring("file:///".length());
		Painter.drawTitle(g, title, top, false);
		int fontHeight = g.getFont().getHeight();
		if (state != 0 && imageData != null) {
			String name = (String) entries.elementAt(selected);
			int y = height - fontHeight - 2;
			if (preview != null) {
				int w = preview.getWidth(), h = preview.getHeight();
				int boxW = width - 8, boxH = y - top - 8;
				if (w > boxW || h > boxH) {
					int sw = boxW, sh = h * boxW / w;
					if (sh > boxH) {
						sh = boxH;
						sw = w * boxH / h;
					}
					preview = Painter.scaleImage(preview, Math.max(1, sw), Math.max(1, sh));
				}
				g.drawImage(preview, width / 2, top + 4 + boxH / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawString("No preview", width / 2, (top + y - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0, 0, 0);
			g.drawString(MainCanvas.truncate(name + " (" + (imageData.length + 1023) / 1024 + " KB)", width - 4, g), width / 2, y,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (busy || state != 0) {
			g.drawString(statusText, width / 2, (height - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		int rowHeight = fontHeight + 4;
		int rows = rows();
		if (selected < first) {
			first = selected;
		} else if (selected >= first + rows) {
			first = selected - rows + 1;
		}
		int y = top + 2;
		for (int i = first; i < entries.size() && i < first + rows; i++, y += rowHeight) {
			String name = (String) entries.elementAt(i);
			boolean dir = name.endsWith("/") || name.equals("..");
			if (i == selected) {
				g.setColor(0xd5e3fa);
				g.fillRect(1, y, width - 2, rowHeight);
				Painter.drawSelectedFrame(g, 1, width - 2, y, y + rowHeight - 1);
			}
			int mid = y + rowHeight / 2;
			g.setColor(dir ? 0xe8b830 : 0x5577aa);
			g.fillRect(5, mid - 4, 10, 8);
			if (dir) {
				g.fillRect(5, mid - 6, 5, 2);
			} else {
				g.setColor(255, 255, 255);
				g.fillRect(7, mid - 2, 6, 4);
			}
			g.setColor(0, 0, 0);
			String label = name.equals("..") ? "Up one level" : dir ? name.substring(0, name.length() - 1) : name;
			g.drawString(MainCanvas.truncate(label, width - 24, g), 20, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (message != null) {
			g.setColor(100, 100, 100);
			g.drawString(message, width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bz");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
