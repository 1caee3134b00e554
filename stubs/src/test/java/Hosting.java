import java.applet.Applet;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Assert;

/** Test helper: writes a page and its files into a new folder and hosts its applet through AppletViewer. */
public class Hosting {
    public final File folder;
    public AppletViewer viewer;

    public Hosting() {
        try {
            folder = Files.createTempDirectory("applet").toFile();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Writes the file beside its place and moves it there: an applet that rereads it meanwhile finds
     * the old text or the new one, never the empty file that a rewrite in place begins with.
     */
    public void write(String name, String text) throws Exception {
        File part = new File(folder, name + ".part");
        Files.write(part.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Writes a PNG of one colour. */
    public void image(String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, "png", new File(folder, name));
    }

    /** name, value pairs; a later pair replaces an earlier one of the same name. */
    public static Map<String, String> params(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Writes page.html for the applet with these params, the changes (name, value pairs) replacing
     * theirs, and opens it as the README's start command does, in place of the page opened before.
     */
    public Applet host(String code, int width, int height, Map<String, String> params, String... changes) throws Exception {
        params = new LinkedHashMap<>(params);
        params.putAll(params(changes));
        StringBuilder page = new StringBuilder("<html><body>\n<APPLET CODE=\"" + code + ".class\" WIDTH=" + width + " HEIGHT=" + height + ">\n");
        for (Map.Entry<String, String> p : params.entrySet())
            page.append("<param name=\"").append(p.getKey()).append("\" value=\"").append(p.getValue()).append("\">\n");
        write("page.html", page + "</APPLET>\n</body></html>\n");
        close();
        awayFromNotice();
        viewer = new AppletViewer(new File(folder, "page.html").getPath());
        return viewer.getApplet();
    }

    /**
     * Unregistered, the applets show their notice instead of their work in the first 20 seconds of
     * every tenth minute, by the wall clock: a test starts only when that is not due within 20 seconds.
     */
    private static void awayFromNotice() throws Exception {
        for (LocalTime now = LocalTime.now(); now.getMinute() % 10 == 0 && now.getSecond() <= 21
                || now.getMinute() % 10 == 9 && now.getSecond() >= 40; now = LocalTime.now())
            Thread.sleep(500);
    }

    public void close() throws Exception {
        if (viewer != null) {
            untilAsleep(viewer.getApplet());
            viewer.close();
        }
    }

    /**
     * Waits, up to two seconds, until the applet's thread sleeps between frames: its stop() calls
     * Thread.stop(), which in the middle of a paint can leave the AWT lock held, and hang the next test.
     */
    private static void untilAsleep(Applet applet) throws Exception {
        for (Class<?> c = applet.getClass(); c != Applet.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getType() == Thread.class) {
                    f.setAccessible(true);
                    Thread thread = (Thread) f.get(applet);
                    for (long end = System.currentTimeMillis() + 2000; thread != null && thread.isAlive()
                            && thread.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end; )
                        Thread.onSpinWait();
                }
    }

    private static Field field(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) // the applet, or a test's subclass of it
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
    }

    public static Object get(Object object, String field) throws Exception {
        return field(object, field).get(object);
    }

    public static void set(Object object, String field, Object value) throws Exception {
        field(object, field).set(object, value);
    }

    /** Stops the applet's thread and clears its notice countdown, so that a test paints and clicks a still state. */
    public static void freeze(Applet applet, String countdownField) throws Exception {
        untilAsleep(applet);
        applet.stop();
        Thread.sleep(50);
        set(applet, countdownField, 0);
    }

    /** What the applet's paint shows, painted on the event thread as the window paints it. */
    public static BufferedImage paint(Applet applet) throws Exception {
        BufferedImage image = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        EventQueue.invokeAndWait(() -> applet.paint(g));
        g.dispose();
        return image;
    }

    /** How many pixels of the rectangle from (x0, y0) to (x1, y1), exclusive, have the colour. */
    public static int count(BufferedImage image, Color color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = Math.max(0, x0); x < Math.min(x1, image.getWidth()); x++)
            for (int y = Math.max(0, y0); y < Math.min(y1, image.getHeight()); y++)
                if (image.getRGB(x, y) == color.getRGB())
                    n++;
        return n;
    }

    /** The most pixels of the colour in one row of the rectangle or the two rows below it: an underline fills its row. */
    public static int widestRow(BufferedImage image, Color color, Rectangle r) {
        int widest = 0;
        for (int y = r.y; y < r.y + r.height + 2; y++)
            widest = Math.max(widest, count(image, color, r.x, y, r.x + r.width, y + 1));
        return widest;
    }

    public static int count(BufferedImage image, Color color) {
        return count(image, color, 0, 0, image.getWidth(), image.getHeight());
    }

    /** Shows the notice on a frozen applet, checks that it covers the applet, and clicks it: the vendor's page opens in a new window. */
    public void clickNotice(Applet applet, String countdownField, String vendorPage) throws Exception {
        set(applet, countdownField, 5);
        BufferedImage image = paint(applet);
        Assert.assertTrue(count(image, Color.BLACK) > image.getWidth() * image.getHeight() * 8 / 10);
        Assert.assertTrue(count(image, Color.WHITE) + count(image, Color.YELLOW) > 0);
        mouse(applet, MouseEvent.MOUSE_PRESSED, 10, 10);
        Assert.assertTrue(viewer.getDocuments().contains(vendorPage + " _blank"));
    }

    /**
     * A screen for a test's subclass of an applet to hand out from getGraphics(): it keeps a copy of
     * what it showed each time the applet asked for an image, that is, while the image loads.
     */
    public static class Screen {
        private final BufferedImage image;
        public final List<BufferedImage> shown = Collections.synchronizedList(new ArrayList<>());

        public Screen(int width, int height) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }

        public Graphics graphics() {
            return image.getGraphics();
        }

        public void snapshot() {
            shown.add(new BufferedImage(image.getColorModel(), image.copyData(null), false, null));
        }

        /** Copy i shows the text in black at x = 5 on white: its ink ends where the text ends. */
        public void assertShows(int i, String text) {
            BufferedImage copy = shown.get(i);
            int right = 5 + copy.getGraphics().getFontMetrics().stringWidth(text);
            Assert.assertTrue(count(copy, Color.WHITE) > copy.getWidth() * copy.getHeight() / 2);
            Assert.assertTrue(count(copy, Color.BLACK, right - 5, 15, right, 35) > 0);
            Assert.assertEquals(0, count(copy, Color.BLACK, right + 2, 0, copy.getWidth(), copy.getHeight()));
        }
    }

    /** Sends a mouse event as the window does: MouseEvent.MOUSE_MOVED, MOUSE_EXITED or MOUSE_PRESSED. */
    public static void mouse(Applet applet, int id, int x, int y) throws Exception {
        EventQueue.invokeAndWait(() -> applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false)));
    }

    public interface Value {
        int get() throws Exception;
    }

    /** Samples the value for the given time and lists each value that it held for over half a second. */
    public static List<Integer> held(long millis, Value value) throws Exception {
        List<Integer> held = new ArrayList<>();
        int previous = value.get();
        long since = System.currentTimeMillis();
        for (long end = since + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            int now = value.get();
            if (now != previous) {
                if (System.currentTimeMillis() - since > 500)
                    held.add(previous);
                previous = now;
                since = System.currentTimeMillis();
            }
        }
        return held;
    }

    /** Where a served text ends in CUT, the connection closes in the middle of the answer, as a failing network does. */
    public static final String CUT = "[cut]";

    /**
     * Serves the texts over HTTP on this machine, one a request in turn and the last one from then
     * on, for a hundred requests or until none comes for ten seconds; returns their address.
     */
    public static String serve(String... texts) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        Thread thread = new Thread(() -> {
            try (ServerSocket closing = server) {
                for (int n = 0; n < 100; n++)
                    try (Socket socket = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                        for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
                            ;
                        String text = texts[Math.min(n, texts.length - 1)];
                        byte[] body = text.replace(CUT, "").getBytes(StandardCharsets.UTF_8);
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                                + Integer.toHexString(body.length + (text.endsWith(CUT) ? 1 : 0)) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(body);
                        if (!text.endsWith(CUT))
                            out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    }
            } catch (java.io.IOException e) {
                // no more requests
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/data.txt";
    }

    public interface Start {
        Applet on(String file) throws Exception;
    }

    /**
     * ScrollUp and TickLeft, hosted by start with refresh 1000 on a served file: a read that fails
     * midway leaves the tokens of the lines read, with their links, and the next read starts afresh.
     */
    public static void keepsWhatWasReadBeforeAFailure(Start start) throws Exception {
        Applet applet = start.on(serve("one", "two <link_b.html_self>b</link>\nthree" + CUT, "four"));
        waitUntil("the cut file is read", 3000, () -> ((String[]) get(applet, "tokens"))[0].equals("two"));
        Assert.assertEquals(Arrays.asList("two", "^1_0", "b", "^1^"), Arrays.asList((String[]) get(applet, "tokens")));
        Assert.assertEquals(Arrays.asList("b.html"), get(applet, "linkUrls"));
        waitUntil("the whole file is read", 3000, () -> ((String[]) get(applet, "tokens"))[0].equals("four"));
        Assert.assertEquals(Arrays.asList("four"), Arrays.asList((String[]) get(applet, "tokens")));
    }

    public interface Text {
        String get() throws Exception;
    }

    /**
     * For an applet hosted with refresh 300 on the data file NAME, which isn't there: the error shows
     * on the status line, the file once written is read, and while it is gone again the error
     * shows, the applet keeps what it read, and reads the file when it comes back. text begins with
     * word, and first gives what the applet holds of the text's beginning.
     */
    public void readsTheFileOnceThere(String name, String text, String word, Text first) throws Exception {
        Assert.assertTrue(viewer.getStatus(), viewer.getStatus().startsWith("[Error]: Exception: "));
        write(name, text);
        waitUntil("the file is read", 3000, () -> word.equals(held(first)));
        Files.delete(new File(folder, name).toPath());
        waitUntil("the error shows", 3000, () -> viewer.getStatus().startsWith("[Error]: Exception: "));
        Assert.assertEquals(word, first.get());
        write(name, text.replace(word, "Renamed"));
        waitUntil("the file is read again", 3000, () -> "Renamed".equals(held(first)));
    }

    /** What the applet holds, or null while it holds nothing. */
    private static String held(Text text) throws Exception {
        try {
            return text.get();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(20);
        }
    }
}
