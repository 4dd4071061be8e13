package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

// Photo picker (screen 47): browses the phone's file system through JSR-75 FileConnection, lists
// folders and picture files, and loads the chosen file's bytes for sending or uploading.
public class PhotoStorage extends Thread {

	static {
		MultiME.classLoaded("bz");
	}

	public int mode; // 0 (photos), the only mode MainCanvas sets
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
	private int top;

	public PhotoStorage(MainCanvas canvas) {
		owner = canvas;
		top = canvas.fontHeight + 6;
	}

	// Lists the current folder, or loads the chosen file, in the background. A folder that can't be listed
	// shows what was read of it ("Up one level" at least).
	public void run() {
		try {
			if (fileUrl != null) {
				byte[] data = readFile(fileUrl);
				if (state != 0) {
					imageData = data;
				}
			} else {
				listFolder();
			}
		} catch (Throwable e) {
			if (fileUrl != null) {
				statusText = "Unable to read the file";
			}
		}
		fileUrl = null;
		busy = false;
		owner.repaint();
	}

	private void listFolder() throws Exception {
		entries = new Vector();
		selected = 0;
		first = 0;
		if (folder != null) {
			entries.addElement("..");
		}
		Enumeration e;
		FileConnection dir = null;
		if (folder == null) {
			e = FileSystemRegistry.listRoots();
		} else {
			dir = (FileConnection) Connector.open(folder, Connector.READ);
			try {
				e = dir.list();
			} catch (Exception ex) {
				dir.close();
				throw ex;
			}
		}
		try {
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				if (folder == null || name.endsWith("/") || isPicture(name)) {
					entries.addElement(name);
				}
			}
		} finally {
			if (dir != null) {
				dir.close();
			}
		}
	}

	private static boolean isPicture(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif");
	}

	private static byte[] readFile(String url) throws Exception {
		FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
		try {
			byte[] data = new byte[(int) file.fileSize()];
			DataInputStream in = file.openDataInputStream();
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			return data;
		} finally {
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
		if (busy || state != 0) {
			// a loaded photo shows its file name
			String text = imageData != null ? (String) entries.elementAt(selected) : statusText;
			g.setColor(0, 0, 0);
			g.drawString(MainCanvas.truncate(text, width - 4, g), width / 2, (height - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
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
			if (i == selected) {
				g.setColor(0xd5e3fa);
				g.fillRect(1, y, width - 2, rowHeight);
				Painter.drawFocus(g, 1, width - 2, y, y + rowHeight - 1);
			}
			g.setColor(0, 0, 0);
			g.drawString(MainCanvas.truncate(name.equals("..") ? "Up one level" : name, width - 8, g), 4, y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bz");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
