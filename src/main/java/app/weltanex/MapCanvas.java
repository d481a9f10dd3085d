/*
 * Shows a map built from image tiles, lets the user scroll and zoom it, and lays popup panels over
 * it for entering a place name, collecting route stops, choosing options and reading help. The
 * volatile mode field drives the control flow: -1 only until the first worker thread starts, 0 for
 * the map, 1 and 2 for the two entry panels, 3 for options and 4 for help. Commands and keys
 * change the mode or the view, then call startRefresh, which starts a thread running run(). The
 * first such thread becomes a blink loop that lasts for the life of the canvas; later threads
 * either draw the map once or animate a panel until the mode changes. Drawing goes into backBuffer
 * and popupImage, and paint copies them to the screen with the chosen rotation.
 */
package app.weltanex;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapCanvas
extends Canvas
implements CommandListener
, Runnable {
	/**
	 * Receives exit requests, place lookups and route requests, and supplies the route points and
	 * costs drawn over the map.
	 */
	private WeltanexMidlet midlet;

	/**
	 * Re-read by setFullScreen each time the full-screen option is applied, because the canvas
	 * size depends on that mode.
	 */
	private int screenWidth, screenHeight;
	/**
	 * Holds the tiles, the zoom label, the cursor and the route marks; drawMap recreates it, so
	 * its size follows the rotation.
	 */
	private Image backBuffer;
	private int bufferWidth, bufferHeight;
	private Graphics bufferGraphics;

	/**
	 * Width screenWidth - 10 and three font lines high; the edit, menu and help panels and the
	 * splash all draw into this one image.
	 */
	private Image popupImage;
	private int popupWidth, popupHeight;
	private Graphics popupGraphics;
	private Image logoImage;

	private Command cmdExit, cmdOptions, cmdSingle, cmdMulti, cmdHelp, cmdOk, cmdCancel, cmdSelect;

	/**
	 * Top-left corner of the view in full-scale map pixels; the whole map is 1600 by 1100, in 16
	 * columns and 11 rows of tiles that are 100 pixels at zoom 100.
	 */
	private int viewX, viewY;
	/**
	 * Percent from 10 to 100 in steps of 10; it is also the edge length in pixels of each drawn
	 * tile.
	 */
	private int zoom;

	/**
	 * Volatile because the worker loops poll it while the event thread changes it.
	 */
	private volatile int mode;
	private int cursorX, cursorY;
	/**
	 * Flipped by the blink loop; it picks black or white for the arrows, the cursor and the route.
	 */
	private boolean blinkOn;
	/**
	 * showCursor and showResult are set by showPosition and cleared by any command or navigation
	 * key.
	 */
	private boolean showCursor;
	private boolean showResult;
	private boolean logoShown;
	private boolean busy;
	private final Object drawLock = new Object();

	/**
	 * Indexed by rotationIndex, which drawMap copies from optionIndices[0].
	 */
	private int[] rotationTransforms = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
	private int rotationIndex = 0;
	private int[] keyMap = {LEFT, DOWN, RIGHT, UP, LEFT, DOWN, RIGHT};

	private String labelPrefix;
	private String inputText = "";
	/**
	 * Latest findPlace result for inputText, refreshed on each edit panel draw; the Select command
	 * copies it.
	 */
	private Station selected;
	/**
	 * Stations picked with Select; mode 1 keeps at most one, mode 2 appends them in order.
	 */
	private Vector selections = new Vector();

	/**
	 * One row per key, 1 to 9 and then 0, indexed by the pressDigit argument; each row ends with
	 * the key's own digit.
	 */
	private char[][] keypadChars = {
		{'.', ',', ';', ':', '+', '-', '_', '?', '!', '\'', '(', ')', '1'},
		{'a', 'b', 'c', '2'},
		{'d', 'e', 'f', '3'},
		{'g', 'h', 'i', '4'},
		{'j', 'k', 'l', '5'},
		{'m', 'n', 'o', '6'},
		{'p', 'q', 'r', 's', '7'},
		{'t', 'u', 'v', '8'},
		{'w', 'x', 'y', 'z', '9'},
		{' ', '*', '#', '@', '0'}
	};

	/**
	 * Position within each row of the character currently being cycled by repeated presses.
	 */
	private int[] keyPressCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Row of the key pressed last, or -1 for none; while it is set, the edit panel lists that
	 * row's remaining characters.
	 */
	private int lastKey = -1;
	/**
	 * Character before the one being entered; a space counts as the start of a word for case mode
	 * 2.
	 */
	private char lastChar = ' ';
	/**
	 * Labels for caseMode 0 (as typed), 1 (upper case) and 2 (capital after a space).
	 */
	private String[] caseLabels = {" a ", " A ", " Aa "};
	private long lastKeyTime = 0, currentTime = 0;
	private boolean cursorVisible = false;
	private int caseMode = 0;

	private String[] menuTitles = {
		LanguageLoader.getString(6), LanguageLoader.getString(11), LanguageLoader.getString(14)
	};
	/**
	 * Menu i offers menuOptions[i], and the choice is optionIndices[i]. drawMap reads index 0 as
	 * the rotation, index 1 as the drawing style (0 repaints per tile, 1 shows the splash and
	 * repaints once) and index 2 as the full-screen flag.
	 */
	private String[][] menuOptions = {
		{LanguageLoader.getString(7), LanguageLoader.getString(8), LanguageLoader.getString(9), LanguageLoader.getString(10)},
		{LanguageLoader.getString(12), LanguageLoader.getString(13)},
		{LanguageLoader.getString(15), LanguageLoader.getString(16)}
	};
	private int menuIndex = 0;
	private int[] optionIndices = new int[3];
	/**
	 * Copy of the options taken on OK and restored on Cancel, so Cancel discards changes made in
	 * the menu.
	 */
	private int[] savedIndices = new int[3];
	/**
	 * True when left and right switch menus, false when they cycle the options of the current
	 * menu.
	 */
	private boolean menuFocusTitle = true;
	private boolean arrowsVisible = true;

	private String helpText = LanguageLoader.getString(18);
	/**
	 * helpPos and helpShown let the help panel type out helpText one character per frame.
	 */
	private int helpPos = 0;
	private String helpShown = "";

	/**
	 * The first startRefresh runs while mode is still -1, so its thread becomes the permanent
	 * blink loop; that loop sets mode 0 but draws no tiles.
	 */
	public MapCanvas(WeltanexMidlet midlet) {
		this.midlet = midlet;
		init();
		createCommands();
		startRefresh();
	}

	private void init() {
		// The order matters: setFullScreen sets the screen size that createBuffer uses, and
		// createPopup reads the font from the buffer's graphics.
		this.setFullScreen(0);
		createBuffer(rotationIndex);
		createPopup();

		viewX = 940;
		viewY = 840;
		zoom = 100;
		mode = -1;
		cursorX = 0;
		cursorY = 0;

		labelPrefix = LanguageLoader.getString(5);

		logoShown = false;
		showCursor = false;
		showResult = false;
		blinkOn = false;
		busy = false;
		
		try {
			logoImage = Image.createImage("/ico/djk-Weltanex.png");
		}
		catch (IOException e) {
			System.out.println("Exception: ioe (no img)");
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Index 0 keeps the normal screen with commands; any other value selects full screen.
	 */
	private void setFullScreen(int fullScreenIndex) {
		if (fullScreenIndex == 0) {
			this.setFullScreenMode(false);
		}
		else {
			this.setFullScreenMode(true);
		}
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
	}

	private void createBuffer(int rotationIndex) {
		// Odd rotation indices use a buffer with width and height swapped. paint() then draws it
		// through the matching transform in rotationTransforms, so the rotated map still fills
		// the screen.
		if ((rotationIndex % 2) == 0) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
		}
		else {
			backBuffer = Image.createImage(screenHeight, screenWidth);
		}
		bufferWidth = backBuffer.getWidth();
		bufferHeight = backBuffer.getHeight();
		bufferGraphics = backBuffer.getGraphics();
		// This colour shows wherever no tile is drawn, for example past the last tile column.
		bufferGraphics.setColor(0xa0ffd0);
		if ((rotationIndex % 2) == 0) {
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		else {
			bufferGraphics.fillRect(0, 0, screenHeight, screenWidth);
		}
	}

	private void createPopup() {
		// The three lines hold a label row, the text field and a bottom row for hints and the case
		// label.
		int h = bufferGraphics.getFont().getHeight();
		popupImage = Image.createImage(screenWidth - 10, 3 * h);
		popupWidth = popupImage.getWidth();
		popupHeight = popupImage.getHeight();
		popupGraphics = popupImage.getGraphics();
		popupGraphics.setColor(0xffff80);
		popupGraphics.fillRect(0, 0, popupWidth, popupHeight);
		popupGraphics.setColor(0x004080);
		popupGraphics.drawRect(0, 0, popupWidth - 1, popupHeight - 1);
	}

	/**
	 * Synchronized like the panel drawers, so clearing the popup cannot interleave with a loop
	 * thread drawing into it.
	 */
	private synchronized void resetPopup() {
		if (popupImage == null) {
			createPopup();
		}
		else {
			popupGraphics.setColor(0xffff80);
			popupGraphics.fillRect(0, 0, popupWidth, popupHeight);
			popupGraphics.setColor(0x004080);
			popupGraphics.drawRect(0, 0, popupWidth - 1, popupHeight - 1);
		}
	}

	private void createCommands() {
		cmdExit = new Command(LanguageLoader.getString(0), Command.EXIT, 1);
		cmdSingle = new Command(LanguageLoader.getString(1), Command.SCREEN, 1);
		cmdMulti = new Command(LanguageLoader.getString(20), Command.SCREEN, 2);
		cmdOptions = new Command(LanguageLoader.getString(2), Command.SCREEN, 3);
		cmdHelp = new Command(LanguageLoader.getString(17), Command.SCREEN, 4);
		cmdOk = new Command(LanguageLoader.getString(4), Command.OK, 1);
		cmdCancel = new Command(LanguageLoader.getString(3), Command.BACK, 1);
		cmdSelect = new Command(LanguageLoader.getString(21), Command.SCREEN, 1);

		setMainCommands();
		setCommandListener(this);
	}

	/**
	 * Select is added only for the two entry modes.
	 */
	private void setEditCommands(boolean selectAllowed) {
		this.removeCommand(cmdExit);
		this.removeCommand(cmdSingle);
		this.removeCommand(cmdMulti);
		this.removeCommand(cmdOptions);
		this.removeCommand(cmdHelp);
		this.addCommand(cmdOk);
		this.addCommand(cmdCancel);
		if (selectAllowed) {
			this.addCommand(cmdSelect);
		}
	}

	private void setMainCommands() {
		this.removeCommand(cmdOk);
		this.removeCommand(cmdCancel);
		this.removeCommand(cmdSelect);
		this.addCommand(cmdExit);
		this.addCommand(cmdSingle);
		this.addCommand(cmdMulti);
		this.addCommand(cmdOptions);
		this.addCommand(cmdHelp);
	}

	/**
	 * Mode commands are ignored while busy, that is while a map draw or a panel loop runs. Each
	 * one starts a thread that waits on drawLock and then animates its panel until the mode
	 * changes.
	 */
	public final void commandAction(Command c, Displayable d) {
		showCursor = false;
		showResult = false;

		if (c == cmdExit) {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
			return;
		}

		if ((c == cmdSingle) && !busy) {
			mode = 1;
			resetPopup();
			setEditCommands(true);
			startRefresh();
			return;
		}

		if ((c == cmdMulti) && !busy) {
			mode = 2;
			resetPopup();
			setEditCommands(true);
			startRefresh();
			return;
		}

		if ((c == cmdOptions) && !busy) {
			mode = 3;
			menuFocusTitle = true;
			menuIndex = 0;
			resetPopup();
			setEditCommands(false);
			startRefresh();
			return;
		}

		if ((c == cmdHelp) && !busy) {
			mode = 4;
			resetPopup();
			setEditCommands(false);
			startRefresh();
			return;
		}

		if (c == cmdOk) {
			if (mode == 1) {
				// Setting mode 0 first ends the panel loop, so its thread leaves drawLock.
				mode = 0;
				setMainCommands();
				midlet.showPlace(inputText, bufferWidth, bufferHeight);
				selections.removeAllElements();
				clearInput();
				return;
			}

			if (mode == 2) {
				mode = 0;
				setMainCommands();
				// Station numbers are copied in the order they were selected, with duplicates
				// kept.
				int[] stopNos = new int[selections.size()];
				for (int i = 0; i < selections.size(); i++)
					stopNos[i] = ((Station)selections.elementAt(i)).getNumber();
				midlet.showRoute(stopNos, bufferWidth, bufferHeight);
				selections.removeAllElements();
				clearInput();
				return;
			}

			if (mode == 3) {
				// The new selection becomes the saved state, and the thread started next draws the
				// map with the new rotation, full-screen flag and style.
				mode = 0;
				saveOptions();
				setMainCommands();
				startRefresh();
				return;
			}

			if (mode == 4) {
				mode = 0;
				// Resetting the ticker makes the next visit to help start the text again.
				helpPos = 0;
				helpShown = "";
				setMainCommands();
				startRefresh();
			}
		}
		else if (c == cmdCancel) {
			// Cancel only repaints and starts no draw thread, so the map shows what the buffer
			// already holds.
			if (mode == 3) {
				restoreOptions();
			}
			mode = 0;
			setMainCommands();
			selections.removeAllElements();
			clearInput();
			repaint();
		}
		else if (c == cmdSelect) {
			if (mode == 1) {
				// A name of "???" is not taken as a selection. Mode 1 replaces any earlier
				// selection, while mode 2 appends.
				if (!selected.getName().equals("???")) {
					inputText = selected.getName();
					selections.removeAllElements();
					selections.addElement(selected);
				}
			}
			else if (mode == 2) {
				if (!selected.getName().equals("???")) {
					inputText = selected.getName();
					selections.addElement(selected);
				}
			}
		}

	}


	/**
	 * The map and the options menu react on key press; the entry panels use keyReleased, so each
	 * release counts as one multi-tap press.
	 */
	public final void keyPressed(int keyCode) {
		if (mode == 0) {
			handleNavKey(keyCode);
			return;
		}
		if (mode == 3) {
			handleMenuKey(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if ((mode == 1) || (mode == 2)) {
			handleEditKey(keyCode);
		}
	}


	/**
	 * Direction keys first pass through mapGameAction, so they move the view in the rotated frame.
	 * Returning early at each limit starts no redraw thread when nothing would change.
	 */
	private void handleNavKey(int code) {
		if (busy) {
			return;
		}
		showCursor = false;
		int action = mapGameAction(getGameAction(code));
		// Step in map pixels: zoom 100 gives 30 and zoom 10 gives 300, so each press moves the
		// screen a similar number of pixels.
		int step = (110 - zoom) * 3 ;
		if (action == Canvas.RIGHT) {
			if (viewX == this.getMaxScroll().getX()) {
				return;
			}
			viewX += step;
			if (viewX >= this.getMaxScroll().getX()) {
				viewX = this.getMaxScroll().getX();
			}
			startRefresh();
		}
		else if (action == Canvas.LEFT) {
			if (viewX == 0) {
				return;
			}
			viewX -= step;
			if (viewX < 0) {
				viewX = 0;
			}
			startRefresh();
		}
		else if (action == Canvas.UP) {
			if (viewY == 0) {
				return;
			}
			viewY -= step;
			if (viewY < 0) {
				viewY = 0;
			}
			startRefresh();
		}
		else if (action == Canvas.DOWN) {
			if (viewY == this.getMaxScroll().getY()) {
				return;
			}
			viewY += step;
			if (viewY >= this.getMaxScroll().getY()) {
				viewY = this.getMaxScroll().getY();
			}
			startRefresh();
		}

		// Zooming in never lowers the scroll limit, because fewer map pixels are visible, so only
		// the zoom-out branches clamp the view.
		if (code == KEY_NUM1) {
			if (zoom == 100) {
				return;
			}
			zoom += 10;
			if (zoom > 100) {
				zoom = 100;
			}
			startRefresh();
		}
		else if (code == KEY_NUM3) {
			if (zoom == 10) {
				return;
			}
			zoom -= 10;
			if (zoom < 10) {
				zoom = 10;
			}

			if (viewX >= this.getMaxScroll().getX()) {
				viewX = this.getMaxScroll().getX();
			}
			if (viewY >= this.getMaxScroll().getY()) {
				viewY = this.getMaxScroll().getY();
			}
			startRefresh();
		}
		else if (code == KEY_POUND) {
			// Pound jumps straight to the smallest zoom, and star to full size.
			if (zoom == 10) {
				return;
			}
			zoom = 10;
			if (viewX >= this.getMaxScroll().getX()) {
				viewX = this.getMaxScroll().getX();
			}
			if (viewY >= this.getMaxScroll().getY()) {
				viewY = this.getMaxScroll().getY();
			}
			startRefresh();
		}
		else if (code == KEY_STAR) {
			if (zoom == 100) {
				return;
			}
			zoom = 100;
			startRefresh();
		}
	}

	/**
	 * Keys are not rotated here. The panel is redrawn at once instead of waiting for the next loop
	 * frame.
	 */
	private void handleMenuKey(int code) {
		int action = getGameAction(code);
		if (action == Canvas.RIGHT) {
			if (menuFocusTitle) {
				menuIndex++;
				if (menuIndex >= menuTitles.length) {
					menuIndex = 0;
				}
			}
			else {
				optionIndices[menuIndex]++;
				if (optionIndices[menuIndex] >= menuOptions[menuIndex].length) {
					optionIndices[menuIndex] = 0;
				}
			}
		}
		else if (action == Canvas.LEFT) {
			if (menuFocusTitle) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = menuTitles.length - 1;
				}
			}
			else {
				optionIndices[menuIndex]--;
				if (optionIndices[menuIndex] < 0) {
					optionIndices[menuIndex] = menuOptions[menuIndex].length - 1;
				}
			}
		}
		else if ((action == Canvas.UP) || (action == Canvas.DOWN)) {
			menuFocusTitle = !menuFocusTitle;
		}
		drawMenuPanel();
	}

	/**
	 * Keys 1 to 9 and 0 select rows 0 to 9 of keypadChars; star cycles caseMode 0, 1, 2 and back
	 * to 0, and pound deletes.
	 */
	private void handleEditKey(int code) {
		if (code == KEY_NUM1)
			pressDigit(0);
		else if (code == KEY_NUM2)
			pressDigit(1);
		else if (code == KEY_NUM3)
			pressDigit(2);
		else if (code == KEY_NUM4)
			pressDigit(3);
		else if (code == KEY_NUM5)
			pressDigit(4);
		else if (code == KEY_NUM6)
			pressDigit(5);
		else if (code == KEY_NUM7)
			pressDigit(6);
		else if (code == KEY_NUM8)
			pressDigit(7);
		else if (code == KEY_NUM9)
			pressDigit(8);
		else if (code == KEY_NUM0)
			pressDigit(9);
		else if (code == KEY_STAR) {
			if (++caseMode == 3) {
				caseMode = 0;
			}
		}
		else if (code == KEY_POUND)
			deleteChar();
		drawEditPanel();
	}

	

	public final void startRefresh() {
		new Thread(this).start();
	}

	public final void run() {
		// busy blocks navigation and mode commands while a map is drawing. Loop modes 1 to 4 keep
		// it set until their mode changes. Every run but the blink loop holds drawLock, so a new
		// run waits until the one before it has ended and cleared busy.
		busy = true;
		// Mode is -1 only at construction, so this branch runs once.
		if (mode == -1) {
			blinkLoop();
		}
		else synchronized (drawLock) {
			busy = true;
			if (mode == 0) {
				drawMap();
			}
			else if ((mode == 1) || (mode == 2)) {
				cursorLoop();
			}
			else if (mode == 3) {
				optionLoop();
			}
			else if (mode == 4) {
				helpLoop();
			}
			busy = false;
		}
	}

	private void drawMap() {
		// With style 1 and zoom at most 50, tiles are 50 pixels or less, so more of them must be
		// loaded and scaled; the splash is shown first.
		if ((optionIndices[1] == 1) && (zoom <= 50)) {
			drawSplash();
		}

		setFullScreen(optionIndices[2]);
		rotationIndex = optionIndices[0];
		createBuffer(rotationIndex);

		// Example: view 940, 840 at zoom 100 gives column 9, row 8 and offsets of 40, so the first
		// tile is drawn at -40, -40.
		Point startTile = tileCoord();
		int startRow = startTile.getX();
		int startCol = startTile.getY();
		Point offset = this.getOffset();
		int originX = -offset.getX();
		int originY = -offset.getY();
		int x = originX;
		int y = originY;
		int r = startRow;
		int c = startCol;

		if (r <= 10 && c <= 15) {
			do {
				// busy is set again for each tile, because the blink thread may have cleared it
				// during the draw.
				busy = true;
				Image imgTile = loadTile(r, c, zoom);
				bufferGraphics.drawImage(imgTile, x, y, Graphics.LEFT | Graphics.TOP);
				if (optionIndices[1] == 0) {
					this.repaint();
				}
				x += imgTile.getWidth();
				// A row ends when it reaches the buffer's right edge or passes column 15; drawing
				// then moves down one tile until the bottom edge or row 10 is passed.
				if (x >= bufferWidth || ++c > 15) {
					x = originX;
					c = startCol;
					y += imgTile.getHeight();
					r++;
					if (y >= bufferHeight) {
						break;
					}
				}
			}
			while (r <= 10);


			// Style 1 shows the finished buffer with a single repaint.
			if (optionIndices[1] == 1) {
				this.repaint();
			}
			// The label is drawn white and then black one pixel lower right, giving it a shadow.
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.drawString(zoom + "%", 2, 2, Graphics.LEFT | Graphics.TOP);
			bufferGraphics.setColor(0x000000);
			bufferGraphics.drawString(zoom + "%", 3, 3, Graphics.LEFT | Graphics.TOP);
		}



	}

	/**
	 * Holds no lock. While the map is idle it flips blinkOn and repaints about once a second;
	 * otherwise it polls every 200 ms.
	 */
	private void blinkLoop() {
		mode = 0;
		busy = false;
		while (true) {
			try {
				if (mode == 0 && !busy) {
					Thread.sleep(800);
					blinkOn = !blinkOn;
					this.repaint();
				}
				Thread.yield();
				Thread.sleep(200);
			}
			catch (InterruptedException ie) {
				System.out.println("Exception: ie (arrow thread)");
				System.out.println(ie.getMessage());
			}
		}
	}

	/**
	 * Blinks the text cursor every 500 ms until OK or Cancel changes the mode, then returns so run
	 * can clear busy and leave drawLock.
	 */
	private void cursorLoop() {
		while (mode == 1 || mode == 2) {
			try {
				cursorVisible = !cursorVisible;
				drawEditPanel();
				Thread.sleep(500);
			}
			catch (InterruptedException ie) {
				System.out.println("Exception: ie (edit thread)");
				System.out.println(ie.getMessage());
			}
		}
	}

	/**
	 * Blinks the arrows of the focused menu line every 500 ms while the options menu is open.
	 */
	private void optionLoop() {
		while (mode == 3) {
			try {
				arrowsVisible = !arrowsVisible;
				drawMenuPanel();
				Thread.sleep(500);
			}
			catch (InterruptedException ie) {
				System.out.println("Exception: ie (option thread)");
				System.out.println(ie.getMessage());
			}
		}
	}

	/**
	 * Adds one help character every 300 ms until the mode changes.
	 */
	private void helpLoop() {
		while (mode == 4) {
			try {
				drawHelpPanel();
				Thread.sleep(300);
			}
			catch (InterruptedException ie) {
				System.out.println("Exception: ie (help thread)");
				System.out.println(ie.getMessage());
			}
		}
	}

	public final void paint(Graphics g) {
		// The cursor and route are drawn into the back buffer, not into g, so their marks appear
		// from the next paint onward.
		if (mode == 0) {
			if (!busy) {
				// The back buffer is drawn through the transform chosen by rotationIndex, which
				// rotates it to match the selected rotation.
				g.drawRegion(backBuffer, 0, 0, bufferWidth, bufferHeight, rotationTransforms[rotationIndex], 0, 0, Graphics.LEFT | Graphics.TOP);
				drawArrows(g);
				if (showCursor) {
					drawCursor();
				}
				if (showResult) {
					drawRoute();
				}
			}
			else if (busy) {
				// Style 0 shows the partly drawn buffer. Style 1 shows the splash once, and
				// clearing logoShown makes later busy paints leave the screen as it is.
				if (optionIndices[1] == 0) {
					g.drawRegion(backBuffer, 0, 0, bufferWidth, bufferHeight, rotationTransforms[rotationIndex], 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				else if ((optionIndices[1] == 1) && (zoom <= 50) && logoShown) {
					g.drawImage(popupImage, screenWidth / 2, (screenHeight - popupHeight) / 2,
					Graphics.HCENTER | Graphics.TOP);
					logoShown = false;
				}
			}
		}
		else if (mode > 0) {
			// In modes 1 to 4 the popup panel is centred over the map.
			g.drawRegion(backBuffer, 0, 0, bufferWidth, bufferHeight, rotationTransforms[rotationIndex], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(popupImage, screenWidth / 2, (screenHeight - popupHeight) / 2,
			Graphics.HCENTER | Graphics.TOP);
		}

	}


	/**
	 * Four 5-pixel triangles at the midpoints of the screen edges, in screen coordinates, so
	 * rotation does not move them.
	 */
	private synchronized void drawArrows(Graphics g) {
		if (blinkOn) {
			g.setColor(0x000000);
		}
		else {
			g.setColor(0xffffff);
		}

		int halfWidth = screenWidth / 2;
		int halfHeight = screenHeight / 2;

		g.fillTriangle(halfWidth, 0, halfWidth - 5, 5, halfWidth + 5, 5);
		g.fillTriangle(halfWidth, screenHeight, halfWidth - 5, screenHeight - 5, halfWidth + 5, screenHeight - 5);
		g.fillTriangle(0, halfHeight, 5, halfHeight - 5, 5, halfHeight + 5);
		g.fillTriangle(screenWidth, halfHeight, screenWidth - 5, halfHeight - 5, screenWidth - 5, halfHeight + 5);
	}

	/**
	 * Three lines form a short shaft from ten pixels up and left, and the filled triangle places
	 * the tip at cursorX, cursorY.
	 */
	private synchronized void drawCursor() {
		if (blinkOn) {
			bufferGraphics.setColor(0x000000);
		}
		else {
			bufferGraphics.setColor(0xffffff);
		}

		bufferGraphics.drawLine(cursorX - 9, cursorY - 10, cursorX, cursorY - 1);
		bufferGraphics.drawLine(cursorX - 10, cursorY - 10, cursorX, cursorY);
		bufferGraphics.drawLine(cursorX - 11, cursorY - 10, cursorX - 1, cursorY);
		bufferGraphics.fillTriangle(cursorX + 1, cursorY + 1, cursorX + 1, cursorY - 7, cursorX - 7, cursorY + 1);
	}



	/**
	 * Map points become buffer points by subtracting the view and scaling by zoom / 100: a stop at
	 * 1040, 900 with view 940, 840 lands at 100, 60 at zoom 100 and at 50, 30 at zoom 50. Segments
	 * run from the last stop to the first, with 10-pixel dots at both ends and 6-pixel dots
	 * between, lines three pixels thick, and costs[i - 1] written at the middle of segment i - 1
	 * to i.
	 */
	private synchronized void drawRoute() {
		Point[] stops = midlet.getRouteItems();
		int[] costs = midlet.getRouteCosts();

		if (stops.length > 1) {
			for (int i = stops.length - 1; i > 0; i--) {
				if (blinkOn) {
					bufferGraphics.setColor(0x000000);
				}
				else {
					bufferGraphics.setColor(0xffffff);
				}
				int x1 = (stops[i].getX() - viewX) * zoom / 100;
				int y1 = (stops[i].getY() - viewY) * zoom / 100;
				int x0 = (stops[i - 1].getX() - viewX) * zoom / 100;
				int y0 = (stops[i - 1].getY() - viewY) * zoom / 100;

				if (i == 1) {
					bufferGraphics.fillArc(x1 - 5, y1 - 5, 10, 10, 0, 360);
					bufferGraphics.fillArc(x0 - 3, y0 - 3, 6, 6, 0, 360);
				}
				else if (i == stops.length - 1) {
					bufferGraphics.fillArc(x1 - 5, y1 - 5, 10, 10, 0, 360);
				}
				else {
					bufferGraphics.fillArc(x1 - 3, y1 - 3, 6, 6, 0, 360);
				}

				bufferGraphics.drawLine(x1, y1, x0, y0);
				bufferGraphics.drawLine(x1, y1 + 1, x0, y0 + 1);
				bufferGraphics.drawLine(x1 + 1, y1, x0 + 1, y0);

				bufferGraphics.setColor(0xffffff);
				bufferGraphics.drawString("" + costs[i - 1], (x1 + x0) / 2, (y1 + y0) / 2, Graphics.LEFT | Graphics.TOP);
				bufferGraphics.setColor(0x000000);
				bufferGraphics.drawString("" + costs[i - 1], (x1 + x0) / 2 + 1, (y1 + y0) / 2 + 1, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Top row: label with the current match and the selection count. Middle: white field with the
	 * tail of the input and a blinking bar. Bottom: the rest of the current key's row after "-> "
	 * and the boxed case label. findPlace runs on every redraw.
	 */
	private synchronized void drawEditPanel() {
		Font f;
		int h = (f = popupGraphics.getFont()).getHeight();

		popupGraphics.setColor(0xffff80);
		popupGraphics.fillRect(0, 0, popupWidth, popupHeight);
		popupGraphics.setColor(0x004080);
		popupGraphics.drawRect(0, 0, popupWidth - 1, popupHeight - 1);
		popupGraphics.setColor(0xffffff);
		popupGraphics.fillRect(5, (popupHeight - h) / 2, popupWidth - 10, h);
		popupGraphics.setColor(0x004080);

		selected = midlet.findPlace(inputText);
		popupGraphics.drawString(labelPrefix + selected.getName(), 5, 0, Graphics.LEFT | Graphics.TOP);
		popupGraphics.drawString(selections.size() + "", popupWidth - 5, 0, Graphics.RIGHT | Graphics.TOP);

		popupGraphics.drawString(caseLabels[caseMode], popupWidth, (popupHeight + h) / 2, Graphics.RIGHT | Graphics.TOP);
		// The box is sized to the widest label, " Aa ", so it keeps its size as the case changes.
		int q = f.stringWidth(caseLabels[2]);
		popupGraphics.drawRect(popupWidth - q, popupHeight - h, q - 1, h - 1);

		if (lastKey != -1) {
			// Characters from the current position to the end of the row; after two quick presses
			// of key 2 the count is 1, so "bc2" is shown.
			int t = f.charsWidth(keypadChars[lastKey], keyPressCounts[lastKey], keypadChars[lastKey].length - keyPressCounts[lastKey]);
			int w = t + f.stringWidth("-> ");
			popupGraphics.drawChars(keypadChars[lastKey], keyPressCounts[lastKey], keypadChars[lastKey].length - keyPressCounts[lastKey], 5 + w, (popupHeight + h) / 2, Graphics.RIGHT | Graphics.TOP);
			popupGraphics.drawString("-> ", 5, (popupHeight + h) / 2, Graphics.LEFT | Graphics.TOP);
		}

		String shown = fitText(f, inputText);
		if (cursorVisible) {
			popupGraphics.drawString(shown + "|", 10, (popupHeight - h) / 2, Graphics.LEFT | Graphics.TOP);
		}
		else {
			popupGraphics.drawString(shown, 10, (popupHeight - h) / 2, Graphics.LEFT | Graphics.TOP);
		}
		this.repaint();
	}

	/**
	 * Title at the top with single arrows, option at the bottom with double arrows; only the
	 * focused line's arrows blink, and the other line's stay shown.
	 */
	private synchronized void drawMenuPanel() {
		Font f;
		int h = (f = popupGraphics.getFont()).getHeight();
		popupGraphics.setColor(0xffff80);
		popupGraphics.fillRect(0, 0, popupWidth, popupHeight);
		popupGraphics.setColor(0x004080);
		popupGraphics.drawRect(0, 0, popupWidth - 1, popupHeight - 1);

		popupGraphics.drawString(menuTitles[menuIndex], popupWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
		popupGraphics.drawString(menuOptions[menuIndex][optionIndices[menuIndex]], popupWidth / 2, popupHeight - h - 5, Graphics.HCENTER | Graphics.TOP);
		if (menuFocusTitle) {
			if (arrowsVisible) {
				int tlen = f.stringWidth(menuTitles[menuIndex]);
				popupGraphics.drawString("< ", (popupWidth - tlen) / 2, 5, Graphics.RIGHT | Graphics.TOP);
				popupGraphics.drawString(" >", (popupWidth + tlen) / 2, 5, Graphics.LEFT | Graphics.TOP);
			}
			int llen = f.stringWidth(menuOptions[menuIndex][optionIndices[menuIndex]]);
			popupGraphics.drawString("<< ", (popupWidth - llen) / 2, popupHeight - h - 5, Graphics.RIGHT | Graphics.TOP);
			popupGraphics.drawString(" >>", (popupWidth + llen) / 2, popupHeight - h - 5, Graphics.LEFT | Graphics.TOP);
		}
		else {
			if (arrowsVisible) {
				int llen = f.stringWidth(menuOptions[menuIndex][optionIndices[menuIndex]]);
				popupGraphics.drawString("<< ", (popupWidth - llen) / 2, popupHeight - h - 5, Graphics.RIGHT | Graphics.TOP);
				popupGraphics.drawString(" >>", (popupWidth + llen) / 2, popupHeight - h - 5, Graphics.LEFT | Graphics.TOP);
			}
			int tlen = f.stringWidth(menuTitles[menuIndex]);
			popupGraphics.drawString("< ", (popupWidth - tlen) / 2, 5, Graphics.RIGHT | Graphics.TOP);
			popupGraphics.drawString(" >", (popupWidth + tlen) / 2, 5, Graphics.LEFT | Graphics.TOP);
		}
		this.repaint();
	}

	/**
	 * Each call appends one character and fitText keeps only the tail that fits; drawn
	 * right-aligned, the text moves left like a ticker.
	 */
	private synchronized void drawHelpPanel() {
		Font f;
		int h = (f = popupGraphics.getFont()).getHeight();
		popupGraphics.setColor(0xffff80);
		popupGraphics.fillRect(0, 0, popupWidth, popupHeight);

		popupGraphics.setColor(0xffffff);
		popupGraphics.fillRect(5, h, popupWidth - 10, h);
		popupGraphics.setColor(0x004080);
		popupGraphics.drawRect(0, 0, popupWidth - 1, popupHeight - 1);

		if (helpPos < helpText.length()) {
			helpShown += helpText.charAt(helpPos);
			helpPos++;
			helpShown = fitText(f,helpShown);
		}
		popupGraphics.drawString(helpShown, popupWidth - 10, h, Graphics.RIGHT | Graphics.TOP);

		this.repaint();
	}

	/**
	 * serviceRepaints forces the splash onto the screen before tile loading holds this thread;
	 * paint shows it because logoShown is now set and busy is true.
	 */
	private synchronized void drawSplash() {
		popupGraphics.setColor(0xa0ffd0);
		popupGraphics.fillRect(0, 0, popupWidth, popupHeight);
		popupGraphics.setColor(0x004080);
		popupGraphics.drawRect(0, 0, popupWidth - 1, popupHeight - 1);
		popupGraphics.drawImage(logoImage, popupWidth / 2, popupHeight / 2 - logoImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
		popupGraphics.drawString(LanguageLoader.getString(19), popupWidth / 2, popupHeight / 2, Graphics.HCENTER | Graphics.TOP);

		logoShown = true;
		repaint();
		serviceRepaints();
	}


	/**
	 * Loads the resource r<row>c<column>.jpg, for example r8c9.jpg, and scales it to zoom by zoom
	 * pixels unless zoom is 100. On a load error it returns null.
	 */
	private Image loadTile(int r, int c, int zoom) {
		try {
			Image imgTile = Image.createImage("/map/r" + r + 'c' + c + ".jpg");
			if (zoom != 100) {
				imgTile = scaleImage(imgTile, zoom, zoom);
			}
			return imgTile;
		}
		catch (IOException e) {
			System.out.println("Exception: ioe (no img)");
			System.out.println(e.getMessage());
		}
		return null;
	}

	/**
	 * Nearest-neighbour scaling in two passes using one-pixel clips: destination column x takes
	 * source column x * wo / targetWidth, so with wo 100 and target 50, column 10 takes column 20.
	 * Rows are then handled the same way, and the last step returns an immutable copy.
	 */
	private static Image scaleImage(Image originalImage, int targetWidth, int targetHeight) {
		int wo = originalImage.getWidth();
		int ho = originalImage.getHeight();

		Image stripW = Image.createImage(targetWidth, ho);
		Graphics gw = stripW.getGraphics();

		for (int x = 0; x < targetWidth; x++) {
			int x0 = x * wo / targetWidth;
			gw.setClip(x, 0, 1, ho);
			gw.drawImage(originalImage, x - x0, 0, Graphics.LEFT | Graphics.TOP);
		}

		Image stripH = Image.createImage(targetWidth, targetHeight);
		Graphics gh = stripH.getGraphics();

		for (int y = 0; y < targetHeight; y++) {
			int y0 = y * ho / targetHeight;
			gh.setClip(0, y, targetWidth, 1);
			gh.drawImage(stripW, 0, y - y0, Graphics.LEFT | Graphics.TOP);
		}

		return Image.createImage(stripH, 0, 0, stripH.getWidth(), stripH.getHeight(), Sprite.TRANS_NONE);
	}

	private void saveOptions() {
		for (int i = 0; i < optionIndices.length; i++) {
			savedIndices[i] = optionIndices[i];
		}
	}

	private void restoreOptions() {
		for (int i = 0; i < optionIndices.length; i++) {
			optionIndices[i] = savedIndices[i];
		}
	}

	/**
	 * Returns the row in the x slot and the column in the y slot: 940, 840 gives row 8, column 9.
	 */
	private Point tileCoord() {
		int c = viewX / 100;
		int r = viewY / 100;
		return new Point(r, c);
	}

	/**
	 * Position inside the first tile, scaled to the zoom: 40 map pixels become 40 at zoom 100 and
	 * 20 at zoom 50.
	 */
	private Point getOffset() {
		int offX = viewX % 100 * zoom / 100;
		int offY = viewY % 100 * zoom / 100;
		return new Point(offX, offY);
	}

	/**
	 * Largest view position at which the screen still ends at the map's right or bottom edge.
	 * Visible width is bufferWidth * 100 / zoom, worked out as whole tiles plus a remainder: for
	 * width 240 at zoom 50, 1600 - 400 - 80 gives 1120. The result is 0 when the screen shows the
	 * whole map.
	 */
	private Point getMaxScroll() {
		int endX = 1600 - 100 * (bufferWidth / zoom);
		int endY = 1100 - 100 * (bufferHeight / zoom);
		int mZ;
		if ((mZ = bufferWidth % zoom) > 0) {
			endX -= (100 * mZ) / zoom;
		}
		if ((mZ = bufferHeight % zoom) > 0) {
			endY -= (100 * mZ) / zoom;
		}
		if (endX <= 0) {
			endX = 0;
		}
		if (endY <= 0) {
			endY = 0;
		}
		return new Point(endX, endY);
	}

	private int mapGameAction(int action) {
		int i = 0;
		// Only the first four entries are searched; other actions return -1 and move nothing.
		while (i < 4 && keyMap[i] != action) {
			i++;
		}
		if (i < 4) {
			// keyMap holds the four directions starting at slot rotationIndex, so a key found at
			// slot i maps to the direction i + rotationIndex steps further on. With rotationIndex
			// 1, for example, slot 0 maps to keyMap[1]. The table repeats its first three entries
			// so that i + rotationIndex, which is at most 3 + 3 = 6, stays inside the seven entries.
			return keyMap[i + rotationIndex];
		}
		return -1;
	}

	/**
	 * Only sets fields and neither repaints nor starts a refresh. The cursor point is used
	 * directly as buffer pixels, and zoom returns to 100.
	 */
	public final void showPosition(int newViewX, int newViewY, int newCursorX, int newCursorY, boolean isPlace) {
		viewX = newViewX;
		viewY = newViewY;
		if (isPlace) {
			cursorX = newCursorX;
			cursorY = newCursorY;
			showCursor = true;
		}
		else {
			showResult = true;
		}

		zoom = 100;
	}

	/**
	 * Multi-tap: a different key, or the same key after a whole-seconds gap above 1 (at least 2000
	 * ms), appends the row's first character. A quicker repeat replaces the last character with
	 * the next one in the row. Three quick presses of key 2 give a, then b, then c.
	 */
	private synchronized void pressDigit(int digit) {
		currentTime = System.currentTimeMillis();
		int diff;
		if ((lastKey != -1) && (lastKey != digit) || (lastKey == -1)) {
			diff = 10;
		}
		else {
			diff = (int)((currentTime - lastKeyTime) / 1000);
		}
		if (diff > 1) {
			keyPressCounts[digit] = 0;
			if (inputText.length() > 0) {
				lastChar = inputText.charAt(inputText.length() - 1);
			}
			char c = applyCase(keypadChars[digit][keyPressCounts[digit]], caseMode);
			inputText += c;
		}
		else {
			keyPressCounts[digit]++;
			// The row wraps, so after '2' comes 'a' again.
			if (keyPressCounts[digit] == keypadChars[digit].length) {
				keyPressCounts[digit] = 0;
			}
			char c = applyCase(keypadChars[digit][keyPressCounts[digit]], caseMode);
			if (inputText.length() > 0) {
				inputText = inputText.substring(0, inputText.length() - 1) + c;
			}
		}
		lastKey = digit;
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Emptying the text resets lastChar to a space, so in case mode 2 the next letter is a
	 * capital.
	 */
	private void deleteChar() {
		if (inputText.length() == 0) {
			lastChar = ' ';
			currentTime = 0;
			lastKeyTime = 0;
			return;
		}
		inputText = inputText.substring(0, inputText.length() - 1);
		if (inputText.length() == 0) {
			lastChar = ' ';
			currentTime = 0;
			lastKeyTime = 0;
		}
	}

	/**
	 * Mode 2 capitalises only at the start or after a space; characters that are not letters come
	 * back unchanged.
	 */
	private char applyCase(char c, int caseMode) {
		switch (caseMode) {
			case 0:
				return c;
			case 1:
				return Character.toUpperCase(c);
			case 2:
				if (lastChar == ' ') {
					return Character.toUpperCase(c);
				}
				else {
					return c;
				}
		}
		return ' ';
	}

	/**
	 * Once the text reaches popupWidth - 20, suffixes are tried from the shortest, and the longest
	 * one narrower than that limit is returned, so the end of the text stays visible.
	 */
	private String fitText(Font font, String text) {
		int stringWidth = font.stringWidth(text);
		if (stringWidth >= popupWidth - 20) {
			int i = 0;
			for (i = text.length() - 1; i >= 0; i--) {
				String newStr = text.substring(i);
				if (font.stringWidth(newStr) >= popupWidth - 20) {
					return text.substring(i + 1);
				}
			}
		}
		return text;
	}

	/**
	 * Resets the text and multi-tap state; caseMode and keyPressCounts keep their values.
	 */
	private synchronized void clearInput() {
		inputText = "";
		lastKey = -1;
		lastChar = ' ';
		currentTime = 0;
		lastKeyTime = 0;
	}

}
