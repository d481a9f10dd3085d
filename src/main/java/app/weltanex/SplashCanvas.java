package app.weltanex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Class SplashCanvas is a canvas that will show a splash at startup
 */
public final class SplashCanvas extends Canvas implements CommandListener, Runnable
{
	/** The MIDlet instance */
	private WeltanexMidlet midlet;
	
	/** The language loader */
	private LanguageLoader strings;
	
	/** The canvas sizes */
	private int width, height;
	
	/** The image instances */
	private Image logoImage, mapRoImage, mapEnImage;
	
	/** The commands */
	private Command startCommand, toRomanianCommand, toEnglishCommand;
	
	/** Logo position */
	private int logoX, logoY;
	
	/** Flag - if the language menu was selected */
	private boolean langMenuOpen;
	
	/** Flag - language menu position */
	private boolean english;
	
	/** Running flag */
	private volatile boolean running;

	/**
	 * Instantiates a new splash canvas and fills the
	 * UI with buttons so the user can choose a language.
	 * Starts a thread that moves the logo
	 * 
	 * @param instance the MIDlet instance
	 */
	public SplashCanvas (WeltanexMidlet instance)
	{
		midlet = instance;
		strings = new LanguageLoader ();
		
		init ();
		initCommands ();
	}
	
	/**
	 * Initialize splash canvas members
	 */
	private void init ()
	{
		// The size is read once here, so the animation keeps these values even if the canvas is
		// later resized.
		width = getWidth (); height = getHeight ();
		
		logoX = logoY = 0;
		
		langMenuOpen = false;
		english = false;
		running = true;
		
		try
		{
			logoImage = Image.createImage ("/ico/djk-Weltanex.png");
			mapRoImage = Image.createImage ("/ico/mapr.png");
			mapEnImage = Image.createImage ("/ico/mape.png");
		}
		catch (IOException ioe)
		{
			System.out.println ("Exception: ioe (no img)");
			System.out.println (ioe.getMessage ());
			// Returning here means the logo thread never starts when an image is missing.
			return;
		}
		
		new Thread (this).start ();
	}
	
	/**
	 * Initialize splash canvas commands
	 */
	private void initCommands ()
	{
		startCommand = new Command ("Start", Command.SCREEN, 1);
		addCommand (startCommand);
		
		// The label marks the current language in brackets; only one of the two language commands
		// is shown at a time.
		toEnglishCommand = new Command ("[RO] / EN", Command.SCREEN, 2);
		addCommand (toEnglishCommand);
		
		toRomanianCommand = new Command ("RO / [EN]", Command.SCREEN, 2);
		
		setCommandListener (this);
	}
	
	/**
	 * Implements the canvas commands
	 * 
	 * @param command the command selected
	 * @param display the displayable object
	 */
	public final void commandAction (Command command, Displayable display)
	{
		if (command == startCommand)
		{
			// Clearing the flag ends the logo thread's loop before the next screen is shown.
			running = false;
			
			// Strings must be loaded before showDetail, because LanguageLoader.getString reads the
			// static table this fills.
			strings.load (english);
			
			midlet.showDetail (true);
		}
		else if ((command == toRomanianCommand) || (command == toEnglishCommand))
		{			
			langMenuOpen = true;
			
			repaint ();
		}
	}
	
	/**
	 * Handles key events
	 * 
	 * @param key the key pressed
	 */
	public final void keyPressed (int key)
	{
		int act = getGameAction (key);
		
		if (!langMenuOpen)
		{
			if (act == Canvas.FIRE)
			{
				running = false;
				
				strings.load (english);
				
				midlet.showDetail (true);
			}
		}
		else if (langMenuOpen)
		{			
			// While the menu is open, UP/LEFT pick Romanian and DOWN/RIGHT pick English, and FIRE
			// only confirms the choice.
			if ((act == Canvas.UP) || (act == Canvas.LEFT))
				english = false;
			
			else if ((act == Canvas.DOWN) || (act == Canvas.RIGHT))
				english = true;
			
			else if (act == Canvas.FIRE)
			{
				// The shown command is swapped so its bracketed label matches the chosen language.
				if (!english)
				{
					removeCommand (toRomanianCommand);
					addCommand (toEnglishCommand);
				}
				else if (english)
				{
					removeCommand (toEnglishCommand);
					addCommand (toRomanianCommand);
				}
				
				langMenuOpen = false;
				repaint ();
			}
		}
	}
	
	/**
	 * Move the logo accros the canvas
	 */
	public final void run ()
	{
		while (running)
		{
			try
			{
				repaint ();
				// The logo moves about every 200 ms, by 1/50 of the canvas each step, so a full
				// pass takes roughly 50 steps, or 10 s.
				Thread.sleep (200);
				
				logoX += width / 50;
				logoY += height / 50;
								
				// The position goes back to the corner after passing an edge, so the animation
				// loops.
				if (logoX > width || logoY > height)
				{
					logoX = logoY = 0;
				}
			}
			catch (InterruptedException ie)
			{
				System.out.println ("Exception: ie (logo thread)");
				System.out.println (ie.getMessage ());
			}
		}
	}

	/**
	 * Paint the canvas and it's members
	 *
	 * @param g the Graphics object
	 */
	public final void paint (Graphics g)
	{
		drawScene (g);
		
		if (langMenuOpen) drawLanguageMenu (g);
	}
	
	/**
	 * Draw the scene
	 * 
	 * @param g the Graphics object
	 */
	private void drawScene (Graphics g)
	{
		g.setColor (0x00A0FFD0);
		g.fillRect (0, 0, width, height);
		
		if (!english)
			g.drawImage (mapRoImage, (width - mapRoImage.getWidth ()) / 2, (height - mapRoImage.getHeight ()) / 2, Graphics.TOP | Graphics.LEFT);
		else if (english)
			g.drawImage (mapEnImage, (width - mapEnImage.getWidth ()) / 2, (height - mapEnImage.getHeight ()) / 2, Graphics.TOP | Graphics.LEFT);
		
		// Four copies run along the top, right, bottom and left edges, each placed from logoX or
		// logoY.
		g.drawImage (logoImage, logoX, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage (logoImage, width - logoImage.getWidth (), logoY, Graphics.TOP | Graphics.LEFT);
		g.drawImage (logoImage, width - logoX, height - logoImage.getHeight (), Graphics.TOP | Graphics.RIGHT);
		g.drawImage (logoImage, 0, height - logoY, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/**
	 * Draw the language menu
	 * 
	 * @param g the Graphics object
	 */
	private void drawLanguageMenu (Graphics g)
	{
		Font font = g.getFont ();
		int fHeight = font.getHeight ();
		// The off-screen box is 3 font heights tall, room for the title and one row of choices.
		Image shape = Image.createImage (width - 10, 3 * fHeight);
		Graphics gr = shape.getGraphics ();
		
		gr.setColor (0x00004080);
		gr.fillRect (0, 0, shape.getWidth (), shape.getHeight ());
		
		gr.setColor (0x00FFFF80);
		gr.fillRect (1, 1, shape.getWidth () - 2, shape.getHeight () - 2);
		
		gr.setColor (0x00004080);
		gr.drawString ("Limba / Language", shape.getWidth () / 2, 5, Graphics.TOP | Graphics.HCENTER);
		gr.drawString ("RO", 22, shape.getHeight () - fHeight- 5, Graphics.TOP | Graphics.LEFT);
		gr.drawString ("EN", shape.getWidth () - 5, shape.getHeight () - fHeight- 5, Graphics.TOP | Graphics.RIGHT);
		gr.drawArc (5, shape.getHeight () - fHeight- 5, 12, 12, 0, 360);
		// This circle sits 22 px left of the right-aligned "EN", mirroring the RO circle at x=5
		// beside "RO" at x=22.
		gr.drawArc (shape.getWidth () - font.stringWidth ("EN") - 22, shape.getHeight () - fHeight- 5, 12, 12, 0, 360);
		
		// The filled dot is 3 px inside the chosen circle, i.e. (12-7)/2 rounded down.
		if (!english)
			gr.fillArc (8, shape.getHeight () - fHeight- 2, 7, 7, 0, 360);
		else if (english)
			gr.fillArc (shape.getWidth () - font.stringWidth ("EN") - 19, shape.getHeight () - fHeight - 2, 7, 7, 0, 360);
		
		g.drawImage (shape, 5, (height - shape.getHeight ()) / 2, Graphics.TOP | Graphics.LEFT);
	}
}
