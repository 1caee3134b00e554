/*
 * JUnit tests for the TickLeft applet, each hosting it in a 300 by 40 page built from PAGE with a
 * few params changed, then reading its private fields (tokens, scrollX, linkRects, loaded,
 * countdown) by reflection. Pixel checks first freeze the ticker with still() and paint it into an
 * image; Probe instead captures what the applet draws on its own while images load. Each test's
 * Hosting has its own folder, and the @After method closes the viewer so the next test starts
 * clean.
 */
import static java.awt.event.MouseEvent.MOUSE_EXITED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

public class TickLeftTest {
    /**
     * HIGH matches the page's highcolor param, and BORDER matches the colour in the border params
     * of the background test.
     */
    private static final Color HIGH = new Color(255, 0, 0), BORDER = new Color(0, 0, 200);
    /**
     * Baseline page: no loading messages, black text on white, no background image, no border, and
     * refresh 0, which never rereads (see the refresh test); tests replace single entries through
     * changes.
     */
    private static final Map<String, String> PAGE = Hosting.params("regcode", "", "file", "ticker.txt", "loading", "0",
            "fontface", "Dialog", "fontstyle", "0", "fontsize", "12", "bgcolor", "255 255 255", "fgcolor", "0 0 0",
            "highcolor", "255 0 0", "bgimage", "NONE", "delay", "10", "step", "1", "border", "0|0 0 0|OUT", "refresh", "0");
    /**
     * A link URL may hold underscores and only the last field is the target: the first link is url
     * a_b.html with target blank, the second is c.html with target frame1.
     */
    private static final String LINKS = "before <link_a_b.html_blank>first link</link> between <link_c.html_frame1>second</link>";

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh Hosting and folder.
     */
    private final Hosting hosting = new Hosting();

    /** TickLeft whose screen is an image, keeping a copy of what it showed each time it asked for an image. */
    public static class Probe extends TickLeft {
        /**
         * Same size as the hosted applet, so drawing coordinates match.
         */
        final Hosting.Screen screen = new Hosting.Screen(300, 40);

        /**
         * What the applet draws through getGraphics() outside paint, such as loading messages,
         * lands in the screen image.
         */
        public Graphics getGraphics() {
            return screen.graphics();
        }

        /**
         * The snapshot comes before the image is fetched, so it records what was on screen when
         * this image was asked for.
         */
        public Image getImage(URL base, String name) {
            screen.snapshot();
            return super.getImage(base, name);
        }
    }

    /**
     * A null text leaves ticker.txt as it is, or absent when the test points file elsewhere.
     */
    private Applet start(String text, String... changes) throws Exception {
        if (text != null)
            hosting.write("ticker.txt", text);
        return hosting.host("TickLeft", 300, 40, PAGE, changes);
    }

    private static int scrollX(Applet applet) throws Exception {
        return (Integer) Hosting.get(applet, "scrollX");
    }

    private static String[] tokens(Applet applet) throws Exception {
        return (String[]) Hosting.get(applet, "tokens");
    }

    /** Stops the ticker with its start at the left edge and paints it. */
    private static BufferedImage still(Applet applet) throws Exception {
        // Waiting for loaded first keeps image loading from drawing over the frozen state.
        Hosting.waitUntil("the images are loaded", 2000, () -> (Boolean) Hosting.get(applet, "loaded"));
        Hosting.freeze(applet, "countdown");
        // scrollX 0 puts the start of the text at the left edge.
        Hosting.set(applet, "scrollX", 0);
        return Hosting.paint(applet);
    }

    /** The rows from the first to the last that hold the colour. */
    private static int[] rows(BufferedImage image, Color color) {
        // These starting values mean a colour found in no row gives {height, -1}.
        int top = image.getHeight(), bottom = -1;
        for (int y = 0; y < image.getHeight(); y++)
            if (Hosting.count(image, color, 0, y, image.getWidth(), y + 1) > 0) {
                top = Math.min(top, y);
                bottom = y;
            }
        return new int[] {top, bottom};
    }

    @After
    public void close() throws Exception {
        hosting.close();
    }

    @Test
    public void linesJoinIntoOneCentredLineThatTicksLeftAndStartsAgain() throws Exception {
        // With step 4 the text moves 4 pixels a frame, starting from the right edge at x = 300.
        Applet applet = start("one two\nthree", "step", "4");
        assertEquals(Arrays.asList("one", "two", "three"), Arrays.asList(tokens(applet)));
        int previous = scrollX(applet);
        for (long end = System.currentTimeMillis() + 3000; ; Thread.sleep(2)) {
            assertTrue("the text starts again from the right", System.currentTimeMillis() < end);
            int now = scrollX(applet);
            // Each frame subtracts 4 from 300, so 300 - now stays a multiple of 4, e.g. 300, 296,
            // 292.
            assertEquals(0, (300 - now) % 4);
            // A rise in scrollX is the wrap: the text had left past the left edge and starts again
            // near the right.
            if (now > previous) {
                assertTrue(previous < 0 && now > 280);
                break;
            }
            previous = now;
        }
        int[] rows = rows(still(applet), Color.BLACK);
        // Vertical centring puts the top and bottom ink rows symmetric about 20, e.g. rows 14 and
        // 26 sum to 40, within 6.
        assertTrue(Math.abs(rows[0] + rows[1] - 40) <= 6);
        // Words split on spaces only, and a "<" that opens no known tag stays plain text, as "<"
        // or inside "x<5".
        assertEquals(Arrays.asList("5", "<", "7", "x", "<5"), Arrays.asList(tokens(start("5 < 7 x<5"))));
    }

    @Test
    public void markupColoursSpacesFontsEffectsAndCentresImages() throws Exception {
        hosting.image("pic.png", 10, 10, new Color(200, 0, 200));
        Applet applet = start("<color_0_0_255>A</color><hspace_50><color_0_160_0>B</color>\n"
                + "<effect_shadow_0_200_200>shade</effect> <effect_outline_255_128_0>line</effect>\n"
                + "<image_pic.png> Caf<u_233> <font_Serif_BOLD_20>big</font>");
        // <u_233> inserts character 233, é, joined into the word around it.
        assertTrue(Arrays.asList(tokens(applet)).contains("Caf\u00e9"));
        // Font markup becomes a "^3" token, with BOLD turned into style 1.
        assertTrue(Arrays.asList(tokens(applet)).contains("^3_Serif_1_20"));
        BufferedImage image = still(applet);
        // blueRight is the last column of the blue A, greenLeft the first of the green B;
        // hspace_50 must put 50 to 60 pixels between them.
        int blueRight = 0, greenLeft = 300;
        for (int x = 0; x < 300; x++) {
            if (Hosting.count(image, Color.BLUE, x, 0, x + 1, 40) > 0)
                blueRight = x;
            if (Hosting.count(image, new Color(0, 160, 0), x, 0, x + 1, 40) > 0)
                greenLeft = Math.min(greenLeft, x);
        }
        assertTrue(greenLeft - blueRight > 50 && greenLeft - blueRight < 60);
        assertTrue(Hosting.count(image, new Color(0, 200, 200)) > 0);
        assertTrue(Hosting.count(image, new Color(255, 128, 0)) > 0);
        // The 10 by 10 image drawn whole gives exactly 100 pixels.
        assertEquals(100, Hosting.count(image, new Color(200, 0, 200)));
        // Centred in the height of 40: (40 - 10) / 2 = 15.
        assertEquals(15, rows(image, new Color(200, 0, 200))[0]);
    }

    @Test
    public void backgroundImageIsTiledAndBorderDrawnRaisedOrSunken() throws Exception {
        hosting.image("bg.png", 30, 30, new Color(250, 250, 200));
        BufferedImage image = still(start("word", "bgimage", "bg.png", "border", "2|0 0 200|OUT"));
        // The bottom right is away from the text, so the tile colour shows there.
        assertEquals(new Color(250, 250, 200).getRGB(), image.getRGB(290, 35));
        // A raised border of width 2 paints columns 0 and 1 brighter and the right edge darker.
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(0, 20));
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(1, 20));
        assertEquals(BORDER.darker().getRGB(), image.getRGB(299, 20));

        // Keeps ticker.txt as "word"; the sunken border swaps the shades.
        image = still(start(null, "border", "1|0 0 200|IN"));
        assertEquals(BORDER.darker().getRGB(), image.getRGB(0, 20));
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(299, 20));

        Applet failed = start("a <image_gone.png> b", "bgimage", "gone.png");
        // Images that fail to load must not stop the ticker from scrolling.
        Hosting.waitUntil("the ticker moves past images that fail to load", 2000, () -> scrollX(failed) < 290);
    }

    @Test
    public void loadingShowsTheBackgroundAndEachImageNameUnlessSilent() throws Exception {
        hosting.image("bg.png", 5, 5, Color.GRAY);
        hosting.image("pic.png", 5, 5, Color.RED);
        hosting.write("ticker.txt", "<image_pic.png>");
        // Probe is named by its binary name for the page's CODE attribute; loading 1 turns the
        // messages on.
        Probe probe = (Probe) hosting.host("TickLeftTest$Probe", 300, 40, PAGE, "loading", "1", "bgimage", "bg.png");
        // The background is asked for first, then pic.png.
        Hosting.waitUntil("both images are asked for", 2000, () -> probe.screen.shown.size() == 2);
        probe.screen.assertShows(0, "Loading background \"bg.png\"...");
        probe.screen.assertShows(1, "Loading \"pic.png\"...");

        Probe silent = (Probe) hosting.host("TickLeftTest$Probe", 300, 40, PAGE, "loading", "0", "bgimage", "bg.png");
        Hosting.waitUntil("both images are asked for", 2000, () -> silent.screen.shown.size() == 2);
        // Silent loading leaves the screen image without any white before pic.png is asked for.
        assertEquals(0, Hosting.count(silent.screen.shown.get(1), Color.WHITE));
    }

    @Test
    public void pauseHoldsTheTickerWhenItsMarkerReachesTheLeftEdge() throws Exception {
        // The 700 ms pause is longer than the 500 ms that Hosting.held needs to report a value.
        Applet applet = start("first <pause_700> second", "step", "3");
        List<Integer> held = Hosting.held(3000, () -> scrollX(applet));
        assertTrue(held.size() >= 1);
        // When the pause marker reaches the left edge, "first " has just scrolled off, so scrollX
        // is negative but above -60.
        for (int x : held)
            assertTrue(x < 0 && x > -60);
    }

    @Test
    public void hoverStopsTheTickerHighlightsTheLinkAndShowsItsUrl() throws Exception {
        Applet applet = start(LINKS);
        BufferedImage image = still(applet);
        // Before any hover nothing is highlighted, and the bottom right area is clear.
        assertEquals(0, Hosting.count(image, HIGH));
        assertEquals(0, Hosting.count(image, Color.BLACK, 150, 30, 300, 40));
        // linkRects holds each link's area; entry 0 is the first link.
        Rectangle link = (Rectangle) ((Vector<?>) Hosting.get(applet, "linkRects")).get(0);
        Hosting.mouse(applet, MOUSE_MOVED, link.x + 3, link.y + 3);
        // The status shows the link's URL without its target.
        assertEquals("a_b.html", hosting.viewer.getStatus());
        image = Hosting.paint(applet);
        // widestRow also looks at the two rows below the rectangle, where the underline falls.
        assertTrue("underlined", Hosting.widestRow(image, HIGH, link) >= link.width - 2);
        assertTrue("the notice at the bottom right", Hosting.count(image, Color.BLACK, 150, 30, 300, 40) > 0);
        Hosting.mouse(applet, MOUSE_MOVED, 2, 2);
        // Leaving the link clears the status.
        assertEquals("", hosting.viewer.getStatus());

        // Restarting the thread does not move the ticker while the mouse stays inside.
        applet.start();
        int held = scrollX(applet);
        Thread.sleep(300);
        assertEquals(held, scrollX(applet));
        // Leaving the applet puts the credit back on the status line and lets the ticker move.
        Hosting.mouse(applet, MOUSE_EXITED, 2, 2);
        assertEquals("TickLeft (C) vendor.example 2006", hosting.viewer.getStatus());
        Hosting.waitUntil("the ticker moves on", 1000, () -> scrollX(applet) != held);
    }

    @Test
    public void clickOpensTheLinkInItsTargetFrame() throws Exception {
        // Target parent instead of blank, so the documents list shows both targets.
        Applet applet = start(LINKS.replace("blank", "parent"));
        still(applet);
        Vector<?> links = (Vector<?>) Hosting.get(applet, "linkRects");
        URL page = new File(hosting.folder, "page.html").toURI().toURL();
        Rectangle first = (Rectangle) links.get(0), second = (Rectangle) links.get(links.size() - 1);
        Hosting.mouse(applet, MOUSE_PRESSED, first.x + 3, first.y + 3);
        // The first click reports the connection on the status line.
        assertEquals("Connecting a_b.html...", hosting.viewer.getStatus());
        Hosting.mouse(applet, MOUSE_PRESSED, second.x + 3, second.y + 3);
        // Each URL resolves against page.html and is listed with its target.
        assertEquals(Arrays.asList(new URL(page, "a_b.html") + " _parent", new URL(page, "c.html") + " frame1"), hosting.viewer.getDocuments());
    }

    @Test
    public void refreshRereadsAfterItsTimeAfterEachPassOrNever() throws Exception {
        // The baseline refresh 0 never rereads; step 30 makes many passes in 600 ms, so passes
        // alone don't trigger a reread.
        Applet never = start("old", "step", "30");
        hosting.write("ticker.txt", "new");
        Thread.sleep(600);
        assertEquals("old", tokens(never)[0]);

        // Rereads 300 ms after the last read.
        Applet timed = start("old", "refresh", "300");
        hosting.write("ticker.txt", "new");
        Hosting.waitUntil("the text is reread", 2000, () -> tokens(timed)[0].equals("new"));

        // Refresh -1 rereads after each pass, which step 30 keeps short.
        Applet passing = start("old", "refresh", "-1", "step", "30");
        hosting.write("ticker.txt", "new");
        Hosting.waitUntil("the text is reread", 2000, () -> tokens(passing)[0].equals("new"));
    }

    @Test
    public void noticeCoversTheTickerAndAClickOpensTheVendorPage() throws Exception {
        Applet applet = start(LINKS);
        still(applet);
        hosting.clickNotice(applet, "countdown", "http://www.vendor.example/cgi-bin/unregistered.cgi?p=TickLeft");
        // Clicking the notice marks it dismissed.
        assertTrue((Boolean) Hosting.get(applet, "dismissed"));
    }

    @Test
    public void emptyOrWrongRegistrationCodeLeavesItUnregistered() throws Exception {
        assertFalse((Boolean) Hosting.get(start(LINKS), "registered"));
        // A wrong code leaves the applet unregistered but still running.
        assertFalse((Boolean) Hosting.get(start(LINKS, "regcode", "TICKLEFTTICKLEFTTICKLEFT"), "registered"));
        assertTrue(hosting.viewer.getApplet().isActive());
    }

    @Test
    public void readFailingMidwayKeepsWhatWasReadAndTheNextReadStartsAfresh() throws Exception {
        // Each run hosts a served file with refresh 1000.
        Hosting.keepsWhatWasReadBeforeAFailure(file -> start(null, "file", file, "refresh", "1000"));
    }

    @Test
    public void unreadableDataFileShowsTheErrorAndIsReadOnceThere() throws Exception {
        // later.txt doesn't exist yet, so the first read fails.
        Applet applet = start(null, "file", "later.txt", "refresh", "300");
        // tokens may be empty or null before the first read; Hosting turns the resulting
        // exceptions into null.
        hosting.readsTheFileOnceThere("later.txt", "first <link_a.html_self>link</link>", "first", () -> tokens(applet)[0]);
    }
}
