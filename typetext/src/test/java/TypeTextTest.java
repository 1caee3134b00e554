/*
 * Drives the TypeText applet through a test host at 220 by 100 pixels, reading its private fields
 * and painting frames to check typing, wrapping, scrolling, restarting, borders, the hover notice,
 * registration and read errors. Each test starts applets through start, which writes the data file
 * and overlays name/value changes on PAGE. still freezes a frame at a chosen word and character,
 * and columns measures where a colour lies in it. The host is closed after every test.
 */
import static java.awt.event.MouseEvent.MOUSE_EXITED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

public class TypeTextTest {
    /**
     * FG matches PAGE's fgcolor, so counting FG pixels finds the typed text; BORDER matches the
     * border colour the border test passes.
     */
    private static final Color FG = new Color(0, 0, 255), BORDER = new Color(0, 0, 200);
    /**
     * Sets a 220 by 100 box: text between x 5 and 215 and y 15 and 95, plain 12-point Dialog, no
     * background image and no border.
     */
    private static final Map<String, String> PAGE = Hosting.params("regcode", "", "file", "text.txt", "loading", "0",
            "leftmargin", "5", "rightmargin", "215", "topmargin", "15", "bottommargin", "95", "fontface", "Dialog",
            "fontstyle", "0", "fontsize", "12", "bgcolor", "255 255 255", "fgcolor", "0 0 255", "highcolor", "255 0 0",
            "bgimage", "NONE", "delay", "10", "pause", "300", "border", "0|0 0 0|OUT");
    /**
     * Short enough to fit the box on two lines, the second begun by the break.
     */
    private static final String FITS = "Hello there, this text is typed one letter at a time.<break>A new line after a break.";

    private final Hosting hosting = new Hosting();

    private Applet start(String text, String... changes) throws Exception {
        // A null text leaves the data file as it is, for tests that name another file or serve
        // one.
        if (text != null)
            hosting.write("text.txt", text);
        return hosting.host("TypeText", 220, 100, PAGE, changes);
    }

    private static int word(Applet applet) throws Exception {
        return (Integer) Hosting.get(applet, "currentWord");
    }

    private static int last(Applet applet) throws Exception {
        return ((String[]) Hosting.get(applet, "words")).length - 1;
    }

    private static boolean typing(Applet applet) throws Exception {
        return ((Thread) Hosting.get(applet, "animThread")).isAlive();
    }

    /** Stops the typing at this word and character and paints it. */
    private static BufferedImage still(Applet applet, int word, int character) throws Exception {
        Hosting.waitUntil("the images are loaded", 2000, () -> (Boolean) Hosting.get(applet, "resourcesLoaded"));
        Hosting.freeze(applet, "countdown");
        Hosting.set(applet, "currentWord", word);
        Hosting.set(applet, "currentChar", character);
        return Hosting.paint(applet);
    }

    /** The leftmost and rightmost columns with the colour between rows y0 and y1. */
    private static int[] columns(BufferedImage image, Color color, int y0, int y1) {
        // Starting at the width and -1 means a colour that is absent yields {width, -1}.
        int left = image.getWidth(), right = -1;
        for (int x = 0; x < image.getWidth(); x++)
            if (Hosting.count(image, color, x, y0, x + 1, y1) > 0) {
                left = Math.min(left, x);
                right = x;
            }
        return new int[] {left, right};
    }

    @After
    public void close() throws Exception {
        hosting.close();
    }

    @Test
    public void typesOneCharacterAtATimeBehindACursorAndBreaksLines() throws Exception {
        Applet applet = start("Hello world<break>next");
        // Waiting for word 1 ensures the applet is typing before a frame is frozen.
        Hosting.waitUntil("the second word is typed", 2000, () -> word(applet) == 1);
        FontMetrics metrics = applet.getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
        BufferedImage image = still(applet, 0, 3);
        // At word 0, character 3 the frame shows "Hel" plus the "_" cursor, so its right edge is
        // leftmargin 5 plus that width, within 2 pixels.
        assertEquals(5 + metrics.stringWidth("Hel_"), columns(image, FG, 0, 100)[1] + 1, 2);
        image = still(applet, 3, 2);
        // Ascent plus leading. The first text line sits above row 15 + line - 4, and the second
        // line below it.
        int line = metrics.getHeight() - metrics.getDescent();
        // Word 3 is "next", so the first line is complete: 5 + "Hello" + a 3-pixel word gap +
        // "world".
        assertEquals(5 + metrics.stringWidth("Hello") + 3 + metrics.stringWidth("world"), columns(image, FG, 0, 15 + line - 4)[1] + 1, 2);
        int[] next = columns(image, FG, 15 + line - 4, 100);
        assertEquals(5 + metrics.stringWidth("ne_"), next[1] + 1, 2);
        // The line after the break starts again at the left margin of 5, within 2 pixels.
        assertTrue(next[0] <= 7);
        // The split keeps "<5" whole inside a word, and the word list ends with a " " entry.
        assertEquals(Arrays.asList("5", "<", "7", "x", "<5", " "), Arrays.asList((String[]) Hosting.get(start("5 < 7 x<5"), "words")));
    }

    @Test
    public void wordsWrapBeforeTheRightMarginAndTheTextScrollsUpFromTheBottom() throws Exception {
        Applet applet = start("one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen "
                + "sixteen seventeen eighteen nineteen twenty", "rightmargin", "120", "bottommargin", "60", "delay", "2");
        Hosting.waitUntil("the last word is typed", 5000, () -> word(applet) == last(applet));
        BufferedImage image = still(applet, last(applet), 0);
        // A scroll offset below topmargin 15 shows the text has moved up.
        assertTrue((Integer) Hosting.get(applet, "scrollOffset") < 15);
        // The next three checks assert that no text lies past the right margin, in the top two
        // rows, or below the bottom margin plus 4 pixels, while text does reach the bottom rows.
        assertEquals(0, Hosting.count(image, FG, 120, 0, 220, 100));
        assertEquals(0, Hosting.count(image, FG, 0, 0, 220, 2));
        assertEquals(0, Hosting.count(image, FG, 0, 64, 220, 100));
        assertTrue(Hosting.count(image, FG, 0, 40, 220, 64) > 0);
    }

    @Test
    public void finishedTextStaysWhenItFitsTheBox() throws Exception {
        Applet applet = start(FITS);
        Hosting.waitUntil("the last word is typed", 5000, () -> word(applet) == last(applet));
        // After a pause the thread is still alive and still on the last word, so text that fits is
        // not restarted.
        Thread.sleep(500);
        assertTrue(typing(applet));
        assertEquals(last(applet), word(applet));
        BufferedImage image = Hosting.paint(applet);
        assertTrue(Hosting.count(image, FG, 0, 0, 220, 30) > 0);
        assertTrue(Hosting.count(image, FG, 0, 30, 220, 60) > 0);
    }

    @Test
    public void textThatScrollsFarEnoughStartsAgainAfterThePause() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++)
            text.append("line").append(i).append("<break>");
        Applet applet = start(text.toString(), "delay", "2");
        // Forty broken lines overflow the box, so the text scrolls far enough to restart after the
        // 300 ms pause.
        Hosting.waitUntil("the last word is typed", 10000, () -> word(applet) == last(applet));
        Hosting.waitUntil("the typing starts again", 3000, () -> word(applet) < 3);
        assertTrue(typing(applet));
        // A restart puts the offset back at topmargin 15.
        assertEquals(15, Hosting.get(applet, "scrollOffset"));
    }

    @Test
    public void backgroundImageIsTiledAndBorderDrawnRaisedOrSunken() throws Exception {
        hosting.image("bg.png", 30, 30, new Color(250, 250, 200));
        Applet applet = start("word", "bgimage", "bg.png", "border", "2|0 0 200|OUT");
        BufferedImage image = still(applet, 0, 0);
        // Point (200, 90) lies beyond the 30-pixel tile, so its colour shows the image is
        // repeated.
        assertEquals(new Color(250, 250, 200).getRGB(), image.getRGB(200, 90));
        // A 2-pixel OUT border is brighter on the left two columns and darker on the right. IN,
        // below, swaps the two.
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(0, 50));
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(1, 50));
        assertEquals(BORDER.darker().getRGB(), image.getRGB(219, 50));

        image = still(start(null, "border", "1|0 0 200|IN"), 0, 0);
        assertEquals(BORDER.darker().getRGB(), image.getRGB(0, 50));
        assertEquals(BORDER.brighter().getRGB(), image.getRGB(219, 50));

        Applet failed = start("one two", "bgimage", "gone.png");
        // Typing goes on even when the background image fails to load.
        Hosting.waitUntil("the typing goes past a background that fails to load", 2000, () -> word(failed) > 0);
    }

    @Test
    public void hoverStopsTheTypingAndShowsTheNotice() throws Exception {
        Applet applet = start(FITS);
        // Moving the mouse inside the applet stops the typing: word and character must stay fixed
        // over 300 ms.
        Hosting.mouse(applet, MOUSE_MOVED, 50, 50);
        int word = word(applet), character = (Integer) Hosting.get(applet, "currentChar");
        Thread.sleep(300);
        assertEquals(word, word(applet));
        assertEquals(character, Hosting.get(applet, "currentChar"));
        // The notice is drawn in black in the bottom 20 rows.
        assertTrue("the notice at the bottom right", Hosting.count(Hosting.paint(applet), Color.BLACK, 0, 80, 220, 100) > 0);

        Hosting.mouse(applet, MOUSE_EXITED, 50, 50);
        assertEquals("TypeText (C) appletworks.example 2006", hosting.viewer.getStatus());
        // After the mouse leaves, typing resumes and the notice is no longer painted.
        Hosting.waitUntil("the typing goes on", 1000, () -> word(applet) != word);
        assertEquals(0, Hosting.count(Hosting.paint(applet), Color.BLACK));
    }

    @Test
    public void noticeCoversTheTextAndAClickOpensTheVendorPage() throws Exception {
        Applet applet = start(FITS);
        still(applet, 0, 0);
        // The notice is clicked after a frame is frozen, and the host checks the vendor address
        // that is opened.
        hosting.clickNotice(applet, "countdown", "http://www.appletworks.example/cgi-bin/unregistered.cgi?p=TypeText");
        assertTrue((Boolean) Hosting.get(applet, "adClicked"));
    }

    @Test
    public void emptyOrWrongRegistrationCodeLeavesItUnregistered() throws Exception {
        assertFalse((Boolean) Hosting.get(start(FITS), "registered"));
        // A non-empty but wrong code leaves the applet unregistered too, and it stays active.
        assertFalse((Boolean) Hosting.get(start(FITS, "regcode", "TYPETEXTTYPETEXTTYPETEXT"), "registered"));
        assertTrue(hosting.viewer.getApplet().isActive());
    }

    @Test
    public void unreadableDataFileShowsTheErrorOnTheStatusLine() throws Exception {
        start(null, "file", "missing.txt");
        assertTrue(hosting.viewer.getStatus(), hosting.viewer.getStatus().startsWith("[Error]: Exception: "));
    }

    @Test
    public void readFailingMidwayShowsTheErrorAndTypesWhatWasRead() throws Exception {
        // The served file fails after "third", so only "Hello" and "world" plus the " " end entry
        // are kept, and the error appears on the status line.
        Applet applet = start(null, "file", Hosting.serve("Hello world\nthird" + Hosting.CUT));
        Hosting.waitUntil("the words read are typed", 2000, () -> word(applet) == 1);
        assertEquals(Arrays.asList("Hello", "world", " "), Arrays.asList((String[]) Hosting.get(applet, "words")));
        assertTrue(hosting.viewer.getStatus(), hosting.viewer.getStatus().startsWith("[Error]: Exception: "));
    }
}
