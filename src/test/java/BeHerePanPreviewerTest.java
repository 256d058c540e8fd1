/*
 * Runs the panorama applet under JUnit with no browser: the inner Host class acts as the page,
 * serving parameters from a map and a document base in a temporary folder, and records status text
 * and shown documents in the test's fields. Each test calls init to build a fresh applet on a
 * gradient panorama. It then either draws into an off-screen image, calls the mouse handlers
 * directly, or shows the applet in a Frame, starts its thread and polls its fields with waitFor.
 * tearDown stops that thread and joins it so no thread outlives its test.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeHerePanPreviewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Host reads this map on every getParameter call, so a test can change a value between mouse
     * calls, not only before init.
     */
    Map<String, String> params = new HashMap<>();
    /**
     * Null until the first init of a test; once set it also marks the panorama file as written, so
     * later init calls reuse it.
     */
    URL base;
    /**
     * This and the next two fields stay null until the applet calls showStatus or the two-argument
     * showDocument.
     */
    String status;
    URL shownUrl;
    String shownTarget;
    BeHerePanPreviewer applet;
    Frame frame;

    // the host's side: hands the applet its parameters and document base, records what it shows
    class Host implements AppletStub, AppletContext {
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return base; }
        public URL getCodeBase() { return base; }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }
        public AudioClip getAudioClip(URL url) { return null; }
        /**
         * The image loads asynchronously, which is why the drawing test waits on a MediaTracker.
         */
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return null; }
        public void showDocument(URL url) { }
        public void showDocument(URL url, String target) { shownUrl = url; shownTarget = target; }
        public void showStatus(String text) { status = text; }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return null; }
    }

    // inits a new applet on a panorama, written once a test, whose pixels in column x have the colour x
    void init(int imageWidth) throws Exception {
        // Only the first call in a test writes the file, so imageWidth in later calls of the same
        // test has no effect.
        if (base == null) {
            BufferedImage pan = new BufferedImage(imageWidth, 120, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < imageWidth; x++)
                for (int y = 0; y < 120; y++)
                    pan.setRGB(x, y, x);
            ImageIO.write(pan, "png", new File(folder.getRoot(), "pan.png"));
            base = folder.getRoot().toURI().toURL();
        }
        // putIfAbsent lets a test supply another image, such as missing.png, before calling init.
        params.putIfAbsent("panImage", "pan.png");
        applet = new BeHerePanPreviewer();
        applet.setStub(new Host());
        applet.setSize(322, 122);  // viewWidth 320
        applet.init();
    }

    // puts the applet in a shown Frame, so that getGraphics() works, and starts it
    void showAndStart() {
        frame = new Frame();
        frame.add(applet);
        frame.setSize(340, 160);
        frame.setVisible(true);
        applet.start();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void tearDown() throws InterruptedException {
        // Read before stop, because stop clears the field, as startStartsOneThreadAndStopEndsIt
        // asserts.
        Thread thread = applet.thread;
        applet.stop();
        if (thread != null)
            thread.join(5000);
        if (frame != null)
            frame.dispose();
    }

    static int rgb(BufferedImage view, int x, int y) {
        // The mask drops the alpha byte so results compare with plain 0xRRGGBB values.
        return view.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void drawsPanoramaInsideBorderWithLogo() throws Exception {
        init(416);
        // Drawing before both images finish loading would leave their pixels undrawn.
        MediaTracker tracker = new MediaTracker(applet);
        tracker.addImage(applet.panImage, 0);
        tracker.addImage(applet.overlay, 0);
        tracker.waitForAll();
        BufferedImage view = new BufferedImage(322, 122, BufferedImage.TYPE_INT_RGB);
        Graphics g = view.getGraphics();
        g.setColor(Color.RED);
        // With offset 40, view x 100 shows panorama column 100 + 40 = 140.
        applet.offset = 40;
        applet.draw(g);
        assertEquals(0xFF0000, rgb(view, 100, 0));
        assertEquals(0xFF0000, rgb(view, 321, 60));  // the image is clipped to the border
        assertEquals(140, rgb(view, 100, 1));        // panorama at x = -offset, y = 1
        assertEquals(140, rgb(view, 100, 120));
        assertEquals(0x00526B, rgb(view, applet.overlayBounds.x + 2, applet.overlayBounds.y));
        assertEquals(0xCE3939, rgb(view, applet.overlayBounds.x, applet.overlayBounds.y + 1));

        applet.offset = 300;  // past 416 - 320: the second copy starts at x 116
        // View x 100 shows column 400, and x 120 would be column 420, past the width, so the
        // second copy gives 420 - 416 = 4.
        applet.draw(g);
        assertEquals(400, rgb(view, 100, 50));
        assertEquals(4, rgb(view, 120, 50));
    }

    @Test
    public void autoSpinSpinsAndWraps() throws Exception {
        // "fast" maps to spinSpeed 1, and "0" turns auto spin off.
        params.put("autoSpin", "fast");
        init(832);
        assertEquals(1, applet.spinSpeed);
        assertTrue(applet.autoSpin);
        params.put("autoSpin", "0");
        init(832);
        assertFalse(applet.autoSpin);
        params.put("autoSpin", "-3");
        params.put("initialView", "50");
        init(832);
        assertEquals(-3, applet.spinSpeed);
        assertEquals(50, applet.offset);

        // From 800, one step of 100 passes 832, and the offset restarts at 0, so later offsets
        // stay multiples of 100.
        params.put("autoSpin", "100");
        params.put("initialView", "800");
        init(832);
        showAndStart();
        waitFor(() -> applet.offset < 800);
        assertEquals(0, applet.offset % 100);  // 900 wrapped to 0
        // Width 832 is 4 times 208, so these entries -16 and 16 are the mouse speeds -4 and 4
        // scaled by 4.
        assertEquals(-16, applet.speedTable[0]);  // scaled by 832 / 208
        assertEquals(16, applet.speedTable[320]);
        applet.spinSpeed = -100;
        // Going below 0 restarts the offset at 832, and steps of -100 then keep it at 32 modulo
        // 100.
        waitFor(() -> applet.offset % 100 == 32);  // -100 wrapped to 832
    }

    @Test
    public void mousePansBySpeedZones() throws Exception {
        init(208);
        showAndStart();
        applet.mouseEnter(null, 100, 50);
        // Entering the applet ends auto spin.
        waitFor(() -> !applet.autoSpin);
        assertEquals(0, applet.spinSpeed);

        // Each speed zone is tested at both ends; positions outside 0 to 320 give speed 0, and 150
        // to 169 is the still zone in the middle.
        int[] xs = {-1, 321, 0, 19, 20, 119, 120, 149, 150, 169, 170, 199, 200, 299, 300, 320};
        int[] speeds = {0, 0, -4, -4, -2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 4, 4};
        for (int i = 0; i < xs.length; i++) {
            applet.mouseMove(null, xs[i], 50);
            assertEquals("x " + xs[i], speeds[i], applet.spinSpeed);
        }
        applet.mouseExit(null, 400, 50);
        assertEquals(0, applet.spinSpeed);
    }

    @Test
    public void statusShowsUrlOverLogoAndCopyrightElsewhere() throws Exception {
        init(208);
        applet.mouseMove(null, applet.overlayBounds.x + 4, applet.overlayBounds.y + 5);
        assertEquals("Visit www.panviewer.example for product information.", status);
        applet.mouseMove(null, 100, 50);
        assertEquals("Applet Copyright\u00a9 1997-8 Sample Vista Company v4.2", status);
    }

    @Test
    public void clickShowsActivateUrlInTarget() throws Exception {
        init(208);
        // Without an ActivateURL parameter a click shows nothing.
        applet.mouseDown(null, 100, 50);
        assertNull(shownUrl);

        params.put("ActivateURL", "info/page.html");
        applet.mouseDown(null, 100, 50);
        // The URL is resolved against the document base, and the target defaults to "_top".
        assertEquals(new URL(base, "info/page.html"), shownUrl);
        assertEquals("_top", shownTarget);
        params.put("ActivateTarget", "view");
        applet.mouseDown(null, 100, 50);
        assertEquals("view", shownTarget);
    }

    @Test
    public void startStartsOneThreadAndStopEndsIt() throws Exception {
        init(208);
        showAndStart();
        Thread thread = applet.thread;
        // A second start must keep the running thread and not create another.
        applet.start();
        assertSame(thread, applet.thread);
        waitFor(() -> applet.offset > 0);
        synchronized (applet.panImage) {  // holds the next frame in draw, at panImage.getWidth
            // stop is called while the thread waits on the panImage monitor, so the checks below
            // show it ends only after finishing that frame.
            waitFor(() -> thread.getState() == Thread.State.BLOCKED);
            applet.stop();
        }
        assertNull(applet.thread);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(applet.repaintNeeded);  // the frame in progress was finished

        params.put("panImage", "missing.png");  // never loads: the thread polls its width
        init(208);
        applet.start();
        Thread polling = applet.thread;
        // The sleep lets the thread start polling the image width, so stop is tested on a thread
        // that never drew.
        Thread.sleep(50);
        applet.stop();
        polling.join(5000);
        assertFalse(polling.isAlive());
    }
}
