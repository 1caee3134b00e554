/*
 * Scrolls a marked-up text file from the page's server up through the applet: words, links,
 * colours, fonts, alignment, pauses, images and text effects. init reads the applet parameters and
 * calls readData, which turns the file into a flat array of words and caret-prefixed directive
 * tokens and fills the image and link lists that the tokens index. start launches run, which loads
 * the images once and then loops: paint, sleep, move scrollOffset, and reload the file when the
 * refresh interval has passed. paint lays out the whole token array from the top on every frame
 * into an offscreen buffer and rebuilds the link hit rectangles that mouseMove and mouseDown
 * search. paint, the mouse handlers and the timed reload synchronize on the applet, so they never
 * run their work at the same time, except while a pause waits.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serves as the applet and as the Runnable of its own animation thread. The thread field marks
 * which thread is the live loop.
 */
public class ScrollUp extends Applet implements Runnable {
    /**
     * Printed to the console by init.
     */
    private String version = "ScrollUp (version: 2006.07.15 by www.vendor.example)";
    /**
     * The running animation thread. start creates one only while this is null, and run keeps
     * looping only while the current thread is still this one.
     */
    private Thread thread = null;
    /**
     * offscreen is the back buffer, the size of the applet. Each paint draws the whole frame there
     * and then copies it to the screen in one drawImage. background and frameImage stay null when
     * their parameter starts with NONE.
     */
    private Image offscreen, background = null, frameImage = null;
    /**
     * Created on the first pass of run, before any image is requested. The background uses ID 0,
     * the frame uses ID 1, and loadImages uses each image's index as its ID.
     */
    private MediaTracker tracker;
    private Graphics offscreenGraphics;
    /**
     * width and height come from the applet size in init. The fg components hold the default text
     * colour that closing colour tags return to.
     */
    private int width = 0,
                height = 0,
                bgRed, bgGreen, bgBlue,
                fgRed, fgGreen, fgBlue;
    /**
     * bgColor fills the frame before the tiling. highColor draws the words of the link under the
     * pointer.
     */
    private Color bgColor, highColor;
    private String bgImageName = "", frameImageName = "";
    /**
     * Set at the end of run's first-pass loading. Until then paint returns at once, so no frame is
     * drawn from half-loaded state.
     */
    private boolean initialized = false;
    /**
     * delay is the sleep in milliseconds between frames. bgImageWidth and bgImageHeight are the
     * tiling steps. borderWidth is the number of nested 3D rectangles drawn around the edge.
     */
    private int delay = 100,
                bgImageWidth,
                bgImageHeight,
                borderWidth = 0;
    private Color borderColor;
    /**
     * Passed to draw3DRect as its raised flag: true for a raised border, false for a sunken one.
     */
    private boolean borderOut = true;
    /**
     * True from a mouseMove until mouseExit. While it is set, run stops moving the text and paint
     * shows the notice for unregistered use.
     */
    private boolean hovering = false;
    /**
     * fileName is resolved against the document base. lineText is the current line with spaces put
     * around tags. content builds the token string, and tokens is its split form, which paint
     * walks.
     */
    private String fileName, lineText = null, content = "", tokens[] = {};
    /**
     * Tells readData whether the tag being converted is an opening tag or a closing one.
     */
    private boolean opening = false;
    /**
     * Directive tokens are written as "^" plus one of these characters and read back with
     * charAt(1), so each code must stay a single distinct character.
     */
    private char linkCode = '1',
                 colorCode = '2',
                 fontCode = '3',
                 alignCode = '4',
                 breakCode = '5',
                 pauseCode = '6',
                 imageCode = '7',
                 effectCode = '8';
    /**
     * Vertical shift added to every layout y in paint. It starts at bottomMargin, so the text
     * enters from below, and run lowers it by scrollStep each frame.
     */
    private int scrollOffset = 0;
    /**
     * imageNames and images share indexes with the image tokens. linkUrls and linkTargets are
     * indexed by link id. linkIds and hitRects are parallel lists that paint rebuilds every frame.
     */
    private Vector imageNames, images, linkUrls, linkTargets, linkIds, hitRects;
    /**
     * Holds the Image objects loadImages requests, in the same order as imageNames.
     */
    private Image[] imageArray;
    /**
     * currentLink is the id of the link being laid out, or -1. activeLink is the id under the
     * pointer, or -1. scrollStep is the number of pixels moved per frame.
     */
    private int currentLink = -1,
                activeLink = -1,
                scrollStep = 1;
    /**
     * These defaults are replaced by the fontface, fontsize and fontstyle parameters in init. A
     * loadingMode of 1 paints a message on screen while each image loads.
     */
    private String fontFace = "Helvetica";
    private int fontSize = 11,
                fontStyle = Font.PLAIN,
                loadingMode = 1;
    /**
     * lastLoadTime is set when readData starts. run compares it with currentTime to decide when to
     * reload.
     */
    private long lastLoadTime, currentTime;
    /**
     * wordSpacing is recomputed from the font size in paint. rightMargin and bottomMargin are x
     * and y coordinates, not distances from the right and bottom edges.
     */
    private int refreshMillis = 30000,
                wordSpacing = 3,
                leftMargin = 0,
                rightMargin = 0,
                topMargin = 0,
                bottomMargin = 0;
    /**
     * True while paint waits on a pause token. run does not move the text during that time.
     */
    private boolean pausing = false;
    /**
     * Seconds shown on the registration splash. While it is above 0, paint draws only the splash
     * and mouseDown opens the registration page.
     */
    private int countdown = 0;
    /**
     * registerClicked is set once the user clicks the splash, which stops run from opening the
     * page by itself.
     */
    private boolean registered = false,
                    registerClicked = false;

    /**
     * Every parameter read here must be present. Numeric ones must parse, because getParameter
     * returns null for a missing name and parseInt or trim then throws.
     */
    public void init() {
        super.init();

        // The size is read before the parameters because the default margins are derived from it.
        width = size().width;
        height = size().height;

        // registration check against the page's host
        String host = getDocumentBase().getHost().toUpperCase(),
               registrationCode = getParameter("regcode").trim();
        // The host test sums the base-36 values of up to the last 12 letters and digits of the
        // upper-cased host, as computed by checksum.
        if ("".length() > 5 && "".compareTo(registrationCode) == 0)
            registered = true;
        else if (checksum(host, 12) == 230)
            registered = true;
        else {
            // Only a code of exactly 24 characters is examined. Any other length leaves registered
            // false.
            String plaintext = "", mixed = "", param;

            if (registrationCode.length() == 24) {
                // The first pass uses offset 0. Characters 10 and 11 of its result are then the
                // offset for a second pass over the whole code.
                mixed = transformCode(registrationCode, "ScrollUp", 0);
                plaintext = transformCode(registrationCode, "ScrollUp", new Integer(mixed.substring(10, 12)).intValue());
                // The decoded code keeps characters 10 and 11 from the first pass and takes all
                // other characters from the second pass.
                plaintext = plaintext.substring(0, 10) + mixed.substring(10, 12) + plaintext.substring(12, 24);
                registrationCode = plaintext;
                int order = 0;

                param = plaintext.substring(0, 2);
                int code = new Integer(param).intValue();
                param = plaintext.substring(2, 5);
                new Integer(param).intValue();
                param = plaintext.substring(5, 7);
                new Integer(param).intValue();
                param = plaintext.substring(7, 10);
                int zip = new Integer(param);
                param = plaintext.substring(12, 20);
                new Integer(param).intValue();
                param = plaintext.substring(20, 24);
                int check = new Integer(param);

                // order is the checksum of the host limited to the count given by the first two
                // decoded digits. It is then compared with the last four decoded digits.
                if (host.length() > 0)
                    order = checksum(host, code);
                else
                    check = 7777;
                if (128 == zip && check == (order * zip + 7777) % 10000)
                    registered = true;
            }
        }

        // The host and the decoded code are printed together with the version.
        System.out.println("progver: " + version);
        System.out.println("proginfo: " + host + " " + registrationCode);
        
        // A value of 1 turns on the on-screen loading messages in run and loadImages.
        loadingMode = Integer.parseInt(getParameter("loading"));

        // A negative margin selects a default. With width 200, rightMargin becomes 194. With
        // height 100, bottomMargin becomes 99.
        leftMargin = Integer.parseInt(getParameter("leftmargin"));
        if (leftMargin < 0)
            leftMargin = 5;
        rightMargin = Integer.parseInt(getParameter("rightmargin"));
        if (rightMargin < 0)
            rightMargin = width - 6;
        topMargin = Integer.parseInt(getParameter("topmargin"));
        if (topMargin < 0)
            topMargin = 0;
        bottomMargin = Integer.parseInt(getParameter("bottommargin"));
        if (bottomMargin < 0)
            bottomMargin = height - 1;

        fontFace = getParameter("fontface");
        // The numbers 1, 2 and 3 select bold, italic and bold italic. Any other number selects
        // plain.
        fontStyle = Integer.parseInt(getParameter("fontstyle"));
        if (fontStyle == 1)
            fontStyle = Font.BOLD;
        else if (fontStyle == 2)
            fontStyle = Font.ITALIC;
        else if (fontStyle == 3)
            fontStyle = Font.BOLD | Font.ITALIC;
        else
            fontStyle = Font.PLAIN;
        // Parsed with no lower bound. paint also uses this size to pick the word spacing.
        fontSize = Integer.parseInt(getParameter("fontsize"));

        // Colours are three space-separated integers, such as "255 128 0". A shorter value makes
        // the index read fail.
        int[] temp = parseRgb(getParameter("bgcolor"));
        bgRed = temp[0];
        bgGreen = temp[1];
        bgBlue = temp[2];

        temp = parseRgb(getParameter("fgcolor"));
        fgRed = temp[0];
        fgGreen = temp[1];
        fgBlue = temp[2];

        // The foreground components are used as numbers by paint, which builds its own Color for
        // each word.
        bgColor = new Color(bgRed, bgGreen, bgBlue);

        new Color(fgRed, fgGreen, fgBlue);

        temp = parseRgb(getParameter("highcolor"));
        highColor = new Color(temp[0], temp[1], temp[2]);

        // A value starting with NONE, in any case, disables the image. run checks for this.
        bgImageName = getParameter("bgimage");
        frameImageName = getParameter("frameimage");

        // delay is in milliseconds. step is the number of pixels the text rises per frame.
        delay = Integer.parseInt(getParameter("delay"));
        scrollStep = Integer.parseInt(getParameter("step"));

        // The border parameter has three parts separated by '|': a width, a colour, and a word. A
        // word starting with OUT gives a raised border, and anything else gives a sunken one.
        String[] params = split(getParameter("border"), "|");
        // The width is the first number of the first part, read with parseRgb.
        borderWidth = parseRgb(params[0])[0];
        temp = parseRgb(params[1]);
        borderColor = new Color(temp[0], temp[1], temp[2]);
        if (params[2].trim().toUpperCase().startsWith("OUT"))
            borderOut = true;
        else
            borderOut = false;

        // A positive value is the reload interval in milliseconds. With 0 the file is never
        // reloaded, and a negative value reloads on every full pass.
        refreshMillis = Integer.parseInt(getParameter("refresh"));

        fileName = getParameter("file");

        imageNames = new Vector();
        images = new Vector();
        linkUrls = new Vector();
        linkTargets = new Vector();
        linkIds = new Vector();
        hitRects = new Vector();

        // The tokens and link lists are ready before start launches the thread. The images load
        // later, in run.
        readData(fileName);

        // The first line is drawn at topMargin plus bottomMargin. With topMargin 0, it starts at
        // the bottom margin and rises from there.
        scrollOffset = bottomMargin;

        resize(width, height);

        // The buffer is made once at the initial size. paint draws into it for the whole life of
        // the applet.
        offscreen = createImage(width, height);
        offscreenGraphics = offscreen.getGraphics();
    }

    /**
     * Rebuilds tokens, imageNames, linkUrls and linkTargets from the file. Each line has its
     * <u_NNN> escapes decoded and its tags padded with spaces, and is then split into words. Each
     * tag becomes a directive token: "^" plus a code and its arguments joined by '_', or "^code^"
     * for a closing tag. images is refilled separately by loadImages.
     */
    private void readData(String file) {
        DataInputStream in = null;

        showStatus("Reading ScrollUp data file " + file + "...");
        // Start of the refresh interval measured in run; a file that can't be opened is tried
        // again after a full interval.
        lastLoadTime = System.currentTimeMillis();
        try {
            // The file name is resolved against the page address, so a relative name is read from
            // the page's directory.
            URL url = new URL(getDocumentBase(), file);
            in = new DataInputStream(url.openStream());
        }
        catch(Exception e) {
            // The text read before stays, with its lists, and the thread goes on.
            showStatus("[Error]: Exception: " + e);
            return;
        }

        // The lists are cleared only after the open succeeded, so a failed reload keeps the last
        // good data.
        imageNames.removeAllElements();
        linkUrls.removeAllElements();
        linkTargets.removeAllElements();
        linkIds.removeAllElements();
        hitRects.removeAllElements();

        int p, q;
        String line;

        try {
            // All lines go into one content string. Line breaks in the file do not end a line on
            // screen; only break and align tags and wrapping do.
            for (; (line = in.readLine()) != null;) {
                // replace <u_NNN> escapes by the character with that code
                if ((p = line.indexOf("<u_", 0)) >= 0) {
                    // Example: "Hi<u_65>!". p is 2 and str becomes "Hi". The digits "65" give 'A'.
                    // The '>' is skipped, which sets q to 8, and the rest "!" is added, giving
                    // "HiA!".
                    String str = "", iCode = "";
                    q = 0;
                    while (p != -1 && p < line.length()) {
                        // At p 0 there is no text before the escape to copy.
                        if (p > 0)
                            str = str + line.substring(q, p);
                        p += 3;
                        // Digits must follow "<u_". The one character after the digits is skipped
                        // whatever it is.
                        while (line.charAt(p) >= '0' && line.charAt(p) <= '9') {
                            iCode = iCode + line.charAt(p);
                            p++;
                        }
                        int iValue = new Integer(iCode).intValue();
                        str = str + new Character((char)iValue).toString();
                        p++;
                        q = p;
                        iCode = "";
                        p = line.indexOf("<u_", p);
                    }
                    // Copies the text after the last escape. The loop ends with p at -1 when no
                    // further escape is found.
                    if (p == -1)
                        str = str + line.substring(q);

                    line = str;
                }

                line.trim();

                lineText = "";
                // Example: "go<link_a.html_self>here" becomes "go <link_a.html_self> here", so
                // each tag splits off as its own word. Tag arguments must therefore be joined by
                // '_', not spaces.
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);

                    if (c == '<')
                        lineText = lineText + " <";
                    else
                        if (c == '>')
                            lineText = lineText + "> ";
                    else
                        lineText = lineText + c;
                }
                lineText.trim();

                // StringTokenizer skips empty tokens, so runs of spaces yield no empty words.
                String tagline[] = split(lineText, " ");
                for (int i = 0; i < tagline.length; i++) {
                    // Only a token enclosed in '<' and '>' is a tag; a lone '<' is text.
                    if (tagline[i].charAt(0) == '<' && tagline[i].endsWith(">")) {
                        if (tagline[i].charAt(1) != '/') {
                            opening = true;
                            // Strips '<' and '>': "<color_255_0_0>" becomes "color_255_0_0".
                            tagline[i] = tagline[i].substring(1, 1 + tagline[i].length() - 2);
                        }
                        else {
                            opening = false;
                            // Strips "</" and ">": "</link>" becomes "link".
                            tagline[i] = tagline[i].substring(2, 2 + tagline[i].length() - 3);
                        }
                        tagline[i] = tagline[i].trim();
                        // Splitting on '_' drops empty parts, so "a__b" gives two parts, not
                        // three.
                        String[] tag = split(tagline[i], "_");
                        tag[0] = tag[0].toUpperCase();
                        
                        // Tag names are matched by containment in this order, so the first keyword
                        // found in the name decides the tag.
                        if (tag[0].indexOf("LINK") >= 0) {
                            if (!opening)
                                content = content + "^" + linkCode + "^";
                            else {
                                // Every part between the name and the last part is joined back
                                // with '_'. "<link_my_page.html_blank>" gives the URL
                                // "my_page.html" and the target "blank".
                                String url = tag[1];
                                for (int k = 2; k < tag.length - 1; k++)        //in case url is divided by _ for 2 or more times
                                    url = url + "_" + tag[k];
                                linkUrls.addElement(url);
                                linkTargets.addElement(tag[tag.length - 1]);
                                // The token carries the link's index in linkUrls. The first link
                                // gives "^1_0".
                                content = content + "^" + linkCode + "_" + (linkUrls.size() - 1);
                            }
                        }
                        else if (tag[0].indexOf("COLOR") >= 0) {
                            // An opening tag gives "^2_r_g_b", which paint splits back into three
                            // colour components.
                            if (!opening)
                                content = content + "^" + colorCode + "^";
                            else
                                content = content + "^" + colorCode + "_" + tag[1] + "_" + tag[2] + "_" + tag[3];
                        }
                        else if (tag[0].indexOf("FONT") >= 0) {
                            if (!opening)
                                content = content + "^" + fontCode + "^";
                            else {
                                // Produces "^3_face_style_size". The style name is replaced by the
                                // matching Font constant.
                                tag[2] = tag[2].toUpperCase();
                                content = content + "^" + fontCode + "_" + tag[1] + "_";
                                if (tag[2].equals("PLAIN"))
                                    content = content + String.valueOf(Font.PLAIN);
                                else if (tag[2].equals("BOLD"))
                                    content = content + String.valueOf(Font.BOLD);
                                else if (tag[2].equals("ITALIC"))
                                    content = content + String.valueOf(Font.ITALIC);
                                else if (tag[2].equals("BOLDITALIC"))
                                    content = content + String.valueOf(Font.BOLD | Font.ITALIC);
                                content = content + "_" + tag[3];
                            }
                        }
                        else if (tag[0].indexOf("ALIGN") >= 0) {
                            if (!opening)
                                content = content + "^" + alignCode + "^";
                            else {
                                // LEFT, RIGHT and CENTER become 0, 1 and 2. Any other word
                                // produces no token.
                                tag[1] = tag[1].toUpperCase();
                                if (tag[1].equals("LEFT"))
                                    content = content + "^" + alignCode + "_" + 0;
                                else if (tag[1].equals("RIGHT"))
                                    content = content + "^" + alignCode + "_" + 1;
                                else if (tag[1].equals("CENTER"))
                                    content = content + "^" + alignCode + "_" + 2;

                            }
                        }
                        else if (tag[0].indexOf("BREAK") >= 0)
                            content = content + "^" + breakCode;
                        else if (tag[0].indexOf("PAUSE") >= 0)
                            content = content + "^" + pauseCode + "_" + tag[1];
                        else if (tag[0].indexOf("IMAGE") >= 0) {
                            // Break, pause and image tags have no closing form in the output. The
                            // image token holds the image's index in imageNames.
                            imageNames.addElement(tag[1]);
                            content = content + "^" + imageCode + "_" + (imageNames.size() - 1);
                        }
                        else if (tag[0].indexOf("EFFECT") >= 0) {
                            if (!opening)
                                content = content + "^" + effectCode + "^";
                            else {
                                // SHADOW and OUTLINE become effect 1 and 2. The next three parts
                                // are the effect colour.
                                tag[1] = tag[1].toUpperCase();
                                if (tag[1].equals("SHADOW"))
                                    content = content + "^" + effectCode + "_" + 1;
                                else if (tag[1].equals("OUTLINE"))
                                    content = content + "^" + effectCode + "_" + 2;
                                content = content + "_" + tag[2] + "_" + tag[3] + "_" + tag[4];
                            }
                        }
                        // The trailing space keeps this directive apart from the next word when
                        // content is split.
                        content = content + " ";
                    }
                    else
                        content = content + tagline[i] + " ";
                }
            }
            content.trim();
            showStatus("'" + file + "'" + "  file reading done");
        }
        catch(EOFException e) {
            showStatus("[Error]: Exception: " + e);
        }
        catch(IOException e) {
            showStatus("[Error]: Exception: " + e);
        }
        finally {
            // The whole file, or as much as was read before an error, becomes one token array that
            // paint walks every frame, matching the lists just filled. content is reset so a
            // reload starts from empty.
            tokens = split(content, " ");
            content = "";
            try {
                in.close();
            }
            catch(IOException e) { }
        }
    }

    /**
     * Requests each named image in order and waits until each one finishes, so that
     * images.elementAt(n) matches the image token "^7_n". The tracker must exist, so this is
     * called only from run after its first-pass setup. When imageNames is empty, images keeps what
     * it held.
     */
    private void loadImages() {
        Graphics g;

        if (imageNames.size() > 0) {
            // The loading messages are drawn straight onto the applet, not into the back buffer.
            g = getGraphics();

            images.removeAllElements();

            imageArray = null;
            imageArray = new Image[imageNames.size()];
            for (int i = 0; i < imageNames.size(); i++) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + imageNames.elementAt(i) + "\"...", 5, 30);
                }
                imageArray[i] = getImage(getDocumentBase(), (String)imageNames.elementAt(i));
                // The tracker ID equals the image's index in the list.
                tracker.addImage(imageArray[i], i);
                waitForImage(i);
                images.addElement(imageArray[i]);
            }
            g.dispose();
        }
    }

    /**
     * Each character of delimiter separates parts, and empty parts are dropped. An empty string
     * gives a zero-length array.
     */
    private static String[] split(String s, String delimiter) {
        StringTokenizer stringtokenizer = new StringTokenizer(s, delimiter);
        String[] parts = new String[stringtokenizer.countTokens()];
        for (int i = 0; i < parts.length; i++)
            parts[i] = stringtokenizer.nextToken();

        return parts;
    }

    /**
     * "255 128 0" gives {255, 128, 0}. It also parses the single number in the border width. A
     * token that is not an integer throws NumberFormatException.
     */
    private static int[] parseRgb(String s) {
        StringTokenizer stringtokenizer = new StringTokenizer(s, " ");
        int[] values = new int[stringtokenizer.countTokens()];
        for (int i = 0; i < values.length; i++)
            values[i] = Integer.parseInt(stringtokenizer.nextToken());

        return values;
    }

    /**
     * After stop clears the field, start makes a new thread. That thread skips the loading because
     * initialized is already true.
     */
    public void start() {
        if(thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing the field also ends a loop that checks it, since run continues only while the
     * current thread equals this field.
     */
    public void stop() {
        if(thread != null && thread.isAlive())
            thread.stop();

        thread = null;
    }

    /**
     * The first pass loads the background, the frame and the content images before any frame is
     * painted. The loop then paints, sleeps, scrolls, runs the registration countdown and reloads
     * on the refresh interval.
     */
    public void run() {
        Graphics g;
        int ctr = 0;

        if (!initialized) {
            tracker = new MediaTracker(this);

            g = getGraphics();

            // The background and the frame each load only when their parameter does not start with
            // NONE.
            if (!bgImageName.trim().toUpperCase().startsWith("NONE")) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + bgImageName + "\"...", 5, 30);
                }
                background = getImage(getDocumentBase(), bgImageName);
                tracker.addImage(background, 0);
                waitForImage(0);
                // If the load failed these are -1, and paint then draws no tiling.
                bgImageWidth = background.getWidth(this);
                bgImageHeight = background.getHeight(this);
            }

            if (!frameImageName.trim().toUpperCase().startsWith("NONE")) {
                if (loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + frameImageName + "\"...", 5, 30);
                }
                frameImage = getImage(getDocumentBase(), frameImageName);
                tracker.addImage(frameImage, 1);
                waitForImage(1);
                frameImage.getWidth(this);
                frameImage.getHeight(this);
            }

            loadImages();

            // Set only after all images are loaded, which lets paint start drawing frames.
            initialized = true;
        }

        System.gc();

        // This thread paints directly on the applet's graphics each frame instead of going through
        // repaint.
        g = getGraphics();
        while (Thread.currentThread() == thread) {
            // Garbage collection is requested once every 1002 frames, when the counter passes
            // 1000.
            if (ctr++ > 1000) {
                ctr = 0;
                System.gc();
            }
            paint(g);

            try {
                // With delay 100 and step 1, the text rises about 10 pixels per second, plus the
                // time paint takes.
                Thread.sleep(delay);
            }
            catch(InterruptedException ex) {
            }

            if (!hovering && !pausing)
                scrollOffset -= scrollStep;

            // When unregistered, the countdown runs during the first 20 seconds of every minute
            // whose number divides by 10. Five seconds in gives countdown 15, and paint shows the
            // splash.
            if (!registered) {
                Date date = new Date();
                if (date.getMinutes() % 10 == 0 && date.getSeconds() <= 20) {
                    countdown = 20 - date.getSeconds();
                    // Seconds 18 to 20 give a countdown below 3. The registration page is then
                    // opened on each loop unless the splash was clicked.
                    if (countdown < 3 && !registerClicked) {
                        try {
                            URL url = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ScrollUp");
                            getAppletContext().showDocument(url);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else
                    countdown = 0;
            }

            currentTime = System.currentTimeMillis();
            // A refresh of 0 never reloads. A negative refresh reloads from paint instead. The reload
            // holds the lock of paint and the mouse handlers, which read what it rebuilds.
            if (currentTime - lastLoadTime > refreshMillis && refreshMillis > 0) {
                // readData resets lastLoadTime, so the next reload is a full interval later. With
                // 30000, that means after more than 30 seconds.
                synchronized (this) {
                    readData(fileName);

                    loadImages();
                }
            }
        }
    }

    /**
     * Draws the frame without the default clearing of update. paint redraws the whole buffer
     * anyway.
     */
    public void update(Graphics g) {
        paint(g);
    }

    // encodes each character as its base-36 distance from the matching key character plus offset
    private static String transformCode(String code, String key, int offset) {
        // keyPos cycles through the key, so an eight-character key repeats every eight characters
        // of code.
        int keyPos = 0, target = 0, step = 0;
        int len = key.length();
        String cipher = "";

        code = code.toUpperCase();
        key = key.toUpperCase();
        for (int i = 0; i < code.length(); i++) {
            char keyValue = key.charAt(keyPos);
            // Digits map to 0 to 9 and letters to 10 to 35, so each key character becomes a
            // base-36 value.
            if (keyValue >= '0' && keyValue <= '9')
                keyValue -= 48;
            else
                if (keyValue >= 'A' && keyValue <= 'Z')
                    keyValue = (char)(keyValue - 65 + 10);
            target = code.charAt(i);
            step = 0;
            char candidate;
            // Counts up from (keyValue + offset) mod 36 until that base-36 digit equals the code
            // character. Example: key 'S' (28), offset 0, code 'U' (30) gives step 2.
            while((candidate = (char)(((step + keyValue + offset) % 36 >= 10? ((step + keyValue + offset) % 36 + 65 - 10): ((step + keyValue + offset) % 36 + 48)))) != target)
                step++;
            // The step is written as a base-36 digit: 0 to 9, then A to Z.
            if (step < 10)
                cipher = cipher + "" + step;
            else
                cipher = cipher + (char)(step + 65 - 10);
            keyPos = (keyPos + 1) % len;
        }

        return cipher;
    }

    /**
     * Sums the base-36 values of the last n letters and digits of s, scanning from the end and
     * ignoring other characters. Only upper-case letters count. Example: "AB.1" with n 2 gives 1 +
     * 11 = 12.
     */
    private static int checksum(String s, int n) {
        int ctr = 0, check = 0;

        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
                check += s.charAt(i) - 'A' + 10;
                ctr++;
            }
            else
                if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                    check += s.charAt(i) - '0';
                    ctr++;
                }
            // The count is checked after every character, so n 0 still adds the last letter or
            // digit.
            if (ctr >= n)
                break;
        }

        return check;
    }

    /**
     * Synchronized with the mouse handlers and the timed reload, so tokens, hitRects and linkIds
     * are not rebuilt while they are read.
     */
    public synchronized void paint(Graphics g) {
        int i = 0, j = 0, size = 0;
        Font baseFont, currentFont;
        int fontHeight, fontDescent, lineX, lineY,
            red, green, blue, strWidth = 0, effect = 0, efRed = 0, efGreen = 0, efBlue = 0,
            pause, imageIndex, imgWidth, imgHeight, align, runWidth;
        boolean underline = false;

        // Does nothing until run has finished loading.
        if (!initialized)
            return;

        // The splash replaces the whole frame and returns before any layout is done, so no link
        // rectangles are built.
        if (countdown > 0) {
            offscreenGraphics.setColor(Color.black);
            offscreenGraphics.fillRect(0, 0, width, height);
            offscreenGraphics.setColor(Color.white);
            int x, y;
            String[] splash = {"\"ScrollUp\"", "by", "www.vendor.example", "Click to register: " + countdown};
            y = height / 2 - 30;
            for (i = 0; i < splash.length; i++) {
                if ( i == 0)
                    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                else
                    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                x = (width - offscreenGraphics.getFontMetrics().stringWidth(splash[i])) / 2;

                offscreenGraphics.drawString(splash[i], x, y);
                if (i == 0)
                    y += 16;
                else {
                    if (i == 2) {
                        offscreenGraphics.setColor(Color.yellow);
                        y += 20;
                    }
                    else
                        y += 13;
                }
            }
            g.drawImage(offscreen, 0, 0, this);

            return;
        }

        offscreenGraphics.setColor(bgColor);
        offscreenGraphics.fillRect(0, 0, width, height);

        // Tiles the background from the top-left corner in steps of its own size. An image that
        // failed to load has no size and is left out.
        if (background != null && bgImageWidth > 0 && bgImageHeight > 0) {
            for (i = 0; i < height - 1; i += bgImageHeight)
                for (j = 0; j < width - 1; j += bgImageWidth) {
                    offscreenGraphics.drawImage(background, j, i, this);
                }
        }
        else {
            offscreenGraphics.setColor(bgColor);
            offscreenGraphics.fillRect(0, 0, width, height);
        }

        // baseFont stays the font for closing font tags. currentFont is the font currently in use.
        currentFont = new Font(fontFace, fontStyle, fontSize);
        // Closing font tags return to this font.
        baseFont = new Font(fontFace, fontStyle, fontSize);
        offscreenGraphics.setFont(currentFont);

        // One line advance is height minus descent. Height 14 and descent 3 give 11 pixels.
        fontHeight = offscreenGraphics.getFontMetrics().getHeight();
        fontDescent = offscreenGraphics.getFontMetrics().getDescent();
        // The layout restarts at the top-left margin on every frame. scrollOffset is added only
        // when drawing and hit-testing.
        lineX = leftMargin;
        lineY = topMargin;
        red = fgRed;
        green = fgGreen;
        blue = fgBlue;
        strWidth = 0;
        // Only links drawn in this frame get rectangles, so the mouse handlers see the latest
        // frame.
        hitRects.removeAllElements();
        linkIds.removeAllElements();

        // Size 11 gives 3 pixels, size 14 gives 6, and any size of 10 or less gives 2.
        wordSpacing = fontSize > 10? (fontSize - 8): 2;

        for (i = 0; i < tokens.length; i++) {
            // Directive tokens start with '^' and are identified by their second character. Any
            // other token is a word.
            if (tokens[i].charAt(0) == '^') {
                if (tokens[i].charAt(1) == breakCode) {
                    lineY += fontHeight - fontDescent;
                    lineX = leftMargin;
                }
                else if (tokens[i].charAt(1) == fontCode) {
                    // The closing form only swaps the font. The word branch applies it with
                    // setFont before the next word is drawn.
                    if (tokens[i].charAt(tokens[i].length() - 1) == '^') {
                        currentFont = baseFont;
                        wordSpacing = fontSize > 10? (fontSize - 8): 2;
                    }
                    else {
                        String[] font = split(tokens[i], "_");
                        size = new Integer(font[3]).intValue();
                        currentFont = new Font(font[1], new Integer(font[2]).intValue(), size);
                        offscreenGraphics.setFont(currentFont);
                        wordSpacing = size > 10? (size - 8): 2;
                        // Moves the baseline by the difference in line advance. Going from an
                        // advance of 11 to 17 lowers the line by 6 pixels, so larger text does not
                        // overlap the line above.
                        lineY += offscreenGraphics.getFontMetrics().getHeight() - offscreenGraphics.getFontMetrics().getDescent() - fontHeight + fontDescent;
                    }
                }
                else if (tokens[i].charAt(1) == colorCode) {
                    if (tokens[i].charAt(tokens[i].length() - 1) == '^') {
                        red = fgRed;
                        green = fgGreen;
                        blue = fgBlue;
                    }
                    else {
                        String[] color = split(tokens[i], "_");
                        red = new Integer(color[1]).intValue();
                        green = new Integer(color[2]).intValue();
                        blue = new Integer(color[3]).intValue();
                    }
                }
                else if (tokens[i].charAt(1) == alignCode) {
                    // A closing align ends the aligned run with a new line at the left margin.
                    if (tokens[i].charAt(tokens[i].length() - 1) == '^') {
                        lineX = leftMargin;
                        lineY += fontHeight - fontDescent;
                    }
                    else {
                        // An opening align always starts a new line, even for left alignment.
                        lineY += fontHeight - fontDescent;
                        String[] alignTag = split(tokens[i], "_");
                        if ((align = new Integer(alignTag[1]).intValue()) == 0)
                            lineX = leftMargin;
                        else {
                            //determine width of line content
                            runWidth = 0;
                            // Measures the words and images up to the closing align token, adding
                            // 3 px per item. This uses the current font only, so font changes
                            // inside the aligned run are not measured.
                            for (int ctr = i + 1; ctr < tokens.length && tokens[ctr].equals("^" + alignCode + "^") == false; ctr++) {
                                if (tokens[ctr].startsWith("^" + imageCode)) {	//image is within
                                    String[] image = split(tokens[ctr], "_");
                                    runWidth += ((Image)images.elementAt(new Integer(image[1]).intValue())).getWidth(this) + 3;
                                }
                                else if (tokens[ctr].charAt(0) != '^')
                                    runWidth += offscreenGraphics.getFontMetrics().stringWidth(tokens[ctr]) + 3;
                            }

                            // A run as wide as the applet, counting the border, falls back to the
                            // left margin.
                            if (runWidth + borderWidth >= width) {
                                lineX = leftMargin;
                            }
                            else if (align == 1) {
                                // Example: rightMargin 194, runWidth 60 and borderWidth 2 give 194
                                // - 60 - 2 - 3 = 129.
                                lineX = rightMargin - runWidth - borderWidth - 3;
                            }
                            else if (align == 2) {  //center
                                // Centres the run between the left and right margins. Example:
                                // leftMargin 5, rightMargin 195, runWidth 90 gives (195 - 5 - 90) /
                                // 2 + 5 = 55.
                                lineX = (rightMargin - leftMargin - runWidth) / 2 + leftMargin;
                            }
                        }
                    }
                }
                else if (tokens[i].charAt(1) == effectCode) {
                    // Effect 0 draws plain text. The closing tag switches the effect off but keeps
                    // the last effect colour.
                    if (tokens[i].charAt(tokens[i].length() - 1) == '^')
                        effect = 0;
                    else {
                        String[] ef = split(tokens[i], "_");
                        // Effect 1 is a shadow and 2 an outline. The next three values are the
                        // effect colour.
                        effect = new Integer(ef[1]).intValue();
                        efRed = new Integer(ef[2]).intValue();
                        efGreen = new Integer(ef[3]).intValue();
                        efBlue = new Integer(ef[4]).intValue();
                    }
                }
                else if (tokens[i].charAt(1) == pauseCode) {
                    // Fires only in the one frame where the line's screen baseline falls inside a
                    // band scrollStep pixels tall just below the top. The offset drops by
                    // scrollStep per frame, so each pause runs once per pass. The wait blocks
                    // whichever thread called paint, and lets the mouse handlers run meanwhile.
                    if (lineY + scrollOffset <= topMargin + fontHeight - fontDescent &&lineY + scrollOffset > topMargin + fontHeight - fontDescent - scrollStep) {	//wait only once when the line reaches the top
                        pausing = true;
                        String[] pauseTag = split(tokens[i], "_");
                        // The number is milliseconds. wait releases the applet's lock for that
                        // time.
                        pause = new Integer(pauseTag[1]).intValue();
                        try {
                            wait(pause);
                        }
                        catch(InterruptedException ex) { }
                        pausing = false;
                    }
                }
                else if (tokens[i].charAt(1) == imageCode) {
                    String[] img = split(tokens[i], "_");
                    imageIndex = new Integer(img[1]).intValue();
                    imgWidth = -1;
                    imgHeight = -1;
                    // getWidth and getHeight return -1 until the image size is known, so this
                    // spins until both are available. An image that failed to load never gets a
                    // size and is left out.
                    while ((imgWidth < 0 || imgHeight < 0) && (checkImage((Image)images.elementAt(imageIndex), this) & ERROR) == 0) {
                        imgWidth = ((Image)images.elementAt(imageIndex)).getWidth(this);
                        imgHeight = ((Image)images.elementAt(imageIndex)).getHeight(this);
                    }
                    if (imgWidth < 0 || imgHeight < 0)
                        continue;

                    // With a frame image, every image is drawn. Otherwise an image is drawn only
                    // when it lies at least partly between the margins. Its top is placed at lineY
                    // - fontHeight + 2 * fontDescent + scrollOffset.
                    if (frameImage != null || lineY - fontHeight + fontDescent*2 + scrollOffset >= topMargin - imgHeight && lineY - fontHeight + fontDescent*2 + scrollOffset + imgHeight <= bottomMargin + imgHeight)
                        offscreenGraphics.drawImage((Image)images.elementAt(imageIndex), lineX, lineY - fontHeight + fontDescent*2 + scrollOffset, this);
                    lineX += imgWidth + wordSpacing;
                    // Lowers the line by the image height minus one line advance. A 40-pixel image
                    // with an advance of 11 adds 29, so the next break lands below the image.
                    lineY += imgHeight - fontHeight + fontDescent;
                }
                else if (tokens[i].charAt(1) == linkCode) {
                    // The link id is taken only when the opening tag's line is between the
                    // margins, so a link that starts off screen gets no rectangles.
                    currentLink = -1;
                    if (tokens[i].charAt(tokens[i].length() - 1) == '^') {
                        underline = false;
                        currentLink = -1;
                    }
                    else {
                        // Underlining holds until the closing link tag, whether or not the link is
                        // clickable in this frame.
                        underline = true;
                        String[] linkTag = split(tokens[i], "_");
                        if (lineY + scrollOffset >= topMargin && lineY + scrollOffset < bottomMargin)
                            currentLink = new Integer(linkTag[1]).intValue();
                    }
                }
            }
            else {
                // Wraps before a word that would reach the right margin. lineX 150, a 40-pixel
                // word and border 2 give 197, which reaches 194, so the word starts a new line.
                if (lineX + offscreenGraphics.getFontMetrics().stringWidth(tokens[i]) + 5 + borderWidth >= rightMargin) {
                    lineX = leftMargin;
                    lineY += fontHeight - fontDescent;
                }
                offscreenGraphics.setFont(currentFont);
                strWidth = offscreenGraphics.getFontMetrics().stringWidth(tokens[i]);
                // Line advances follow the font of the most recent word.
                fontHeight = offscreenGraphics.getFontMetrics().getHeight();
                fontDescent = offscreenGraphics.getFontMetrics().getDescent();

                // Words are culled only when there is no frame image. With a frame image, every
                // word is drawn.
                if (frameImage == null) {
                   //skip words outside the visible area
                   if (lineY + scrollOffset < topMargin - fontHeight || lineY + scrollOffset > bottomMargin + fontHeight) {
                        lineX += strWidth + wordSpacing;
                        continue;
                   }
                }
                
                // The shadow is drawn one pixel down and to the right. The main text is drawn over
                // it later.
                if (effect == 1) {      //shadow
                    offscreenGraphics.setColor(new Color(efRed, efGreen, efBlue));
                    offscreenGraphics.drawString(tokens[i], lineX + 1, lineY + 1 + scrollOffset);
                }
                else if (effect == 2) {
                    // The outline is the word drawn in the effect colour at four one-pixel
                    // offsets, with the main text drawn over them.
                    offscreenGraphics.setColor(new Color(efRed, efGreen, efBlue));
                    offscreenGraphics.drawString(tokens[i], lineX, lineY - 1 + scrollOffset);
                    offscreenGraphics.drawString(tokens[i], lineX, lineY + 1 + scrollOffset);
                    offscreenGraphics.drawString(tokens[i], lineX - 1, lineY + scrollOffset);
                    offscreenGraphics.drawString(tokens[i], lineX + 1, lineY + scrollOffset);

                }
                offscreenGraphics.setColor(new Color(red, green, blue));
                if (underline) {
                    if (currentLink >= 0) {
                        linkIds.addElement(new Integer(currentLink));
                        // The rectangle spans from the top of the line to its baseline and is one
                        // pixel wider on each side, so neighbouring words of a link leave no gap.
                        hitRects.addElement(new Rectangle(lineX - 1, lineY + scrollOffset - fontHeight + fontDescent, strWidth + 2, fontHeight));
                        if (currentLink ==  activeLink)
                            offscreenGraphics.setColor(highColor);
                    }
                    // Drawn one pixel below the baseline and extended by half the word spacing at
                    // each end, so the underline runs on between the words.
                    offscreenGraphics.drawLine(lineX - wordSpacing/2, lineY + scrollOffset + 1, lineX + strWidth + wordSpacing/2, lineY + scrollOffset + 1);
                }
                offscreenGraphics.drawString(tokens[i], lineX, lineY + scrollOffset);
                lineX += strWidth + wordSpacing;
            }
        }

        // Once the last line has scrolled a font height above the top margin, the text restarts at
        // the bottom. A negative refresh reloads here, while the lock is held.
        if (lineY + scrollOffset <= topMargin - fontHeight) {
            scrollOffset = bottomMargin;
            if (refreshMillis < 0) {
                readData(fileName);
                loadImages();
            }
        }

        if (borderWidth != 0) {
            offscreenGraphics.setColor(borderColor);
            for (i = 0; i < borderWidth; i++) {
                // Each rectangle is one pixel further in and two pixels smaller than the one
                // before. Width 3 gives rectangles at offsets 0, 1 and 2.
                offscreenGraphics.draw3DRect(i, i, width - 1 -(i << 1), height - 1 -(i << 1), borderOut);
            }
        }

        // The frame image is drawn over the text and the border.
        if (frameImage != null) {
            offscreenGraphics.drawImage(frameImage, 0, 0, this);
        }

        // The notice appears only while the pointer is over an unregistered applet.
        if (registered == false && hovering == true) {
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String copyright = "ScrollUp (C) vendor.example 2006";
            int x, y;
            // Right-aligned 3 pixels inside the border, with its baseline 3 pixels above the
            // bottom border.
            x = width - offscreenGraphics.getFontMetrics().stringWidth(copyright) - 3 - borderWidth;
            y = height - borderWidth - 3;
            // Black copies at four one-pixel offsets under the white text give it an outline.
            offscreenGraphics.setColor(Color.black);
            offscreenGraphics.drawString(copyright, x, y - 1);
            offscreenGraphics.drawString(copyright, x, y + 1);
            offscreenGraphics.drawString(copyright, x - 1, y);
            offscreenGraphics.drawString(copyright, x + 1, y);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(copyright, x, y);
        }
        
        // The only copy to the screen, so a half-drawn frame is never shown.
        g.drawImage(offscreen, 0, 0, this);
    }

    /**
     * Clears hovering so run resumes scrolling. The repaint then removes the notice for
     * unregistered use.
     */
    public boolean mouseExit(Event event, int x, int y) {
        if (!registered)
            showStatus("ScrollUp (C) vendor.example 2006");
        else
            showStatus("");
        hovering = false;
        repaint();
        return true;
    }

    /**
     * Takes the first rectangle from the last frame that contains the pointer. Its id becomes
     * activeLink, which the next paint draws in highColor, and its URL is shown in the status bar.
     */
    public synchronized boolean mouseMove(Event event, int x, int y) {
        hovering = true;
        activeLink = -1;
        for (int i = 0; i < hitRects.size(); i++) {
            if (((Rectangle)hitRects.elementAt(i)).inside(x, y)) {
                activeLink = ((Integer)linkIds.elementAt(i)).intValue();
                showStatus((String)linkUrls.elementAt(activeLink));
                break;
            }
        }

        if (activeLink < 0)         //no link under the pointer
            showStatus("");
        return true;
    }

    /**
     * While the splash is shown, any click opens the registration page in a new window and stops
     * the automatic opening in run.
     */
    public synchronized boolean mouseDown(Event event, int x, int y) {
        if (countdown > 0) {
            try {
                URL url = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ScrollUp");
                getAppletContext().showDocument(url, "_blank");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            registerClicked = true;
            return true;
        }

        // Looks up the clicked link in the rectangles from the last frame, in the same way as
        // mouseMove.
        activeLink = -1;
        for (int i = 0; i < hitRects.size(); i++)
            if (((Rectangle)hitRects.elementAt(i)).inside(x, y)) {
                activeLink = ((Integer)linkIds.elementAt(i)).intValue();
                break;
            }

        if (activeLink >= 0) {
            try {
                showStatus("Connecting " + linkUrls.elementAt(activeLink) + "...");
                URL url = new URL(getDocumentBase(), (String)linkUrls.elementAt(activeLink));
                String target = (String)linkTargets.elementAt(activeLink);
                // Example: "self" becomes "_self". Any other target is passed unchanged, as a
                // frame or window name.
                if (target.equalsIgnoreCase("self") || target.equalsIgnoreCase("parent") || target.equalsIgnoreCase("top") || target.equalsIgnoreCase("blank"))
                    target = "_" + target;
                // The URL is resolved against the document base, so link files can be given
                // relative to the page.
                getAppletContext().showDocument(url, target);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            showStatus("");
        }
        
        return true;
    }

    /**
     * Polls every 20 milliseconds. Passing true to checkID starts the load. It returns when the
     * image has finished, whether it loaded, failed or was aborted.
     */
    private void waitForImage(int i) {
        while (!tracker.checkID(i, true))
            try {
                Thread.sleep(20);
            }
            catch(Exception e) { }
    }
}
