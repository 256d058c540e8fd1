import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.net.MalformedURLException;
import java.net.URL;

public class BeHerePanPreviewer extends Applet
    implements Runnable {
    public Thread thread;

    public Image panImage;
    public boolean panLoaded;
    /**
     * -1 means the width is not yet known.
     */
    public int imageWidth = -1;

    public Image overlay;
    public Rectangle overlayBounds;

    public boolean hovered;

    public boolean autoSpin = true;  // initial autospin behavior

    public boolean repaintNeeded = true;

    public byte[] speedTable;
    public int viewWidth;
    public int viewHeight;
    public int spinSpeed = 1;  // initial autospin speed
    public int offset = 0;


    public void init() {
        // get a reference to our image and make sure it loads OK
        panImage = getImage(getDocumentBase(), 
            getParameter("panImage"));
        prepareImage(panImage, null);

        // get any overridden spin and initial view settings
        String spin = getParameter("autoSpin");
        if (spin != null) {
            try {
                // A non-numeric value keeps the default speed of 1, and a negative one spins the
                // other way.
                spinSpeed = Integer.parseInt(spin);
            } catch (NumberFormatException e) {
            }
            if (spinSpeed == 0)
                autoSpin = false;
        }
        String view = getParameter("initialView");
        if (view != null) {
            try {
                offset = Integer.parseInt(view);
            } catch (NumberFormatException e) {
            }
        }

        // create a speed table
        viewWidth = size().width-2;
        viewHeight = size().height-2;
        // One extra entry so index viewWidth is valid, matching the inclusive check in mouseMove.
        speedTable = new byte[viewWidth+1];
        // Speed zones mirror around the center m. For viewWidth 320 (a=10, b=20, c=40, m=160):
        // x<20 gives -4, <120 gives -2, <150 gives -1, <170 gives 0, <200 gives 1, <300 gives 2,
        // and the rest give 4.
        int a = viewWidth/32;
        int b = viewWidth/16;
        int c = viewWidth/8;
        int m = viewWidth/2;
        for (int i=0; i<=viewWidth; i++) {
            if (i < b)                      speedTable[i] = -4; 
            else if (i < m - c)             speedTable[i] = -2;
            else if (i < m - a)             speedTable[i] = -1;
            else if (i < m + a)             speedTable[i] = 0;
            else if (i < m + c)             speedTable[i] = 1;
            else if (i < viewWidth - b)     speedTable[i] = 2;
            else                            speedTable[i] = 4;
        }


        // logo image (9x11)
        byte pixels[] = {
            0,0,2,2,2,2,2,0,0,
            1,1,0,0,0,0,0,1,1,
            1,1,1,1,1,1,1,1,1,
            1,1,0,0,0,0,0,1,1,
            0,0,0,0,0,0,0,0,0,
            2,0,0,0,0,0,0,0,2,
            2,2,0,0,0,0,0,2,2,
            2,2,2,0,0,0,2,2,2,
            2,2,2,2,0,2,2,2,2,
            0,0,0,0,0,0,0,0,0,
            0,0,0,0,1,0,0,0,0,
        };

        // logo color model
        byte reds[] =   { -1, -50,  0 };
        byte greens[] = { -1,  57, 82, };
        byte blues[] =  { -1, 57, 107, };
        IndexColorModel model = new IndexColorModel(2, 3, reds, greens, blues);

        // create our image
        overlay = createImage(new MemoryImageSource(9,11,model,pixels,0,9));

        // the clickable rectangle where our logo image is rendered
        overlayBounds = new Rectangle(viewWidth - 9-1, viewHeight - 11-1, viewWidth-1, viewHeight-1);

        // pretend the user isn't hovering the pan area
        hovered = false;
    }


    // -----------------------------------------------
    // APPLET RUNNING, DRAWING, AND RESPONSIVENESS
    // -----------------------------------------------


    // start the applet
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    // ask the thread to quit
    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }


    // remember that the mouse has entered the applet
    public boolean mouseEnter(Event e, int x, int y) {
        hovered = true;
        return true;
    }

    // stop spinning image
    public boolean mouseExit(Event e, int x, int y) {
        spinSpeed = 0;
        return true;
    }
    
    // control image rotation and display url
    public boolean mouseMove(Event e, int x, int y) {
        // while the mouse moves over our viewport, set the speed
        if (x >= 0 && x <= viewWidth)
            spinSpeed = speedTable[x];
        else
            spinSpeed = 0;

        // show the product URL over the logo image, the copyright elsewhere
        if (overlayBounds.inside(x,y))
            showStatus("Visit www.panviewer.example for product information.");
        else
            showStatus("Applet Copyright\u00a9 1997-8 Sample Vista Company v4.2");
        return true;
    }

    // display a clicked region's url in a target frame window
    public boolean mouseDown(Event e, int x, int y) {
        String urlStr = getParameter("ActivateURL");
        if (urlStr == null)
            return true;

        String target = getParameter("ActivateTarget");
        // With no target given, the link opens in the top-level frame.
        if (target == null)
            target = "_top";

        try {
            URL url = new URL(getDocumentBase(), urlStr);
            getAppletContext().showDocument(url, target);
        } catch (MalformedURLException e2) {
        }
        return true;
    }


    // the applet's thread
    public void run() {
        // make sure we have valid dimensions now that we have the image
        if (imageWidth == -1) {
            // getWidth returns -1 until the image header is known, so poll every 10 ms.
            do {
                imageWidth = panImage.getWidth(null);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) { return; }
            } while (imageWidth == -1);

            // scale view speed with image size
            double scale = imageWidth / 208.0;
            // Table speeds are tuned for a 208-pixel-wide image and scale in proportion. An
            // 832-pixel image gives scale 4, turning -4 into -16. With a width of 104 or less,
            // entries of 1 round to 0.
            for (int i=0; i<=viewWidth; i++)
                speedTable[i] = (byte)Math.rint(speedTable[i]*scale);
        }            

        // main loop: update and repaint when necessary
        long last = System.currentTimeMillis();
        // The loop ends once stop() clears the thread field.
        while (Thread.currentThread() == thread) {
            // update the image's position, or wait for the image to load, or both
            if (spinSpeed != 0) {
                // auto-spin off once hovering has occurred;
                // this is used to stop spinning if the
                // user might intend to interact with the applet
                if (autoSpin && hovered) {
                    spinSpeed = 0;
                    autoSpin = false;
                } else {
                    // update position of sliding window
                    offset += spinSpeed;
                    // Keeps offset within 0..imageWidth for the wrap test in draw.
                    if (offset >= imageWidth)
                        offset = 0;
                    else if (offset < 0)
                        offset = imageWidth;
                    repaintNeeded = true;
                }
            } else if (panLoaded == false) {
                // check for image load completion
                panLoaded = (checkImage(panImage, null) & ImageObserver.ALLBITS) != 0;
                repaintNeeded = true;
            }

            // redraw if necessary
            if (repaintNeeded) {
                // Draws straight from this thread instead of waiting for the AWT repaint cycle.
                Graphics g = getGraphics();
                draw(g);  // no need to repaint()
                g.dispose();
                repaintNeeded = false;
            }

            // idle the thread for 33ms (30fps)
            try {
                // Frames are scheduled on a fixed 33 ms grid. If a frame runs late, the schedule
                // restarts from now instead of bursting to catch up.
                last += 33;  // 33 ms = 30fps
                long delay = last - System.currentTimeMillis();
                if (delay <= 0)
                    last = System.currentTimeMillis();
                else
                    Thread.sleep(delay);
            } catch (InterruptedException e) { }
        }
    }

    // draw the next frame
    public void draw(Graphics g) {
        // draw the border
        g.drawRect(0, 0, viewWidth+1, viewHeight+1);
        // don't draw outside our border
        g.clipRect(1,1,viewWidth, viewHeight);

        // draw the pan image at x offset and possibly a second copy at
        // another offset to make it appear "off the screen end" and wrap
        int imageWidth = panImage.getWidth(null);

        // Once offset passes imageWidth - viewWidth the view runs off the image's right end, so a
        // second copy fills the gap. With imageWidth 800, viewWidth 300 and offset 600, the first
        // copy ends at x 200, where the second begins.
        if (offset > imageWidth - viewWidth) {
            g.drawImage(panImage, -offset, 1, null);
            g.drawImage(panImage, imageWidth - offset, 1, null);
        } else {
            g.drawImage(panImage, -offset, 1, null);
        }

        // draw the logo in the lower-right corner
        g.drawImage(overlay, overlayBounds.x, overlayBounds.y, null);
    }


    /**
     * Skips the default background clear, which would flicker under the image.
     */
    public void update(Graphics g) {
        draw(g);
    }

    public void paint(Graphics g) {
        draw(g);
    }
}
