/*
 * Runs the NewsFlash applet through Hosting on a 300 by 30 page, with items.txt holding a count
 * line and then one title|text|link|target line per item. Each test sends mouse events, reads and
 * sets private fields by name, and checks painted pixels, the viewer's status line and the
 * documents the applet asked to open. Before painting or clicking, most tests call freeze on
 * secondsLeft so that timed changes in the applet do not alter the state under test. The shared
 * Hosting is closed after every test.
 */
import static java.awt.event.MouseEvent.MOUSE_EXITED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

public class NewsFlashTest {
    /**
     * Every part of the applet gets its own colour, so counting one colour shows which part drew
     * it; the border colour can appear only when border is above zero.
     */
    private static final Color TITLE_BG = new Color(0, 0, 128), TITLE = new Color(255, 255, 255),
            TITLE_HIGH = new Color(255, 255, 0), TITLE_SHADOW = new Color(0, 0, 0), TEXT_BG = new Color(200, 200, 200),
            TEXT = new Color(0, 0, 160), TEXT_HIGH = new Color(200, 0, 0), TEXT_SHADOW = new Color(120, 120, 120),
            BORDER = new Color(0, 128, 0);
    /**
     * The first item has a relative link with target _self and the second an absolute link with
     * target news.
     */
    private static final String TWO = "2\nFirst|Alpha text|first.html|_self\nSecond|Beta text|http://other.example/b.html|news\n";

    private final Hosting hosting = new Hosting();

    /**
     * Gives the space-separated parameter form of a colour: (0, 0, 128) becomes "0 0 128".
     */
    private static String rgb(Color c) {
        return c.getRed() + " " + c.getGreen() + " " + c.getBlue();
    }

    /**
     * A null data leaves items.txt as the last test step wrote it. The changes are name-value
     * pairs passed to host with the baseline, and the tests use them to replace single values such
     * as border or refresh.
     */
    private Applet start(String data, String... changes) throws Exception {
        if (data != null)
            hosting.write("items.txt", data);
        // Baseline values: an empty registration code, no border, shadows offset by 2 2, pause
        // 150, and refresh 0 so the file is read once.
        Map<String, String> params = Hosting.params("regcode", "", "file", "items.txt", "border", "0", "borderc", rgb(BORDER),
                "font", "Dialog", "fontsize", "12", "titlecolor", rgb(TITLE), "titlebgcolor", rgb(TITLE_BG),
                "titlehighc", rgb(TITLE_HIGH), "titleshadc", rgb(TITLE_SHADOW), "titleshadoff", "2 2",
                "textcolor", rgb(TEXT), "textbgcolor", rgb(TEXT_BG), "texthighc", rgb(TEXT_HIGH),
                "textshadc", rgb(TEXT_SHADOW), "textshadoff", "2 2", "pause", "150", "refresh", "0");
        return hosting.host("NewsFlash", 300, 30, params, changes);
    }

    /**
     * Zero-based index of the item on show.
     */
    private static int index(Applet applet) throws Exception {
        return (Integer) Hosting.get(applet, "currentIndex");
    }

    /**
     * Resolves a link against page.html in the hosting folder, giving the absolute URL a click is
     * expected to open; first.html becomes the file URL of first.html beside the page.
     */
    private String page(String link) throws Exception {
        return new URL(new File(hosting.folder, "page.html").toURI().toURL(), link).toString();
    }

    @After
    public void close() throws Exception {
        hosting.close();
    }

    @Test
    public void showsOneItemAtATimeOnTitleAndTextPanelsAndCycles() throws Exception {
        Applet applet = start(TWO);
        // Each wait has two seconds, so the index must go from 0 to 1 and then wrap from the last
        // item back to 0.
        Hosting.waitUntil("the second item shows", 2000, () -> index(applet) == 1);
        Hosting.waitUntil("the first item shows again", 2000, () -> index(applet) == 0);

        Hosting.freeze(applet, "secondsLeft");
        for (String title : new String[] {"First", "Second"}) {
            // Sets the item directly so that each title is painted without waiting for the cycle.
            Hosting.set(applet, "currentIndex", title.equals("First") ? 0 : 1);
            BufferedImage image = Hosting.paint(applet);
            // The title panel is the bold 12-point title plus 10 pixels. If "First" measured 25
            // pixels, column 34 must still be title background and column 35 text background.
            int panel = applet.getFontMetrics(new Font("Dialog", Font.BOLD, 12)).stringWidth(title) + 10;
            assertEquals(TITLE_BG.getRGB(), image.getRGB(0, 0));
            assertEquals(TITLE_BG.getRGB(), image.getRGB(panel - 1, 0));
            assertEquals(TEXT_BG.getRGB(), image.getRGB(panel, 0));
            assertEquals(TEXT_BG.getRGB(), image.getRGB(299, 29));
            // The title and its shadow must fall inside the title panel, and the text and its
            // shadow in the rest of the width.
            assertTrue(Hosting.count(image, TITLE, 0, 0, panel, 30) > 0);
            assertTrue(Hosting.count(image, TITLE_SHADOW, 0, 0, panel, 30) > 0);
            assertTrue(Hosting.count(image, TEXT, panel, 0, 300, 30) > 0);
            assertTrue(Hosting.count(image, TEXT_SHADOW, panel, 0, 300, 30) > 0);
            // The baseline border is 0, so no pixel may have the border colour.
            assertEquals(0, Hosting.count(image, BORDER));
        }
    }

    @Test
    public void borderDrawsRingsOfItsWidth() throws Exception {
        Applet applet = start(TWO, "border", "2");
        Hosting.freeze(applet, "secondsLeft");
        BufferedImage image = Hosting.paint(applet);
        // With border 2, columns 0, 1 and 298 and the bottom row 29 of the 300 by 30 area take the
        // border colour, while column 290 lies inside and keeps the text background.
        assertEquals(BORDER.getRGB(), image.getRGB(0, 15));
        assertEquals(BORDER.getRGB(), image.getRGB(1, 15));
        assertEquals(BORDER.getRGB(), image.getRGB(298, 15));
        assertEquals(BORDER.getRGB(), image.getRGB(150, 29));
        assertEquals(TEXT_BG.getRGB(), image.getRGB(290, 15));
    }

    @Test
    public void hoverShowsLinkHighlightsAndHoldsTheItem() throws Exception {
        Applet applet = start(TWO);
        // The point (20, 10) is inside the title panel. Which item is on show depends on timing,
        // so the expected link is chosen from the index read right after the move.
        Hosting.mouse(applet, MOUSE_MOVED, 20, 10);
        int shown = index(applet);
        assertEquals(shown == 0 ? "first.html" : "http://other.example/b.html", hosting.viewer.getStatus());
        // While the pointer stays over the applet, the index must not move for half a second.
        Thread.sleep(500);
        assertEquals(shown, index(applet));

        Hosting.mouse(applet, MOUSE_EXITED, 20, 10);
        assertEquals("NewsFlash (C) applet-vendor.example 2006", hosting.viewer.getStatus());
        Hosting.waitUntil("the items advance again", 2000, () -> index(applet) != shown);

        Hosting.freeze(applet, "secondsLeft");
        // Without hover the normal title colour shows and neither highlight colour does. After a
        // move over the applet, the highlight colours fully replace the normal title and text
        // colours.
        BufferedImage image = Hosting.paint(applet);
        assertTrue(Hosting.count(image, TITLE) > 0);
        assertEquals(0, Hosting.count(image, TITLE_HIGH));
        assertEquals(0, Hosting.count(image, TEXT_HIGH));
        Hosting.mouse(applet, MOUSE_MOVED, 20, 10);
        image = Hosting.paint(applet);
        assertTrue(Hosting.count(image, TITLE_HIGH) > 0);
        assertTrue(Hosting.count(image, TEXT_HIGH) > 0);
        assertEquals(0, Hosting.count(image, TITLE));
        assertEquals(0, Hosting.count(image, TEXT));
    }

    @Test
    public void clickOpensTheShownLinkInItsTargetUnlessItIsNone() throws Exception {
        // The third item links to none.html, and the test expects a click on it to open nothing.
        Applet applet = start("3\nFirst|Alpha|first.html|_self\nSecond|Beta|http://other.example/b.html|news\nThird|Gamma|none.html|_top\n");
        Hosting.freeze(applet, "secondsLeft");
        Hosting.mouse(applet, MOUSE_PRESSED, 20, 10);
        // A relative link is resolved against the page and recorded with its target as "URL
        // TARGET".
        assertEquals(page("first.html") + " _self", hosting.viewer.getDocuments().get(0));
        Hosting.set(applet, "currentIndex", 1);
        Hosting.mouse(applet, MOUSE_PRESSED, 20, 10);
        assertEquals("http://other.example/b.html news", hosting.viewer.getDocuments().get(1));
        Hosting.set(applet, "currentIndex", 2);
        Hosting.mouse(applet, MOUSE_PRESSED, 20, 10);
        // Only two documents are recorded, so the press on the third item added none.
        assertEquals(2, hosting.viewer.getDocuments().size());
    }

    @Test
    public void refreshRereadsTheDataFileOnlyWhenPositive() throws Exception {
        Applet applet = start(TWO, "refresh", "0");
        // With refresh 0 the rewritten file must be ignored, and the first title is still First
        // after 800 ms.
        hosting.write("items.txt", "2\nNew|Changed|x.html|_self\nOther|Changed too|y.html|_self\n");
        Thread.sleep(800);
        assertEquals("First", ((String[][]) Hosting.get(applet, "entries"))[0][0]);

        // A null data keeps the file just written, and refresh 300 must make the applet pick up
        // the renamed title within three seconds.
        Applet rereading = start(null, "refresh", "300");
        hosting.write("items.txt", TWO.replace("First", "Renamed"));
        Hosting.waitUntil("the changed item is read", 3000,
                () -> "Renamed".equals(((String[][]) Hosting.get(rereading, "entries"))[0][0])); // null while it is reread
    }

    @Test
    public void noticeCoversTheNewsAndAClickOpensTheVendorPage() throws Exception {
        Applet applet = start(TWO);
        Hosting.freeze(applet, "secondsLeft");
        // clickNotice gets the countdown field and the vendor page the click is expected to open;
        // afterwards unregisteredClicked must be true.
        hosting.clickNotice(applet, "secondsLeft", "http://www.applet-vendor.example/cgi-bin/unregistered.cgi?p=NewsFlash");
        assertTrue((Boolean) Hosting.get(applet, "unregisteredClicked"));
    }

    @Test
    public void emptyOrWrongRegistrationCodeLeavesItUnregistered() throws Exception {
        assertFalse((Boolean) Hosting.get(start(TWO), "registered"));
        // A wrong code must leave registered false while the applet keeps running.
        Applet applet = start(TWO, "regcode", "NEWSFLASHNEWSFLASHNEWSFL");
        assertFalse((Boolean) Hosting.get(applet, "registered"));
        assertTrue(hosting.viewer.getApplet().isActive());
    }

    @Test
    public void rereadWithFewerItemsShowsOneOfThem() throws Exception {
        Applet applet = start("3\nA|a|a.html|_self\nB|b|b.html|_self\nC|c|c.html|_self\n", "refresh", "300");
        Hosting.mouse(applet, MOUSE_MOVED, 20, 10); // holds the item
        // Sets the held item to the third of three and then rewrites the file with a single item.
        // After the reread, the status line and the title highlight must belong to that only item,
        // not to index 2.
        Hosting.set(applet, "currentIndex", 2);
        hosting.write("items.txt", "1\nOnly|o|only.html|_self\n");
        Hosting.waitUntil("the item is read", 3000, () -> ((String[][]) Hosting.get(applet, "entries")).length == 1);
        Hosting.mouse(applet, MOUSE_MOVED, 20, 10);
        assertEquals("only.html", hosting.viewer.getStatus());
        assertTrue(Hosting.count(Hosting.paint(applet), TITLE_HIGH) > 0);
    }

    @Test
    public void readFailingMidwayKeepsTheEntriesReadBefore() throws Exception {
        // serve gets the full two-item text and a text that breaks off partway. Once the error
        // shows on the status line, the entries from the earlier full read, First and Second, must
        // still be there.
        Applet applet = start(null, "file", Hosting.serve(TWO, "2\nCut|c|c.html|_self\nSec" + Hosting.CUT), "refresh", "300");
        Hosting.waitUntil("the error shows", 3000, () -> hosting.viewer.getStatus().startsWith("[Error]: Exception: "));
        String[][] entries = (String[][]) Hosting.get(applet, "entries");
        assertEquals("First", entries[0][0]);
        assertEquals("Second", entries[1][0]);
    }

    /**
     * later.txt does not exist at start; readsTheFileOnceThere gets its name, the text to write
     * and the title expected at entries[0][0] once the file is read.
     */
    @Test
    public void unreadableDataFileShowsTheErrorAndIsReadOnceThere() throws Exception {
        Applet applet = start(null, "file", "later.txt", "refresh", "300");
        hosting.readsTheFileOnceThere("later.txt", TWO, "First", () -> ((String[][]) Hosting.get(applet, "entries"))[0][0]);
    }
}
