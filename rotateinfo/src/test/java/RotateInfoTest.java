/*
 * Runs the RotateInfo applet, which shows one item at a time on a 200 by 120 area and fades from
 * one item to the next. In info.txt each item is a header style line, a title|link|target line, a
 * body style line, body text lines and a "-" line. The tests write such files, host the applet
 * through Hosting, send mouse events, set and read private fields by name, and check painted
 * pixels, the status line and opened documents. Timing tests wait on currentIndex and stepCount.
 * Painting tests first call freeze on remainingSeconds and often set stepCount.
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
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

public class RotateInfoTest {
    /**
     * Each colour matches one used in ITEM or in the parameters, so counting a colour shows which
     * part was painted; HOVER equals the mouseover parameter.
     */
    private static final Color BG = new Color(255, 255, 255), HEADER_TEXT = new Color(250, 250, 250),
            HEADER = new Color(0, 0, 128), HEADER_SHADOW = new Color(40, 40, 40), BODY_TEXT = new Color(0, 100, 0),
            BODY = new Color(230, 230, 200), BODY_SHADOW = new Color(180, 180, 150), HOVER = new Color(255, 0, 255);
    /**
     * The three %s slots take the title, link and target. The two body lines are long enough to
     * need wrapping at 200 pixels, and the wrap check relies on that.
     */
    private static final String ITEM = "250 250 250|0 0 128|40 40 40|2 2|Dialog|1|12\n%s|%s|%s\n"
            + "0 100 0|230 230 200|180 180 150|1 1|Dialog|0|11\none two three four five six\nseven eight nine ten eleven\n-\n";
    /**
     * Hours links to hours.html; Quiet has the link "none", which the hover test expects to act as
     * no link at all.
     */
    private static final String TWO = "2\n" + String.format(ITEM, "Hours", "hours.html", "_self")
            + String.format(ITEM, "Quiet", "none", "_self");

    private final Hosting hosting = new Hosting();

    /**
     * A null data leaves info.txt as last written; the changes replace single baseline values such
     * as roundtop or refresh.
     */
    private Applet start(String data, String... changes) throws Exception {
        if (data != null)
            hosting.write("info.txt", data);
        // Baseline values: pause 100, refresh 0 so the file is read once, and randomstart 0 so the
        // applet starts at index 0.
        Map<String, String> params = Hosting.params("regcode", "", "file", "info.txt", "bgcolor", "255 255 255",
                "mouseover", "255 0 255", "roundtop", "1", "pause", "100", "refresh", "0", "randomstart", "0");
        return hosting.host("RotateInfo", 200, 120, params, changes);
    }

    private static int index(Applet applet) throws Exception {
        return (Integer) Hosting.get(applet, "currentIndex");
    }

    @After
    public void close() throws Exception {
        hosting.close();
    }

    @Test
    public void showsHeaderAndWrappedBodyThenFadesToTheNextItem() throws Exception {
        Applet applet = start(TWO);
        // A stepCount above zero shows that a fade has begun; the two index waits then prove that
        // the items cycle and wrap.
        Hosting.waitUntil("the fade begins", 1000, () -> (Integer) Hosting.get(applet, "stepCount") > 0);
        Hosting.waitUntil("the second item shows", 2000, () -> index(applet) == 1);
        Hosting.waitUntil("the first item shows again", 2000, () -> index(applet) == 0);

        Hosting.freeze(applet, "remainingSeconds");
        // stepCount 0 paints the item with no fade.
        Hosting.set(applet, "stepCount", 0);
        BufferedImage image = Hosting.paint(applet);
        // The header height comes from bold 14-point Dialog, and the body line metrics from
        // 11-point plain Dialog, the font in ITEM's body style line.
        int header = applet.getFontMetrics(new Font("Dialog", Font.BOLD, 14)).getHeight();
        FontMetrics body = applet.getFontMetrics(new Font("Dialog", Font.PLAIN, 11));
        assertEquals(HEADER.getRGB(), image.getRGB(100, 2));
        assertEquals(BODY.getRGB(), image.getRGB(100, 118 - 2));
        assertTrue(Hosting.count(image, HEADER_TEXT, 0, 0, 200, header) > 0);
        assertTrue(Hosting.count(image, HEADER_SHADOW, 0, 0, 200, header + 2) > 0);
        // firstLine is 5 plus the header height plus one body line. With a header of 17 and a body
        // line of 14 it is 36. Body colour between 36 plus the descent plus 1 and 50 then proves
        // that a second line exists, so the body wrapped.
        int firstLine = 5 + header + body.getHeight();
        assertTrue(Hosting.count(image, BODY_TEXT, 0, header, 200, firstLine) > 0);
        assertTrue(Hosting.count(image, BODY_SHADOW, 0, header, 200, firstLine + 2) > 0);
        assertTrue("the body wraps", Hosting.count(image, BODY_TEXT, 0, firstLine + body.getDescent() + 1, 200, firstLine + body.getHeight()) > 0);

        // At stepCount 20 neither text colour may remain, so the fade has fully covered the item.
        Hosting.set(applet, "stepCount", 20);
        image = Hosting.paint(applet);
        assertEquals(0, Hosting.count(image, HEADER_TEXT));
        assertEquals(0, Hosting.count(image, BODY_TEXT));
    }

    @Test
    public void roundtopRoundsTheHeaderCorners() throws Exception {
        Applet applet = start(TWO);
        Hosting.freeze(applet, "remainingSeconds");
        // With roundtop 1 the top-left pixel keeps the background; with roundtop 0 the header
        // colour reaches it.
        assertEquals(BG.getRGB(), Hosting.paint(applet).getRGB(0, 0));
        applet = start(null, "roundtop", "0");
        Hosting.freeze(applet, "remainingSeconds");
        assertEquals(HEADER.getRGB(), Hosting.paint(applet).getRGB(0, 0));
    }

    @Test
    public void randomstartStartsAtARandomItem() throws Exception {
        // 200 items with pause 5000 keep the index still after start. Of up to three fresh starts,
        // at least one must begin at a nonzero index.
        StringBuilder many = new StringBuilder("200\n");
        for (int i = 0; i < 200; i++)
            many.append(String.format(ITEM, "Item" + i, "none", "_self"));
        hosting.write("info.txt", many.toString());
        boolean moved = false;
        for (int tries = 0; tries < 3 && !moved; tries++)
            moved = index(start(null, "randomstart", "1", "pause", "5000")) != 0;
        assertTrue(moved);
    }

    @Test
    public void hoverOverALinkHighlightsAndHoldsTheItem() throws Exception {
        Applet applet = start(TWO);
        Hosting.freeze(applet, "remainingSeconds");
        // The point (50, 50) lies over the Hours item. Hovering puts its link on the status line
        // and paints (100, 0) in the hover colour. The hover colour also replaces the header and
        // body text colours.
        Hosting.mouse(applet, MOUSE_MOVED, 50, 50);
        assertEquals("hours.html", hosting.viewer.getStatus());
        BufferedImage image = Hosting.paint(applet);
        assertEquals(HOVER.getRGB(), image.getRGB(100, 0));
        assertEquals(0, Hosting.count(image, HEADER_TEXT));
        assertEquals(0, Hosting.count(image, BODY_TEXT));
        assertTrue(Hosting.count(image, HOVER, 1, 1, 199, 119) > 0);

        // After the applet is started again, the index must still be 0 after 1.5 seconds, because
        // the pointer is still over the item.
        applet.start();
        Thread.sleep(1500);
        assertEquals(0, index(applet));
        Hosting.mouse(applet, MOUSE_EXITED, 50, 50);
        assertEquals("RotateInfo (C) widgetworks.example 2007", hosting.viewer.getStatus());
        Hosting.waitUntil("the items advance again", 2000, () -> index(applet) == 1);

        Hosting.freeze(applet, "remainingSeconds");
        // Quiet's link is none, so a move over it leaves the status empty and hovering false.
        Hosting.mouse(applet, MOUSE_MOVED, 50, 50);
        assertEquals("", hosting.viewer.getStatus());
        assertFalse((Boolean) Hosting.get(applet, "hovering"));
    }

    @Test
    public void negativeMouseoverTurnsTheHoverColoursOff() throws Exception {
        // A negative first component in mouseover turns the hover colours off. The link still
        // shows on the status line, but the header and body keep their own colours.
        Applet applet = start(TWO, "mouseover", "-1 0 255");
        Hosting.freeze(applet, "remainingSeconds");
        Hosting.set(applet, "stepCount", 0);
        Hosting.mouse(applet, MOUSE_MOVED, 50, 50);
        assertEquals("hours.html", hosting.viewer.getStatus());
        BufferedImage image = Hosting.paint(applet);
        assertEquals(HEADER.getRGB(), image.getRGB(100, 0));
        assertTrue(Hosting.count(image, HEADER_TEXT) > 0);
        assertTrue(Hosting.count(image, BODY_TEXT) > 0);
    }

    @Test
    public void clickWhileHoveringALinkOpensItInItsTarget() throws Exception {
        Applet applet = start(TWO.replace("hours.html|_self", "hours.html|main"));
        Hosting.freeze(applet, "remainingSeconds");
        // A press with no prior move opens nothing. After a move, the press shows the linking
        // message and records hours.html resolved against page.html, with target main.
        Hosting.mouse(applet, MOUSE_PRESSED, 50, 50);
        assertEquals(0, hosting.viewer.getDocuments().size());

        Hosting.mouse(applet, MOUSE_MOVED, 50, 50);
        Hosting.mouse(applet, MOUSE_PRESSED, 50, 50);
        assertEquals("Linking to hours.html...", hosting.viewer.getStatus());
        URL page = new File(hosting.folder, "page.html").toURI().toURL();
        assertEquals(new URL(page, "hours.html") + " main", hosting.viewer.getDocuments().get(0));
    }

    @Test
    public void refreshRereadsTheDataFileOnlyWhenPositive() throws Exception {
        Applet applet = start(TWO);
        // With refresh 0 the renamed header must be ignored for 800 ms.
        hosting.write("info.txt", TWO.replace("Hours", "Changed"));
        Thread.sleep(800);
        assertEquals("Hours", ((String[]) Hosting.get(applet, "texts"))[0]);

        // A null data keeps the file as written, and refresh 300 must bring in the next rewrite
        // within three seconds.
        Applet rereading = start(null, "refresh", "300");
        hosting.write("info.txt", TWO.replace("Hours", "Renamed"));
        Hosting.waitUntil("the changed item is read", 3000,
                () -> "Renamed".equals(((String[]) Hosting.get(rereading, "texts"))[0])); // null while it is reread
    }

    @Test
    public void noticeCoversTheItemsAndAClickOpensTheVendorPage() throws Exception {
        Applet applet = start(TWO);
        Hosting.freeze(applet, "remainingSeconds");
        // clickNotice gets the countdown field and the vendor page; adClicked must then be true.
        hosting.clickNotice(applet, "remainingSeconds", "http://www.widgetworks.example/cgi-bin/unregistered.cgi?p=RotateInfo");
        assertTrue((Boolean) Hosting.get(applet, "adClicked"));
    }

    @Test
    public void emptyOrWrongRegistrationCodeLeavesItUnregistered() throws Exception {
        Applet applet = start(TWO);
        assertFalse((Boolean) Hosting.get(applet, "registered"));
        assertEquals("RotateInfo (C) widgetworks.example 2007", hosting.viewer.getStatus());
        applet = start(TWO, "regcode", "ROTATEINFOROTATEINFOROTA");
        assertFalse((Boolean) Hosting.get(applet, "registered"));
        assertEquals("RotateInfo (C) widgetworks.example 2007", hosting.viewer.getStatus());
    }

    @Test
    public void bodyMayHoldABlankLineAndEndWithTheFile() throws Exception {
        // The body gets an extra blank line, and the closing "-" line is removed so the body ends
        // with the file. The lines are joined by single spaces, and the blank line adds one more,
        // giving two spaces between six and seven.
        Applet applet = start("1\n" + String.format(ITEM, "Hours", "hours.html", "_self").replace("six\n", "six\n\n").replace("-\n", ""));
        assertEquals("one two three four five six  seven eight nine ten eleven", ((String[]) Hosting.get(applet, "bodyTexts"))[0]);
    }

    @Test
    public void rereadWithFewerItemsShowsOneOfThem() throws Exception {
        // Three items are loaded, one is held by the move, and the index is set to 2. After the
        // file is rewritten with two items, the hover colour must still paint and a move must show
        // hours.html, the first item's link.
        Applet applet = start("3\n" + String.format(ITEM, "A", "a.html", "_self") + String.format(ITEM, "B", "b.html", "_self")
                + String.format(ITEM, "C", "c.html", "_self"), "refresh", "300");
        Hosting.mouse(applet, MOUSE_MOVED, 50, 50); // holds the item
        Hosting.set(applet, "currentIndex", 2);
        hosting.write("info.txt", TWO);
        Hosting.waitUntil("the items are read", 3000, () -> ((String[]) Hosting.get(applet, "texts")).length == 2);
        assertEquals(HOVER.getRGB(), Hosting.paint(applet).getRGB(100, 0));
        Hosting.mouse(applet, MOUSE_MOVED, 50, 50);
        assertEquals("hours.html", hosting.viewer.getStatus());
    }

    @Test
    public void readFailingMidwayShowsTheItemsReadInFull() throws Exception {
        // The cut file declares two items but breaks off inside the second item's header line.
        // Only the fully read Cut item may count, so newsCount must reach 1.
        String cut = "2\n" + String.format(ITEM, "Cut", "cut.html", "_self") + "250 250" + Hosting.CUT;
        Applet applet = start(null, "file", Hosting.serve(TWO, cut), "refresh", "300");
        // Index 1 is set before the cut read, and the test expects it to be back at 0 once a
        // single item remains.
        Hosting.set(applet, "currentIndex", 1);
        Hosting.waitUntil("the cut file is read", 3000, () -> (Integer) Hosting.get(applet, "newsCount") == 1);
        synchronized (applet) { // as paint, after the read
            assertEquals("Cut", ((String[]) Hosting.get(applet, "texts"))[0]);
            assertEquals(0, index(applet));
        }
    }

    @Test
    public void unreadableDataFileShowsTheErrorAndIsReadOnceThere() throws Exception {
        // later.txt is missing at start; readsTheFileOnceThere gets its name, the two-item text
        // and Hours as the expected first title.
        Applet applet = start(null, "file", "later.txt", "refresh", "300");
        hosting.readsTheFileOnceThere("later.txt", TWO, "Hours", () -> ((String[]) Hosting.get(applet, "texts"))[0]);
    }
}
