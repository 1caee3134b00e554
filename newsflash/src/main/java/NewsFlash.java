/*
 * Runs a one-line news ticker. A background thread steps through entries read from a data file,
 * and paint draws each entry's title in a left box with its text beside it into an off-screen
 * image, then copies that image to the screen. init reads the parameters and the file and must run
 * before start, because run and paint use the buffer and entries it sets up. The thread, paint and
 * the mouse handlers share currentIndex, entries, entryCount and hovered: hovering holds the
 * current entry and switches to highlight colours, and a click opens the entry's link. When the
 * registration check in init fails, a countdown replaces the ticker at set times each hour and a
 * click opens the vendor's page.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class NewsFlash extends Applet implements Runnable {

    private String version ="NewsFlash (version: 2006.07.15 by www.applet-vendor.example)";
    private Thread thread =null;
    private Image buffer;
    private Graphics bufferGraphics;
    private int width =0;
    private int height =0;

    /**
     * Number of rows in entries; zero until a data file has been read, and paint and the mouse
     * handlers test it before indexing entries.
     */
    private int entryCount;
    private int currentIndex=0;
    /**
     * Each row holds the four fields of one data-file line: title, text, link and the target frame
     * passed to showDocument.
     */
    private String[][] entries;

    private String fontName ="Helvetica";
    private int fontSize =12;
    private int titleWidth =0;
    private int fontHeight =0;
    private int descent =0;

    private int pause =500; // Sleep time in milliseconds between two entries
    private int refresh =30000; // Reread the datafile after this many milliseconds

    private String file; // The data file

    /**
     * Set by mouseMove and cleared by mouseExit; while set, run neither repaints nor advances, and
     * paint uses the highlight colours.
     */
    private boolean hovered =false;

    /**
     * Frame width in pixels drawn by paint; zero draws none, and any other value also shifts the
     * title and text right by that much.
     */
    private int border=0;
    private Color borderColor =new Color(50,50,50);
    private Color titleBgColor =new Color(128,128,128);
    private Color titleColor =new Color(255,255,255);
    private Color titleHighColor =new Color(255,0,0);
    private Color textBgColor =new Color(128,128,128);
    private Color textColor =new Color(255,255,255);
    private Color titleShadowColor =new Color(220,220,220);
    private Color textHighColor =new Color(255,0,0);
    private Color textShadowColor =new Color(50,50,50);
    /**
     * Shadow offsets are added to the text position, so the defaults draw each shadow one pixel up
     * and to the left.
     */
    private int titleShadowOffsetX =-1;
    private int titleShadowOffsetY =-1;
    private int textShadowOffsetX =-1;
    private int textShadowOffsetY =-1;
   
    /**
     * Set only in init; while false, run computes the countdown.
     */
    private boolean registered =false;
    /**
     * Seconds left in the current countdown; above zero, paint shows only the countdown and
     * mouseDown opens the vendor page instead of the entry's link.
     */
    private int secondsLeft =0;

    private long lastReadTime;
    private long now;

    /**
     * Set by a click during the countdown; after that, run no longer opens the page itself near
     * the end of a countdown.
     */
    private boolean unregisteredClicked =false;


    /**
     * Each parameter read here must be present: getParameter returns null for a missing one, and
     * trim, Integer.parseInt or parseInts then throws out of init.
     */
    public void init(){

        super.init();

        String regCode ="";
        //verify registration!
        String regcodeparam = getParameter("regcode").trim();
        // Upper-cased so that sumAlnumValues counts the host's letters, since it only recognises A
        // to Z.
        String hostname =getDocumentBase().getHost().toUpperCase();

        if (regCode.length() >5 && regCode.compareTo(regcodeparam)==0){
            registered = true;
        }
        else if (sumAlnumValues(hostname, 12)==230){
            registered = true;
        }
        // Unregistered unless the parameter has the full length
        else if (regcodeparam.length() == 24){
            // first unmix it with code from this applet
            String firstPass = mixWithKey(regcodeparam, "NewsFlash", 0);
            // The two characters at positions 10 and 11 of the first pass give the shift for the
            // second pass; if they are not decimal digits, new Integer throws
            // NumberFormatException out of init.
            int shift = new Integer(firstPass.substring(10, 12)).intValue();
            // now mix with proper key again with the correct shift #
            String secondPass = mixWithKey(regcodeparam, "NewsFlash", shift);
            // mixWithKey returns as many characters as it is given, so the rebuilt code is again
            // 24 characters long.
            regcodeparam = secondPass.substring(0, 10) + firstPass.substring(10, 12) + secondPass.substring(12, 24);
            int hsum=0;
            // extract regcode into its parts
            int x1 = new Integer(regcodeparam.substring(0, 2)).intValue(); // How many chars to sample
            int x2 = new Integer(regcodeparam.substring(2, 5)).intValue(); // not used here
            int x3 = new Integer(regcodeparam.substring(5, 7)).intValue(); // not used here
            int x4 = new Integer(regcodeparam.substring(7, 10)).intValue();// Prime number
            int x5 = new Integer(regcodeparam.substring(12, 20)).intValue(); // not used here
            int x6 = new Integer(regcodeparam.substring(20, 24)).intValue();// checksum
            
            if (hostname.length()>0){ 
                // Sums the values of the last x1 letters and digits of the host.
                hsum = sumAlnumValues(hostname, x1);
            }  else { // no hostname error
                x6 = 7777;
            }

            // second level of checking
            if ((293 == x4) && (x6 == (((x4 * hsum + 7777)%10000))))
                registered = true;
        }
        System.out.println("progver: "+version);
        System.out.println("proginfo: "+hostname+" "+regcodeparam);
        // reading params:
        border = Integer.parseInt(getParameter("border"));
        // Colour parameters are space-separated integers such as "50 50 50"; fewer than three
        // values throw ArrayIndexOutOfBoundsException, and Color rejects values outside 0 to 255.
        int[] intValues =parseInts(getParameter("borderc"));
        borderColor =new Color(intValues[0],intValues[1],intValues[2]);
        fontName =getParameter("font");
        fontSize =Integer.parseInt(getParameter("fontsize"));
       
        intValues =parseInts(getParameter("titlecolor"));
        titleColor =new Color(intValues[0],intValues[1],intValues[2]);
        intValues =parseInts(getParameter("titlebgcolor"));
        titleBgColor =new Color(intValues[0],intValues[1],intValues[2]);
        intValues =parseInts(getParameter("titlehighc"));
        titleHighColor =new Color(intValues[0],intValues[1],intValues[2]);
        intValues =parseInts(getParameter("titleshadc"));
        titleShadowColor =new Color(intValues[0],intValues[1],intValues[2]);
        // Offset parameters hold two integers, x first, then y.
        intValues =parseInts(getParameter("titleshadoff"));
        titleShadowOffsetX =intValues[0];
        titleShadowOffsetY =intValues[1];
        intValues =parseInts(getParameter("textcolor"));
       
        textColor =new Color(intValues[0],intValues[1],intValues[2]);
        intValues =parseInts(getParameter("textbgcolor"));
        textBgColor =new Color(intValues[0],intValues[1],intValues[2]);
        intValues =parseInts(getParameter("texthighc"));
        textHighColor =new Color(intValues[0],intValues[1],intValues[2]);
        intValues =parseInts(getParameter("textshadc"));
        textShadowColor =new Color(intValues[0],intValues[1],intValues[2]);
        intValues =parseInts(getParameter("textshadoff"));
        textShadowOffsetX =intValues[0];
        textShadowOffsetY =intValues[1];
        pause =Integer.parseInt(getParameter("pause"));
        refresh =Integer.parseInt(getParameter("refresh"));
        file =getParameter("file");
        readDataFile();
        // The buffer is made the same size as the applet, so the full-size fills in paint cover
        // every pixel.
        width =size().width;
        height =size().height;
        resize(width,height);
        buffer =createImage(width,height);
        bufferGraphics =buffer.getGraphics();
    }

    /**
     * Loads entries from the file named by the file parameter, resolved against the page's URL.
     * The first line gives the count, for example "3". Each of the following lines needs at least
     * four '|'-separated fields, such as "Title|Text|news.html|_blank"; any fields after the
     * fourth are ignored.
     */
    private void readDataFile() {
        String line;

        DataInputStream filedata =null;
        showStatus("Reading NewsFlash datafile "+this.file+"...");
        // Stamped before the file is opened, so a file that can't be read is tried again only after
        // a full refresh interval.
        lastReadTime =System.currentTimeMillis();
        try {
            filedata =new DataInputStream((new URL(getDocumentBase(),file)).openStream());
        }
        catch (Exception e) {
            // The entries read before stay; the thread goes on and tries again at the next refresh.
            showStatus("[Error]: Exception: "+e+" File = "+file);
            return;
        }
        try {
            int[] ints =parseInts(filedata.readLine());
            // Only the first number on the count line is used; "3 7" still gives three rows.
            String[][] read =new String[ints[0]][4];
            for (int i =0;i <read.length;i++) {
                line =filedata.readLine();
                String[] fields =splitFields(line);
                read[i][0] =fields[0];
                read[i][1] =fields[1];
                read[i][2] =fields[2];
                read[i][3] =fields[3];
            }
            // paint and the mouse handlers only ever see a whole list, and an index within it.
            if (currentIndex >=read.length)
                currentIndex =0;
            entries =read;
            entryCount =read.length;
            showStatus( "'"+this.file+"'  file reading done" );
        } catch (IOException e) {
            showStatus("[Error]: Exception: "+e+" File: "+file);
        } finally {
            try {
                filedata.close();
            } catch (IOException e) {}
        }
    }

    /**
     * StringTokenizer drops empty tokens, so "a||b|c|d" yields four fields, with "b" landing in
     * the text slot; an empty field cannot be written.
     */
    private static String[] splitFields(String line) {
        int i;
        StringTokenizer tokens =new StringTokenizer(line,"|");
        String[] field =new String[tokens.countTokens()];
        for (i =0;i <field.length;i++)
            field[i] =tokens.nextToken();
        return field;
    }

    /**
     * Consecutive spaces produce no empty tokens, so "1  2" gives {1, 2}; a token that is not a
     * decimal integer throws NumberFormatException.
     */
    private static int[] parseInts(String line) {
        int i;
        StringTokenizer tokens =new StringTokenizer(line," ");
        int[] intField =new int[tokens.countTokens()];
        for (i =0;i <intField.length;i++)
            intField[i] =Integer.parseInt(tokens.nextToken());
        return intField;
    }

    /**
     * Only one thread runs at a time; after stop clears the field, the next start makes a new
     * thread.
     */
    public void start() {
        if (thread ==null) {
            thread =new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        if (thread !=null&&thread.isAlive()) {
            thread.stop();
        }
        thread =null;
    }

    public void run() {
        // Priority 4 is just below Thread.NORM_PRIORITY, which is 5.
        Thread.currentThread().setPriority(4);
        while (true) {
            if (!hovered) {
                repaint();
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {}
                // Advanced after the sleep, so each entry stays visible for pause milliseconds,
                // unless the pointer came over it meanwhile. Without entries there is nothing to
                // advance.
                if (!hovered &&entryCount >0)
                    currentIndex=(currentIndex+1)%entryCount;
            }

            // The countdown window covers seconds 0 to 20 of every minute divisible by ten. For
            // example, 12:30:05 gives secondsLeft 15. From second 18 on, unless a click came
            // first, each pass of the loop opens the vendor page in the applet's own window.
            if (!registered){
                Date d = new Date();
                if (((d.getMinutes()%10==0)) && (d.getSeconds()<=20)){
                    secondsLeft =20-d.getSeconds();
                    if ((secondsLeft<3) && (!unregisteredClicked)){
                        try {
                            URL url = new URL(getDocumentBase(),"http://www.applet-vendor.example/cgi-bin/unregistered.cgi?p=NewsFlash");
                            getAppletContext().showDocument( url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    secondsLeft =0;
                }
            }
           
            // A refresh of zero or less turns off rereading; with 30000, the file is read again
            // once more than 30 seconds have passed since lastReadTime.
            now =System.currentTimeMillis();
            if (now-lastReadTime >refresh&&refresh >0)
                readDataFile();
        }
    }

    /**
     * Calls paint without the default clearing, because paint redraws the whole buffer and then
     * copies it over the screen in one step.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g){
        String data[] = {"\"NewsFlash\"","by","www.applet-vendor.example","Click to registere: "+secondsLeft};
        FontMetrics metrics = null;
        // Puts the countdown baseline half of its 11-point font size below the middle; a height of
        // 30 gives y = 20.
        int x=0, y=(height+11)/2;
       
       
        bufferGraphics.setColor(getBackground());
       bufferGraphics.fillRect(0,0,width,height);

        // During the countdown, only a white, horizontally centred line on black is drawn, and the
        // entry is skipped.
        if(secondsLeft>0) {
                bufferGraphics.setColor(Color.black);
                bufferGraphics.fillRect(0,0,width,height);
                bufferGraphics.setColor(Color.white);
                for (int i=3; i<4; i++){
                    bufferGraphics.setFont(new Font("Helvetica",Font.BOLD,11));
                    metrics = bufferGraphics.getFontMetrics();
                    x = (width-metrics.stringWidth(data[i]))/2;
                    bufferGraphics.drawString(data[i],x, y);
                }
                g.drawImage(buffer,0,0,this);
                return;
        }
       
        // Without entries (the data file could not be read) only the background shows.
        if (entryCount ==0) {
            g.drawImage(buffer,0,0,this);
            return;
        }

        // The title is bold and the text plain, in the same font. Each is centred vertically by
        // the baseline (height+fontHeight)/2-descent; for example, height 30, fontHeight 15 and
        // descent 3 give 19.
        bufferGraphics.setFont(new Font(fontName,Font.BOLD,fontSize));
        fontHeight =bufferGraphics.getFontMetrics().getHeight();
        
        bufferGraphics.setColor(titleBgColor);

        descent =bufferGraphics.getFontMetrics().getDescent();
        titleWidth =bufferGraphics.getFontMetrics().stringWidth(entries[currentIndex][0]);
        // The title box is the title's width plus 5 pixels of padding on each side plus border
        // wide; the text area starts right after it, and its text begins 5 pixels in.
        bufferGraphics.fillRect(0,0,titleWidth+10+border,height);
        bufferGraphics.setColor(titleShadowColor);
        // The shadow is drawn first so that the title drawn next covers all of it except the
        // offset edge.
        bufferGraphics.drawString(entries[currentIndex][0],5+border+titleShadowOffsetX,(height+fontHeight)/2-descent+titleShadowOffsetY);
        if (hovered)
            bufferGraphics.setColor(titleHighColor);
        else
            bufferGraphics.setColor(titleColor);
        bufferGraphics.drawString(entries[currentIndex][0],5+border,(height+fontHeight)/2-descent);
        bufferGraphics.setFont(new Font(fontName,Font.PLAIN,fontSize));
        fontHeight =bufferGraphics.getFontMetrics().getHeight();
        bufferGraphics.setColor(textBgColor);

        bufferGraphics.fillRect(titleWidth+10+border,0,width-titleWidth-10-border,height);
        descent =bufferGraphics.getFontMetrics().getDescent();
        bufferGraphics.setColor(textShadowColor);
        bufferGraphics.drawString(entries[currentIndex][1],titleWidth+15+border+textShadowOffsetX,(height+fontHeight)/2-descent+textShadowOffsetY);
        if (hovered)
            bufferGraphics.setColor(textHighColor);
        else
            bufferGraphics.setColor(textColor);
        bufferGraphics.drawString(entries[currentIndex][1],titleWidth+15+border,(height+fontHeight)/2-descent);
        // After a light rectangle, border nested rectangles are drawn in borderColor from the edge
        // inward, each one pixel in on every side; with border 2, they start at 0 and 1.
        if (border!=0) {
            bufferGraphics.setColor(new Color(220,220,220));
            bufferGraphics.drawRect(border,border,width-1,height-1);
            bufferGraphics.setColor(borderColor);
            for (int i =0;i <border;i++)
                bufferGraphics.drawRect(i,i,width-1-(i<<1),height-1-(i<<1));
        }

        g.drawImage(buffer,0,0,this);

    }

    /**
     * For each input character, upper-cased, finds the smallest shift for which
     * (shift+keyValue+extra) mod 36, written as a digit 0-9 or letter A-Z, equals that character,
     * and appends shift in the same form, cycling through the key. For example, key letter N has
     * value 23; with extra 0 and input '5', shift 18 works because 41 mod 36 is 5, so 'I' is
     * appended.
     */
    private static String mixWithKey(String mixed, String keyword, int extra) {
        int i, keyIndex = 0, extra2 = 0, keyLength = 0, keyValue = 0;
        String result = "";

        extra2 = extra;
        keyLength = keyword.length();
        mixed = mixed.toUpperCase();
        keyword = keyword.toUpperCase();
        for (i = 0; i < mixed.length(); i++) {
            char keyChar = keyword.charAt(keyIndex);
            // characters other than digits and letters keep the previous key value
            if (keyChar>='0' && keyChar<='9')
                keyValue = keyChar - 48;
            else if (keyChar>='A' && keyChar<='Z')
                keyValue = keyChar - 65 + 10;
            int shift = 0;
            while (true) {
                int digit = (shift+keyValue+extra2)%36;
                char symbol;
                if (digit<10)
                    symbol = (char)(digit+48);
                else
                    symbol = (char)(digit+65-10);
                if (mixed.charAt(i)==symbol)
                    break;
                shift++;
            }
            if (shift<10)
                result += ""+shift;
            else
                result += (char)(shift+65-10);
            keyIndex = (keyIndex+1)%keyLength;
        }
        return result;
    }

    /**
     * Walks s from its end, adding 0 to 9 for digits and 10 to 35 for upper-case letters, and
     * stops once max such characters are counted; other characters are skipped and not counted.
     * For example, "AB.1" with max 2 gives 1 + 11 = 12.
     */
    private static int sumAlnumValues(String s, int max){ 
        int hsum=0;
        int cntr=0;
        for (int k=s.length()-1; k>=0;k--){
            if ((s.charAt(k)>='A') && (s.charAt(k)<='Z')){
                hsum+=(s.charAt(k)-65+10);
                cntr++;
            } else if ((s.charAt(k)>='0') && (s.charAt(k)<='9')) {
                hsum+=(s.charAt(k)-48);
                cntr++;
            }
            if (cntr>=max) break;
        }
        return hsum;
    }
   
   

    /**
     * Clearing hovered lets run advance again; unregistered copies keep a notice in the status bar
     * instead of clearing it.
     */
    public boolean mouseExit(Event evt, int x, int y) {
        hovered =false;
        if (!registered){ 
            showStatus("NewsFlash (C) applet-vendor.example 2006");
        } else {
            showStatus("");
        }
        
        repaint();
        return true;
    }

    /**
     * Shows the current entry's link in the status bar and holds that entry until the pointer
     * leaves.
     */
    public boolean mouseMove(Event evt, int x, int y) {
        if (entryCount ==0)
            return true;
        showStatus(""+entries[currentIndex][2]);
        hovered =true;
        repaint();
        return true;
    }
   
    /**
     * During the countdown, a click opens the vendor page in a new window and stops run from
     * opening it later. Otherwise, a click opens the current entry's link, resolved against the
     * page's URL, in the frame named by the fourth field.
     */
    public boolean mouseDown(Event evt, int x, int y) {       
        URL url =null;

        if (secondsLeft>0){
            try {
                url = new URL(getDocumentBase(),"http://www.applet-vendor.example/cgi-bin/unregistered.cgi?p=NewsFlash");
                getAppletContext().showDocument(url,"_blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
            unregisteredClicked =true;
            return true;
        }
       
        if (entryCount ==0)
            return true;
        showStatus(""+entries[currentIndex][2]    );
        try {
       
            // A link starting with "none", in any letter case, means the entry has no link; a
            // malformed link is printed and ignored.
            if (!entries[currentIndex][2].toUpperCase().startsWith("NONE")) {
                url = new URL(getDocumentBase(),entries[currentIndex][2]);
                getAppletContext().showDocument(url,entries[currentIndex][3]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


}
