/*
 * Captures one camera photo for sending. The constructor picks snapshot dimensions from a setting,
 * opens and starts a capture player and appends its viewfinder item to the owner's camera form;
 * run, on its own thread, takes a snapshot, decodes and scales it, then releases the camera and
 * shows the owner canvas again. paint shows a progress line while status is 1 and the centred
 * photo once it is 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

public class PhotoCapture extends Thread {

    public PhotoCapture(MainCanvas maincanvas)
        throws Exception {
        snapshot = null;
        height = -1;
        status = 1;
        photo = null;
        owner = maincanvas;
        top = owner.fontHeight + 6;
        // Setting values 0 to 8 pick a size, with portrait and landscape pairs apart, e.g. 5 gives
        // 160x120 and 1 gives 120x160; any other value leaves sizeParams null, so run asks for the
        // device's default snapshot.
        switch (MainCanvas.getSetting(8)) {
            case 0:
                if (MainCanvas.cameraLargeDisplayFlag == 0) sizeParams = "&width=160&height=120";
                else sizeParams = null;
                break;
            case 5:
                sizeParams = "&width=160&height=120";
                break;
            case 1:
                sizeParams = "&width=120&height=160";
                break;
            case 6:
                sizeParams = "&width=320&height=240";
                break;
            case 2:
                sizeParams = "&width=240&height=320";
                break;
            case 7:
                sizeParams = "&width=352&height=288";
                break;
            case 3:
                sizeParams = "&width=288&height=352";
                break;
            case 8:
                sizeParams = "&width=640&height=480";
                break;
            case 4:
                sizeParams = "&width=480&height=640";
                break;
        }
        // Three matched device models use the image capture locator and all others video capture;
        // on failure the camera is released and only the message is rethrown.
        try {
            // these models are opened with the image capture locator
            if (MainCanvas.deviceModel.indexOf("Nokia5300") == -1 && MainCanvas.deviceModel.indexOf("Nokia6233") == -1 && MainCanvas.deviceModel.indexOf("Nokia6085") == -1) player = Manager.createPlayer("capture://video");
            else player = Manager.createPlayer("capture://image");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            owner.cameraForm.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
            if (MainCanvas.cameraLargeDisplayFlag == 1) videoControl.setDisplaySize(120, 160);
            player.start();
        } catch (Exception exception) {
            release();
            throw new Exception(exception.getMessage());
        }
    }

    // scales to 3/5 of the screen by drawing one clipped pixel at a time
    private Image scaleImage(Image image) {
        int i = image.getWidth();
        int j = image.getHeight();
        // Wide images are fitted to screen width and others to screen height, keeping the aspect
        // ratio, e.g. 640x480 on a 240-wide screen gives 144x108.
        if (i > j) {
            width = 3 * MainCanvas.screenWidth / 5;
            height = width * j / i;
        } else {
            height = 3 * MainCanvas.screenHeight / 5;
            width = height * i / j;
        }
        Image image1 = Image.createImage(width, height);
        Graphics g = image1.getGraphics();
        for (int k = 0; k < height; k++) {
            for (int l = 0; l < width; l++) {
                // A 1x1 clip at (l, k) with the source shifted by l - l*i/width shows source pixel
                // (l*i/width, k*j/height), a nearest-neighbour sample; with i=640 and width=144,
                // l=10 takes source x 44.
                g.setClip(l, k, 1, 1);
                g.drawImage(image, l - (l * i) / width, k - (k * j) / height, Graphics.TOP | Graphics.LEFT);
            }

        }

        // Returns an immutable copy of the drawing buffer.
        return Image.createImage(image1);
    }

    public void run() {
        // The owner's contactRequests monitor is held for the whole capture, so other code locking
        // it waits.
        synchronized (owner.contactRequests) {
            try {
                if (sizeParams == null) snapshot = videoControl.getSnapshot(null);
                else snapshot = videoControl.getSnapshot("encoding=jpeg" + sizeParams);
                photo = scaleImage(Image.createImage(snapshot, 0, snapshot.length));
                // If capture or decoding throws, status stays 1 and the error is passed to the
                // owner's message screen.
                status = 2;
            } catch (Throwable throwable) {
                owner.showMessage(throwable.toString(), MainCanvas.pendingAction, "Error", owner.getActionState(), MainCanvas.currentScreen, 21);
            } finally {
                // Runs on success or failure, so the camera is always closed and the owner canvas
                // shown before the repaint.
                release();
                owner.display.setCurrent(owner);
            }
            owner.repaint();
        }
    }

    /**
     * Clearing the fields makes a second call skip close; exceptions from close are discarded.
     */
    public void release() {
        try {
            if (player != null) player.close();
            player = null;
            videoControl = null;
        } catch (Exception exception) {
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Painter.drawTitle(g, "Send Photo", top, false);
        if (status == 1) {
            g.setColor(0, 0, 0);
            g.drawString("Processing...", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (status == 2) g.drawImage(photo, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    public static void staticClinitSuperClone() {
        multime.MultiME.classLoaded("bi");
    }
    static {
        MultiME.classLoaded("bi");
    }
    public static void staticSuperCleaningRoutine() {
    }
    private MainCanvas owner;
    private VideoControl videoControl;
    private Player player;
    public byte snapshot[];
    private int width;
    private int height;
    private int top;
    public int status;
    private Image photo;
    private String sizeParams;
}
