/*
 * Runs a five-day dating simulation on a MIDP canvas, with all state in static fields.
 * loadResources copies shared helpers from GameCanvas and reads the room schedules. startGame
 * needs the sprites made there; it resets every field and enters the penthouse. The host then
 * calls paintFrame each frame and handleKey for each key press. paintFrame advances timers, moves
 * the player over a tile map and paints rooms, boxes and overlays, while handleKey routes input by
 * whichever mode flag is set. Schedules place characters and appointments, dialog files drive
 * conversations, and four stats clamped to 0..25 gate answers and feed the score.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DatingGame {

	/**
	 * Host canvas, set by the constructor; used for load progress, for returning to the main menu
	 * and for reporting the final score.
	 */
	private static GameCanvas canvas;
	private static GameKeys inputHandler;
	/**
	 * Score table taken from GameCanvas.currentScores; fillHighScores and loadResources read it
	 * again before use.
	 */
	private static PriorityStore highScores;
	private static TextBundle lang;
	/**
	 * Music player, typed as OptionsMenu but used here only through loadTrack, playTrack,
	 * stopTrack and setVolume.
	 */
	private static OptionsMenu musicPlayer;
	private static Resources resourceLoader;
	/**
	 * Text layout object whose content is built with append and setBounds; scrolling and painting
	 * go through static TextPanel calls.
	 */
	private static TextPanel textRenderer;

	private static Random random = new Random();

	/**
	 * Screen size from the constructor or setScreenSize; some painting uses GameCanvas.screenWidth
	 * and screenHeight instead.
	 */
	private static int screenWidth, screenHeight;
	public static int frameDelay = 75;
	private static int roomIndex;
	/**
	 * Room background; its width sets the room's horizontal centring and the chat box size. splash
	 * is drawn by paintSplash when set.
	 */
	private static Image background, splash;
	/**
	 * Track handle returned by loadTrack in loadResources, replayed after each room entry.
	 */
	private static int musicTrack = 0;
	private static boolean busy;
	private static boolean gamePaused;
	/**
	 * Set when the week is over; paintFrame then only scrolls the ending text, and a fire press
	 * submits the score.
	 */
	private static boolean ended;
	/**
	 * Counts endDay calls, i.e. nights won; any value above 0 selects the ending text with the
	 * stats filled in.
	 */
	private static byte endingCount;
	private static String endingText;
	/**
	 * Set by enterScreen; the next paintFrame outside the elevator and the win screen starts the
	 * music and clears it.
	 */
	private static boolean musicPending;
	/**
	 * One-shot guard: when set, the next enterScreen returns at once and clears it. paintFrame
	 * sets it right after reloading a room that follows an activity.
	 */
	private static boolean skipNextEnter;
	/**
	 * Public flag set by the host; paintFrame paints one "please wait" frame and clears it.
	 */
	public static boolean showWaitMessage;
	/**
	 * False until startGame finishes; paintFrame starts a game while it is false and no wait
	 * message is pending.
	 */
	public static boolean gameReady;
	/**
	 * Marks that the loading frame of a dialog reload has been painted, so the reload itself runs
	 * on the next frame.
	 */
	public static boolean drawn;
	/**
	 * Time of the last accepted action. handleKey ignores keys until 1000 ms after it, and setting
	 * it ahead in time lengthens that lockout.
	 */
	private static long lastActionTime;
	private static boolean frozen;
	/**
	 * Screen position of the room's top-left corner; enterScreen centres roomX on the background
	 * width and sets roomY to 0.
	 */
	private static int roomX, roomY;

	/**
	 * Slot 0 is the player; slots 1 to 4 hold the scheduled characters placed by enterScreen,
	 * paired with spriteImages by index.
	 */
	private static Sprite[] sprites = new Sprite[5];
	private static Image[] spriteImages = new Image[5];
	/**
	 * Speech bubble shown over the player's head while standing on an active tile.
	 */
	private static Sprite bubbleSprite = new Sprite();
	private static Image bubbleImage;
	/**
	 * Four-frame clock animation painted by paintLoading.
	 */
	private static Sprite clockSprite = new Sprite();
	private static Image clockImage;
	/**
	 * Pointer beside the elevator's floor buttons.
	 */
	private static Sprite handSprite = new Sprite();
	private static Image handImage;
	/**
	 * Furniture of the current room. loadRoom fills the slots in the order of the room's object
	 * list, so slot i belongs to currentRoomObjects[i].
	 */
	private static Sprite[] objectSprites = new Sprite[9];
	private static Image[] objectImages = new Image[9];
	/**
	 * Character number (1 to 10) of the sprite in slot i + 1, or 0; findAppointmentSlot searches
	 * it to find a character's sprite.
	 */
	private static int[] occupantIds = new int[5];

	/**
	 * 0 stands still, 1 up, 2 down, 3 left, 4 right; paintFrame keeps moving in this direction
	 * until the player stops or is blocked.
	 */
	private static short moveDirection = 0;
	/**
	 * Frame sequences into the player's 16-frame strip: 0 to 4 face right, 5 to 9 left, 10 to 12
	 * down and 13 to 15 up. The first frame of each group is the standing pose.
	 */
	private static final byte[] walkRight = { 1, 2, 3, 4 };
	private static final byte[] walkLeft = { 8, 7, 6, 5 };
	private static final byte[] walkUp = { 14, 15 };
	private static final byte[] walkDown = { 11, 12 };
	private static final byte[] idleRight = { 0 };
	private static final byte[] idleLeft = { 9 };
	private static final byte[] idleUp = { 13 };
	private static final byte[] idleDown = { 10 };
	/**
	 * Sequences also used on furniture and characters: exercise for the fitness object in use,
	 * reset to return an object to frame 0, and nod and gesture for idle characters.
	 */
	private static final byte[] exerciseFrames = { 1, 2, 3, 2 };
	private static final byte[] resetFrames = { 0 };
	private static final byte[] nodFrames = { 0, 1 };
	private static final byte[] gestureFrames = { 1, 2 };
	/**
	 * Player position in pixels, x relative to the room's left edge and y from the screen top, and
	 * the size of one player frame.
	 */
	private static int playerY = 72, playerX = 72, playerWidth = 27,
			playerHeight = 70;

	/**
	 * nearCharacter is set by interactWith while the player stands on a character's talk tile;
	 * dialogOpen is set while a conversation box is shown.
	 */
	private static boolean nearCharacter, dialogOpen;
	/**
	 * 1 selects the girl sprite and the girl-specific remarks; any other value selects the boy.
	 */
	private static int gender;
	/**
	 * Display names, indexed by character number minus 1.
	 */
	private static final String[] characterNames = { "Steffi", "Carolyn",
			"Melanie", "Monique", "Ami", "Steve", "John", "Patrick",
			"Christian", "Pablo" };
	/**
	 * Positions in the current room's object list already used. interactWith refuses another use
	 * and endChoice adds to the list. -1 marks a free entry; resetOccupants clears the list, which
	 * also happens on the hourly room reload.
	 */
	private static int[] usedObjects = { -1, -1, -1, -1, -1 };

	/**
	 * Maps a character index (number minus 1) to the number used in dialog and text file names and
	 * as dialog id / 10000; e.g. index 1 uses /dialog9.dat and dialogs 9xxxx.
	 */
	private static final int[] characterIds = { 1, 9, 6, 2, 5, 10, 4, 3, 8, 7 };
	/**
	 * Opening dialog of each character, characterIds[i] * 10000 + 1; dialogIds falls back to it
	 * when an appointment lapses or is cancelled.
	 */
	private static final int[] defaultDialogIds = { 10001, 90001, 60001, 20001,
			50001, 100001, 40001, 30001, 80001, 70001 };

	/**
	 * Dialog each character starts with next; events replace entries, and resetDialogState
	 * restores the defaults.
	 */
	private static int[] dialogIds = { 10001, 90001, 60001, 20001, 50001,
			100001, 40001, 30001, 80001, 70001 };
	/**
	 * Per character index: -1 free to talk, -2 already spent a night with the player, -3 set by
	 * formatMessage for a dialog without an appointment entry, or a day number on which the
	 * character declines. showCharacterReply turns day numbers from earlier days back into -1.
	 */
	private static int[] cooldownDay = new int[dialogIds.length];
	/**
	 * Place names indexed by screen id, used in appointment texts and the date list.
	 */
	private static final String[] locationNames = { "im Penthouse",
			"am Pool", "im Cafe", "in der Boutique", "im Fitness-Studio", "im Club",
			"im Fahrstuhl" };
	// dialog id (character * 10000 + dialog), room, schedule offset
	private static int[][] appointments = { { 60001, 3, -1 },
			{ 80001, 5, -1 }, { 10026, 1, -1 }, { 10039, 0, -1 },
			{ 20040, 0, -1 }, { 30016, 2, -1 }, { 30035, 0, -1 },
			{ 40013, 5, -1 }, { 40016, 3, -1 }, { 40046, 0, -1 },
			{ 50031, 0, -1 }, { 60008, 3, -1 }, { 60016, 1, -1 },
			{ 60025, 0, -1 }, { 70021, 0, -1 }, { 80030, 4, -1 },
			{ 80042, 0, -1 }, { 90024, 4, -1 }, { 90033, 0, -1 },
			{ 100034, 0, -1 }, { 100019, 5, -1 } };

	/**
	 * Character number (tile value minus 40) next to the player, 0 when none.
	 */
	private static int nearbyCharacter;
	/**
	 * Trigger and walking map of the current room, 15 tiles per row, 12 px each, starting at
	 * mapBaseY. 0 is plain floor and -128 blocks; other negative values are examine spots and 32
	 * is the elevator. Small positive values are running object numbers, 41 to 50 are talk spots
	 * (40 + character number), and values with 64 added make the player paint over the room.
	 */
	private static byte[] roomMap;
	/**
	 * Screen y of the map's first tile row; also the base for object depths.
	 */
	private static int mapBaseY = 72;
	/**
	 * Tile under the player's feet, from computeTileCursor; tileIndex = tileRow * 15 + tileColumn.
	 */
	private static int tileRow;
	private static int tileColumn;
	/**
	 * Absolute value of the tile in moveDirection, filled by lookAtNeighbor; 128 or more blocks
	 * movement.
	 */
	private static int neighborTile;
	/**
	 * Tile value under the player this frame; interactWith masks values 1 to 128 down to their low
	 * six bits.
	 */
	private static int currentTile;
	private static int tileIndex;
	/**
	 * Set to 1 while a frame paints or a room loads (drawState) or while endChoice runs
	 * (updateState); handleKey ignores keys while either is 1.
	 */
	private static byte drawState;
	private static byte updateState;
	/**
	 * When set, the next enterScreen keeps the loaded background; enterScreen clears it again.
	 */
	private static boolean noReload;
	/**
	 * While set, paintFrame paints nothing and handleKey ignores keys; set around the room changes
	 * that end a day or a dialog.
	 */
	private static boolean transitioning;
	/**
	 * Set by advanceClock when an hour boundary is crossed; the waiting branch in paintFrame then
	 * reloads the room for the new hour's schedule.
	 */
	private static boolean hourPassed;
	/**
	 * True when the neighbour tile blocks or the player is using an object; paintFrame then stops
	 * movement.
	 */
	private static boolean blocked = false;
	/**
	 * Skips painting the player, e.g. while inside a bed or while a text box covers the room.
	 */
	private static boolean hidePlayer = false;
	/**
	 * Same value as roomX; offsets every map and sprite x position.
	 */
	private static int mapOffsetX;
	/**
	 * The date list is shown in the message box; key 0 toggles it.
	 */
	private static boolean calendarOpen;
	/**
	 * Slot of the object being used, 99 when none.
	 */
	private static int pendingChoice = 99;
	/**
	 * Shows the speech bubble over the player.
	 */
	private static boolean showBubble;
	/**
	 * Set by the first fire press on an active tile; the next press ends the use through
	 * endChoice.
	 */
	private static boolean interacting;
	/**
	 * Object slot animated on each 125 ms tick while in use. 0 means none, so slot 0 is never
	 * animated this way.
	 */
	private static int animatedObject = 0;
	/**
	 * Start times of the 125 ms animation tick, the 1000 ms idle tick and the 125 ms gesture tick;
	 * 0 restarts a timer on the next frame.
	 */
	private static long frameTime;
	private static long idleTime;
	private static long gestureTime;
	/**
	 * Start of the one-second loading pause in paintFrame's waiting branch.
	 */
	private static long fadeStartTime;
	/**
	 * Club object of kind 4 that animates all the time; 99 means none.
	 */
	private static int activeObject = 99;
	/**
	 * Sprite slot of a character with image number 11 to 20, animated all the time; 99 means none.
	 */
	private static int activeCharacter = 99;
	/**
	 * Sprite slots, filled in order by enterScreen, of characters that get a random frame each
	 * second, that gesture and that nod; -1 marks an empty entry.
	 */
	private static int[] randomFrameSprites = { -1, -1, -1, -1 };
	private static int[] gestureSprites = { -1, -1, -1, -1 };
	private static int[] nodSprites = { -1, -1, -1, -1 };
	/**
	 * Entry of these lists picked at random (0 to 3) for the next idle effect.
	 */
	private static int randomSlot;
	/**
	 * Shows the loading clock for at least a second; after that paintFrame applies timeCost or an
	 * hour change. activityLock is set alongside it.
	 */
	private static boolean waiting;
	/**
	 * Two-step gesture cycle: blinkOn starts gestures on a random slot, the next idle tick sets
	 * blinkHold and stops them, and the next gesture tick clears both.
	 */
	private static boolean blinkOn;
	private static boolean blinkHold;
	private static String treadmillImagePath;
	/**
	 * Pointer position in the elevator; each floor step moves it 13 px.
	 */
	private static int handX;
	private static int handY;
	/**
	 * Floor chosen in the elevator, 0 to 5. It equals the screen id entered and names the room
	 * whose schedule enterScreen reads.
	 */
	private static int selectedFloor;
	/**
	 * Elevator doors: each leaf is doorWidth px wide (0 open, 47 shut), and doorsShut is set one
	 * frame after the width reaches 47.
	 */
	private static boolean doorsClosing;
	private static boolean doorsOpening;
	private static boolean doorsShut;
	private static int doorWidth;
	/**
	 * Result of isShopClosed when the floor was chosen; the shut doors then reopen instead of
	 * leaving.
	 */
	private static boolean floorClosed;
	/**
	 * 0 to 5 are the rooms (penthouse, pool, cafe, boutique, fitness, club), 6 the elevator and 7
	 * the win screen.
	 */
	private static int screenId;
	/**
	 * While set, paintRoom ends the day on its next room paint.
	 */
	private static boolean nightWon;
	/**
	 * 0 for the girl and 1 for the boy; selects the furniture frames and animations that show the
	 * player.
	 */
	private static int playerGenderIndex;
	/**
	 * 5-byte records from collectSchedule for the characters present in the current room now:
	 * character code, column, row, object to hide and image number.
	 */
	private static byte[] sceneObjects;
	/**
	 * Result of findAppointmentSlot for the conversation partner; element 5 is its sprite slot.
	 * While set, the partner sprite is drawn in the box and its room position waits in partnerX
	 * and partnerY.
	 */
	private static byte[] partnerSlot;
	/**
	 * Win screen summary: summaryTime marks arrival, and the text appears 250 ms later, once.
	 */
	private static boolean summaryShown;
	private static long summaryTime;
	/**
	 * Set after the closed-shop message opens; dismissing it brings in the weekday banner.
	 */
	private static boolean outroPending;
	/**
	 * In-game clock; starts each day at 11:00:00 and advances one second per real second while
	 * nothing is open.
	 */
	private static int seconds;
	private static long secondStartTime;
	private static int hour = 11;
	private static int minutes;

	/**
	 * Leading-zero strings for the clock, and the formatted clockText shown in the weekday banner.
	 */
	private static String hourPad, minutePad, secondPad, clockText = "00:00";
	private static boolean clockDirty;
	/**
	 * 0 makes paintFrame restart the one-second timer; tickClock runs only while it is 1 and sets
	 * it back to 0.
	 */
	private static int clockTicks;
	/**
	 * Day index 0 to 4 into weekdayNames; the game ends after day 4.
	 */
	private static int day;
	/**
	 * Width of the widest weekday name, measured once on the first banner paint.
	 */
	private static int dayLabelWidth;
	private static final String[] weekdayNames = { "Montag", "Dienstag",
			"Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag" };

	/**
	 * Minutes an object use costs, 15 per quarter hour listed for the object; added after the
	 * loading pause.
	 */
	private static int timeCost;
	/**
	 * Set by the first reloadDialog call; paintFrame then paints one loading frame and calls
	 * reloadDialog again to do the work.
	 */
	private static boolean reloadingDialog;
	/**
	 * Grows with stat gains and doubles at each endDay.
	 */
	private static int score;
	/**
	 * Bundles of the current conversation: dialog trees and texts of the partner, and the shared
	 * events file.
	 */
	private static TextBundle dialogFile;
	private static TextBundle textFile;
	private static TextBundle eventFile;
	/**
	 * Strip of four tab decorations, each flagSize = width / 4 wide, picked by clipping.
	 */
	private static Image flagImage = GameCanvas.resources.loadImage("/flag");
	private static Image dialogBackground = GameCanvas.resources
			.loadImage("/dialogbackground");
	private static Font plainFont = Resources.createFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Font boldFont = Resources.createFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Set while the dialog accepts answer keys; cleared when the tree has no further answers.
	 */
	private static boolean inDialogChoice;
	/**
	 * Ids read from the current dialog entry (text cid and event eid) and from its event (action
	 * and target dialog); -1 when absent.
	 */
	private static int currentTextId = -1;
	private static int currentEventId = -1;
	private static int eventAction = -1;
	private static int eventDialogId = -1;
	/**
	 * Text of the closing answer (-2) that every tree with answers gets.
	 */
	private static String defaultReply = "War sch\u00f6n mit Dir zu plaudern, aber ich muss jetzt leider los.";

	/**
	 * Parallel arrays with one entry per answer plus the closing answer: text id, required stats,
	 * stat changes and next dialog id.
	 */
	private static int[] answerIds;
	private static int[][] answerRequirements;
	private static int[][] answerEffects;
	private static int[] answerNextIds;
	/**
	 * Dialog id currently shown; dialogFinished is set when it was left through the closing
	 * answer.
	 */
	private static int currentDialogId;
	private static boolean dialogFinished;
	/**
	 * Player stats, each kept between 0 and 25 by adjustStats.
	 */
	private static int looks, charisma, humor, courage;
	/**
	 * Whether the player's stats meet each answer's requirements.
	 */
	private static boolean[] answerUnlocked;
	/**
	 * Answer shown on the answer panel.
	 */
	private static int answerIndex;
	/**
	 * 0 shows the partner's line, 1 lets the player browse the answers.
	 */
	private static byte answerPanel;
	/**
	 * Top of the tab row in the chat box, computed from the figures' heights.
	 */
	private static int panelY;
	/**
	 * A one-off text box is open; message holds its text.
	 */
	private static boolean messagePending;
	private static String message;
	/**
	 * Forces the chat text to be laid out again; redrawDialog forces the dialog to be repainted.
	 */
	private static boolean textDirty;
	private static boolean redrawDialog;
	/**
	 * Event of the current dialog still to be applied when the dialog ends; eventFollowup makes
	 * endDialog reopen a conversation with the follow-up dialog.
	 */
	private static boolean eventPending;
	private static boolean eventFollowup;
	/**
	 * Counts frames after a closed shop puts the player out; at 6 the explanation box opens.
	 */
	private static byte outroCounter;
	/**
	 * Character number in the conversation or box; followupCharacter is read instead for
	 * follow-ups.
	 */
	private static int currentCharacter;
	private static int followupCharacter;
	/**
	 * Set by findAppointmentSlot when no fitting schedule entry exists.
	 */
	private static boolean noAppointment;
	/**
	 * Talking takes two frames: talkRequested paints the loading clock and sets talkPending, and
	 * the next frame calls showCharacterReply.
	 */
	private static boolean talkRequested;
	private static boolean talkPending;
	/**
	 * The first fire on the last win screen sets it; the next fire submits the score.
	 */
	private static boolean endConfirm;
	/**
	 * Scratch buffer for texts built in paintChatBox.
	 */
	private static StringBuffer textBuffer = new StringBuffer();
	/**
	 * Place word for appointment texts; paintChatBox also uses it as a scratch string.
	 */
	private static String locationSuffix;
	/**
	 * Text last laid out, compared by reference to skip a new layout.
	 */
	private static String lastText;
	/**
	 * Room position of the partner sprite while it is drawn in the chat box; restored when the box
	 * closes.
	 */
	private static int partnerX = 0;
	private static int partnerY = 0;
	/**
	 * Stat panel sliding up from the room's bottom edge: image, position, step size, current
	 * offset, state 0 to 3 and state timer.
	 */
	private static Image statusImage;
	private static int statusX;
	private static int statusY;
	private static int statusStep;
	private static int statusOffset;
	private static int statusState;
	private static long statusTime;
	/**
	 * Stats shown before the latest change; the panel blinks between these and the current ones.
	 */
	private static int prevLooks, prevCharisma, prevHumor, prevCourage;
	/**
	 * Snapshot taken when a conversation opens; endDialog copies it into the prev fields, so the
	 * panel blinks over the whole conversation's change.
	 */
	private static int savedLooks, savedCharisma, savedHumor, savedCourage;
	/**
	 * Blink timer and phase of the status panel.
	 */
	private static long statusFlipTime;
	private static byte statusFlip;
	/**
	 * statusVisible shows the panel until it slides out; statusPinned, toggled with key 3, holds
	 * it on screen.
	 */
	private static boolean statusVisible;
	private static boolean statusPinned;
	/**
	 * Weekday and clock banner: visible, restart request, timer, state 0 to 2, y position, number
	 * of slide steps, current step, and pinned by key 1.
	 */
	private static boolean weekdayVisible;
	private static boolean weekdayReset;
	private static long weekdayTime;
	private static int weekdayState;
	private static int weekdayY;
	private static int weekdayStepCount;
	private static int weekdayStep;
	private static boolean weekdayPinned;
	/**
	 * Number of fillHighScores calls so far; only the first two insert names.
	 */
	private static int highScoreBatch;

	/**
	 * Names for the filler score entries; each batch uses ten of them.
	 */
	private static final String[] highScoreNames = { "Ami", "Lisa", "Sonja",
			"Nicki", "Anna", "Marie", "Tanja", "Nadja", "Mona", "Iris",
			"Harry", "John", "Mario", "Olaf", "Karl", "Steve", "Chris",
			"Guido", "Siggi", "Andre" };
	/**
	 * Image path per object id; ids whose path is empty never occur in roomObjects. startGame
	 * replaces index 22 with the gender's treadmill image before any room loads.
	 */
	private static String[] objectImagePaths = { "/bed", "/bed-chars",
			"/fridgepenthouse", "/sofa", "/sofa-chars", "/tablepenthouse",
			"/chair", "/ball", "/fridgecafe", "/salescounter1",
			"/tablechairleft", "/tablechairright", "", "", "/plant",
			"/tablecafe", "", "/cabin", "/salescounter1", "/hallstand",
			"/rummagetable", "/bike", treadmillImagePath, "/dancers",
			"/salescounter3", "/barstool", "", "/dancingqueen", "",
			"/tablestool" };
	private static final byte[] objectXs = { 81, 37, 33, 68, 27, 49, 28, 17,
			33, 64, 28, 21, 0, 0, 40, 46, 0, 48, 64, 95, 54, 62, 57, 91, 86,
			29, 0, 31, 0, 40 };
	private static final int[] objectYs = { 68, 31, 65, 59, 53, 66, 65, 17,
			65, 59, 56, 40, 0, 0, 49, 48, 0, 86, 59, 73, 51, 83, 78, 81, 77,
			68, 0, 67, 0, 51 };
	// per room: object id, column, row, kind, flag, duration in quarter hours
	private static final byte[][][] roomObjects = {
			{ { 0, 9, 3, 0, 1, 0 }, { 1, 8, 1, 3, 0, 8 },
					{ 2, 13, 3, 2, 1, 1 }, { 3, 5, 7, 0, 1, 0 },
					{ 4, 3, 7, 3, 0, 4 }, { 5, 12, 8, 0, 1, 1 } },
			{ { 6, 6, 2, 3, 0, 2 }, { 7, 4, 7, 0, 1, 0 } },
			{ { 8, 1, 3, 2, 1, 1 }, { 9, 9, 3, 0, 1, 0 },
					{ 10, 9, 5, 3, 0, 2 }, { 11, 12, 5, 0, 1, 0 },
					{ 10, 2, 7, 3, 0, 2 }, { 11, 5, 7, 0, 1, 0 },
					{ 14, 0, 8, 0, 1, 0 }, { 15, 11, 7, 3, 0, 2 },
					{ 15, 4, 9, 3, 0, 2 } },
			{ { 17, 1, 3, 0, 1, 0 }, { 9, 9, 3, 0, 1, 0 },
					{ 19, 12, 9, 0, 1, 0 }, { 20, 2, 9, 0, 1, 0 } },
			{ { 21, 4, 9, 0, 1, 0 }, { 22, 12, 9, 1, 0, 1 } },
			{ { 23, 15, 3, 4, 1, 0 }, { 24, 6, 5, 3, 1, 0 },
					{ 25, 3, 6, 3, 0, 2 }, { 25, 5, 5, 3, 0, 2 },
					{ 27, 12, 3, 1, 0, 1 }, { 25, 10, 9, 3, 0, 1 },
					{ 29, 13, 10, 0, 1, 0 } }, new byte[0][], new byte[0][] };
	/**
	 * Number of objects listed in roomObjects before each room (the rooms hold 6, 2, 9, 4 and 2).
	 * roomOffsets[room] + slot gives a running object number, which the maps use for object tiles;
	 * e.g. the third cafe object is 8 + 2 = 10. Object kinds: 0 advances a frame, 1 animates while
	 * used, 2 advances a frame and back, 3 shows the player inside, 4 animates all the time.
	 */
	private static final byte[] roomOffsets = { 0, 6, 8, 17, 21, 23 };
	/**
	 * Per room, schedule bytes in 8-byte entries: day, start hour, end hour (first hour not
	 * covered), character code (40 + number), column, row, object to hide, image number. Rooms 0,
	 * 6 and 7 get an empty table, so no one is scheduled there.
	 */
	private static final byte[][] schedules = new byte[8][];
	private static final byte[] emptySchedule = new byte[0];
	/**
	 * Key code sequences that recordKey compares with the newest keys in keyHistory.
	 */
	private static final byte[][] cheatSequences = {
			{ 50, 52, 54, 56, 55, 51, 51, 52 },
			{ 50, 52, 54, 56, 55, 51, 51, 51 } };
	/**
	 * Last 11 key codes, oldest first.
	 */
	private static byte[] keyHistory = new byte[11];
	/**
	 * Set to 1 when any sequence has matched.
	 */
	private static byte cheatTriggered;
	private static byte[][] currentRoomObjects;
	// recolouring tables: pairs of source and target RGB triples
	private static final short[] paletteOriginal = { 153, 102, 0, 153, 102,
			0, 255, 187, 68, 255, 187, 68, 255, 0, 0, 255, 0, 0, 179, 0, 0,
			179, 0, 0, 136, 187, 238, 136, 187, 238, 120, 135, 169, 120, 135,
			169, 62, 78, 109, 62, 78, 109, 251, 182, 130, 251, 182, 130, 240,
			154, 108, 240, 154, 108 };
	private static final short[] paletteYellow = { 153, 102, 0, 255, 198, 16,
			255, 187, 68, 251, 243, 148, 255, 0, 0, 42, 43, 42, 179, 0, 0,
			74, 76, 76, 136, 187, 238, 42, 43, 42, 120, 135, 169, 74, 76, 76,
			62, 78, 109, 0, 1, 3, 251, 182, 130, 251, 182, 130, 240, 154, 108,
			240, 154, 108 };
	private static final short[] paletteBlue = { 255, 0, 0, 84, 132, 169, 255,
			187, 68, 149, 108, 63, 153, 102, 0, 85, 34, 0 };
	private static final short[] paletteGrey = { 153, 102, 0, 0, 1, 3, 255,
			187, 68, 46, 46, 46, 255, 0, 0, 255, 0, 0, 179, 0, 0, 179, 0, 0,
			136, 187, 238, 46, 46, 46, 120, 135, 169, 66, 66, 66, 62, 78, 109,
			0, 1, 3, 251, 182, 130, 251, 182, 130, 240, 154, 108, 240, 154,
			108 };
	private static final short[] palettePink = { 153, 102, 0, 150, 107, 60,
			255, 187, 68, 85, 34, 0, 255, 0, 0, 246, 192, 216, 179, 0, 0, 226,
			135, 176, 136, 187, 238, 136, 187, 238, 120, 135, 169, 120, 135,
			169, 62, 78, 109, 62, 78, 109, 251, 182, 130, 218, 130, 77, 240,
			154, 108, 192, 87, 32 };
	private static final short[] paletteOriginalAlt = { 34, 43, 58, 34, 43,
			58, 74, 76, 76, 74, 76, 76, 32, 35, 40, 32, 35, 40, 119, 136, 170,
			119, 136, 170, 63, 72, 87, 63, 72, 87, 82, 93, 115, 82, 93, 115,
			251, 182, 130, 251, 182, 130, 239, 152, 106, 239, 152, 106 };
	private static final short[] paletteBlack = { 0, 0, 0, 0, 0, 0 };
	private static final short[] paletteGreyAlt = { 34, 43, 58, 42, 43, 42,
			74, 76, 76, 42, 43, 42, 32, 35, 40, 74, 76, 76, 119, 136, 170, 42,
			43, 42, 63, 72, 87, 74, 76, 76, 82, 93, 115, 0, 1, 3, 251, 182,
			130, 251, 182, 130, 239, 152, 106, 239, 152, 106 };
	private static final short[] paletteWhite = { 34, 43, 58, 122, 89, 59,
			74, 76, 76, 250, 247, 234, 32, 35, 40, 235, 212, 188, 119, 136,
			170, 8, 114, 215, 63, 72, 87, 0, 42, 128, 82, 93, 115, 0, 42, 128,
			251, 182, 130, 251, 182, 130, 239, 152, 106, 239, 152, 106 };
	private static final short[] paletteOrange = { 34, 43, 58, 187, 94, 52,
			74, 76, 76, 255, 199, 73, 32, 35, 40, 225, 226, 106, 119, 136,
			170, 118, 54, 19, 63, 72, 87, 90, 38, 10, 82, 93, 115, 38, 16, 4,
			251, 182, 130, 212, 126, 76, 238, 153, 106, 187, 94, 52 };
	/**
	 * Indexed by image number minus 11 (images 11 to 20) or minus 31 (images 31 to 40), so image
	 * 13 uses the third table and image 36 the sixth.
	 */
	private static final short[][] palettes = { paletteOriginal,
			paletteYellow, paletteBlue, paletteGrey, palettePink,
			paletteOriginalAlt, paletteBlack, paletteGreyAlt, paletteWhite,
			paletteOrange };
	/**
	 * Blocks endChoice while a finished activity still counts down; handleKey clears it when
	 * nothing is waiting.
	 */
	private static boolean activityLock;
	/**
	 * Indices of the sprites that have an image, ordered by bottom edge; spriteCount says how many
	 * entries are valid.
	 */
	private static byte[] spriteOrder = new byte[5];
	private static byte spriteCount;
	/**
	 * Ending text scroll: pixel offset, phase (0 scrolls lines, 1 moves the last page out) and the
	 * flag that rebuilds the text on the next frame.
	 */
	private static int creditsOffset;
	private static int scrollPhase;
	private static boolean creditsStarting;
	/**
	 * When the soft key label was last shown in full; overlayShown records whether it was painted.
	 */
	private static long hudShownTime;
	private static byte overlayShown;
	/**
	 * TextPanel scroll key at the last help paint, -1 to force one; helpReload reloads the help
	 * text on the next paint.
	 */
	private static byte scrollKey = -1;
	private static byte helpReload = 1;

	/**
	 * Only records the canvas and size. The sprites are created in loadResources, which must run
	 * before startGame.
	 */
	public DatingGame(GameCanvas gameCanvas, int width, int height) {
		canvas = gameCanvas;
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Runs the garbage collector and pauses 50 ms; called after images are released or loaded. An
	 * interrupt just ends the pause early.
	 */
	private static void settle() {
		System.gc();

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
			return;
		}
	}

	public static final void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Inserts ten filler scores on each of the first two calls (names 10 to 19, then 0 to 9) and
	 * saves the table; later calls only save. Scores are multiples of 100 from 0 to 3000: a random
	 * 2457 becomes 2400.
	 */
	public static final void fillHighScores(int unused) {
		highScores = GameCanvas.currentScores;
		switch (highScoreBatch) {
		case 0:
			for (int i = 10; i < 20; ++i) {
				highScores.insert(highScoreNames[i],
						Math.abs(random.nextInt() % 3100) / 100 * 100);
			}
			break;
		case 1:
			for (int i = 0; i < 10; ++i) {
				highScores.insert(highScoreNames[i],
						Math.abs(random.nextInt() % 3100) / 100 * 100);
			}
			break;
		}

		highScores.save(true);
		++highScoreBatch;
	}

	/**
	 * Copies the helpers from GameCanvas, creates every sprite, loads the overlay images and the
	 * music, and reads one schedule per room, reporting progress to the canvas. The sprite objects
	 * made here are reused for the whole session.
	 */
	public final void loadResources() {
		highScores = GameCanvas.currentScores;
		musicPlayer = GameCanvas.musicPlayer;
		lang = GameCanvas.lang;
		inputHandler = GameCanvas.keyInput;
		resourceLoader = GameCanvas.resources;
		textRenderer = GameCanvas.textPanel;
		bubbleImage = resourceLoader.loadImage("/bubble.png");
		// The bubble is a single 16x17 frame; the clock has four 15x15 frames.
		bubbleSprite.setFrames(bubbleImage, 0, 0, 16, 17, 1);
		clockImage = resourceLoader.loadImage("/clock.png");
		clockSprite.setFrames(clockImage, 0, 0, 15, 15, 4);

		for (int i = 0; i < objectSprites.length; ++i) {
			objectSprites[i] = new Sprite();
		}

		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = new Sprite();
		}

		canvas.setLoadProgress(70, "[init Game]");
		canvas.setLoadProgress(85, "[init SFX]");

		musicTrack = musicPlayer.loadTrack("/t.mid");

		// Only rooms 1 to 5 have schedule files.
		schedules[0] = emptySchedule;
		schedules[1] = resourceLoader.readResource("/cp.dat");
		schedules[2] = resourceLoader.readResource("/cc.dat");
		schedules[3] = resourceLoader.readResource("/cb.dat");
		schedules[4] = resourceLoader.readResource("/cf.dat");
		schedules[5] = resourceLoader.readResource("/cd.dat");
		schedules[6] = emptySchedule;
		schedules[7] = emptySchedule;

		settle();
		canvas.setLoadProgress(100, "");
	}

	/**
	 * Resets the whole game for a new run: frees images, clears every flag, resets stats, dialogs
	 * and appointments, and loads the gender's player strip. It then enters the penthouse with the
	 * intro text and restarts the clock. gameReady is set last, so paintFrame stops calling it.
	 */
	public static final void startGame(int playerGender) {
		drawn = false;
		reloadingDialog = false;
		gameReady = false;
		gender = playerGender;
		cheatTriggered = 0;
		roomIndex = 0;
		// The player strip is replaced, so its old image goes first.
		sprites[0].release();
		spriteImages[0] = null;
		resetPlayerPosition();
		noReload = false;
		background = null;
		handImage = null;
		roomMap = null;
		releaseSprites();
		releaseObjects();
		nearCharacter = false;
		dialogOpen = false;
		interacting = false;
		blinkOn = false;
		blinkHold = false;
		blocked = false;
		skipNextEnter = false;
		musicPending = false;
		hourPassed = false;
		ended = false;
		nightWon = false;
		hidePlayer = false;
		talkPending = false;
		talkRequested = false;
		showBubble = false;
		endConfirm = false;
		pendingChoice = 99;
		frameTime = 0L;
		idleTime = 0L;
		gestureTime = 0L;
		resetScene();
		resetDialogState();
		endingCount = 0;
		selectedFloor = 0;
		outroCounter = 0;
		currentTile = 0;
		day = 0;
		score = 0;
		outroPending = false;
		summaryShown = false;
		summaryTime = 0L;
		// The intro text opens in the message box on the first frames.
		message = "Dies ist dein Penthouse und du bist mal wieder Single. F\u00fcr diese Woche hast du dir vorgenommen, keine Nacht allein zu verbringen. \n\u00d6ffne deinen Terminkalender mit der Taste 0. Kontrolliere deine Eigenschaften mit der Taste 3. Wie sp\u00e4t es ist erf\u00e4hrst du mit der Taste 1. \nViel Spass!";
		messagePending = true;
		endingText = "";
		// Gender 1 is the girl; playerGenderIndex runs the other way (0) and picks the girl frames
		// of shared furniture.
		if (playerGender == 1) {
			spriteImages[0] = resourceLoader.loadImage("/girl.png");
			sprites[0].setFrames(spriteImages[0], 0, 0, playerWidth, playerHeight, 16);
			sprites[0].setAnimation(idleDown);
			playerGenderIndex = 0;
			objectImagePaths[22] = "/treadmillgirl";
		} else {
			spriteImages[0] = resourceLoader.loadImage("/boy.png");
			sprites[0].setFrames(spriteImages[0], 0, 0, playerWidth, playerHeight, 16);
			sprites[0].setAnimation(idleDown);
			playerGenderIndex = 1;
			objectImagePaths[22] = "/treadmillboy";
		}

		// Entered with noReload false, so the penthouse background loads; day and selectedFloor
		// are 0 here, so the empty penthouse schedule is read.
		enterScreen(0);
		setRoomIndex(roomIndex + 1);
		settle();
		// Drops keys still held from the menu.
		GameKeys.heldKeys = 0;
		hudShownTime = System.currentTimeMillis();
		// The clock is reset after entering, so the day starts at 11:00:00.
		resetClock();
		gamePaused = false;
		frozen = false;
		musicPlayer.setVolume(25);
		gameReady = true;
	}

	/**
	 * Looks up when and where a character can be met and which sprite shows it. The result holds
	 * day, start hour, end hour, schedule offset, image number and the sprite slot (1 to 4)
	 * showing that character here, or 0. Schedules store the character as its number plus 40. With
	 * dialogId -1 only the sprite slot is filled and noAppointment is cleared.
	 */
	private static byte[] findAppointmentSlot(int character, int dialogId) {
		character += 40;
		byte[] slot = new byte[6];
		noAppointment = true;

		for (int i = 0; i < slot.length; ++i) {
			slot[i] = 0;
		}

		if (dialogId != -1) {
			int index;
			// For an appointment dialog, books the first entry of the character in the
			// appointment's room that starts more than three hours after the current hour today,
			// or any entry on a later day, and stores its offset in the table. At day 1, hour 14
			// an entry starting at 18 fits and one at 17 does not.
			if ((index = findAppointmentIndex(dialogId)) != -1) {
				appointments[index][2] = -1;
				int room = appointments[index][1];

				for (int offset = 0; offset < schedules[room].length; offset += 8) {
					if ((schedules[room][offset + 0] == day
							&& schedules[room][offset + 1] > hour + 3 || schedules[room][offset + 0] > day)
							&& schedules[room][offset + 3] == character) {
						slot[0] = schedules[room][offset + 0];
						slot[1] = schedules[room][offset + 1];
						slot[2] = schedules[room][offset + 2];
						slot[3] = (byte) offset;
						slot[4] = schedules[room][offset + 7];
						appointments[index][2] = offset;
						noAppointment = false;
						break;
					}
				}
			} else {
				// For other dialogs, only checks whether any room schedules this character later.
				// The break leaves the inner loop only, but once found the flag stays false.
				noAppointment = true;

				for (int room = 0; room < schedules.length; ++room) {
					for (int offset = 0; offset < schedules[room].length; offset += 8) {
						if ((schedules[room][offset + 0] == day
								&& schedules[room][offset + 1] > hour + 3 || schedules[room][offset + 0] > day)
								&& schedules[room][offset + 3] == character) {
							noAppointment = false;
							break;
						}
					}
				}
			}
		} else {
			noAppointment = false;
		}

		// Reduces the code to the character number the same way enterScreen fills occupantIds: 43
		// becomes 3.
		for (; character > 10; character -= 10) {
			;
		}

		// Sprite slot i + 1 shows occupant i.
		for (int i = 0; i < occupantIds.length; ++i) {
			if (occupantIds[i] == character) {
				slot[5] = (byte) (i + 1);
				return slot;
			}
		}

		return slot;
	}

	/**
	 * Collects fields 3 to 7 (character code, column, row, object to hide, image number) of every
	 * entry of the room for dayIndex whose hours cover the current hour, start <= hour <= end - 1.
	 * The buffer holds five records and the rest stays 0; enterScreen skips records whose image
	 * number is 0.
	 */
	private static byte[] collectSchedule(int dayIndex, int room) {
		int offset = 0;
		byte[] entries = new byte[25];
		int count = 0;

		for (int i = 0; i < schedules[room].length; ++i) {
			// The offset check stops reading past the last whole entry, since the loop counts
			// bytes rather than entries.
			if (offset <= schedules[room].length - 8
					&& schedules[room][0 + offset] == dayIndex
					&& schedules[room][1 + offset] <= hour
					&& schedules[room][2 + offset] - 1 >= hour) {
				for (int field = 3; field < 8; ++field) {
					entries[count++] = schedules[room][offset + field];
				}
			}

			offset += 8;
		}

		return entries;
	}

	/**
	 * The null check covers calls made before loadResources.
	 */
	public static final void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.stopTrack(0);
		}
	}

	/**
	 * Called when play resumes: clears held keys, restarts the soft key label timer and resumes
	 * music except in the elevator and on the win screen. It also forces the texts, and the ending
	 * text if the game is over, to be rebuilt.
	 */
	public static final void resumeGame() {
		GameKeys.heldKeys = 0;
		hudShownTime = System.currentTimeMillis();
		if (!busy && screenId != 7 && screenId != 6) {
			musicPlayer.playTrack(musicTrack, 0);
		}

		TextPanel.reset();
		lastText = null;
		textDirty = true;
		redrawDialog = true;
		creditsStarting = true;
	}

	private static void setRoomIndex(int index) {
		roomIndex = index;
		settle();
	}

	/**
	 * Centres the splash image when one is set; the return value is 0.
	 */
	public static final int paintSplash(Graphics g, boolean unused, int unusedMode) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (splash != null) {
			g.drawImage(splash,
					(GameCanvas.screenWidth - splash.getWidth()) / 2,
					(GameCanvas.screenHeight - splash.getHeight()) / 2, 0);
		}

		return 0;
	}

	/**
	 * Pushes the key into keyHistory, dropping the oldest, then checks every sequence against the
	 * newest keys: an 8-key sequence is compared with keyHistory[3] to keyHistory[10]. Sequence 0
	 * adds an hour when matched in the elevator; any match sets cheatTriggered.
	 */
	private static void recordKey(int key) {
		int i;
		for (i = 0; i < keyHistory.length - 1; ++i) {
			keyHistory[i] = keyHistory[i + 1];
		}

		keyHistory[i] = (byte) key;

		for (int sequence = 0; sequence < cheatSequences.length; ++sequence) {
			int matched;
			for (matched = 0; matched < cheatSequences[sequence].length
					&& cheatSequences[sequence][matched] == keyHistory[keyHistory.length
							- cheatSequences[sequence].length + matched]; ++matched) {
				;
			}

			if (matched == cheatSequences[sequence].length) {
				switch (sequence) {
				case 0: // cheat: advance the hour while in the elevator
					if (screenId == 6) {
						seconds = 0;
						++hour;
					}
					break;
				default:
					break;
				}

				cheatTriggered = 1;
			}
		}
	}

	/**
	 * Routes a key by mode, in this order: keys 1 and 3 for the overlays, an open message box,
	 * answer choice, the date list on key 0, walking and using in rooms, floor choice in the
	 * elevator, the win screen, and closing a dialog. Keys are dropped before the game is ready,
	 * while a frame paints or a choice ends, during a transition, and for 1 s after the last
	 * accepted action.
	 */
	public static final void handleKey(int key) {
		// Any key clears activityLock unless an activity is still waiting.
		if (!waiting && !GameCanvas.introSkipped) {
			activityLock = false;
		}

		// If no action was accepted for 3 s, both busy flags are cleared, so a flag left at 1
		// cannot block input for good.
		if (lastActionTime + 3000L < System.currentTimeMillis()) {
			drawState = 0;
			updateState = 0;
		}

		if (gameReady && drawState != 1 && updateState != 1 && !transitioning
				&& lastActionTime + 1000L <= System.currentTimeMillis()) {
			recordKey(key);
			// The first press shows and pins the banner, restarting its slide-in if it was sliding
			// out; the second press unpins it and lets it slide out.
			if (key == Canvas.KEY_NUM1) { // weekday and clock banner
				if (!weekdayPinned) {
					if (weekdayState == 2) {
						weekdayState = 0;
					}

					weekdayVisible = true;
					weekdayPinned = true;
					return;
				}
				weekdayState = 2;
				weekdayPinned = false;
				return;
			}

			// Same toggle for the stat panel, where state 3 is the slide-out.
			if (key == Canvas.KEY_NUM3) { // status bars
				if (!statusPinned) {
					if (statusState == 3) {
						statusState = 0;
					}

					statusVisible = true;
					statusPinned = true;
					return;
				}
				statusState = 3;
				statusPinned = false;
				return;
			}

			// While a message box is open only scrolling and fire work. Fire closes the box, puts
			// a partner sprite back in the room and ends any interaction.
			if (messagePending && !calendarOpen) {
				if (GameKeys.isUp(key)) {
					TextPanel.scroll(-1);
					redrawDialog = true;
				} else if (GameKeys.isDown(key)) {
					TextPanel.scroll(1);
					redrawDialog = true;
				}

				if (GameKeys.isFire(key)) {
					if (outroPending) {
						outroPending = false;
						weekdayVisible = true;
					}

					if (partnerSlot != null) {
						if (sprites[partnerSlot[5]] != null) {
							sprites[partnerSlot[5]].setPosition(partnerX, partnerY);
						}

						partnerSlot = null;
					}

					messagePending = false;
					lastActionTime = System.currentTimeMillis();
					interacting = false;
					pendingChoice = 99;
					hidePlayer = false;
				}
				return;
			}

			// In a conversation, up and down scroll the text; during answer choice every key goes
			// on to handleDialogKey.
			if (dialogOpen) {
				if (GameKeys.isUp(key)) {
					TextPanel.scroll(-1);
					redrawDialog = true;
				} else if (GameKeys.isDown(key)) {
					TextPanel.scroll(1);
					redrawDialog = true;
				}

				if (inDialogChoice) {
					handleDialogKey(key);
					return;
				}
			}

			if (!calendarOpen && !interacting && !dialogOpen && !messagePending) {
				// Key 0 builds the date list into message and shows it in the message box in
				// calendar mode.
				if (key == Canvas.KEY_NUM0 && !interacting) { // list of dates
					currentCharacter = nearbyCharacter;
					moveDirection = 0;
					buildDayList();
					calendarOpen = true;
					messagePending = true;
					return;
				}
			} else if (calendarOpen && !interacting && !dialogOpen && messagePending) {
				if (GameKeys.isUp(key)) {
					TextPanel.scroll(-1);
					redrawDialog = true;
					return;
				}

				if (GameKeys.isDown(key)) {
					TextPanel.scroll(1);
					redrawDialog = true;
					return;
				}

				// Fire or 0 closes the list.
				if (GameKeys.isFire(key) || key == Canvas.KEY_NUM0) {
					calendarOpen = false;
					messagePending = false;
					lastActionTime = System.currentTimeMillis();
					hidePlayer = false;
				}
				return;
			}

			if (screenId != 6 && screenId != 7 && !dialogOpen) {
				if (!frozen && !GameCanvas.introSkipped) {
					// Pressing the current direction again stops the player; another direction
					// switches to its walk cycle. The movement itself happens in paintFrame.
					if (GameKeys.isUp(key) && !interacting) {
						if (moveDirection == 1) {
							moveDirection = 0;
							sprites[0].setAnimation(idleUp);
							return;
						}
						moveDirection = 1;
						sprites[0].setAnimation(walkUp);
						return;
					}

					if (GameKeys.isDown(key) && !interacting) {
						if (moveDirection == 2) {
							moveDirection = 0;
							sprites[0].setAnimation(idleDown);
							return;
						}
						moveDirection = 2;
						sprites[0].setAnimation(walkDown);
						return;
					}

					if (GameKeys.isRight(key) && !interacting) {
						if (moveDirection == 4) {
							moveDirection = 0;
							sprites[0].setAnimation(idleRight);
							return;
						}
						moveDirection = 4;
						sprites[0].setAnimation(walkRight);
						return;
					}

					if (GameKeys.isLeft(key) && !interacting) {
						if (moveDirection == 3) {
							moveDirection = 0;
							sprites[0].setAnimation(idleLeft);
							return;
						}
						moveDirection = 3;
						sprites[0].setAnimation(walkLeft);
						return;
					}

					// After the week is over, fire in a room submits the score.
					if (ended) {
						if (GameKeys.isFire(key)) {
							submitScore();
							return;
						}
					} else if (GameKeys.isFire(key) && currentTile != 0
							&& !GameCanvas.introSkipped) {
						blocked = true;
						moveDirection = 0;
						if (!interacting && !waiting && !nearCharacter) {
							interacting = true;
						} else if (interacting && !waiting && !nearCharacter) {
							endChoice();
						}

						if (nearCharacter && !dialogOpen && !interacting
								&& !waiting && nearbyCharacter != 0) {
							talkRequested = true;
							return;
						}
					}
				}
			} else if (screenId == 6 && !dialogOpen && !doorsClosing
					&& !doorsOpening && !GameCanvas.introSkipped) {
				// Floors run from 0 to 5, and the pointer moves 13 px per floor.
				if (GameKeys.isDown(key) && selectedFloor < 5 && !messagePending) {
					handY += 13;
					++selectedFloor;
					return;
				}

				if (GameKeys.isUp(key) && selectedFloor > 0 && !messagePending) {
					handY -= 13;
					--selectedFloor;
					return;
				}

				// Fire checks the opening hours first, then starts closing the doors; paintRoom
				// leaves or reopens once they are shut.
				if (GameKeys.isFire(key)) {
					floorClosed = isShopClosed();
					doorsClosing = true;
					return;
				}
			} else if (screenId == 7) {
				// Fire on the win screen gives +1 to every stat. Before day 4 it starts the next
				// day. On day 4 it ends the game and starts the credits, and a second fire at
				// least 2.5 s later (1 s lockout after a time set 1.5 s ahead) submits the score.
				if (GameKeys.isFire(key)) {
					adjustStats(1, 1, 1, 1);
					if (day < 4) {
						nextDay();
						return;
					}

					musicPlayer.playTrack(musicTrack, 0);
					lastActionTime = System.currentTimeMillis() + 1500L;
					ended = true;
					creditsStarting = true;
					if (ended && !endConfirm) {
						endConfirm = true;
						return;
					}

					if (endConfirm) {
						endConfirm = false;
						submitScore();
						return;
					}
				}
			} else if (dialogOpen && GameKeys.isFire(key)) {
				endDialog();
			}
		}
	}

	/**
	 * Decides what happens when the player talks to a character. It saves the partner sprite's
	 * position and turns refusals from earlier days back into free. Booked appointments lapse once
	 * their day has passed or their last hour today is over; that restores the opening dialog and
	 * makes the character decline for today. The character's state then picks the reply: a
	 * reminder after a shared night, the conversation, or a "busy" text.
	 */
	private static void showCharacterReply() {
		lastActionTime = System.currentTimeMillis();
		if (eventFollowup) {
			currentCharacter = followupCharacter;
		} else {
			currentCharacter = nearbyCharacter;
		}

		// With -1 only the sprite slot is looked up, and noAppointment is cleared.
		partnerSlot = findAppointmentSlot(currentCharacter, -1);
		if (sprites[partnerSlot[5]] != null) {
			partnerX = sprites[partnerSlot[5]].x;
			partnerY = sprites[partnerSlot[5]].y;
		}

		for (int i = 0; i < cooldownDay.length; ++i) {
			if (cooldownDay[i] > -1 && cooldownDay[i] < day) {
				cooldownDay[i] = -1;
			}
		}

		// An entry ending at hour 15 on day 1 lapses at 15:00 on day 1, since 15 - 1 < 15.
		for (int i = 0; i < appointments.length; ++i) {
			if (appointments[i][2] > -1
					&& (schedules[appointments[i][1]][appointments[i][2]] < day
							|| schedules[appointments[i][1]][appointments[i][2]] == day
							&& schedules[appointments[i][1]][appointments[i][2] + 2] - 1 < hour)) {
				// Dialog id / 10000 is the file number, mapped back to the character index through
				// characterIds: 60016 gives 6, which is index 2.
				int character = appointments[i][0] / 10000;

				for (int j = 0; j < characterIds.length; ++j) {
					if (characterIds[j] == character) {
						character = j;
						break;
					}
				}

				dialogIds[character] = defaultDialogIds[character];
				cooldownDay[character] = day;
				appointments[i][2] = -1;
			}
		}

		if (!noAppointment) {
			// currentCharacter counts from 1, the arrays from 0.
			switch (cooldownDay[currentCharacter - 1]) {
			case -2:
				message = replaceToken(
						"%NAME% l\u00e4chelt Dich freundlich an und Du erinnerst Dich wie sch\u00f6n eure gemeinsame Nacht war.",
						"%NAME%", characterNames[currentCharacter - 1]);
				messagePending = true;
				return;
			case -1:
				startAppointment(currentCharacter - 1);
				return;
			default:
				// Any day number, or -3, means the character declines, and its dialog goes back to
				// the opening one.
				dialogIds[currentCharacter - 1] = defaultDialogIds[currentCharacter - 1];
				message = replaceToken(
						"%NAME% sieht gerade ziemlich besch\u00e4ftigt aus, vielleicht solltest Du es besser morgen noch einmal probieren.",
						"%NAME%", characterNames[currentCharacter - 1]);
				messagePending = true;
				return;
			}
		}

		message = replaceToken(
				"%NAME% scheint ziemlich gestre\u00dft zu sein und Du entscheidest Dich lieber nicht weiter zu st\u00f6ren.",
				"%NAME%", characterNames[currentCharacter - 1]);
		messagePending = true;
	}

	/**
	 * Checks the opening hours of the chosen floor at the current time and, when closed, leaves
	 * the reason in message. Day indexes 5 and above count as the weekend. The cafe (2) opens at
	 * 13 and closes after 19 on weekdays or after 21 at the weekend; the boutique (3) closes after
	 * 17 and at the weekend opens at 13; the club (5) opens at 18. E.g. hour 20 on floor 2, day 2
	 * is closed.
	 */
	private static boolean isShopClosed() {
		if (hour < 13 && selectedFloor == 2) {
			message = "Das Cafe macht erst um 13.00 auf! Vielleicht sollte ich mich nochmal ins Bett legen?";
			return true;
		}

		if (hour > 19 && selectedFloor == 2 && day < 5) {
			message = "Das Cafe hat schon geschlossen!";
			return true;
		}

		if (hour > 21 && selectedFloor == 2 && day > 4) {
			message = "Das Cafe hat schon zu!";
			return true;
		}

		if (hour > 17 && selectedFloor == 3) {
			message = "Die Boutique hat schon geschlossen!";
			return true;
		}

		if (hour < 13 && selectedFloor == 3 && day > 4) {
			message = "Die Boutique macht heute erst um 13 Uhr auf! ";
			return true;
		}

		if (hour < 18 && selectedFloor == 5) {
			message = "Die Disco macht erst um 18 Uhr auf!";
			return true;
		}

		return false;
	}

	/**
	 * Starts the next day: clears the scene, resets the clock and the player position, increments
	 * day and reloads the penthouse behind a one-second loading pause. On day 4 it ends the game
	 * instead of bringing in the banner.
	 */
	private static void nextDay() {
		pendingChoice = 99;
		resetScene();
		resetPlayerPosition();
		blinkOn = false;
		blinkHold = false;
		nightWon = false;
		resetClock();
		// advanceClock(0) changes no time; it only brings the weekday banner in.
		if (day < 4) {
			advanceClock(0);
		} else {
			ended = true;
			creditsStarting = true;
		}

		screenId = 0;
		// day grows before the room loads, so the new day's schedule is read.
		++day;
		summaryShown = false;
		summaryTime = 0L;
		waiting = true;
		activityLock = true;
		lastActionTime = System.currentTimeMillis();
		selectedFloor = 0;
		System.out.println(new StringBuffer().append("noReload:").append(noReload).toString());
		noReload = false;
		enterScreen(0);
		message = "Ein neuer Tag, eine neue Herausforderung...";
		// Set after entering, so the next room entry keeps the loaded background.
		noReload = true;
	}

	/**
	 * Frees the character sprites in slots 1 to 4, keeping the player, and forgets the scene
	 * records so the next scene starts empty.
	 */
	private static void releaseSprites() {
		for (int i = 1; i < sprites.length; ++i) {
			if (sprites[i].image != null) {
				sprites[i].release();
				spriteImages[i] = null;
			}
		}

		sceneObjects = null;
		settle();
	}

	private static void releaseObjects() {
		for (int i = 0; i < objectSprites.length; ++i) {
			if (objectSprites[i].image != null) {
				objectSprites[i].release();
				objectImages[i] = null;
			}
		}

		settle();
	}

	/**
	 * Puts the object's image into the first free slot. A room may list at most nine objects, the
	 * slot count, and the cafe uses all nine.
	 */
	private static void loadObject(int objectId) {
		int slot;

		for (slot = 0; slot < objectSprites.length
				&& objectSprites[slot].image != null; ++slot) {
			;
		}

		objectImages[slot] = resourceLoader.loadImage(objectImagePaths[objectId]);
		objectSprites[slot].setImage(objectImages[slot], objectXs[objectId],
				objectYs[objectId]);
	}

	/**
	 * All slots are freed first, so loadObject fills them in list order and slot i matches
	 * currentRoomObjects[i].
	 */
	private static void loadRoom(int room) {
		releaseObjects();
		currentRoomObjects = roomObjects[room];

		for (int i = 0; i < currentRoomObjects.length; ++i) {
			loadObject(currentRoomObjects[i][0]);
		}
	}

	/**
	 * Clears the used-object list and every idle animation list.
	 */
	private static void resetOccupants() {
		for (int i = 0; i < usedObjects.length; ++i) {
			usedObjects[i] = -1;
		}

		resetFrameSlots();
	}

	private static void resetFrameSlots() {
		for (int i = 0; i < randomFrameSprites.length; ++i) {
			randomFrameSprites[i] = -1;
		}

		for (int i = 0; i < gestureSprites.length; ++i) {
			gestureSprites[i] = -1;
		}

		for (int i = 0; i < nodSprites.length; ++i) {
			nodSprites[i] = -1;
		}
	}

	/**
	 * Back to the start spot (72, 72 + roomY), facing down.
	 */
	private static void resetPlayerPosition() {
		playerY = 72 + roomY;
		playerX = 72;
		moveDirection = 0;
		sprites[0].setAnimation(idleDown);
	}

	/**
	 * Full scene clear: furniture, characters, conversation data and idle slots.
	 */
	private static void resetScene() {
		releaseObjects();
		releaseSprites();
		resetSceneState();
		resetOccupants();
	}

	/**
	 * Loads a screen and fills it. Rooms get background, tile map and furniture; the elevator and
	 * win screen get their own setup. Then the characters scheduled for now are placed: each gets
	 * a sprite slot, an image, an animation group and a position, and its tiles go into roomMap,
	 * with three blocked tiles plus talk spots holding its character code. Keys stay blocked
	 * through drawState until it finishes.
	 */
	public static final void enterScreen(int screen) {
		// A call right after a post-activity reload is swallowed once.
		if (skipNextEnter) {
			skipNextEnter = false;
			return;
		}

		drawState = 1;
		musicPlayer.stopTrack(0);
		activeObject = 99;
		pendingChoice = 99;
		doorWidth = 0;
		doorsShut = false;
		doorsClosing = false;
		// Old character sprites go before new ones are placed.
		if (sceneObjects != null) {
			releaseSprites();
		}

		screenId = screen;
		// noReload keeps the background for the rooms only; the elevator and the win screen always
		// load theirs.
		if (!noReload) {
			background = null;
		}

		roomMap = null;
		handImage = null;
		settle();
		// The tile map is read again on every entry, and the character markings below are written
		// into it.
		switch (screen) {
		case 0:
			if (!noReload) {
				background = resourceLoader.loadImage("/home.png");
			}

			roomMap = resourceLoader.readResource("/map_penthouse.dat");
			break;
		case 1:
			if (!noReload) {
				background = resourceLoader.loadImage("/pool.png");
			}

			roomMap = resourceLoader.readResource("/map_pool.dat");
			break;
		case 2:
			if (!noReload) {
				background = resourceLoader.loadImage("/cafe.png");
			}

			roomMap = resourceLoader.readResource("/map_cafe.dat");
			break;
		case 3:
			if (!noReload) {
				background = resourceLoader.loadImage("/boutique.png");
			}

			roomMap = resourceLoader.readResource("/map_boutique.dat");
			break;
		case 4:
			if (!noReload) {
				background = resourceLoader.loadImage("/fitness.png");
			}

			roomMap = resourceLoader.readResource("/map_fitness.dat");
			break;
		case 5:
			if (!noReload) {
				background = resourceLoader.loadImage("/disco.png");
			}

			roomMap = resourceLoader.readResource("/map_disco.dat");
			break;
		case 6:
			resetOccupants();
			background = resourceLoader.loadImage("/elevator.png");
			handImage = resourceLoader.loadImage("/hand.png");
			handSprite.setFrames(handImage, 0, 0, 18, 20, 1);
			// The pointer starts beside floor 0, 102 px from the room's left edge and 59 px down.
			handX = roomX + 120 - 18;
			handY = roomY + 59;
			nearbyCharacter = 0;
			currentCharacter = 0;
			selectedFloor = 0;
			currentTile = 0;
			noReload = false;
			break;
		case 7:
			nearbyCharacter = 0;
			currentCharacter = 0;
			background = resourceLoader.loadImage("/win.png");
			selectedFloor = 0;
			currentTile = 0;
			resetPlayerPosition();
			break;
		default:
			break;
		}

		if (screen != 6 && screen != 7) {
			loadRoom(screen);
		}

		// The schedule read is that of selectedFloor, which the elevator sets to the floor
		// entered.
		if (screenId != 6 && screen != 7) {
			sceneObjects = collectSchedule(day, selectedFloor);
		}

		// In the club, the object of kind 4 becomes activeObject and animates all the time.
		if (screenId == 5) {
			for (int i = 0; i < currentRoomObjects.length; ++i) {
				if (objectSprites != null && objectSprites[i] != null
						&& currentRoomObjects[i][3] == 4) {
					activeObject = i;
					objectSprites[activeObject].setAnimation(null);
				}
			}
		}

		int spriteSlot = 1;
		int randomCount = 0;
		int gestureCount = 0;
		int nodCount = 0;
		activeCharacter = 99;

		for (int i = 0; i < occupantIds.length; ++i) {
			occupantIds[i] = 0;
		}

		// Records sit 5 bytes apart, and only the first four (i = 0, 5, 10, 15) are read, one per
		// character slot 1 to 4; a zero image number marks an empty record.
		if (sceneObjects != null && objectSprites[0] != null) {
			for (int i = 0; i < sceneObjects.length - 5; i += 5) {
				if (sceneObjects != null && sceneObjects[i + 4] != 0) {
					// A positive object number hides that furniture. The running number minus the
					// room's offset gives its slot: 10 in the cafe is slot 2.
					if (screen != 6 && sceneObjects != null
							&& sceneObjects[i + 3] > 0) {
						objectSprites[sceneObjects[i + 3] - roomOffsets[screenId]].image = null;
					}

					// Images 11 to 20 and 31 to 40 come from two shared pictures each, recoloured
					// with one of the ten palettes; other numbers load /character<n> directly.
					if (sceneObjects[i + 4] > 10 && sceneObjects[i + 4] < 16) {
						spriteImages[spriteSlot] = resourceLoader.loadRecoloredImage(
								"/character11.png", 1135,
								palettes[sceneObjects[i + 4] - 10 - 1]);
					} else if (sceneObjects[i + 4] > 15 && sceneObjects[i + 4] < 21) {
						spriteImages[spriteSlot] = resourceLoader.loadRecoloredImage(
								"/character16.png", 1058,
								palettes[sceneObjects[i + 4] - 10 - 1]);
					} else if (sceneObjects[i + 4] > 30 && sceneObjects[i + 4] < 36) {
						spriteImages[spriteSlot] = resourceLoader.loadRecoloredImage(
								"/character32.png", 868,
								palettes[sceneObjects[i + 4] - 30 - 1]);
					} else if (sceneObjects[i + 4] > 35 && sceneObjects[i + 4] < 41) {
						spriteImages[spriteSlot] = resourceLoader.loadRecoloredImage(
								"/character36.png", 889,
								palettes[sceneObjects[i + 4] - 30 - 1]);
					} else {
						spriteImages[spriteSlot] = resourceLoader.loadImage(new StringBuffer()
								.append("/character").append(sceneObjects[i + 4]).toString());
					}

					// Tens are removed, so the slot stores the character number: 47 becomes 7 and
					// 20 becomes 10.
					occupantIds[spriteSlot - 1] = sceneObjects[i + 4];

					while (occupantIds[spriteSlot - 1] > 10) {
						occupantIds[spriteSlot - 1] -= 10;
					}

					// The image number sets frame width and idle behaviour. 11 to 20 are 62 px
					// wide and animate all the time; 41 to 50 are 35 px and nod; 1 to 10 except 3,
					// 6 and 9 gesture. 3, 6, 9, 21 to 40 and 61 to 70 show random frames, 28 px
					// wide for 21 to 30, 29 px for 61 to 70 and 27 px otherwise. Any other number
					// uses the whole image as its frame.
					if (sceneObjects[i + 4] > 10 && sceneObjects[i + 4] < 21) {
						sprites[spriteSlot].setFrames(spriteImages[spriteSlot], 0, 0, 62,
								spriteImages[spriteSlot].getHeight(), 4);
						activeCharacter = spriteSlot;
					} else if (sceneObjects[i + 4] > 40 && sceneObjects[i + 4] < 51) {
						sprites[spriteSlot].setFrames(spriteImages[spriteSlot], 0, 0, 35,
								spriteImages[spriteSlot].getHeight(), 4);
						sprites[spriteSlot].setAnimation(idleRight);
						nodSprites[nodCount] = spriteSlot;
						++nodCount;
					} else if (sceneObjects[i + 4] != 3 && sceneObjects[i + 4] != 9
							&& sceneObjects[i + 4] != 6 && sceneObjects[i + 4] > 0
							&& sceneObjects[i + 4] < 11) {
						sprites[spriteSlot].setFrames(spriteImages[spriteSlot], 0, 0,
								playerWidth, spriteImages[spriteSlot].getHeight(), 4);
						sprites[spriteSlot].setAnimation(idleRight);
						gestureSprites[gestureCount] = spriteSlot;
						++gestureCount;
					} else if (sceneObjects[i + 4] > 0 && sceneObjects[i + 4] < 11
							|| sceneObjects[i + 4] > 30 && sceneObjects[i + 4] < 41
							|| sceneObjects[i + 4] > 20 && sceneObjects[i + 4] < 31
							|| sceneObjects[i + 4] > 60 && sceneObjects[i + 4] < 71) {
						if (sceneObjects[i + 4] > 20 && sceneObjects[i + 4] < 31) {
							sprites[spriteSlot].setFrames(spriteImages[spriteSlot], 0, 0, 28,
									spriteImages[spriteSlot].getHeight(), 4);
						} else if (sceneObjects[i + 4] > 60 && sceneObjects[i + 4] < 71) {
							sprites[spriteSlot].setFrames(spriteImages[spriteSlot], 0, 0, 29,
									spriteImages[spriteSlot].getHeight(), 4);
						} else {
							sprites[spriteSlot].setFrames(spriteImages[spriteSlot], 0, 0,
									playerWidth, spriteImages[spriteSlot].getHeight(), 4);
						}

						randomFrameSprites[randomCount] = spriteSlot;
						++randomCount;
					} else {
						sprites[spriteSlot].setFrames(spriteImages[spriteSlot], 0, 0,
								spriteImages[spriteSlot].getWidth(),
								spriteImages[spriteSlot].getHeight(), 4);
					}

					sprites[spriteSlot].setFrame(0);
					// The sprite's left edge lies one tile left of its column, and its bottom sits
					// on the top of its row: column 5, row 4 and a 70 px image give x = mapOffsetX
					// + 48 and y = 50.
					sprites[spriteSlot].setPosition(mapOffsetX + sceneObjects[i + 1] * 12 + 1 - 13,
							sceneObjects[i + 2] * 12 + mapBaseY
									- spriteImages[spriteSlot].getHeight());
					// block the tiles the character stands on and mark the
					// tiles from which it can be addressed
					int tile = sceneObjects[i + 2] * 15 + sceneObjects[i + 1];
					roomMap[tile - 2 - 14] = -128;
					roomMap[tile - 1 - 14] = -128;
					roomMap[tile - 14] = -128;
					// Only records with a character code of 41 to 50 get talk spots; where the
					// spots lie depends on the image group and the room. Codes with 64 added also
					// make the player paint over the room while standing there.
					if (sceneObjects[i] > 20) {
						if (sceneObjects[i + 4] > 0 && sceneObjects[i + 4] < 11
								|| sceneObjects[i + 4] > 30 && sceneObjects[i + 4] < 41) {
							if (screenId == 3 && sceneObjects[i + 2] < 3) {
								roomMap[tile + 14 - 14 + 3] = (byte) (sceneObjects[i] + 64);
								roomMap[tile + 14 - 14 + 2 + 14 + 1] = (byte) (sceneObjects[i] + 64);
							} else if (screenId == 2) {
								roomMap[tile + 14 - 14 + 2 + 14 + 1] = sceneObjects[i];
								roomMap[tile + 14 - 14 + 2 + 14 + 2] = sceneObjects[i];
							} else if (screenId == 5 && sceneObjects[i + 2] < 5) {
								// Tile 52 is row 3, column 7.
								roomMap[52] = (byte) (sceneObjects[i] + 64);
							} else {
								// Marks the character's own row from column - 1 to column + 1, and
								// the row above at column - 2 and column + 2.
								roomMap[tile + 14 - 14 - 1 - 1 - 15] = sceneObjects[i];
								roomMap[tile + 14 - 1 - 14] = sceneObjects[i];
								roomMap[tile + 14 - 14] = sceneObjects[i];
								roomMap[tile + 14 + 1 - 14] = sceneObjects[i];
								roomMap[tile + 14 + 1 - 14 + 1 - 15] = sceneObjects[i];
							}
						}

						if (sceneObjects[i + 4] > 40 && sceneObjects[i + 4] < 51) {
							if (sceneObjects[i + 1] > 7) {
								// Tiles four and five rows above the character, at its column and
								// the next.
								roomMap[tile + 14 - 14 + 2 + 1 - 75 - 3] = sceneObjects[i];
								roomMap[tile + 14 - 14 + 2 + 1 - 75 - 2] = sceneObjects[i];
								roomMap[tile + 14 - 14 + 2 + 1 - 60 - 2] = sceneObjects[i];
								roomMap[tile + 14 - 14 + 2 + 1 - 60 - 3] = sceneObjects[i];
							} else {
								roomMap[tile + 14 - 14 + 2 + 1 - 75 - 3] = sceneObjects[i];
								roomMap[tile + 14 - 14 + 2 + 1 - 75 - 2] = sceneObjects[i];
							}
						}

						if (sceneObjects[i + 4] > 60 && sceneObjects[i + 4] < 71) {
							if (sceneObjects[i + 1] > 7) {
								// Three rows above, at the character's column and the one before.
								roomMap[tile + 14 - 14 - 45] = sceneObjects[i];
								roomMap[tile + 14 - 1 - 14 - 45] = sceneObjects[i];
							} else {
								roomMap[tile + 14 - 14] = (byte) (sceneObjects[i] + 64);
								roomMap[tile + 14 - 1 - 14] = (byte) (sceneObjects[i] + 64);
							}
						}

						// Fixed spots: tiles 91 to 95 are row 6, columns 1 to 5; tiles 68 to 72
						// are row 4, columns 8 to 12.
						if (sceneObjects[i + 4] > 20 && sceneObjects[i + 4] < 31) {
							if (sceneObjects[i + 1] < 8) {
								roomMap[91] = sceneObjects[i];
								roomMap[92] = sceneObjects[i];
								roomMap[93] = sceneObjects[i];
								roomMap[94] = sceneObjects[i];
								roomMap[95] = sceneObjects[i];
							} else {
								roomMap[68] = sceneObjects[i];
								roomMap[69] = sceneObjects[i];
								roomMap[70] = sceneObjects[i];
								roomMap[71] = sceneObjects[i];
								roomMap[72] = sceneObjects[i];
							}
						}

						// Tiles 109 and 110 are row 7, columns 4 and 5; tiles 126 and 141 are
						// column 6 in rows 8 and 9.
						if (sceneObjects[i + 4] > 10 && sceneObjects[i + 4] < 21) {
							roomMap[109] = sceneObjects[i];
							roomMap[110] = sceneObjects[i];
							roomMap[126] = sceneObjects[i];
							roomMap[141] = sceneObjects[i];
						}
					}

					spriteSlot++;
				}
			}
		}

		// Centres the room; a 176 px background on a 240 px screen starts at x 32.
		mapOffsetX = roomX = (GameCanvas.screenWidth - background.getWidth()) / 2;
		roomY = 0;
		// noReload applies to a single entry.
		noReload = false;
		sortSprites();
		// The music starts on the next room frame.
		musicPending = true;
		resetPlayerPosition();
		settle();
		drawState = 0;
		transitioning = false;
	}

	/**
	 * Called by paintRoom once per loaded furniture slot each frame, with the player's current
	 * tile, and decides what that tile means. Negative tiles give examine text; a tile equal to
	 * this slot's running number starts using its object; a talk spot (31 to 63) makes its
	 * character nearbyCharacter. It also drives the speech bubble and refuses a repeated use of an
	 * object within the hour.
	 */
	public static final void interactWith(int objectIndex) {
		switch (screenId) {
		case 6:
		case 7:
			return;
		default:
			// Drops the 64 added for draw-on-top tiles, so 105 becomes 41; negative tiles pass
			// unchanged.
			if (currentTile <= 128 && currentTile > 0) {
				currentTile &= 0x3f;
			}

			if (currentTile != 0) {
				showBubble = true;
			} else {
				showBubble = false;
				nearbyCharacter = 0;
			}

			nearCharacter = false;
			// Negative tiles are examine spots and act only after fire was pressed; each shows a
			// fixed remark and cancels the interaction.
			if (currentTile < 0 && interacting) {
				message = "";
				switch (currentTile) {
				case -127:
					if (day == 0) {
						message = "Uhhhh, der Kerl da drin f\u00fcllt ja den ganzen Raum aus. Da gehe ich nicht rein.";
						break;
					}
					message = "Ich glaube die Sauna braucht erst mal eine gr\u00fcndliche Reinigung bevor ich da reingehe.";
					break;
				case -126:
					message = "Sehe ich aus wie ein Gewichtheber?";
					break;
				case -125:
					message = "Ich bin zwar Single, aber ich rede nicht mit fremden Pflanzen.";
					break;
				case -124:
					message = "Mein sch\u00f6ner alter Esstisch. Stand der nicht vorhin noch woanders?";
					break;
				case -123:
					message = "Warum sollte ich da reingehen, ich hab ja gar nichts zum umziehen .";
					break;
				case -122:
					message = "Alles nur billiger Ramsch.";
					break;
				case -121:
					if (gender == 1) {
						message = "Das rote Top w\u00fcrde mir bestimmt stehen. Aber ich hab gar kein Geld dabei.";
						break;
					}
					message = "Hmmm, soll ich mir Frauenkleider kaufen? Keine schlechte Idee, aber nicht jetzt.";
					break;
				case -120:
					if (gender == 1) {
						message = "Oh nein, meine Fingern\u00e4gel k\u00f6nnten abbrechen, wenn ich mit dem kindischen Wasserball spiele!";
						break;
					}
					message = "Als Musterexemplar der m\u00e4nnlichen Gattung verweigere ich kindische Ballspiele.";
					break;
				case -119:
					message = "Ich lass lieber die Finger von dem Schirm, sonst gibts wieder \u00c4rger so wie letztes mal.";
					break;
				case -118:
					message = "Oh mein allerliebster Farn. Hoffentlich geht es dir auch gut.";
					break;
				case -117:
					message = "Mein Trainer hat gesagt, ich soll lieber erst auf dem Laufband trainieren.";
					break;
				case -116:
					message = "Der Spiegel scheint irgendwie nicht in Ordnung zu sein. Ich kann mich gar nicht erkennen.";
					break;
				case -115:
					message = "Die Farbwahl des Bildes macht mich irgendwie ganz wuschig.";
					break;
				default:
					break;
				}

				// message is compared by reference with the empty literal assigned above, so any
				// case that set a text shows it.
				if (message != "") {
					if (!eventFollowup) {
						nearbyCharacter = 0;
						currentCharacter = 0;
					}

					nearbyCharacter = 0;
					moveDirection = 0;
					currentTile = 0;
					interacting = false;
					pendingChoice = 99;
					messagePending = true;
					return;
				}

				interacting = false;
			}

			// This slot's object is being started: the tile holds its running number, fire was
			// pressed, and the object is not already in use.
			if (currentTile == objectIndex + roomOffsets[screenId] && interacting
					&& pendingChoice != objectIndex) {
				message = "";

				// An object already in usedObjects refuses with a remark chosen by its running
				// number, e.g. 1 for the penthouse bed.
				for (int i = 0; i < usedObjects.length; ++i) {
					if (usedObjects[i] == objectIndex) {
						switch (usedObjects[i] + roomOffsets[screenId]) {
						case 1:
							message = "Ich bin nicht mehr m\u00fcde";
							break;
						case 2:
							message = "Ich habe jetzt keinen Hunger";
							break;
						case 4:
							message = "Es l\u00e4uft gerade nichts interessantes im Fernsehen";
							break;
						case 6:
							message = "Zuviel Sonne soll sch\u00e4dlich sein.";
							break;
						case 8:
							message = "Noch so einen Drink vertrage ich nicht";
							break;
						case 10:
						case 12:
							message = "Ich hab genug Koffeein im Blut";
							break;
						case 22:
							message = "Noch eine Runde und ich falle ins Koma";
							break;
						case 25:
						case 26:
						case 28:
							message = "Ich hab genug herumgesessen";
							break;
						case 27:
							message = "Ich hab keine Lust mehr zu tanzen";
							break;
						default:
							break;
						}
					}

					if (message != "") {
						if (!eventFollowup) {
							nearbyCharacter = 0;
							currentCharacter = 0;
						}

						moveDirection = 0;
						interacting = false;
						pendingChoice = 99;
						messagePending = true;
						return;
					}
				}

				// Kind 3 shows the player inside the object (frame 1 or 2 by gender) and hides and
				// stops the player. Kind 1 animates the object, using the exercise cycle in the
				// fitness room. Kinds 0 and 2 advance one frame, and kind 4 keeps its own
				// animation.
				pendingChoice = objectIndex;
				if (currentRoomObjects[pendingChoice][3] == 3) {
					if (playerGenderIndex == 1) {
						objectSprites[objectIndex].setFrame(1);
					} else {
						objectSprites[objectIndex].setFrame(2);
					}

					hidePlayer = true;
					blocked = true;
				} else if (currentRoomObjects[pendingChoice][3] == 1) {
					if (screenId == 4) {
						objectSprites[objectIndex].setAnimation(exerciseFrames);
					} else if (playerGenderIndex == 1) {
						objectSprites[objectIndex].setAnimation(walkLeft);
					} else {
						objectSprites[objectIndex].setAnimation(walkRight);
					}

					animatedObject = objectIndex;
					hidePlayer = true;
				} else if (currentRoomObjects[pendingChoice][3] != 4) {
					objectSprites[objectIndex].nextFrame();
				}

				nearbyCharacter = 0;
				return;
			}

			// Tiles 41 to 50 mean character 1 to 10 can be addressed; the whole range 31 to 63
			// counts as a talk spot.
			if (currentTile > 30 && currentTile < 64) {
				nearCharacter = true;
				nearbyCharacter = currentTile - 40;
			}
			return;
		}
	}

	/**
	 * Ends the use of pendingChoice: restores the object's frames, records it in usedObjects,
	 * applies its stat changes and sets its time cost, which paintFrame adds after a one-second
	 * loading pause. It does nothing on a talk tile or while a previous activity still counts
	 * down. E.g. the penthouse bed (id 1, 8 quarter hours) gives looks +2 and humor -1 and costs
	 * 120 minutes.
	 */
	private static void endChoice() {
		if (currentTile > 40 && currentTile < 51 || activityLock) {
			return;
		}

		updateState = 1;
		if (currentRoomObjects[pendingChoice][3] == 3) {
			objectSprites[pendingChoice].setFrame(0);
		} else if (currentRoomObjects[pendingChoice][3] == 1) {
			objectSprites[pendingChoice].setAnimation(resetFrames);
		} else if (currentRoomObjects[pendingChoice][3] == 2) {
			objectSprites[pendingChoice].nextFrame();
		}

		int slot;
		// a full list takes the last slot again
		for (slot = 0; slot < usedObjects.length - 1 && usedObjects[slot] != -1; ++slot) {
			;
		}

		if (slot <= usedObjects.length - 1) {
			usedObjects[slot] = pendingChoice;
			// Stat changes follow the object id, not the slot; ids not listed change nothing.
			switch (currentRoomObjects[pendingChoice][0]) {
			case 1:
				adjustStats(2, 0, -1, 0);
				break;
			case 2:
				adjustStats(-1, 0, 0, 0);
				break;
			case 3:
				adjustStats(-2, 0, 1, -1);
				break;
			case 6:
				adjustStats(2, 0, 0, 0);
				break;
			case 8:
				adjustStats(-2, 0, 0, 1);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				adjustStats(0, 0, 0, 1);
				break;
			case 22:
				adjustStats(1, 0, -1, 1);
				break;
			case 25:
			case 26:
				adjustStats(-2, 0, 2, -2);
				break;
			case 27:
				adjustStats(2, 1, 0, 2);
				break;
			case 28:
				adjustStats(-2, 0, 0, -1);
				break;
			default:
				break;
			}

			hidePlayer = false;
			animatedObject = 0;
			waiting = true;
			activityLock = true;
			lastActionTime = System.currentTimeMillis();
			// Duration in quarter hours times 15 gives minutes.
			timeCost = currentRoomObjects[pendingChoice][5] * 15;
			statusVisible = false;
			interacting = false;
			pendingChoice = 99;
		}

		updateState = 0;
	}

	// orders the visible sprites by their bottom edge for painting
	private static void sortSprites() {
		// A bubble sort over at most five entries; it swaps only on a strictly lower bottom, so
		// ties keep their order.
		spriteCount = 0;

		for (byte i = 0; i < 5; ++i) {
			if (sprites[i].image != null) {
				spriteOrder[spriteCount++] = i;
			}
		}

		for (byte pass = 0; pass < spriteCount; ++pass) {
			for (byte i = 0; i < spriteCount - 1; ++i) {
				if (sprites[spriteOrder[i]].y + sprites[spriteOrder[i]].height > sprites[spriteOrder[i + 1]].y
						+ sprites[spriteOrder[i + 1]].height) {
					byte swap = spriteOrder[i + 1];
					spriteOrder[i + 1] = spriteOrder[i];
					spriteOrder[i] = swap;
				}
			}
		}
	}

	/**
	 * Paints the elevator (pointer, player, sliding doors) or a room; the win screen paints
	 * nothing here. In a room it reads the tile under the player and acts on the elevator and
	 * day-end triggers. It then paints the furniture slot by slot, each after the sprites whose
	 * bottom lies between the previous object's depth and its own, so figures behind furniture are
	 * covered.
	 */
	public static final void paintRoom(Graphics g, int screen) {
		sortSprites();
		switch (screenId) {
		case 6:
			handSprite.setPosition(handX, handY);
			handSprite.paint(g);
			// The player stands at a fixed spot in the car.
			sprites[0].setPosition(mapOffsetX + 45, 70 + roomY);
			sprites[0].paint(g);
			// With frameTime at 0 the first branch holds on every call, so the doors move one step
			// per paint.
			frameTime = 0L;
			if (frameTime == 0L && doorsClosing || doorsClosing
					&& frameTime + 64L < System.currentTimeMillis()) {
				// The doors close fast, then slow: +3 px up to 24, +2 up to 34, +1 up to 47.
				if (doorWidth < 24) {
					doorWidth += 3;
				} else if (doorWidth >= 24 && doorWidth < 34) {
					doorWidth += 2;
				} else if (doorWidth >= 34 && doorWidth < 47) {
					++doorWidth;
				} else {
					doorWidth = 47;
				}
			} else if (frameTime == 0L && doorsOpening || doorsOpening
					&& frameTime + 64L < System.currentTimeMillis()) {
				// Opening mirrors it; at width 0 the closed-shop text from isShopClosed opens.
				if (doorWidth >= 34) {
					doorWidth -= 3;
				} else if (doorWidth >= 24 && doorWidth < 34) {
					doorWidth -= 2;
				} else if (doorWidth > 0 && doorWidth <= 24) {
					--doorWidth;
				} else {
					doorWidth = 0;
					doorsOpening = false;
					doorsShut = false;
					currentCharacter = nearbyCharacter;
					messagePending = true;
				}
			}

			if (doorsClosing || doorsOpening) {
				g.setColor(94, 94, 92);
				g.fillRect(mapOffsetX + 11, 37 + roomY, doorWidth, 113);
				g.setColor(0, 0, 0);
				g.drawLine(mapOffsetX + 11 + doorWidth, 37 + roomY,
						mapOffsetX + 11 + doorWidth, 149 + roomY);
				g.setColor(94, 94, 92);
				g.fillRect(mapOffsetX + 105 - 1 - doorWidth, 37 + roomY,
						doorWidth, 113);
				g.setColor(0, 0, 0);
				g.drawLine(mapOffsetX + 105 - 1 - doorWidth, 37 + roomY,
						mapOffsetX + 105 - 1 - doorWidth, 149 + roomY);
			}

			// doorsShut is only set below, so the floor is left on the frame after the doors reach
			// 47. Arriving costs 15 minutes.
			if (doorsShut && !floorClosed) {
				advanceClock(15);
				enterScreen(selectedFloor);
			} else if (doorsShut && floorClosed) {
				doorsOpening = true;
				doorsClosing = false;
			}

			if (doorWidth == 47) {
				doorsShut = true;
				return;
			}
			break;
		case 7:
			return;
		default:
			int lastDepth = 0;
			sprites[0].setPosition(mapOffsetX + playerX, playerY);
			computeTileCursor();
			// currentTile is the raw map value; interactWith masks it later.
			currentTile = roomMap[tileIndex];
			if (currentTile >= 0 && currentTile <= 128) {
				currentTile = Math.abs(roomMap[tileIndex]);
			}

			int tileValue = currentTile;
			// Tile 32 leads into the elevator.
			if (currentTile == 32 && screenId != 6) {
				skipNextEnter = false;
				enterScreen(6);
			}

			if (nightWon) {
				endDay();
			}

			for (int i = 0; i < objectSprites.length; ++i) {
				if (objectSprites[i].image != null) {
					interactWith(i);
					// Depth is the screen y of the object's row.
					int depth = mapBaseY + currentRoomObjects[i][2] * 12;

					for (int j = 0; j < spriteCount; ++j) {
						int bottom;
						// The player is skipped here when hidden or when standing on a tile of 64
						// or more; it is then painted after everything else.
						if ((bottom = sprites[spriteOrder[j]].y
								+ sprites[spriteOrder[j]].height) > lastDepth
								&& bottom <= depth
								&& (!hidePlayer || spriteOrder[j] != 0)
								&& (spriteOrder[j] != 0 || tileValue < 64)) {
							sprites[spriteOrder[j]].paint(g);
						}
					}

					lastDepth = depth;
					// Objects are anchored by their lower right: x = mapOffsetX + column * 12 -
					// (width - 18), with the bottom 12 px below the row's top. A 30 px object in
					// column 9 starts at mapOffsetX + 96.
					objectSprites[i].setPosition(mapOffsetX
							+ currentRoomObjects[i][1] * 12
							- (objectSprites[i].width - 12 - 6),
							depth - (objectSprites[i].height - 12));
					objectSprites[i].paint(g);
				}
			}

			// Sprites standing lower than every object are painted last.
			for (int j = 0; j < spriteCount; ++j) {
				if (sprites[spriteOrder[j]].y + sprites[spriteOrder[j]].height > lastDepth
						&& (!hidePlayer || spriteOrder[j] != 0)) {
					sprites[spriteOrder[j]].paint(g);
				}
			}

			// The player is painted on top when standing on a draw-on-top tile or on the examine
			// spots -116 and -118.
			if (tileValue >= 64 && !hidePlayer || !hidePlayer
					&& tileValue == -116 || !hidePlayer && tileValue == -118) {
				sprites[0].paint(g);
			}

			if (showBubble && !hidePlayer) {
				bubbleSprite.setPosition(sprites[0].x + 13,
						sprites[0].y - bubbleSprite.height);
				bubbleSprite.paint(g);
			}
			break;
		}
	}

	/**
	 * Ends a won day: clears the room, doubles the score and adds 5 per day index, then shows the
	 * win screen. E.g. a score of 40 on day 2 becomes 90.
	 */
	private static void endDay() {
		transitioning = true;
		nearbyCharacter = 0;
		selectedFloor = 0;
		currentTile = 0;
		++endingCount;
		background = null;
		handImage = null;
		if (sceneObjects != null) {
			releaseSprites();
		}

		score = score * 2 + day * 5;
		calendarOpen = false;
		statusVisible = false;
		weekdayVisible = false;
		messagePending = false;
		lastActionTime = System.currentTimeMillis();
		message = "";
		skipNextEnter = false;
		enterScreen(7);
		settle();
		transitioning = false;
	}

	/**
	 * Maps the player's centre x and feet y to a tile; every branch gives tileRow * 15 +
	 * tileColumn. With the player at (72, 72): column (72 + 13) / 12 = 7, row (72 + 70 - 72) / 12
	 * = 5, index 82.
	 */
	public static final void computeTileCursor() {
		tileColumn = (playerX + playerWidth / 2) / 12;
		tileRow = (playerY + playerHeight - mapBaseY) / 12;
		tileIndex = tileRow * tileColumn;
		if (tileColumn == 0) {
			tileIndex = tileRow * 15;
			return;
		}

		if (tileRow == 0) {
			tileIndex = tileColumn;
			return;
		}

		if (tileRow != 0 && tileColumn != 0) {
			tileIndex = tileRow * 15 + tileColumn;
		}
	}

	/**
	 * Reads the absolute value of the tile next to the player in that direction: 15 apart
	 * vertically, 1 apart horizontally. -128 thus becomes 128 and blocks. At a map edge, or with
	 * direction 0, neighborTile keeps its last value.
	 */
	public static final void lookAtNeighbor(int direction) {
		if (direction == 1 && tileRow - 1 >= 0) {
			neighborTile = Math.abs(roomMap[tileIndex - 14 - 1]);
			return;
		}

		if (direction == 2 && tileRow + 1 <= 10) {
			neighborTile = Math.abs(roomMap[tileIndex + 14 + 1]);
			return;
		}

		if (direction == 4 && tileColumn + 1 <= 14) {
			neighborTile = Math.abs(roomMap[tileIndex + 1]);
			return;
		}

		if (direction == 3 && tileColumn - 1 >= 0) {
			neighborTile = Math.abs(roomMap[tileIndex - 1]);
		}
	}

	/**
	 * Sets the clock to 11:00:00 and stops the one-second timer until paintFrame restarts it.
	 */
	private static void resetClock() {
		seconds = 0;
		secondStartTime = 0L;
		hour = 11;
		minutes = 0;
		hourPad = "";
		minutePad = "0";
		secondPad = "0";
		clockText = "11:00:00";
		clockDirty = false;
		clockTicks = 0;
	}

	/**
	 * Adds minutes to the clock. Crossing an hour starts the loading pause and sets hourPassed so
	 * the room reloads for the new hour; adding 2 or 5 minutes instead reopens the message box.
	 * Either way the weekday banner comes in, restarting if already shown. E.g. 11:50 + 15 gives
	 * 12:05, and 11:10 + 120 gives 13:10.
	 */
	private static void advanceClock(int amount) {
		int hours = amount / 60;
		int rest = amount - 60 * hours;
		if (amount + minutes < 60) {
			minutes += amount;
		} else {
			if (hours == 0) {
				hours = 1;
				if (minutes + amount >= 60) {
					hours = (minutes + amount) / 60;
					rest = minutes + amount - 60;
					minutes = 0;
				}
			}

			hour += hours;
			minutes += rest;
		}

		if (hours > 0) {
			waiting = true;
			activityLock = true;
			lastActionTime = System.currentTimeMillis();
			messagePending = false;
			message = "";
			hourPassed = true;
		} else if (amount == 2 || amount == 5) {
			messagePending = true;
		}

		if (minutes < 10) {
			minutePad = "0";
		} else {
			minutePad = "";
		}

		if (weekdayVisible) {
			weekdayReset = true;
		}

		weekdayVisible = true;
	}

	/**
	 * Advances the in-game clock by one second once a second has passed since paintFrame restarted
	 * the timer, carrying into minutes and hours and wrapping at midnight, and rebuilds clockText.
	 * It then handles time-based events: a new day between 00:00 and 05:00 on the hour, a room
	 * reload at every full hour for the new schedule, and moving the player into the elevator when
	 * the current shop closes.
	 */
	public static final void tickClock() {
		if (System.currentTimeMillis() >= secondStartTime + 1000L) {
			if (seconds <= 59) {
				++seconds;
				clockDirty = true;
				if (seconds < 10) {
					secondPad = "0";
				} else {
					secondPad = "";
				}
			}

			if (minutes <= 59 && seconds >= 60) {
				++minutes;
				seconds = 0;
				secondPad = "0";
				if (minutes < 10) {
					minutePad = "0";
				} else {
					minutePad = "";
				}
			}

			if (hour <= 23 && minutes >= 60) {
				++hour;
				minutes = 0;
				seconds = 0;
				secondPad = "0";
				minutePad = "0";
				if (hour < 10) {
					hourPad = "0";
				} else {
					hourPad = "";
				}
			}

			if (hour >= 24) {
				hour = 0;
				seconds = 0;
				minutes = 0;
				hourPad = "0";
				secondPad = "0";
				minutePad = "0";
			}

			clockTicks = 0;
			if (clockDirty) {
				clockText = new StringBuffer().append(hourPad).append(hour)
						.append(":").append(minutePad).append(minutes)
						.append(":").append(secondPad).append(seconds)
						.toString();
				clockDirty = false;
			}

			// From midnight to 05:00, on the hour, the next day starts.
			if (minutes == 0 && hour >= 0 && hour <= 5 && seconds == 0) {
				nextDay();
			} else if (hour > 23) {
				resetClock();
				if (day < 4) {
					nextDay();
				} else {
					creditsStarting = true;
				}
			}

			// Each full hour reloads the current screen with its background kept and the
			// used-object list cleared.
			if (minutes == 0 && seconds == 0 && hour > 0
					&& !GameCanvas.introSkipped) {
				resetPlayerPosition();
				noReload = true;
				waiting = true;
				activityLock = true;
				lastActionTime = System.currentTimeMillis();
				skipNextEnter = false;
				resetOccupants();
				enterScreen(screenId);
			}

			// isShopClosed reads selectedFloor, which still names the room entered. At 18:00:00 in
			// the boutique the hourly reload runs first and then the player is moved into the
			// elevator; the explanation appears a few frames later through outroCounter.
			if (screenId != 7 && screenId != 6 && isShopClosed()) {
				if (screenId == 3) {
					message = "Die haben mich einfach rausgeschmissen. Nicht zu glauben wie fr\u00fch die zumachen.";
				} else if (screenId == 2) {
					message = "Das Cafe war pl\u00f6tzlich wie leer gefegt. Ich glaube die haben einfach zu gemacht.";
				}

				currentTile = 0;
				selectedFloor = 0;
				sceneObjects = null;
				resetOccupants();
				releaseObjects();
				releaseSprites();
				skipNextEnter = false;
				noReload = false;
				nearbyCharacter = 0;
				currentCharacter = 0;
				enterScreen(6);
				outroCounter = 1;
				weekdayVisible = false;
			}
		}
	}

	/**
	 * Paints one frame and advances the game, always returning false; drawState is 1 while it
	 * runs. It starts a game when needed, shows wait and loading frames, and scrolls the ending
	 * text once the week is over. Otherwise it runs the dialog, talk, waiting, room or win screen
	 * branch, then the idle animations, the 125 ms movement tick, text boxes, the clock, the
	 * overlays and the soft key label.
	 */
	public static final boolean paintFrame(Graphics g, boolean fullRepaint) {
		if (!gameReady && !showWaitMessage) {
			startGame(GameCanvas.playerGender);
			return false;
		}

		if (showWaitMessage) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(-1);
			String text = "Bitte warten!";
			g.drawString(text,
					0 + (screenWidth - g.getFont().stringWidth(text)) / 2,
					0 + (screenHeight - g.getFont().getHeight()) / 2, 0);
			showWaitMessage = false;
			return false;
		}

		// A dialog reload spreads over two frames: the first paints the loading clock, the second
		// reloads.
		if (reloadingDialog && !drawn) {
			paintLoading(g);
			drawn = true;
			return false;
		}

		if (reloadingDialog && drawn) {
			reloadDialog();
		}

		// At 11:00:00, the start of a day, both overlays come in.
		if (seconds == 0 && hour == 11 && minutes == 0) {
			statusVisible = true;
			weekdayVisible = true;
		}

		if (transitioning) {
			return false;
		}

		drawState = 1;
		if (!dialogOpen && !messagePending && !calendarOpen
				&& !inDialogChoice && !interacting) {
			hidePlayer = false;
		}

		if (!inDialogChoice && !calendarOpen && currentTile == 0 && interacting
				&& !dialogOpen && !messagePending) {
			interacting = false;
		}

		// Any open text box hides the player.
		if (inDialogChoice || messagePending) {
			hidePlayer = true;
		}

		if (!gamePaused) {
			if (ended) {
				// On the first ending frame, builds the text, with stats filled in if a night was
				// won, and appends the creator text. The font size follows the screen: both sides
				// above 230 give large, above 120 medium, otherwise small.
				if (creditsStarting) {
					creditsStarting = false;
					drawState = 0;
					updateState = 0;
					transitioning = false;
					lastActionTime = 0L;
					musicPlayer.stopTrack(0);
					int lineHeight = Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
					scrollPhase = 0;
					TextPanel.reset();
					if (endingCount > 0) {
						endingText = lang.getText("end");
						endingText = replaceToken(endingText, "%LOOK%",
								String.valueOf(looks));
						endingText = replaceToken(endingText, "%CHARISMA%",
								String.valueOf(charisma));
						endingText = replaceToken(endingText, "%HUMOR%",
								String.valueOf(humor));
						endingText = replaceToken(endingText, "%VALOR%",
								String.valueOf(courage));
					} else {
						endingText = lang.getText("end2");
					}

					endingText = new StringBuffer().append(endingText)
							.append(lang.getText("creator")).toString();
					textRenderer.append(endingText);
					if (screenHeight > 100 && screenWidth > 100) {
						if (screenHeight > 120 && screenWidth > 120) {
							if (screenHeight > 230 && screenWidth > 230) {
								textRenderer.setBounds(8, 0, screenWidth - 8,
										screenHeight + lineHeight, Font.SIZE_LARGE);
							} else {
								textRenderer.setBounds(8, 0, screenWidth - 8,
										screenHeight + lineHeight, Font.SIZE_MEDIUM);
							}
						} else {
							textRenderer.setBounds(8, 0, screenWidth - 8,
									screenHeight + lineHeight, Font.SIZE_SMALL);
						}
					} else {
						textRenderer.setBounds(8, 0, screenWidth - 8,
								screenHeight + lineHeight, Font.SIZE_SMALL);
					}

					// The text starts just below the screen.
					creditsOffset = screenHeight;
				}

				// Phase 0 moves the text up 1 px per frame and scrolls one line per line height
				// until the last page is reached; phase 1 moves that page off and starts again
				// from the bottom.
				if (scrollPhase == 0) {
					if (--creditsOffset <= -TextPanel.lineHeight) {
						creditsOffset = 0;
						TextPanel.scroll(1);
						if (TextPanel.scrollPos == TextPanel.lineCount
								- TextPanel.pageLines) {
							++scrollPhase;
						}
					}
				} else if (--creditsOffset <= -TextPanel.pageLines
						* TextPanel.lineHeight) {
					scrollPhase = 0;
					creditsOffset = screenHeight;
					TextPanel.wrap();
				}

				g.setColor(13475430);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(2105376);
				// The text is drawn twice: once 1 px higher with cursor -1 in the first colour,
				// then in the second colour on top.
				TextPanel.setOffset(creditsOffset - 1);
				TextPanel.setCursor(-1);
				TextPanel.paint(g, true, false);
				TextPanel.setCursor(0);
				TextPanel.setOffset(creditsOffset);
				g.setColor(16777215);
				TextPanel.paint(g, true, false);
				drawState = 0;
				return false;
			}

			// Starts the one-second clock timer and clears the screen once.
			if (clockTicks == 0 && !frozen) {
				secondStartTime = System.currentTimeMillis();
				clockTicks = 1;
				if (!dialogOpen) {
					g.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					g.setColor(16777215);
				}
			}

			computeTileCursor();
			lookAtNeighbor(moveDirection);
			if (dialogOpen) {
				// The dialog is repainted only when asked to or on a full repaint; a paint failure
				// marks a small square instead of ending the frame.
				if (fullRepaint || redrawDialog) {
					g.drawImage(background, roomX, roomY, 0);

					try {
						paintRoom(g, screenId);
					} catch (Exception e) {
						g.setColor(255, 255, 255);
						g.fillRect(5, 5, 5, 5);
					}

					if (currentCharacter != 0) {
						paintChatBox(g, false, false, fullRepaint, redrawDialog);
					}
				}
			} else if (talkPending) {
				talkRequested = false;
				talkPending = false;
				showCharacterReply();
			} else if (talkRequested) {
				paintLoading(g);
				talkPending = true;
			} else if (waiting) {
				drawState = 1;
				if (!dialogOpen) {
					paintLoading(g);
				}

				// The loading clock stays for at least 1000 ms.
				if (fadeStartTime == 0L) {
					fadeStartTime = System.currentTimeMillis();
				}

				if (fadeStartTime + 1000L < System.currentTimeMillis()) {
					fadeStartTime = 0L;
					// An hour change reloads the room for the new schedule.
					if (hourPassed) {
						hourPassed = false;
						resetFrameSlots();
						enterScreen(screenId);
					} else if (!GameCanvas.introSkipped) {
						hidePlayer = false;
						// An activity's time is added after the pause. If it ends past midnight,
						// e.g. 23:50 plus 15 minutes, the player goes to the penthouse; this check
						// runs before advanceClock changes the time.
						if (timeCost > 0) {
							resetPlayerPosition();
							if (hour == 23 && minutes + timeCost >= 60) {
								screenId = 0;
							}

							advanceClock(timeCost);
							timeCost = 0;
							resetFrameSlots();
							noReload = false;
							skipNextEnter = false;
							enterScreen(screenId);
							// The next enterScreen call is swallowed once.
							skipNextEnter = true;
							statusVisible = true;
						}

						waiting = false;
						activityLock = false;
						drawState = 0;
					}
				}
			} else if (screenId != 7) {
				g.drawImage(background, roomX, roomY, 0);

				try {
					paintRoom(g, screenId);
				} catch (Exception e) {
					g.setColor(255, 255, 255);
					g.fillRect(5, 5, 5, 5);
				}

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0);
				// Blacks out the strip left of the centred room.
				g.fillRect(0, 0, mapOffsetX, GameCanvas.screenHeight);
			} else {
				statusVisible = false;
				weekdayVisible = false;
				g.setColor(986895);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				Resources.drawImage(g, background, 0, 0, 3);
				// Win screen: the summary for the day appears 250 ms after arrival, once.
				if (!summaryShown && summaryTime == 0L) {
					summaryTime = System.currentTimeMillis();
				}

				if (!summaryShown
						&& summaryTime + 250L < System.currentTimeMillis()) {
					switch (day) {
					case 0:
						message = new StringBuffer()
								.append("Der erste Tag ist um und du hast es tats\u00e4chlich geschafft jemanden in dein Bett zu kriegen.\nDu hast folgende Eigenschaften erreicht:\nAussehen=")
								.append(looks).append("\nCharisma=")
								.append(charisma).append("\nHumor=")
								.append(humor).append("\nMut=")
								.append(courage).toString();
						break;
					case 1:
						message = new StringBuffer()
								.append("Tag zwei ist vorbei, und du konntest mit deinem Charme jemanden \u00fcberzeugen dich in deinem Liebesnest zu begl\u00fccken.\nDeine Eigenschaften \u00e4ndern sich wie folgt:\nAussehen=")
								.append(looks).append("\nCharisma=")
								.append(charisma).append("\nHumor=")
								.append(humor).append("\nMut=")
								.append(courage).toString();
						break;
					case 2:
						message = new StringBuffer()
								.append("Am dritten Tag musstest du die Nacht nicht alleine verbringen.\nHier deine Eigenschaften:\nAussehen=")
								.append(looks).append("\nCharisma=")
								.append(charisma).append("\nHumor=")
								.append(humor).append("\nMut=")
								.append(courage).toString();
						break;
					case 3:
						message = new StringBuffer()
								.append("Den vierten Tag musstest du nicht alleine im Bett verbringen, das muss dir erst mal jemand nachmachen.\nDie Liste deiner Eigenschaften:\nAussehen=")
								.append(looks).append("\nCharisma=")
								.append(charisma).append("\nHumor=")
								.append(humor).append("\nMut=")
								.append(courage).toString();
						break;
					case 4:
						message = new StringBuffer()
								.append("Der letzte Tag war f\u00fcr dich ein voller Erfolg. Mit deinem Partner hattest du eine aufregende Nacht. Dein Flirtpartner scheint sogar ernstere Absichten zu haben. \n\u00dcbersicht \u00fcber deine Eigenschaften :\nAussehen=")
								.append(looks).append("\nCharisma=")
								.append(charisma).append("\nHumor=")
								.append(humor).append("\nMut=")
								.append(courage).toString();
						break;
					default:
						break;
					}

					currentCharacter = nearbyCharacter;
					messagePending = true;
					summaryShown = true;
				}
			}

			if (musicPending && screenId != 6 && screenId != 7) {
				musicPlayer.playTrack(musicTrack, 0);
				musicPending = false;
			}

			if (idleTime == 0L) {
				idleTime = System.currentTimeMillis();
			}

			// Each second, a random entry of the random-frame list gets a random frame 0 to 3, and
			// running gestures are put on hold and stopped.
			if (idleTime + 1000L < System.currentTimeMillis()) {
				idleTime = 0L;
				randomSlot = Math.abs(random.nextInt() % 4);
				if (randomFrameSprites[randomSlot] > 0) {
					sprites[randomFrameSprites[randomSlot]].setFrame(Math
							.abs(random.nextInt() % 4));
				}

				if (blinkOn) {
					blinkHold = true;

					for (int i = 1; i < 5; ++i) {
						if (gestureSprites[randomSlot] > 0
								&& sprites[gestureSprites[randomSlot]] != null) {
							sprites[gestureSprites[randomSlot]].setAnimation(idleRight);
						}

						if (nodSprites[randomSlot] > 0
								&& sprites[nodSprites[randomSlot]] != null) {
							sprites[nodSprites[randomSlot]].setAnimation(idleRight);
						}
					}
				}
			}

			if (gestureTime == 0L) {
				gestureTime = System.currentTimeMillis();
			}

			// Every 125 ms the gesture cycle moves on: it starts gestures and nods on a random
			// entry, or ends a held cycle.
			if (gestureTime + 125L < System.currentTimeMillis()) {
				if (!blinkOn && !blinkHold) {
					blinkOn = true;
					randomSlot = Math.abs(random.nextInt() % 4);
					if (gestureSprites[randomSlot] > 0
							&& gestureSprites[randomSlot] > 0
							&& sprites[gestureSprites[randomSlot]] != null) {
						sprites[gestureSprites[randomSlot]].setAnimation(gestureFrames);
					}

					if (nodSprites[randomSlot] > 0 && nodSprites[randomSlot] > 0
							&& sprites[nodSprites[randomSlot]] != null) {
						sprites[nodSprites[randomSlot]].setAnimation(nodFrames);
					}
				} else if (blinkOn && blinkHold) {
					blinkHold = false;
					blinkOn = false;
				}

				gestureTime = 0L;
			}

			if (frameTime == 0L) {
				frameTime = System.currentTimeMillis();
			}

			// Every 125 ms idle and object animations advance. The player then moves 6 px (half a
			// tile) if the tile ahead is below 128, no object is in use and the map edge is not
			// reached; otherwise it stops in the standing pose. That is 48 px per second.
			if (frameTime + 125L < System.currentTimeMillis()) {
				frameTime = 0L;

				for (int i = 0; i < 4; ++i) {
					if (gestureSprites[i] > 0 && sprites[gestureSprites[i]] != null) {
						sprites[gestureSprites[i]].nextFrame();
					}

					if (nodSprites[i] > 0 && sprites[nodSprites[i]] != null) {
						sprites[nodSprites[i]].nextFrame();
					}
				}

				if (animatedObject > 0) {
					objectSprites[animatedObject].nextFrame();
				}

				if (activeObject != 99) {
					objectSprites[activeObject].nextFrame();
				}

				if (activeCharacter != 99) {
					sprites[activeCharacter].nextFrame();
				}

				if (neighborTile < 128 && !interacting) {
					blocked = false;
					if (moveDirection != 0) {
						sprites[0].nextFrame();
					}
				} else {
					blocked = true;
				}

				switch (moveDirection) {
				case 1:
					if (!blocked && tileRow > 0) {
						playerY -= 6;
						break;
					}
					sprites[0].setAnimation(idleUp);
					break;
				case 2:
					if (!blocked && tileRow < 10) {
						playerY += 6;
						break;
					}
					sprites[0].setAnimation(idleDown);
					break;
				case 3:
					if (!blocked && tileColumn > 0) {
						playerX -= 6;
						break;
					}
					sprites[0].setAnimation(idleLeft);
					break;
				case 4:
					if (!blocked && tileColumn < 14) {
						playerX += 6;
						break;
					}
					sprites[0].setAnimation(idleRight);
					break;
				default:
					break;
				}

				if (moveDirection != 0) {
					sortSprites();
				}

				if (blocked) {
					moveDirection = 0;
				}
			}
		}

		if (messagePending && message != null && !GameCanvas.introSkipped) {
			paintChatBox(g, true, false, fullRepaint, true);
		}

		// The closed-shop text opens five frames after the player was moved into the elevator.
		if (outroCounter > 0 && !GameCanvas.introSkipped) {
			if (outroCounter > 5) {
				currentCharacter = nearbyCharacter;
				messagePending = true;
				outroPending = true;
				outroCounter = 0;
			} else {
				++outroCounter;
			}
		}

		// The clock runs only while its timer is started and nothing is open.
		if (clockTicks == 1 && !frozen && !busy && !dialogOpen && !dialogOpen
				&& !messagePending && !calendarOpen && !inDialogChoice
				&& !interacting) {
			tickClock();
		}

		if ((weekdayPinned || weekdayVisible) && !GameCanvas.introSkipped
				&& !dialogOpen && !inDialogChoice && !messagePending) {
			paintWeekdayBanner(g);
		}

		if ((statusPinned || statusVisible) && !GameCanvas.introSkipped
				&& !dialogOpen && !inDialogChoice && !messagePending) {
			paintStatusBars(g);
		}

		// Keys are accepted again before the soft key label is drawn.
		drawState = 0;
		paintHud(g);
		return false;
	}

	// soft key label that slides out of the screen a while after entering
	private static void paintHud(Graphics g) {
		// The label stays for 7.5 s, then slides down 1 px every 125 ms and is gone once it has
		// moved more than the small font height; at 8.5 s it is 8 px down.
		int offset = 0;
		long elapsed;
		if ((elapsed = System.currentTimeMillis() - hudShownTime) > 7500L) {
			offset = (int) ((elapsed - 7500L) / 125L);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		if (offset != 0) {
			if (offset < GameCanvas.smallFontHeight || overlayShown == 1) {
				overlayShown = 0;
			}

			if (offset > GameCanvas.smallFontHeight) {
				return;
			}
		}

		Resources.setFont(g, GameCanvas.smallFont);
		Resources.setDrawColor(g, 16711680);
		g.fillRoundRect(GameCanvas.menuLabelX, GameCanvas.menuLabelY + offset,
				GameCanvas.labelWidth + GameCanvas.spaceWidth,
				GameCanvas.smallFontHeight, 5, 5);
		Resources.setDrawColor(g, 16777215);
		Resources.drawText(g, GameCanvas.menuLabel, 0 + screenWidth
				- GameCanvas.labelWidth - GameCanvas.spaceWidth / 2, 2
				+ screenHeight - GameCanvas.smallFontHeight + offset, 0);
		overlayShown = 1;
	}

	/**
	 * Loads the help text on the first paint after helpReload is set and fits it to the screen;
	 * later paints redraw only when the scroll position changed or a full repaint is asked for.
	 */
	public static final void paintHelp(Graphics g, boolean fullRepaint) {
		if (helpReload == 1) {
			helpReload = 0;
			scrollKey = -1;
			TextPanel.reset();
			textRenderer.append(lang.getText("h"));
			Resources.fitToScreen(textRenderer, screenWidth, screenHeight);
		}

		Resources.setDrawColor(g, 13475430);
		if (!fullRepaint && scrollKey == TextPanel.getScrollKey()) {
			g.fillRect(0, 0, screenWidth, 0);
			return;
		}

		scrollKey = (byte) TextPanel.getScrollKey();
		g.fillRect(0, 0, screenWidth, screenHeight);
		Resources.setDrawColor(g, 16777215);
		TextPanel.paint(g, true, true);
	}

	/**
	 * Up and down scroll a line, left and right a page; any other key returns to the main menu and
	 * arms a reload for the next visit.
	 */
	public static final void handleHelpKey(int key) {
		if (GameKeys.isUp(key)) {
			TextPanel.scroll(-1);
			return;
		}

		if (GameKeys.isDown(key)) {
			TextPanel.scroll(1);
			return;
		}

		if (GameKeys.isLeft(key)) {
			TextPanel.pageUp();
			return;
		}

		if (GameKeys.isRight(key)) {
			TextPanel.pageDown();
			return;
		}

		TextPanel.reset();
		settle();
		canvas.showMainMenu();
		helpReload = 1;
	}

	/**
	 * Stops the music and reports the score to the canvas.
	 */
	private static void submitScore() {
		musicPlayer.stopTrack(0);
		if (cheatTriggered == 1) {
			canvas.handleScoreResult(true, score);
			return;
		}

		canvas.handleScoreResult(true, score);
	}

	/**
	 * Checks the character's current dialog against where and when it should take place. A dialog
	 * without an appointment, or an appointment in this room that is unbooked or booked for the
	 * entry covering now, opens the conversation after a stat snapshot. Booked elsewhere or for
	 * another time gives a "see you then" text; unbooked and elsewhere gives a "not available"
	 * text.
	 */
	private static void startAppointment(int characterIndex) {
		int room = screenId;
		int slot = findCurrentSlot();
		int appointmentRoom = -1;
		int appointmentSlot = -1;
		int index;
		if ((index = findAppointmentIndex(dialogIds[characterIndex])) != -1) {
			appointmentRoom = appointments[index][1];
			appointmentSlot = appointments[index][2];
		}

		if (room != appointmentRoom && appointmentRoom != -1
				&& appointmentSlot == -1) {
			message = replaceToken("%NAME% ist im Moment nicht ansprechbar.",
					"%NAME%", characterNames[characterIndex]);
			messagePending = true;
			return;
		}

		if (room != appointmentRoom && appointmentRoom != -1
				|| slot != appointmentSlot && appointmentSlot != -1) {
			// " hier" is added when the meeting is in this room.
			if (room != appointmentRoom) {
				locationSuffix = "";
			} else {
				locationSuffix = " hier";
			}

			message = formatMessage(new StringBuffer()
					.append("Ich habe im Moment leider keine Zeit, aber ich dachte wir w\u00fcrden uns %DATE% zwischen %TIME% Uhr")
					.append(locationSuffix)
					.append(" %LOCATION% wieder sehen.").toString(),
					dialogIds[characterIndex]);
			messagePending = true;
			return;
		}

		savedLooks = looks;
		savedCharisma = charisma;
		savedHumor = humor;
		savedCourage = courage;
		openDialogFiles(characterIds[characterIndex]);
		loadDialogFor(dialogIds[characterIndex]);
		eventPending = true;
		dialogOpen = true;
	}

	/**
	 * Opens /dialog<n>.dat and /text<n>.dat for file number n = characterIds[index], plus the
	 * shared events file, and enters answer choice.
	 */
	private static boolean openDialogFiles(int characterId) {
		dialogFile = new TextBundle(new StringBuffer().append("/dialog")
				.append(characterId).append(".dat").toString());
		textFile = new TextBundle(new StringBuffer().append("/text")
				.append(characterId).append(".dat").toString());
		eventFile = new TextBundle("/events.dat");
		inDialogChoice = true;
		redrawDialog = true;
		return true;
	}

	/**
	 * Loads a dialog tree and works out which answers the player may pick. A tree with one entry
	 * or none, or a missing id, leaves choice mode and returns false; otherwise it returns true.
	 * An answer is unlocked when all four stats meet its requirements; the closing answer -2 has
	 * none.
	 */
	private static boolean loadDialogFor(int dialogId) {
		currentDialogId = dialogId;
		dialogFinished = false;
		answerPanel = 0;
		if (loadDialogTree(dialogId)) {
			if (answerIds.length > 1) {
				answerUnlocked = new boolean[answerIds.length];

				for (int i = 0; i < answerIds.length; ++i) {
					if (looks >= answerRequirements[i][0]
							&& charisma >= answerRequirements[i][1]
							&& humor >= answerRequirements[i][2]
							&& courage >= answerRequirements[i][3]) {
						switch (answerIds[i]) {
						case -2:
							answerUnlocked[i] = true;
							break;
						case -1:
							break;
						default:
							answerUnlocked[i] = true;
							break;
						}
					} else {
						switch (answerIds[i]) {
						case -1:
							break;
						default:
							answerUnlocked[i] = false;
							break;
						}
					}
				}

				textDirty = true;
				return true;
			}

			textDirty = true;
		}

		inDialogChoice = false;
		return false;
	}

	/**
	 * Fire on the partner's line switches to the answers; fire on an unlocked answer applies its
	 * stat changes and loads its next dialog. The closing answer ends the conversation. A next id
	 * that does not load leaves the dialog open outside choice mode, so the next fire ends it.
	 * Left and right cycle with wraparound: with 3 answers, left from the first gives the third.
	 * The other listed keys toggle the panels.
	 */
	private static void handleDialogKey(int key) {
		if (GameKeys.isFire(key)) {
			if (answerPanel == 1) {
				if (answerUnlocked[answerIndex]) {
					adjustStats(answerEffects[answerIndex][0],
							answerEffects[answerIndex][1],
							answerEffects[answerIndex][2],
							answerEffects[answerIndex][3]);
					if (answerNextIds[answerIndex] == -2
							|| !loadDialogFor(answerNextIds[answerIndex])) {
						inDialogChoice = false;
						answerPanel = 0;
						if (answerNextIds.length >= 1
								&& answerNextIds[answerIndex] == -2) {
							if (answerNextIds[answerIndex] == -2) {
								dialogFinished = true;
							}

							endDialog();
							return;
						}

						answerIndex = 0;
					}
				}
			} else {
				answerIndex = 0;
				answerPanel ^= 1;
				textDirty = true;
			}
		} else if (answerPanel == 1 && GameKeys.isLeft(key)) {
			if (--answerIndex < 0) {
				answerIndex = answerIds.length - 1;
			}

			textDirty = true;
		} else if (answerPanel == 1 && GameKeys.isRight(key)) {
			if (++answerIndex > answerIds.length - 1) {
				answerIndex = 0;
			}

			textDirty = true;
		} else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND
				|| key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3
				|| key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM9
				|| key == Canvas.KEY_NUM0) {
			answerIndex = 0;
			answerPanel ^= 1;
			textDirty = true;
		}

		redrawDialog = true;
	}

	/**
	 * Splits the trimmed text at each separator found at least one character after a piece's
	 * start; with keepSeparator false the separator opening a piece is cut off. A first pass
	 * counts the pieces to size the array. E.g. "a,b,c" on "," gives "a", "b", "c", and an empty
	 * text gives no pieces.
	 */
	private static String[] splitText(String source, String separator,
			boolean keepSeparator, boolean trim) {
		int pos = 0;
		int count = 0;
		String text = source.trim();

		while (pos < text.length()) {
			if (pos < text.length()) {
				++pos;
			}

			if ((pos = text.indexOf(separator, pos)) > text.length() || pos == -1) {
				pos = text.length();
			}

			++count;
		}

		String[] parts = new String[count];
		int end = 0;
		int start = 0;
		int index = 0;

		while (end < text.length() && end != -1) {
			if (end < text.length()) {
				++end;
			}

			if ((end = text.indexOf(separator, end)) > text.length() || end == -1) {
				end = text.length();
			}

			if (keepSeparator) {
				parts[index] = text.substring(start, end);
			} else if (text.indexOf(separator, start) == start) {
				parts[index] = text.substring(start + separator.length(), end);
			} else {
				parts[index] = text.substring(start, end);
			}

			if (trim) {
				parts[index] = parts[index].trim();
			}

			start = end;
			++index;
		}

		return parts;
	}

	/**
	 * Returns the value of the first comma piece that starts with key directly followed by assign,
	 * or null. Key "a" with ":" in "cid:5, a:3" gives "3"; "cid:5" does not match key "c" because
	 * ":" is not its second character.
	 */
	private static String extractField(String text, String key,
			String assign, String separator) {
		String[] parts = splitText(text, separator, false, true);

		for (int i = 0; i < parts.length; ++i) {
			if (parts[i].indexOf(key) == 0
					&& parts[i].indexOf(assign) == key.length()) {
				return splitText(parts[i], assign, false, true)[1];
			}
		}

		return null;
	}

	/**
	 * Cuts the text at each token and joins the pieces with value, then prepends value when the
	 * text starts with the token and appends it when the text ends with it. E.g. "Hi %NAME%!"
	 * becomes "Hi " + value + "!".
	 */
	private static String replaceToken(String text, String token, String value) {
		String[] splitResult = splitText(text, token, false, false);
		String result = "";
		if (text.indexOf(token, 0) == 0) {
			result = new StringBuffer().append(result).append(value).toString();
		}

		for (int i = 0; i < splitResult.length; ++i) {
			result = new StringBuffer().append(result).append(splitResult[i])
					.toString();
			if (i < splitResult.length - 1) {
				result = new StringBuffer().append(result).append(value)
						.toString();
			}
		}

		if (text.indexOf(token, text.length() - token.length()) != -1) {
			result = new StringBuffer().append(result).append(value).toString();
		}

		return result;
	}

	/**
	 * Replaces the buffer's content with the substituted text.
	 */
	private static void replaceInBuffer(StringBuffer buffer, String token, String value) {
		String original = buffer.toString();
		clearBuffer(buffer);
		buffer.append(replaceToken(original, token, value));
	}

	/**
	 * Fills %DATE%, %TIME% and %LOCATION% from the appointment a dialog id leads to, booking its
	 * schedule entry first. When booked: today, tomorrow or the weekday, the hours as "start und
	 * end", and the room's place. Otherwise a fixed word replaces the whole date-and-time phrase;
	 * a dialog without appointment also marks the character with -3. E.g. day 1 and an entry on
	 * day 2 from 18 to 20 in the club give "morgen", "18 und 20" and "im Club".
	 */
	private static String formatMessage(String text, int dialogId) {
		if (dialogId != -1) {
			findAppointmentSlot(currentCharacter, dialogId);
			int index;
			if ((index = findAppointmentIndex(dialogId)) > -1) {
				if (appointments[index][2] > -1) {
					byte appointmentDay = schedules[appointments[index][1]][appointments[index][2] + 0];
					String time = new StringBuffer()
							.append(schedules[appointments[index][1]][appointments[index][2] + 1])
							.append(" und ")
							.append(schedules[appointments[index][1]][appointments[index][2] + 2])
							.toString();
					String withDate;
					if (day == appointmentDay) {
						withDate = replaceToken(text, "%DATE%", "heute");
					} else if (day + 1 == appointmentDay) {
						withDate = replaceToken(text, "%DATE%", "morgen");
					} else {
						withDate = replaceToken(text, "%DATE%",
								weekdayNames[appointmentDay]);
					}

					text = replaceToken(withDate, "%LOCATION%",
							locationNames[appointments[index][1]]);
					return replaceToken(text, "%TIME%", time);
				}

				text = replaceToken(text, "%LOCATION%", locationNames[2]);
				return replaceToken(text, "%DATE% zwischen %TIME% Uhr", "nachher");
			}

			cooldownDay[currentCharacter - 1] = -3;
			text = replaceToken(text, "%LOCATION%", locationNames[0]);
			return replaceToken(text, "%DATE% zwischen %TIME% Uhr",
					"nochmal irgendwann");
		}

		text = replaceToken(text, "%LOCATION%", locationNames[2]);
		return replaceToken(text, "%DATE% zwischen %TIME% Uhr", "ja noch");
	}

	/**
	 * Counts occurrences, overlapping ones included, by searching again one character after each
	 * hit: "pid:1;pid:2" gives 2.
	 */
	private static int countOccurrences(String text, String token) {
		int pos = 0;
		int count = 0;

		while (pos < text.length() && pos != -1) {
			if ((pos = text.indexOf(token, pos)) != -1) {
				++count;
				++pos;
			}
		}

		return count;
	}

	/**
	 * Parses entry "did<id>" of the dialog file into ";" lines of "," fields. cid and eid give the
	 * partner's text and event, and pid starts an answer with its text id. a, c, h and m with ":"
	 * set required looks, charisma, humor and courage, with "-" or "+" their change, and nid names
	 * the next dialog. A line's fields go to the current answer, which advances after each line
	 * holding a pid. Returns false when the id is missing.
	 */
	private static boolean loadDialogTree(int dialogId) {
		int hasAnswer = 0;
		String[] statKeys = { "a", "c", "h", "m" };
		String[] operators = { ":", "-", "+" };
		if (dialogFile.hasText(new StringBuffer().append("did").append(dialogId)
				.toString())) {
			String entry = dialogFile.getText(new StringBuffer().append("did")
					.append(dialogId).toString());
			currentTextId = -1;
			currentEventId = -1;
			eventAction = -1;
			eventDialogId = -1;
			int answerCount;
			int size;
			// The answer count comes from counting "pid" in the raw entry before parsing.
			if ((answerCount = countOccurrences(entry, "pid")) > 0) {
				// one extra slot for the closing answer
				size = answerCount + 1;
			} else {
				size = answerCount;
			}

			answerIds = new int[size];
			answerRequirements = new int[size][4];
			answerEffects = new int[size][4];
			answerNextIds = new int[size];
			String[] lines = splitText(entry, ";", false, true);
			int answer = 0;

			for (int i = 0; i < lines.length; ++i) {
				if (lines[i].trim().length() > 0) {
					String value;
					// A non-numeric value makes Integer.valueOf throw NumberFormatException.
					if ((value = extractField(lines[i], "cid", ":", ",")) != null) {
						currentTextId = Integer.valueOf(value).intValue();
					}

					if ((value = extractField(lines[i], "eid", ":", ",")) != null) {
						currentEventId = Integer.valueOf(value).intValue();
					}

					if ((value = extractField(lines[i], "pid", ":", ",")) != null) {
						answerIds[answer] = Integer.valueOf(value).intValue();
						hasAnswer = 1;
					}

					for (int stat = 0; stat < statKeys.length; ++stat) {
						for (int op = 0; op < operators.length; ++op) {
							if ((value = extractField(lines[i], statKeys[stat],
									operators[op], ",")) != null) {
								// E.g. "a:3" sets a looks requirement of 3, "h+2" a humor change
								// of 2 and "c-1" a charisma change of -1.
								if (operators[op] == ":") {
									answerRequirements[answer][stat] = Integer
											.valueOf(value).intValue();
								}

								if (operators[op] == "-") {
									answerEffects[answer][stat] = Integer
											.valueOf(new StringBuffer()
													.append("-").append(value)
													.toString()).intValue();
								}

								if (operators[op] == "+") {
									answerEffects[answer][stat] = Integer
											.valueOf(value).intValue();
								}
							}
						}
					}

					if ((value = extractField(lines[i], "nid", ":", ",")) != null) {
						answerNextIds[answer] = Integer.valueOf(value).intValue();
					}

					if (hasAnswer == 1) {
						++answer;
						hasAnswer = 0;
					}
				}
			}

			// The closing answer goes after the last parsed one, with no requirements or effects
			// and next id -2.
			if (answerCount > 0) {
				answerIds[answer] = -2;

				for (int stat = 0; stat < statKeys.length; ++stat) {
					answerRequirements[answer][stat] = 0;
					answerEffects[answer][stat] = 0;
				}

				answerNextIds[answer] = -2;
			}

			return true;
		}

		return false;
	}

	/**
	 * Reads the first ";" part of entry "eid<id>" and splits it at ",": the first field is the
	 * action, the second a "did:" target. -3, or -2 and any other action with a target, set
	 * eventAction and eventDialogId; -1 or a missing entry leaves them as loadDialogTree reset
	 * them.
	 */
	private static void loadEventFor(int eventId) {
		String[] fields;
		if (eventFile.hasText(new StringBuffer().append("eid").append(eventId)
				.toString())
				&& (fields = splitText(splitText(eventFile.getText(new StringBuffer()
						.append("eid").append(eventId).toString()), ";", false, true)[0],
						",", false, true)) != null && fields[0] != null) {
			int action;
			switch (action = Integer.valueOf(fields[0]).intValue()) {
			case -3:
				eventAction = action;
				eventDialogId = -1;
				return;
			case -2: {
				String target;
				if (fields.length > 1
						&& (target = extractField(fields[1], "did", ":", ",")) != null) {
					eventAction = action;
					eventDialogId = Integer.valueOf(target).intValue();
					return;
				}
				break;
			}
			case -1:
				return;
			default: {
				String target;
				if (fields.length > 1
						&& (target = extractField(fields[1], "did", ":", ",")) != null) {
					eventAction = action;
					eventDialogId = Integer.valueOf(target).intValue();
				}
				break;
			}
			}
		}
	}

	/**
	 * Applies the current dialog's event when a conversation ends. -3 wins the night: the
	 * character is marked -2 and the win screen follows. -2 switches the character to the target
	 * dialog and asks for an immediate follow-up. -1 keeps the dialog if it was left through the
	 * closing answer; otherwise it cancels the booking, restores the opening dialog and makes the
	 * character decline for today. Any other action sets the target dialog and books its
	 * appointment.
	 */
	private static void applyEvent() {
		loadEventFor(currentEventId);
		switch (eventAction) {
		case -3:
			transitioning = false;
			cooldownDay[currentCharacter - 1] = -2;
			endDay();
			break;
		case -2:
			dialogIds[currentCharacter - 1] = eventDialogId;
			eventFollowup = true;
			break;
		case -1:
			// The condition reduces to: this dialog is the character's current one and was
			// finished.
			if (currentDialogId == dialogIds[currentCharacter - 1]
					&& (dialogFinished || currentDialogId != dialogIds[currentCharacter - 1])) {
				break;
			}

			for (int i = 0; i < appointments.length; ++i) {
				if (appointments[i][0] == dialogIds[currentCharacter - 1]) {
					appointments[i][2] = -1;
					break;
				}
			}

			dialogIds[currentCharacter - 1] = defaultDialogIds[currentCharacter - 1];
			cooldownDay[currentCharacter - 1] = day;
			break;
		default:
			dialogIds[currentCharacter - 1] = eventDialogId;
			findAppointmentSlot(currentCharacter, eventDialogId);
			break;
		}

		eventPending = false;
		transitioning = false;
	}

	/**
	 * Black screen with the clock centred, stepping one frame per call.
	 */
	private static void paintLoading(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		clockSprite.setPosition((GameCanvas.screenWidth - 15) / 2,
				(GameCanvas.screenHeight - 15) / 2);
		clockSprite.paint(g);
		clockSprite.nextFrame();
	}

	/**
	 * Reopens a follow-up conversation in two calls. The first only arms reloadingDialog, and
	 * paintFrame calls again after one loading frame. The second returns to the penthouse, puts
	 * the character's plain image into sprite slot 1 with 27 px frames, and starts the appointment
	 * again.
	 */
	private static void reloadDialog() {
		if (!reloadingDialog) {
			reloadingDialog = true;
			return;
		}

		reloadingDialog = false;
		drawn = false;
		resetPlayerPosition();
		eventFollowup = false;
		releaseObjects();
		selectedFloor = 0;
		currentTile = 0;
		enterScreen(0);
		partnerSlot = findAppointmentSlot(currentCharacter, -1);
		// The partner takes slot 1 here.
		partnerSlot[5] = 1;
		spriteImages[partnerSlot[5]] = resourceLoader.loadImage(new StringBuffer()
				.append("/character").append(currentCharacter).toString());
		if (sprites[partnerSlot[5]] != null) {
			sprites[partnerSlot[5]].setFrames(spriteImages[partnerSlot[5]], 0, 0,
					27, spriteImages[partnerSlot[5]].getHeight(), 4);
			sprites[partnerSlot[5]].setFrame(0);
		}

		resetFrameSlots();
		dialogOpen = true;
		startAppointment(currentCharacter - 1);
		redrawDialog = true;
	}

	/**
	 * Game-wide reset of stats, conversation data, dialogs, refusals, bookings and both overlays.
	 */
	private static void resetDialogState() {
		looks = 0;
		charisma = 0;
		humor = 0;
		courage = 0;
		prevLooks = 0;
		prevCharisma = 0;
		prevHumor = 0;
		prevCourage = 0;
		dialogOpen = false;
		inDialogChoice = false;
		currentCharacter = 0;
		dialogFile = null;
		textFile = null;
		eventFile = null;
		currentTextId = -1;
		currentEventId = -1;
		eventAction = -1;
		eventDialogId = -1;
		answerIds = null;
		answerRequirements = null;
		answerEffects = null;
		answerNextIds = null;
		answerUnlocked = null;
		answerIndex = 0;
		answerPanel = 0;
		panelY = 0;
		messagePending = false;
		message = null;
		textDirty = false;
		redrawDialog = false;
		eventPending = false;
		eventFollowup = false;
		noAppointment = false;

		for (int i = 0; i < defaultDialogIds.length; ++i) {
			dialogIds[i] = defaultDialogIds[i];
			cooldownDay[i] = -1;
		}

		for (int i = 0; i < appointments.length; ++i) {
			appointments[i][2] = -1;
		}

		statusImage = null;
		statusX = 0;
		statusY = 0;
		statusStep = 0;
		statusOffset = 0;
		statusState = 0;
		statusTime = 0L;
		statusFlipTime = 0L;
		statusFlip = 0;
		statusVisible = false;
		weekdayVisible = false;
		weekdayReset = false;
		weekdayTime = 0L;
		weekdayState = 0;
		weekdayY = 0;
		weekdayStepCount = 0;
		weekdayStep = 0;
		TextPanel.reset();
	}

	/**
	 * Forgets the current conversation's files and answers only; stats, dialogs and bookings stay.
	 */
	private static void resetSceneState() {
		dialogFile = null;
		textFile = null;
		eventFile = null;
		currentTextId = -1;
		currentEventId = -1;
		eventAction = -1;
		eventDialogId = -1;
		answerIds = null;
		answerRequirements = null;
		answerEffects = null;
		answerNextIds = null;
		answerUnlocked = null;
		answerIndex = 0;
		answerPanel = 0;
		noAppointment = false;
	}

	private static void clearBuffer(StringBuffer buffer) {
		buffer.delete(0, buffer.length());
	}

	/**
	 * Draws the box for conversations and messages over the room. Figures sit at the top: in a
	 * conversation the player on the right and the partner on the left, bottom-aligned; in a
	 * message one centred figure. Below come a tab row (partner's name and "Du", or a title) and
	 * the text area, laid out again only when textDirty is set or the message changed. Unless
	 * fullWidth, the box is inset by width / 100 * 10 px, e.g. 10 px for a 176 px background.
	 */
	private static void paintChatBox(Graphics g, boolean isMessage,
			boolean fullWidth, boolean fullRepaint, boolean forceRepaint) {
		int flagSize = flagImage.getWidth() / 4;
		short partnerHeight = 0;
		int underlineStart = 0;
		int underlineEnd = 0;
		int marginX = 0;
		int marginY = 0;
		int width = background.getWidth();
		int height = background.getHeight();
		if (!fullWidth) {
			marginX = 0 + width / 100 * 10;
			marginY = 0 + height / 100 * 5;
		}

		if (fullRepaint || forceRepaint) {
			sprites[0].setAnimation(idleDown);
			if (!isMessage) {
				short ownHeight = sprites[0].height;
				if (sprites[partnerSlot[5]] != null) {
					partnerHeight = sprites[partnerSlot[5]].height;
				}

				int ownY;
				int otherY;
				// The taller figure starts at the top and the shorter one moves down by the
				// difference: 70 and 62 px tall put the partner 8 px lower, and panelY lies 5 px
				// below the taller one.
				if (ownHeight > partnerHeight) {
					ownY = roomY;
					otherY = ownHeight - partnerHeight + roomY;
					panelY = roomY + ownHeight + 4 + 1 + marginY;
				} else {
					ownY = partnerHeight - ownHeight + roomY;
					otherY = roomY;
					panelY = roomY + partnerHeight + 4 + 1 + marginY;
				}

				g.setClip(roomX + marginX, roomY + marginY, width - marginX * 2,
						height - marginY * 2);
				Resources.drawImage(g, dialogBackground, 0, 0, 3);
				sprites[0].setPosition(roomX + width - (sprites[0].width + 4)
						- marginX, ownY + 4 + marginY);
				sprites[0].paint(g);
				if (sprites[partnerSlot[5]] != null) {
					sprites[partnerSlot[5]].setPosition(roomX + 4 + marginX,
							otherY + 4 + marginY);
					sprites[partnerSlot[5]].paint(g);
				}
			} else {
				short spriteHeight;
				// In the date list, or without a partner, the player is drawn.
				if (currentCharacter != 0 && !calendarOpen) {
					spriteHeight = sprites[partnerSlot[5]].height;
				} else {
					spriteHeight = sprites[0].height;
				}

				int top;
				panelY = (top = roomY) + spriteHeight + 4 + 1 + marginY;
				g.setClip(roomX + marginX, roomY + marginY, width - marginX * 2,
						height - marginY * 2);
				Resources.drawImage(g, dialogBackground, 0, 0, 3);
				if (currentCharacter != 0 && !calendarOpen) {
					if (sprites[partnerSlot[5]] != null) {
						sprites[partnerSlot[5]].setPosition(roomX
								+ (width - sprites[partnerSlot[5]].width) / 2,
								top + 4 + marginY);
						sprites[partnerSlot[5]].paint(g);
					} else {
						sprites[0].setPosition(roomX + (width - sprites[0].width) / 2,
								top + 4 + marginY);
						sprites[0].paint(g);
					}
				} else {
					sprites[0].setPosition(roomX + (width - sprites[0].width) / 2,
							top + 4 + marginY);
					sprites[0].paint(g);
				}
			}
		}

		Resources.setFont(g, plainFont);
		// Centres the text in a 16 px band below panelY.
		int textY = panelY + (16 - Resources.currentFont(g).getHeight()) / 2
				+ marginY;
		if (!isMessage) {
			int nameColor;
			int nameLine;
			int nameFlagOffset;
			int ownColor;
			int ownLine;
			int ownFlagOffset;
			// The active side's tab gets the other colour set and a different quarter of the flag
			// strip.
			if (answerPanel == 0) {
				nameColor = 11974838;
				nameLine = 986895;
				nameFlagOffset = flagSize;
				ownColor = 16777215;
				ownLine = 8355711;
				ownFlagOffset = flagSize * 2;
			} else {
				nameColor = 16777215;
				nameLine = 8355711;
				nameFlagOffset = flagSize * 3;
				ownColor = 11974838;
				ownLine = 986895;
				ownFlagOffset = 0;
			}

			clearBuffer(textBuffer);
			textBuffer.append(characterNames[currentCharacter - 1]);
			int nameWidth = Resources.currentFont(g).stringWidth(textBuffer.toString());
			Resources.setDrawColor(g, nameColor);
			g.fillRect(roomX + marginX, panelY, 10 + nameWidth + 10, flagSize);
			Resources.setDrawColor(g, nameLine);
			g.drawLine(roomX + marginX, panelY, roomX + 10 + nameWidth + 10
					+ marginX, panelY);
			g.setClip(roomX + 10 + nameWidth + 10 + marginX, panelY, flagSize,
					flagSize);
			Resources.drawImage(g, flagImage, roomX + 10 + nameWidth + 10
					- nameFlagOffset + marginX, panelY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			Resources.drawText(g, textBuffer.toString(), roomX + 10 + marginX,
					textY - marginY
							+ (flagSize - Resources.currentFont(g).getHeight()) / 2
							+ 2, 0);
			// The line under the tab row leaves out the active tab.
			if (answerPanel == 0) {
				underlineStart = roomX + 10 + nameWidth + 10 + flagSize + marginX;
				underlineEnd = roomX + width - marginX;
			}

			clearBuffer(textBuffer);
			textBuffer.append("Du");
			int ownWidth = Resources.currentFont(g).stringWidth(textBuffer.toString());
			Resources.setDrawColor(g, ownColor);
			g.fillRect(roomX + width - 10 - ownWidth - 10 - marginX, panelY,
					10 + ownWidth + 10, flagSize);
			Resources.setDrawColor(g, ownLine);
			g.drawLine(roomX + width - 10 - ownWidth - 10 - marginX, panelY,
					roomX + width - marginX, panelY);
			g.setClip(roomX + width - 10 - ownWidth - 10 - flagSize - marginX,
					panelY, flagSize, flagSize);
			Resources.drawImage(g, flagImage, roomX + width - 10 - ownWidth
					- 10 - flagSize - ownFlagOffset - marginX, panelY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			Resources.drawText(g, textBuffer.toString(), roomX + width - 10
					- ownWidth - marginX, textY - marginY
					+ (flagSize - Resources.currentFont(g).getHeight()) / 2 + 2, 0);
			if (answerPanel == 1) {
				underlineStart = roomX + marginX;
				underlineEnd = roomX + width - 10 - ownWidth - 10 - flagSize
						- marginX;
			}
		} else {
			clearBuffer(textBuffer);
			if (!calendarOpen) {
				textBuffer.append("Hinweis");
			} else {
				textBuffer.append("Meine Dates");
			}

			int titleWidth = Resources.currentFont(g).stringWidth(textBuffer.toString());
			Resources.setDrawColor(g, 11974838);
			g.fillRect(roomX + (width - (10 + titleWidth + 10)) / 2, panelY,
					10 + titleWidth + 10, flagSize);
			Resources.setDrawColor(g, 986895);
			g.drawLine(roomX + (width - (10 + titleWidth + 10)) / 2, panelY,
					roomX + (width - (10 + titleWidth + 10)) / 2
							+ (10 + titleWidth + 10), panelY);
			g.drawLine(roomX + marginX, panelY + flagSize - 1, roomX
					+ (width - (10 + titleWidth + 10)) / 2 - flagSize, panelY
					+ flagSize - 1);
			g.drawLine(roomX + (width - (10 + titleWidth + 10)) / 2
					+ (10 + titleWidth + 10), panelY + flagSize - 1, roomX
					+ width - marginX, panelY + flagSize - 1);
			g.setClip(roomX + (width - (10 + titleWidth + 10)) / 2 - flagSize,
					panelY, flagSize, flagSize);
			Resources.drawImage(g, flagImage, roomX
					+ (width - (10 + titleWidth + 10)) / 2 - flagSize, panelY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			Resources.drawText(g, textBuffer.toString(), roomX
					+ (width - titleWidth) / 2, panelY
					+ (flagSize - Resources.currentFont(g).getHeight()) / 2 + 2, 0);
			g.setClip(roomX + (width - (10 + titleWidth + 10)) / 2
					+ (10 + titleWidth + 10), panelY, flagSize, flagSize);
			Resources.drawImage(g, flagImage, roomX
					+ (width - (10 + titleWidth + 10)) / 2
					+ (10 + titleWidth + 10) - flagSize, panelY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		Resources.setDrawColor(g, 11974838);
		g.fillRect(roomX + marginX, panelY + flagSize, width - marginX * 2,
				height - panelY - flagSize - marginY + roomY);
		if (!isMessage) {
			Resources.setDrawColor(g, 986895);
			g.drawLine(underlineStart, panelY + flagSize, underlineEnd, panelY
					+ flagSize);
		}

		TextPanel.reset();
		if (!isMessage) {
			int textTop;
			if (answerPanel == 0) {
				textTop = panelY + flagSize + 4;
			} else {
				int counterY = panelY + flagSize + 4;
				Resources.drawText(g, new StringBuffer().append("<<< Antwort ")
						.append(String.valueOf(answerIndex + 1)).append("/")
						.append(String.valueOf(answerIds.length))
						.append(" >>>").toString(), 0, counterY, 1);
				textTop = panelY + flagSize + 4 + boldFont.getHeight() + 4;
			}

			// Panel 0 shows the partner's line, with date and place filled from its event's target
			// dialog. Panel 1 shows the chosen answer, the farewell text for the closing answer,
			// or a locked answer followed by the stats it lacks.
			if (textDirty) {
				if (answerPanel == 0) {
					clearBuffer(textBuffer);
					textBuffer.append(textFile.getText(new StringBuffer()
							.append("tid").append(currentTextId).toString()));
					loadEventFor(currentEventId);
					locationSuffix = formatMessage(textBuffer.toString(),
							eventDialogId);
					clearBuffer(textBuffer);
					textBuffer.append(locationSuffix);
					replaceInBuffer(textBuffer, "%NAME%",
							characterNames[currentCharacter - 1]);
				} else {
					clearBuffer(textBuffer);
					if (answerUnlocked[answerIndex]) {
						if (answerIds[answerIndex] != -2) {
							textBuffer.append(textFile.getText(new StringBuffer()
									.append("tid").append(answerIds[answerIndex])
									.toString()));
						} else {
							textBuffer.append(defaultReply);
						}

						replaceInBuffer(textBuffer, "%NAME%",
								characterNames[currentCharacter - 1]);
					} else {
						textBuffer.append(new StringBuffer()
								.append("%i")
								.append(textFile.getText(new StringBuffer()
										.append("tid")
										.append(answerIds[answerIndex])
										.toString()))
								.append("%i\n\n%bF\u00fcr diese Antwort ben\u00f6tigst Du mehr:%b\n")
								.toString());
						if (looks < answerRequirements[answerIndex][0]) {
							textBuffer.append("- Aussehen\n");
						}

						if (charisma < answerRequirements[answerIndex][1]) {
							textBuffer.append("- Charisma\n");
						}

						if (humor < answerRequirements[answerIndex][2]) {
							textBuffer.append("- Humor\n");
						}

						if (courage < answerRequirements[answerIndex][3]) {
							textBuffer.append("- Mut\n");
						}

						replaceInBuffer(textBuffer, "%NAME%",
								characterNames[currentCharacter - 1]);
					}
				}

				if (lastText != textBuffer.toString()) {
					lastText = textBuffer.toString();
					textRenderer.append(textBuffer.toString());
					textRenderer.setBounds(roomX + 8 + marginX, textTop + 8,
							roomX + width - 8 - marginX, height - marginY - 4
									+ roomY, Font.SIZE_MEDIUM);

					// Appends as many blank lines as the page has lines beyond the text, then lays
					// out again.
					for (int i = 0; i < TextPanel.getPageLines()
							- TextPanel.getVisibleLines(); ++i) {
						textRenderer.append("\n");
					}

					textRenderer.setBounds(roomX + 8 + marginX, textTop + 8,
							roomX + width - 8 - marginX, height - marginY - 4
									+ roomY, Font.SIZE_MEDIUM);
					textDirty = false;
				}
			}

			if (answerPanel == 1 && !answerUnlocked[answerIndex]) {
				Resources.setDrawColor(g, 11141120);
			} else {
				Resources.setDrawColor(g, 986895);
			}

			TextPanel.paint(g, false, true);
		} else {
			// The message is laid out once only to count its lines; 3 lines on an 8-line page then
			// get 2 blank lines above and below.
			if (textDirty || lastText != message) {
				lastText = message;
				textRenderer.append(new StringBuffer().append("%i")
						.append(message).append("%i").toString());
				textRenderer.setBounds(roomX + 8 + marginX, textY + 16, roomX
						+ width - 8 - marginX, height - marginY - 8 + roomY, Font.SIZE_MEDIUM);
				int visibleLines = TextPanel.getVisibleLines();
				TextPanel.reset();

				// pad with blank lines to centre the text vertically
				for (int i = 0; i < (TextPanel.getPageLines() - visibleLines) / 2; ++i) {
					textRenderer.append("\n");
				}

				textRenderer.append(new StringBuffer().append("%i")
						.append(message).append("%i").toString());

				for (int i = 0; i < (TextPanel.getPageLines() - visibleLines) / 2; ++i) {
					textRenderer.append("\n");
				}

				textRenderer.setBounds(roomX + 8 + marginX, textY + 16, roomX
						+ width - 8 - marginX, height - marginY - 8 + roomY, Font.SIZE_MEDIUM);
				textDirty = false;
			}

			Resources.setDrawColor(g, 986895);
			TextPanel.paint(g, true, true);
		}

		Resources.setDrawColor(g, 986895);
		g.drawRect(roomX + marginX, roomY + marginY, width - marginX * 2,
				height - marginY * 2);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Slides the stat panel up from the room's bottom edge, blinks between old and new values,
	 * shows the new ones, then slides back down unless pinned. The first call only loads the image
	 * and places it below the room. Each bar is value * 100 / 25 * 18 / 100 px tall, 18 px for 25,
	 * so 10 gives 7 px.
	 */
	private static void paintStatusBars(Graphics g) {
		int shownLooks = 0;
		int shownCharisma = 0;
		int shownHumor = 0;
		int shownCourage = 0;
		int width = background.getWidth();
		int height = background.getHeight();
		if (statusImage == null) {
			statusState = 0;
			statusImage = resourceLoader.loadImage("/status");
			statusX = roomX + width - statusImage.getWidth() - 2;
			statusY = roomY + height;
			statusStep = statusImage.getHeight() / 4;
			statusOffset = 0;
			return;
		}

		// A change while pinned replays the blink.
		if (statusPinned && statusState == 3
				&& (prevLooks != looks || prevCharisma != charisma
						|| prevHumor != humor || prevCourage != courage)) {
			statusState = 1;
			statusTime = System.currentTimeMillis();
		}

		switch (statusState) {
		case 0:
			if (System.currentTimeMillis() - statusTime > 25L) {
				statusTime = System.currentTimeMillis();
				// Steps shrink as the panel rises: the part still below the edge divided by a
				// quarter of the height, plus one. A 40 px panel moves 0, then 5, 4, 4, 3 px and
				// so on.
				statusY -= statusOffset;
				statusOffset = (statusY + statusImage.getHeight() - (roomY + height))
						/ statusStep + 1;
				if (statusY < roomY + height - statusImage.getHeight() - 2) {
					statusY = roomY + height - statusImage.getHeight() - 2;
					++statusState;
				}
			}
			break;
		case 1:
			// States 1 and 2 last 1250 ms each.
			if (System.currentTimeMillis() - statusTime > 1250L) {
				statusTime = System.currentTimeMillis();
				++statusState;
			}
			break;
		case 2:
			if (System.currentTimeMillis() - statusTime > 1250L) {
				statusTime = System.currentTimeMillis();
				++statusState;
			}
			break;
		case 3:
			if (!statusPinned && System.currentTimeMillis() - statusTime > 25L) {
				statusTime = System.currentTimeMillis();
				statusY += statusOffset;
				statusOffset = (statusY + statusImage.getHeight() - (roomY + height))
						/ statusStep + 1;
				if (statusY > roomY + height) {
					statusY = roomY + height;
					statusVisible = false;
					statusState = 0;
				}
			}
			break;
		default:
			break;
		}

		switch (statusState) {
		case 0:
			shownLooks = prevLooks;
			shownCharisma = prevCharisma;
			shownHumor = prevHumor;
			shownCourage = prevCourage;
			break;
		case 1:
			// blink between the old and the new values
			if (System.currentTimeMillis() - statusFlipTime > 25L) {
				statusFlipTime = System.currentTimeMillis();
				if (statusFlip == 1) {
					shownLooks = looks;
					shownCharisma = charisma;
					shownHumor = humor;
					shownCourage = courage;
				} else {
					shownLooks = prevLooks;
					shownCharisma = prevCharisma;
					shownHumor = prevHumor;
					shownCourage = prevCourage;
				}

				statusFlip ^= 1;
			}
			break;
		case 2:
			shownLooks = looks;
			shownCharisma = charisma;
			shownHumor = humor;
			shownCourage = courage;
			break;
		default:
			// While held, the new values become the old ones, so the next blink starts from here.
			shownLooks = looks;
			shownCharisma = charisma;
			shownHumor = humor;
			shownCourage = courage;
			prevLooks = looks;
			prevCharisma = charisma;
			prevHumor = humor;
			prevCourage = courage;
			break;
		}

		g.setClip(roomX, roomY, width, height);
		int looksBar = shownLooks * 100 / 25 * 18 / 100;
		g.drawImage(statusImage, statusX, statusY, 0);
		g.setColor(65280);
		g.fillRect(statusX + 5 + 0, statusY + 10 + 18 - looksBar, 5, looksBar);
		int charismaBar = shownCharisma * 100 / 25 * 18 / 100;
		g.setColor(255);
		g.fillRect(statusX + 5 + 15, statusY + 10 + 18 - charismaBar, 5,
				charismaBar);
		int humorBar = shownHumor * 100 / 25 * 18 / 100;
		g.setColor(16711935);
		g.fillRect(statusX + 5 + 30, statusY + 10 + 18 - humorBar, 5, humorBar);
		int courageBar = shownCourage * 100 / 25 * 18 / 100;
		g.setColor(16711680);
		g.fillRect(statusX + 5 + 45, statusY + 10 + 18 - courageBar, 5,
				courageBar);
		g.setClip(0, 0, screenWidth, screenHeight);
		textDirty = true;
	}

	/**
	 * Slides the weekday and clock banner down from above the room, holds it 5 s, then slides it
	 * up unless pinned. It draws a window onto the dialog background, sized to the widest weekday
	 * name, with the day and the clock centred. The banner is hidden while an object is in use.
	 */
	private static void paintWeekdayBanner(Graphics g) {
		int lineHeight = Resources.currentFont(g).getHeight();
		if (weekdayReset) {
			weekdayY = roomY - (3 + lineHeight * 2 + 3);
			weekdayState = 0;
			weekdayReset = false;
		}

		if (weekdayStepCount < 1) {
			weekdayY = roomY - (3 + lineHeight * 2 + 3);
			weekdayStepCount = (3 + lineHeight * 2 + 3) / 4;
		}

		if (dayLabelWidth < 1) {
			for (int i = 0; i < weekdayNames.length; ++i) {
				if (dayLabelWidth < Resources.currentFont(g).stringWidth(weekdayNames[i])) {
					dayLabelWidth = Resources.currentFont(g).stringWidth(weekdayNames[i]);
				}
			}
		}

		switch (weekdayState) {
		case 0:
			if (System.currentTimeMillis() - weekdayTime > 25L) {
				weekdayTime = System.currentTimeMillis();
				// With 14 px lines the banner is 34 px tall and has 8 steps; from a fresh start it
				// moves 0, 9, 8, 7, 6, 5, 5 px, and the last move is clamped to y 2.
				weekdayY += weekdayStep;
				weekdayStep = (weekdayY * -1 + (3 + lineHeight * 2 + 3))
						/ weekdayStepCount + 1;
				if (weekdayY > roomY + 2) {
					weekdayY = roomY + 2;
					++weekdayState;
				}
			}
			break;
		case 1:
			if (System.currentTimeMillis() - weekdayTime > 5000L) {
				weekdayTime = System.currentTimeMillis();
				++weekdayState;
			}
			break;
		case 2:
			if (!weekdayPinned && System.currentTimeMillis() - weekdayTime > 25L) {
				weekdayTime = System.currentTimeMillis();
				weekdayY -= weekdayStep;
				weekdayStep = (weekdayY * -1 + (3 + lineHeight * 2 + 3))
						/ weekdayStepCount + 1;
				if (weekdayY < roomY - (3 + lineHeight * 2 + 3)) {
					weekdayY = roomY - (3 + lineHeight * 2 + 3);
					weekdayVisible = false;
					weekdayState = 0;
				}
			}
			break;
		default:
			break;
		}

		if (!interacting) {
			g.setClip(roomX + 2, weekdayY, 8 + dayLabelWidth + 3 + 5 + 1,
					3 + lineHeight * 2 + 3 + 1);
			Resources.drawImage(g, dialogBackground,
					(screenWidth - dialogBackground.getWidth()) / 2,
					(screenHeight - dialogBackground.getHeight()) / 2, 0);
			g.setColor(255, 255, 255);
			Resources.drawText(g, weekdayNames[day], roomX
					+ (8 + dayLabelWidth + 3 + 5 - Resources.currentFont(g)
							.stringWidth(weekdayNames[day])) / 2 + 2,
					weekdayY + 3, 128);
			Resources.drawText(g, clockText, roomX
					+ (8 + dayLabelWidth + 3 + 5 - Resources.currentFont(g)
							.stringWidth(clockText)) / 2 + 2, weekdayY + 3
					+ lineHeight, 128);
			g.setColor(0, 0, 0);
			g.drawRect(roomX + 2, weekdayY, 8 + dayLabelWidth + 3 + 5,
					3 + lineHeight * 2 + 3);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Offset of the schedule entry in the current room that covers now for currentCharacter, or
	 * -1.
	 */
	private static int findCurrentSlot() {
		for (int offset = 0; offset < schedules[screenId].length; offset += 8) {
			if (day == schedules[screenId][0 + offset + 0]
					&& hour >= schedules[screenId][0 + offset + 1]
					&& hour <= schedules[screenId][0 + offset + 2] - 1
					&& 40 + currentCharacter == schedules[screenId][0 + offset + 3]) {
				return offset;
			}
		}

		return -1;
	}

	/**
	 * Row of the appointments table for a dialog id, or -1 if it has none.
	 */
	private static int findAppointmentIndex(int dialogId) {
		for (int i = 0; i < appointments.length; ++i) {
			if (appointments[i][0] == dialogId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Closes a conversation: restores the partner's room position and cancels the booking of a
	 * dialog the character switched to during the talk. It then applies the pending event, clears
	 * the scene, pauses 500 ms and adds 15 minutes. A follow-up reopens at once through
	 * reloadDialog; otherwise the room reloads with its background and the stat panel shows the
	 * change since the conversation began.
	 */
	private static void endDialog() {
		lastActionTime = System.currentTimeMillis();
		skipNextEnter = false;
		transitioning = true;
		if (partnerSlot != null) {
			if (sprites[partnerSlot[5]] != null) {
				sprites[partnerSlot[5]].setPosition(partnerX, partnerY);
			}

			partnerSlot = null;
		}

		dialogOpen = false;
		nearCharacter = false;
		interacting = false;
		pendingChoice = 99;
		hidePlayer = false;
		if (dialogIds[currentCharacter - 1] != currentDialogId) {
			for (int i = 0; i < appointments.length; ++i) {
				if (appointments[i][0] == dialogIds[currentCharacter - 1]) {
					appointments[i][2] = -1;
					break;
				}
			}
		}

		// The event must run before resetScene, which drops the events file it reads.
		if (eventPending) {
			applyEvent();
		}

		resetScene();

		try {
			Thread.sleep(500L);
		} catch (Exception e) {
		}

		advanceClock(15);
		if (eventFollowup) {
			reloadDialog();
			return;
		}

		noReload = true;
		enterScreen(screenId);
		prevLooks = savedLooks;
		prevCharisma = savedCharisma;
		prevHumor = savedHumor;
		prevCourage = savedCourage;
		statusVisible = true;
	}

	/**
	 * Adds the deltas, clamps each stat to 0..25 and shows the panel on any change. Only
	 * non-negative deltas count for the score, weighted 2 for looks, 3 charisma, 4 courage and 5
	 * humor, and the requested delta counts even when clamping cut it: adjustStats(2, 0, -1, 0)
	 * adds 4.
	 */
	private static void adjustStats(int looksDelta, int charismaDelta,
			int humorDelta, int courageDelta) {
		prevLooks = looks;
		prevCharisma = charisma;
		prevHumor = humor;
		prevCourage = courage;
		looks += looksDelta;
		charisma += charismaDelta;
		humor += humorDelta;
		courage += courageDelta;
		if (looks < 0) {
			looks = 0;
		} else if (looks > 25) {
			looks = 25;
		}

		if (charisma < 0) {
			charisma = 0;
		} else if (charisma > 25) {
			charisma = 25;
		}

		if (humor < 0) {
			humor = 0;
		} else if (humor > 25) {
			humor = 25;
		}

		if (courage < 0) {
			courage = 0;
		} else if (courage > 25) {
			courage = 25;
		}

		if (looks != prevLooks || charisma != prevCharisma || humor != prevHumor
				|| courage != prevCourage) {
			statusVisible = true;
		}

		if (looksDelta >= 0) {
			score += 2 * looksDelta;
		}

		if (charismaDelta >= 0) {
			score += 3 * charismaDelta;
		}

		if (courageDelta >= 0) {
			score += 4 * courageDelta;
		}

		if (humorDelta >= 0) {
			score += 5 * humorDelta;
		}
	}

	/**
	 * Builds the date list for the rest of the week: for each weekday from today to the last, one
	 * heading, then each booked appointment's partner, hours and place. Today's entries count only
	 * if they start at or after the current hour, so at 14:00 one from 14 to 16 is listed and one
	 * from 13 to 15 is not. Without bookings the text stays empty.
	 */
	private static void buildDayList() {
		message = "";

		for (int weekday = day; weekday < weekdayNames.length; ++weekday) {
			int count = 0;

			for (int i = 0; i < appointments.length; ++i) {
				if (appointments[i][2] > -1
						&& schedules[appointments[i][1]][appointments[i][2] + 0] == weekday
						&& (weekday > day || weekday == day
								&& schedules[appointments[i][1]][appointments[i][2] + 1] >= hour
								&& hour < schedules[appointments[i][1]][appointments[i][2] + 2])) {
					int character = appointments[i][0] / 10000;

					for (int j = 0; j < characterIds.length; ++j) {
						if (characterIds[j] == character) {
							character = j;
							break;
						}
					}

					if (++count == 1) {
						message = new StringBuffer().append(message).append("%b")
								.append(weekdayNames[weekday]).append(":%b\n")
								.toString();
					}

					message = new StringBuffer()
							.append(message)
							.append(characterNames[character])
							.append(",\nzwischen ")
							.append(schedules[appointments[i][1]][appointments[i][2] + 1])
							.append(" und ")
							.append(schedules[appointments[i][1]][appointments[i][2] + 2])
							.append(" Uhr,\n")
							.append(locationNames[appointments[i][1]])
							.append("\n").toString();
					message = new StringBuffer().append(message).append("\n")
							.toString();
				}
			}
		}
	}
}
