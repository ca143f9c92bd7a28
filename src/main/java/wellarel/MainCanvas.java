/*
 * Runs the whole game on one canvas. A thread started by the constructor loops every 50 ms: it
 * reads the key bitmask, advances the current phase (logo, sound prompt, story, menu, game or
 * paused), then repaints and waits. During play the player, enemies, NPCs, bombs, doors, supplies
 * and monsters live in fixed static pools, and the spawn methods fill the first free slot from
 * level data. Mission progress is kept as per-mission flags that move from 0 (not started) to 1
 * (started) to 2 (done), driven by event ids passed to checkMissions, and these steps can queue
 * dialogs. Objects left in each visited scene are kept as id lists; the record store "3win" holds
 * the saved game and "data" holds the unlocked mission and best scores.
 */
package wellarel;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas, so the soft keys arrive as key codes -5, -6 and -7 and the arrows
 * as -1 to -4. Nearly all state is static, so the class is used through the single instance whose
 * constructor starts the game thread.
 */
public class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Number of valid rows in drawOrder for the current frame. buildDrawOrder sets it and
	 * drawObjects reads it.
	 */
	static int drawCount;
	/**
	 * Full pixel height of the dialog box. animateDialogBox grows or shrinks it by 5 px a frame,
	 * so opening or closing takes 10 frames.
	 */
	static final int MESSAGE_HEIGHT = 50;
	/**
	 * Draw modes for drawTypewriterText: TEXT_TYPE adds one character per call, TEXT_LINE
	 * completes the current line, and TEXT_PAGE shows the whole page at once.
	 */
	static final int TEXT_PAGE = 2;
	static final int TEXT_LINE = 1;
	static final int TEXT_TYPE = 0;
	/**
	 * Direction of the weapon slot animation. When true, spinPosition grows every frame; when
	 * false it shrinks, but only after 10 ticks of highlight blinking.
	 */
	static boolean spinUp;
	static final int ORIGIN = 0;
	/**
	 * Full width of the loading bar in pixels. updateLoading only passes it, and sets loadDone,
	 * after the renderer has stopped running.
	 */
	static final int MAX_PROGRESS = 230;
	final byte stepSize;
	static int[] heap;
	static final int GAME_WEAPON_SPIN = 11;
	static final int GAME_DIALOG = 1;
	static final int GAME_SPARE = 9;
	static final int GAME_HELP = 13;
	static final int GAME_PAUSE = 2;
	static final int GAME_WAIT = 8;
	static final int GAME_SAVED = 5;
	static final int GAME_PLAYING = 0;
	static final int GAME_SOUND = 6;
	static final int GAME_BLANK = 7;
	static final int GAME_SUMMARY = 12;
	static final int GAME_ENDING = 4;
	static final int GAME_WEAPON_SELECT = 10;
	static final int GAME_SCORE = 3;
	/**
	 * Sub-state used while phase is PHASE_GAME. Change it through setState so that slotCursor and
	 * the ending images are handled as well.
	 */
	static int gameState;
	static int[][] visited;
	static int[] queueY;
	/**
	 * Points per kill for each of the three kill categories. computeKillScores multiplies these by
	 * killCounts, so 2 kills of the first kind give 200.
	 */
	static final int[] unitScoreValues;
	static final int PROGRESS_COLOR = 3119151;
	/**
	 * Frames the logo stays up. tickFrame counts them in menuIndex, so at 50 ms a frame the logo
	 * lasts about two seconds.
	 */
	private static final byte LOGO_FRAMES = 40;
	static byte missionIndex;
	/**
	 * Starting timeLeft for each mission. One unit is taken every 15 frames, so 800 units last
	 * 12000 frames, or 10 minutes at 50 ms a frame.
	 */
	static final int[] missionTime = {800, 800, 800, 800, 800, 800};
	/**
	 * Each row lists the dialog string indices that make up one dialog group, shown in order.
	 * setDialogSequence copies a row into dialogSequence.
	 */
	static final int[][] dialogGroups;
	static final String MISSION_FAILED_TEXT = "\u4efb\u52a1\u5931\u8d25";
	/**
	 * Mission ids that belong to each mission index. player.missionFlags is indexed by the id
	 * minus the first id in its row; in row 1, which starts at 13, id 17 uses flag 4.
	 */
	static final int[][] missionRanges;
	static final int MENU_ABOUT = 4;
	static final int MENU_EXIT = 7;
	static final int MENU_START = 3;
	static final int MENU_HELP = 5;
	static final int MENU_SPARE = 9;
	static final int MENU_NO_RECORD = 1;
	static final int MENU_LOADING = 2;
	static final int MENU_BRIEFING = 10;
	static final int MENU_MISSIONS = 8;
	static final int MENU_MAIN = 0;
	static final int MENU_SOUND = 6;
	/**
	 * Current menu sub-screen while phase is PHASE_MENU. Set it through setScreen when that screen
	 * needs a tip or images loaded.
	 */
	static int menuScreen;
	/**
	 * Pairs of (x offset, width) into images[2] for the animated menu cursor. Entry animFrame*2 is
	 * the offset and animFrame*2+1 the width, and scrollBackground cycles animFrame through 0..5,
	 * which covers all 12 values.
	 */
	static final byte[] cursorFrames;
	final byte defaultMoveSpeed;
	final byte initialDirection;
	final byte initialFrame;
	static byte savedScene;
	private static final String[] labels;
	/**
	 * Twenty horizontal offsets that make the title-screen highlight sway. drawTitleScreen steps
	 * animFrame through 0..19 to index this.
	 */
	static final byte[] bounceOffsets;
	static final int BLINK_MAX = 10;
	static final int LIST_ENEMIES = 0;
	static final int LIST_NPCS = 2;
	/**
	 * Only its length is used. saveSceneState saves one list for each of the four entries, in
	 * order: enemies, bombs, NPCs, supplies.
	 */
	static final int[] objectListTypes;
	static final int LIST_SUPPLIES = 3;
	static final int LIST_BOMBS = 1;
	static final int PHASE_SOUND_ASK = 2;
	static final int PHASE_GAME = 4;
	static final int PHASE_STORY = 6;
	static final int PHASE_LOGO = 0;
	static final int PHASE_SPLASH = 1;
	static final int PHASE_MENU = 3;
	static final int PHASE_PAUSED = 5;
	static byte sceneId;
	/**
	 * Scene numbers already visited in this mission, each stored relative to the mission's first
	 * scene. Position i in this array matches row i of savedEnemies, savedBombs, savedNpcs and
	 * savedSupplies.
	 */
	static byte[] visitedScenes;
	/**
	 * Top-level phase that selects which handlers run in handlePhaseKeys, tickFrame and paint.
	 * Change it with setPhase when that phase needs images loaded.
	 */
	static int phase;
	final byte NO_PATH;
	final byte WALKABLE;
	/**
	 * Amount added to the loading bar each frame once the renderer has stopped. It grows by one
	 * each frame, so the bar speeds up.
	 */
	static int loadSpeed;
	static int bombsHandled;
	/**
	 * One row per visited scene, holding the spawn codes of enemies that were still alive when the
	 * scene was left. Rows are written by saveObjectList and replayed by spawnEnemies.
	 */
	static byte[][] savedEnemies;
	static byte[][] savedNpcs;
	static byte[][] savedSupplies;
	static byte[][] savedBombs;
	/**
	 * Colors cycled by batteryTick % 6 when the goggle battery bar is drawn.
	 */
	static int[] batteryColors;
	static int batteryTick;
	/**
	 * Current goggle battery bar width in pixels, from 0 to 38. It fits inside the 39 px wide
	 * frame drawn by drawGoggleView.
	 */
	static int goggleBattery;
	static Sprite[] effects;
	/**
	 * Current pixel height of the dialog box. It animates between 0 and MESSAGE_HEIGHT.
	 */
	static int messageHeight;
	static int bonusCount;
	/**
	 * The event that last started or finished a mission. Condition type 3 and target type 5
	 * compare against it and reset it to -1 when they match, so each event satisfies at most one
	 * such check.
	 */
	static int lastEvent;
	static int eventMarker;
	static int spinTicks;
	static boolean storyNext;
	static boolean applyWeapon;
	static boolean pendingFlag;
	/**
	 * Offsets added to the menu panels while a panel shake (shakeTarget not 0) runs. The stats
	 * screen subtracts shakePanelY from its y positions.
	 */
	static int shakePanelX;
	static int shakePanelY;
	static boolean firstLoad;
	static int totalScore;
	/**
	 * Cursor the player aims with. It also drives camera scrolling and path markers.
	 */
	static CursorController cursor;
	/**
	 * Where weapon 0 sits in the slot column, counted from the end as slotCursor is. rotateSlots
	 * updates it, and rotateSlots(length-1-defaultSlot) is used to bring the layout back.
	 */
	static int defaultSlot;
	static int loadTick;
	/**
	 * Dialog string indices for the open dialog, and the entry being shown. dialogIndex -1 means
	 * no dialog is open, which is what isDialogDone tests.
	 */
	static int[] dialogSequence;
	static int dialogIndex;
	/**
	 * Wrapped lines of the text being typed out. When textLines is null, the next
	 * drawTypewriterText call wraps the text again; textLineCount is -1 until then.
	 */
	static String[] textLines;
	static int textLineCount;
	/**
	 * Door pool. It uses the Bomb type, but doors are filled by spawnDoor and checked with
	 * findDoor, separately from the bomb pool.
	 */
	static Bomb[] doors;
	static byte doorLoadIndex;
	/**
	 * Kills in each of the three categories during the current mission. They feed
	 * computeKillScores and checkReward, and are saved with the game.
	 */
	static byte[] killCounts;
	static Enemy[] enemies;
	static byte enemyLoadIndex;
	static int currentSpawnId;
	static boolean logoBlink;
	/**
	 * Set by onMissionTrigger when a final mission is done. checkLevelComplete acts on it only
	 * after any dialog has closed.
	 */
	static boolean missionComplete;
	static int rewardScore;
	static int blinkTick;
	static Font font;
	/**
	 * How many characters of textLines[currentLine] are drawn so far.
	 */
	static int visibleChars;
	/**
	 * Camera (or panel) position saved when a shake starts, so the exact position can be restored
	 * when the shake ends.
	 */
	static int savedCamX;
	static int savedCamY;
	/**
	 * Title-screen slide counter. It goes up 4 per frame to 180, and main-menu selection is
	 * refused until it gets there.
	 */
	static int menuSlide;
	/**
	 * Best score for each of the six missions. It is saved in the "data" record together with
	 * unlockedMission.
	 */
	static int[] bestScores;
	public static final String[] pauseMenuItems;
	static Image helpImage;
	/**
	 * Chosen at random by setScreen(MENU_LOADING). The loading screen shows otherStrings[tipIndex
	 * + 32].
	 */
	static int tipIndex;
	static boolean rewardEarned;
	static int bonusScore;
	static int bonusType;
	static int startX;
	static int startY;
	static int[] fadeColors;
	static final int FRAME_DELAY = 50;
	static int fadeColorIndex;
	static int storyTick;
	static int storyPage;
	static byte storyStep;
	static String[] storyLines;
	static byte storyOffset;
	static byte[] storyStepLengths;
	static int killTotal;
	static int[] killScores;
	static int currentLine;
	/**
	 * Six image slots shared by every phase. setPhase and the GameRenderer loaders refill them, so
	 * the meaning of each index depends on the current phase.
	 */
	static Image[] images;
	static int progressWidth;
	static int scrollOffset;
	static int cursorX;
	int mapRows;
	int mapCols;
	static int visitedCount;
	static byte animFrame;
	static boolean showRadar;
	/**
	 * Shared two-element buffer returned by toTileCoords. Each call overwrites it, so read the
	 * result before the next call.
	 */
	static int[] tilePoint;
	/**
	 * Up to 20 rows of (object kind 0..6, pool index, sort y) built each frame by buildDrawOrder.
	 */
	static int[][] drawOrder;
	/**
	 * Bitmask of held keys, one bit per key as given by keyMask. Handlers clear a bit with
	 * keyReleased to use up a press.
	 */
	int keyState;
	static boolean pageDone;
	static Projectile[] npcs;
	static byte npcLoadIndex;
	static int currentNpcId;
	static int shakeX;
	static int shakeY;
	byte cellSize = 16;
	static int[] queueX;
	static int[] heuristic;
	static int[] pathCosts;
	/**
	 * Step count and step height of the black bars that close in when the player dies. Bar height
	 * is failBarSteps * failBarHeight.
	 */
	static int failBarSteps;
	static int failBarHeight;
	static int page;
	static int[][] parentX;
	static int[][] parentY;
	/**
	 * Highest mission index the player may choose. It is persisted in the "data" record.
	 */
	static byte unlockedMission;
	static GameState player;
	/**
	 * Selection index shared by all menus. On the logo screen it doubles as the frame counter.
	 */
	private static int menuIndex;
	static boolean loadDone;
	/**
	 * Weapon ids in slot order. Slot 0 is the equipped weapon shown at the bottom of the column.
	 */
	static int[] weaponSlots;
	static RecordStore recordStore;
	static int listCount;
	static Monster[] monsters;
	static byte remoraLoadIndex;
	static boolean gateOpen;
	static int hostagesRescued;
	static int spareCounter;
	static int highScoreBlink;
	static boolean spareFlag;
	static int spareValue;
	static int cameraX;
	static int cameraY;
	/**
	 * Remaining mission time in units, and the frame countdown (15 frames) before the next unit is
	 * taken.
	 */
	static int timeLeft;
	static int timeTick;
	static boolean shaking;
	static int shakeTime;
	/**
	 * 0 makes a shake move the camera; any other value moves the menu panel offsets.
	 */
	static int shakeTarget;
	/**
	 * How far the slot column has unrolled, from 0 to weaponSlots.length-1. updateGame clamps it
	 * and switches state at either end.
	 */
	static int spinPosition;
	static boolean dialogOpening;
	/**
	 * Lines per page for the current typewriter text. drawTypewriterText sets it from its lines
	 * argument.
	 */
	static int linesPerPage;
	static MapTrigger[] supplies;
	static byte supplyLoadIndex;
	static int currentSupplyId;
	Thread thread;
	/**
	 * Index of the enemy being chased. isTargetInRange reads it and re-plans the path when that
	 * enemy moves.
	 */
	static int targetEnemyIndex;
	static int mapSpriteIndex;
	static int supplyIndex;
	static int selectedIndex;
	static int projectileType;
	static int interactionCode;
	static boolean cursorActive;
	static int spareIndex;
	static Sprite selected;
	static int spareTimer;
	public int stamp;
	static int spareState;
	/**
	 * Two-element buffer returned by findFreeCell. It is overwritten on each call.
	 */
	int[] freeCell;
	static int spareX;
	/**
	 * Last known position of the target enemy. It is also the start tile for hasObstacle when the
	 * source is the player.
	 */
	static int targetX;
	static int targetY;
	/**
	 * gameState saved by hideNotify, so that pressing 5 on the pause screen resumes the same
	 * sub-state.
	 */
	static int pausedState;
	static int failDelay;
	/**
	 * Animation frame indices for the two goggle overlay layers. They wrap at the length of each
	 * frame list.
	 */
	static byte goggleFrameA;
	static byte goggleFrameB;
	/**
	 * Score shown on the stats screen. It counts up to totalScore by 13 a frame.
	 */
	static int displayedScore;
	int tileSize;
	static int timeBonus;
	static boolean showBadge;
	static GameRenderer renderer;
	static int gridRows;
	static int gridColor;
	/**
	 * Pixel-fade grid: side of each square, the tick threshold between size steps, the cell size,
	 * and the fill color.
	 */
	static int gridSize;
	static int gridMax;
	static int cellH;
	static boolean fading;
	static int gridCols;
	static int pulseStep;
	static int gridTicks;
	static int cellW;
	static Bomb[] bombs;
	static byte bombLoadIndex;
	static int currentBombId;
	/**
	 * While true, the main menu ignores right (dialogLocked), left (holdLocked) and selection.
	 */
	static boolean holdLocked;
	static boolean dialogLocked;
	/**
	 * Frame counter for the ending screen. At 250 it returns to the main menu.
	 */
	static int endingTick;
	static int bounceA;
	static int bounceB;
	static int endingTextMode;
	/**
	 * Walk grid indexed [col][row]: 0 is walkable, 2 is blocked. buildWalkGrid fills it from
	 * tiles, then markStaticBlocks adds blocks.
	 */
	static byte[][] walkGrid;
	/**
	 * Selected slot counted from the top of the column. The slot index is
	 * weaponSlots.length-1-slotCursor, so cursor 4 picks slot 0.
	 */
	static int slotCursor;
	static int[][] gCost;
	/**
	 * Screen y of each weapon slot. Slot 0 sits lowest at 299, and each later slot is 13 px
	 * higher.
	 */
	static final int[] slotY = {299, 286, 273, 260, 247};

	static {
		cameraX = 0;
		cameraY = 0;
		missionIndex = 0;
		sceneId = 0;
		savedScene = 0;
		unlockedMission = 0;
		// One best score per mission, matching the six entries of missionTime and missionRanges.
		bestScores = new int[6];
		currentSpawnId = 0;
		// The empty arrays mean no scene of the mission has been visited yet; resetGame puts the
		// same empty state back.
		savedEnemies = new byte[0][0];
		currentBombId = 0;
		savedBombs = new byte[0][0];
		currentNpcId = 0;
		savedNpcs = new byte[0][0];
		currentSupplyId = 0;
		savedSupplies = new byte[0][0];
		spareCounter = 0;
		objectListTypes = new int[]{LIST_ENEMIES, LIST_BOMBS, LIST_NPCS, LIST_SUPPLIES};
		visitedCount = 0;
		listCount = 0;
		visitedScenes = new byte[0];
		// Starts full. 38 is even, which updateGoggleBattery relies on when it checks for exactly
		// zero.
		goggleBattery = 38;
		batteryColors = new int[]{65322, 65322, 8192, 8192, 16777215, 16777215};
		tilePoint = new int[2];
		// -1 means no dialog queued. updateGame switches to GAME_DIALOG as soon as this changes.
		dialogIndex = -1;
		dialogSequence = null;
		messageHeight = 0;
		dialogOpening = true;
		currentLine = 0;
		// -1 means the current text has not been wrapped yet.
		textLineCount = -1;
		visibleChars = 0;
		// -1 in both coordinates asks setDefaultStart to use the scene's built-in start point.
		// findDoor and loadSaveGame set real values.
		startX = -1;
		startY = -1;
		// Twenty draw slots, each holding kind, pool index and sort y.
		drawOrder = new int[20][3];
		drawCount = 0;
		firstLoad = true;
		bounceOffsets = new byte[]{0, -1, -2, -3, -4, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 4, 3, 2, 1};
		cursorFrames = new byte[]{0, 16, 16, 13, 29, 13, 42, 12, 54, 10, 64, 13};
		cursorX = -1;
		displayedScore = 0;
		highScoreBlink = 0;
		totalScore = 0;
		bonusCount = 0;
		killScores = new int[3];
		timeBonus = 0;
		unitScoreValues = new int[]{100, 300, 200};
		failBarSteps = 0;
		failDelay = 0;
		failBarHeight = 0;
		hostagesRescued = 0;
		bombsHandled = 0;
		lastEvent = -1;
		eventMarker = -1;
		bonusType = -1;
		dialogGroups = new int[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16},
				{17, 18}, {19}, {20}, {21}, {22}, {23, 24, 25}, {26}, {27}, {28}, {29}, {30, 31}, {32, 33}, {34},
				{35, 36, 37}, {38, 39}, {40}, {41, 42, 43}, {44, 45}, {46}, {47}, {48}, {49}, {50}, {51}};
		missionRanges = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21},
				{22, 23, 24, 25, 26, 27, 28, 29}, {30, 31, 32, 33, 34}, {35, 36}, {37, 38, 39, 40, 41, 42}};
		// Proportional, plain, small system font (MIDP face 64, style 0, size 8). It is used for
		// all text and for measuring line wraps.
		font = Font.getFont(64, 0, 8);
		images = new Image[6];
		renderer = new GameRenderer();
		effects = new Sprite[10];
		// Pool sizes set how many objects of each kind a scene can hold. spawn requests beyond a
		// full pool are dropped.
		npcs = new Projectile[10];
		enemies = new Enemy[10];
		bombs = new Bomb[15];
		doors = new Bomb[4];
		supplies = new MapTrigger[5];
		monsters = new Monster[50];
		killCounts = new byte[3];
		// Frames per time unit. resetKillsAndTime puts back the same value.
		timeTick = 15;
		timeLeft = 0;
		// Identity order: slot i holds weapon i, with weapon 0 equipped.
		weaponSlots = new int[]{0, 1, 2, 3, 4};
		spinPosition = 0;
		spinTicks = 0;
		pulseStep = 2;
		storyPage = 0;
		fadeColors = new int[]{16777215, 10526880, 5263440, 0};
		// drawStoryText draws entries 1 to 10 across three pages and never draws entry 0.
		storyLines = new String[]{" ", "\u82f1\u56fd\u7a7a\u964d\u7279\u52e4\u961f",
				"\u4e13\u95e8\u8d1f\u8d23\u9ad8\u96be\u5ea6\u7684\u60c5\u62a5\u6536",
				"\u96c6\u548c\u53cd\u6050\u6016\u6d3b\u52a8", "\u62c9\u65af\u7ef4\u52a0\u65af",
				"\u6e21\u5047\u7684\u6700\u4f73\u5723\u5730",
				"\u82f1\u56fd\u7a7a\u964d\u7279\u52e4\u961f\u7cbe\u82f1\u961f\u5458",
				"\u5b89\u4e1c\u5c3c\u8fdb\u5165\u4e86\u60a0\u95f2\u7684\u957f\u5047",
				"\u4e00\u540d\u8054\u7edc\u90e8\u7684\u4eba\u5458\u627e\u5230\u4e86",
				"\u5b89\u4e1c\u5c3c\uff0c\u4f20\u8fbe\u4e86\u603b\u90e8\u8981\u4ed6",
				"\u706b\u901f\u5f52\u961f\u7684\u547d\u4ee4\u2026\u2026"};
		// How far storyOffset moves at each of the six story steps. The length of this array also
		// sets how many steps run before the menu.
		storyStepLengths = new byte[]{1, 2, 1, 1, 2, 3};
		pauseMenuItems = new String[]{"\u5b58\u50a8\u6e38\u620f", "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
				"\u6e38\u620f\u5e2e\u52a9", "\u7ed3\u675f\u6e38\u620f"};
		blinkTick = 0;
		// Interface strings used by index all through the class, for example 3 for the back key
		// label and 32 for the help text. Keep the indices in step with the draw code when
		// editing.
		labels = new String[]{"\u4efb\u52a1 ", "\uff1a", "\u8fdb\u5165", "\u8fd4\u56de", "\u6700\u9ad8\u5f97\u5206",
				"\u4efb\u52a1\u9009\u62e9", "\u5fc5\u8981\u4efb\u52a1", "\u53ef\u9009\u4efb\u52a1",
				"\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", "\u662f", "\u5426", "\u5f97\u5206\u7edf\u8ba1",
				"\u51fb\u6bd9\u532a\u5f92", "\u5de1\u903b\u5175", "\u4ed5\u5b98\u957f", "\u706b\u7bad\u624b", "\u00d7",
				"\u7ee7\u7eed", " ", "\u65f6\u95f4\u5f97\u5206", "\u62c6\u9664\u70b8\u5f39", "\u89e3\u6551\u4eba\u8d28",
				"\u5b89\u88c5\u70b8\u5f39", "\u4efb\u52a1\u5956\u52b1", "\u6700\u540e\u5f97\u5206",
				"\u65b0\u8bb0\u5f55", "\u6e38\u620f\u5fc3\u5f97", "\u8df3\u8fc7", "\u4efb\u52a1\u603b\u7ed3",
				"\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u97f3\u4e50\u8bbe\u7f6e",
				"\u64cd\u4f5c\u65b9\u6cd5\uff1a\n\u7528\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\n\u7136\u540e\u5728\u76ee\u6807\u70b9\u6309\u4e0b5\u952e\uff0c\n\u4eba\u7269\u4f1a\u6839\u636e\u76ee\u6807\u70b9\u7684\u4e0d\n\u540c\u800c\u505a\u51fa\u76f8\u5e94\u7684\u52a8\u4f5c\u3002\n\u70b9\u51fb\u7a7a\u5730\uff1a\u4eba\u7269\u884c\u8d70\n\u70b9\u51fb\u654c\u4eba\uff1a\u53d1\u52a8\u653b\u51fb\n\u70b9\u51fb\u7269\u54c1\uff1a\u83b7\u5f97\u7269\u54c1\n\u70b9\u51fb\u4eba\u8d28\uff1a\u89e3\u6551\u4eba\u8d28\n\u70b9\u51fb\u70b8\u5f39\uff1a\u62c6\u9664\u70b8\u5f39\n\u70b9\u51fb\u7535\u8111\uff1a\u64cd\u4f5c\u7535\u8111\n\u6309\u201c0\u201d\u952e\u53ef\u4ee5\u5f39\u51fa\u83dc\u5355\uff0c\n\u9009\u62e9\u76ee\u6807\u88c5\u5907\u540e\u6309\u201c5\u201d\n\u952e\u786e\u5b9a\u3002\u6309\u201c7\u201d\u952e\u53ef\u4ee5\u6253\n\u5f00/\u5173\u95ed\u7f29\u7565\u5730\u56fe\u3002",
				"\u6e38\u620f\u653b\u7565:\u8bbf\u95eekjava.example\n",
				"\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5de5\u4f5c\u5ba4\n", "\u793a\u4f8b\u7f51\u4ee3\u7406\u53d1\u884c\n",
				"\u5ba2\u670d\u8054\u7cfb\u4eba:\u5f20\u4e09\n", "\u7535\u8bdd:4000000000\n",
				"email: support@mail.example\n"};
	}

	/**
	 * Fixes the screen at 240x288 for the play area; draw code adds 32 more pixels for the bottom
	 * strip. The constructor sets the logo phase before starting the thread, so the first frame
	 * already has the logo image.
	 */
	public MainCanvas() {
		initialDirection = 0;
		initialFrame = 0;
		stepSize = 1;
		defaultMoveSpeed = 2;
		WALKABLE = 0;
		NO_PATH = 2;
		freeCell = new int[2];
		thread = new Thread(this);
		GameRenderer.screenWidth = 240;
		GameRenderer.screenHeight = 288;
		setPhase(PHASE_LOGO);
		thread.start();
	}

	// Collects every visible object and sorts them by their base y so that nearer objects are drawn last.
	private static final void buildDrawOrder() {
		int count = 0;
		// Runs once for the single player, who is given kind 0.
		for (int i = 0; i < 1; i++) {
			if (player.isOnScreenAt(player.posX - cameraX, player.posY - cameraY) && player.isAlive()) {
				drawOrder[count][0] = 0;
				drawOrder[count][1] = 0;
				drawOrder[count][2] = player.posY;
				count++;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isOnScreenAt(enemies[i].posX - cameraX, enemies[i].posY - cameraY) && enemies[i].isAlive()) {
				drawOrder[count][0] = 1;
				drawOrder[count][1] = i;
				drawOrder[count][2] = enemies[i].posY;
				count++;
			}
		}
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].isOnScreenAt(npcs[i].posX - cameraX, npcs[i].posY - cameraY) && npcs[i].isRunning()) {
				drawOrder[count][0] = 2;
				drawOrder[count][1] = i;
				drawOrder[count][2] = npcs[i].posY;
				count++;
			}
		}
		for (int i = 0; i < bombs.length; i++) {
			if (bombs[i].isOnScreenAt(bombs[i].posX - cameraX, bombs[i].posY - cameraY) && bombs[i].isActive()) {
				drawOrder[count][0] = 3;
				drawOrder[count][1] = i;
				drawOrder[count][2] = bombs[i].posY;
				count++;
			}
		}
		for (int i = 0; i < supplies.length; i++) {
			if (supplies[i].isOnScreenAt(supplies[i].posX - cameraX, supplies[i].posY - cameraY) && supplies[i].isActive()) {
				drawOrder[count][0] = 4;
				drawOrder[count][1] = i;
				drawOrder[count][2] = supplies[i].posY;
				count++;
			}
		}
		for (int i = 0; i < doors.length; i++) {
			if (doors[i].isOnScreenAt(doors[i].posX - cameraX, doors[i].posY - cameraY) && doors[i].isActive()) {
				drawOrder[count][0] = 5;
				drawOrder[count][1] = i;
				drawOrder[count][2] = doors[i].posY;
				count++;
			}
		}
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].isActive() && monsters[i].isOnScreenAt(monsters[i].posX - cameraX, monsters[i].posY - cameraY)) {
				drawOrder[count][0] = 6;
				drawOrder[count][1] = i;
				// Monsters sort by their top edge (posY minus height) instead of their base, so a
				// tall monster is placed behind objects whose base is lower than its top.
				drawOrder[count][2] = monsters[i].posY - monsters[i].getHeight();
				count++;
			}
		}
		drawCount = count;
		// Selection-style sort by column 2 in ascending y, swapping whole rows with an XOR swap.
		// Objects lower on screen end up later and are drawn over the ones behind; for example,
		// sort ys 80 and 30 are swapped so 30 draws first.
		for (int i = 0; i < drawCount - 1; i++) {
			for (int j = i + 1; j < drawCount; j++) {
				if (drawOrder[i][2] > drawOrder[j][2]) {
					for (int k = 0; k < drawOrder[i].length; k++) {
						drawOrder[i][k] ^= drawOrder[j][k];
						drawOrder[j][k] ^= drawOrder[i][k];
						drawOrder[i][k] ^= drawOrder[j][k];
					}
				}
			}
		}
	}

	/**
	 * totalScore must be zeroed first, because each of the three helpers adds its part to it. The
	 * order decides what is on screen when the stats appear.
	 */
	private static final void computeScore() {
		totalScore = 0;
		computeTimeBonus();
		computeKillScores();
		computeMissionBonus();
	}

	/**
	 * Replaces every object in the six level pools with a fresh instance, which drops all objects
	 * of the previous scene. The player, cursor and effect sprites are left as they are.
	 */
	public void initAllObjects() {
		initDoors();
		initEnemies();
		initBombs();
		initNpcs();
		initMonsters();
		initSupplies();
	}

	public void initDoors() {
		for (int i = 0; i < doors.length; i++) {
			doors[i] = new Bomb(this);
		}
	}

	public void initEnemies() {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Enemy(this);
		}
	}

	public void initNpcs() {
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new Projectile(this);
		}
	}

	public void initMonsters() {
		for (int i = 0; i < monsters.length; i++) {
			monsters[i] = new Monster(this);
		}
	}

	public void initSupplies() {
		for (int i = 0; i < supplies.length; i++) {
			supplies[i] = new MapTrigger(this);
		}
	}

	public void initBombs() {
		for (int i = 0; i < bombs.length; i++) {
			bombs[i] = new Bomb(this);
		}
	}

	/**
	 * Four stacked rectangles, each starting one pixel lower and two pixels shorter, give a graded
	 * top edge. All heights follow messageHeight, so the box grows and shrinks with the open/close
	 * animation.
	 */
	private static void drawDialogBox(Graphics graphics) {
		graphics.setColor(13684944);
		graphics.fillRect(15, 47, GameRenderer.screenWidth - 30, messageHeight + 6 + 15);
		graphics.setColor(12632256);
		graphics.fillRect(15, 48, GameRenderer.screenWidth - 30, messageHeight + 4 + 15);
		graphics.setColor(11579568);
		graphics.fillRect(15, 49, GameRenderer.screenWidth - 30, messageHeight + 2 + 15);
		graphics.setColor(10526880);
		graphics.fillRect(15, 50, GameRenderer.screenWidth - 30, messageHeight + 15);
	}

	/**
	 * Text is drawn only while the dialog is opening or open. While it closes, only the shrinking
	 * box is shown.
	 */
	private static final void drawDialog(Graphics graphics) {
		drawDialogBox(graphics);
		if (dialogOpening) {
			String text = GameRenderer.dialogStrings[dialogSequence[dialogIndex]];
			drawTypewriterText(graphics, text, 20, 55, 3, GameRenderer.screenWidth - 40, 0, TEXT_TYPE, 16777215);
		}
	}

	/**
	 * Copies the group, so later changes to dialogSequence cannot alter the dialogGroups table.
	 * Starts at the first entry.
	 */
	private static final void setDialogSequence(int group) {
		dialogSequence = new int[dialogGroups[group].length];
		System.arraycopy(dialogGroups[group], 0, dialogSequence, 0, dialogSequence.length);
		dialogIndex = 0;
	}

	/**
	 * Called on a confirm key in a dialog or text screen. If the page is still typing, the first
	 * press jumps to the page's last line fully shown; a later press turns the page, or at the
	 * last line moves to the next dialog entry. When the dialog is closing, a press just collapses
	 * the box.
	 */
	static void advanceMessage() {
		if (dialogOpening) {
			messageHeight = MESSAGE_HEIGHT;
			if (!pageDone) {
				// show the rest of the current page at once
				if (textLineCount <= linesPerPage * (page + 1)) {
					currentLine = textLineCount - 1;
				} else {
					currentLine = (page + 1) * linesPerPage - 1;
				}
				visibleChars = textLines[currentLine].length();
				return;
			}
			// Pages run from 0 to textLineCount / linesPerPage. With 7 lines at 3 per page that is
			// pages 0, 1 and 2, so page only grows while it is below 2.
			if (textLineCount != -1 && page < textLineCount / linesPerPage) {
				page++;
				pageDone = false;
			}
			// When the last line of the text has been reached, the dialog moves to the next entry
			// in dialogSequence. After the final entry, dialogOpening is cleared, and
			// animateDialogBox then closes the box.
			if (currentLine == textLineCount - 1) {
				if (dialogIndex < dialogSequence.length - 1) {
					dialogIndex++;
				} else {
					dialogOpening = false;
				}
				resetMessage();
			}
		} else {
			messageHeight = 0;
		}
	}

	/**
	 * Called each frame in GAME_DIALOG. When the box has fully closed, it goes back to play and
	 * clears dialogIndex and dialogSequence, so isDialogDone turns true and a waiting mission
	 * completion can go ahead.
	 */
	static void animateDialogBox() {
		if (dialogOpening) {
			messageHeight += 5;
			if (messageHeight >= MESSAGE_HEIGHT) {
				messageHeight = MESSAGE_HEIGHT;
			}
		} else {
			messageHeight -= 5;
			if (messageHeight <= 0) {
				messageHeight = 0;
				setState(GAME_PLAYING);
				dialogOpening = true;
				dialogIndex = -1;
				dialogSequence = null;
			}
		}
	}

	static void resetMessage() {
		textLines = null;
		linesPerPage = 0;
		page = 0;
		currentLine = 0;
		textLineCount = -1;
		visibleChars = 0;
		pageDone = false;
		GameRenderer.lineCount = 0;
		GameRenderer.wrappedLines = null;
		GameRenderer.wrappedLines = new String[0];
		System.gc();
	}

	// mode 0 types one character per call, 1 completes the current line, 2 completes the whole page
	private static final void drawTypewriterText(Graphics graphics, String text, int x, int y, int lines, int width,
			int spacing, int mode, int color) {
		// The wrapped lines are cached across calls, so every typewriter screen shares this one
		// text state. A caller switching texts must reset it first.
		linesPerPage = lines;
		if (textLines == null) {
			textLines = GameRenderer.wrapText(text, font, width);
			textLineCount = textLines.length;
		}
		if (mode == TEXT_LINE) {
			visibleChars = textLines[currentLine].length();
		} else if (mode == TEXT_PAGE) {
			currentLine = linesPerPage - 1 + page * linesPerPage;
			if (currentLine >= textLineCount) {
				currentLine = textLineCount - 1;
				visibleChars = textLines[currentLine].length();
			} else {
				visibleChars = textLines[currentLine].length();
			}
		}
		// Once the current line is fully shown, typing moves to the next line unless this is the
		// page's last line, where pageDone is set instead. A page that runs past the end of the
		// text is clamped to the final line.
		if (visibleChars >= textLines[currentLine].length()) {
			if (currentLine < linesPerPage - 1 + page * linesPerPage) {
				currentLine++;
				visibleChars = 0;
			} else {
				pageDone = true;
			}
			if (currentLine >= textLineCount) {
				currentLine = textLineCount - 1;
				visibleChars = textLines[currentLine].length();
				pageDone = true;
			}
		} else {
			visibleChars++;
		}
		String shown = textLines[currentLine].substring(0, visibleChars);
		// Row of the current line within the page. Earlier rows of the page are drawn complete,
		// each as a black copy one pixel up and left under the colored text, which makes a shadow.
		int row = currentLine % linesPerPage;
		for (int i = 0; i < row; i++) {
			graphics.setColor(0);
			graphics.drawString(textLines[i + page * linesPerPage], x - 1, y + i * (font.getHeight() + spacing) - 1, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(color);
			graphics.drawString(textLines[i + page * linesPerPage], x, y + i * (font.getHeight() + spacing), Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(0);
		graphics.drawString(shown, x - 1, y + row * (font.getHeight() + spacing) - 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawString(shown, x, y + row * (font.getHeight() + spacing), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws black bars that close in from the top and the bottom while the player is dead, with
	 * the mission-failed text centered.
	 */
	public void drawMissionFailed(Graphics g) {
		if (!player.isAlive()) {
			g.setColor(0);
			g.fillRect(0, 0, GameRenderer.screenWidth, failBarSteps * failBarHeight);
			g.fillRect(0, GameRenderer.screenHeight - failBarSteps * failBarHeight, GameRenderer.screenWidth,
					failBarSteps * failBarHeight);
			g.setColor(16773120);
			g.drawString(MISSION_FAILED_TEXT, GameRenderer.screenWidth >> 1, (GameRenderer.screenHeight >> 1) - 5, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Death sequence. For 10 frames the bars grow 3 px per step (to 30 px). After an 11-frame hold
	 * they grow 4 px per frame until step 30 (120 px each). On the next frame everything resets
	 * and the game returns to the main menu.
	 */
	public void updateFailFade() {
		if (!player.isAlive()) {
			if (failBarSteps < 10) {
				failBarHeight = 3;
				failBarSteps++;
			} else {
				failDelay++;
				if (failDelay > 10) {
					failDelay = 10;
					failBarHeight = 4;
					failBarSteps++;
					if (failBarSteps > 30) {
						failBarSteps = 30;
						failDelay = 0;
						failBarSteps = 0;
						failBarHeight = 0;
						menuIndex = 0;
						cursorX = 0;
						setPhase(PHASE_MENU);
						setScreen(MENU_MAIN);
						setState(GAME_PLAYING);
						player.reset();
						resetKillsAndTime();
						resetGame();
					}
				}
			}
		}
	}

	/**
	 * Up and down wrap over the five pause items. The right soft key resumes play, and any select
	 * key runs the highlighted item.
	 */
	private void handlePauseInput() {
		if (isKeyHeld(-2)) {
			wrapMenuDown(pauseMenuItems.length - 1, 0);
			keyReleased(-2);
		} else if (isKeyHeld(-1)) {
			wrapMenuUp(0, pauseMenuItems.length - 1);
			keyReleased(-1);
		} else if (!isKeyHeld(-6) && !isKeyHeld(-5) && !isKeyHeld(KEY_NUM5)) {
			if (isKeyHeld(-7)) {
				setState(GAME_PLAYING);
				menuIndex = 0;
				keyReleased(-7);
			}
		} else {
			switch (menuIndex) {
			case 0:
				// The current scene's object lists must be stored before the record is written,
				// because saveGameRecord writes the saved lists and not the live pools.
				saveSceneState();
				if (saveGameRecord()) {
					setState(GAME_SAVED);
				}
				break;
			case 1:
				setState(GAME_PLAYING);
				menuIndex = 0;
				break;
			case 2:
				menuIndex = 0;
				setState(GAME_SOUND);
				break;
			case 3:
				menuIndex = 0;
				setState(GAME_HELP);
				break;
			// Ends the game: back to the main menu, with the weapon column reset to identity order
			// and weapon 0 equipped.
			case 4:
				menuIndex = 0;
				cursorX = 0;
				player.mode = 2;
				setPhase(PHASE_MENU);
				setScreen(MENU_MAIN);
				setState(GAME_PLAYING);
				resetGame();
				for (int i = 0; i < weaponSlots.length; i++) {
					weaponSlots[i] = i;
				}
				player.setIndex(0);
				break;
			default:
				break;
			}
			keyReleased(-6);
			keyReleased(-5);
			keyReleased(KEY_NUM5);
		}
	}

	private void handleGameInput() {
		switch (gameState) {
		case GAME_PLAYING:
			if (player.isAlive()) {
				// Cursor movement is frozen during a shake. The 0, 7 and pause keys still work.
				if (!shaking) {
					cursor.handleKeys();
				}
				// Key 0 unrolls the weapon column. updateGame clamps spinPosition and switches to
				// GAME_WEAPON_SELECT when it is fully open.
				if (isKeyHeld(KEY_NUM0)) {
					spinUp = true;
					spinTicks = 0;
					setState(GAME_WEAPON_SPIN);
					keyReleased(KEY_NUM0);
					break;
				}
				if (isKeyHeld(KEY_NUM7)) {
					showRadar = !showRadar;
					keyReleased(KEY_NUM7);
					break;
				}
				if (isKeyHeld(-6)) {
					setState(GAME_PAUSE);
					// Pausing highlights item 1, so an immediate select resumes the game.
					menuIndex = 1;
					keyReleased(-6);
				}
			}
			break;
		case GAME_DIALOG:
			if (!isKeyHeld(KEY_NUM5) && !isKeyHeld(-6) && !isKeyHeld(-5)) {
				break;
			}
			advanceMessage();
			keyReleased(KEY_NUM5);
			keyReleased(-6);
			keyReleased(-5);
			break;
		case GAME_PAUSE:
			handlePauseInput();
			break;
		case GAME_SCORE:
			handleScoreInput();
			break;
		case GAME_SAVED:
			if (isKeyHeld(-7)) {
				setState(GAME_PAUSE);
				menuIndex = 0;
				keyReleased(-7);
			}
			break;
		case GAME_SOUND:
			if (isKeyHeld(-2)) {
				stepMenuDown(1);
				keyReleased(-2);
			} else if (isKeyHeld(-1)) {
				stepMenuUp(0);
				keyReleased(-1);
			} else if (isKeyHeld(-7)) {
				setState(GAME_PAUSE);
				menuIndex = 1;
				keyReleased(-7);
			}
			// Item 0 toggles music and item 1 sets volume in steps of 10, clamped to 0..100.
			switch (menuIndex) {
			case 0:
				if (isKeyHeld(KEY_NUM5) || isKeyHeld(-5) || isKeyHeld(-6)) {
					GameRenderer.musicOn = !GameRenderer.musicOn;
					GameRenderer.setMusic(GameRenderer.musicOn);
				}
				keyReleased(-5);
				keyReleased(KEY_NUM5);
				keyReleased(-6);
				break;
			case 1:
				if (isKeyHeld(-3)) {
					GameRenderer.volume -= 10;
					if (GameRenderer.volume <= 0) {
						GameRenderer.volume = 0;
					}
					GameRenderer.setVolume(GameRenderer.volume);
					keyReleased(-3);
					break;
				}
				if (isKeyHeld(-4)) {
					GameRenderer.volume += 10;
					if (GameRenderer.volume >= 100) {
						GameRenderer.volume = 100;
					}
					GameRenderer.setVolume(GameRenderer.volume);
					keyReleased(-4);
				}
				break;
			default:
				break;
			}
			break;
		case GAME_BLANK:
			if (isKeyHeld(-7)) {
				setState(GAME_PAUSE);
				menuIndex = 0;
				keyReleased(-7);
			}
			break;
		case GAME_WEAPON_SELECT:
			// Up and down move the highlight and wrap within the number of weapons this player
			// type has.
			if (isKeyHeld(-1)) {
				if (slotCursor > 0) {
					slotCursor--;
				} else {
					slotCursor = MineRunner.slotWeaponIds[player.typeIndex].length - 1;
				}
				keyReleased(-1);
				break;
			}
			if (isKeyHeld(-2)) {
				if (slotCursor < MineRunner.slotWeaponIds[player.typeIndex].length - 1) {
					slotCursor++;
				} else {
					slotCursor = 0;
				}
				keyReleased(-2);
				break;
			}
			// Key 5 rolls the column back with applyWeapon set, so updateGame equips the
			// highlighted weapon when the roll ends. Key 0 rolls back without changing anything.
			if (isKeyHeld(KEY_NUM5)) {
				spinUp = false;
				spinTicks = 0;
				applyWeapon = true;
				setState(GAME_WEAPON_SPIN);
				keyReleased(KEY_NUM5);
				break;
			}
			if (isKeyHeld(KEY_NUM0)) {
				spinUp = false;
				spinTicks = 0;
				setState(GAME_WEAPON_SPIN);
				keyReleased(KEY_NUM0);
			}
			break;
		case GAME_WEAPON_SPIN:
			// Unrolling advances every frame. Rolling back waits 10 ticks, while drawScene blinks
			// the chosen slot, before spinPosition starts to fall.
			if (spinUp || spinTicks >= 10) {
				spinPosition = spinUp ? spinPosition + 1 : spinPosition - 1;
			}
			spinTicks++;
			break;
		case GAME_SUMMARY:
			updateSummary();
			break;
		default:
			break;
		}
	}

	private final void updateGame() {
		switch (gameState) {
		case GAME_PLAYING:
		case GAME_WEAPON_SELECT:
		case GAME_WEAPON_SPIN:
			if (gameState == GAME_PLAYING) {
				// The clock only runs in GAME_PLAYING, so time stops while the weapon column is
				// open or spinning.
				timeTick--;
				if (timeTick <= 0) {
					timeLeft--;
					if (timeLeft < 0) {
						timeLeft = 0;
					}
					timeTick = 15;
				}
			}
			if (player.isAlive()) {
				cursor.updateCursor();
				// With the telescope (weapon 4) the camera follows the cursor instead of scrolling.
				if (player.weaponId == 4) {
					cursor.clampCamera();
				} else if (CursorController.scrolling) {
					cursor.smoothScroll();
				} else {
					cursor.updateScroll();
				}
				player.update();
			}
			// Enemies and monsters update whenever alive. Bombs, doors and NPCs update only when
			// on screen, so off-screen ones stay frozen.
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].isAlive()) {
					enemies[i].updateEnemy();
				}
			}
			for (int i = 0; i < bombs.length; i++) {
				if (bombs[i].isActive() && bombs[i].isOnScreenAt(bombs[i].posX - cameraX, bombs[i].posY - cameraY)) {
					bombs[i].updateTrap();
				}
			}
			for (int i = 0; i < doors.length; i++) {
				if (doors[i].isOnScreenAt(doors[i].posX - cameraX, doors[i].posY - cameraY) && doors[i].isActive()) {
					doors[i].update();
				}
			}
			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i].isActive()) {
					monsters[i].update();
				}
			}
			for (int i = 0; i < npcs.length; i++) {
				if (npcs[i].isRunning() && npcs[i].isOnScreenAt(npcs[i].posX - cameraX, npcs[i].posY - cameraY)) {
					npcs[i].updateAnimation();
				}
			}
			buildDrawOrder();
			// A dialog queued during this frame's updates switches to GAME_DIALOG, so the next
			// frame's updates stop.
			if (dialogIndex != -1) {
				setState(GAME_DIALOG);
			}
			if (gameState == GAME_WEAPON_SPIN) {
				// Fully unrolled: clamp and wait for a choice.
				if (spinPosition > weaponSlots.length - 1) {
					spinPosition = weaponSlots.length - 1;
					setState(GAME_WEAPON_SELECT);
				} else if (spinPosition < 0) {
					spinPosition = 0;
					if (applyWeapon) {
						rotateSlots(weaponSlots.length - 1 - slotCursor);
						player.setIndex(weaponSlots[0]);
						// Picking weapon 4 also puts the cursor into state 10, the mode in which
						// updateGame clamps the camera to the cursor.
						if (player.weaponId == 4) {
							cursor.setState(10);
						}
						applyWeapon = false;
					}
					setState(GAME_PLAYING);
				}
			}
			updateGoggleBattery();
			if (showRadar) {
				updateBlink();
			}
			if (shaking) {
				updateShake();
			}
			// Death fade and the level-complete check run last, after all objects have moved this
			// frame.
			updateFailFade();
			checkLevelComplete();
			break;
		case GAME_DIALOG:
			animateDialogBox();
			if (shaking) {
				updateShake();
			}
			break;
		case GAME_PAUSE:
			scrollBackground();
			break;
		case GAME_SCORE:
			updateScoreCount();
			break;
		case GAME_ENDING:
			updateEnding();
			break;
		case GAME_SAVED:
			scrollBackground();
			break;
		case GAME_SOUND:
			scrollBackground();
			break;
		case GAME_BLANK:
			if (isKeyHeld(-7)) {
				setState(GAME_PAUSE);
				menuIndex = 0;
			}
			break;
		case GAME_WAIT:
			System.out.println("111111111111111111111111111");
			scrollBackground();
			break;
		case GAME_SUMMARY:
			updateIdle();
			break;
		case GAME_HELP:
			updateTextPages();
			break;
		default:
			break;
		}
	}

	private final void drawScene(Graphics g) {
		switch (gameState) {
		case GAME_PLAYING:
		case GAME_DIALOG:
		case GAME_WEAPON_SELECT:
		case GAME_WEAPON_SPIN: {
			// debug records the last drawing step reached, so the printed error shows which part
			// failed.
			int debug = 0;
			try {
				renderer.drawGround(g);
				debug = 1;
				renderer.drawAnimatedTiles(g);
				debug = 2;
				cursor.drawSprite(g);
				drawObjects(g);
				// The bottom strip (y 288 to 320) is painted over the play area, and the map top
				// and cursor are drawn after it.
				g.setClip(0, 288, 240, 32);
				g.setColor(0);
				g.fillRect(0, 288, 240, 32);
				g.setColor(3554110);
				g.fillRect(0, 288, 240, 32);
				g.setColor(16777215);
				g.drawRect(0, 288, 240, 32);
				debug = 3;
				drawMapTop(g);
				debug = 4;
				cursor.drawCursor(g);
				// Weapon 5 (the goggles) adds its overlay and battery gauge.
				if (player.weaponId == 5) {
					drawGoggleView(g);
				}
				debug = 23;
				for (int i = 0; i < effects.length; i++) {
					if (effects[i].isActive()) {
						effects[i].frameIndex++;
						effects[i].draw(g);
						// An effect ends, and its slot is freed, once frameIndex reaches frameCount-1.
						if (effects[i].frameIndex >= effects[i].frameCount - 1) {
							effects[i].activeFlag = 0;
							effects[i].frameIndex = 0;
						}
					}
				}
				debug = 44;
				if (player.activity != 3) {
					drawStatusBar(g);
				}
				debug = 5;
			} catch (Exception e) {
				System.out.println("draw gaming err------" + e + "  debug=" + debug);
			}
			g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
			if (gameState == GAME_DIALOG) {
				drawDialog(g);
			}
			if (gameState == GAME_WEAPON_SELECT) {
				drawSlotRow(g);
			}
			if (gameState == GAME_WEAPON_SPIN) {
				// During the spin, slots 1 to spinPosition-1 are drawn in place. The moving slot
				// shows the chosen weapon until it passes the chosen position, and slot 0 is
				// always drawn.
				for (int i = 1; i < spinPosition; i++) {
					renderer.drawSlot(g, 219, slotY[i], weaponSlots[i]);
				}
				if (spinPosition > weaponSlots.length - 1 - slotCursor) {
					renderer.drawSlot(g, 219, slotY[spinPosition], weaponSlots[spinPosition]);
				} else {
					renderer.drawSlot(g, 219, slotY[spinPosition], weaponSlots[weaponSlots.length - 1 - slotCursor]);
				}
				renderer.drawSlot(g, 219, slotY[0], weaponSlots[0]);
				// While rolling back, a frame around the chosen slot switches color every two
				// ticks for the 10-tick wait.
				if (!spinUp && spinTicks < 10) {
					if (spinTicks % 4 < 2) {
						g.setColor(16711680);
					} else {
						g.setColor(16776960);
					}
					g.setClip(219, slotY[weaponSlots.length - slotCursor - 1], 17, 14);
					g.drawRect(219, slotY[weaponSlots.length - slotCursor - 1], 16, 13);
				}
			}
			if (showRadar) {
				drawRadar(g);
			}
			drawMissionFailed(g);
			break;
		}
		case GAME_PAUSE:
			g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
			drawBackground(g);
			// Pause items are 18 px apart, each drawn as a black copy one pixel down-right under
			// white text. The cursor uses the same spacing.
			for (int i = 0; i < pauseMenuItems.length; i++) {
				g.setColor(0);
				g.drawString(pauseMenuItems[i], (GameRenderer.screenWidth >> 1) + 1, 36 + i * 18, Graphics.TOP | Graphics.HCENTER);
				g.setColor(16777215);
				g.drawString(pauseMenuItems[i], GameRenderer.screenWidth >> 1, 35 + i * 18, Graphics.TOP | Graphics.HCENTER);
			}
			renderer.drawClipped(g, cursorFrames[animFrame * 2], 0, cursorFrames[animFrame * 2 + 1], 16, 15,
					32 + menuIndex * 18, images[2]);
			break;
		case GAME_SCORE:
			drawStatsScreen(g);
			break;
		case GAME_ENDING:
			drawEnding(g);
			break;
		case GAME_SAVED:
			drawBackground(g);
			g.setColor(16773120);
			g.drawString("\u4fdd\u5b58\u6210\u529f\uff01", (GameRenderer.screenWidth >> 1) + 5, 50, Graphics.TOP | Graphics.HCENTER);
			drawDualLabel(g, 18, 3);
			break;
		// The volume bar is GameRenderer.volume pixels wide, 0 to 100, inside a 101 px frame.
		case GAME_SOUND:
			drawBackground(g);
			g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
			drawBackground(g);
			g.setColor(16777215);
			if (menuIndex == 0) {
				g.setColor(16773120);
			}
			if (GameRenderer.musicOn) {
				g.drawString("\u97f3\u4e50\u5df2\uff1a [\u5f00]", 10, 40, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("\u97f3\u4e50\u5df2\uff1a [\u5173]", 10, 40, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(16777215);
			if (menuIndex == 1) {
				g.setColor(16773120);
			}
			g.drawString("\u97f3\u91cf\uff1a", 10, 70, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawRect(50, 70, 101, 11);
			g.setColor(16773120);
			g.fillRect(51, 71, GameRenderer.volume, 10);
			drawDualLabel(g, 18, 3);
			break;
		case GAME_BLANK:
			g.setColor(16773120);
			break;
		case GAME_SUMMARY:
			drawSummary(g);
			break;
		case GAME_HELP:
			drawHelpScreen(g);
			break;
		default:
			break;
		}
	}

	/**
	 * The 120x160 help image fills the 240x320 screen as four quadrants: original, mirrored,
	 * mirrored and turned, and turned (MIDP transforms 2, 1 and 3).
	 */
	private void drawHelpScreen(Graphics g) {
		g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(helpImage, 0, 0, 120, 160, 2, 120, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(helpImage, 0, 0, 120, 160, 1, 0, 160, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(helpImage, 0, 0, 120, 160, 3, 120, 160, Graphics.TOP | Graphics.LEFT);
		// Help text shows on the menu help screen or the in-game help state; otherwise the about
		// screen's fixed lines are drawn.
		if (menuScreen != MENU_HELP && gameState != GAME_HELP) {
			if (menuScreen == MENU_ABOUT) {
				g.setColor(0);
				g.drawString(labels[30], (GameRenderer.screenWidth >> 1) - 1, 14, Graphics.TOP | Graphics.HCENTER);
				g.setColor(16777215);
				g.drawString(labels[30], GameRenderer.screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER);
				g.drawString(labels[33], 15, 40, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[34], 15, 60, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[35], 15, 80, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[36], 15, 100, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[37], 15, 120, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[38], 15, 140, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setColor(0);
			g.drawString(labels[29], (GameRenderer.screenWidth >> 1) - 1, 14, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(labels[29], GameRenderer.screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER);
			drawTypewriterText(g, labels[32], 15, 40, 11, GameRenderer.screenWidth - 30, 5, TEXT_PAGE, 16777215);
		}
		// Down arrow shown when more lines follow this page. It blinks off on every blinkTick that
		// is a multiple of 5.
		if (textLineCount > linesPerPage * (page + 1) && modulo(blinkTick, 5) != 0) {
			g.setColor(4095);
			renderer.drawArrowDown(g, GameRenderer.screenWidth >> 1, GameRenderer.screenHeight - 15 + 20);
		}
		g.setColor(0);
		g.drawString(labels[3], GameRenderer.screenWidth - 15 - 1, GameRenderer.screenHeight - 14 - 1 + 32, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(16777215);
		g.drawString(labels[3], GameRenderer.screenWidth - 15, GameRenderer.screenHeight - 14 + 32, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Paging for the help and about screens. Down only moves while more lines exist, and up stops
	 * at page 0. The right soft key resets the text and returns to the pause menu or the main
	 * menu, depending on where help was opened.
	 */
	private void updateTextPages() {
		blinkTick++;
		if (blinkTick > BLINK_MAX) {
			blinkTick = 0;
		}
		if (isKeyHeld(-2)) {
			if (textLineCount > linesPerPage * (page + 1)) {
				page++;
				pageDone = false;
			}
			keyReleased(-2);
		} else if (isKeyHeld(-1)) {
			if (page > 0) {
				page--;
				pageDone = false;
			}
			keyReleased(-1);
		} else if (isKeyHeld(-7)) {
			menuIndex = 0;
			cursorX = 0;
			resetMessage();
			if (gameState == GAME_HELP) {
				setState(GAME_PAUSE);
				menuIndex = 1;
			} else {
				setScreen(MENU_MAIN);
			}
			keyReleased(-7);
		}
	}

	/**
	 * Draws the two animated goggle layers around the bottom center of the view, fixed marker
	 * lines, and the battery gauge, whose fill width is goggleBattery.
	 */
	public void drawGoggleView(Graphics g) {
		renderer.drawActor(g, GameRenderer.extraFrames[8][0][goggleFrameA], cameraX + GameRenderer.screenWidth / 2,
				cameraY + GameRenderer.screenHeight, 8);
		renderer.drawActor(g, GameRenderer.extraFrames[8][1][goggleFrameB], cameraX + GameRenderer.screenWidth / 2,
				cameraY + GameRenderer.screenHeight - 45, 8);
		g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
		g.setColor(16777215);
		g.drawLine(50, 158, 50, 172);
		g.drawLine(50, 172, 65, 172);
		g.drawLine(65, 172, 65, 208);
		g.drawLine(65, 208, 54, 208);
		for (int i = 0; i < 2; i++) {
			g.setColor(16777215);
			g.drawLine(155, 259 + i * 8, 194, 259 + i * 8);
			g.drawLine(154 + i * 41, 260, 154 + i * 41, 265);
		}
		g.setColor(16030369);
		g.drawRect(155, 260, 39, 6);
		g.setColor(batteryColors[batteryTick % 6]);
		g.fillRect(156, 261, goggleBattery, 5);
	}

	public void updateGoggleBattery() {
		// goggleBattery changes 2 at a time from 38, so it stays even and the == checks can hit 38
		// and 0 exactly.
		if (player.weaponId != 5) {
			// Without the goggles (weapon 5) the battery slowly recharges, 2 px every 40 frames,
			// until it is back at the full 38.
			if (goggleBattery != 38) {
				batteryTick++;
				if (batteryTick >= 40) {
					goggleBattery += 2;
					batteryTick = 0;
				}
			} else {
				goggleBattery = 38;
				batteryTick = 0;
			}
		} else {
			// With the goggles the battery drains 2 px every 40 frames, so 38 px lasts 19 steps,
			// about 760 frames. When it is empty, the weapon row is reset to the default.
			batteryTick++;
			if (batteryTick >= 40) {
				goggleBattery -= 2;
				batteryTick = 0;
			}
			// The check uses == 0, so it relies on the battery moving in even steps from the even
			// value 38.
			if (goggleBattery == 0) {
				for (int i = 0; i < weaponSlots.length; i++) {
					weaponSlots[i] = i;
				}
				player.setIndex(0);
				rotateSlots(weaponSlots.length - 1 - defaultSlot);
				goggleFrameA = 0;
			}
			goggleFrameA++;
			if (goggleFrameA > GameRenderer.extraFrames[8][0].length - 1) {
				goggleFrameA = 0;
			}
			goggleFrameB++;
			if (goggleFrameB > GameRenderer.extraFrames[8][1].length - 1) {
				goggleFrameB = 0;
			}
		}
	}

	/**
	 * Three story pages of centered lines, 20 px apart from y 175, each centered by measuring its
	 * width. Text is hidden while the pixel fade runs. The clip is set to the first image's size
	 * before the page's image is drawn, 60 px lower on page 2.
	 */
	final void drawStoryText(Graphics g) {
		int y = 175;
		g.setColor(0);
		g.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
		g.setColor(16777215);
		if (!fading) {
			int row = 0;
			if (storyPage == 0) {
				g.drawString(storyLines[1], (GameRenderer.screenWidth - font.stringWidth(storyLines[1])) >> 1,
						y + row * font.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawString(storyLines[2], (GameRenderer.screenWidth - font.stringWidth(storyLines[2])) >> 1,
						y + row * font.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
				g.drawString(storyLines[3], (GameRenderer.screenWidth - font.stringWidth(storyLines[3])) >> 1,
						y + row * font.getHeight() + 40, Graphics.TOP | Graphics.LEFT);
			}
			if (storyPage == 1) {
				g.drawString(storyLines[4], (GameRenderer.screenWidth - font.stringWidth(storyLines[4])) >> 1,
						y + row * font.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawString(storyLines[5], (GameRenderer.screenWidth - font.stringWidth(storyLines[5])) >> 1,
						y + row * font.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
				g.drawString(storyLines[6], (GameRenderer.screenWidth - font.stringWidth(storyLines[6])) >> 1,
						y + row * font.getHeight() + 40, Graphics.TOP | Graphics.LEFT);
				g.drawString(storyLines[7], (GameRenderer.screenWidth - font.stringWidth(storyLines[7])) >> 1,
						y + row * font.getHeight() + 60, Graphics.TOP | Graphics.LEFT);
			}
			if (storyPage == 2) {
				g.drawString(storyLines[8], (GameRenderer.screenWidth - font.stringWidth(storyLines[8])) >> 1,
						y + row * font.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawString(storyLines[9], (GameRenderer.screenWidth - font.stringWidth(storyLines[9])) >> 1,
						y + row * font.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
				g.drawString(storyLines[10], (GameRenderer.screenWidth - font.stringWidth(storyLines[10])) >> 1,
						y + row * font.getHeight() + 40, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, images[0].getWidth(), images[0].getHeight());
		if (storyPage == 2) {
			g.drawImage(images[storyPage], 0, 60, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(images[storyPage], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		drawPixelFade(g);
	}

	/**
	 * Each story step lasts 50 frames, and fadeColorIndex steps up in the last four. Steps 2 and 5
	 * start a pixel fade. The clock stops while the fade runs, and storyNext raised halfway
	 * through it turns the page. After the sixth step the menu opens.
	 */
	final void updateStory() {
		if (!fading) {
			storyTick++;
			if (storyTick >= 46 && fadeColorIndex < fadeColors.length - 1) {
				fadeColorIndex++;
			}
			if (storyTick >= 50) {
				storyTick = 0;
				fadeColorIndex = 0;
				storyOffset += storyStepLengths[storyStep];
				storyStep++;
				if (storyStep == 2 || storyStep == 5) {
					// With 11x10 cells on 240x288 each cell is 21x28. The square grows 2 px a
					// frame until 22 (11 frames), turns the page, then shrinks back to 0.
					startPixelFade(11, 10, GameRenderer.screenWidth, GameRenderer.screenHeight, 0, 0);
				}
				if (storyStep >= storyStepLengths.length) {
					resetStory();
					setPhase(PHASE_MENU);
				}
			}
		}
		if (storyNext) {
			storyPage++;
			storyNext = false;
		}
		tickPixelFade();
	}

	/**
	 * Clears the story counters and drops the story tables for the garbage collector. The story
	 * phase must not run again after this call.
	 */
	final void resetStory() {
		storyPage = 0;
		storyTick = 0;
		fadeColorIndex = 0;
		storyStep = 0;
		storyOffset = 0;
		storyNext = false;
		fadeColors = null;
		storyLines = null;
		storyStepLengths = null;
		System.gc();
	}

	/**
	 * The clip grows with progressWidth, so only the finished part of the bar is filled.
	 */
	private void drawLoadingBar(Graphics g) {
		int x = 5;
		int y = 215;
		int height = 64;
		g.setClip(x, y, progressWidth + 1, height + 1);
		g.setColor(PROGRESS_COLOR);
		g.fillRect(x, y, progressWidth, height);
		g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
	}

	/**
	 * Starts the renderer's background load on the first frame. While it runs, the bar creeps 1 px
	 * a frame and holds at 229. Once it stops, each frame adds 1 plus an ever larger loadSpeed (2,
	 * 3, 4...) until the bar passes 230. The frame after that redraws the map and enters the game,
	 * re-arming refreshPending for the next load.
	 */
	private void updateLoading() {
		if (GameRenderer.refreshPending) {
			GameRenderer.refreshPending = false;
			renderer.start();
		}
		if (loadDone) {
			redrawMap();
			setScreen(MENU_START);
			GameRenderer.refreshPending = true;
			resetLoading();
			resetMessage();
		}
		loadTick++;
		if (loadTick > 0) {
			loadTick = 0;
			progressWidth++;
			if (!GameRenderer.running) {
				loadSpeed++;
				progressWidth += loadSpeed;
				if (progressWidth > MAX_PROGRESS) {
					loadDone = true;
					progressWidth = MAX_PROGRESS;
				}
			} else if (progressWidth > MAX_PROGRESS) {
				progressWidth = 229;
			}
		}
	}

	private final void updateMenu() {
		switch (menuScreen) {
		case MENU_MAIN:
			// Six items are spaced 37 px apart on the title bar, so cursorX follows menuIndex.
			if (isKeyHeld(-4) && !dialogLocked) {
				if (menuIndex < 5) {
					menuIndex++;
					cursorX += 37;
				} else {
					menuIndex = 5;
				}
				keyReleased(-4);
			} else if (isKeyHeld(-3) && !holdLocked) {
				if (menuIndex > 0) {
					menuIndex--;
					cursorX -= 37;
				} else {
					menuIndex = 0;
				}
				keyReleased(-3);
			} else if ((isKeyHeld(-6) || isKeyHeld(-5) || isKeyHeld(KEY_NUM5)) && !holdLocked && !dialogLocked
					&& menuSlide >= 180) {
				switch (menuIndex) {
				case 0:
					sceneId = 0;
					timeLeft = missionTime[missionIndex];
					setScreen(MENU_MISSIONS);
					menuIndex = unlockedMission;
					break;
				case 1:
					// Continue only proceeds when the saved record reads fully; otherwise the
					// empty-record screen is shown.
					if (loadSaveGame()) {
						GameState.newMission = false;
						setScreen(MENU_LOADING);
						GameRenderer.loadMenuImages();
						return;
					}
					setScreen(MENU_NO_RECORD);
					break;
				case 2:
					menuIndex = 0;
					setScreen(MENU_SOUND);
					break;
				case 3:
					menuIndex = 0;
					setScreen(MENU_HELP);
					break;
				case 4:
					menuIndex = 0;
					setScreen(MENU_ABOUT);
					break;
				case 5:
					StartGame.quitGame();
					setScreen(MENU_EXIT);
					break;
				default:
					break;
				}
			}
			// Select keys are cleared every frame, pressed or not, so a held select key cannot
			// carry over into the next screen.
			keyReleased(-6);
			keyReleased(-5);
			keyReleased(KEY_NUM5);
			break;
		case MENU_NO_RECORD:
			if (isKeyHeld(-7)) {
				setScreen(MENU_MAIN);
				keyReleased(-7);
			}
			break;
		case MENU_LOADING:
			scrollBackground();
			updateLoading();
			break;
		// A one-frame step that enters the game after loading finishes.
		case MENU_START:
			setPhase(PHASE_GAME);
			setState(GAME_PLAYING);
			break;
		case MENU_ABOUT:
		case MENU_HELP:
			updateTextPages();
			break;
		case MENU_SOUND:
			// Up and down are not cleared here, so holding them steps every frame; stepMenuUp and
			// stepMenuDown stop at 0 and 1.
			if (isKeyHeld(-2)) {
				stepMenuDown(1);
			} else if (isKeyHeld(-1)) {
				stepMenuUp(0);
			} else if (isKeyHeld(-7)) {
				setScreen(MENU_MAIN);
				menuIndex = 2;
			}
			switch (menuIndex) {
			case 0:
				if (!isKeyHeld(KEY_NUM5) && !isKeyHeld(-5) && !isKeyHeld(-6)) {
					break;
				}
				GameRenderer.musicOn = !GameRenderer.musicOn;
				GameRenderer.setMusic(GameRenderer.musicOn);
				keyReleased(KEY_NUM5);
				keyReleased(-5);
				keyReleased(-6);
				break;
			case 1:
				if (isKeyHeld(-3)) {
					GameRenderer.volume -= 10;
					if (GameRenderer.volume <= 0) {
						GameRenderer.volume = 0;
					}
					GameRenderer.setVolume(GameRenderer.volume);
					keyReleased(-3);
					break;
				}
				if (isKeyHeld(-4)) {
					GameRenderer.volume += 10;
					if (GameRenderer.volume >= 100) {
						GameRenderer.volume = 100;
					}
					GameRenderer.setVolume(GameRenderer.volume);
					keyReleased(-4);
				}
				break;
			default:
				break;
			}
			break;
		case MENU_MISSIONS:
			updateMissionSelect();
			break;
		case MENU_BRIEFING:
			updateBriefing();
			break;
		default:
			break;
		}
	}

	private void drawMenuScreen(Graphics g) {
		switch (menuScreen) {
		case MENU_MAIN:
			drawTitleScreen(g);
			break;
		case MENU_NO_RECORD:
			g.setColor(0);
			g.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
			g.setColor(65280);
			g.drawString("\u8bb0\u5f55\u4e3a\u7a7a", 50, 80, 0);
			drawDualLabel(g, 18, 3);
			break;
		// The loading screen also types out the random tip picked by setScreen.
		case MENU_LOADING:
			drawBackground(g);
			g.setColor(0);
			g.drawString(labels[26], (GameRenderer.screenWidth >> 1) + 1, 42, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(labels[26], GameRenderer.screenWidth >> 1, 41, Graphics.TOP | Graphics.HCENTER);
			drawTypewriterText(g, GameRenderer.otherStrings[tipIndex + 32], 16, 70, 11, GameRenderer.screenWidth - 30,
					0, TEXT_PAGE, 16777215);
			break;
		case MENU_ABOUT:
		case MENU_HELP:
			drawHelpScreen(g);
			break;
		case MENU_SOUND:
			g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(helpImage, 0, 0, 120, 160, 2, 120, 0, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(helpImage, 0, 0, 120, 160, 1, 0, 160, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(helpImage, 0, 0, 120, 160, 3, 120, 160, Graphics.TOP | Graphics.LEFT);
			g.setColor(0);
			g.drawString(labels[31], (GameRenderer.screenWidth >> 1) - 1, 14, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(labels[31], GameRenderer.screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			if (menuIndex == 0) {
				g.setColor(16711680);
			}
			if (GameRenderer.musicOn) {
				g.drawString("\u97f3\u4e50\u5df2\uff1a [\u5f00]", 15, 80, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("\u97f3\u4e50\u5df2\uff1a [\u5173]", 15, 80, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(16777215);
			if (menuIndex == 1) {
				g.setColor(16711680);
			}
			g.drawString("\u97f3\u91cf\uff1a", 15, 110, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawRect(55, 110, 101, 11);
			g.setColor(16773120);
			g.fillRect(56, 111, GameRenderer.volume, 10);
			g.setColor(0);
			g.drawString(labels[3], GameRenderer.screenWidth - 15 - 1, GameRenderer.screenHeight - 14 - 1 + 32, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(16777215);
			g.drawString(labels[3], GameRenderer.screenWidth - 15, GameRenderer.screenHeight - 14 + 32, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case MENU_MISSIONS:
			drawMissionSelect(g);
			break;
		case MENU_BRIEFING:
			drawBriefing(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Minimap at one tenth scale, placed in the lower left 20 px above the playfield edge. A
	 * 480x640 map gives a 48x64 box at y 204. It shows the view rectangle, the player and enemies
	 * as 2x2 dots, doors as filled boxes, bombs as rings whose size pulses with blinkTick % 10,
	 * and waiting NPCs as squares whose size pulses with blinkTick % 8.
	 */
	static final void drawRadar(Graphics graphics) {
		int mapX = 0;
		int mapY = GameRenderer.screenHeight - 20 - renderer.mapHeightPx / 10;
		graphics.setColor(0);
		graphics.fillRect(mapX, mapY, renderer.mapWidthPx / 10, renderer.mapHeightPx / 10);
		graphics.setColor(16777215);
		graphics.drawRect(mapX + cameraX / 10, mapY + cameraY / 10, GameRenderer.screenWidth / 10,
				GameRenderer.screenHeight / 10);
		if (player.isAlive()) {
			graphics.setColor(16773120);
			int[] point = toTileCoords(player.posX, player.posY);
			graphics.fillRect(mapX + point[0] - 1, mapY + point[1] - 1, 2, 2);
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isAlive()) {
				graphics.setColor(16711680);
				int[] point = toTileCoords(enemies[i].posX, enemies[i].posY);
				graphics.fillRect(mapX + point[0] - 1, mapY + point[1] - 1, 2, 2);
			}
		}
		for (int i = 0; i < doors.length; i++) {
			if (doors[i].isActive()) {
				graphics.setColor(16773120);
				int[] point = toTileCoords(doors[i].posX, doors[i].posY);
				int width = doors[i].width / 10;
				int height = doors[i].height / 10;
				graphics.fillRect(mapX + point[0] - (width >> 1), mapY + point[1] - height, width, height);
			}
		}
		for (int i = 0; i < bombs.length; i++) {
			if (bombs[i].getKind() == Bomb.KIND_DEFUSE || bombs[i].getKind() == Bomb.KIND_PLANT) {
				if (bombs[i].isActive()) {
					graphics.setColor(1044480);
					int[] point = toTileCoords(bombs[i].posX, bombs[i].posY);
					graphics.drawArc(mapX + point[0] - modulo(blinkTick, 10) / 2, mapY + point[1] - modulo(blinkTick, 10) / 2,
							modulo(blinkTick, 10), modulo(blinkTick, 10), 0, 360);
				}
			}
		}
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].getType() != 0) {
				if (npcs[i].phase == 0 && npcs[i].isRunning()) {
					graphics.setColor(65280);
					int[] point = toTileCoords(npcs[i].posX, npcs[i].posY);
					graphics.drawRect(mapX + point[0] - modulo(blinkTick, 8) / 2, mapY + point[1] - modulo(blinkTick, 8) / 2,
							modulo(blinkTick, 8), modulo(blinkTick, 8));
				}
			}
		}
	}

	/**
	 * Divides both coordinates by 10 for the minimap scale and returns the shared tilePoint
	 * buffer.
	 */
	static final int[] toTileCoords(int x, int y) {
		tilePoint[0] = x / 10;
		tilePoint[1] = y / 10;
		return tilePoint;
	}

	void updateBlink() {
		blinkTick++;
		if (blinkTick > BLINK_MAX) {
			blinkTick = 0;
		}
	}

	/**
	 * For each mission of the current mission index, this tries to start it on its start event and
	 * finish it on its end event, then updates the bonus kind and runs side effects. missionDescs
	 * columns used: 1 start event, 2 end event, 3 start condition, 4 finish target, 5/6 start and
	 * finish dialog groups, 7 dialog shown when the target is not met yet.
	 */
	public void checkMissions(int event) {
		int debug = 0;
		int missionId = 0;
		try {
			for (int i = 0; i < missionRanges[missionIndex].length; i++) {
				int id = missionRanges[missionIndex][i];
				missionId = id;
				int previousStatus = player.missionFlags[id - missionRanges[missionIndex][0]];
				debug = 11;
				if (GameRenderer.missionDescs[id][1] == event) {
					debug = 2;
					startMission(event, id);
					debug = 3;
				}
				debug = 22;
				if (GameRenderer.missionDescs[id][2] == event) {
					debug = 1;
					finishMission(event, id);
				}
				updateBonusType(id);
				// previousStatus is read before this event is applied. A mission finished by this
				// event therefore triggers its side effects once now, while missions that were
				// already done trigger only on a scene load (event -1).
				if (event == -1 || previousStatus != 2) {
					onMissionTrigger(id);
				}
			}
		} catch (Exception e) {
			System.out.println("mission err-----" + e + "  debug=" + debug + "   mission_id=" + missionId);
		}
		markDoneMissionNpcs();
	}

	/**
	 * Target kinds: 1 hostages rescued, 2 bombs handled, 5 last event, 6 another mission done. The
	 * counts must match exactly, so 4 hostages do not satisfy a target of 3.
	 */
	static boolean isMissionDone(int targetId) {
		switch (GameRenderer.missionTargets[targetId][0]) {
		case 1:
			if (hostagesRescued == GameRenderer.missionTargets[targetId][1]) {
				return true;
			}
			break;
		case 2:
			if (bombsHandled == GameRenderer.missionTargets[targetId][1]) {
				return true;
			}
			break;
		case 5:
			if (lastEvent == GameRenderer.missionTargets[targetId][1]) {
				lastEvent = -1;
				return true;
			}
			break;
		case 6:
			if (player.missionFlags[GameRenderer.missionTargets[targetId][1] - missionRanges[missionIndex][0]] == 2) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public void onMissionTrigger(int id) {
		// Fixed side effects run when certain mission ids are done: once on the event that
		// finishes the mission, and again on each scene load (event -1) for the new scene.
		if (player.missionFlags[id - missionRanges[missionIndex][0]] == 2) {
			switch (id) {
			case 12:
				spawnMonsterAt(11, -50, 395);
				break;
			case 21:
				missionComplete = true;
				break;
			case 29:
				spawnMonsterAt(12, 127, 461);
				startShake(4, 4, 22, 0);
				break;
			case 34:
				missionComplete = true;
				break;
			case 35:
				missionComplete = true;
				break;
			case 41:
				if (sceneId == 35) {
					spawnDoor((byte) 39, 8, 128, 16, 48, 720, 336, 2);
				}
				break;
			case 42:
				missionComplete = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Condition kinds: 0 always true, 1 another mission done, 2 another mission started but not
	 * done, 3 last event, which is consumed when it matches.
	 */
	static boolean checkCondition(int conditionId) {
		switch (GameRenderer.missionConditions[conditionId][0]) {
		case 0:
			return true;
		case 1:
			if (player.missionFlags[GameRenderer.missionConditions[conditionId][1] - missionRanges[missionIndex][0]] == 2) {
				return true;
			}
			break;
		case 2:
			if (player.missionFlags[GameRenderer.missionConditions[conditionId][1] - missionRanges[missionIndex][0]] == 1) {
				return true;
			}
			break;
		case 3:
			if (lastEvent == GameRenderer.missionConditions[conditionId][1]) {
				lastEvent = -1;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public static void resetFlags() {
		for (int i = 0; i < player.missionFlags.length; i++) {
			player.missionFlags[i] = 0;
		}
	}

	/**
	 * Only a started mission (flag 1) can finish. If its target is met it is marked done and its
	 * finish dialog plays; otherwise its "not yet" dialog plays. A mission without a target (-1)
	 * is never finished here.
	 */
	public static void finishMission(int event, int missionId) {
		if (player.missionFlags[missionId - missionRanges[missionIndex][0]] == 1) {
			lastEvent = event;
			if (GameRenderer.missionDescs[missionId][4] != -1) {
				if (isMissionDone(GameRenderer.missionDescs[missionId][4])) {
					player.missionFlags[missionId - missionRanges[missionIndex][0]] = 2;
					if (GameRenderer.missionDescs[missionId][6] != -1) {
						setDialogSequence(GameRenderer.missionDescs[missionId][6]);
						setState(GAME_DIALOG);
						player.setState(1);
						player.mode = 0;
					}
				} else if (GameRenderer.missionDescs[missionId][7] != -1) {
					setDialogSequence(GameRenderer.missionDescs[missionId][7]);
					setState(GAME_DIALOG);
					player.setState(1);
					player.mode = 0;
				}
			}
		}
	}

	/**
	 * Only a mission not yet started (flag 0) can start, either when its condition holds or at
	 * once when it has none. Its start dialog, if any, pauses play.
	 */
	public static void startMission(int event, int missionId) {
		if (player.missionFlags[missionId - missionRanges[missionIndex][0]] == 0) {
			lastEvent = event;
			if (GameRenderer.missionDescs[missionId][3] != -1) {
				if (checkCondition(GameRenderer.missionDescs[missionId][3])) {
					player.missionFlags[missionId - missionRanges[missionIndex][0]] = 1;
					if (GameRenderer.missionDescs[missionId][5] != -1) {
						setDialogSequence(GameRenderer.missionDescs[missionId][5]);
						setState(GAME_DIALOG);
						player.setState(1);
						player.mode = 0;
					}
				}
			} else {
				player.missionFlags[missionId - missionRanges[missionIndex][0]] = 1;
				if (GameRenderer.missionDescs[missionId][5] != -1) {
					setDialogSequence(GameRenderer.missionDescs[missionId][5]);
					setState(GAME_DIALOG);
					player.setState(1);
					player.mode = 0;
				}
			}
		}
	}

	/**
	 * Uses the first inactive effect sprite and returns false when all ten are busy, in which case
	 * the effect is not shown.
	 */
	public boolean spawnEffect(int typeId, int effectId, int x, int y) {
		for (int i = 0; i < effects.length; i++) {
			if (!effects[i].isActive()) {
				effects[i].init(this, typeId, x, y, GameRenderer.effectFrameSets[effectId][0], GameRenderer.effectFrameMap,
						GameRenderer.extraFrames[GameRenderer.effectFrameSets[effectId][0]], GameRenderer.effectFrameSets[effectId][1]);
				return true;
			}
		}
		return false;
	}

	public boolean spawnImpactEffect(int typeId, int effectId, int x, int y) {
		for (int i = 0; i < effects.length; i++) {
			if (!effects[i].isActive()) {
				effects[i].init(this, typeId, x, y, GameRenderer.impactFrameSets[effectId][0], GameRenderer.impactFrameMap,
						GameRenderer.extraFrames[GameRenderer.impactFrameSets[effectId][0]],
						GameRenderer.impactFrameSets[effectId][1]);
				return true;
			}
		}
		return false;
	}

	private final void drawStatsScreen(Graphics g) {
		drawBackground(g);
		g.setColor(16777215);
		// Every line is drawn twice: black first, then white one pixel up and left, which makes a
		// shadow. All positions shift up by shakePanelY while the panel shakes.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				g.setColor(0);
			} else {
				g.setColor(16777215);
			}
			g.drawString(labels[19] + labels[1], 12 - i, 35 - i - shakePanelY, Graphics.TOP | Graphics.LEFT);
			g.drawString(labels[18] + timeBonus, GameRenderer.screenWidth - 12 - i, 49 - i - shakePanelY, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(labels[12] + labels[1], 12 - i, 55 - i - shakePanelY, Graphics.TOP | Graphics.LEFT);
			for (int j = 0; j < killCounts.length; j++) {
				g.drawString(labels[13 + j] + labels[16] + killCounts[j], (GameRenderer.screenWidth >> 1) + 12 - i,
						55 - i + j * 16 - shakePanelY, Graphics.TOP | Graphics.HCENTER);
				g.drawString(labels[18] + killScores[j], GameRenderer.screenWidth - 12 - i, 55 - i + j * 16 - shakePanelY,
						Graphics.TOP | Graphics.RIGHT);
			}
			// The bonus row appears only when a bonus mission is part of this mission; its label
			// depends on bonusType.
			if (bonusType != -1) {
				switch (bonusType) {
				case 0:
					g.drawString(labels[20] + labels[1] + bonusCount, 12 - i, 103 - i - shakePanelY, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					g.drawString(labels[21] + labels[1] + bonusCount, 12 - i, 103 - i - shakePanelY, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.drawString(labels[22] + labels[1] + bonusCount, 12 - i, 103 - i - shakePanelY, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
				}
				g.drawString(labels[18] + bonusScore, GameRenderer.screenWidth - 12 - i, 103 - i - shakePanelY, Graphics.TOP | Graphics.RIGHT);
			}
			if (rewardEarned) {
				g.drawString(labels[23] + labels[1], 12 - i, 119 - i - shakePanelY, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[18] + rewardScore, GameRenderer.screenWidth - 12 - i, 119 - i - shakePanelY, Graphics.TOP | Graphics.RIGHT);
			}
		}
		int color = 16777215;
		// The final score alternates color as highScoreBlink goes odd and even, which only happens
		// for a new best.
		if (highScoreBlink % 2 != 0) {
			color = 16773120;
		}
		g.setColor(0);
		g.drawString(labels[24] + labels[1] + displayedScore, GameRenderer.screenWidth >> 1,
				GameRenderer.screenHeight - 45 - shakePanelY, Graphics.TOP | Graphics.HCENTER);
		g.setColor(color);
		g.drawString(labels[24] + labels[1] + displayedScore, (GameRenderer.screenWidth >> 1) - 1,
				GameRenderer.screenHeight - 45 - 1 - shakePanelY, Graphics.TOP | Graphics.HCENTER);
		drawDualLabel(g, 17, 3);
		if (showBadge) {
			drawBadge(g, checkReward());
		}
	}

	/**
	 * Key 5 skips the count-up. The right soft key stores a new best, saves and returns to mission
	 * select. A select key, once counting and any shake have ended, stores the best, then either
	 * loads the next mission's first scene or goes to the ending after the last one.
	 */
	private final void handleScoreInput() {
		if (isKeyHeld(KEY_NUM5)) {
			if (displayedScore != totalScore) {
				displayedScore = totalScore;
			}
		} else if (!isKeyHeld(-6) && !isKeyHeld(-5)) {
			if (isKeyHeld(-7)) {
				if (displayedScore > bestScores[missionIndex]) {
					bestScores[missionIndex] = displayedScore;
				}
				resetScoreSummary();
				resetKillsAndTime();
				cursorX = 0;
				phase = PHASE_MENU;
				menuScreen = MENU_MISSIONS;
				gameState = GAME_PLAYING;
				menuIndex = unlockedMission;
				saveGamePermanent();
			}
		} else if (displayedScore == totalScore && !shaking) {
			// The best score must be written while missionIndex still names the finished mission,
			// before it is increased below.
			if (displayedScore > bestScores[missionIndex]) {
				bestScores[missionIndex] = displayedScore;
			}
			resetScoreSummary();
			resetKillsAndTime();
			if (missionIndex < GameRenderer.missionScenes.length - 1) {
				phase = PHASE_MENU;
				setScreen(MENU_LOADING);
				missionIndex++;
				sceneId = GameRenderer.missionScenes[missionIndex][0];
				GameState.newMission = true;
				scrollOffset = 0;
			} else {
				setState(GAME_ENDING);
				if (displayedScore > bestScores[missionIndex]) {
					bestScores[missionIndex] = displayedScore;
				}
				resetScoreSummary();
				resetKillsAndTime();
			}
			saveGamePermanent();
			resetMessage();
		}
		keyReleased(-6);
		keyReleased(-5);
		keyReleased(KEY_NUM5);
	}

	/**
	 * Counts up 13 points a frame, so 5213 points take 401 frames. When the total is reached and
	 * beats the best, highScoreBlink cycles 0..10 for the blink, and the badge is switched on once
	 * checkReward returns a badge.
	 */
	private static final void updateScoreCount() {
		scrollBackground();
		displayedScore += 13;
		if (displayedScore >= totalScore) {
			displayedScore = totalScore;
			if (displayedScore > bestScores[missionIndex]) {
				highScoreBlink++;
				if (highScoreBlink > 10) {
					highScoreBlink = 0;
				}
			}
			if (!showBadge && checkReward() != -1) {
				showBadge = true;
			}
		}
		if (shaking) {
			updateShake();
		}
	}

	/**
	 * Draws the open weapon column. The highlighted slot gets a frame and a leader line to its
	 * weapon name, which is written to the left with a shadow.
	 */
	static final void drawSlotRow(Graphics g) {
		int gap = 10;
		for (int i = 0; i < weaponSlots.length; i++) {
			renderer.drawSlot(g, 219, slotY[i], weaponSlots[i]);
			if (i == weaponSlots.length - 1 - slotCursor) {
				g.setColor(16776960);
				g.setClip(219, slotY[i], 18, 15);
				g.drawRect(219, slotY[i], 17, 14);
				int lineX = 219 - gap;
				int lineY = slotY[i] - gap;
				g.setClip(0, 0, 240, 288);
				g.drawLine(lineX - font.stringWidth(GameRenderer.weaponNames[weaponSlots[i]]), lineY, lineX, lineY);
				g.drawLine(lineX, lineY, 224, slotY[i]);
				g.setColor(0);
				g.drawString(GameRenderer.weaponNames[weaponSlots[i]],
						lineX - font.stringWidth(GameRenderer.weaponNames[weaponSlots[i]]) - 1, lineY - 3, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(16776960);
				g.drawString(GameRenderer.weaponNames[weaponSlots[i]],
						lineX - font.stringWidth(GameRenderer.weaponNames[weaponSlots[i]]), lineY - 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	/**
	 * Fills a gridSize square centered in each grid cell. Growing squares cover the screen and
	 * shrinking ones reveal it.
	 */
	final void drawPixelFade(Graphics g) {
		if (fading) {
			for (int cx = 0; cx < gridCols; cx++) {
				for (int cy = 0; cy < gridRows; cy++) {
					g.setColor(gridColor);
					g.fillRect(cx * cellW + (cellW >> 1) - gridSize / 2, cy * cellH + (cellH >> 1) - gridSize / 2, gridSize,
							gridSize);
				}
			}
		}
	}

	/**
	 * gridSize starts from the color argument, and the step threshold is rounded up to even, so a
	 * delay of 3 becomes 4.
	 */
	final void startPixelFade(int cols, int rows, int width, int height, int color, int delay) {
		gridCols = cols;
		gridRows = rows;
		gridColor = color;
		gridSize = color;
		cellW = width / gridCols;
		cellH = height / gridRows;
		fading = true;
		gridMax = delay;
		if (delay % 2 != 0) {
			gridMax++;
		}
		pulseStep = 2;
	}

	/**
	 * Each time gridTicks passes gridMax, the squares change by pulseStep. Reaching cellW flips
	 * the direction and raises storyNext at full cover; shrinking to 0 or below ends the fade.
	 */
	final void tickPixelFade() {
		if (fading) {
			gridTicks++;
			if (gridTicks > gridMax) {
				gridTicks = 0;
				gridSize += pulseStep;
				if (gridSize >= cellW) {
					pulseStep = -pulseStep;
					storyNext = true;
				} else if (gridSize <= 0) {
					stopPixelFade();
				}
			}
		}
	}

	final void stopPixelFade() {
		gridCols = 0;
		gridRows = 0;
		gridColor = 0;
		gridSize = 0;
		gridMax = 0;
		fading = false;
		gridTicks = 0;
	}

	private final void drawSummary(Graphics g) {
		drawBackground(g);
		g.setColor(6736896);
		g.drawString(labels[28], (GameRenderer.screenWidth >> 1) + 1, 3, Graphics.TOP | Graphics.HCENTER);
		// Mission summary text is otherStrings[missionIndex + 12], typed at 7 lines per page.
		drawTypewriterText(g, GameRenderer.otherStrings[missionIndex + 12], 10, 28, 7, GameRenderer.screenWidth - 20, 0, TEXT_TYPE,
				16777215);
		drawDualLabel(g, 27, 18);
	}

	/**
	 * Key 5 advances the summary text but does nothing on its last line (the key stays held). The
	 * left soft key moves on to the score screen.
	 */
	private final void updateSummary() {
		if (isKeyHeld(KEY_NUM5)) {
			if (currentLine == textLineCount - 1) {
				return;
			}
			advanceMessage();
			keyReleased(KEY_NUM5);
		} else if (isKeyHeld(-6)) {
			setState(GAME_SCORE);
			resetMessage();
			keyReleased(-6);
		}
	}

	private final void updateIdle() {
		scrollBackground();
	}

	/**
	 * The first 150 frames show the animated logo with two bouncing parts and a blinking overlay;
	 * after that the final image is shown. The ending text is typed along the bottom.
	 */
	public void drawEnding(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
		if (endingTick < 150) {
			g.drawImage(images[0], 32, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[3], 86, 85 + bounceA, Graphics.TOP | Graphics.LEFT);
			renderer.drawFlipped(g, 0, 0, 22, 17, 136, 85 + bounceB, images[3]);
			g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
			g.drawImage(images[2], 82, 74, Graphics.TOP | Graphics.LEFT);
			if (logoBlink) {
				g.drawImage(images[4], 117, 74, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(images[1], 0, 224, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(images[1], 0, 0, 65, 70, 3, 175, 224, Graphics.TOP | Graphics.LEFT);
		if (endingTextMode == 0) {
			drawTypewriterText(g, GameRenderer.otherStrings[30], 10, 227, 4, GameRenderer.screenWidth - 15, 0, TEXT_TYPE, 16777215);
		} else {
			drawTypewriterText(g, GameRenderer.otherStrings[30], 10, 227, 4, GameRenderer.screenWidth - 15, 0, TEXT_LINE, 16777215);
		}
	}

	/**
	 * Returns to the main menu after 250 frames. bounceA fires on multiples of 60 and bounceB on
	 * the remaining multiples of 30 (30, 90, 150). The overlay blinks on when endingTick % 50 is
	 * 26..49.
	 */
	public void updateEnding() {
		bounceA = 0;
		bounceB = 0;
		menuIndex = 0;
		endingTick++;
		if (endingTick > 250) {
			setPhase(PHASE_MENU);
			menuIndex = 0;
			cursorX = 0;
			menuScreen = MENU_MAIN;
			endingTick = 0;
			endingTextMode = 0;
			resetMessage();
		}
		if (modulo(endingTick, 60) == 0) {
			bounceA = 2;
		} else if (modulo(endingTick, 30) == 0) {
			bounceB = 2;
		}
		if (modulo(endingTick, 50) > 25) {
			logoBlink = true;
		} else {
			logoBlink = false;
		}
	}

	/**
	 * True only when the player is alive, inside range of the point, and overlapping the given
	 * corners.
	 */
	public boolean canSeeTarget(int[] corners, int x, int y, int range) {
		if (player.isAlive() && player.coversPoint(x, y, range) && player.overlaps(corners)) {
			return true;
		}
		return false;
	}

	/**
	 * Ends any shake at once and copies savedCamX and savedCamY back into the camera.
	 */
	public static void resetShake() {
		shaking = false;
		cameraX = savedCamX;
		cameraY = savedCamY;
	}

	private static final void computeTimeBonus() {
		timeBonus = 0;
		// Time used is the starting time minus what is left. Any finish with time remaining earns
		// missionTime << 2, which is 3200 for 800; using all the time earns nothing.
		int used = missionTime[missionIndex] - timeLeft;
		if (used < missionTime[missionIndex] >> 1) {
			timeBonus = missionTime[missionIndex] << 2;
		} else if (used < missionTime[missionIndex]) {
			timeBonus = missionTime[missionIndex] << 2;
		} else {
			timeBonus = 0;
		}
		totalScore += timeBonus;
	}

	/**
	 * bonusType 0 and 2 count bombs handled, and 1 counts hostages rescued; each is worth 200, so
	 * 3 hostages give 600. A done bonus mission adds a flat 1000.
	 */
	private static final void computeMissionBonus() {
		bonusScore = 0;
		rewardScore = 0;
		bonusCount = 0;
		switch (bonusType) {
		case 0:
		case 2:
			bonusCount = bombsHandled;
			break;
		case 1:
			bonusCount = hostagesRescued;
			break;
		default:
			break;
		}
		bonusScore = bonusCount * 200;
		totalScore += bonusScore;
		if (rewardEarned) {
			rewardScore = 1000;
			totalScore += rewardScore;
		}
	}

	/**
	 * killCounts {2, 1, 0} score 200 + 300 + 0 = 500.
	 */
	private static final void computeKillScores() {
		for (int i = 0; i < killScores.length; i++) {
			killScores[i] = killCounts[i] * unitScoreValues[i];
			totalScore += killScores[i];
		}
	}

	/**
	 * slotCursor is kept during GAME_WEAPON_SPIN so the roll-back can still equip the chosen slot.
	 * Any other state clears it, except weapon select, which starts it at the front slot.
	 */
	public static void setState(int state) {
		gameState = state;
		if (gameState != GAME_WEAPON_SPIN) {
			slotCursor = 0;
			if (gameState == GAME_WEAPON_SELECT) {
				slotCursor = weaponSlots.length - 1;
			}
		}
		if (gameState == GAME_ENDING) {
			GameRenderer.loadEffectImages();
		}
	}

	/**
	 * The loading screen picks a random tip, and the mission list restarts its cursor animation
	 * and loads menu images.
	 */
	public static void setScreen(int screen) {
		switch (screen) {
		case MENU_LOADING:
			tipIndex = renderer.randomInt(9);
			break;
		case MENU_MISSIONS:
			animFrame = 0;
			GameRenderer.loadMenuImages();
			break;
		default:
			break;
		}
		menuScreen = screen;
	}

	/**
	 * Loads what the new phase draws into the shared image slots. The help image is loaded only
	 * once and then kept.
	 */
	public static void setPhase(int newPhase) {
		switch (newPhase) {
		case PHASE_LOGO:
		case PHASE_SPLASH:
			images[0] = GameRenderer.loadImage("L0");
			break;
		case PHASE_MENU:
			GameRenderer.loadLevelImages();
			if (helpImage == null) {
				helpImage = GameRenderer.loadImage("help");
			}
			break;
		case PHASE_STORY:
			GameRenderer.loadPlayerImages();
			break;
		default:
			break;
		}
		phase = newPhase;
	}

	public static final boolean isDialogDone() {
		if (dialogIndex == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the first alive enemy that has fired. As a side effect its flag is copied into
	 * player.targetFlag.
	 */
	public boolean isEnemyFiring() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isAlive() && enemies[i].hasFired()) {
				player.targetFlag = enemies[i].isFlagged();
				return true;
			}
		}
		return false;
	}

	/**
	 * Missions 14, 23, 30 and 36 set the bonus kind shown on the stats screen. When one of them is
	 * done, rewardEarned adds the 1000 reward.
	 */
	public static void updateBonusType(int missionId) {
		switch (missionId) {
		case 14:
			bonusType = 0;
			break;
		case 23:
			bonusType = 2;
			break;
		case 30:
			bonusType = 1;
			break;
		case 36:
			bonusType = 1;
			break;
		default:
			break;
		}
		if (player.missionFlags[missionId - missionRanges[missionIndex][0]] == 2
				&& (missionId == 14 || missionId == 23 || missionId == 30 || missionId == 36)) {
			rewardEarned = true;
		}
	}

	public boolean isPlayerFiring() {
		return player.firing;
	}

	/**
	 * Returns a badge index for drawBadge. It gives 1 for at most 5 kills with more than half the
	 * time left, and 0 for the other two covered cases. It gives -1 for more than 5 kills with
	 * more than half left: with 800 units, 8 kills and 500 left gets no badge.
	 */
	private static final int checkReward() {
		killTotal = 0;
		int badge = -1;
		for (int i = 0; i < killCounts.length; i++) {
			killTotal += killCounts[i];
		}
		if (killTotal <= 5 && timeLeft > missionTime[missionIndex] >> 1) {
			badge = 1;
		} else if (killTotal > 5 && timeLeft <= missionTime[missionIndex] >> 1) {
			badge = 0;
		} else if (killTotal <= 5 && timeLeft <= missionTime[missionIndex] >> 1) {
			badge = 0;
		}
		return badge;
	}

	private void resetCamera() {
		cameraX = 0;
		cameraY = 0;
		GameRenderer.lastCamX = 0;
		GameRenderer.lastCamY = 0;
	}

	/**
	 * Clears kills and restores the clock from the current missionIndex, so the result depends on
	 * whether missionIndex has been changed yet.
	 */
	public static final void resetKillsAndTime() {
		for (int i = 0; i < killCounts.length; i++) {
			killCounts[i] = 0;
		}
		timeTick = 15;
		timeLeft = missionTime[missionIndex];
	}

	/**
	 * Clears the scene memory and rescue/bomb counters, then replaces every object pool.
	 * checkLevelComplete scores the mission before calling this, because it zeroes counts the
	 * score uses.
	 */
	public void resetGame() {
		cameraX = 0;
		cameraY = 0;
		startX = -1;
		startY = -1;
		hostagesRescued = 0;
		bombsHandled = 0;
		visitedCount = 0;
		listCount = 0;
		visitedScenes = null;
		visitedScenes = new byte[0];
		savedEnemies = null;
		savedEnemies = new byte[0][0];
		savedBombs = null;
		savedBombs = new byte[0][0];
		savedNpcs = null;
		savedNpcs = new byte[0][0];
		savedSupplies = null;
		savedSupplies = new byte[0][0];
		player.reset();
		initAllObjects();
	}

	private void resetLoading() {
		progressWidth = 0;
		loadSpeed = 0;
		loadTick = 0;
		loadDone = false;
	}

	/**
	 * For each done mission, the NPCs owned by its start or end event are marked done.
	 */
	public static void markDoneMissionNpcs() {
		for (int i = 0; i < missionRanges[missionIndex].length; i++) {
			int id = missionRanges[missionIndex][i];
			if (player.missionFlags[id - missionRanges[missionIndex][0]] == 2) {
				byte startEvent = GameRenderer.missionDescs[id][1];
				byte endEvent = GameRenderer.missionDescs[id][2];
				for (int j = 0; j < npcs.length; j++) {
					if (npcs[j].ownerId == startEvent || npcs[j].ownerId == endEvent) {
						npcs[j].markDone();
					}
				}
			}
		}
	}

	public static final void resetScoreSummary() {
		rewardEarned = false;
		bonusType = -1;
		highScoreBlink = 0;
		showBadge = false;
		displayedScore = 0;
	}

	/**
	 * Lookups scan their pool in index order and return the first match, or null.
	 */
	public Projectile findNpcAt(int x, int y) {
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].isRunning() && npcs[i].coversPoint(x, y, npcs[i].range)) {
				return npcs[i];
			}
		}
		return null;
	}

	public Monster findMonsterAt(int x, int y) {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].isActive() && (monsters[i].triggerRange != -1 && monsters[i].coversPoint(x, y, monsters[i].triggerRange))) {
				return monsters[i];
			}
		}
		return null;
	}

	public Bomb findBombAt(int x, int y) {
		for (int i = 0; i < bombs.length; i++) {
			if (bombs[i].isActive() && (bombs[i].triggerRange != -1 && bombs[i].coversPoint(x, y, bombs[i].triggerRange))) {
				return bombs[i];
			}
		}
		return null;
	}

	/**
	 * Besides returning the touched door, this stores its arrival point in startX and startY, so
	 * setDefaultStart leaves it alone and the next scene places the player there.
	 */
	public Bomb findDoor(int[] corners) {
		for (int i = 0; i < doors.length; i++) {
			if (doors[i].isActive() && doors[i].overlaps(corners)) {
				startX = doors[i].getArrival(0);
				startY = doors[i].getArrival(1);
				return doors[i];
			}
		}
		return null;
	}

	public Enemy findEnemy(int[] corners) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isAlive() && enemies[i].overlaps(corners)) {
				return enemies[i];
			}
		}
		return null;
	}

	public Projectile findNpcIn(int[] corners) {
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].isRunning() && npcs[i].overlaps(corners)) {
				return npcs[i];
			}
		}
		return null;
	}

	public GameState findPlayer(int[] corners) {
		if (player.isAlive() && player.overlaps(corners)) {
			return player;
		}
		return null;
	}

	public Monster findMonsterIn(int[] corners) {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].isActive() && (monsters[i].overlaps(corners) && monsters[i].getEvent() != 0)) {
				return monsters[i];
			}
		}
		return null;
	}

	public MapTrigger findSupply(int[] corners) {
		for (int i = 0; i < supplies.length; i++) {
			if (supplies[i].isActive() && supplies[i].overlaps(corners)) {
				return supplies[i];
			}
		}
		return null;
	}

	public Bomb findBombIn(int[] corners) {
		for (int i = 0; i < bombs.length; i++) {
			if (bombs[i].isActive() && bombs[i].overlaps(corners)) {
				return bombs[i];
			}
		}
		return null;
	}

	/**
	 * Door records are 8 values each. Doors and monsters are always rebuilt from level data, never
	 * from saved lists. Loading resumes from doorLoadIndex, which resetLoadCounters zeroes.
	 */
	private static final void loadDoorList() {
		while (doorLoadIndex < GameRenderer.doorData.length / 8) {
			int offset = doorLoadIndex * 8;
			spawnDoor((byte) GameRenderer.doorData[offset], GameRenderer.doorData[offset + 1], GameRenderer.doorData[offset + 2],
					GameRenderer.doorData[offset + 3], GameRenderer.doorData[offset + 4], GameRenderer.doorData[offset + 5],
					GameRenderer.doorData[offset + 6], GameRenderer.doorData[offset + 7]);
			doorLoadIndex++;
		}
	}

	private static final void loadEnemyRecords() {
		while (enemyLoadIndex < GameRenderer.enemyData.length / 8) {
			// The record index is stored in currentSpawnId, which spawnEnemy passes to the spawned
			// enemy so it can be saved and replayed later.
			currentSpawnId = enemyLoadIndex;
			int offset = enemyLoadIndex * 8;
			spawnEnemy(GameRenderer.enemyData[offset], GameRenderer.enemyData[offset + 1], GameRenderer.enemyData[offset + 2],
					GameRenderer.enemyData[offset + 3], GameRenderer.enemyData[offset + 4], GameRenderer.enemyData[offset + 5],
					GameRenderer.enemyData[offset + 6], GameRenderer.enemyData[offset + 7]);
			enemyLoadIndex++;
		}
	}

	/**
	 * Creates the back buffer and scratch image once, loads the map and every per-scene object
	 * table, and only then runs initLevel, whose loaders read those tables.
	 */
	public void loadLevelData() {
		if (renderer.backImage == null) {
			renderer.backImage = Image.createImage(GameRenderer.screenWidth, GameRenderer.screenHeight);
		}
		if (renderer.scratchImage == null) {
			renderer.scratchImage = Image.createImage(GameRenderer.screenWidth >> 1, GameRenderer.screenHeight >> 1);
		}
		GameRenderer.mapGraphics = renderer.backImage.getGraphics();
		GameRenderer.scratchGraphics = renderer.scratchImage.getGraphics();
		GameRenderer.loadMapScene(sceneId);
		renderer.readEnemyData(sceneId);
		renderer.readNpcData(sceneId);
		renderer.readRemoraData(sceneId);
		renderer.readSupplyData(sceneId);
		renderer.readTrapData(sceneId);
		renderer.readDoorData(sceneId);
		initLevel(sceneId);
	}

	private static final void loadNpcRecords() {
		while (npcLoadIndex < GameRenderer.npcData.length / 5) {
			currentNpcId = npcLoadIndex;
			int offset = npcLoadIndex * 5;
			spawnNpc(GameRenderer.npcData[offset], GameRenderer.npcData[offset + 1], GameRenderer.npcData[offset + 2],
					GameRenderer.npcData[offset + 3], GameRenderer.npcData[offset + 4]);
			npcLoadIndex++;
		}
	}

	/**
	 * One-time creation of the player, the cursor and every pool, done on the first pass through
	 * the logo phase.
	 */
	public void initGameObjects() {
		player = new GameState(this);
		cursor = new CursorController(this);
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Sprite();
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Enemy(this);
		}
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new Projectile(this);
		}
		for (int i = 0; i < bombs.length; i++) {
			bombs[i] = new Bomb(this);
		}
		for (int i = 0; i < doors.length; i++) {
			doors[i] = new Bomb(this);
		}
		for (int i = 0; i < supplies.length; i++) {
			supplies[i] = new MapTrigger(this);
		}
		for (int i = 0; i < monsters.length; i++) {
			monsters[i] = new Monster(this);
		}
	}

	/**
	 * Respawns only the records listed for this scene; each saved byte is a record number. A row
	 * of [3, 5] reads enemyData from offsets 24 and 40.
	 */
	public static final void spawnEnemies(int listIndex) {
		for (int i = 0; i < savedEnemies[listIndex].length; i++) {
			currentSpawnId = savedEnemies[listIndex][i];
			int offset = savedEnemies[listIndex][i] * 8;
			spawnEnemy(GameRenderer.enemyData[offset], GameRenderer.enemyData[offset + 1], GameRenderer.enemyData[offset + 2],
					GameRenderer.enemyData[offset + 3], GameRenderer.enemyData[offset + 4], GameRenderer.enemyData[offset + 5],
					GameRenderer.enemyData[offset + 6], GameRenderer.enemyData[offset + 7]);
		}
	}

	public static final void spawnNpcs(int listIndex) {
		for (int i = 0; i < savedNpcs[listIndex].length; i++) {
			currentNpcId = savedNpcs[listIndex][i];
			int offset = savedNpcs[listIndex][i] * 5;
			spawnNpc(GameRenderer.npcData[offset], GameRenderer.npcData[offset + 1], GameRenderer.npcData[offset + 2],
					GameRenderer.npcData[offset + 3], GameRenderer.npcData[offset + 4]);
		}
	}

	public static final void spawnSupplies(int listIndex) {
		for (int i = 0; i < savedSupplies[listIndex].length; i++) {
			currentSupplyId = savedSupplies[listIndex][i];
			int offset = savedSupplies[listIndex][i] * 3;
			spawnSupply(GameRenderer.supplyData[offset], GameRenderer.supplyData[offset + 1], GameRenderer.supplyData[offset + 2]);
		}
	}

	public static final void spawnTraps(int listIndex) {
		for (int i = 0; i < savedBombs[listIndex].length; i++) {
			currentBombId = savedBombs[listIndex][i];
			int offset = savedBombs[listIndex][i] * 5;
			spawnBombAt(GameRenderer.trapData[offset], GameRenderer.trapData[offset + 1], GameRenderer.trapData[offset + 2],
					GameRenderer.trapData[offset + 3], GameRenderer.trapData[offset + 4]);
		}
	}

	private static final void loadRemoraList() {
		while (remoraLoadIndex < GameRenderer.remoraData.length / 3) {
			int offset = remoraLoadIndex * 3;
			spawnMonsterAt(GameRenderer.remoraData[offset], GameRenderer.remoraData[offset + 1], GameRenderer.remoraData[offset + 2]);
			remoraLoadIndex++;
		}
	}

	private static final void loadSupplyList() {
		while (supplyLoadIndex < GameRenderer.supplyData.length / 3) {
			currentSupplyId = supplyLoadIndex;
			int offset = supplyLoadIndex * 3;
			spawnSupply(GameRenderer.supplyData[offset], GameRenderer.supplyData[offset + 1], GameRenderer.supplyData[offset + 2]);
			supplyLoadIndex++;
		}
	}

	private static final void loadTrapList() {
		while (bombLoadIndex < GameRenderer.trapData.length / 5) {
			currentBombId = bombLoadIndex;
			int offset = bombLoadIndex * 5;
			spawnBombAt(GameRenderer.trapData[offset], GameRenderer.trapData[offset + 1], GameRenderer.trapData[offset + 2],
					GameRenderer.trapData[offset + 3], GameRenderer.trapData[offset + 4]);
			bombLoadIndex++;
		}
	}

	// Draws the two soft key labels with a one pixel shadow.
	private static final void drawDualLabel(Graphics graphics, int leftLabel, int rightLabel) {
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				graphics.setColor(0);
			} else {
				graphics.setColor(16777215);
			}
			graphics.drawString(labels[leftLabel], i * -1 + 4, i * -1 + GameRenderer.screenHeight - 2 + 32, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString(labels[rightLabel], i * -1 + GameRenderer.screenWidth - 2,
					i * -1 + GameRenderer.screenHeight - 2 + 32, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * The title slides in 4 px a frame until 180 (45 frames). After that the bottom bar is drawn
	 * and masked with black outside a 30 px window that follows cursorX plus the sway. The upper
	 * picture slides left once menuSlide is past 100, and a strip scrolls 4 px a frame inside a
	 * fixed frame.
	 */
	private static final void drawTitleScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
		if (menuSlide < 180) {
			menuSlide += 4;
		} else {
			graphics.drawImage(images[4], 0, 257, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(images[5], 10 + bounceOffsets[animFrame] + cursorX, 257, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0);
			graphics.fillRect(bounceOffsets[animFrame] - 10, 256, cursorX + 20, 33);
			graphics.fillRect(cursorX + 40 + bounceOffsets[animFrame], 256, 217 - bounceOffsets[animFrame] - cursorX, 33);
			animFrame = animFrame < 19 ? ++animFrame : (byte) 0;
		}
		graphics.drawImage(images[3], 0, GameRenderer.screenHeight - 32, Graphics.BOTTOM | Graphics.LEFT);
		if (menuSlide >= 100) {
			graphics.drawImage(images[0], -menuSlide + 100, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if ((scrollOffset += 4) >= images[2].getHeight()) {
			scrollOffset = 0;
		}
		graphics.setClip(57, 12, 114, 83);
		for (int i = 0; i < GameRenderer.screenHeight / images[2].getHeight() + 2; i++) {
			graphics.drawImage(images[2], 57, (i - 1) * images[2].getHeight() - scrollOffset, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
		graphics.drawImage(images[1], 57, 12, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Tiled scrolling backdrop with a mirrored header, plus text that depends on the screen: best
	 * score on the mission list, a title on the score screen, and mission goals on the briefing,
	 * pause and loading screens.
	 */
	private final void drawBackground(Graphics g) {
		g.setColor(273733);
		g.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
		for (int i = 0; i < 3; i++) {
			g.drawImage(images[0], 0, (i - 1) * GameRenderer.screenHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[0], 121, (i - 1) * GameRenderer.screenHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[0], 0, images[0].getHeight() - 10 + ((i - 1) * GameRenderer.screenHeight - scrollOffset), Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[0], 121, images[0].getHeight() - 10 + ((i - 1) * GameRenderer.screenHeight - scrollOffset), Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(images[1], 0, 0 - shakePanelY, Graphics.TOP | Graphics.LEFT);
		renderer.drawFlipped(g, 0, 0, images[1].getWidth(), images[1].getHeight(), GameRenderer.screenWidth >> 1,
				0 - shakePanelY, images[1]);
		if (menuScreen == MENU_LOADING) {
			drawLoadingBar(g);
		}
		g.setClip(0, 283, 240, 37);
		g.setColor(11330);
		g.fillRect(0, 283, 240, 37);
		g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
		if (menuScreen == MENU_MISSIONS) {
			g.setColor(12908021);
			g.drawString(labels[4] + labels[1] + bestScores[menuIndex], GameRenderer.screenWidth >> 1,
					GameRenderer.screenHeight - 47, Graphics.TOP | Graphics.HCENTER);
			g.setColor(6736896);
			g.drawString(labels[5], GameRenderer.screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
			drawDualLabel(g, 2, 3);
		} else if (gameState == GAME_SCORE) {
			g.setColor(6736896);
			g.drawString(labels[11], GameRenderer.screenWidth >> 1, 7 - shakePanelY, Graphics.TOP | Graphics.HCENTER);
		} else if (menuScreen == MENU_BRIEFING || gameState == GAME_PAUSE || menuScreen == MENU_LOADING) {
			g.setColor(6736896);
			g.drawString(GameRenderer.otherStrings[missionIndex], (GameRenderer.screenWidth >> 1) + 1, 3, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(labels[6] + labels[1], 10, GameRenderer.screenHeight - 56, Graphics.TOP | Graphics.LEFT);
			g.drawString(GameRenderer.otherStrings[18 + missionIndex], 80, GameRenderer.screenHeight - 56, Graphics.TOP | Graphics.LEFT);
			g.setColor(12908021);
			g.drawString(labels[7] + labels[1], 10, GameRenderer.screenHeight - 36, Graphics.TOP | Graphics.LEFT);
			g.drawString(GameRenderer.otherStrings[24 + missionIndex], 80, GameRenderer.screenHeight - 36, Graphics.TOP | Graphics.LEFT);
			if (menuScreen != MENU_LOADING) {
				drawDualLabel(g, 2, 3);
			}
		}
	}

	private final void drawBriefing(Graphics g) {
		drawBackground(g);
		drawTypewriterText(g, GameRenderer.otherStrings[missionIndex + 6], 16, 28, 11, GameRenderer.screenWidth - 30, 0, TEXT_TYPE,
				16777215);
	}

	private final void drawMissionSelect(Graphics g) {
		drawBackground(g);
		g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
		// Only missions up to unlockedMission are listed, 16 px apart, and the cursor follows
		// menuIndex.
		for (int i = 0; i < 6; i++) {
			if (i <= unlockedMission) {
				g.setColor(0);
				g.drawString(labels[0] + (i + 1) + labels[1] + GameRenderer.otherStrings[i],
						(GameRenderer.screenWidth >> 1) + 1, 31 + i * 16, Graphics.TOP | Graphics.HCENTER);
				g.setColor(16777215);
				g.drawString(labels[0] + (i + 1) + labels[1] + GameRenderer.otherStrings[i],
						GameRenderer.screenWidth >> 1, 30 + i * 16, Graphics.TOP | Graphics.HCENTER);
			}
		}
		renderer.drawClipped(g, cursorFrames[animFrame * 2], 0, cursorFrames[animFrame * 2 + 1], 16, 15,
				28 + menuIndex * 16, images[2]);
	}

	/**
	 * Draws in drawOrder sequence, checking visibility again for each entry. The player is skipped
	 * on frames where animCounter % 5 is 0, which makes them flicker.
	 */
	private static final void drawObjects(Graphics g) {
		int debug = 0;
		int enemyState = 0;
		try {
			for (int i = 0; i < drawCount; i++) {
				switch (drawOrder[i][0]) {
				case 0:
					debug = 1;
					if (player.isOnScreenAt(player.posX - cameraX, player.posY - cameraY) && player.isAlive()
							&& player.animCounter % 5 != 0) {
						player.draw(g);
					}
					break;
				case 1:
					debug = 2;
					if (enemies[drawOrder[i][1]].isOnScreenAt(enemies[drawOrder[i][1]].posX - cameraX,
							enemies[drawOrder[i][1]].posY - cameraY) && enemies[drawOrder[i][1]].isAlive()) {
						enemies[drawOrder[i][1]].draw(g);
						enemyState = enemies[drawOrder[i][1]].activity;
					}
					break;
				case 2:
					debug = 3;
					if (npcs[drawOrder[i][1]].isOnScreenAt(npcs[drawOrder[i][1]].posX - cameraX,
							npcs[drawOrder[i][1]].posY - cameraY) && npcs[drawOrder[i][1]].isRunning()) {
						npcs[drawOrder[i][1]].paint(g);
					}
					break;
				case 3:
					debug = 4;
					if (bombs[drawOrder[i][1]].isOnScreenAt(bombs[drawOrder[i][1]].posX - cameraX,
							bombs[drawOrder[i][1]].posY - cameraY) && bombs[drawOrder[i][1]].isActive()) {
						bombs[drawOrder[i][1]].drawTrap(g);
					}
					break;
				case 4:
					debug = 5;
					if (supplies[drawOrder[i][1]].isOnScreenAt(supplies[drawOrder[i][1]].posX - cameraX,
							supplies[drawOrder[i][1]].posY - cameraY) && supplies[drawOrder[i][1]].isActive()) {
						supplies[drawOrder[i][1]].drawIcon(g);
					}
					break;
				case 5:
					debug = 6;
					if (doors[drawOrder[i][1]].isOnScreenAt(doors[drawOrder[i][1]].posX - cameraX,
							doors[drawOrder[i][1]].posY - cameraY) && doors[drawOrder[i][1]].isActive()) {
						doors[drawOrder[i][1]].drawBody(g);
					}
					break;
				case 6:
					if (monsters[drawOrder[i][1]].isActive() && monsters[drawOrder[i][1]].isOnScreenAt(
							monsters[drawOrder[i][1]].posX - cameraX, monsters[drawOrder[i][1]].posY - cameraY)) {
						monsters[drawOrder[i][1]].drawBody(g);
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("draw object err---------" + e + "  debug=" + debug + "  my_bug=" + enemyState);
		}
	}

	public static final void drawStatusBar(Graphics g) {
		renderer.drawClipped(g, 0, 26, 65, 16, 5, 295, GameRenderer.images[10]);
		g.setColor(10289107);
		// One 3x3 pip for each tenth of the first type's maximum health; with a maximum of 100, 57
		// health shows 5 pips.
		for (int i = 0; i < player.health / (MineRunner.maxHealth[0] / 10); i++) {
			g.fillRect(3 + (i * 5 + 5), 306, 3, 3);
		}
		if (GameState.armour > 0) {
			renderer.drawNumber(g, "100", 0, 42, 43, 297, 3, 7, 5, 10);
			g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
			renderer.drawClipped(g, 23, 52, 7, 7, 25, 296, GameRenderer.images[10]);
			renderer.drawNumber(g, "" + GameState.armour, 0, 42, 20, 297, 3, 7, 5, 10);
		}
		renderer.drawClipped(g, 0, 49, 45, 12, 173, 299, GameRenderer.images[10]);
		// The ammo counter appears only for weapon 1.
		if (player.weaponId == 1) {
			renderer.drawNumber(g, "" + MineRunner.ammo[player.typeIndex][player.selectedIdx], 0, 12, 189, 302, 6, 7,
					6, 10);
			renderer.drawNumber(g, "" + MineRunner.ammoCapacity[player.typeIndex][player.selectedIdx], 0, 12, 209, 302, 6, 7,
					6, 10);
		}
		renderer.drawSlot(g, 219, slotY[0], weaponSlots[0]);
	}

	/**
	 * images[3] holds two badges side by side; badge 0 or 1 picks the left or right half.
	 */
	private static final void drawBadge(Graphics g, int badge) {
		renderer.drawClipped(g, 0 + badge * (images[3].getWidth() >> 1), 0, images[3].getWidth() >> 1,
				images[3].getHeight(), 27, 100 - shakePanelY, images[3]);
	}

	// Checks the walk grid between the source's tile and the given tile for blocking cells.
	public boolean hasObstacle(Object source, int col, int row) {
		// The source type picks the start tile: the player's tile for enemies and the cursor, and
		// the chase target's tile for the player.
		int fromCol = 0;
		int fromRow = 0;
		if (source instanceof Enemy) {
			fromCol = player.posX >> GameRenderer.TILE_SHIFT;
			fromRow = player.posY >> GameRenderer.TILE_SHIFT;
		} else if (source instanceof GameState) {
			fromCol = targetX >> GameRenderer.TILE_SHIFT;
			fromRow = targetY >> GameRenderer.TILE_SHIFT;
		} else if (source instanceof CursorController) {
			fromCol = player.posX >> GameRenderer.TILE_SHIFT;
			fromRow = player.posY >> GameRenderer.TILE_SHIFT;
		}
		int maxCol = col;
		int minCol = fromCol;
		int maxRow = row;
		int minRow = fromRow;
		if (col < fromCol) {
			maxCol = fromCol;
			minCol = col;
		}
		if (row < fromRow) {
			maxRow = fromRow;
			minRow = row;
		}
		// Checks the whole rectangle between the two tiles, not a line. From (2,3) to (5,1) that
		// is columns 2..5 by rows 1..3, twelve cells, and any blocked cell returns true.
		for (int r = minRow; r < maxRow + 1; r++) {
			for (int c = minCol; c < maxCol + 1; c++) {
				if (walkGrid[c][r] == 2) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Waits until no dialog is open, then scores the mission before resetGame clears its counters.
	 * It unlocks the next mission if this was the newest one, and resets the weapon column.
	 */
	public void checkLevelComplete() {
		if (missionComplete && isDialogDone()) {
			computeScore();
			setState(GAME_SUMMARY);
			resetGame();
			missionComplete = false;
			if (unlockedMission == missionIndex && unlockedMission < GameRenderer.missionScenes.length - 1) {
				unlockedMission = (byte) (missionIndex + 1);
			}
			GameState.missionWon = true;
			for (int i = 0; i < weaponSlots.length; i++) {
				weaponSlots[i] = i;
			}
			player.setIndex(0);
			rotateSlots(weaponSlots.length - 1 - defaultSlot);
		}
	}

	/**
	 * Saves the current scene's survivors while sceneId still names it, rebuilds the pools, then
	 * switches sceneId and shows the loading screen for the door's target scene.
	 */
	public void enterDoor(Bomb door) {
		resetShake();
		player.animCounter = 1;
		GameState.walkedInScene = false;
		savedScene = door.sceneId;
		saveSceneState();
		initAllObjects();
		cursor.pathMarker.frameIndex = 0;
		sceneId = savedScene;
		phase = PHASE_MENU;
		setScreen(MENU_LOADING);
	}

	public int getFirstEnemyType() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isAlive()) {
				return enemies[i].getType();
			}
		}
		return -1;
	}

	public int getAimHeight() {
		return CursorController.aimHeight;
	}

	static int modulo(int value, int divisor) {
		return value % divisor;
	}

	/**
	 * Gives each key its own bit so held keys combine in keyState. Unknown keys map to 0 and can
	 * never read as held.
	 */
	int keyMask(int keyCode) {
		switch (keyCode) {
		case -7:
			return 131072;
		case -6:
			return 65536;
		case -5:
			return 262144;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 2;
		case -1:
			return 1;
		case KEY_POUND:
			return 32768;
		case KEY_STAR:
			return 16384;
		case KEY_NUM0:
			return 16;
		case KEY_NUM1:
			return 32;
		case KEY_NUM2:
			return 64;
		case KEY_NUM3:
			return 128;
		case KEY_NUM4:
			return 256;
		case KEY_NUM5:
			return 512;
		case KEY_NUM6:
			return 1024;
		case KEY_NUM7:
			return 2048;
		case KEY_NUM8:
			return 4096;
		case KEY_NUM9:
			return 8192;
		default:
			return 0;
		}
	}

	public int getWeaponDamage() {
		if (player.isAlive()) {
			return MineRunner.weaponDamage[player.weaponId];
		}
		return -1;
	}

	/**
	 * Tries the neighbour above, then right, below and left, and falls back to the cell itself.
	 * The neighbours are indexed without bounds checks, so the cell must be at least one cell from
	 * the grid edge.
	 */
	public int[] findFreeCell(int col, int row) {
		if (walkGrid[col][row - 1] == 0) {
			freeCell[0] = col;
			freeCell[1] = row - 1;
		} else if (walkGrid[col + 1][row] == 0) {
			freeCell[0] = col + 1;
			freeCell[1] = row;
		} else if (walkGrid[col][row + 1] == 0) {
			freeCell[0] = col;
			freeCell[1] = row + 1;
		} else if (walkGrid[col - 1][row] == 0) {
			freeCell[0] = col - 1;
			freeCell[1] = row;
		} else {
			freeCell[0] = col;
			freeCell[1] = row;
		}
		return freeCell;
	}

	/**
	 * In play, keeps the sub-state and switches to the paused phase, which waits for key 5. Music
	 * is stopped in every phase.
	 */
	public void hideNotify() {
		if (phase == PHASE_GAME) {
			pausedState = gameState;
			setPhase(PHASE_PAUSED);
			GameRenderer.setMusic(false);
		} else {
			GameRenderer.setMusic(false);
		}
	}

	/**
	 * Order matters: counters and camera reset, level setup, path arrays, walk grid, then the
	 * start point and camera centring. A scene visited before respawns only its saved survivors; a
	 * new scene loads every record. Doors and monsters always load fully, and checkMissions(-1)
	 * re-applies side effects of done missions.
	 */
	private void initLevel(int scene) {
		int debug = 0;
		try {
			resetLoadCounters();
			debug = 1;
			renderer.setupLevel(sceneId);
			debug = 2;
			allocatePathArrays();
			debug = 22;
			buildWalkGrid();
			debug = 23;
			setDefaultStart();
			debug = 3;
			player.place((byte) 0, (byte) 0, (byte) 0, startX, startY, (byte) 1, player.dir);
			cursor.setPosition(player.posX, player.posY, 0);
			debug = 4;
			renderer.mapHeightPx = GameRenderer.tileGrid.length * GameRenderer.TILE_PX;
			renderer.mapWidthPx = GameRenderer.tileGrid[0].length * GameRenderer.TILE_PX;
			debug = 5;
			cursor.centerCamera(true);
			debug = 6;
			boolean visited = false;
			int listIndex = 0;
			for (int i = 0; i < visitedScenes.length; i++) {
				if (sceneId - GameRenderer.missionScenes[missionIndex][0] == visitedScenes[i]) {
					listIndex = i;
					visited = true;
					break;
				}
			}
			if (visited) {
				debug = 61;
				spawnEnemies(listIndex);
				debug = 62;
				spawnTraps(listIndex);
				debug = 63;
				spawnNpcs(listIndex);
				debug = 64;
				spawnSupplies(listIndex);
			} else {
				debug = 71;
				loadEnemyRecords();
				debug = 72;
				loadTrapList();
				debug = 73;
				loadNpcRecords();
				debug = 74;
				loadSupplyList();
			}
			debug = 7;
			loadDoorList();
			loadRemoraList();
			checkMissions(-1);
		} catch (Exception e) {
			System.out.println("init err----------" + e + "  debug=" + debug);
		}
	}

	/**
	 * Redraws the tile window starting at the camera's tile: 15 columns and 20 rows further,
	 * clamped to the map's last tile. It records the camera so later scrolls know what is already
	 * drawn.
	 */
	public static void redrawMap() {
		int endCol;
		if (cameraX / GameRenderer.TILE_PX + 15 >= GameRenderer.tileGrid[0].length) {
			endCol = GameRenderer.tileGrid[0].length - 1;
		} else {
			endCol = cameraX / GameRenderer.TILE_PX + 15;
		}
		int endRow;
		if (cameraY / GameRenderer.TILE_PX + 20 >= GameRenderer.tileGrid.length) {
			endRow = GameRenderer.tileGrid.length - 1;
		} else {
			endRow = cameraY / GameRenderer.TILE_PX + 20;
		}
		GameRenderer.lastCamX = cameraX;
		GameRenderer.lastCamY = cameraY;
		renderer.drawTileRange(GameRenderer.mapGraphics, cameraX / GameRenderer.TILE_PX, cameraY / GameRenderer.TILE_PX, endCol, endRow);
	}

	// target 0 shakes the camera, anything else shakes the menu panel
	public static final void startShake(int dx, int dy, int duration, int target) {
		// savedCamX and savedCamY hold either the camera or the panel offsets, depending on the
		// target, so updateShake can put the right ones back.
		shakeX = dx;
		shakeY = dy;
		shakeTime = duration;
		shaking = true;
		shakeTarget = target;
		if (shakeTarget == 0) {
			savedCamX = cameraX;
			savedCamY = cameraY;
		} else {
			savedCamX = shakePanelX;
			savedCamY = shakePanelY;
		}
	}

	/**
	 * Zeroes the loader indices so each list loader starts from its first record.
	 */
	public void resetLoadCounters() {
		cameraX = 0;
		cameraY = 0;
		GameRenderer.lastCamX = 0;
		GameRenderer.lastCamY = 0;
		doorLoadIndex = 0;
		enemyLoadIndex = 0;
		npcLoadIndex = 0;
		bombLoadIndex = 0;
		supplyLoadIndex = 0;
		remoraLoadIndex = 0;
	}

	// A cell is walkable (0) only if its tile is in the passable list, otherwise blocked (2).
	public void buildWalkGrid() {
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				// Tile values are compared as absolute values. The inner loop writes 2 for each
				// passable entry that does not match and overwrites it with 0 on the first match.
				renderer.currentTile = Math.abs(renderer.tileAt(col, row));
				for (int k = 0; k < GameRenderer.passableTiles.length; k++) {
					if (renderer.currentTile == GameRenderer.passableTiles[k]) {
						walkGrid[col][row] = 0;
						break;
					}
					walkGrid[col][row] = 2;
				}
			}
		}
		markStaticBlocks();
	}

	/**
	 * Applies only when no door arrival or saved position was given. Each listed scene sets a
	 * facing and a start point; any other scene keeps -1.
	 */
	public void setDefaultStart() {
		if (startX == -1 && startY == -1) {
			switch (sceneId) {
			case 0:
				player.dir = 2;
				startX = 30;
				startY = 415;
				break;
			case 5:
				player.dir = 2;
				startX = 8;
				startY = 144;
				break;
			case 11:
				player.dir = 0;
				gateOpen = true;
				startX = 128;
				startY = 624;
				break;
			case 20:
				player.dir = 6;
				startX = 272;
				startY = 260;
				break;
			case 26:
				player.dir = 4;
				startX = 112;
				startY = 48;
				break;
			case 32:
				player.dir = 0;
				startX = 112;
				startY = 256;
				break;
			default:
				break;
			}
		}
	}

	private void handlePhaseKeys() {
		switch (phase) {
		// The left soft key turns music on. The right soft key leaves music unchanged; its
		// setPhase(PHASE_MENU) call loads the menu images before the story phase starts.
		case PHASE_SOUND_ASK:
			if (isKeyHeld(-6)) {
				GameRenderer.musicOn = true;
				GameRenderer.setMusic(GameRenderer.musicOn);
				setPhase(PHASE_STORY);
				keyReleased(-6);
				break;
			}
			if (isKeyHeld(-7)) {
				setPhase(PHASE_MENU);
				setPhase(PHASE_STORY);
			}
			break;
		case PHASE_GAME:
			handleGameInput();
			break;
		case PHASE_PAUSED:
			// Key 5 restores the sub-state saved by hideNotify and restarts music if it was on.
			if (isKeyHeld(KEY_NUM5)) {
				phase = PHASE_GAME;
				setState(pausedState);
				GameRenderer.setMusic(GameRenderer.musicOn);
				keyReleased(KEY_NUM5);
			}
			break;
		case PHASE_STORY:
			if (isKeyHeld(-6)) {
				stopPixelFade();
				resetStory();
				setPhase(PHASE_MENU);
				keyReleased(-6);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Path grids are (cols+1) by (rows+1), and the queues hold cols*rows+2 entries, so a 30x40 map
	 * gives 1202. They are sized from the renderer's map size at the moment of the call.
	 */
	public void allocatePathArrays() {
		mapCols = renderer.mapWidthPx >> GameRenderer.TILE_SHIFT;
		mapRows = renderer.mapHeightPx >> GameRenderer.TILE_SHIFT;
		tileSize = GameRenderer.TILE_PX;
		walkGrid = new byte[mapCols][mapRows];
		queueX = new int[mapCols * mapRows + 2];
		gCost = new int[mapCols + 1][mapRows + 1];
		heuristic = new int[mapCols * mapRows + 2];
		pathCosts = new int[mapCols * mapRows + 2];
		parentX = new int[mapCols + 1][mapRows + 1];
		parentY = new int[mapCols + 1][mapRows + 1];
		heap = new int[mapCols * mapRows + 2];
		visited = new int[mapCols + 1][mapRows + 1];
		queueY = new int[mapCols * mapRows + 2];
	}

	public boolean isKeyHeld(int keyCode) {
		if ((keyState & keyMask(keyCode)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * A press sets its bit until a handler clears it with keyReleased. Handlers do this to act
	 * only once per press, while a held key leaves it set for every frame.
	 */
	public void keyPressed(int keyCode) {
		keyState |= keyMask(keyCode);
	}

	public void keyReleased(int keyCode) {
		keyState &= ~keyMask(keyCode);
	}

	public void keyRepeated(int keyCode) {
		keyState |= keyMask(keyCode);
	}

	/**
	 * Reads record 1 of "data": one byte of unlocked mission, then six best-score ints. If the
	 * store is missing or short, the error is printed and the defaults stay.
	 */
	private static void loadPermanentData() {
		try {
			recordStore = RecordStore.openRecordStore("data", false);
			if (recordStore == null) {
				return;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			unlockedMission = dis.readByte();
			for (int i = 0; i < bestScores.length; i++) {
				bestScores[i] = dis.readInt();
			}
			bais.close();
			dis.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.err.println("loadPermanentData_err---------" + e);
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Each spawn method fills the first inactive slot of its pool. When the pool is full the
	 * request is dropped without notice.
	 */
	public static void spawnDoor(byte targetScene, int x, int y, int width, int height, int arriveX, int arriveY,
			int facing) {
		for (byte i = 0; i < doors.length; i++) {
			if (!doors[i].isActive()) {
				doors[i].spawn(i, targetScene, x, y, width, height, arriveX, arriveY, facing);
				return;
			}
		}
	}

	public static void spawnEnemy(int kind, int category, int x, int y, int state, int facing, int route, int turnDuration) {
		for (byte i = 0; i < enemies.length; i++) {
			if (!enemies[i].isAlive()) {
				enemies[i].spawn(i, (byte) kind, (byte) category, x, y, (byte) state, facing, (byte) route, turnDuration,
						currentSpawnId);
				return;
			}
		}
	}

	public void spawnMuzzleFlash(int typeId, int effectId, int x, int y, int frameCursor) {
		for (int i = 0; i < effects.length; i++) {
			if (!effects[i].isActive()) {
				effects[i].init(this, typeId, x, y, GameRenderer.muzzleFrameSets[effectId], GameRenderer.muzzleFrameMap,
						GameRenderer.extraFrames[GameRenderer.muzzleFrameSets[effectId]], frameCursor);
				return;
			}
		}
	}

	public static void spawnNpc(int id, int kind, int x, int y, int range) {
		for (byte i = 0; i < npcs.length; i++) {
			if (!npcs[i].isRunning()) {
				npcs[i].launch(id, kind, x, y, range, currentNpcId);
				return;
			}
		}
	}

	public static void spawnMonsterAt(int kind, int x, int y) {
		for (byte i = 0; i < monsters.length; i++) {
			if (!monsters[i].isActive()) {
				monsters[i].spawn(i, kind, x, y);
				return;
			}
		}
	}

	public static void spawnSupply(int kind, int x, int y) {
		for (int i = 0; i < supplies.length; i++) {
			if (!supplies[i].isActive()) {
				supplies[i].spawn(i, kind, x, y, currentSupplyId);
				return;
			}
		}
	}

	public static void spawnBombAt(int kind, int x, int y, int range, int event) {
		for (byte i = 0; i < bombs.length; i++) {
			if (!bombs[i].isActive()) {
				bombs[i].spawn(i, kind, x, y, range, event, currentBombId);
				return;
			}
		}
	}

	/**
	 * Sets the font on every paint and dispatches by phase. Exceptions are printed, so a failing
	 * draw does not escape paint.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		try {
			switch (phase) {
			case PHASE_LOGO:
			case PHASE_SPLASH:
				g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case PHASE_SOUND_ASK:
				drawSoundPrompt(g);
				break;
			case PHASE_MENU:
				drawMenuScreen(g);
				break;
			case PHASE_GAME:
				drawScene(g);
				break;
			case PHASE_PAUSED:
				drawBackground(g);
				g.setColor(16773120);
				g.drawString("\u6309\u201c5\u201d\u952e\u8fd4\u56de\u6e38\u620f", 30, 80, Graphics.TOP | Graphics.LEFT);
				break;
			case PHASE_STORY:
				drawStoryText(g);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			System.out.println("Err paint:   " + e);
		}
	}

	private void drawSoundPrompt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + 32);
		g.setColor(16777215);
		g.drawString(labels[8], GameRenderer.screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER);
		g.drawString(labels[9], 3, GameRenderer.screenHeight - 3 + 32, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(labels[10], GameRenderer.screenWidth - 3, GameRenderer.screenHeight - 3 + 32, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Wraps past min to max. Note that wrapMenuDown takes its arguments as (max, min).
	 */
	public static void wrapMenuUp(int min, int max) {
		if (menuIndex != min) {
			menuIndex--;
		} else {
			menuIndex = max;
		}
	}

	public static void wrapMenuDown(int max, int min) {
		if (menuIndex != max) {
			menuIndex++;
		} else {
			menuIndex = min;
		}
	}

	/**
	 * Unlike the wrap versions, these stop at the bound.
	 */
	private static void stepMenuUp(int min) {
		if (menuIndex != min) {
			menuIndex--;
		}
	}

	private static void stepMenuDown(int max) {
		if (menuIndex != max) {
			menuIndex++;
		}
	}

	/**
	 * Reads record 1 of "3win" in exactly the order saveGameRecord writes it, so both must be
	 * changed together. The saved player position is loaded into startX and startY, which
	 * initLevel then uses. The ammo length and each saved list size come from the record.
	 */
	private static final boolean loadSaveGame() {
		int debug = 0;
		try {
			recordStore = RecordStore.openRecordStore("3win", false);
			if (recordStore == null) {
				return false;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			debug = 1;
			missionIndex = dis.readByte();
			sceneId = dis.readByte();
			timeLeft = dis.readInt();
			debug = 2;
			startX = dis.readInt();
			startY = dis.readInt();
			debug = 3;
			player.weaponId = dis.readInt();
			debug = 31;
			player.selectedIdx = dis.readInt();
			debug = 4;
			player.health = dis.readInt();
			GameState.armour = dis.readInt();
			for (int i = 0; i < weaponSlots.length; i++) {
				weaponSlots[i] = dis.readInt();
			}
			debug = 5;
			int length = dis.readInt();
			MineRunner.ammo[0] = new byte[length];
			for (int i = 0; i < MineRunner.ammo[0].length; i++) {
				MineRunner.ammo[0][i] = (byte) dis.readInt();
			}
			debug = 6;
			for (int i = 0; i < player.missionFlags.length; i++) {
				player.missionFlags[i] = (byte) dis.readInt();
			}
			debug = 7;
			visitedCount = dis.readInt();
			visitedScenes = new byte[dis.readInt()];
			for (int i = 0; i < visitedScenes.length; i++) {
				visitedScenes[i] = dis.readByte();
			}
			debug = 8;
			savedEnemies = new byte[dis.readByte()][];
			for (int i = 0; i < savedEnemies.length; i++) {
				byte count = dis.readByte();
				savedEnemies[i] = new byte[count];
				for (int j = 0; j < savedEnemies[i].length; j++) {
					savedEnemies[i][j] = dis.readByte();
				}
			}
			debug = 9;
			savedBombs = new byte[dis.readByte()][];
			for (int i = 0; i < savedBombs.length; i++) {
				byte count = dis.readByte();
				savedBombs[i] = new byte[count];
				for (int j = 0; j < savedBombs[i].length; j++) {
					savedBombs[i][j] = dis.readByte();
				}
			}
			debug = 10;
			savedNpcs = new byte[dis.readByte()][];
			for (int i = 0; i < savedNpcs.length; i++) {
				byte count = dis.readByte();
				savedNpcs[i] = new byte[count];
				for (int j = 0; j < savedNpcs[i].length; j++) {
					savedNpcs[i][j] = dis.readByte();
				}
			}
			debug = 11;
			savedSupplies = new byte[dis.readByte()][];
			for (int i = 0; i < savedSupplies.length; i++) {
				byte count = dis.readByte();
				savedSupplies[i] = new byte[count];
				for (int j = 0; j < savedSupplies[i].length; j++) {
					savedSupplies[i][j] = dis.readByte();
				}
			}
			debug = 12;
			bombsHandled = dis.readInt();
			hostagesRescued = dis.readInt();
			for (int i = 0; i < killCounts.length; i++) {
				killCounts[i] = (byte) dis.readInt();
			}
			debug = 13;
			bais.close();
			dis.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.err.println("E: " + e + "  debug=" + debug);
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			return false;
		}
	}

	/**
	 * Frame loop: input, tick, repaint, then serviceRepaints so painting finishes before waiting.
	 * It busy-waits until 50 ms after the frame began. A slow frame just starts the next one at
	 * once, and any exception ends the loop.
	 */
	public void run() {
		try {
			while (true) {
				long next = System.currentTimeMillis() + FRAME_DELAY;
				handlePhaseKeys();
				tickFrame();
				repaint();
				serviceRepaints();
				Thread.yield();
				while (next > System.currentTimeMillis()) {
				}
			}
		} catch (Exception e) {
			System.out.println("run:   " + e);
		}
	}

	/**
	 * Writes the resume record. Byte fields must stay in the same order as loadSaveGame reads
	 * them. Record 1 is replaced, or added when the store is empty.
	 */
	private static boolean saveGameRecord() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(missionIndex);
			dos.writeByte(sceneId);
			dos.writeInt(timeLeft);
			dos.writeInt(player.posX);
			dos.writeInt(player.posY);
			dos.writeInt(player.weaponId);
			dos.writeInt(player.selectedIdx);
			dos.writeInt(player.health);
			dos.writeInt(GameState.armour);
			for (int i = 0; i < weaponSlots.length; i++) {
				dos.writeInt(weaponSlots[i]);
			}
			dos.writeInt(MineRunner.ammo[0].length);
			for (int i = 0; i < MineRunner.ammo[0].length; i++) {
				dos.writeInt(MineRunner.ammo[0][i]);
			}
			for (int i = 0; i < player.missionFlags.length; i++) {
				dos.writeInt(player.missionFlags[i]);
			}
			dos.writeInt(visitedCount);
			dos.writeInt(visitedScenes.length);
			for (int i = 0; i < visitedScenes.length; i++) {
				dos.writeByte(visitedScenes[i]);
			}
			dos.writeByte(savedEnemies.length);
			for (int i = 0; i < savedEnemies.length; i++) {
				dos.writeByte(savedEnemies[i].length);
				for (int j = 0; j < savedEnemies[i].length; j++) {
					dos.writeByte(savedEnemies[i][j]);
				}
			}
			dos.writeByte(savedBombs.length);
			for (int i = 0; i < savedBombs.length; i++) {
				dos.writeByte(savedBombs[i].length);
				for (int j = 0; j < savedBombs[i].length; j++) {
					dos.writeByte(savedBombs[i][j]);
				}
			}
			dos.writeByte(savedNpcs.length);
			for (int i = 0; i < savedNpcs.length; i++) {
				dos.writeByte(savedNpcs[i].length);
				for (int j = 0; j < savedNpcs[i].length; j++) {
					dos.writeByte(savedNpcs[i][j]);
				}
			}
			dos.writeByte(savedSupplies.length);
			for (int i = 0; i < savedSupplies.length; i++) {
				dos.writeByte(savedSupplies[i].length);
				for (int j = 0; j < savedSupplies[i].length; j++) {
					dos.writeByte(savedSupplies[i][j]);
				}
			}
			dos.writeInt(bombsHandled);
			dos.writeInt(hostagesRescued);
			for (int i = 0; i < killCounts.length; i++) {
				dos.writeInt(killCounts[i]);
			}
			byte[] data = bos.toByteArray();
			bos.close();
			dos.close();
			RecordStore rs = RecordStore.openRecordStore("3win", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println("save game err--------" + e);
			return false;
		}
	}

	/**
	 * Writes the unlocked mission and the six best scores as record 1 of "data", in the order
	 * loadPermanentData reads them.
	 */
	private static void saveGamePermanent() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(unlockedMission);
			for (int i = 0; i < bestScores.length; i++) {
				dos.writeInt(bestScores[i]);
			}
			byte[] data = bos.toByteArray();
			bos.close();
			dos.close();
			RecordStore rs = RecordStore.openRecordStore("data", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("savePermanentData err----" + e);
		}
	}

	// Stores which objects of the given list are still present; a revisited scene overwrites its entry.
	public static void saveObjectList(int type, int listIndex, boolean visited) {
		// copyBytes grows the array by one entry per survivor. For a new scene, copyByteRows
		// extends the rows to visitedCount, which saveSceneState has already increased, so the new
		// last row is this scene. Bombs of kind 6 are left out, and so are NPCs in phase 1 or with
		// npcId -1.
		byte[] data = new byte[0];
		switch (type) {
		case LIST_ENEMIES:
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].isAlive()) {
					listCount++;
					data = GameRenderer.copyBytes(data, listCount);
					data[listCount - 1] = enemies[i].spawnCode;
				}
			}
			listCount = 0;
			currentSpawnId = 0;
			if (!visited) {
				savedEnemies = GameRenderer.copyByteRows(savedEnemies, visitedCount);
				savedEnemies[savedEnemies.length - 1] = new byte[data.length];
				System.arraycopy(data, 0, savedEnemies[savedEnemies.length - 1], 0, data.length);
				break;
			}
			savedEnemies[listIndex] = new byte[data.length];
			System.arraycopy(data, 0, savedEnemies[listIndex], 0, data.length);
			break;
		case LIST_BOMBS:
			for (int i = 0; i < bombs.length; i++) {
				if (bombs[i].isActive() && bombs[i].kind != 6) {
					listCount++;
					data = GameRenderer.copyBytes(data, listCount);
					data[listCount - 1] = bombs[i].tag;
				}
			}
			listCount = 0;
			currentBombId = 0;
			if (!visited) {
				savedBombs = GameRenderer.copyByteRows(savedBombs, visitedCount);
				savedBombs[savedBombs.length - 1] = new byte[data.length];
				System.arraycopy(data, 0, savedBombs[savedBombs.length - 1], 0, data.length);
				break;
			}
			savedBombs[listIndex] = new byte[data.length];
			System.arraycopy(data, 0, savedBombs[listIndex], 0, data.length);
			break;
		case LIST_NPCS:
			for (int i = 0; i < npcs.length; i++) {
				if (npcs[i].isRunning() && npcs[i].phase != 1 && npcs[i].npcId != -1) {
					listCount++;
					data = GameRenderer.copyBytes(data, listCount);
					data[listCount - 1] = npcs[i].npcId;
				}
			}
			listCount = 0;
			currentNpcId = 0;
			if (!visited) {
				savedNpcs = GameRenderer.copyByteRows(savedNpcs, visitedCount);
				savedNpcs[savedNpcs.length - 1] = new byte[data.length];
				System.arraycopy(data, 0, savedNpcs[savedNpcs.length - 1], 0, data.length);
				break;
			}
			savedNpcs[listIndex] = new byte[data.length];
			System.arraycopy(data, 0, savedNpcs[listIndex], 0, data.length);
			break;
		case LIST_SUPPLIES:
			for (int i = 0; i < supplies.length; i++) {
				if (supplies[i].isActive()) {
					listCount++;
					data = GameRenderer.copyBytes(data, listCount);
					data[listCount - 1] = supplies[i].tag;
				}
			}
			listCount = 0;
			currentSupplyId = 0;
			if (!visited) {
				savedSupplies = GameRenderer.copyByteRows(savedSupplies, visitedCount);
				savedSupplies[savedSupplies.length - 1] = new byte[data.length];
				System.arraycopy(data, 0, savedSupplies[savedSupplies.length - 1], 0, data.length);
				break;
			}
			savedSupplies[listIndex] = new byte[data.length];
			System.arraycopy(data, 0, savedSupplies[listIndex], 0, data.length);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the scene relative to the mission's first scene. An unseen scene is appended and
	 * increases visitedCount before the four lists are saved, so its rows line up with
	 * visitedScenes.
	 */
	public static void saveSceneState() {
		boolean visited = false;
		int listIndex = 0;
		byte scene = (byte) (sceneId - GameRenderer.missionScenes[missionIndex][0]);
		int debug = 0;
		try {
			for (int i = 0; i < visitedScenes.length; i++) {
				if (visitedScenes[i] == scene) {
					listIndex = i;
					visited = true;
					break;
				}
			}
			debug = 1;
			if (!visited) {
				visitedScenes = GameRenderer.copyBytes(visitedScenes, ++visitedCount);
				debug = 11;
				visitedScenes[visitedScenes.length - 1] = scene;
			}
			debug = 2;
			for (int i = 0; i < objectListTypes.length; i++) {
				saveObjectList(i, listIndex, visited);
			}
		} catch (Exception e) {
			System.out.println("arraycopy err------------" + e + "  debug=" + debug);
		}
	}

	public void orderAction(int x, int y) {
		if (player.isAlive()) {
			player.orderAction(x, y);
		}
	}

	public boolean isPlayerInRange(int x, int y, int range) {
		if (player.isAlive() && player.coversPoint(x, y, range)) {
			return true;
		}
		return false;
	}

	/**
	 * If the target enemy has moved while the player is idle (activity 0), the path is planned
	 * again to its new spot. Returns whether the enemy covers the point within range.
	 */
	public boolean isTargetInRange(int x, int y, int range) {
		if (enemies[targetEnemyIndex].isAlive()) {
			if ((targetX != enemies[targetEnemyIndex].posX || targetY != enemies[targetEnemyIndex].posY)
					&& player.activity == 0) {
				targetX = enemies[targetEnemyIndex].posX;
				targetY = enemies[targetEnemyIndex].posY;
				player.mode = player.findPath(player.posX, player.posY, targetX, targetY);
			}
			if (enemies[targetEnemyIndex].coversPoint(x, y, range)) {
				return true;
			}
		}
		return false;
	}

	// Marks the footprint of solid map objects as blocked in the walk grid.
	public void markStaticBlocks() {
		// The footprint runs from x minus half the width to x plus half, and from y minus height
		// up to y. Types 2, 5, 8 and 10 do not block. The column loop stops before colEnd, so a
		// footprint inside one column is marked separately.
		try {
			for (int i = 0; i < GameRenderer.remoraData.length / 3; i++) {
				short type = GameRenderer.remoraData[i * 3];
				short posX = GameRenderer.remoraData[i * 3 + 1];
				short posY = GameRenderer.remoraData[i * 3 + 2];
				int width = Monster.widthTable[type];
				int height = Monster.heightTable[type];
				int colStart = posX - width / 2 >> GameRenderer.TILE_SHIFT;
				int colEnd = posX + width / 2 >> GameRenderer.TILE_SHIFT;
				int rowStart = posY - height >> GameRenderer.TILE_SHIFT;
				int rowEnd = posY >> GameRenderer.TILE_SHIFT;
				if (colStart < 0) {
					colStart = 0;
				}
				if (rowStart < 0) {
					rowStart = 0;
				}
				if (type != 2 && type != 5 && type != 8 && type != 10) {
					for (int col = colStart; col < colEnd; col++) {
						for (int row = rowStart; row <= rowEnd; row++) {
							walkGrid[col][row] = 2;
						}
					}
					if (colStart == colEnd) {
						for (int row = rowStart; row <= rowEnd; row++) {
							walkGrid[colStart][row] = 2;
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("unRemoraWalk err-----" + e);
		}
	}

	/**
	 * The logo ends on the frame where menuIndex reaches 40. The first time, all objects and
	 * resources are created; the permanent record is read each time. Images also start loading on
	 * logo frame 2. frameCounter advances in every phase.
	 */
	private final void tickFrame() {
		switch (phase) {
		case PHASE_LOGO:
		case PHASE_SPLASH:
			if (menuIndex++ >= LOGO_FRAMES) {
				menuIndex = 0;
				setPhase(PHASE_SOUND_ASK);
				if (firstLoad) {
					initGameObjects();
					renderer.loadAllImages();
					renderer.loadMusic();
					renderer.loadTables();
					renderer.readPicInfo();
					firstLoad = false;
					System.gc();
				}
				loadPermanentData();
			}
			if (menuIndex == 2) {
				GameRenderer.loadAllImages();
			}
			break;
		case PHASE_MENU:
			updateMenu();
			break;
		case PHASE_GAME:
			updateGame();
			break;
		case PHASE_STORY:
			updateStory();
			break;
		default:
			break;
		}
		GameRenderer.frameCounter++;
	}

	/**
	 * Scrolls the menu backdrop 3 px a frame, wrapping at screen height, and steps the cursor
	 * animation through 0..5.
	 */
	private static final void scrollBackground() {
		if ((scrollOffset += 3) >= GameRenderer.screenHeight) {
			scrollOffset = 0;
		}
		animFrame = animFrame < 5 ? ++animFrame : (byte) 0;
	}

	/**
	 * The left soft key starts loading the mission and the right soft key goes back to the list.
	 * Select advances the briefing text but stops on its last line.
	 */
	private final void updateBriefing() {
		if ((scrollOffset += 3) >= GameRenderer.screenHeight) {
			scrollOffset = 0;
		}
		if (!isKeyHeld(-5) && !isKeyHeld(KEY_NUM5)) {
			if (isKeyHeld(-6)) {
				setScreen(MENU_LOADING);
				resetMessage();
				scrollOffset = 0;
				keyReleased(-6);
			} else if (isKeyHeld(-7)) {
				menuScreen = MENU_MISSIONS;
				resetMessage();
				menuIndex = unlockedMission;
				keyReleased(-7);
			}
		} else {
			if (currentLine == textLineCount - 1) {
				return;
			}
			advanceMessage();
			keyReleased(-5);
			keyReleased(KEY_NUM5);
		}
	}

	/**
	 * Choice wraps over unlocked missions only. The left soft key commits the mission, its first
	 * scene and the new-mission flag before showing the briefing.
	 */
	private final void updateMissionSelect() {
		if ((scrollOffset += 3) >= GameRenderer.screenHeight) {
			scrollOffset = 0;
		}
		animFrame = animFrame < 5 ? ++animFrame : (byte) 0;
		if (isKeyHeld(-1)) {
			wrapMenuUp(0, unlockedMission);
			keyReleased(-1);
		} else if (isKeyHeld(-2)) {
			wrapMenuDown(unlockedMission, 0);
			keyReleased(-2);
		} else if (isKeyHeld(-6)) {
			scrollOffset = 0;
			setScreen(MENU_BRIEFING);
			missionIndex = (byte) menuIndex;
			sceneId = GameRenderer.missionScenes[missionIndex][0];
			GameState.newMission = true;
			keyReleased(-6);
		} else if (isKeyHeld(-7)) {
			menuIndex = 0;
			setPhase(PHASE_MENU);
			menuScreen = MENU_MAIN;
			keyReleased(-7);
		}
	}

	/**
	 * Each frame uses up one tick. Two of every three frames move x, the third moves y, and each
	 * move flips sign so the view swings around its start. From 22 ticks, tick 21 moves y, then 20
	 * and 19 move x. At zero the saved position is restored exactly.
	 */
	public static void updateShake() {
		if (shakeTime > 0) {
			shakeTime--;
			if (shakeTime % 3 != 0) {
				if (shakeTarget == 0) {
					cameraX += shakeX;
				} else {
					shakePanelX += shakeX;
				}
				shakeX = -shakeX;
			} else {
				if (shakeTarget == 0) {
					cameraY += shakeY;
				} else {
					shakePanelY += shakeY;
				}
				shakeY = -shakeY;
			}
		} else {
			shaking = false;
			if (shakeTarget == 0) {
				cameraX = savedCamX;
				cameraY = savedCamY;
			} else {
				shakePanelX = savedCamX;
				shakePanelY = savedCamY;
			}
		}
	}

	/**
	 * Passes the player's box to renderer.updateMapTop when any part of it is on screen and the
	 * player's activity is not 4.
	 */
	private static final void drawMapTop(Graphics g) {
		int debug = 0;
		try {
			debug = 3;
			if (player.activity != 4) {
				if (renderer.inScreen(player.posX - cameraX - (MineRunner.typeWidths[player.typeIndex] >> 1),
						player.posY - cameraY - (MineRunner.typeHeights[player.typeIndex] >> 1),
						MineRunner.typeWidths[player.typeIndex], MineRunner.typeHeights[player.typeIndex])) {
					debug = 4;
					renderer.updateMapTop(g, player.posX, player.posY, MineRunner.typeWidths[player.typeIndex],
							MineRunner.typeHeights[player.typeIndex]);
					debug = 5;
				}
			}
		} catch (Exception e) {
			System.out.println("err in updateTop()------" + e + "  debug=" + debug);
		}
	}

	// Moves the chosen slot to the front and shifts the slots before it back by one.
	static void rotateSlots(int index) {
		// Example: [0,1,2,3,4] with index 3 becomes [3,0,1,2,4]. Weapon 0 passes through position
		// 1, so defaultSlot becomes 3. Index 0 leaves the order unchanged.
		int chosen = 0;
		for (int i = index; i > 0; i--) {
			if (index == i) {
				chosen = weaponSlots[i];
			}
			weaponSlots[i] = weaponSlots[i - 1];
			if (weaponSlots[i] == 0) {
				defaultSlot = weaponSlots.length - 1 - i;
			}
		}
		if (index != 0) {
			weaponSlots[0] = chosen;
		}
	}
}
