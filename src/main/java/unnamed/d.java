/*
 * Runs one camera capture as a thread. The constructor opens a capture player, adds its viewfinder
 * to the parent's camera form and starts it. run then takes a snapshot, scales it for the screen,
 * closes the player and switches the display back to the parent. paint shows a processing message
 * until state becomes 2, then the scaled photo. run can usefully be called only once, because it
 * always releases the player.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

public class d extends Thread
{
    private IconData parent;
    
    private VideoControl videoControl;
    private Player player;
    /**
     * Set by run from getSnapshot and left null if the capture fails.
     */
    public byte[] snapshot = null;
    private int scaledWidth;
    private int scaledHeight = -1;
    /**
     * Y passed to Borders.drawTitle; fixed at the parent's header height plus 6.
     */
    private int buttonY;
    
    // 1 : processing photo
    // 2 : showing photo
    public int state = 1;
    
    private Image photoImage = null;
    
    /**
     * Suffix appended to "encoding=jpeg" for getSnapshot. Null makes run call getSnapshot(null),
     * which gives the device's default format.
     */
    private String sizeParams;
    
    static
    {
        MultiME.classLoaded("d");
    }
    
    public d(IconData parent) throws Exception
    {
        this.parent = parent;
        buttonY = (this.parent.headerHeight + 6);
        
        // snapshot size chosen in the settings
        switch (IconData.readSetting(8))
        {
            case 0:
                // Case 0 with smallCameraMode not 0 leaves sizeParams null. A setting outside 0 to
                // 8 also leaves it null.
                if (IconData.smallCameraMode == 0) sizeParams = "&width=160&height=120"; else sizeParams = null;
                break;
            case 1:
                sizeParams = "&width=120&height=160";
                break;
            case 2: // qvga
                sizeParams = "&width=240&height=320";
                break;
            case 3:
                sizeParams = "&width=288&height=352";
                break;
            case 4: // vga
                sizeParams = "&width=480&height=640";
                break;
            case 5:
                sizeParams = "&width=160&height=120";
                break;
            case 6:
                sizeParams = "&width=320&height=240";
                break;
            case 7: // cif
                sizeParams = "&width=352&height=288";
                break;
            case 8:
                sizeParams = "&width=640&height=480";
        }
        
        try
        {
            // these models capture through the image locator
            if (IconData.deviceModel.indexOf("Nokia5300") != -1 || IconData.deviceModel.indexOf("Nokia6233") != -1 || IconData.deviceModel.indexOf("Nokia6085") != -1)
            {
                player = Manager.createPlayer("capture://image");
            } else {
                player = Manager.createPlayer("capture://video");
            }
            // The player must be realized before getControl can return its VideoControl.
            player.realize();
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
            // USE_GUI_PRIMITIVE with null returns an LCDUI Item, which goes onto the camera form
            // as the live viewfinder.
            parent.cameraForm.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
            // viewfinder
            if (IconData.smallCameraMode == 1)
            {
                videoControl.setDisplaySize(120, 160);
            }
            player.start();
        } catch (Exception e)
        {
            // Frees a partly built player before rethrowing. Only the message survives, so callers
            // always get a plain Exception.
            releasePlayer();
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Nearest-neighbour scale to three fifths of the screen along the image's longer side, keeping
     * the aspect ratio.
     */
    private Image scaleImage(Image image)
    {
        int sw = image.getWidth();
        int sh = image.getHeight();
        // portrait or landscape
        if (sw > sh)
        {
            this.scaledWidth = (IconData.screenWidth * 3 / 5);
            this.scaledHeight = (this.scaledWidth * sh / sw);
        } else {
            this.scaledHeight = (IconData.screenHeight * 3 / 5);
            this.scaledWidth = (this.scaledHeight * sw / sh);
        }
        Image scaledImage = Image.createImage(this.scaledWidth, this.scaledHeight);
        Graphics graphics2 = scaledImage.getGraphics();
        for (int py = 0; py < this.scaledHeight; py++)
        {
            for (int px = 0; px < this.scaledWidth; px++)
            {
                // Each target pixel is drawn by clipping to it and shifting the whole source, so
                // that source column px*sw/scaledWidth lands on px. Example: a 320x240 image on a
                // 240-wide screen becomes 144x108; for px 10 the source column is 10*320/144 = 22,
                // so dx is -12.
                graphics2.setClip(px, py, 1, 1);
                int dx = px - (px * sw / this.scaledWidth);
                int dy = py - (py * sh / this.scaledHeight);
                graphics2.drawImage(image, dx, dy, 20);
            }
        }
        return Image.createImage(scaledImage);
    }
    
    public void run()
    {
        // Holds the parent's pendingNotices lock for the whole capture, so other code locking it
        // waits for the photo or the error notice.
        synchronized (this.parent.pendingNotices)
        {
            try
            {
                if (sizeParams == null)
                {
                    this.snapshot = videoControl.getSnapshot(null);
                } else {
                    // Example: "&width=160&height=120" gives "encoding=jpeg&width=160&height=120".
                    this.snapshot = videoControl.getSnapshot(new StringBuffer("encoding=jpeg").append(this.sizeParams).toString());
                }
                this.photoImage = scaleImage(Image.createImage(this.snapshot, 0, this.snapshot.length));
                // Set only after both decoding and scaling succeed. After a failure, state
                // stays 1.
                state = 2;
            } catch (MediaException mexc)
            {
                this.parent.showNotice(mexc.toString(), IconData.inputMode, "Error", this.parent.getCommandState(), IconData.screenId, 21);
            } catch (RuntimeException rexc)
            {
                this.parent.showNotice(rexc.toString(), IconData.inputMode, "Error", this.parent.getCommandState(), IconData.screenId, 21);
            } catch (OutOfMemoryError oom)
            {
                this.photoImage = null;
                this.parent.showNotice(oom.toString(), IconData.inputMode, "Error", this.parent.getCommandState(), IconData.screenId, 21);
            } finally
            {
                // Runs on success or failure, so the camera is closed and the parent screen is
                // restored either way.
                releasePlayer();
                parent.display.setCurrent(this.parent);
            }
            this.parent.repaint();
        }
    }
    
    /**
     * A null player is skipped, so a repeated call does nothing. If close throws, the exception is
     * swallowed and the fields keep their values.
     */
    public void releasePlayer()
    {
        try
        {
            if (this.player != null)
            {
                this.player.close();
            }
            this.player = null;
            this.videoControl = null;
        } catch (Exception ignored)
        {}
    }
    
    public void paint(Graphics graphics)
    {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, IconData.screenWidth, IconData.screenHeight);
        
        Borders.drawTitle(graphics, "Send Photo", buttonY, false);
        if (state == 1)
        {
            // photo processing
            graphics.setColor(0, 0, 0);
            // Horizontally centred; the top sits half a line plus 2 pixels above mid-screen.
            graphics.drawString("Processing...", IconData.screenWidth / 2, (IconData.screenHeight / 2) - ((graphics.getFont().getHeight() + 4) / 2), Graphics.TOP | Graphics.HCENTER);
        } else if (state == 2)
        {
            graphics.drawImage(this.photoImage, (IconData.screenWidth / 2), (IconData.screenHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
        }
    }
    
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("d");
    }
    
    public static void staticSuperCleaningRoutine()
    {}
}
