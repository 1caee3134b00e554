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
 * Scrolls a marked-up text file right to left. The file is parsed once into a flat token list, and
 * a background thread repaints it through an offscreen buffer every delay milliseconds.
 */
public class TickLeft extends Applet implements Runnable {
 private String version = "TickLeft (version: 2006.07.15 by www.vendor.example)";

 private Thread thread = null;

 private MediaTracker tracker;

 private Image bufferImage;

 private Graphics bufferGraphics;

 private Image backgroundImage;

 private int width = 0;

 private int height = 0;

 private int scrollX = 0; // #pixels the text is scrolled
    
    private boolean loaded = false;
    
    private int delay = 100;

    /**
     * Each kind of internal marker is '^' followed by one of these characters, and paint()
     * dispatches on charAt(1), so they must stay distinct single characters.
     */
    private char linkCode = '1';
    private char colorCode = '2';
    private char fontCode = '3';
    private char pauseCode = '4';
    private char imageCode = '5';
    private char effectCode = '6';
    private char spaceCode = '7';
   
    /**
     * linkId is an index into linkUrls for the link being painted, or -1. hotLink is the index of
     * the link under the mouse, or -1.
     */
    private int linkId = -1;
    private int hotLink = -1;
   
 private int refreshInterval = 3000; // msec; <0: reload after each pass, 0: no refresh

    private int bgRed;
    private int bgGreen;
    private int bgBlue;
    
    private int fgRed;
    private int fgGreen;
    private int fgBlue;
    
    private Color highColor;

    private String bgImageName;
   
    private int bgTileWidth;
   
    private int bgTileHeight;
   
 private Color bgColor;
    
    private int borderWidth = 0;

 private boolean borderOut = true;

 private Color borderColor;

 private String fileName;
    
 private int step = 1; // #pixels to move text at each step

 private String fontFace = "Helvetica";
    
    private int fontStyle = Font.PLAIN; // Font.BOLD, Font.ITALIC: Font.BOLD+Font.ITALIC
    
    private int fontSize = 11; // pixels
   
 private String currentLine = null; // one line read from text file
   
 private String markup = ""; // complete text line with markups
   
 private String[] tokens = {}; // markup tokens to paint

    private boolean tagOpen = false; // inside a tag: <key> if true, </key> if false
    
    private Vector imageNames; 
   
    private Vector images;

    private Vector linkUrls; 
   
    private Vector linkTargets; 
   
    private Vector linkIds; 

    private Vector linkRects; // link bounding rectangles
   
    private Image[] loadedImages;
   
    private boolean hovering = false; // mouse is over applet
   
    private int loadingMode = 1;
       
    private boolean pausing = false; // text scrolling paused

    private long lastLoadTime;
   
    private long nowTime; // local milliseconds, for infinite data update
   
 private int tokenSpacing = 3; // pixels distance between words
   
    private boolean registered = false;
   
    private int countdown = 0;
  private boolean dismissed = false; // registration reminder dismissed

  public void init() {
  super.init();
  // getParameter returns null for a missing parameter, so this and the Integer.parseInt calls
  // below throw if the page omits one.
  String regcode = getParameter("regcode").trim();
  String host = getDocumentBase().getHost().toUpperCase();
  if (regcode.length() > 5 && regcode.compareTo("") == 0 ) {
   registered = true;
  } else if ((int) checksum(host, 12) == 230 ) {
   registered = true;
  }else {
    if (regcode.length() == 24) {
   String tmpcode = shiftChars(regcode, "TickLeft", 0);
   String tmpcode2 = shiftChars(regcode, "TickLeft", (new Integer(tmpcode.substring(10,12)).intValue()));
   regcode = tmpcode2.substring(0,10)+tmpcode.substring(10,12)+tmpcode2.substring(12,24);
   int verCode = 0;
   int yearField = new Integer(regcode.substring(0,2)).intValue();
   int monthField = new Integer(regcode.substring(2,5)).intValue();
   int dayField = new Integer(regcode.substring(5,7)).intValue();
   int saleField = new Integer(regcode.substring(7,10)).intValue();
   int idField = new Integer(regcode.substring(12,20)).intValue();
   int validationCode = new Integer(regcode.substring(20,24)).intValue();
   if(host.length()>0)verCode = checksum(host, yearField);
   else validationCode=7777;
   // is it the right key and code decoding is correct?   
   if(saleField == 934 && validationCode == (int)(((saleField*(int)verCode)+7777)%10000)) {
    registered = true;
   } 
  }
  }
  System.out.println("progver: "+version);
  System.out.println("proginfo: "+host+" "+regcode);
     // Read parameters
    loadingMode = Integer.parseInt(getParameter("loading"));
    fontFace = getParameter("fontface");
    fontStyle = Integer.parseInt(getParameter("fontstyle"));
    // The page gives 1, 2 or 3 for bold, italic or bold italic. Any other number means plain.
    if ( fontStyle == 1 ) fontStyle = Font.BOLD;
    else if ( fontStyle == 2 ) fontStyle = Font.ITALIC;
    else if ( fontStyle == 3 ) fontStyle = Font.BOLD+Font.ITALIC;
    else fontStyle = Font.PLAIN;
    fontSize = Integer.parseInt(getParameter("fontsize"));
    //  background color
    int rgb[] = parseInts(getParameter("bgcolor"));
    bgRed = rgb[0];
    bgGreen = rgb[1];
    bgBlue = rgb[2];
    // text color
    rgb = parseInts(getParameter("fgcolor"));
    fgRed = rgb[0];
    fgGreen = rgb[1];
    fgBlue = rgb[2];
    bgColor = new Color(bgRed, bgGreen, bgBlue);
 Color textColor = new Color(fgRed, fgGreen, fgBlue);
    // highlightning color for hot links
    rgb =  parseInts(getParameter("highcolor"));
    highColor = new Color(rgb[0], rgb[1], rgb[2]);
    bgImageName = getParameter("bgimage");
    delay = Integer.parseInt(getParameter("delay"));
    step = Integer.parseInt(getParameter("step"));
    // border
    String info[] = splitTokens( getParameter("border"), "|" ); // width|color|out or in
    rgb = parseInts(info[0]);
    borderWidth = rgb[0];
    rgb = parseInts(info[1]);
    borderColor = new Color(rgb[0], rgb[1], rgb[2]);
    if (info[2].trim().toUpperCase().startsWith("OUT") )
      borderOut = true;
    else borderOut = false;
    refreshInterval = Integer.parseInt(getParameter("refresh"));
    fileName = getParameter("file");
    imageNames = new Vector();
    images = new Vector();
    linkUrls = new Vector(); // link URL texts
    linkTargets = new Vector(); // link command 'target'
    linkIds = new Vector(); // to store ID of hotlink
    linkRects = new Vector();

 // Tokens must exist before the first paint, and paint() only skips work until run() sets loaded.
 loadData(fileName);

    width = this.size().width;
    height = this.size().height;
    // The text starts just past the right edge.
    scrollX = width;
    resize (width, height);
    bufferImage = createImage (width, height);

    bufferGraphics = bufferImage.getGraphics();
 }
 
  /**
   * Turns the file into one token list. Link and image markers carry an index into linkUrls or
   * imageNames, so once the file is open those vectors are cleared and indices restart at 0. markup
   * collects every line and is only reset once tokens are built, from all of it or from what was
   * read before an error.
   */
  private void loadData(String inputFile) {

 DataInputStream inputFileStream = null;
 showStatus("Reading TickLeft data file "+inputFile+"...");
 // Stamped before opening, so a file that can't be opened is tried again after a full interval.
 lastLoadTime = System.currentTimeMillis(); 
 try {
  URL tickerURL = new URL(getDocumentBase(), inputFile);
  inputFileStream = new DataInputStream (tickerURL.openStream ());
 } catch (Exception e) { 
  // The text read before stays, with its vectors, and the ticker goes on.
  showStatus ("[Error]: Exception: " + e);
  return;
 }

    imageNames.removeAllElements();
    linkUrls.removeAllElements();
    linkTargets.removeAllElements();
    linkIds.removeAllElements();
    linkRects.removeAllElements();

 try {
  currentLine = inputFileStream.readLine();

  while(currentLine != null) {
   int k;
   int i;
   String s;
   String s2;

   k=0;
   // Replaces each <u_NNN> escape with the character of that code, e.g. "A<u_66>C" becomes "ABC".
   // k=i+3 skips "<u_", the digits are collected, and k++ skips the closing '>'.
   i =  currentLine.indexOf("<u_", 0);
   if( i >= 0 ) {
     // replace <u_NNN> codes by the character with that code
     s2 =  "";
     s="";
     while (i != -1 && i < currentLine.length()) {
       // When the escape is at position 0 nothing precedes it.
       if (i > 0) s2=s2+ currentLine.substring(k, i);
       k=i+3;
       while (currentLine.charAt(k) >= '0' && currentLine.charAt(k) <= '9') {
         s=s+currentLine.charAt(k);
         k++;
       }
       i = (new Integer(s)).intValue();

       s2=s2+(new Character((char)i).toString());

       k++;

       s= "";

       i= currentLine.indexOf("<u_", k);
       }
     if (i == -1) {
       s2=s2+currentLine.substring(k);
     }

     currentLine=s2;

        }
   // Leading and trailing blanks are dropped later anyway, because splitTokens never returns empty
   // tokens.
   currentLine.trim();

   // Split <keyword> into '<' and keyword to separate tokens.
   s2 = "";
   // Pads tags so each becomes its own token, e.g. "a<b_c>d" becomes "a <b_c> d". A tag therefore
   // must not contain spaces.
   for (i = 0; i < currentLine.length(); i++) {
    if (currentLine.charAt(i)=='<') s2 = s2 + " <";
    else if (currentLine.charAt(i)=='>') s2 = s2 + "> ";
    else s2 = s2 + currentLine.charAt(i);
   }
   s2.trim();
   currentLine = s2;

   // Process the current line.
   String[] lineTokens = splitTokens(currentLine, " ");
   
   for (i=0; i<lineTokens.length; i++) {
    // Tokens are never empty, so charAt(0) is always valid. Only a token enclosed in '<' and '>'
    // is a tag; a lone '<' is text.
    if (lineTokens[i].charAt(0) != '<' || !lineTokens[i].endsWith(">")) {
     markup = markup + lineTokens[i] + " ";
    } else {
     if (lineTokens[i].charAt(1) != '/') {
      tagOpen = true;
      // Strips the brackets: "<color_255_0_0>" becomes "color_255_0_0" and "</color>" becomes
      // "color".
      lineTokens[i] = lineTokens[i].substring(1,(1+lineTokens[i].length()-2));
     }
     else {
      tagOpen = false;
      lineTokens[i] = lineTokens[i].substring(2, (2+lineTokens[i].length()-3));
     }
     lineTokens[i] = lineTokens[i].trim();
     // Now the leading and the trailing markers are removed.
     
     String temp[]; // each option has commands
     
     // Arguments are separated by '_'. The keyword is matched by containment, so the first
     // matching branch wins.
     temp = splitTokens(lineTokens[i], "_");
     temp[0] = temp[0].toUpperCase();
     if (temp[0].indexOf("LINK") >= 0) { // hyperlink expression
      if (!tagOpen) {
       markup = markup + "^" + linkCode + "^";
      } else {
          // A URL may contain '_', so every field between the keyword and the last one is
          // rejoined. The last field is the target, e.g. "link_a_b.html_blank" gives URL
          // "a_b.html" and target "blank".
          s2 = temp[1];
          int j;
          for (j=2; j < temp.length - 1; j++) {
              s2 = s2 + "_" + temp[j];
          } // j
          linkUrls.addElement(s2);

          linkTargets.addElement(temp[temp.length-1]);

       // A start marker is "^1_N", where N indexes linkUrls. An end marker ends with '^', which is
       // how paint() tells end from start.
       markup = markup + "^" + linkCode + "_" + (linkUrls.size() - 1);
      }
     }// LINK
     else if (temp[0].indexOf("COLOR") >= 0) { // color expression
      if (!tagOpen)
             markup = markup + "^" + colorCode + "^";
      else markup = markup + "^" + colorCode + "_" + temp[1] +"_" + temp[2] + "_" + temp[3];
     }// COLOR
     else if (temp[0].indexOf("FONT") >= 0) { // font expression
      if (!tagOpen)
             markup = markup + "^" + fontCode + "^";
      else {
       temp[2]=temp[2].toUpperCase();
       // Emits "^3_face_style_size", with the style word converted to the Font constant.
       markup = markup + "^" + fontCode + "_" + temp[1] + "_";
       if (temp[2].equals("PLAIN")) markup +=String.valueOf(Font.PLAIN);
       else if (temp[2].equals("BOLD")) markup +=String.valueOf(Font.BOLD);
       else if (temp[2].equals("ITALIC")) markup +=String.valueOf(Font.ITALIC);
       else if (temp[2].equals("BOLDITALIC")) markup +=String.valueOf(Font.BOLD+Font.ITALIC);
       markup += "_" + temp[3]; 
      }
     }// FONT
     else if (temp[0].indexOf("PAUSE") >= 0) { // pause for msec
      markup += "^" + pauseCode + "_" + temp[1]; 
     }
     else if (temp[0].indexOf("HSPACE") >= 0) { // horizontal space
      markup += "^" + spaceCode + "_" + temp[1]; 
     }
     else if (temp[0].indexOf("IMAGE") >= 0) { 
      imageNames.addElement(temp[1]);
      markup = markup + "^" + imageCode + "_" + (imageNames.size() - 1);
     } 
     else if (temp[0].indexOf("EFFECT") >= 0) { // effect expression
      if (!tagOpen)
             markup += "^" + effectCode + "^";
      else {
          temp[1]=temp[1].toUpperCase();
       // 1 and 2 are the effect codes paint() tests for shadow and outline.
       if (temp[1].equals("SHADOW")) markup +="^" + effectCode + "_1";
          else if (temp[1].equals("OUTLINE")) markup +="^" + effectCode + "_2";
          markup += "_" + temp[2] + "_" + temp[3] + "_" + temp[4];
      }
     }// EFFECT
         // Markers are split on spaces after the whole file is read, so each one needs a trailing
         // blank.
         markup += " "; // add separator in order to split tokens properly after
     // the file has been read all
    } // markup
   }//for
   currentLine = inputFileStream.readLine();
  }//while
  markup.trim();
  showStatus("\'"+inputFile+"\'"+"  file reading done");
 } catch (EOFException e) { 
    showStatus ("[Error]: Exception: " + e);
 } catch (IOException e) {
  showStatus ("[Error]: Exception: " + e);
 } finally {
  // All lines merge into one token list, so line breaks are not kept.
  tokens = splitTokens(markup, " ");
  
  markup = ""; // empty storage for re-use
  
  try {
   inputFileStream.close();
  } catch (IOException e) {}
 }
  }

  /**
   * Loads images in order and blocks on each one, so images keeps the same indices as imageNames
   * and the "^5_N" markers. tracker is created in run(), so this must not be called before run()
   * starts.
   */
  private void loadImages() {
      if ( imageNames.size()>0 ) {
          Graphics g = getGraphics();
      images.removeAllElements();
      loadedImages = null;
      loadedImages = new Image[imageNames.size()];
      int i;
      for ( i=0; i<imageNames.size(); i++) {
       if ( loadingMode == 1 ) {
           g.setColor(Color.white); 
           g.fillRect(0, 0, width, height);
           g.setColor(Color.black); 
        g.drawString("Loading \""+imageNames.elementAt(i)+"\"...", 5, 30);
       }
              loadedImages[i] = getImage(getDocumentBase(), (String)imageNames.elementAt(i));
       tracker.addImage(loadedImages[i], i);
       waitForImage(i); // comment to download all at once
       images.addElement(loadedImages[i]);
      }
      g.dispose();
     }
  }
    
 /**
  * "10 20 30" gives {10, 20, 30}. A non-numeric value throws NumberFormatException.
  */
 private static int[] parseInts(String line) {
  StringTokenizer st = new StringTokenizer(line, " ");
  int v[] = new int[ st.countTokens() ];
  int i;
  for (i=0; i<v.length; i++) {
   v[i] = Integer.parseInt(st.nextToken());
  }
  return v;
 }
   
    /**
     * tag is a set of delimiter characters, and runs of them give no empty tokens: "a__b" gives
     * {"a", "b"}.
     */
    private static String[] splitTokens(String s, String tag) {
        StringTokenizer st = new StringTokenizer(s, tag);
        String[] temp = new String[st.countTokens()];
        int k;
        for (k = 0; k < temp.length; k++) {
            temp[k] = st.nextToken();
        } // for k
        return temp;
    }

    private static String shiftChars(String line, String key, int amount) {
        int k=0, p, i;
        String result = "";
        char rc;
        char lc;
        int rcode = 0;
        int lcode = 0;
        int diff = 0; // difference between characters

        int sLen = key.length();
        String line2 = line.toUpperCase();
        String key2 = key.toUpperCase();
        for (i=0; i < line2.length(); i++) {
            lc = key2.charAt(k);
            if (lc >= '0' && lc <= '9') {
                lcode = lc - '0';
            } else if (lc >= 'A' && lc <= 'Z') {
                lcode = lc - 'A' + 10;
            }
            rc = line2.charAt(i);
            p = 0;
            while (true) {
                if (( (p + lcode + amount) % 36 ) < 10)
                 rcode = (((p + lcode + amount)%36))+'0';
                else
                 rcode = (((p + lcode + amount)%36))+'A'-10;
                if (rc == rcode) break;
                p++;
            }
            diff = p;

            if (diff < 10) { 
                result += "" + diff;
            } else {
                result += (char) (diff + 'A' - 10);
            }

            k = (k + 1) % sLen;
        }

        return result;
    }
   
  /**
   * Adds the base-36 values of up to countLimit characters from 0-9 and A-Z, counting from the end
   * and skipping all others. For example, ("x-A1", 12) gives 1 + 10 = 11.
   */
  private static int checksum(String line, int countLimit) {
  int j = line.length() - 1;
  int sum = 0;
  int count = 0;
  
  while (j >= 0) {
    if(line.charAt(j)>='A' && line.charAt(j)<='Z') {
   sum+= line.charAt(j)- 'A'+ 10;count++; 
  }
    else if(line.charAt(j)>='0' && line.charAt(j)<='9') {
   sum+= line.charAt(j)- '0';count++;
  }
    j--; 
    if ( count >= countLimit) break;
  } 
  return sum;
 }
 
 public void start() {
  if (thread==null) {
   thread = new Thread(this);
   thread.start();
  }
 }
 
 public void stop() {
  if (thread != null && thread.isAlive()) {
   thread.stop();
  }
  // Clearing the field also ends run()'s loop, which compares it with the current thread.
  thread = null;
 }
 
 public void run() {
   
         // Runs once: loads the background and inline images before paint() draws anything.
         if ( ! loaded ) { // run first time only
          tracker = new MediaTracker(this);
          if ( ! bgImageName.trim().toUpperCase().startsWith("NONE") ) {
              Graphics g = getGraphics();
           if ( loadingMode == 1 ) {
               g.setColor(Color.white); 
               g.fillRect(0, 0, width, height);
               g.setColor(Color.black); 
            g.drawString("Loading background \""+bgImageName+"\"...", 5, 30);
           }
           backgroundImage = getImage(getDocumentBase(), bgImageName);
           tracker.addImage(backgroundImage, 0);
           waitForImage(0);
           bgTileWidth = backgroundImage.getWidth(this);
           bgTileHeight = backgroundImage.getHeight(this);
          }
              loadImages();
              loaded=true;
         }
      int garbage=0;
       System.gc();
       Graphics g2 = getGraphics();
       while (Thread.currentThread() == thread) {
       if (garbage++ > 1000) {
        garbage = 0; 
        System.gc();
       }
       paint(g2);
      try {
       Thread.sleep(delay);
      } catch (InterruptedException e) {};
     // Scrolling halts while the mouse is over the applet or a pause marker is sleeping.
     if ( ! hovering && ! pausing ) scrollX -= step;
        
     // The reminder covers the first 20 seconds of every tenth minute. A positive countdown makes
     // paint() and mouseDown() switch to reminder mode.
     if ( ! registered ) {
      Date runNow=new Date();
      if (runNow.getMinutes() % 10 == 0 && runNow.getSeconds() <= 20) {
        // registration reminder countdown
       countdown = 20 - runNow.getSeconds();
       if ( countdown < 3 ) {
        if(!dismissed) {
         try {
          URL registerURL = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=TickLeft");
          getAppletContext().showDocument(registerURL);
         } catch (Exception e) { e.printStackTrace(); }
        }
       }
      } else countdown = 0;
     }
        
     nowTime = System.currentTimeMillis();
     // A positive interval reloads on a timer. A negative one reloads in paint() after each full
     // pass. Zero never reloads. The reload holds the lock of paint() and the mouse handlers, which
     // read what it rebuilds.
     if ( nowTime - lastLoadTime > refreshInterval && refreshInterval > 0 ) {
       synchronized (this) {
         loadData(fileName);
         loadImages();
       }
     }
  }//while
 }
   
 /**
  * Not clearing the background before paint avoids flicker, since paint covers the whole area from
  * the buffer.
  */
 public void update(Graphics g){
  paint(g);
 }
  
 /**
  * Rebuilds the whole buffer on each call, including the link rectangles used by the mouse
  * handlers, which wait for it; a pause marker's wait lets them run.
  */
 public synchronized void paint(Graphics g){
     if ( ! loaded ) return;
     if ( countdown > 0 ) { // registration reminder instead of the ticker
         bufferGraphics.setColor(Color.black);
         bufferGraphics.fillRect(0,0,this.width,this.height);
         bufferGraphics.setColor(Color.white);
         int tpos;
         String[] lines = { "\"TickLeft\"", "www.vendor.example", "Click to register: "+(countdown) };
         // first centre vertically
         tpos = this.height/2-30;
         // text lines
         for (int k=0; k<3; k++) {
     bufferGraphics.setFont (new Font("Helvetica", Font.BOLD, 11));
             int tleft = (this.width - bufferGraphics.getFontMetrics().stringWidth(lines[k]))/2;
             bufferGraphics.drawString(lines[k], tleft, tpos);
             if ( k==0 ) tpos += 16;
             else if ( k==1 ) {
              bufferGraphics.setColor(Color.yellow);
                 tpos += 20;
             }
         }
         g.drawImage(bufferImage, 0, 0, this);
         return;
     }
  bufferGraphics.setColor(bgColor);
  bufferGraphics.fillRect(0,0,this.width,this.height);
  int xpos;
  int ypos;
  // A background image that failed to load has no size and is left out.
  if ( ! bgImageName.trim().toUpperCase().startsWith("NONE") && bgTileWidth > 0 && bgTileHeight > 0 ) {    
      for(ypos=0; ypos < this.height-1; ypos += bgTileHeight) {
       for(xpos=0; xpos < this.width-1; xpos += bgTileWidth) {
        bufferGraphics.drawImage(backgroundImage, xpos, ypos, this); 
       }
      }
  }
    Font font = new Font(fontFace, fontStyle, fontSize);
    // baseFont is restored when a font end marker is reached.
    Font baseFont = new Font(fontFace, fontStyle, fontSize); // default, don't change!
  bufferGraphics.setFont (font);
  int lineHeight = bufferGraphics.getFontMetrics().getHeight();
  int lineDescent = bufferGraphics.getFontMetrics().getDescent();
  int lineY=0; // drawing basepoint
  int textX= borderWidth+5; // text drawing offset
  int rgbRed = fgRed; 
  int rgbGreen = fgGreen;
  int rgbBlue = fgBlue;
  int effectR = 0; // effect color
  int effectG = 0; // effect color
  int effectB = 0; // effect color
  int effect = 0; // effect code (0: no effect, 1: shadow, 2: outline)
  int linkMode = 0; // 1: processing linked text
  int j = 0; // running token index
        // reset coords of hot links
         linkIds.removeAllElements();
         linkRects.removeAllElements();
  // Word gap is fontSize-8 above size 10, e.g. 14 gives 6 px. Otherwise it is 2 px.
  tokenSpacing = fontSize>10 ? fontSize-8 : 2; // space between token sets/words
     for (; j<tokens.length; j++) {
         if (tokens[j].charAt(0) != '^') {
       // regular text: print it
           bufferGraphics.setFont (font);  //  every token can have a different font setting
           int textWidth = bufferGraphics.getFontMetrics().stringWidth(tokens[j]);
           lineHeight = bufferGraphics.getFontMetrics().getHeight();
           lineDescent = bufferGraphics.getFontMetrics().getDescent();
           // next ensures that vertical centering is correct
       lineY = (this.height + bufferGraphics.getFontMetrics().getHeight() - 2*bufferGraphics.getFontMetrics().getDescent())/2;
           if ( effect == 1 ) {
               bufferGraphics.setColor(new Color(effectR, effectG, effectB)); 
            bufferGraphics.drawString(tokens[j], textX+1+scrollX, lineY+1);
        } 
           else if ( effect == 2 ) {
               bufferGraphics.setColor(new Color(effectR, effectG, effectB)); 
               bufferGraphics.drawString(tokens[j], textX+scrollX, lineY-1);
               bufferGraphics.drawString(tokens[j], textX+scrollX, lineY+1);
               bufferGraphics.drawString(tokens[j], textX-1+scrollX, lineY);
               bufferGraphics.drawString(tokens[j], textX+1+scrollX, lineY);
           } 
           bufferGraphics.setColor(new Color(rgbRed, rgbGreen, rgbBlue));
           if ( linkMode != 0 ) { // word(s) for hotlinking
               if (linkId >= 0) {
                // store for later mouse down processing
                     linkIds.addElement(new Integer(linkId)); 
                     // The rectangle covers the word plus 1 px on each side, from the top of the
                     // line box to the descent.
                     linkRects.addElement(new Rectangle(-1+textX+scrollX,lineY-lineHeight+lineDescent,textWidth+2, lineHeight)); 
                   if ( linkId == hotLink ) bufferGraphics.setColor(highColor);
               }
               // The underline extends half a gap on each side, so consecutive link words join
               // into one line.
               bufferGraphics.drawLine(textX-tokenSpacing/2+scrollX, lineY+1, textX+textWidth+tokenSpacing/2+scrollX, lineY+1); 
           }
           bufferGraphics.drawString(tokens[j], textX+scrollX, lineY);
           textX += textWidth + tokenSpacing;
       } else {//(tokens[j] != '^')
           if (tokens[j].charAt(1) == fontCode) {  
               // ended a font expression
               if ( tokens[j].charAt(tokens[j].length()-1) == '^' ) {
                   font = baseFont;
                      tokenSpacing = fontSize>10 ? fontSize-8 : 2; // space between token sets/words
            continue;
        } 
        // started a font expression
        String temp[]  ; // each option has commands
        temp = splitTokens(tokens[j], "_");
        int size=(new Integer(temp[3])).intValue();
        font = new Font(temp[1], (new Integer(temp[2])).intValue(), size);
                   bufferGraphics.setFont(font);
                      tokenSpacing = size>10 ? size-8 : 2; // space between token sets/words
                   lineY = this.height;
                   bufferGraphics.getFontMetrics().getHeight();
                   lineDescent = bufferGraphics.getFontMetrics().getDescent();
           } else if (tokens[j].charAt(1) == colorCode) {
               // ended a color expression
               if ( tokens[j].charAt(tokens[j].length()-1) == '^' ) {
                   rgbRed = fgRed; 
                   rgbGreen = fgGreen;
                   rgbBlue = fgBlue;
                   continue;
        }
        String temp[];
        // started a color expression
        temp = splitTokens(tokens[j], "_");
        rgbRed = new Integer(temp[1]).intValue();
        rgbGreen = new Integer(temp[2]).intValue();
        rgbBlue = new Integer(temp[3]).intValue();
           } else if (tokens[j].charAt(1) == effectCode) {
               // ended an effect expression
               if ( tokens[j].charAt(tokens[j].length()-1) == '^' ) {
                   effect = 0; // no effect
                   continue;
        }
        String temp[];
        // started a shadow/outline effect expression
        temp = splitTokens(tokens[j], "_");
        effect = new Integer(temp[1]).intValue();
        effectR = new Integer(temp[2]).intValue(); // effect color
        effectG = new Integer(temp[3]).intValue(); // effect color
        effectB = new Integer(temp[4]).intValue(); // effect color
           } else if (tokens[j].charAt(1) == pauseCode) {
               // pause text scrolling
               if ( textX+scrollX <= step && textX+scrollX > 0 ) { // only if text is visible
                   pausing = true;
                   String temp[];
                   temp = splitTokens(tokens[j], "_");
                   int pmsec = new Integer(temp[1]).intValue(); // pause time in milliseconds
                   try {
                      wait(pmsec);
                      } catch (InterruptedException e) {};
                   pausing = false;
               }
           } else if (tokens[j].charAt(1) == spaceCode) {
               // horizontal space
               String temp[];
               temp = splitTokens(tokens[j], "_");
               int htab = new Integer(temp[1]).intValue(); // horizontal space
               textX += htab;
           } else if (tokens[j].charAt(1) == imageCode) {
               // image insert
               String temp[]  ; // each option has commands
               temp = splitTokens(tokens[j], "_");
               int loadedImageId = (new Integer(temp[1])).intValue();
               
               int imageW = -1;
               int imageH = -1;
               // Spins until the size is known. loadImages waited for each image beforehand. An
               // image that failed to load never gets a size and is left out.
               while( (imageW < 0 || imageH < 0) && (checkImage((Image)images.elementAt(loadedImageId), this) & ERROR) == 0 ) {
                    imageW = ((Image)images.elementAt(loadedImageId)).getWidth( this );
                   imageH = ((Image)images.elementAt(loadedImageId)).getHeight( this );
               }
               if ( imageW < 0 || imageH < 0 ) continue;
               bufferGraphics.drawImage((Image)images.elementAt(loadedImageId), textX+scrollX, (this.height-imageH)/2, this);
               textX += imageW + tokenSpacing;
           } else if (tokens[j].charAt(1) == linkCode) {
            // linkId is only set when the link start is on screen. Otherwise its words are still
            // underlined but get no rectangle and cannot be clicked.
            linkId = -1;
            // ended hotlink text definition
            if ( tokens[j].charAt(tokens[j].length()-1) == '^' ) {
             linkMode = 0;
             linkId = -1;
             continue;
            }
            // started hotlink text definition
            linkMode = 1;
               String temp[]  ; // each option has commands
               temp = splitTokens(tokens[j], "_");
            // check whether the link word is visible
               if ( textX+scrollX >= 0 && textX+scrollX < this.width ) {
             linkId = (new Integer(temp[1])).intValue();
            }
           }
       }// markup
   } // for j
   // reset text x coordinate
   if ( textX + scrollX <= -lineHeight ) {
    scrollX = width;
    if ( refreshInterval < 0 ) {
        loadData(fileName);
        loadImages();
    }
   }
    
    if ( borderWidth != 0 ) {
           bufferGraphics.setColor(borderColor);
     int i=0;
           while(i<borderWidth) {
      // Ring i is inset by i on every side, so its size shrinks by 2i.
      int bi = i<<1;
      bufferGraphics.draw3DRect( i, i, (width-1)-bi, (this.height-1)-bi, borderOut);
      i++;
     }
    }
    if ( ! registered && hovering ) {
         bufferGraphics.setFont (new Font("Helvetica", Font.BOLD, 11));
         String s = "TickLeft (C) vendor.example 2006";
         int tleft =(this.width-bufferGraphics.getFontMetrics().stringWidth(s)-3-borderWidth);
         int ttop = this.height-borderWidth-3;
         bufferGraphics.setColor(Color.black);
         bufferGraphics.drawString(s, tleft, ttop-1);
         bufferGraphics.drawString(s, tleft, ttop+1);
         bufferGraphics.drawString(s, tleft-1, ttop);
         bufferGraphics.drawString(s, tleft+1, ttop);
         bufferGraphics.setColor(Color.white);
         bufferGraphics.drawString(s, tleft, ttop);
     }
  g.drawImage(bufferImage, 0, 0, this);
  
    }

  public boolean mouseExit(Event e, int x, int y) {
     if ( !registered ) 
      showStatus("TickLeft (C) vendor.example 2006");
     else
      showStatus("");
   hovering = false;
   repaint();
  return true;
 }
    
  public synchronized boolean mouseMove(Event e, int x, int y) {
   hovering = true;
   hotLink = -1;
  int k=0;
  // linkRects and linkIds are parallel. Each id indexes linkUrls.
  while ( k < linkRects.size() ) { // vector elements
    if ( ((Rectangle)linkRects.elementAt(k)).inside(x, y) ) {
     hotLink = ((Integer)linkIds.elementAt(k)).intValue();
                showStatus((String)linkUrls.elementAt(hotLink));
     break;
    }
   k++;
  }
  if ( hotLink < 0 )
   showStatus("");
  return true;
 }
  
 public synchronized boolean mouseDown(Event e, int x, int y) {
  
  if ( countdown > 0 ) {
   try {
    URL registerURL = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=TickLeft");
    getAppletContext().showDocument(registerURL, "_blank"); 
   } catch (Exception e2) { e2.printStackTrace(); }
   dismissed = true;  
   return true;
  }   

        hotLink = -1;
  int k=0;
  while ( k < linkRects.size() ) { // vector elements
   if ( ((Rectangle)linkRects.elementAt(k)).inside(x, y) ) {
    hotLink = ((Integer)linkIds.elementAt(k)).intValue();
    break;
   }
   k++;
  }
  if ( hotLink >= 0 ) { // call link url
   try {
                showStatus("Connecting "+linkUrls.elementAt(hotLink)+"...");
    URL url = new URL(getDocumentBase(), (String)linkUrls.elementAt(hotLink));
          String target = (String)linkTargets.elementAt(hotLink);
          // The bare names self, parent, top and blank become the standard "_" targets. Any other
          // name is passed as a frame name.
          if (target.equalsIgnoreCase("self") || target.equalsIgnoreCase("parent") || target.equalsIgnoreCase("top") || target.equalsIgnoreCase("blank") ) target = "_"+target; 
    getAppletContext().showDocument(url, target); 
   } catch (Exception e2) { e2.printStackTrace(); }
  }
  else {
   showStatus("");
  }
  return true;
 }
  
 /**
  * checkID with true starts loading. The loop polls every 20 ms until the tracker reports the
  * image done, whether it loaded or failed.
  */
 private void waitForImage(int pos) {
        while (!tracker.checkID(pos, true)) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
        }
    }

}
