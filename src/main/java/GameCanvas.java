/*
 * Runs a full-screen game canvas. The constructor starts one worker thread, which loads resources
 * behind a splash progress bar and then runs a fixed-rate loop. Each pass takes at most one
 * pending key, lets the current screen's handler change shared static state, and repaints. The
 * screens (splash, intro, language list, main menu, help, game, name entry, score table, score
 * code and exit) form a state machine that is switched only through setState, which also prepares
 * labels and frame timing for the new screen. Painting on the UI thread and key handling on the
 * worker are kept apart by the painting and updating flags, checked under the class lock. Settings
 * and two score tables persist through Resources records and PriorityStore, while play and help
 * are handed to DatingGame.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * The GAME_MODE values are the screens held in state; paint and processKey each switch on them
	 * to pick the drawing and key handler.
	 */
	private final static byte GAME_MODE_SPLASH = 0;
	private final static byte GAME_MODE_INTRO = 1;
	private final static byte GAME_MODE_LANGUAGE = 2;
	private final static byte GAME_MODE_MAIN_MENU = 3;
	private final static byte GAME_MODE_HELP = 4;
	private final static byte GAME_MODE_GAME = 5;
	private final static byte GAME_MODE_SCORE_NAME = 6;
	private final static byte GAME_MODE_SCORE = 7;
	private final static byte GAME_MODE_EXIT = 8;
	private final static byte GAME_MODE_SCORE_CODE = 9;

	public static Init midlet;
	public static Resources resources;
	private static DatingGame gameView;
	private static Random random = new Random();
	/**
	 * Latest key press, written by keyPressed and taken and zeroed by processKey under the class
	 * lock; a second press before the next loop pass overwrites the first, so at most one key is
	 * handled per frame.
	 */
	private static int lastKeyCode;
	public static Thread gameThread;
	private static Font largeFont;
	public static Font smallFont;
	public static int smallFontHeight;
	public static int spaceWidth;
	public static int labelWidth;
	private static int okWidth;
	private static int cancelWidth;
	public static GameKeys keyInput;
	public static PriorityStore[] scoreTables;
	public static PriorityStore currentScores;
	public static SoundPlayer soundPlayer;
	public static OptionsMenu musicPlayer;
	public static TextBundle lang;
	public static TextPanel textPanel = new TextPanel();
	private static Display display;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Milliseconds per loop pass: 80 outside the game, copied from DatingGame.frameDelay while
	 * playing.
	 */
	private static int frameDelay = 80;
	private static int loadPercent;
	private static String loadMessage;
	/**
	 * Sixteen greys rising to white and falling back, so stepping an index through them one per
	 * frame gives a pulsing shade; arrows, the name cursor and score rows all read it.
	 */
	public static int[] palette = new int[]{
		0x202020, 0x404040, 0x606060, 0x808080,
		 0xA0A0A0, 0xC0C0C0, 0xE0E0E0, 0xF0F0F0,
		 0xFFFFFF, 0xF0F0F0, 0xE0E0E0, 0xC0C0C0,
		 0xA0A0A0, 0x808080, 0x606060, 0x404040
	};
	public static int selectedLang;
	private static int shownLang;
	private static int listOffsetY;
	/**
	 * The value -1 marks the language list layout as not yet computed.
	 */
	private static int rowSpacing = -1;
	private static int lastPanelState = -1;
	public static Image logoImage;
	public static int logoX;
	public static int logoY;
	private static int menuMode = GameCanvas.MAIN_MODE;
	private static int menuItem = GameCanvas.MENU_MODE_START;
	public static int playerGender;
	private static int savedGender;
	private static int tableIndex;
	private static String menuText;
	private static int textY;
	public static String menuLabel;
	private static String okLabel;
	private static String cancelLabel;
	private static int arrowWidth;
	private static int arrowCount;
	private static int scrollOffset;
	private static int selectedX, selectedY, animIndex;
	private static String selectedText;
	private static int state = GAME_MODE_SPLASH;
	private static byte initialized;
	/**
	 * Set while paint runs; volatile so the worker's busy wait sees the UI thread clear it.
	 */
	private static volatile byte painting;
	private static byte paused;
	private static byte soundOff;
	private static byte vibrationOff;
	private static byte canResume;
	private static byte hasSave;
	/**
	 * One-shot redraw flags: needsRedraw is raised by setState and sizeChanged, dirty asks for a
	 * full-screen repaint, and menuDirty and subtitleDirty make the menu rebuild its text or
	 * background.
	 */
	private static byte needsRedraw = (byte) 1;
	private static byte showLoading;
	/**
	 * Starts true so paints that arrive before run has read the screen size do nothing; processKey
	 * raises it while a handler changes state, so paint skips that frame.
	 */
	public static volatile boolean updating = true;
	public static boolean dirty = true;
	private static byte menuDirty = (byte) 1;
	private static Image titleImage;
	private static Image progressImage;
	private static long splashStart;
	private static int splashTrack = -1;
	private static Image introImage;
	private static long introStart;
	private static Font gameFont;
	private static String tableTitle;
	private static StringBuffer[] scoreLines;
	private static int titleX;
	private static int titleY;
	private static int titleEndX;
	private static int paletteIndex;
	private static int tableWidth;
	private static int tableHeight;
	private static int scrollY = -1;
	private static int scrollDir;
	private static int columnWidth;
	private static int rowHeight;
	private static int tableX;
	private static int headerHeight;
	private static int viewHeight;
	private static int widthSpread;
	private static int lineLength;
	private static int scoreDigits;
	/**
	 * Row and table of the score just entered, -1 until a name is saved; that row is then tinted
	 * whenever its table is shown.
	 */
	private static int highlightRow = -1;
	private static int highlightTable = -1;
	private static int infoX;
	private static int scoreX;
	private static int lineY1;
	private static int lineY2;
	private static int selectedScore;
	private static int cursorIndex;
	private static int alphabetIndex;
	private static int charCellWidth;
	private static int charHeight;
	private static int letterGap;
	private static int nameStartX;
	private static int nameY;
	private static int arrowSize;
	private static int arrowOffset;
	private static byte nameConfirmed;
	private static byte saveRequested;
	private static String alphabet;
	private static String infoText;
	private static String scoreText;
	private static String playerName = "AAAAA";
	private static Font nameFont;
	private static char[] nameChars;
	public static int menuLabelX;
	public static int menuLabelY;
	public static boolean introSkipped;
	private static long lastPaintTime;
	private static long lastActivityTime;
	private static byte exitRequested;
	private static Graphics currentGraphics;
	private static byte subtitleDirty = (byte) 1;

	/**
	 * Order in which the seven code bytes are written out; each entry is an index into the buffer
	 * built in drawCodePanel.
	 */
	private final static byte hexOrder[] = new byte[] { 4, 1, 5, 0, 3, 6, 2 };

	/**
	 * Main menu items in the order Down and Right cycle through them; MENU_MODE_START also serves
	 * as the menuMode value of the start submenu.
	 */
	public final static byte MENU_MODE_RESUME = 0;
	public final static byte MENU_MODE_START = 1;
	private final static byte MENU_MODE_HOWTO = 2;
	private final static byte MENU_MODE_SOUND = 3;
	private final static byte MENU_MODE_HIGH_SCORE = 4;
	private final static byte MENU_MODE_LANGUAGE = 5;
	private final static byte MENU_MODE_EXIT = 6;

	public final static byte MAIN_MODE = 0;

	/**
	 * Shows the canvas and loads only the two splash images here, so the splash can appear before
	 * the worker thread started at the end loads everything else.
	 */
	public GameCanvas(Init i) {
		resources = new Resources(this);
		midlet = i;
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		resources.setResourcePath("/dat.bin");
		titleImage = resources.loadImage("/de1.png");
		progressImage = resources.loadImage("/de2.png");
		nameChars = new char[5];
		gameView = new DatingGame(this, 0, 0);
		System.gc();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Body of gameThread for the whole app lifetime: it finishes loading, loops until
	 * exitRequested is set, then stops the music and destroys the MIDlet.
	 */
	public final void run() {
		// This first repaint comes while updating is still true, so paint only records the time;
		// the screen size is read after it.
		repaint();
		serviceRepaints();
		screenWidth = getWidth();
		screenHeight = getHeight();
		DatingGame.setScreenSize(screenWidth, screenHeight);
		// Clearing updating here lets the repaints from setLoadProgress draw the splash bar during
		// loading.
		updating = false;
		loadResources();
		menuLabelX = screenWidth;
		menuLabelY = screenHeight;

		lastActivityTime = System.currentTimeMillis();
		while (exitRequested == 0) {
			long ctm = System.currentTimeMillis();

			// Because lastActivityTime is reset on every pass, this fires only when a pass starts
			// more than 240000 ms (four minutes) after the one before; showNotify then moves a
			// running game to the menu.
			if (lastActivityTime + 240000L < ctm) {
				showNotify();

			}

			lastActivityTime = ctm;
			// Waits for a paint on the UI thread to finish, so key handling never changes state in
			// the middle of drawing.
			while (painting == 1) {
				Thread.yield();
			}
			processKey();
			// A running game that has not painted for four minutes is paused as if it were hidden.
			if (state == GAME_MODE_GAME && paused == 0 && lastPaintTime + 240000L < ctm) {
				hideNotify();

			}
			repaint();
			serviceRepaints();
			long dTime;
			// Sleeps only the rest of the frame: with frameDelay 80 and a pass taking 30 ms it
			// sleeps 50 ms, and a pass of 80 ms or more starts the next one at once.
			if ((dTime = System.currentTimeMillis() - ctm) < frameDelay) {
				try {
					Thread.sleep(frameDelay - dTime);
				} catch (Exception eIntr) {
				}
			}
		}
		if (musicPlayer != null) {
			musicPlayer.setMode(0);
		}
		midlet.destroyApp(false);
	}

	/**
	 * Loads everything needed after the splash and advances the progress bar as it goes. The
	 * initialized flag makes it run once, and splashStart is set only at the very end, which
	 * starts the splash's one-second hold.
	 */
	private void loadResources() {
		if (initialized == 1) {
			return;
		}
		smallFont = Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		spaceWidth = Resources.charWidth(smallFont, ' ');
		smallFontHeight = smallFont.getHeight();
		// Font tier: both sides above 230 pixels get large fonts, both above 120 get medium fonts
		// with the name font one size up, and anything smaller gets small fonts.
		if (screenHeight > 120 && screenWidth > 120) {
			if (screenHeight > 230 && screenWidth > 230) {
				largeFont = Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				gameFont = Resources.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
				nameFont = Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			} else {
				largeFont = Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				gameFont = Resources.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				nameFont = Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			}
		} else {
			largeFont = Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			gameFont = Resources.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			nameFont = Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		setLoadProgress(0, "[init Menu]");
		hasSave = loadSettings();
		setLoadProgress(5, null);
		musicPlayer = new OptionsMenu(4);
		musicPlayer.setVolume(25);
		// A saved sound-off setting is applied only when a settings record was actually read.
		if (hasSave == 1 && soundOff == 1) {
			musicPlayer.setSoundOff(true);
		}
		setLoadProgress(10, null);
		setLoadProgress(10, "[init Device]");
		soundPlayer = new SoundPlayer(display);
		setLoadProgress(14, null);
		setLoadProgress(17, null);
		keyInput = new GameKeys(this);
		setLoadProgress(21, "[reading Scores]");
		// Two score tables, one for each savedGender value (0 or 1), each stored under its own
		// record name.
		scoreTables = new PriorityStore[2];
		for (int i = 0; i < 2; i++) {
			scoreTables[i] = new PriorityStore("HiS" + i, 10);
		}
		currentScores = scoreTables[0];
		setLoadProgress(28, null);
		// Each empty table becomes currentScores before DatingGame.fillHighScores(10) runs, so
		// currentScores may be left on the last empty table; startNewGame and setState select the
		// right one later.
		for (int i = 0; i < 2; i++) {
			int size = scoreTables[i].size();
			if (size == 0) {
				setLoadProgress(35, "[init Scores]");
				currentScores = scoreTables[i];
				DatingGame.fillHighScores(10);
			}
		}
		setLoadProgress(42, "[loading Language]");
		lang = new TextBundle("/t");
		setLoadProgress(49, null);
		// A saved language index is used only while it still falls within the loaded domains.
		if (hasSave == 1 && selectedLang < lang.getDomainCount()) {
			lang.setPrefix((String) lang.domains.elementAt(selectedLang));
		}
		setLoadProgress(56, "[loading Images]");
		logoImage = resources.loadImage("/m.png");
		setLoadProgress(63, null);
		introImage = resources.loadImage("/bi.png");
		setLoadProgress(70, null);
		gameView.loadResources();
		arrowWidth = Resources.charWidth(largeFont, '>');
		setLoadProgress(100, "");
		System.gc();
		splashStart = System.currentTimeMillis();
		initialized = 1;
	}

	/**
	 * Reads the Cfg record as a flag byte, a language int, sound and vibration bytes and the UTF
	 * player name. It returns 1 only when the flag is non-zero and every field was read; fields
	 * read before an exception keep their new values.
	 */
	private static byte loadSettings() {
		byte ret = 0;
		byte buffer[];
		if ((buffer = Resources.loadRecord("Cfg")) == null) {
			return 0;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bais);
		try {
			if (dis.readByte() != 0) {
				selectedLang = dis.readInt();
				soundOff = dis.readByte();
				vibrationOff = dis.readByte();
				playerName = dis.readUTF();
				ret = 1;
			}
		} catch (Exception e) {
		}
		try {
			dis.close();
		} catch (Exception e) {
		}
		try {
			bais.close();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Writes the same layout that loadSettings reads, with flag 1; hasSave becomes 1 only if
	 * saveRecord returns without throwing.
	 */
	private static void saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(1);
			dos.writeInt(selectedLang);
			dos.writeByte(soundOff);
			dos.writeByte(vibrationOff);
			dos.writeUTF(playerName);
			Resources.saveRecord("Cfg", baos.toByteArray());
			hasSave = 1;
		} catch (Exception e) {
		}
		try {
			dos.close();
		} catch (Exception e) {
		}
		try {
			baos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Ignores any percent that is not above the current one, message included, so progress only
	 * grows; values above 100 are capped. It paints synchronously so the bar moves while the
	 * caller is still busy loading.
	 */
	public final void setLoadProgress(int percent, String message) {
		if (percent <= loadPercent) {
			return;
		}
		if (percent > 100) {
			loadPercent = 100;
		} else {
			loadPercent = percent;
		}
		if (message != null) {
			loadMessage = message;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Takes the new size and forces a full redraw on the next paint.
	 */
	public final void sizeChanged(int w, int h) {
		if (gameView != null) {
			DatingGame.setScreenSize(w, h);
		}
		screenWidth = w;
		screenHeight = h;
		dirty = true;
		needsRedraw = 1;
	}

	/**
	 * Records which score table the new game uses (savedGender, 0 or 1) and enables the Resume
	 * menu item; DatingGame.gameReady is cleared before the state switch.
	 */
	public final void startNewGame() {
		savedGender = playerGender;
		tableIndex = savedGender;
		currentScores = scoreTables[tableIndex];
		DatingGame.gameReady = false;
		setState(GAME_MODE_GAME);
		DatingGame.showWaitMessage = false;
		paused = 0;
		canResume = 1;
	}

	/**
	 * Receives the game's outcome. An incomplete game returns to the menu, and a complete one
	 * whose score gets slot 0 from findSlot goes straight to the table. Any other score opens name
	 * entry with its cached alphabet and two-step save flags reset. Resume is disabled in every
	 * case.
	 */
	public final void handleScoreResult(boolean complete, int score) {
		canResume = 0;
		if (complete) {
			if (currentScores.findSlot(score) == 0) {
				setState(GAME_MODE_SCORE);
			} else {
				cursorIndex = 0;
				alphabet = null;
				saveRequested = 0;
				nameConfirmed = 0;
				selectedScore = score;
				setState(GAME_MODE_SCORE_NAME);
			}
		} else {
			setState(GAME_MODE_MAIN_MENU);
		}
	}

	/**
	 * Switching to the current state does nothing, not even marking the screen dirty. Otherwise it
	 * prepares the labels or tables the new screen needs before changing state, so the next paint
	 * finds them ready.
	 */
	private void setState(int newState) {
		if (state == newState) {
			return;
		}
		needsRedraw = (byte) 1;
		if (newState == GAME_MODE_GAME) {
			menuLabel = lang.getText("m");
			labelWidth = smallFont.stringWidth(menuLabel);
			// Puts the menu label in the bottom-right corner, one space in from the edge.
			menuLabelX = screenWidth - labelWidth - spaceWidth;
			menuLabelY = screenHeight - smallFontHeight;
		}
		if (newState == GAME_MODE_SCORE_NAME) {
			okLabel = lang.getText("mok");
			cancelLabel = lang.getText("mca");
			okWidth = smallFont.stringWidth(okLabel);
			cancelWidth = smallFont.stringWidth(cancelLabel);
		}
		if (newState == GAME_MODE_SCORE) {
			tableIndex = savedGender;
			currentScores = scoreTables[tableIndex];
		}
		if (newState == GAME_MODE_MAIN_MENU) {
			menuDirty = 1;
		}
		if (newState == GAME_MODE_SCORE) {
			// Dropping scoreLines makes drawScoreTable rebuild the table for the newly chosen
			// currentScores.
			scoreLines = null;
		}
		state = newState;
		dirty = true;
		if (state == GAME_MODE_GAME) {
			frameDelay = DatingGame.frameDelay;
		} else {
			frameDelay = 80;
		}
		System.gc();
	}

	/**
	 * Pauses a running game and clears every held key so none stays down while the canvas is
	 * hidden; the paused flag makes the next game paint resume instead of draw.
	 */
	public final void hideNotify() {
		if (state == GAME_MODE_GAME && paused == 0) {
			if (gameView != null) {
				DatingGame.stopMusic();
			}
			paused = 1;
		}
		if (keyInput != null) {
			GameKeys.heldKeys = 0;
		}
		if (musicPlayer != null) {
			musicPlayer.setMode(0);
		}
	}

	/**
	 * Returning to a game that was in play lands on the main menu with Resume still offered, since
	 * canResume is left untouched.
	 */
	public final void showNotify() {
		dirty = true;
		if (state == GAME_MODE_GAME) {
			if (paused == 0) {
				if (gameView != null) {
					DatingGame.stopMusic();
				}
				paused = 1;
			}
			setState(GAME_MODE_MAIN_MENU);
		}
		if (keyInput != null) {
			GameKeys.heldKeys = 0;
		}
	}

	public final void paint(Graphics g) {
		// The check and set run under the same class lock that processKey takes, so a paint and a
		// key handler never run together; a skipped paint still updates lastPaintTime.
		synchronized (GameCanvas.class) {
			if (painting == 1 || updating) {
				lastPaintTime = System.currentTimeMillis();
				return;
			}
			painting = 1;
		}
		currentGraphics = g;
		if (largeFont != null) {
			Resources.setFont(currentGraphics, largeFont);
		}
		currentGraphics.setClip(0, 0, screenWidth, screenHeight);
		switch (state) {
		case GAME_MODE_INTRO:
			drawIntro(g);
			break;
		case GAME_MODE_SPLASH:
			drawSplash(g);
			break;
		case GAME_MODE_MAIN_MENU:
			drawMenuScreen(g);
			break;
		case GAME_MODE_GAME:
			if (paused == 0) {
				drawGameScreen(g);
			} else {
				DatingGame.resumeGame();
				paused = 0;
			}
			break;
		case GAME_MODE_SCORE_NAME:
			drawNameEntry(g);
			drawButtons(g);
			break;
		case GAME_MODE_SCORE:
			drawScoreTable(g);
			break;
		case GAME_MODE_LANGUAGE:
			drawLanguageMenu(g);
			break;
		case GAME_MODE_HELP:
			DatingGame.paintHelp(g, dirty);
			dirty = false;
			break;
		case GAME_MODE_EXIT:
			if (dirty) {
				Resources.setRgbColor(currentGraphics, 0, 0, 0);
				currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			// After the black screen the run loop ends at the end of this pass.
			exitRequested = 1;
			break;
		case GAME_MODE_SCORE_CODE:
			drawCodePanel(g);
			break;
		}
		lastPaintTime = System.currentTimeMillis();
		painting = 0;
	}

	/**
	 * Both buttons take the width of the wider label plus a space: OK sits bottom-left and Cancel
	 * bottom-right, matching onNameKey, where soft left confirms and soft right cancels.
	 */
	private static void drawButtons(Graphics g) {
		if (state == GAME_MODE_SCORE_NAME) {
			int width;
			if (cancelWidth > okWidth) {
				width = cancelWidth + spaceWidth;
			} else {
				width = okWidth + spaceWidth;
			}
			Resources.setFont(g, smallFont);
			Resources.setDrawColor(g, 0xff0000);
			g.fillRoundRect(0 + screenWidth - width, 0 + screenHeight - smallFontHeight, width, smallFontHeight, 5, 5);
			Resources.setDrawColor(g, 0xffffff);
			Resources.drawText(g, cancelLabel, 0 + screenWidth - width + ((width - cancelWidth) / 2), 2 + screenHeight - smallFontHeight, 0);
			Resources.setDrawColor(g, 0xff0000);
			g.fillRoundRect(0, 0 + screenHeight - smallFontHeight, width, smallFontHeight, 5, 5);
			Resources.setDrawColor(g, 0xffffff);
			Resources.drawText(g, okLabel, 0 + (width - okWidth) / 2, 2 + screenHeight - smallFontHeight, 0);
		}
	}
	/**
	 * Reads frameDelay again after every frame, so the game can change its own pace while playing.
	 */
	private static void drawGameScreen(Graphics g) {
		DatingGame.paintFrame(g, dirty);
		if (state == GAME_MODE_GAME) {
			dirty = false;
			frameDelay = DatingGame.frameDelay;
		}
	}

	private final void drawSplash(Graphics g) {
		Font font = Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Resources.setFont(g, font);
		Resources.setDrawColor(g, 0xffffff);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Once loading has set splashStart, the splash stays up one more second before the next
		// screen is chosen.
		if (splashStart != 0 && (splashStart + 1000 < System.currentTimeMillis())) {
			onSplashFinished();
		} else {
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (titleImage != null) {
				// Title and bar are stacked with a 3-pixel gap and centred vertically as one
				// block.
				Resources.drawImage(g, titleImage, 0, (screenHeight - (titleImage.getHeight() + progressImage.getHeight() + 3)) / 2, 1);
			}
			if (progressImage != null && loadPercent != 0) {
				// The bar is revealed from the centre outward by painting white over both ends:
				// with a 100-pixel image at 40 percent, gap is 30, so only the middle 40 pixels
				// show.
				int gap = (progressImage.getWidth() - (progressImage.getWidth() * loadPercent / 100)) / 2;
				int y = (screenHeight - (titleImage.getHeight() + progressImage.getHeight() + 3)) / 2 + titleImage.getHeight() + 3;
				int x = (screenWidth - progressImage.getWidth()) / 2;
				Resources.drawImage(g, progressImage, x, y, 0);
				if (loadPercent < 100) {
					Resources.setDrawColor(g, 0xFFFFFF);
					g.fillRect(x, y, gap, progressImage.getHeight());
					Resources.setDrawColor(g, 0xFFFFFF);
					g.fillRect(x + progressImage.getWidth() - gap, y, gap, progressImage.getHeight());
				}
			}
			if (loadMessage != null) {
				Resources.setDrawColor(g, 0x000000);
				Resources.drawText(g, loadMessage, 0, screenHeight - font.getHeight() - 10, 1);
			}
		}
	}

	/**
	 * The 3000 ms timer starts on the first intro paint, and skipIntro leaves the screen when it
	 * runs out. With introSkipped set, introStart stays 0 and the image stays until a key calls
	 * skipIntro.
	 */
	private void drawIntro(Graphics g) {
		if (introStart == 0 && !introSkipped) {
			introStart = System.currentTimeMillis();
		}
		if (introImage != null && (introSkipped || introStart == 0 || introStart + 3000 >= System.currentTimeMillis())) {
			if (dirty) {
				dirty = false;
				Resources.setDrawColor(g, 0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			Resources.drawImage(g, introImage, 0, 0, 3);
		} else {
			skipIntro();
		}
	}


	private static void drawLanguageMenu(Graphics g) {
		Font font;
		int rowHeight;
		font = Resources.currentFont(g);
		rowHeight = font.getHeight();
		// One-shot wait screen, shown while onLanguageKey switches the language prefix.
		if (showLoading == 1) {
			showLoading = 0;
			Resources.setDrawColor(g, 0x860000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			Resources.setDrawColor(g, -1);
			String message = lang.getText("w");
			Resources.drawText(g, message, (screenWidth - (font.stringWidth(message))) / 2, (screenHeight - font.getHeight() + 0) / 2, 0);
			return;
		}
		if (dirty || selectedLang != shownLang) {
			int length = lang.getDomainCount();
			Vector v = lang.domains;
			shownLang = selectedLang;
			dirty = false;

			// Computed once: the spacing shares the free height between rows, clamped to
			// 0..rowHeight, and the list is centred. With screenHeight 208, 16-pixel rows and 3
			// languages, spacing is min(80, 16) = 16 and the offset is (208 - 48 - 32) / 2 = 64.
			if (rowSpacing < 0) {
				rowSpacing = (screenHeight - (rowHeight * length)) / (length - 1);
				if (rowSpacing > rowHeight) {
					rowSpacing = rowHeight;
				} else if (rowSpacing < 0) {
					rowSpacing = 0;
				}
				listOffsetY = (screenHeight - (rowHeight * length) - ((length - 1) * rowSpacing)) / 2;
				if (listOffsetY < 0) {
					listOffsetY = 0;
				}
			}

			Resources.setDrawColor(g, 0x860000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			Resources.setDrawColor(g, -1);
			for (int i = 0; i < length; i++) {
				String s = (String) v.elementAt(i);
				// The selected row is only measured here; drawColorCycle draws it every frame with
				// animated arrows, while the other rows are drawn only when the list changes.
				if (i == selectedLang) {
					selectedX = (screenWidth - font.stringWidth(s)) / 2;
					selectedY = listOffsetY + (i * (rowHeight + rowSpacing));
					arrowCount = selectedX / arrowWidth + 1;
					selectedText = s;
				} else {
					Resources.setDrawColor(g, -1);
					Resources.drawText(g, s, 0, listOffsetY + (i * (rowHeight + rowSpacing)), 129);
				}
			}
		}
		drawColorCycle(g, palette, -1, false);
	}


	/**
	 * Sets menuText for the current item and flags the subtitle for a full redraw in
	 * drawMenuScreen.
	 */
	private static void updateMenuText() {
		subtitleDirty = 1;
		if (menuMode == MAIN_MODE) {
			switch (menuItem) {
			// With no game to resume, the RESUME case falls through to START and moves menuItem
			// there, so RESUME can never stay selected without a game.
			case MENU_MODE_RESUME:
				if (canResume == 1) {
					menuText = lang.getText("mre");
					break;
				}
				menuItem = MENU_MODE_START;
			case MENU_MODE_START:
				menuText = lang.getText("mst");
				break;
			case MENU_MODE_HOWTO:
				menuText = lang.getText("mhe");
				break;
			case MENU_MODE_SOUND:
				menuText = lang.getText("mso") + " "
						+ ((soundOff == 1) ? lang.getText("off") : lang.getText("on"));
				break;
			case MENU_MODE_HIGH_SCORE:
				menuText = lang.getText("msc");
				break;
			case MENU_MODE_LANGUAGE:
				menuText = lang.getText("mla");
				break;
			case MENU_MODE_EXIT:
				menuText = lang.getText("mqu");
				break;
			}
		} else if (menuMode == MENU_MODE_START) {
			if (playerGender < 2) {
				menuText = lang.getText("mmo" + playerGender);
			} else {
				menuText = lang.getText("mba");
			}
		}
	}

	// Draws the selected text with scrolling, colour-cycling arrows on both sides
	private static void drawColorCycle(Graphics g, int[] array, int overrideColor, boolean flip) {
		// Each call moves the animation one step: animIndex picks the first arrow colour, and
		// scrollOffset shifts the arrows one pixel (right when flip, left otherwise) and wraps at
		// arrowWidth. With selectedX 40 and arrowWidth 6 there are 7 arrows per side, starting at
		// 40 - 6 - 3 - 42 = -11.
		int index = animIndex;
		int left = selectedX - arrowWidth - arrowWidth / 2 - (arrowCount * arrowWidth);
		if (++animIndex >= array.length) {
			animIndex = 0;
		}
		if (flip) {
			if (++scrollOffset >= arrowWidth) {
				scrollOffset = 0;
			}
		} else if (--scrollOffset < 0) {
			scrollOffset = arrowWidth - 1;
		}
		// The colour index steps once per arrow, so the margin shows a moving gradient; the text
		// then takes the colour reached after the left arrows, unless overrideColor is given.
		for (int i = 0; i < arrowCount; i++) {
			if (flip) {
				if (--index < 0) {
					index = array.length - 1;
				}
				Resources.setDrawColor(g, array[index]);
				Resources.drawChar(g, '>', left + (i * arrowWidth) + scrollOffset, selectedY, 0);
			} else {
				index++;
				if (index >= array.length) {
					index = 0;
				}
				Resources.setDrawColor(g, array[index]);
				Resources.drawChar(g, '<', left + (i * arrowWidth) + scrollOffset, selectedY, 0);
			}
		}
		if (overrideColor == -1) {
			Resources.setDrawColor(g, array[index]);
		} else {
			Resources.setDrawColor(g, overrideColor);
		}
		Resources.drawText(g, selectedText, selectedX, selectedY, 128);
		// The right side mirrors the left: it starts 1.5 arrow widths past screenWidth - selectedX
		// and walks the palette the other way.
		left = screenWidth - selectedX + arrowWidth + arrowWidth / 2;
		for (int i = 0; i < arrowCount; i++) {
			if (flip) {
				Resources.setDrawColor(g, array[index]);
				Resources.drawChar(g, '<', left + (i * arrowWidth) - scrollOffset, selectedY, 0);
				index++;
				if (index >= array.length) {
					index = 0;
				}
			} else {
				Resources.setDrawColor(g, array[index]);
				Resources.drawChar(g, '>', left + (i * arrowWidth) - scrollOffset, selectedY, 0);
				if (--index < 0) {
					index = array.length - 1;
				}
			}
		}
	}

	/**
	 * Redraws the menu: the logo, the DatingGame splash layer and the current item text between
	 * colour-cycling arrows, rebuilding text and background only when flagged.
	 */
	private static void drawMenuScreen(Graphics g) {
		if (menuDirty == 1 || dirty || menuText == null) {
			if (needsRedraw == 1) {
				needsRedraw = 0;
				if (logoImage != null) {
					logoX = (screenWidth - logoImage.getWidth()) / 2;
					logoY = (screenHeight - logoImage.getHeight()) / 2;
				}
			}
			updateMenuText();
			dirty = true;
			menuDirty = 0;
			// Computed once. The +1000 puts textY below the screen, so the clamp normally sets it
			// to the bottom font row: with screenHeight 208, a 100-pixel logo and a 16-pixel font,
			// 154 + 1000 - 16 = 1138 is clamped to 192.
			if (textY == 0) {
				if (logoImage != null) {
					textY = (((screenHeight - logoImage.getHeight()) / 2) + (logoImage.getHeight())) + 1000 - Resources.currentFont(g).getHeight();
				} else {
					textY = screenHeight + 1000 - Resources.currentFont(g).getHeight();
				}
				if (textY + Resources.currentFont(g).getHeight() > screenHeight) {
					textY = screenHeight - Resources.currentFont(g).getHeight();
				}
			}
		}
		int i;
		// A new text means a full redraw of background, logo and paintSplash; otherwise
		// paintSplash only gets dirty. A non-zero return from paintSplash becomes the text's new
		// y.
		if (subtitleDirty == 1) {
			subtitleDirty = 0;
			selectedX = (screenWidth - Resources.currentFont(g).stringWidth(menuText)) / 2;
			selectedY = textY;
			arrowCount = selectedX / arrowWidth + 1;
			selectedText = menuText;
			Resources.setDrawColor(g, 0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (logoImage != null) {
				Resources.drawImage(g, logoImage, logoX, logoY, 0);
			}
			i = DatingGame.paintSplash(g, true, selectedY);
		} else {
			i = DatingGame.paintSplash(g, dirty, selectedY);
		}
		if (i != 0) {
			selectedY = i;
		}
		// Resets any clip that paintSplash may have narrowed before the arrows are drawn.
		g.setClip(0, 0, screenWidth, screenHeight);

		dirty = false;
		drawColorCycle(g, palette, 0xcccccc, true);
	}
	public final void showMainMenu() {
		setState(GAME_MODE_MAIN_MENU);
	}

	/**
	 * Linear search; a character missing from the alphabet maps to index 0.
	 */
	private static int indexOfChar(char c) {
		for (int i = 0; i < alphabet.length(); i++) {
			if (alphabet.charAt(i) == c) {
				return i;
			}
		}
		return 0;
	}

	private static void clearBackground(Graphics g) {
		Resources.setDrawColor(g, 0xCD9E66);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void drawNameEntry(Graphics g) {
		Resources.setFont(g, nameFont);
		// The alphabet doubles as a one-time layout flag: handleScoreResult clears it, so this
		// block runs once per name entry.
		if (alphabet == null) {
			alphabet = lang.getText("sch");
			infoText = lang.getText("sti");
			scoreText = lang.getText("sgr") + " " + currentScores.findSlot(selectedScore);
			int j;
			// The name starts from the saved playerName, padded to five letters with the
			// alphabet's first character.
			for (j = 0; j < nameChars.length && j < playerName.length(); j++) {
				nameChars[j] = playerName.charAt(j);
			}
			for (; j < nameChars.length; j++) {
				nameChars[j] = alphabet.charAt(0);
			}
			alphabetIndex = indexOfChar(nameChars[cursorIndex]);
			charCellWidth = 0;
			for (int i = 0; i < alphabet.length(); i++) {
				int tmp;
				if ((tmp = Resources.charWidth(nameFont, alphabet.charAt(i))) > charCellWidth) {
					charCellWidth = tmp;
				}
			}
			// Cells are widened to an even pixel count so the chevrons, half a cell to each side
			// of their peak, stay symmetric.
			if ((charCellWidth & 1) != 0) {
				charCellWidth++;
			}
			charHeight = nameFont.getHeight();
			arrowSize = charCellWidth;
			arrowSize &= ~1;
			// The width left after five cells and one cell of margin on each side is split over
			// the four gaps, capped at one cell. With screenWidth 176 and 12-pixel cells: 176 - 60
			// - 24 = 92, divided by 4 is 23, capped to 12, giving nameStartX (176 - 60 - 48) / 2 =
			// 34.
			letterGap = screenWidth - (charCellWidth * nameChars.length) - (2 * charCellWidth);
			if (letterGap > 0) {
				letterGap /= nameChars.length - 1;
				if (letterGap > charCellWidth) {
					letterGap = charCellWidth;
				}
			} else {
				letterGap = 0;
			}
			nameStartX = (screenWidth - (charCellWidth * nameChars.length) - (letterGap * (nameChars.length - 1))) / 2;
			infoX = (screenWidth - (largeFont.stringWidth(infoText))) / 2;
			scoreX = (screenWidth - (largeFont.stringWidth(scoreText))) / 2;
			nameY = (screenHeight * 2) / 3;
			lineY1 = (nameY - (charHeight * 2)) / 2;
			lineY2 = (((nameY - lineY1) - charHeight) / 2) + lineY1;
		}
		// Confirming takes two paints: the first shows the wait message and sets saveRequested,
		// and the second does the saving, so the message is on screen while the records are
		// written.
		if (nameConfirmed == 1) {
			nameConfirmed = 0;
			saveRequested = 1;
			clearBackground(g);
			String msg = lang.getText("w");
			Resources.setFont(g, largeFont);
			Resources.setDrawColor(g, 0xffffff);
			Resources.drawText(g, msg, 0, 0, 131);
			return;
		} else if (saveRequested == 1) {
			saveRequested = 0;
			// The slot is read before insert so it names the row the score goes into; findSlot
			// counts from 1, the table rows from 0.
			highlightRow = currentScores.findSlot(selectedScore) - 1;
			highlightTable = tableIndex;
			playerName = new String(nameChars);
			saveSettings();
			currentScores.insert(playerName.trim(), selectedScore);
			currentScores.save(true);
			setState(GAME_MODE_SCORE_CODE);
			return;
		}
		// After the first full paint, only the name row and its arrows are cleared and redrawn.
		if (dirty) {
			dirty = false;
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			g.setClip(nameStartX - charCellWidth, nameY - charHeight, (charCellWidth * (nameChars.length + 2)) + ((nameChars.length - 1) * letterGap), 3 * nameFont.getHeight());
		}
		clearBackground(g);
		Resources.setDrawColor(g, 0xffffff);
		for (int i = 0; i < nameChars.length; i++) {
			int dx = 1 + (charCellWidth - Resources.charWidth(nameFont, nameChars[i])) / 2;
			Resources.setDrawColor(g, 0xffffff);
			Resources.drawChar(g, nameChars[i], nameStartX + (i * charCellWidth) + (i * letterGap) + dx, nameY, 128);
		}
		if (++paletteIndex >= palette.length) {
			paletteIndex = 0;
		}
		Resources.setFont(g, largeFont);
		Resources.setDrawColor(g, 0xffffff);
		Resources.drawText(g, infoText, infoX, lineY1, 128);
		Resources.drawText(g, scoreText, scoreX, lineY2, 128);
		Resources.setFont(g, nameFont);
		Resources.setDrawColor(g, palette[paletteIndex]);
		// arrowOffset pushes the chevrons outward from 2 to arrowSize / 4 + 2 pixels, then snaps
		// back.
		if (arrowOffset++ >= (arrowSize / 4) + 2) {
			arrowOffset = 2;
		}
		int dx = 1 + (charCellWidth - Resources.charWidth(nameFont, nameChars[cursorIndex])) / 2;
		int arrowX = nameStartX + (cursorIndex * charCellWidth) + (cursorIndex * letterGap);
		// Draws one chevron above and one below the selected letter, each three pixels thick by
		// shifting x from -1 to 1.
		for (int dxx = -1; dxx < 2; dxx++) {
			g.drawLine(-1 + arrowX + dxx,
					-2 + nameY - arrowOffset,
					-1 + arrowX + arrowSize / 2 + dxx,
					-2 + nameY - arrowOffset - arrowSize / 2);
			g.drawLine(-1 + arrowX + arrowSize / 2 + dxx,
					-2 + nameY - arrowOffset - arrowSize / 2,
					-1 + arrowX + arrowSize + dxx,
					-2 + nameY - arrowOffset);
			g.drawLine(-1 + arrowX + dxx,
					-2 + nameY + arrowOffset + charHeight,
					-1 + arrowX + arrowSize / 2 + dxx,
					-2 + nameY + arrowOffset + charHeight + arrowSize / 2);
			g.drawLine(-1 + arrowX + arrowSize / 2 + dxx,
					-2 + nameY + arrowOffset + charHeight + arrowSize / 2,
					-1 + arrowX + arrowSize + dxx,
					-2 + nameY + arrowOffset + charHeight);
		}
		// The selected letter is drawn again, in the cycling colour, over its white copy.
		Resources.setDrawColor(g, palette[paletteIndex]);
		Resources.drawChar(g, nameChars[cursorIndex], arrowX + dx, nameY, 128);
	}

	/**
	 * Draws the current score table scrolling between a title header and the bottom row, with
	 * palette-cycled characters and the just-entered row tinted.
	 */
	private static void drawScoreTable(Graphics g) {
		Resources.setFont(g, gameFont);
		// Rebuilt only when scoreLines is null: each line is the name padded or cut to five
		// characters, a run of dots, then the score, all lines of equal length.
		if (scoreLines == null) {
			int dotCount = 0;
			// widthSpread is 0 for a fixed-width font, where each character gets a 'W'-wide
			// column; otherwise each character is centred in a column one pixel narrower.
			widthSpread = Resources.charWidth(gameFont, 'W') - Resources.charWidth(gameFont, '.');
			StringBuffer nameBuf = new StringBuffer(16);
			StringBuffer scoreBuf = new StringBuffer(16);
			scoreLines = new StringBuffer[currentScores.size()];
			for (int i = 0; i < scoreLines.length; i++) {
				scoreLines[i] = new StringBuffer(20);
			}
			for (int i = 1; i <= currentScores.size(); i++) {
				nameBuf.setLength(0);
				nameBuf.append(currentScores.getValue(i));
				for (int j = nameBuf.length(); j < 5; j++) {
					nameBuf.append('.');
				}
				nameBuf.setLength(5);
				scoreBuf.setLength(0);
				scoreBuf.append(currentScores.getPriority(i));
				if (i == 1) {
					scoreDigits = scoreBuf.length();
					if (widthSpread == 0) {
						dotCount = screenWidth / Resources.charWidth(gameFont, 'W') - scoreDigits - 5;
					} else {
						dotCount = screenWidth / (Resources.charWidth(gameFont, 'W') - 1) - scoreDigits - 5;
					}
					if (--dotCount < 0) {
						dotCount = 0;
					}
				} else {
					for (int j = scoreBuf.length(); j < scoreDigits; j++) {
						scoreBuf.insert(0, '.');
					}
				}
				scoreLines[i - 1].append((Object) nameBuf);
				for (int j = 0; j < dotCount; j++) {
					scoreLines[i - 1].append('.');
				}
				scoreLines[i - 1].append((Object) scoreBuf);
			}
			tableTitle = lang.getText("mmo" + tableIndex);
			titleX = (screenWidth - gameFont.stringWidth(tableTitle)) / 2;
			titleEndX = titleX + gameFont.stringWidth(tableTitle);
			rowHeight = gameFont.getHeight();
			if (widthSpread == 0) {
				columnWidth = Resources.charWidth(gameFont, 'W');
			} else {
				columnWidth = Resources.charWidth(gameFont, 'W') - 1;
			}
			tableHeight = scoreLines.length * rowHeight;
			tableWidth = columnWidth * scoreLines[0].length();
			tableX = (screenWidth - tableWidth) / 2;
			lineLength = scoreLines[0].length();
			// The header takes three font rows and one more row is kept free below the view; rows
			// are then spaced 1.5 lines apart and spread further if the table still fits. With a
			// 14-pixel font and screenHeight 208: header 42, view 152, rows 21, ten rows 210, so
			// the table scrolls.
			headerHeight = (rowHeight * 3);
			viewHeight = screenHeight - headerHeight - rowHeight;
			rowHeight += rowHeight / 2;
			tableHeight = scoreLines.length * rowHeight;
			if (tableHeight < viewHeight) {
				rowHeight += (viewHeight - tableHeight - 1) / scoreLines.length;
				tableHeight = scoreLines.length * rowHeight;
			}
			// Starting scrollY at viewHeight makes the table enter from the bottom of the view.
			scrollY = viewHeight;
			titleY = (headerHeight - rowHeight) / 2;
			if (titleY <= 0) {
				titleY = 1;
			}
		}
		if (dirty) {
			dirty = false;
			g.setClip(0, 0, screenWidth, screenHeight);
			clearBackground(g);
			g.setClip(0, headerHeight - 1, screenWidth, viewHeight + 1);
		} else {
			g.setClip(0, headerHeight - 1, screenWidth, viewHeight + 1);
			clearBackground(g);
		}
		if (++paletteIndex >= palette.length) {
			paletteIndex = 0;
		}
		// Direction 0 moves the table up one pixel per frame until its last row passes the view
		// bottom, and direction 1 moves it back down to 0. A table shorter than the view rises to
		// 0 once and stays there, since the downward branch needs a taller table.
		if (scrollDir == 0) {
			if (viewHeight - tableHeight > 0) {
				if (--scrollY <= 0) {
					scrollDir ^= 1;
				}
			} else if (--scrollY < viewHeight - tableHeight) {
				scrollDir ^= 1;
			}
		} else {
			if (viewHeight - tableHeight < 0) {
				if (++scrollY >= 0) {
					scrollDir ^= 1;
				}
			}
		}
		int dx = 0;
		int dy = 0;
		for (int i = 0; i < scoreLines.length; i++) {
			int y = scrollY + headerHeight + i * rowHeight;
			// Rows lying wholly above the header or below the view are skipped.
			if (headerHeight > y + rowHeight || (headerHeight + viewHeight) < y) {
				continue;
			}
			// Fixed-width rows get a dark shadow, one pixel up and to the left.
			if (widthSpread == 0) {
				Resources.setDrawColor(g, 0x202020);
				Resources.drawText(g, scoreLines[i].toString(), tableX - 1, y - 1, 0);
			}
			// Even rows walk the palette forward from paletteIndex, and odd rows start half the
			// palette away and walk backward, so neighbouring rows pulse in opposite phase. The
			// entered row has its red channel forced high, e.g. 0x808080 becomes 0xF08080.
			if ((i & 1) == 0) {
				int colIndex = paletteIndex;
				for (int j = 0; j < lineLength; j++) {
					char c = scoreLines[i].charAt(j);
					if (widthSpread != 0) {
						dx = (columnWidth - Resources.charWidth(gameFont, c)) / 2;
					}
					if (i == highlightRow && highlightTable == tableIndex) {
						Resources.setDrawColor(g, palette[colIndex] | 0x00F00000);
					} else {
						Resources.setDrawColor(g, palette[colIndex]);
					}
					Resources.drawChar(g, c, tableX + (j * columnWidth) + dx, y, 0);
					colIndex++;
					if (colIndex >= palette.length) {
						colIndex = 0;
					}
				}
			} else {
				int colIndex = (paletteIndex + (palette.length / 2)) % palette.length;
				for (int j = 0; j < lineLength; j++) {
					char c = scoreLines[i].charAt(j);
					if (widthSpread != 0) {
						dx = (columnWidth - Resources.charWidth(gameFont, c)) / 2;
					}
					if (i == highlightRow && highlightTable == tableIndex) {
						Resources.setDrawColor(g, palette[colIndex] | 0x00F00000);
					} else {
						Resources.setDrawColor(g, palette[colIndex]);
					}
					Resources.drawChar(g, c, tableX + (j * columnWidth) + dx, scrollY + headerHeight + i * rowHeight, 0);
					if (--colIndex < 0) {
						colIndex = palette.length - 1;
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int titleRow;
		if (screenHeight < 100) {
			titleRow = 0;
		} else {
			titleRow = 1;
		}
		// The title band is cleared on its own because the earlier clip covered only the table;
		// '<' and '>' appear only when a table exists on that side, and slide outward with
		// arrowOffset.
		if (arrowOffset++ >= Resources.charWidth(gameFont, '>')) {
			arrowOffset = 0;
		}
		g.setClip(0, titleRow * rowHeight, screenWidth, rowHeight);
		clearBackground(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		Resources.setDrawColor(g, palette[paletteIndex]);
		Resources.drawText(g, tableTitle, titleX, titleY, 128);
		if (tableIndex > 0) {
			Resources.drawChar(g, '<', titleX - Resources.charWidth(gameFont, '<') - 3 - arrowOffset, titleY, 128);
		}
		if (tableIndex < 1) {
			Resources.drawChar(g, '>', titleEndX + 3 + arrowOffset, titleY, 128);
		}
	}

	/**
	 * Runs on the UI thread: held-key state changes at once, while the code waits in lastKeyCode
	 * for the worker; key 0 is not queued.
	 */
	public final void keyPressed(int key) {
		if (keyInput != null) {
			GameKeys.addKeyMask(key);
		}
		if (key != 0) {
			synchronized (GameCanvas.class) {
				lastKeyCode = key;
			}
		}
	}
	public final void keyReleased(int keyCode) {
		if (keyInput != null) {
			GameKeys.removeKeyMask(keyCode);
		}
	}

	/**
	 * Takes the pending key under the lock and raises updating, so paint skips frames while the
	 * handler runs. A key stays queued while loading is unfinished or a paint is in progress, and
	 * is handled afterwards.
	 */
	private void processKey() {
		int keyCode;
		synchronized (GameCanvas.class) {
			if (lastKeyCode == 0 || initialized == 0 || painting == 1 || updating) {
				return;
			}
			keyCode = lastKeyCode;
			lastKeyCode = 0;
			updating = true;
		}
		switch (state) {
		case GAME_MODE_SPLASH:
			onSplashKey(keyCode);
			break;
		case GAME_MODE_INTRO:
			onIntroKey(keyCode);
			break;
		case GAME_MODE_MAIN_MENU:
			onMenuKey(keyCode);
			break;
		case GAME_MODE_GAME:
			onGameKey(keyCode);
			break;
		case GAME_MODE_SCORE_NAME:
			onNameKey(keyCode);
			break;
		case GAME_MODE_SCORE:
			onScoreTableKey(keyCode);
			break;
		case GAME_MODE_LANGUAGE:
			onLanguageKey(keyCode);
			break;
		case GAME_MODE_HELP:
			DatingGame.handleHelpKey(keyCode);
			break;
		case GAME_MODE_EXIT:
			exitRequested = 1;
			break;
		case GAME_MODE_SCORE_CODE:
			onPanelKey(keyCode);
			break;
		}
		updating = false;
	}

	/**
	 * Picks the next screen: the intro if its image loaded, otherwise the language list when there
	 * is more than one language and no valid saved choice, otherwise the menu. The splash images
	 * are released afterwards.
	 */
	private void onSplashFinished() {
		if (introImage != null) {
			introStart = 0;
			setState(GAME_MODE_INTRO);
		} else if (lang.getDomainCount() > 1 && (hasSave != 1 ||
				selectedLang >= lang.getDomainCount())) {
			selectedLang = 0;
			setState(GAME_MODE_LANGUAGE);
		} else {
			setState(GAME_MODE_MAIN_MENU);
		}
		titleImage = null;
		progressImage = null;
		if (splashTrack >= 0) {
			musicPlayer.closeTrack(splashTrack);
		}
		System.gc();
	}

	/**
	 * Once loading is done, any key cuts short the splash's one-second hold.
	 */
	private void onSplashKey(int keyCode) {
		if (initialized == 1) {
			onSplashFinished();
		}
	}
	public final void skipIntro() {
		if (lang.getDomainCount() > 1 && (hasSave != 1 ||
				selectedLang >= lang.getDomainCount())) {
			selectedLang = 0;
			setState(GAME_MODE_LANGUAGE);
		} else {
			setState(GAME_MODE_MAIN_MENU);
		}
		introImage = null;
		System.gc();
	}
	private void onIntroKey(int keyCode) {
		skipIntro();
	}
	/**
	 * Up and Down stop at the ends of the list rather than wrapping.
	 */
	private void onLanguageKey(int keyCode) {
		if (GameKeys.isUp(keyCode)) {
			if (selectedLang > 0) {
				selectedLang--;
			}
		} else if (GameKeys.isDown(keyCode)) {
			if (++selectedLang >= lang.getDomainCount()) {
				selectedLang = (lang.getDomainCount() - 1);
			}
		} else if (GameKeys.isFire(keyCode) || GameKeys.isSoftLeft(keyCode)) {
			// Confirming the language already in use only saves when no settings exist yet, so a
			// first choice is still recorded.
			if ((lang.prefix != null) &&
					lang.prefix.compareTo((String) lang.domains.elementAt(selectedLang)) == 0) {
				if (hasSave == 0) {
					saveSettings();
				}
			} else {
				lang.setPrefix((String) lang.domains.elementAt(selectedLang));
				// updating is lowered around this synchronous repaint so paint draws the wait
				// screen, then raised again for the rest of the handler.
				showLoading = 1;
				updating = false;
				repaint();
				serviceRepaints();
				updating = true;
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				saveSettings();
			}
			// The menu text is rebuilt in the chosen language before the menu returns.
			updateMenuText();
			setState(GAME_MODE_MAIN_MENU);
		}
	}

	/**
	 * Handles menu keys in two modes: the main item list and the start submenu, where the value of
	 * playerGender is picked.
	 */
	private void onMenuKey(int keyCode) {
		if (GameKeys.isDown(keyCode) || GameKeys.isRight(keyCode)) {
			if (menuMode == MAIN_MODE) {
				if (++menuItem >= 7) {
					menuItem = MENU_MODE_RESUME;
				}
				// One extra step skips a hidden item: RESUME without a game, or LANGUAGE with a
				// single language. They are not adjacent, so one step is enough; e.g. from EXIT,
				// Down wraps to RESUME and, with no game, moves on to START.
				if ((menuItem == MENU_MODE_RESUME && canResume == 0)
						|| (menuItem == MENU_MODE_LANGUAGE && lang.getDomainCount() <= 1)) {
					if (++menuItem >= 7) {
						menuItem = MENU_MODE_RESUME;
					}
				}
			} else if (menuMode == MENU_MODE_START) {
				// The submenu cycles playerGender through 0, 1 and 2, wrapping both ways.
				if (++playerGender > 2) {
					playerGender = 0;
				}
			}
			updateMenuText();
		} else if (GameKeys.isUp(keyCode) || GameKeys.isLeft(keyCode)) {
			if (menuMode == MAIN_MODE) {
				if (--menuItem < 0) {
					menuItem = MENU_MODE_EXIT;
				}
				if ((menuItem == MENU_MODE_RESUME && canResume == 0)
						|| (menuItem == MENU_MODE_LANGUAGE && lang.getDomainCount() <= 1)) {
					if (--menuItem < 0) {
						menuItem = MENU_MODE_EXIT;
					}
				}
			} else if (menuMode == MENU_MODE_START) {
				if (--playerGender < 0) {
					playerGender = 2;
				}
			}
			updateMenuText();
		} else if (GameKeys.isFire(keyCode) || GameKeys.isSoftLeft(keyCode)) {
			if (menuMode == MAIN_MODE) {
				switch (menuItem) {
				case MENU_MODE_RESUME:
					// Resuming selects the table of the paused game again before the switch.
					currentScores = scoreTables[savedGender];
					setState(GAME_MODE_GAME);
					DatingGame.resumeGame();
					paused = 0;
					break;
				case MENU_MODE_START:
					menuMode = MENU_MODE_START;
					playerGender = 0;
					updateMenuText();
					break;
				case MENU_MODE_HOWTO:
					setState(GAME_MODE_HELP);
					break;
				case MENU_MODE_SOUND:
					if (soundOff == 1) {
						soundOff = 0;
						musicPlayer.setSoundOff(false);
					} else {
						soundOff = 1;
						musicPlayer.setSoundOff(true);
					}
					saveSettings();
					updateMenuText();
					break;
				case MENU_MODE_HIGH_SCORE:
					setState(GAME_MODE_SCORE);
					break;
				case MENU_MODE_LANGUAGE:
					setState(GAME_MODE_LANGUAGE);
					break;
				case MENU_MODE_EXIT:
					musicPlayer.setMode(0);
					setState(GAME_MODE_EXIT);
					break;
				default:
					break;
				}
			} else if (menuMode == MENU_MODE_START) {
				// Leaving the submenu puts the main menu back on RESUME, which updateMenuText
				// turns into START if no game can resume; choices 0 and 1 start a game, and 2 only
				// returns.
				menuItem = MENU_MODE_RESUME;
				menuMode = MAIN_MODE;
				if (playerGender < 2) {
					startNewGame();
				} else {
					updateMenuText();
				}
			}
		}
	}
	/**
	 * Arrows scroll or page the text panel; any other key closes it and shows the score table.
	 */
	private void onPanelKey(int keyCode) {
		if (GameKeys.isUp(keyCode)) {
			TextPanel.scroll(-1);
		} else if (GameKeys.isDown(keyCode)) {
			TextPanel.scroll(1);
		} else if (GameKeys.isLeft(keyCode)) {
			TextPanel.pageUp();
		} else if (GameKeys.isRight(keyCode)) {
			TextPanel.pageDown();
		} else {
			TextPanel.reset();
			setState(GAME_MODE_SCORE);
		}
	}

	/**
	 * Builds the score code text once per entry, when setState has raised needsRedraw, then
	 * repaints it whenever its scroll position changes.
	 */
	private static void drawCodePanel(Graphics g) {
		if (needsRedraw == 1) {
			needsRedraw = 0;
			lastPanelState = -1;
			TextPanel.reset();
			textPanel.append(lang.getText("su"));
			int i, j;
			byte[] buffer;
			// Score and a random salt, followed by a checksum, shown as a scrambled hex code
			buffer = new byte[hexOrder.length];
			// Only the score's low three bytes are kept, so scores above 16777215 lose their high
			// bits; two random bytes follow.
			buffer[0] = (byte) (selectedScore & 0xFF);
			buffer[1] = (byte) ((selectedScore >> 8) & 0xFF);
			buffer[2] = (byte) ((selectedScore >> 16) & 0xFF);
			i = random.nextInt() & 0xFFFF;
			buffer[3] = (byte) (i & 0xFF);
			buffer[4] = (byte) ((i >> 8) & 0xFF);
			// The low 16 bits of a CRC-32 over those five bytes fill the last two.
			long checksum = Resources.crc32(buffer, 0, 5);
			buffer[5] = (byte) (checksum & 0xFF);
			buffer[6] = (byte) ((checksum >> 8) & 0xFF);
			StringBuffer sb = new StringBuffer();
			for (j = 0; j < hexOrder.length; j++) {
				// Signed bytes 0..15 need a leading zero to give two hex digits each; negative
				// bytes are 128..255 unsigned and already have two.
				if (buffer[hexOrder[j]] >= 0 && buffer[hexOrder[j]] < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(buffer[hexOrder[j]] & 0xFF));
			}
			String s = sb.toString();
			// Digits are then swapped for letters: '0' to '9' become 'g' to 'p', so after
			// upper-casing the byte 0x3A reads "JA"; the hex letters a to f are only upper-cased.
			for (j = 0; j < hexOrder.length * 2; j++) {
				s = s.replace((char) ('0' + j), (char) ('g' + j));
			}
			textPanel.append("%b" + s.toUpperCase());
			Resources.fitToScreen(textPanel, screenWidth, screenHeight);
		}
		// Repaints only on a full redraw or after the panel's scroll state changes.
		if (dirty || lastPanelState != TextPanel.getScrollKey()) {
			lastPanelState = TextPanel.getScrollKey();
			dirty = false;
			Resources.setDrawColor(g, 0xCD9E66);
			g.fillRect(0, 0, screenWidth, screenHeight);
			Resources.setDrawColor(g, 0xFFFFFF);
			TextPanel.paint(g, true, true);
		}
	}
	/**
	 * Soft right stops the music and opens the menu with Resume still available; fire may be
	 * swapped for the key returned by GameKeys.getFireKey before DatingGame.handleKey sees it.
	 */
	private void onGameKey(int keyCode) {
		if (GameKeys.isSoftRight(keyCode)) {
			DatingGame.stopMusic();
			setState(GAME_MODE_MAIN_MENU);
			return;
		}
		if (GameKeys.isFire(keyCode) && GameKeys.hasFireKey()) {
			keyCode = GameKeys.getFireKey();
		}
		DatingGame.handleKey(keyCode);
	}

	/**
	 * Left and Right move the cursor within the five letters without wrapping, and Up and Down
	 * wrap through the alphabet; soft right leaves without saving.
	 */
	private void onNameKey(int keyCode) {
		if (GameKeys.isSoftRight(keyCode)) {
			setState(GAME_MODE_MAIN_MENU);
		} else if (GameKeys.isLeft(keyCode)) {
			if (cursorIndex > 0) {
				cursorIndex--;
			}
			alphabetIndex = indexOfChar(nameChars[cursorIndex]);
		} else if (GameKeys.isRight(keyCode)) {
			if (++cursorIndex >= 5) {
				cursorIndex = 4;
			}
			alphabetIndex = indexOfChar(nameChars[cursorIndex]);
		} else if (GameKeys.isDown(keyCode)) {
			if (alphabetIndex > 0) {
				alphabetIndex--;
			} else {
				alphabetIndex = alphabet.length() - 1;
			}
			nameChars[cursorIndex] = alphabet.charAt(alphabetIndex);
		} else if (GameKeys.isUp(keyCode)) {
			if (++alphabetIndex >= alphabet.length()) {
				alphabetIndex = 0;
			}
			nameChars[cursorIndex] = alphabet.charAt(alphabetIndex);
		} else if (GameKeys.isFire(keyCode) || GameKeys.isSoftLeft(keyCode)) {
			nameConfirmed = 1;
		}
	}

	/**
	 * Left and Right switch between tables 0 and 1 and force a rebuild, while fire or either soft
	 * key returns to the menu.
	 */
	private void onScoreTableKey(int keyCode) {
		if (GameKeys.isFire(keyCode) || GameKeys.isSoftRight(keyCode) ||
				GameKeys.isSoftLeft(keyCode)) {
			setState(GAME_MODE_MAIN_MENU);
			scoreLines = null;
			System.gc();
		} else if (GameKeys.isLeft(keyCode)) {
			if (tableIndex > 0) {
				dirty = true;
				currentScores = scoreTables[--tableIndex];
				scoreLines = null;
			}
		} else if (GameKeys.isRight(keyCode) && tableIndex + 1 < 2) {
			dirty = true;
			currentScores = scoreTables[++tableIndex];
			scoreLines = null;
		}
	}


}
