/*
 * Reads a text file named by the "file" applet parameter and animates typing it word by word with
 * an underscore cursor, wrapping and scrolling lines inside the configured margins, then pausing
 * and starting over. init reads every parameter and the file into the words array and creates the
 * offscreen buffer. start launches a thread whose run loads the background image once, then loops
 * calling paint and advancing currentChar and currentWord. paint rebuilds each frame into
 * offscreenImage from words, currentWord, currentChar and scrollOffset, and resets those once the
 * text is done. A registration check in init decides whether a timed notice screen and status
 * messages appear, and the mouse handlers share countdown and the link vectors with paint.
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

public class TypeText
  extends Applet
  implements Runnable
{
// application:
  private String version =
                           "TypeText (version: 2006.07.15 by www.appletworks.example)";
  /**
   * The running animation thread; run keeps looping only while this still refers to it, so setting
   * it to null ends the loop.
   */
  private Thread    animThread = null;
  private Image     offscreenImage;
  private Image     bgImage;
  private MediaTracker mediaTracker;
  private Graphics  offscreenGraphics;
  private int       width = 0;
  private int       height = 0;
// configurable parameters:
  private int       bgRed;
  private int       bgGreen;
  private int       bgBlue;
  private int       fgRed;
  private int       fgGreen;
  private int       fgBlue;
  private Color     bgColor;
  private String    bgImageName;
  /**
   * Set by run once image loading is finished; paint draws nothing until then.
   */
  private boolean   resourcesLoaded = false;
  private int       delay = 100;
  private int       bgImageWidth;
  private int       bgImageHeight;
  private int       borderWidth = 0;
  private Color     borderColor;
  private boolean   borderOutward = true;
  private boolean   mouseInside = false;
  private String    dataFileName;
  private String    lineBuffer = null;
  private String    textBuffer = "";
  /**
   * Words to type in order, where a line break tag appears as a "^" plus breakMarker token and the
   * final element is the " " that splitTokens appends.
   */
  private String    words[];
  private char      normalMarker = '0';
  private char      breakMarker = '5';
  /**
   * Y position of the first text line; each wrap that passes bottomMargin lowers it by one line
   * step, which scrolls the text up.
   */
  private int       scrollOffset = 0;
// images:
  private Vector    imageUrls; // names of image files
  private Vector    loadedImages;  // loaded images
// hot links:
  private Vector    linkUrls; // link names
  private Vector    linkIndexes;// index of link mentioned
  private Vector    linkAreas;  // areas covered by links
  /**
   * Index into linkUrls under the mouse, or -1 when there is none.
   */
  private int       hoveredLink = -1;
// text info:
  private String    fontFace = "Helvetica";
  private int       fontSize = 11;
  private int       fontStyle = Font.PLAIN;
  private int       wordWidth = 0;
  private int       lineHeight = 0;
  private int       fontDescent = 0;

// animation state:
  private int       loadingMode = 1; // 0=silent,1=visible
  private int       wordIndex = 0;
  /**
   * Index of the word being typed; currentChar is how many of its characters are shown.
   */
  private int       currentWord = 0;
  private int       currentChar = 0;
  private int       yPos = 0;
  private int       xPos = 0;
  private int       pauseTime = 2000; // millisec
  /**
   * rightMargin and bottomMargin are absolute coordinates compared directly with xPos and yPos,
   * not distances from the right or bottom edge.
   */
  private int       leftMargin = 0;
  private int       rightMargin = 0;
  private int       topMargin = 0;
  private int       bottomMargin = 0;

// registration:
  private int       countdown = 0;
  private boolean   registered = false;
  private boolean   adClicked = false;

// -------------------------------------------------------------------------------
  public void init()
  {
    super.init();

  // read configuration parameters:
    String password = "";
    // Every parameter read in init must be present and well formed: trim, Integer.parseInt and the
    // array reads below fail otherwise.
    String regCode = getParameter("regcode").trim();
    String host = getDocumentBase().getHost().toUpperCase();
    // Registration is decided in order: the password match, then a checksum of the last 12
    // alphanumerics of the uppercased host, then the 24-character code.
    if ((password.length() > 5) && (password.compareTo(regCode) == 0))
      registered = true;
    else if (checksum(host, 12) == 230)
      registered = true;
    else
      if (regCode.length() == 24)
      {
        int l;
        int unlockCode;

      // decode the registration code and check it against the host:
        String key = "TypeText";
        // Encoding with offset 0 yields two digits at positions 10 and 11 that become the offset
        // for a second encoding; those two positions are then put back from the first result.
        String key_enc = encodeWithKey(regCode, key, 0);
        l = (new Integer(key_enc.substring(10, 12)).intValue());
        regCode = encodeWithKey(regCode, key, l);
        regCode = regCode.substring(0, 10) +
          key_enc.substring(10, 12) +
          regCode.substring(12, 24);

        // The decoded code is read as fixed digit fields: 0-1 checksum length, 2-4, 5-6, 7-9 the
        // key compared with 867, 12-19 and 20-23 the unlock value; a non-digit in any field throws
        // NumberFormatException.
        int iterations = new Integer(regCode.substring(0, 2)).intValue();
        int passlen = new Integer(regCode.substring(2, 5)).intValue();
        int host_len = new Integer(regCode.substring(5, 7)).intValue();
        int key2 = new Integer(regCode.substring(7, 10)).intValue();
        int serviceID2 = new Integer(regCode.substring(12, 20)).intValue();
        int hcs;

        unlockCode = new Integer(regCode.substring(20, 24)).intValue();
        hcs = 0;
        // With an empty host hcs stays 0 and unlockCode is 7777, which equals (867 * 0 + 7777) %
        // 10000, so the test below passes.
        if (host.length() > 0)
          hcs = checksum(host, iterations);
        else
          unlockCode = 7777;

        // For example hcs 100 needs unlockCode (867 * 100 + 7777) % 10000 = 4477.
        if ((867 == key2) && (unlockCode == ((key2 * hcs + 7777) % 10000)))
        {
          registered = true;
        }
      }
    System.out.println("progver: " + version);
    System.out.println("proginfo: " + host + " " + regCode);

    loadingMode = Integer.parseInt(getParameter("loading"));
    leftMargin = Integer.parseInt(getParameter("leftmargin"));
    rightMargin = Integer.parseInt(getParameter("rightmargin"));
    topMargin = Integer.parseInt(getParameter("topmargin"));
    bottomMargin = Integer.parseInt(getParameter("bottommargin"));
    fontFace = getParameter("fontface");
    fontStyle = Integer.parseInt(getParameter("fontstyle"));
    // Parameter values 1, 2 and 3 select bold, italic and bold italic; any other number gives
    // plain.
    if (fontStyle == 1)
      fontStyle = Font.BOLD;
    else if (fontStyle == 2)
      fontStyle = Font.ITALIC;
    else if (fontStyle == 3)
      fontStyle = Font.BOLD | Font.ITALIC;
    else
      fontStyle = Font.PLAIN;
    fontSize = Integer.parseInt(getParameter("fontsize"));
    // Colors are three space-separated integers such as "255 255 255"; fewer than three tokens
    // makes rgb[2] throw.
    int rgb[] = parseIntList(getParameter("bgcolor"));
    bgRed = rgb[0];
    bgGreen = rgb[1];
    bgBlue = rgb[2];
    rgb = parseIntList(getParameter("fgcolor"));
    fgRed = rgb[0];
    fgGreen = rgb[1];
    fgBlue = rgb[2];
    bgColor = new Color(bgRed, bgGreen, bgBlue);
    Color fgColor = new Color(fgRed, fgGreen, fgBlue);
    rgb = parseIntList(getParameter("highcolor"));
    Color highColor = new Color(rgb[0], rgb[1], rgb[2]);
    bgImageName = getParameter("bgimage");
    delay = Integer.parseInt(getParameter("delay"));
    pauseTime = Integer.parseInt(getParameter("pause"));
    // The border parameter has the form "width|r g b|OUT", e.g. "2|0 0 0|out" gives a 2-pixel
    // raised border; any third part not starting with OUT gives a sunken one.
    String parts[] = splitTokens(getParameter("border"), "|");
    borderWidth = parseIntList(parts[0])[0];
    rgb = parseIntList(parts[1]);
    borderColor = new Color(rgb[0], rgb[1], rgb[2]);
    if (parts[2].trim().toUpperCase().startsWith("OUT"))
      borderOutward = true;
    else
      borderOutward = false;
    dataFileName = getParameter("file");

  // read text file:
    DataInputStream dataInput = null;

    showStatus("Reading TypeText data file " + dataFileName + "...");
    try // for URL:
    {
      // The file name is resolved against the page's document base.
      URL u = new URL(getDocumentBase(), dataFileName);
      dataInput = new DataInputStream(u.openStream());
    }
    catch (Exception ex)
    {
      showStatus("[Error]: Exception: " + ex);
      stop();
    }

    try // for IO:
    {
      int i;

      imageUrls = new Vector();
      loadedImages = new Vector();
      linkUrls = new Vector();
      linkIndexes = new Vector();
      linkAreas = new Vector();

      // A file that can't be opened gives no lines.
      String line = (dataInput != null) ? dataInput.readLine() : null;

      while (line != null)
      {
        line.trim();
        lineBuffer = "";

      // spaces around marks:
        for (i = 0; i < line.length(); i++)
        {
          if (line.charAt(i) == '<')
            lineBuffer += " <";
          else if (line.charAt(i) == '>')
            lineBuffer += "> ";
          else
            lineBuffer += line.charAt(i);
        }
        lineBuffer.trim();

      // analyze and add to text:
        String tokens[] = splitTokens(lineBuffer, " ");
        // The " " element that splitTokens appends is taken as a data word, but it is only
        // whitespace and disappears in the final split into words.
        for (i = 0; i < tokens.length; i++)
          // Only a token enclosed in '<' and '>' is a tag; a lone '<' is text.
          if ((tokens[i].charAt(0) == '<') && tokens[i].endsWith(">"))
          {
            // Strips the brackets and an optional slash, e.g. "<BREAK>" (length 7) gives
            // substring(1, 6) = "BREAK" and "</X>" gives substring(2, 3) = "X".
            if (tokens[i].charAt(1) != '/')
              tokens[i] = tokens[i].substring(1, 1 + tokens[i].length() - 2);
            else
              tokens[i] = tokens[i].substring(2, 2 + tokens[i].length() - 3);
            tokens[i] = tokens[i].trim();
            // The tag name is the uppercased text before the first "_"; any name containing BREAK
            // inserts a break token, and every other tag only adds a space.
            String tokenParts[] = splitTokens(tokens[i], "_");
            tokenParts[0] = tokenParts[0].toUpperCase();

            if (tokenParts[0].indexOf("BREAK") >= 0)
              textBuffer += "^" + breakMarker;
            textBuffer += " ";
          }
          else // data words:
          {
            textBuffer += tokens[i] + " "; // data string
          }
        line = dataInput.readLine();
      } //line
      textBuffer.trim();

      if (dataInput != null)
        showStatus("'" + dataFileName + "'" + "  file reading done");
    }
    catch (EOFException eofe)
    {
      showStatus("[Error]: Exception: " + eofe);
    }
    catch (IOException ioe)
    {
      showStatus("[Error]: Exception: " + ioe);
    }
    finally
    {
      // The trailing " " element from splitTokens becomes the last word. currentWord stops
      // advancing at it, so the real text ends one index earlier. After an error the text read
      // before it is typed.
      words = splitTokens(textBuffer, " ");
      textBuffer = null;

      try
      {
        if (dataInput != null)
          dataInput.close();
      }
      catch (IOException ioe)
      {
      }
    }

  // start out with an empty screen:
    width = size().width;
    height = size().height;
    scrollOffset = topMargin;
    xPos = leftMargin;
    yPos = topMargin;
    resize(width, height);

    offscreenImage = createImage(width, height);
    offscreenGraphics = offscreenImage.getGraphics();

  } // init

// a simple key-based encoder for alphanumerics:
// each character becomes its shift from the current key character plus off
  private static String encodeWithKey(String str, String key, int off)
  {
    // Each character's value (0-9 as digits, A-Z as 10-35) is found by counting up sh1 until (sh1
    // + key value + off) % 36 equals it. With key 'T' (29), off 0 and character '5', sh1 = 12
    // because 41 % 36 = 5, so 'C' is output.
    int i;
    char c, c2;
    int mod1 = 0, sh1;
    int strChar;
    String ret = "";
    int keyIndex = 0;
    int keyLen = key.length();

    str = str.toUpperCase();
    key = key.toUpperCase();
    for (i = 0; i < str.length(); i++)
    {
      // A key character outside 0-9 and A-Z leaves mod1 at the previous character's value.
      c = key.charAt(keyIndex);
      if ((c >= '0') && (c <= '9'))
        mod1 = c - '0';
      else if ((c >= 'A') && (c <= 'Z'))
        mod1 = c - 'A' + 10;

      c = str.charAt(i);
      sh1 = 0;
      for (;;)
      {
        strChar = (sh1 + mod1 + off) % 36;

        if (strChar < 10)
          c2 = ((char) ('0' + strChar));
        else
          c2 = ((char) ('A' + strChar - 10));
        if (c == c2)
        {
        // digit output:
          if (sh1 < 10)
            ret += sh1;
          else
          {
          // letter output:
            ret += ((char) ('A' + sh1 - 10));
          }
          break;
        }
        sh1++;
      }

      keyIndex = (keyIndex + 1) % keyLen;

    }
    return ret;
  } // encodeWithKey

// sum the values of the last (maxCount) alphanum. characters only:
  private static int checksum(String s, int maxCount)
  {
    // Scans from the end, so only the last maxCount letters and digits count; lowercase and other
    // characters are skipped. "AB.1" with maxCount 2 adds 1 and then B (11) to give 12.
    int i = s.length() - 1;
    int count = 0;
    int ret = 0;

    while (i >= 0)
    {
      if ((s.charAt(i) >= 'A') && (s.charAt(i) <= 'Z'))
      {
        ret += (s.charAt(i) - 'A' + 10);
        count++;
      }
      else if ((s.charAt(i) >= '0') && (s.charAt(i) <= '9'))
      {
        ret += (s.charAt(i) - '0');
        count++;
      }
      if (count >= maxCount)
        break;
      i--;
    }
    return ret;
  }

  private static String[] splitTokens(String s, String delimiters)
  {
    StringTokenizer st = new StringTokenizer(s, delimiters);
    // One extra slot holds a trailing " ", so the result is never empty: an empty input gives just
    // {" "}.
    String ret[] = new String[st.countTokens() + 1];
    int i;

    for (i = 0; i < ret.length - 1; i++)
    {
      ret[i] = st.nextToken();
    }
    ret[ret.length - 1] = " ";
    return ret;
  } // splitTokens

  private static int[] parseIntList(String s)
  {
    StringTokenizer st = new StringTokenizer(s, " ");
    // An empty or all-space string gives an empty array; a non-integer token throws
    // NumberFormatException.
    int ret[] = new int[st.countTokens()];
    int i;

    for (i = 0; i < ret.length; i++)
      ret[i] = Integer.parseInt(st.nextToken());
    return ret;
  } // parseIntList

// -------------------------------------------------------------------------------
  public void start()
  {
    // A thread is created only when none is running, so repeated start calls leave one animation
    // thread.
    if (animThread == null)
    {
      animThread = new Thread(this);
      animThread.start();
    }
  } // start

  public void stop()
  {
    if ((animThread != null) && (animThread.isAlive()))
      animThread.stop();
    // Clearing the field also ends run's loop at its next check.
    animThread = null;
  }

  public void run()
  {
    int i;
    Graphics g;

    // Loading happens only on the first run, so restarting the applet does not fetch the images
    // again.
    if (!resourcesLoaded) // load once only
    {
      g = getGraphics();
    // load images:
      mediaTracker = new MediaTracker(this);
      if (!bgImageName.trim().toUpperCase().startsWith("NONE"))
      {
        // Loading mode 1 draws the loading message straight onto the screen before each image is
        // fetched.
        if (loadingMode == 1)
        {
          g.setColor(Color.white);
          g.fillRect(0, 0, width, height);
          g.setColor(Color.black);
          g.drawString("Loading \"" + bgImageName + "\"...", 5, 30);
        }
        bgImage = getImage(getDocumentBase(), bgImageName);
        mediaTracker.addImage(bgImage, 0);
        waitForImage(0);
        // A background image that failed to load reports a non-positive size, which makes paint
        // skip drawing it.
        bgImageWidth = bgImage.getWidth(this);
        bgImageHeight = bgImage.getHeight(this);
      }
      if (imageUrls.size() > 0)
      {
        Image images[] = new Image[imageUrls.size()];

        for (i = 0; i < imageUrls.size(); i++)
        {
          if (loadingMode == 1)
          {
            g.setColor(Color.white);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.black);
            g.drawString("Loading \"" + imageUrls.elementAt(i) +
              "\"...", 5, 30);
          }
          images[i] = getImage(getDocumentBase(), (String) imageUrls.elementAt(
            i));
          // Each image is tracked under its own index, and waitForImage blocks until that id has
          // finished.
          mediaTracker.addImage(images[i], i);
          waitForImage(i);
          loadedImages.addElement(images[i]);
        }
      } //if (imageUrls
      resourcesLoaded = true;
    } //if (!resourcesLoaded

// the main animation loop:
    System.gc();
    // One screen Graphics is fetched and reused for every frame; paint is called directly on this
    // thread instead of through repaint.
    g = getGraphics();
    Thread animThr = Thread.currentThread();
    int garbageCount = 0;

    while (animThr == animThread)
    {
      // Requests garbage collection about every 1000 frames.
      if ((garbageCount++) > 1000)
      {
        garbageCount = 0;
        System.gc();
      }

      paint(g);

      try
      {
        Thread.sleep(delay);
      }
      catch (InterruptedException e)
      {
      }

      // Typing pauses while the mouse is over the applet and resumes after mouseExit.
      if (!mouseInside)
      {
      // word display:
        currentChar++;
        // currentChar may equal the word length, which shows the whole word with the cursor for
        // one tick. Only past that does it move on. The last word never advances here: currentChar
        // stays at its length, so the text stays, until paint restarts the sequence.
        if (currentChar > words[currentWord].length())
          if (currentWord != words.length - 1)
          {
            currentChar = 0;
            currentWord = (currentWord + 1) % words.length;
          }
          else
            currentChar = words[currentWord].length();
      }
      // When unregistered, the first 20 seconds of every tenth minute set countdown to 20 minus
      // the seconds, e.g. 15 at second 5. In the last moments, seconds 18 to 20, the page opens on
      // each tick unless it has been clicked.
      if (!registered)
      {
        Date d = new Date();
        if ((d.getMinutes() % 10 == 0) && (d.getSeconds() <= 20))
        {
          countdown = 20 - d.getSeconds();
        // wait a few seconds:
          if ((countdown < 3) && (!adClicked))
          {
          // show some ads:
            try
            {
              URL u = new URL(getDocumentBase(),
                "http://www.appletworks.example/cgi-bin/unregistered.cgi?p=TypeText");
              getAppletContext().showDocument(u);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
          }
        }
        else
          countdown = 0;
      }
    } //while
  } // run

  public synchronized void update(Graphics g)
  {
    // Calling paint directly skips the default clearing of the background, and the buffered frame
    // covers the whole area anyway.
    paint(g);
  }

  public synchronized void paint(Graphics g)
  {
    if (!resourcesLoaded)
      return;
    int i;
    int line;

    if (countdown > 0)
    {
      offscreenGraphics.setColor(Color.black);
      offscreenGraphics.fillRect(0, 0, width, height);
    //show ad info:
      offscreenGraphics.setColor(Color.white);
      // The four notice lines are centred horizontally from height / 2 - 30 downward with steps of
      // 16, 13 and 20 pixels, and the last line is drawn in yellow.
      int y = (height / 2) - 30;
      String msgs[] =
        {"\"TypeText\"", "by", "www.appletworks.example", "Click to register: " +
        countdown};

      for (line = 0; line < msgs.length; line++)
      {
        if (line == 0)
          offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
        else
          offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        int x = (width -
                 offscreenGraphics.getFontMetrics().stringWidth(msgs[line])) /
          2;
        offscreenGraphics.drawString(msgs[line], x, y);
        if (line == 0)
          y += 16;
        else if (line == 2)
        {
          offscreenGraphics.setColor(Color.yellow);
          y += 20;
        }
        else
          y += 13;
      }
      g.drawImage(offscreenImage, 0, 0, this);
      return;
    } //countdown

// show text:
    offscreenGraphics.setColor(bgColor);
    offscreenGraphics.fillRect(0, 0, width, height);

    // A background image that failed to load has no size and is left out.
    if (!bgImageName.trim().toUpperCase().startsWith("NONE") && (bgImageWidth > 0) &&
      (bgImageHeight > 0))
      for (line = 0; line < height - 1; line += bgImageHeight)
        for (i = 0; i < width - 1; i += bgImageWidth)
          offscreenGraphics.drawImage(bgImage, i, line, this);
    Font font = new Font(fontFace, fontStyle, fontSize);
    offscreenGraphics.setFont(font);
    offscreenGraphics.setColor(new Color(fgRed, fgGreen, fgBlue));

    wordWidth = 0;
    // One line step is font height minus descent, e.g. height 13 and descent 3 give 10 pixels.
    lineHeight = offscreenGraphics.getFontMetrics().getHeight();
    fontDescent = offscreenGraphics.getFontMetrics().getDescent();
    wordIndex = 0;
    char markChar = normalMarker;

    linkIndexes.removeAllElements();
    linkAreas.removeAllElements();

    // The layout is rebuilt from the first word every frame; words above topMargin still advance
    // the position but are not drawn.
    xPos = leftMargin;
    yPos = scrollOffset;
    while (wordIndex < words.length)
    {
      markChar = normalMarker;
      // A break token sets xPos to the full width so the wrap test below forces a new line; the
      // token itself is never drawn because markChar is no longer normal.
      if ((words[wordIndex].charAt(0) == '^') && (
        words[wordIndex].charAt(1) == breakMarker))
      {
        markChar = breakMarker;
        xPos = width;
      } //break

    // wrap to the next line, scrolling up when the bottom is reached:
      wordWidth = offscreenGraphics.getFontMetrics().stringWidth(words[
        wordIndex]);
      // Wraps when the word plus a 5-pixel gap would reach rightMargin; a wrap past bottomMargin
      // lowers scrollOffset so the next frame starts one line step higher.
      if (xPos + wordWidth + 5 >= rightMargin)
      {
        xPos = leftMargin;
        yPos += lineHeight - fontDescent;
        if (yPos >= bottomMargin)
        {
          scrollOffset = scrollOffset - (lineHeight - fontDescent);
          if (wordIndex >= words.length)
            break;
        }
      }
      if (markChar == normalMarker)
      {
        // The word being typed shows its first currentChar characters followed by an underscore
        // cursor.
        if (wordIndex == currentWord)
        {
        // currently typed word, animated:
          if (yPos >= topMargin)
            offscreenGraphics.drawString(words[wordIndex].substring(0,
              currentChar) + "_", xPos, yPos);
        }
        else
        {
          // Words after the current one are not laid out, so the loop ends here.
          if (wordIndex > currentWord)
            break;
        // word already printed in full:
          if (yPos >= topMargin)
          {
            offscreenGraphics.drawString(words[wordIndex], xPos, yPos);
          }
          xPos += wordWidth + 3;
        } // (word printed)
      }
      wordIndex++;
    } // word loop
    // Restarts only when the last word is fully shown and yPos plus scrollOffset is at least one
    // line height above topMargin; until then the finished text is redrawn.
    if ((currentChar >= words[currentWord].length()) && (wordIndex >=
      words.length))
      if (currentWord == words.length - 1)
        if (yPos + scrollOffset <= topMargin - lineHeight)
        {
          try
          {
            Thread.sleep(pauseTime);
          }
          catch (InterruptedException e)
          {
          }
          currentWord = 0;
          wordIndex = 0;
          // Set to -1 because run increments it before the next frame, so typing restarts from
          // zero characters.
          currentChar = -1;
          yPos = topMargin;
          scrollOffset = yPos;
        }

    if (borderWidth != 0)
    {
      offscreenGraphics.setColor(borderColor);
      // Draws borderWidth nested 3D rectangles, each one pixel further in; width 2 draws at
      // offsets 0 and 1, each 2 pixels smaller than the last.
      for (line = 0; line < borderWidth; line++)
      {
        offscreenGraphics.draw3DRect(line, line, width - 1 - (line << 1),
                                     height - 1 - (line << 1), borderOutward);
      }
    }
    if (!registered)
    {
      // While the mouse is inside an unregistered copy, a notice is drawn at the bottom right,
      // inside the border, with four one-pixel offset black copies under white text to outline it.
      if (mouseInside)
      {
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        String s = "TypeText (C) appletworks.example 2006";
        int x = width - offscreenGraphics.getFontMetrics().stringWidth(s) -
          3 - borderWidth;
        int y = height - borderWidth - 3;

      // black outline:
        offscreenGraphics.setColor(Color.black);
        offscreenGraphics.drawString(s, x, y - 1);
        offscreenGraphics.drawString(s, x, y + 1);
        offscreenGraphics.drawString(s, x - 1, y);
        offscreenGraphics.drawString(s, x + 1, y);

        offscreenGraphics.setColor(Color.white);
        offscreenGraphics.drawString(s, x, y);
      }
    }
    g.drawImage(offscreenImage, 0, 0, this);
  } // paint

// --- 'hot link' mouse events:
  public boolean mouseExit(Event e, int x, int y)
  {
    if (!registered)
      showStatus("TypeText (C) appletworks.example 2006");
    else
      showStatus("");
    // Clearing mouseInside lets run resume typing.
    mouseInside = false;
    repaint();
    return true;
  }

  public boolean mouseMove(Event e, int x, int y)
  {
    mouseInside = true;
    hoveredLink = -1;
    // A hit rectangle maps through linkIndexes to the URL in linkUrls; the first match wins.
    for (int i = 0; i < linkAreas.size(); i++)
      if (((Rectangle) linkAreas.elementAt(i)).inside(x, y))
      {
        hoveredLink = ((Integer) linkIndexes.elementAt(i)).intValue();
        showStatus((String) linkUrls.elementAt(hoveredLink));
        break;
      }
    if (hoveredLink < 0)
    {
      showStatus("");
    }
    return true;
  }

  public boolean mouseDown(Event e, int x, int y)
  {
    // During the notice any click opens the page in a new window; adClicked is only ever set to
    // true, so afterwards run stops opening the page itself.
    if (countdown > 0)
    { // ad clicked:
      try
      {
        URL u = new URL(getDocumentBase(),
                        "http://www.appletworks.example/cgi-bin/unregistered.cgi?p=TypeText");
        getAppletContext().showDocument(u, "_blank");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      adClicked = true;
      return true;
    } //countdown
    int i = 0;

    hoveredLink = -1;
    for (i = 0; i < linkAreas.size(); i++)
      if (((Rectangle) linkAreas.elementAt(i)).inside(x, y))
      {
        hoveredLink = ((Integer) linkIndexes.elementAt(i)).intValue();
        break;
      }
    // The link target is resolved against the document base and opened through the applet context.
    if (hoveredLink >= 0)
      try
      {
        showStatus("Connecting " + linkUrls.elementAt(hoveredLink) +
                   "...");
        URL u = new URL(getDocumentBase(), (String) linkUrls.elementAt(
          hoveredLink));
        getAppletContext().showDocument(u);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    else
      showStatus("");
    return true;
  } //mouseDown

// --------------------------------------------------------------------
  private void waitForImage(int id)
  {
    // checkID with true also starts loading, and it reports finished for images that loaded or
    // failed; this polls every 20 ms until then.
    while (!mediaTracker.checkID(id, true))
      try
      {
        Thread.sleep(20);
      }
      catch (Exception e)
      {
      }
  }

} // class
