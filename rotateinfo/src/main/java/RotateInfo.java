/*
 * Rotates through news items read from a text file on the page's server, each drawn as a header
 * line over a word-wrapped body box. init checks the registration code against the page's host,
 * reads colour and timing parameters, loads the file through readData and allocates an offscreen
 * image; start then runs the run loop on its own thread. That loop repaints, sleeps a long pause
 * on each item and short ticks during its fade, advances currentIndex unless the mouse hovers, and
 * rereads the file when refreshMillis has passed. paint, readData, mouseMove and mouseDown are
 * synchronized on the applet, so a reread never replaces the parallel per-item arrays in the
 * middle of a frame or a click.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

public class RotateInfo extends Applet implements Runnable{

	private String versionInfo = "RotateInfo (version: 2007.01.07 by www.widgetworks.example)";
	private Thread thread = null;
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	private int width = 0;
	private int height = 0;
	/**
	 * Number of items; every per-item array is allocated with this length, and an IOException
	 * during a read lowers it to the items read in full.
	 */
	private int newsCount;
	/**
	 * Index of the item shown; run advances it and readData sets it back to 0 when it falls
	 * outside the items.
	 */
	private int currentIndex = 0;
	private int textWidth = 0;
	private int lineHeight = 0;
	private int descent = 0;
	/**
	 * Sleep in milliseconds while an item is shown at full colour (stepCount 0); set by the pause
	 * parameter.
	 */
	private int pauseMillis = 500;
	/**
	 * Milliseconds between rereads of the data file; zero or less turns rereading off in run.
	 */
	private int refreshMillis = 30000;
	private String dataFile;
	private int textY;
	private int textX;
	private boolean hovering = false;
	/**
	 * Number of 50 ms ticks in one fade; each colour blend in paint divides by it.
	 */
	private int transitionSteps = 20;
	/**
	 * Fade position from 0 (item colours) to transitionSteps (header or body colour); run steps it
	 * and paint reads it.
	 */
	private int stepCount = 0;
	private int blendRed = 0;
	private int blendGreen = 0;
	private int blendBlue = 0;
	private int bgRed;
	private int bgGreen;
	private int bgBlue;
	private int hoverRed = 0;
	private int hoverGreen = 0;
	private int hoverBlue = 0;
	private Color textColor;
	private Color shadowColor;
	private String links[];
	private String texts[];
	private int itemTextRed[];
	private int itemTextGreen[];
	private int itemTextBlue[];
	private int headerRed[];
	private int headerGreen[];
	private int headerBlue[];
	private int shadowRed[];
	private int shadowGreen[];
	private int shadowBlue[];
	private int shadowOffsetX[];
	private int shadowOffsetY[];
	private String fontNames[];
	private int fontStyles[];
	private int fontSizes[];
	private String bodyTexts[];
	private int lineTextRed[];
	private int lineTextGreen[];
	private int lineTextBlue[];
	private int bodyRed[];
	private int bodyGreen[];
	private int bodyBlue[];
	private int lineShadowRed[];
	private int lineShadowGreen[];
	private int lineShadowBlue[];
	private int lineOffsetX[];
	private int lineOffsetY[];
	private String bodyFontNames[];
	private int bodyFontStyles[];
	private int bodyFontSizes[];
	private String targets[];
	/**
	 * A positive value draws the header with rounded corners.
	 */
	private int roundTop = 1;
	private boolean registered = false;
	/**
	 * Seconds left on the registration notice; while positive, paint shows the notice and
	 * mouseDown opens the registration page.
	 */
	private int remainingSeconds = 0;
	private long lastReadTime;
	private long currentTime;
	/**
	 * Set once the notice has been clicked, which stops run from opening the page by itself.
	 */
	private boolean adClicked = false;
	/**
	 * Read from the randomstart parameter; init then reduces it to 0 or 1.
	 */
	private int randomStart = 0;
	
	public void init(){
		super.init();
	    String fixedCode = "";
	    String code = getParameter("regcode").trim();
	    // Upper-cased host of the page; digitSum counts only its letters and digits.
	    String comp = getDocumentBase().getHost().toUpperCase();
	    if(fixedCode.length() > 5 && fixedCode.compareTo(code) == 0)
	        registered = true;
	    else
	    if(digitSum(comp, 12) == 230)
	        registered = true;
		else if(code.length() == 24){
	        // the middle two characters of the first pass give the shift for the second pass
	        String firstPass = encodeKey(code, "RotateInfo", 0);
	        // The shift is two decimal digits, so it lies between 0 and 99.
	        int shift = (new Integer(firstPass.substring(10, 12))).intValue();
	        String secondPass = encodeKey(code, "RotateInfo", shift);
	        // Positions 10 and 11 keep their first-pass value because they hold the shift the
	        // second pass used.
	        code = secondPass.substring(0, 10) + firstPass.substring(10, 12) + secondPass.substring(12, 24);
	        int digitSum = 0;
	        // Layout of the decoded code: characters 0–1 give how many host characters digitSum
	        // adds, 7–9 the product code and 20–23 the checksum.
	        Integer hostDigits = new Integer(code.substring(0, 2));
	        new Integer(code.substring(2, 5)).intValue();
	        new Integer(code.substring(5, 7)).intValue();
	        int productCode = new Integer(code.substring(7, 10));
	        new Integer(code.substring(12, 20)).intValue();
	        int checksum = new Integer(code.substring(20, 24));
	        if(comp.length() > 0)
	            digitSum = digitSum(comp, hostDigits.intValue());
	        else
	            checksum = 7777;
	        // Example: a host digit sum of 100 needs checksum (887 * 100 + 7777) % 10000 = 96477 %
	        // 10000 = 6477.
	        if(887 == productCode && checksum == (productCode * digitSum + 7777) % 10000)
	            registered = true;
	    }
	    System.out.println("progver: " + versionInfo);
	    // Writes the host and the decoded code to the console.
	    System.out.println("proginfo: " + comp + " " + code);
		// Colours are given as three space-separated integers, such as "255 255 255"; parseInts
		// needs at least three tokens here.
		int ints[] = parseInts(getParameter("bgcolor"));
		bgRed = ints[0];
		bgGreen = ints[1];
		bgBlue = ints[2];
		// A negative value in any component turns hover colouring off, since paint tests all three
		// for >= 0.
		ints = parseInts(getParameter("mouseover"));
		hoverRed = ints[0];
		hoverGreen = ints[1];
		hoverBlue = ints[2];
		// roundtop, pause, refresh and randomstart may be left out: the fields keep their defaults.
		String roundTopString = getParameter("roundtop");
		if(roundTopString != null)
			roundTop = Integer.parseInt(roundTopString);
		String pauseMillisString = getParameter("pause");
		if(pauseMillisString != null)
			pauseMillis = Integer.parseInt(pauseMillisString);
		String refreshMillisString = getParameter("refresh");
		if(refreshMillisString != null)
			refreshMillis = Integer.parseInt(refreshMillisString);
		// The file name is resolved against the document base in readData.
		dataFile = getParameter("file");
		readData();
		String randomStartString = getParameter("randomstart");
		if(randomStartString != null)
			randomStart = Integer.parseInt(randomStartString);
		if(randomStart > 0 && newsCount > 0){
			randomStart = 1;
			// Picks the starting item from the clock-seeded generator; without items there is none
			// to pick.
			currentIndex = (Math.abs((new Random(System.currentTimeMillis())).nextInt()) + newsCount)%newsCount;
		}else{
			randomStart = 0;
			currentIndex = 0;
		}
		// The offscreen image has the applet's size and is reused for every frame.
		width = size().width;
		height = size().height;
		resize(width, height);
		offscreenImage = createImage(width, height);
		offscreenGraphics = offscreenImage.getGraphics();
		// Without items the error of the data file stays on the status line.
		if(newsCount == 0)
			return;
	    if(!registered)
	        showStatus("RotateInfo (C) widgetworks.example 2007");
	    else
	        showStatus("");
	}
	
	/**
	 * File format: the first line holds the item count. Each item then has four lines. The first
	 * is a style line of seven '|' fields: text rgb, header rgb, shadow rgb, shadow offset "x y",
	 * font name, style, size. The second is "text|link|target". The third is a body style line
	 * with the same layout. The fourth is the first body text line. Further body lines follow up
	 * to a line starting with '-', or to the end of the file.
	 */
	private synchronized void readData(){
		// Declared outside the loop so the catch handlers know which item was being read.
		int i = 0;
		DataInputStream dis = null;
		String dataString;
		showStatus("Reading RotateInfo datafile "+dataFile+"...");
		// The read time is stamped before the file is opened, even if it then fails, so the next
		// attempt waits a full refresh interval.
		lastReadTime = System.currentTimeMillis();
		try{
			URL f = new URL(getDocumentBase() , dataFile);
			dis = new DataInputStream(f.openStream());
		}catch(Exception e){
			// The items read before stay; the thread goes on and tries again at the next refresh.
			showStatus("[Error]: Exception: "+e+" File = "+dataFile);
			return;
		}
		try{
			// Only the first number on the count line is used.
			dataString = dis.readLine();
			int ints[] = parseInts(dataString);
			newsCount = ints[0];
			// New arrays are built on each read; paint and the mouse handlers, being synchronized,
			// see only the old or the new set.
			links = new String[newsCount];
			targets = new String[newsCount];
			texts = new String[newsCount];
			itemTextRed = new int[newsCount];
			itemTextGreen = new int[newsCount];
			itemTextBlue = new int[newsCount];
			headerRed = new int[newsCount];
			headerGreen = new int[newsCount];
			headerBlue = new int[newsCount];
			shadowRed = new int[newsCount];
			shadowGreen = new int[newsCount];
			shadowBlue = new int[newsCount];
			shadowOffsetX = new int[newsCount];
			shadowOffsetY = new int[newsCount];
			fontNames = new String[newsCount];
			fontStyles = new int[newsCount];
			fontSizes = new int[newsCount];
			bodyTexts = new String[newsCount];
			lineTextRed = new int[newsCount];
			lineTextGreen = new int[newsCount];
			lineTextBlue = new int[newsCount];
			bodyRed = new int[newsCount];
			bodyGreen = new int[newsCount];
			bodyBlue = new int[newsCount];
			lineShadowRed = new int[newsCount];
			lineShadowGreen = new int[newsCount];
			lineShadowBlue = new int[newsCount];
			lineOffsetX = new int[newsCount];
			lineOffsetY = new int[newsCount];
			bodyFontNames = new String[newsCount];
			bodyFontStyles = new int[newsCount];
			bodyFontSizes = new int[newsCount];
			for(i = 0;i<newsCount;i++){
				showStatus("Reading news item "+i+"...");
				String tokens[];
				dataString = dis.readLine();
				// StringTokenizer drops empty fields, so "a||b" gives two tokens and an empty
				// field moves every later field one place left.
				tokens = split(dataString, "|");
				ints = parseInts(tokens[0]);
				itemTextRed[i] = ints[0];
				itemTextGreen[i] = ints[1];
				itemTextBlue[i] = ints[2];
				ints = parseInts(tokens[1]);
				headerRed[i] = ints[0];
				headerGreen[i] = ints[1];
				headerBlue[i] = ints[2];
				ints = parseInts(tokens[2]);
				shadowRed[i] = ints[0];
				shadowGreen[i] = ints[1];
				shadowBlue[i] = ints[2];
				ints = parseInts(tokens[3]);
				// The shadow offset is added to the text position, so "2 2" draws the shadow two
				// pixels right and down.
				shadowOffsetX[i] = ints[0];
				shadowOffsetY[i] = ints[1];
				fontNames[i] = tokens[4];
				ints = parseInts(tokens[5]);
				fontStyles[i] = ints[0];
				ints = parseInts(tokens[6]);
				fontSizes[i] = ints[0];
				dataString = dis.readLine();
				tokens = split(dataString, "|");
				// Field 2 is the frame name later given to showDocument.
				texts[i] = tokens[0];
				links[i] = tokens[1];
				targets[i] = tokens[2];
				dataString = dis.readLine();
				tokens = split(dataString, "|");
				ints = parseInts(tokens[0]);
				lineTextRed[i] = ints[0];
				lineTextGreen[i] = ints[1];
				lineTextBlue[i] = ints[2];
				ints = parseInts(tokens[1]);
				bodyRed[i] = ints[0];
				bodyGreen[i] = ints[1];
				bodyBlue[i] = ints[2];
				ints = parseInts(tokens[2]);
				lineShadowRed[i] = ints[0];
				lineShadowGreen[i] = ints[1];
				lineShadowBlue[i] = ints[2];
				ints = parseInts(tokens[3]);
				lineOffsetX[i] = ints[0];
				lineOffsetY[i] = ints[1];
				bodyFontNames[i] = tokens[4];
				ints = parseInts(tokens[5]);
				// Only styles 0 to 3 (the Font plain, bold, italic and bold-italic values) are
				// copied; any other value leaves the new array's 0, which is plain.
				if(ints[0] == 0)
					bodyFontStyles[i] = 0;
				else
				if(ints[0] == 1)
					bodyFontStyles[i] = 1;
				else
				if(ints[0] == 2)
					bodyFontStyles[i] = 2;
				else
				if(ints[0] == 3)
					bodyFontStyles[i] = 3;
				ints = parseInts(tokens[6]);
				bodyFontSizes[i] = ints[0];
				dataString = dis.readLine();
				// The first body line is kept untrimmed; later lines are trimmed and joined with
				// single spaces.
				bodyTexts[i] = dataString;
				// further body lines follow until a line starting with '-'
				boolean moreLines = true;
				while(moreLines){
					dataString = dis.readLine();
					// The terminator test uses the first non-blank character of the line; a blank
					// line adds nothing.
					dataString = dataString == null ? "-" : dataString.trim();
					if(dataString.startsWith("-"))
						moreLines = false;
					else
						bodyTexts[i] += " "+dataString;
				}
			}
			showStatus("'"+dataFile+"'"+"  file reading done");
		}catch(EOFException e){
			// End of file during the last item isn't reported.
			if(i != newsCount-1)
			showStatus("[Error]: Exception: "+e+" File: "+dataFile+" (i="+i+")");
		}catch(IOException e){
			showStatus("[Error]: Exception: "+e+" File: "+dataFile);
			// Only the items read in full are shown.
			newsCount = i;
		}finally{
			try{
				dis.close();
			}catch(IOException e){}
		}
		// paint and the mouse handlers wait for the read, and then find an index within it.
		if(currentIndex >= newsCount)
			currentIndex = 0;
	}
	
	/**
	 * Splits on any character of search, dropping empty tokens; split("a||b", "|") gives {"a",
	 * "b"}.
	 */
	private static String[] split(String data, String search){
		 StringTokenizer stringTokenizer = new StringTokenizer(data, search);
		 String[] result = new String[stringTokenizer.countTokens()];
		 for(int i=0; i<result.length; i++)
			 result[i]=stringTokenizer.nextToken();
		 return result; 
	}
	
	/**
	 * Reads space-separated integers; "255 0 128" gives {255, 0, 128}, and a token that isn't a
	 * number throws NumberFormatException to the caller.
	 */
	private static int[] parseInts(String s){
		StringTokenizer stringTokenizer = new StringTokenizer(s, " ");
		int[] i = new int[stringTokenizer.countTokens()];
		for(int x=0; x<i.length; x++)
			i[x] = Integer.parseInt(stringTokenizer.nextToken());
		return i;
	}
	
	/**
	 * Undoes a per-character base-36 shift: for each code character it finds the digit d with (d +
	 * key value + shift) % 36 equal to that character's value and writes d as 0–9 or A–Z. Example:
	 * key letter 'R' (27), shift 0 and code '5' give d = 14, written 'E', since (14 + 27) % 36 =
	 * 5. The key's characters are used in turn and start again after the last.
	 */
	private static String encodeKey(String code, String key, int shift)
    {
        int keyIndex = 0;
        int keyValue = 0;
        String result = "";
        int keyLength = key.length();
        code = code.toUpperCase();
        key = key.toUpperCase();
        for(int pos = 0; pos < code.length(); pos++)
        {
            char c = key.charAt(keyIndex);
            // Key characters are read as base-36 digits: '0'–'9' are 0–9 and 'A'–'Z' are 10–35.
            if(c >= '0' && c <= '9')
                keyValue = c - 48;
            else
            if(c >= 'A' && c <= 'Z')
                keyValue = (c + 10) - 65;
            c = code.charAt(pos);
            int digit = 0;
            // find the base-36 digit that maps onto this character under the current key shift
            do
            {
                int shifted = (digit + keyValue + shift) % 36;
                char candidate;
                if(shifted < 10)
                    candidate = (char)(shifted + 48);
                else
                    candidate = (char)(shifted + 65 - 10);
                if(c == candidate)
                    break;
                digit++;
            } while(true);
            if(digit < 10)
                result = result + "" + digit;
            else
                result = result + (char)(digit + 65 - 10);
            // Cycles through the key; with a 10-letter key the 11th code character uses the key's
            // first letter again.
            keyIndex = (keyIndex + 1) % keyLength;
        }

        return result;
    }
	
	/**
	 * Adds the base-36 values of letters and digits, scanning from the end, until limit of them
	 * are counted. Example: "AB.1" with limit 2 adds '1' (1), skips '.', adds 'B' (11) and returns
	 * 12.
	 */
	private static int digitSum(String comp, int limit)
    {
        int sum = 0;
        int count = 0;
        int maxCount = limit;
        int j = comp.length();
        for(j--; j >= 0; j--)
        {
            if(comp.charAt(j) >= 'A' && comp.charAt(j) <= 'Z')
            {
                sum += (comp.charAt(j) + 10) - 65;
                count++;
            } else
            if(comp.charAt(j) >= '0' && comp.charAt(j) <= '9')
            {
                sum += comp.charAt(j) - 48;
                count++;
            }
            // The test follows the add, so a limit of 0 or 1 both read only the last character.
            if(count >= maxCount)
                break;
        }

        return sum;
    }
	
	public void start(){
		// Only one rotation thread runs; stop clears the field so that a later start creates a new
		// one.
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public void stop(){
		if(thread != null && thread.isAlive())
			thread.stop();
		thread = null;
		System.gc();
	}
	
	public void destroy(){
		System.gc();
	}
	
	public void run(){
		System.gc();
		int sweep = 0;
		while(true){
			// Requests a garbage collection about once every thousand loop passes.
			if(sweep++ > 1000){
				sweep = 0;
				System.gc();
			}
			repaint();
			try{
				// One item cycle is a pauseMillis sleep followed by transitionSteps sleeps of 50
				// ms; with the defaults that is 500 + 20 * 50 = 1500 ms.
				if(stepCount == 0)
					Thread.sleep(pauseMillis);
				else
					Thread.sleep(50);
			}catch(InterruptedException e){}
			stepCount++;
			if(stepCount > transitionSteps){
				stepCount = 0;
				// While hovering the fade still runs, but the same item stays on screen.
				if(!hovering && newsCount > 0)
					currentIndex = (currentIndex + 1 + newsCount)%newsCount;
			}
			if(!registered){
				Date date = new Date();
				// The notice runs at second 0 to 19 of every tenth minute; at second 20, 20 - 20
				// gives 0 and nothing is shown.
				if(date.getMinutes() % 10 == 0 && date.getSeconds() <= 20){
					remainingSeconds = 20 - date.getSeconds();
					// Below three seconds left, and with no click on the notice, the registration
					// page opens in the current window.
					if(remainingSeconds < 3 && !adClicked){
						try{
							URL url = new URL(getDocumentBase(), "http://www.widgetworks.example/cgi-bin/unregistered.cgi?p=RotateInfo");
							getAppletContext().showDocument(url);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}else
					remainingSeconds = 0;
			}
			currentTime = System.currentTimeMillis();
			// refreshMillis must be positive for rereading to happen.
			if((currentTime - lastReadTime) > refreshMillis && refreshMillis > 0)
				readData();
		}
	}
	
	/**
	 * Skips the default clear before painting; every frame redraws the whole image offscreen, so
	 * the old frame is overwritten.
	 */
	public void update(Graphics g){
		paint(g);
	}
	
	public synchronized void paint(Graphics g){
		
		if(remainingSeconds > 0){
			offscreenGraphics.setColor(Color.black);
			offscreenGraphics.fillRect(0, 0, width, height);
			offscreenGraphics.setColor(Color.white);
			String aboutString[] = new String[4];
			aboutString[0] = "\"RotateInfo\"";
			aboutString[1] = "by";
			aboutString[2] = "www.widgetworks.example";
			aboutString[3] = "Click to register: "+remainingSeconds;
			int x;
			// Lines are spaced 16 pixels after the title, 20 after the third line (which also
			// turns the countdown yellow) and 13 otherwise.
			int y = height / 2 - 30;
			for(int i=0; i<4; i++){
				if(i == 0)
					offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
				else
					offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
				x = (width - offscreenGraphics.getFontMetrics().stringWidth(aboutString[i]))/2;
				offscreenGraphics.drawString(aboutString[i], x, y);
				if(i==0)
					y += 16;
				else
				if(i == 2){
					offscreenGraphics.setColor(Color.yellow);
					y += 20;
					}
				else
					y += 13;
			}
			g.drawImage(offscreenImage, 0, 0, this);
			return;
		}
		
		// Without items (the data file could not be read) only the background shows.
		if(newsCount == 0){
			offscreenGraphics.setColor(new Color(bgRed, bgGreen, bgBlue));
			offscreenGraphics.fillRect(0, 0, width, height);
			g.drawImage(offscreenImage, 0, 0, this);
			return;
		}
		// The header font is two points larger than the size given in the file.
		offscreenGraphics.setFont(new Font(fontNames[currentIndex], fontStyles[currentIndex], fontSizes[currentIndex]+2));
		lineHeight = offscreenGraphics.getFontMetrics().getHeight();
		offscreenGraphics.setColor(new Color(bgRed, bgGreen, bgBlue));
		// The strip in the background colour stays visible at the rounded header corners.
		offscreenGraphics.fillRect(0, 0, width, lineHeight+3);
		offscreenGraphics.setColor(new Color(headerRed[currentIndex], headerGreen[currentIndex], headerBlue[currentIndex]));
		if(roundTop > 0)
			offscreenGraphics.fillRoundRect(0, 0, width, lineHeight+10, 20, 20);
		else
			offscreenGraphics.fillRect(0, 0, width, lineHeight+10);
		if(hovering && hoverRed >= 0 && hoverGreen >= 0 && hoverBlue >= 0){
				offscreenGraphics.setColor(new Color(hoverRed, hoverGreen, hoverBlue));
				if(roundTop > 0)
					offscreenGraphics.drawRoundRect(0, 0, width - 1, lineHeight+10, 20, 20);
				else
					offscreenGraphics.drawRect(0, 0, width - 1, lineHeight+10);
			}
		offscreenGraphics.setColor(new Color(bodyRed[currentIndex], bodyGreen[currentIndex], bodyBlue[currentIndex]));
		offscreenGraphics.fillRect(0, lineHeight, width - 1, height - 1);
		if(hovering && hoverRed >= 0 && hoverGreen >= 0 && hoverBlue >= 0)
			offscreenGraphics.setColor(new Color(hoverRed, hoverGreen, hoverBlue));
		else
			offscreenGraphics.setColor(new Color(headerRed[currentIndex], headerGreen[currentIndex], headerBlue[currentIndex]));
		
		// Frames the left, bottom and right edges of the body in the hover or header colour.
		offscreenGraphics.drawLine(0, lineHeight, 0, height - 1);
		offscreenGraphics.drawLine(0, height - 1, width - 1, height - 1);
		offscreenGraphics.drawLine(width - 1, height - 1, width - 1, lineHeight);
		descent = offscreenGraphics.getFontMetrics().getDescent();
		textWidth = offscreenGraphics.getFontMetrics().stringWidth(texts[currentIndex]);
		// during a transition the item colours fade towards the header/body background colour
		if(hovering)
			offscreenGraphics.setColor(Color.black);
		else{
			// Each term is divided separately. Example: 20 steps, stepCount 5, shadow 200 and
			// header 0 give 15 * 200 / 20 + 5 * 0 / 20 = 150.
			blendRed = (((transitionSteps - stepCount) * shadowRed[currentIndex]) / transitionSteps) + ((stepCount * headerRed[currentIndex]) / transitionSteps);
			blendGreen = (((transitionSteps - stepCount) * shadowGreen[currentIndex]) / transitionSteps) + ((stepCount * headerGreen[currentIndex]) / transitionSteps);
			blendBlue = (((transitionSteps - stepCount) * shadowBlue[currentIndex]) / transitionSteps) + ((stepCount * headerBlue[currentIndex]) / transitionSteps);
			offscreenGraphics.setColor(new Color(blendRed, blendGreen, blendBlue));
		}
		// The shadow is drawn first so the text drawn after it lies on top.
		offscreenGraphics.drawString(texts[currentIndex], (width - textWidth)/2 + shadowOffsetX[currentIndex], lineHeight - descent - 2 + shadowOffsetY[currentIndex]);
		if(hovering && hoverRed >= 0 && hoverGreen >= 0 && hoverBlue >= 0)
			offscreenGraphics.setColor(new Color(hoverRed, hoverGreen, hoverBlue));
		else{
			blendRed = (((transitionSteps - stepCount) * itemTextRed[currentIndex]) / transitionSteps) + ((stepCount * headerRed[currentIndex]) / transitionSteps);
			blendGreen = (((transitionSteps - stepCount) * itemTextGreen[currentIndex]) / transitionSteps) + ((stepCount * headerGreen[currentIndex]) / transitionSteps);
			blendBlue = (((transitionSteps - stepCount) * itemTextBlue[currentIndex]) / transitionSteps) + ((stepCount * headerBlue[currentIndex]) / transitionSteps);
			offscreenGraphics.setColor(new Color(blendRed, blendGreen, blendBlue));
		}
		offscreenGraphics.drawString(texts[currentIndex], (width - textWidth)/2, lineHeight - descent - 2);
		
		if(hovering && hoverRed >= 0 && hoverGreen >= 0 && hoverBlue >= 0){
			shadowColor = Color.black;
			textColor = new Color(hoverRed, hoverGreen, hoverBlue);
		}else{
			blendRed = (((transitionSteps - stepCount) * lineShadowRed[currentIndex]) / transitionSteps) + ((stepCount * bodyRed[currentIndex]) / transitionSteps);
			blendGreen = (((transitionSteps - stepCount) * lineShadowGreen[currentIndex]) / transitionSteps) + ((stepCount * bodyGreen[currentIndex]) / transitionSteps);
			blendBlue = (((transitionSteps - stepCount) * lineShadowBlue[currentIndex]) / transitionSteps) + ((stepCount * bodyBlue[currentIndex]) / transitionSteps);
			shadowColor = new Color(blendRed, blendGreen, blendBlue);
			blendRed = (((transitionSteps - stepCount) * lineTextRed[currentIndex]) / transitionSteps) + ((stepCount * bodyRed[currentIndex]) / transitionSteps);
			blendGreen = (((transitionSteps - stepCount) * lineTextGreen[currentIndex]) / transitionSteps) + ((stepCount * bodyGreen[currentIndex]) / transitionSteps);
			blendBlue = (((transitionSteps - stepCount) * lineTextBlue[currentIndex]) / transitionSteps) + ((stepCount * bodyBlue[currentIndex]) / transitionSteps);
			textColor = new Color(blendRed, blendGreen, blendBlue);
		}
		
		// The first body baseline sits 5 pixels below the header line plus one body line height.
		textY = 5 + lineHeight;
		offscreenGraphics.setFont(new Font(bodyFontNames[currentIndex], bodyFontStyles[currentIndex], bodyFontSizes[currentIndex]));
		// lineHeight now holds the body font's height. The next paint sets it back from the header
		// font.
		lineHeight = offscreenGraphics.getFontMetrics().getHeight();
		textY += lineHeight;
		textX = 5;
		// Word wrap: a word stays on the line when x + 4 + its width is below the applet width,
		// and is then placed 2 pixels after the last word; otherwise it starts a new line at x =
		// 5. Example: width 200, x 150 and a 50-pixel word give 204, so it wraps.
		String words[] = split(bodyTexts[currentIndex]," ");
		for(int i=0;i<words.length;i++){
			textWidth = offscreenGraphics.getFontMetrics().stringWidth(words[i]);
			if((textX + 4 + textWidth) < (width)){
				textX += 2;
			}else{
				textX = 5;
				textY += lineHeight;
			}
			offscreenGraphics.setColor(shadowColor);
			offscreenGraphics.drawString(words[i], textX + lineOffsetX[currentIndex], textY + lineOffsetY[currentIndex]);
			offscreenGraphics.setColor(textColor);
			offscreenGraphics.drawString(words[i], textX, textY);
			textX += textWidth;
		}
		g.drawImage(offscreenImage, 0, 0, this);
	}
	
	public boolean mouseExit(Event event, int x, int y){
		// Clears hover even when mouseMove had not set it, and puts back the status text init
		// chose.
		hovering = false;
		if(!registered)
	        showStatus("RotateInfo (C) widgetworks.example 2007");
	    else
			showStatus("");
		repaint();
		return true;
	}
	
	public synchronized boolean mouseMove(Event event, int x, int y){
		// Links starting with NONE, in any case, aren't clickable, and no hover effects are shown
		// for them, nor while there are no items.
		if(newsCount > 0 && !links[currentIndex].toUpperCase().startsWith("NONE")){
			showStatus("" + links[currentIndex]);
			hovering = true;
		}else{
			showStatus("");
			hovering = false;
		}
		repaint();
		return true;
	}
	
	/**
	 * A click during the notice opens the registration page in a new window and stops the
	 * automatic opening in run.
	 */
	public synchronized boolean mouseDown(Event event, int x, int y){
		if(remainingSeconds > 0){
			try{
				URL url = new URL(getDocumentBase(), "http://www.widgetworks.example/cgi-bin/unregistered.cgi?p=RotateInfo");
				getAppletContext().showDocument(url, "_blank");
			}catch(Exception e){
				e.printStackTrace();
			}
			adClicked = true;
			return true;
		}
		try{
			URL url = null;
			// hovering is set only by mouseMove for a clickable link; the link is resolved against
			// the document base and opened in the item's target frame.
			if(hovering && !links[currentIndex].toUpperCase().startsWith("NONE")){
				url = new URL(getDocumentBase(), links[currentIndex]);
				showStatus("Linking to " + links[currentIndex] + "...");
				getAppletContext().showDocument(url, targets[currentIndex]);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
}
