/*
 * Stand-in for the browser's applet host. No applet host runs on this machine, so this class plays
 * the browser's part for one applet and no more: it reads the first <applet> tag of a page and that
 * tag's <param> tags, creates the applet, hands it an AppletStub and an AppletContext, shows it in a
 * window above a status line, and calls init() and start(); closing the window calls stop() and
 * destroy(). showDocument opens nothing: it prints the URL and the target to standard output.
 *
 * Start: java -cp stubs/target/classes:FOLDER/target/classes AppletViewer PAGE
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext {
    private static final Pattern TAG = Pattern.compile("<(/?applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final URL page;
    private final Map<String, String> parameters = new HashMap<>();
    private final Label status = new Label();
    private final List<String> documents = Collections.synchronizedList(new ArrayList<>());
    private final Applet applet;
    private volatile boolean active = false;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java AppletViewer PAGE");
            System.exit(2);
        }
        AppletViewer viewer = new AppletViewer(args[0]);
        viewer.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewer.close();
                System.exit(0);
            }
        });
    }

    /** Opens the page (a path or a URL) and runs its applet as a browser would. */
    public AppletViewer(String page) throws Exception {
        this.page = toUrl(page);
        Map<String, String> tag = null;
        Matcher m = TAG.matcher(read(this.page));
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            if (tag == null && name.equals("applet"))
                tag = attributes(m.group(2));
            else if (tag != null && name.equals("/applet"))
                break;
            else if (tag != null && name.equals("param")) {
                Map<String, String> param = attributes(m.group(2));
                if (param.containsKey("name"))
                    parameters.put(param.get("name").toLowerCase(), param.getOrDefault("value", ""));
            }
        }
        if (tag == null || !tag.containsKey("code"))
            throw new IOException("no <applet code=...> tag in " + this.page);
        String code = tag.get("code").replaceFirst("\\.class$", "");
        setTitle(code);
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height"))));
        add(applet, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        setResizable(false);
        pack(); // the applet gets its size and a peer, so that init can create its buffer
        applet.setVisible(false); // no paint before init has returned
        setVisible(true);
        try {
            applet.init();
        } catch (RuntimeException e) { // a browser leaves a failed applet stopped, its status shown
            e.printStackTrace();
            return;
        }
        applet.setVisible(true);
        validate();
        active = true;
        applet.start();
    }

    /** Stops and destroys the applet and closes the window, as closing the page does. */
    public void close() {
        if (active) {
            active = false;
            applet.stop();
            applet.destroy();
        }
        dispose();
    }

    public Applet getApplet() {
        return applet;
    }

    public String getStatus() {
        return status.getText();
    }

    /** The documents the applet asked for, each as "URL TARGET". */
    public List<String> getDocuments() {
        synchronized (documents) {
            return new ArrayList<>(documents);
        }
    }

    private static URL toUrl(String page) throws MalformedURLException {
        try {
            URL url = new URL(page);
            if (url.getProtocol().length() > 1) // not a drive letter
                return url;
        } catch (MalformedURLException e) {
            // a path
        }
        return new File(page).getAbsoluteFile().toURI().toURL();
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> result = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            result.put(m.group(1).toLowerCase(), value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return result;
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        try {
            return new URL(page, ".");
        } catch (MalformedURLException e) {
            return page;
        }
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        pack();
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(List.of(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        documents.add(url + " " + target);
        System.out.println("showDocument: " + url + " " + target);
    }

    public void showStatus(String text) {
        status.setText(text);
        System.out.println("status: " + text);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
