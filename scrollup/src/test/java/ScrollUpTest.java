/*
 * Runs the ScrollUp applet, which scrolls marked-up text from the bottom of a 200 by 100 area to
 * the top and then starts again. The text uses tags such as color, align, effect, image, font, u,
 * link, pause and break. The tests read private fields by name: the tokens, scrollOffset, the
 * margins and the link rectangles in hitRects. still stops the text at a fixed place before pixels
 * are checked, and the tests also check status text and opened documents. Probe captures the
 * screen each time the applet asks for an image, which lets the loading message be checked before
 * any image arrives.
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

public class ScrollUpTest {
    /**
     * HIGH matches highcolor in PAGE, and BORDER is the colour given in the border tests.
     */
    private static final Color HIGH = new Color(255, 0, 0), BORDER = new Color(0, 0, 200);
    /**
     * Every margin is -1, with loading 0, no images, delay 10, step 1, a border of width 0 and
     * refresh 0; start replaces single values through its changes.
     */
    private static final Map<String, String> PAGE = Hosting.params("regcode", "", "file", "text.txt", "loading", "0",
            "leftmargin", "-1", "rightmargin", "-1", "topmargin", "-1", "bottommargin", "-1", "fontface", "Dialog",
            "fontstyle", "0", "fontsize", "12", "bgcolor", "255 255 255", "fgcolor", "0 0 0", "highcolor", "255 0 0",
            "bgimage", "NONE", "frameimage", "NONE", "delay", "10", "step", "1", "border", "0|0 0 0|OUT", "refresh", "0");
    /**
     * The first link's URL holds an underscore, and the tests expect its URL to be a_b.html with
     * the last part as the target.
     */
    private static final String LINKS = "before <link_a_b.html_blank>first link</link> between <link_c.html_frame1>second</link>";

    private final Hosting hosting = new Hosting();

    /** ScrollUp whose screen is an image, keeping a copy of what it showed each time it asked for an image. */
    public static class Probe extends ScrollUp {
        /**
         * Same size as the hosted applet, so a snapshot covers the whole area.
         */
        final Hosting.Screen screen = new Hosting.Screen(200, 100);

        /**
         * All direct drawing goes to the probe's screen image, so snapshots show what the applet
         * drew outside paint.
         */
        public Graphics getGraphics() {
            return screen.graphics();
        }

        public Image getImage(URL base, String name) {
            // The snapshot is taken before the request, so it shows what was on screen when the
            // image was asked for.
            screen.snapshot();
            return super.getImage(base, name);
        }
    }

    /**
     * A null text leaves text.txt as last written.
     */
    private Applet start(String text, String... changes) throws Exception {
        if (text != null)
            hosting.write("text.txt", text);
        return hosting.host("ScrollUp", 200, 100, PAGE, changes);
    }

    private static int offset(Applet applet) throws Exception {
        return (Integer) Hosting.get(applet, "scrollOffset");
    }

    private static String[] tokens(Applet applet) throws Exception {
        return (String[]) Hosting.get(applet, "tokens");
    }

    /** Stops the text where its first line is at y = 20 and paints it. */
    private static BufferedImage still(Applet applet) throws Exception {
        // The offset is set only after initialized is true, so the painted frame includes the
        // loaded images.
        Hosting.waitUntil("the images are loaded", 2000, () -> (Boolean) Hosting.get(applet, "initialized"));
        Hosting.freeze(applet, "countdown");
        Hosting.set(applet, "scrollOffset", 20);
        return Hosting.paint(applet);
    }

    @After
    public void close() throws Exception {
        hosting.close();
    }

    @Test
    public void textScrollsUpByStepFromTheBottomAndStartsAgain() throws Exception {
        Applet applet = start("one two three<break>four", "step", "3");
        // On a 200 by 100 applet, margins of -1 must become left 5, right 194, top 0 and bottom
        // 99.
        assertEquals(Arrays.asList(5, 194, 0, 99), Arrays.asList(Hosting.get(applet, "leftMargin"),
                Hosting.get(applet, "rightMargin"), Hosting.get(applet, "topMargin"), Hosting.get(applet, "bottomMargin")));
        int previous = offset(applet);
        // Samples the offset every 2 ms for up to 3 seconds. Each value must be 99 minus a
        // multiple of the step 3, such as 99, 96, 93. The first rise ends the loop and must jump
        // from below zero to above 80, so the text starts again at the bottom.
        for (long end = System.currentTimeMillis() + 3000; ; Thread.sleep(2)) {
            assertTrue("the text starts again from the bottom", System.currentTimeMillis() < end);
            int now = offset(applet);
            assertEquals(0, (99 - now) % 3);
            if (now > previous) {
                assertTrue(previous < 0 && now > 80);
                break;
            }
            previous = now;
        }
        // A lone "<" and "<5" are not tags and stay as words, and "x<5" splits into "x" and "<5".
        assertEquals(Arrays.asList("5", "<", "7", "x", "<5"), Arrays.asList(tokens(start("5 < 7 x<5"))));
    }

    @Test
    public void markupColoursAlignsBreaksWrapsAndPlacesImages() throws Exception {
        // The 12 by 12 image uses a colour found nowhere else, so drawing it once at full size
        // gives exactly 144 pixels of that colour.
        hosting.image("pic.png", 12, 12, new Color(200, 0, 200));
        Applet applet = start("<color_0_160_0>green</color><break>"
                + "<align_right><color_0_0_255>right</color></align>\n"
                + "<align_center><color_255_128_0>mid</color></align>\n"
                + "<effect_shadow_0_200_200>shade</effect> <effect_outline_255_0_255>ring</effect><break><image_pic.png><break>"
                + "Caf<u_233> <font_Serif_BOLD_20>big</font> and a line of words long enough to wrap");
        // <u_233> puts the character with code point 233 into the word. The font tag becomes a
        // token with the face, style 1 for BOLD, and size 20.
        assertTrue(Arrays.asList(tokens(applet)).contains("Caf\u00e9"));
        assertTrue(Arrays.asList(tokens(applet)).contains("^3_Serif_1_20"));
        BufferedImage image = still(applet);
        // Checks by region: green at the top left, right-aligned blue only in columns 120 to 200,
        // centred orange only in 70 to 130, and the shadow and outline colours anywhere.
        assertTrue(Hosting.count(image, new Color(0, 160, 0), 0, 0, 60, 20) > 0);
        assertTrue(Hosting.count(image, Color.BLUE, 120, 0, 200, 100) > 0);
        assertEquals(0, Hosting.count(image, Color.BLUE, 0, 0, 120, 100));
        assertTrue(Hosting.count(image, new Color(255, 128, 0), 70, 0, 130, 100) > 0);
        assertEquals(0, Hosting.count(image, new Color(255, 128, 0), 0, 0, 70, 100));
        assertEquals(0, Hosting.count(image, new Color(255, 128, 0), 130, 0, 200, 100));
        assertTrue(Hosting.count(image, new Color(0, 200, 200)) > 0);
        assertTrue(Hosting.count(image, Color.MAGENTA) > 0);
        assertEquals(144, Hosting.count(image, new Color(200, 0, 200)));
        // No black in the last 10 columns shows that the long line wraps before the right margin.
        assertEquals("wraps before the right margin", 0, Hosting.count(image, Color.BLACK, 190, 0, 200, 100));
    }

    @Test
    public void backgroundImageIsTiledAndFrameImageAndBorderDrawnOverAll() throws Exception {
        hosting.image("bg.png", 30, 30, new Color(250, 250, 200));
        hosting.image("frame.png", 10, 10, Color.GREEN);
        BufferedImage image = still(start("<color_0_0_0>word</color>", "bgimage", "bg.png", "border", "2|0 0 200|OUT"));
        // The tile colour at (190, 90) lies past the first 30 by 30 tile, so the background is
        // tiled. The OUT border of width 2 is brighter at columns 0 and 1 and darker at column
        // 199.
        assertEquals(new Color(250, 250, 200).getRGB(), image.getRGB(190, 90));
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(0, 50));
        assertEquals(BORDER.darker().getRGB(), image.getRGB(199, 50));
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(1, 50));

        image = still(start(null, "frameimage", "frame.png", "border", "1|0 0 200|IN"));
        // The frame image covers the top-left area, and the IN border swaps the shading: darker on
        // the left, brighter on the right.
        assertEquals(Color.GREEN.getRGB(), image.getRGB(0, 5));
        assertEquals(BORDER.darker().getRGB(), image.getRGB(0, 50));
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(199, 50));

        Applet failed = start("a <image_gone.png> b", "bgimage", "gone.png");
        // A background and an inline image that both fail to load must not stop the text from
        // moving below offset 90.
        Hosting.waitUntil("the text scrolls past images that fail to load", 2000, () -> offset(failed) < 90);
    }

    @Test
    public void loadingShowsEachImageNameWhileItLoadsUnlessSilent() throws Exception {
        hosting.image("pic.png", 5, 5, Color.RED);
        hosting.write("text.txt", "<image_pic.png>");
        // The probe is hosted with loading 1, and its first snapshot must show the loading message
        // with the image's name.
        Probe probe = (Probe) hosting.host("ScrollUpTest$Probe", 200, 100, PAGE, "loading", "1");
        Hosting.waitUntil("the image is asked for", 2000, () -> probe.screen.shown.size() == 1);
        probe.screen.assertShows(0, "Loading \"pic.png\"...");

        Probe silent = (Probe) hosting.host("ScrollUpTest$Probe", 200, 100, PAGE, "loading", "0");
        Hosting.waitUntil("the image is asked for", 2000, () -> silent.screen.shown.size() == 1);
        // With loading 0, the first snapshot has no white pixel although bgcolor is white, so
        // nothing was painted before the image was asked for.
        assertEquals(0, Hosting.count(silent.screen.shown.get(0), Color.WHITE));
    }

    @Test
    public void pauseHoldsTheScrollOnceWhenItsLineReachesTheTop() throws Exception {
        // The pause tag sits on the second line. The samples that held returns must number at
        // least two, each within 20 pixels of the top.
        Applet applet = start("first<break><pause_700>second<break>third", "step", "2");
        List<Integer> held = Hosting.held(4000, () -> offset(applet));
        assertTrue(held.size() >= 2);
        for (int offset : held)
            assertTrue(offset > -20 && offset < 20);
    }

    @Test
    public void hoverStopsTheTextHighlightsTheLinkAndShowsItsUrl() throws Exception {
        Applet applet = start(LINKS);
        BufferedImage image = still(applet);
        // Before any hover there is no highlight colour and nothing black in the bottom-right
        // strip from x 100 and y 85.
        assertEquals(0, Hosting.count(image, HIGH));
        assertEquals(0, Hosting.count(image, Color.BLACK, 100, 85, 200, 100));
        // Moving 3 pixels inside the first link rectangle must show its URL and a HIGH underline
        // at least the rectangle width minus 2. Black must also appear in the bottom-right strip.
        Rectangle link = (Rectangle) ((Vector<?>) Hosting.get(applet, "hitRects")).get(0);
        Hosting.mouse(applet, MOUSE_MOVED, link.x + 3, link.y + 3);
        assertEquals("a_b.html", hosting.viewer.getStatus());
        image = Hosting.paint(applet);
        assertTrue("underlined", Hosting.widestRow(image, HIGH, link) >= link.width - 2);
        assertTrue("the notice at the bottom right", Hosting.count(image, Color.BLACK, 100, 85, 200, 100) > 0);
        // The point (5, 80) is outside every link, so the status line empties.
        Hosting.mouse(applet, MOUSE_MOVED, 5, 80);
        assertEquals("", hosting.viewer.getStatus());

        applet.start();
        int held = offset(applet);
        Thread.sleep(300);
        assertEquals(held, offset(applet));
        Hosting.mouse(applet, MOUSE_EXITED, 5, 80);
        assertEquals("ScrollUp (C) vendor.example 2006", hosting.viewer.getStatus());
        Hosting.waitUntil("the text moves on", 1000, () -> offset(applet) != held);
    }

    @Test
    public void clickOpensTheLinkInItsTargetFrame() throws Exception {
        // blank is replaced with Top. The first press shows the connecting message, both presses
        // record the resolved URLs with targets _Top and frame1, and a press outside the links
        // opens nothing and clears the status.
        Applet applet = start(LINKS.replace("blank", "Top"));
        still(applet);
        Vector<?> links = (Vector<?>) Hosting.get(applet, "hitRects");
        URL page = new File(hosting.folder, "page.html").toURI().toURL();
        Rectangle first = (Rectangle) links.get(0), second = (Rectangle) links.get(links.size() - 1);
        Hosting.mouse(applet, MOUSE_PRESSED, first.x + 3, first.y + 3);
        assertEquals("Connecting a_b.html...", hosting.viewer.getStatus());
        Hosting.mouse(applet, MOUSE_PRESSED, second.x + 3, second.y + 3);
        assertEquals(Arrays.asList(new URL(page, "a_b.html") + " _Top", new URL(page, "c.html") + " frame1"), hosting.viewer.getDocuments());
        Hosting.mouse(applet, MOUSE_PRESSED, 5, 80);
        assertEquals("", hosting.viewer.getStatus());
        assertEquals(2, hosting.viewer.getDocuments().size());
    }

    @Test
    public void refreshRereadsAfterItsTimeAtEachRestartOrNever() throws Exception {
        // With refresh 0 and step 20, the first token is still old after 600 ms.
        Applet never = start("old", "step", "20");
        hosting.write("text.txt", "new");
        Thread.sleep(600);
        assertEquals("old", tokens(never)[0]);

        Applet timed = start("old", "refresh", "300");
        hosting.write("text.txt", "new");
        Hosting.waitUntil("the text is reread", 2000, () -> tokens(timed)[0].equals("new"));

        // refresh -1 must reread at a restart of the scroll, and step 20 brings a restart within
        // two seconds.
        Applet restarting = start("old", "refresh", "-1", "step", "20");
        hosting.write("text.txt", "new");
        Hosting.waitUntil("the text is reread", 2000, () -> tokens(restarting)[0].equals("new"));
    }

    @Test
    public void noticeCoversTheTextAndAClickOpensTheVendorPage() throws Exception {
        Applet applet = start(LINKS);
        still(applet);
        // clickNotice gets the countdown field and the vendor page; registerClicked must then be
        // true.
        hosting.clickNotice(applet, "countdown", "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ScrollUp");
        assertTrue((Boolean) Hosting.get(applet, "registerClicked"));
    }

    @Test
    public void emptyOrWrongRegistrationCodeLeavesItUnregistered() throws Exception {
        // Both the empty and a wrong code must leave registered false, and the applet must still
        // be active.
        assertFalse((Boolean) Hosting.get(start(LINKS), "registered"));
        assertFalse((Boolean) Hosting.get(start(LINKS, "regcode", "SCROLLUPSCROLLUPSCROLLUP"), "registered"));
        assertTrue(hosting.viewer.getApplet().isActive());
    }

    @Test
    public void readFailingMidwayKeepsWhatWasReadAndTheNextReadStartsAfresh() throws Exception {
        // The helper gets a function that hosts the applet on a given file name with refresh 1000.
        Hosting.keepsWhatWasReadBeforeAFailure(file -> start(null, "file", file, "refresh", "1000"));
    }

    @Test
    public void unreadableDataFileShowsTheErrorAndIsReadOnceThere() throws Exception {
        // later.txt is missing at start, and once it exists the first token must be "first".
        Applet applet = start(null, "file", "later.txt", "refresh", "300");
        hosting.readsTheFileOnceThere("later.txt", "first <link_a.html_self>link</link>", "first", () -> tokens(applet)[0]);
    }
}
