/*
 * Drives the game's menu screens, its two game modes and the platform lifecycle callbacks, using
 * static state that all of these share. Each screen handler takes a phase number. Phase 0 opens
 * its entry and phase 3 closes it. Phase 1 acts on the frame picked by findSelectableFrame, phase
 * 6 maps polled keys onto selectItem, and phase 2 redraws. Handlers change screen through reset3.
 * Sprite frame tables are loaded into spriteData/tileData/labels slots and freed by
 * refreshSpriteCache. The hide, show, pause and resume callbacks stop sound channels and force a
 * redraw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every instance and every handler reads and writes the same screen, menu
 * and sound fields.
 */
public final class Game extends Clock implements Pausable
{
	private static byte[] packedData;
	private static Menu[] menuCache;
	public static Menu[] menus;
	private static Menu activeMenu;
	private static long startTime;
	private static boolean keyHeld;
	private static Background background;
	public static GameState gameState;
	public static long lastFrameTime;
	private static boolean paused;
	private static boolean fading;
	private static boolean busy;
	private static int listOffset;
	private static int itemCount;
	private static int[][] screenLayouts;
	private static int[] screenStack;
	private static int currentScreen;
	public static int screenId;
	private static int currentLayer;
	private static boolean dirty;
	private static boolean hintShown;
	private static int animationTicks;
	private static int animationTimer;
	/**
	 * Set to -100 by the constructor.
	 */
	public static int cameraX3;
	static short[][][] spriteData;
	private static short[][][] tileData;
	private static boolean createSprites;
	private static String[][] labels;
	private static int menuTicks;
	public static int[] activeKeyMap;
	public static int otherState;
	private static boolean menuOpen;
	private static boolean overlayActive;
	private static boolean stopped;
	private static int[][] frameTable;
	private static int[] slotValues;
	private static int[] slotLimits;
	private static int[] defaultKeyMap;
	/**
	 * Compared by reference in stopGame, together with defaultKeyMap, to decide whether the world
	 * is unloaded.
	 */
	public static final int[] EMPTY_MENU;
	private static int[] flags;
	private static boolean soundOn;
	private static int pointerX;
	private static int pointerY;
	private static int pointerState;
	private static boolean fastMode;
	private static boolean hasSave;
	private static boolean demoMode;
	private static boolean endingShown;
	private static boolean vibrationOn;
	private static boolean introShown;
	private static boolean tutorialShown;
	private static boolean inGame;
	private static int[] activeSlots;
	public static int[] savedValues;
	private static boolean[] columnActive;
	private static boolean animOn;
	private static boolean effectReady;
	private static int lastTrack;
	private static int pendingTrack;
	private static int bonusThousands;
	private static int exchangeCount;
	private static int spriteCount;
	/**
	 * Indexed by entry number; the handlers set 0 while an entry is reset, 1 once it is open and 2
	 * when it is closed.
	 */
	private static int[] entryStates;
	private static int chordC;
	private static int chordD;
	private static byte[] saveBuffer;
	private static byte[] loadBuffer;
	public static World canvasEngine;
	private static boolean arpOn;
	private static int epi;
	private static int[] menuIds;
	private static int menuIndex2;
	private static int selectedRow;
	private static boolean cheatsOpen;
	private static boolean hasItems;
	private static boolean hidden;
	public static boolean cursorVisible;
	private static int targetX;
	private static int targetY;
	public static int targetIndex;
	private static boolean hasShownHint;
	public static int worldIndex;
	private static int repaintCount;
	public static boolean controlsEnabled;
	/**
	 * Working copy of exchangeCount, edited in the exchange screen and written back only when
	 * confirmed; draftBonus mirrors bonusThousands the same way.
	 */
	private static int draftCount;
	private static int draftBonus;
	/**
	 * Which row of the exchange screen has the cursor; kept in the range 0 to 1.
	 */
	private static int exchangeCursor;
	public static int gameMode;
	private static int messageId;
	/**
	 * Advanced by tickTimer each time more than 100 ms has passed, and compared against 0, 2 and 3
	 * to fire effects.
	 */
	public static int cheatIndex;
	public static boolean debugMode2;
	/**
	 * Indexed by gameMode, so it must be at least as long as the largest mode number plus one.
	 */
	private static boolean[] stageDone;
	private static long lastTickTime2;
	public static boolean autoSave;
	private static boolean hasBonus;
	private static int selectedSlot2;
	private static int levelNumber;
	private static boolean needsRedraw;
	private static boolean fullRedraw;
	/**
	 * A value of -1 marks a slot that refreshSpriteCache may free.
	 */
	private static int[] spriteIndex;
	private static int[] hudTable;
	private static int[] dialogTable;
	private static int[] inputTable;

	/**
	 * Exchange screen on entry 46: each step up in draftCount costs 1000 from draftBonus, and each
	 * step down adds 1000 back.
	 */
	private static void updateOptionsMenu2(int phase)
	{
		if (phase == 0)
		{
			initEntry(46, true, true);
			entryStates[46] = 0;
			resetEntry(46);
			setFlag(46, true);
			entryStates[46] = 1;
			// Start the drafts from the committed values, so backing out with frame 0 leaves
			// exchangeCount and bonusThousands unchanged.
			draftCount = exchangeCount;
			draftBonus = bonusThousands;
			exchangeCursor = 0;
			updateOptionsCursor();
			initLevelMenu();
			setText(46, 29, "1");
			setText(46, 32, "= 1000");
		}
		if (phase == 3)
		{
			entryStates[46] = 2;
			initEntry(46, false, false);
			setFlag(46, false);
			overlayActive = false;
		}
		if (phase == 1)
		{
			// Caps the displayed bonus at six digits before it is written as text.
			if (draftBonus > 999999)
				draftBonus = 999999;
			refreshTargets(46, !soundOn);
			setText(46, 8, new StringBuffer().append("").append(draftCount).toString());
			setText(46, 18, new StringBuffer().append("").append(draftBonus).toString());
			// The confirm frames get greyed values whenever either draft still equals its
			// committed value.
			if (draftCount == exchangeCount || draftBonus == bonusThousands)
			{
				setFrameValue(46, 25, 9, 2);
				setFrameValue(46, 26, 9, 2);
				setFrameValue(46, 28, 9, 6);
				setFrameValue(46, 27, 18, 1);
			}
			else
			{
				setFrameValue(46, 25, 9, 0);
				setFrameValue(46, 26, 9, 3);
				setFrameValue(46, 28, 9, 9);
				setFrameValue(46, 27, 18, 0);
			}
			// With no count left to convert, the frames for lowering the count are greyed.
			if (draftCount <= 0)
			{
				setFrameValue(46, 14, 9, 2);
				setFrameValue(46, 12, 18, 1);
				setFrameValue(46, 24, 9, 2);
				setFrameValue(46, 22, 18, 1);
			}
			else
			{
				setFrameValue(46, 14, 9, 0);
				setFrameValue(46, 12, 18, 0);
				setFrameValue(46, 24, 9, 0);
				setFrameValue(46, 22, 18, 0);
			}
			// Below 1000 there is not enough bonus for another step up, so those frames are
			// greyed.
			if (draftBonus < 1000)
			{
				setFrameValue(46, 11, 9, 2);
				setFrameValue(46, 9, 18, 1);
				setFrameValue(46, 21, 9, 2);
				setFrameValue(46, 19, 18, 1);
			}
			else
			{
				setFrameValue(46, 11, 9, 0);
				setFrameValue(46, 9, 18, 0);
				setFrameValue(46, 21, 9, 0);
				setFrameValue(46, 19, 18, 0);
			}
			switch (findSelectableFrame(46))
			{
				case 0:
					playEffect(16);
					reset3(currentScreen);
					break;
				case 9:
					// Commits only when both drafts differ from the committed values. A lower new
					// count plays effect 24 and any other change plays effect 16, before moving to
					// screen 19.
					if (draftCount != exchangeCount && draftBonus != bonusThousands)
					{
						if (draftCount < exchangeCount)
							startEffect(24, false);
						else
							startEffect(16, false);
						exchangeCount = draftCount;
						bonusThousands = draftBonus;
						reset3(19);
					}
					break;
				// Frames 25 and 28 both turn one count into 1000 bonus, e.g. count 3 and bonus 500
				// become count 2 and bonus 1500.
				case 25:
					if (draftCount > 0)
					{
						startEffect(16, false);
						draftCount--;
						draftBonus += 1000;
					}
					break;
				// Frames 26 and 27 both buy one count for 1000 bonus; the check stops draftBonus
				// going negative.
				case 26:
					if (draftBonus - 1000 >= 0)
					{
						startEffect(16, false);
						draftCount++;
						draftBonus -= 1000;
					}
					break;
				case 27:
					if (draftBonus - 1000 >= 0)
					{
						startEffect(16, false);
						draftCount++;
						draftBonus -= 1000;
					}
					break;
				case 28:
					if (draftCount > 0)
					{
						startEffect(16, false);
						draftCount--;
						draftBonus += 1000;
					}
					break;
				default:
					break;
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 1:
				case 8:
					// Effect 16 plays only if the cursor can actually move; the clamp then keeps
					// it at 0.
					if (exchangeCursor != 0)
						startEffect(16, false);
					if (--exchangeCursor < 0)
						exchangeCursor = 0;
					updateOptionsCursor();
					break;
				case 2:
				case 14:
					if (exchangeCursor != 1)
						startEffect(16, false);
					if (++exchangeCursor > 1)
						exchangeCursor = 1;
					updateOptionsCursor();
					break;
				// Horizontal keys forward to the frame for the row under the cursor, so the phase
				// 1 handling runs through the same selection path as a pointer tap.
				case 3:
				case 10:
					switch (exchangeCursor)
					{
						case 0:
							selectItem(46, 12);
							break;
						case 1:
							selectItem(46, 19);
							break;
					}
					break;
				case 4:
				case 12:
					switch (exchangeCursor)
					{
						case 0:
							selectItem(46, 9);
							break;
						case 1:
							selectItem(46, 22);
							break;
					}
					break;
				case 5:
				case 11:
					selectItem(46, 27);
					break;
				case 19:
					selectItem(46, 2);
					break;
			}
		}
		if (phase == 2)
		{
			initLevelMenu();
			refreshEntry(46, false);
		}
		if (phase == 4)
		{
			initLevelMenu();
			playEffect(16);
		}
	}

	/**
	 * Swaps frame values between frames 5/15 and 7/17 so only the row at exchangeCursor looks
	 * highlighted; any cursor value other than 0 or 1 changes nothing.
	 */
	private static void updateOptionsCursor()
	{
		switch (exchangeCursor)
		{
			case 0:
				setFrameValue(46, 5, 11, 1);
				setFrameValue(46, 15, 11, 0);
				setFrameValue(46, 7, 9, 3);
				setFrameValue(46, 17, 9, 1);
				break;
			case 1:
				setFrameValue(46, 5, 11, 0);
				setFrameValue(46, 15, 11, 1);
				setFrameValue(46, 7, 9, 1);
				setFrameValue(46, 17, 9, 3);
				break;
		}
	}

	/**
	 * Opens entry 48 for the given mode and records the start time that tickTimer measures from.
	 * Mode 1 shows the animated frame without the header. Mode 2 locks controls, centres the
	 * camera on the focused entity and aims the cursor at it.
	 */
	private static void startGameMode(int mode)
	{
		menuTicks = 0;
		initEntry(48, true, true);
		restoreFrames(48);
		gameMode = mode;
		debugMode2 = true;
		lastTickTime2 = System.currentTimeMillis();
		startEffect(10, false);
		switch (gameMode)
		{
			case 1:
				drawHeader(false);
				setAnimState(true, 3, 24, 175);
				break;
			case 2:
			{
				controlsEnabled = false;
				Entity entity = World.entities[World.focusIndex];
				// Subtracting half the screen size puts the entity's position at the screen
				// centre.
				setCamera(entity.x - Clock.screenWidth / 2, entity.y - Clock.screenHeight / 2);
				int width = entity.sprite.getFrameWidth(0);
				int height = entity.sprite.getFrameHeight(0);
				// The target lies half a frame width right of the entity and half a frame height
				// above it, e.g. x 100 with width 32 gives targetX 116.
				targetX = entity.x + (width >> 1);
				targetY = entity.y - (height >> 1);
				targetIndex = 0;
				cursorVisible = true;
				messageId = 6252;
				drawHeader(true);
				setAnimState(false, 3, 24, 175);
				hasBonus = true;
				break;
			}
		}
	}

	/**
	 * Ends the current mode. Mode 1 marks the player as in game and saves at once; mode 2 returns
	 * control and clears the target to -1 on every axis.
	 */
	public static void markStageDone(int stage)
	{
		debugMode2 = false;
		stageDone[stage] = true;
		hasShownHint = false;
		switch (gameMode)
		{
			case 1:
				inGame = true;
				saveData();
				break;
			case 2:
				controlsEnabled = true;
				hasBonus = false;
				autoSave = false;
				targetIndex = -1;
				targetX = -1;
				targetY = -1;
				setFrameValue(48, 6, 8, 1);
				break;
		}
	}

	public static boolean isStageDone()
	{
		// The null and -1 checks come first, so stageDone is never indexed before a mode is set.
		return (stageDone != null && gameMode != -1 && stageDone[gameMode]);
	}

	/**
	 * Call repeatedly; it acts at most once per 100 ms, measured from the time set in
	 * startGameMode or the last step.
	 */
	public static void tickTimer()
	{
		if (lastTickTime2 + 100L < System.currentTimeMillis())
		{
			cheatIndex++;
			lastTickTime2 = System.currentTimeMillis();
			hasShownHint = false;
			if (cheatIndex == 0)
				startDelayedEffect(10, false, 600);
			// Because this is an if/else-if chain, cheatIndex 0 schedules a delayed effect, 2
			// schedules a longer delayed one and 3 plays effect 16 at once.
			if (cheatIndex == 2)
				startDelayedEffect(10, false, 800);
			else if (cheatIndex == 3)
				startEffect(16, false);
		}
	}

	/**
	 * Shows or hides the header frames of entry 48 by writing 1 or 0 into their fields. While
	 * visible it refreshes the message text, and a select key picks frame 6.
	 */
	private static void drawHeader(boolean visible)
	{
		int value = visible ? 1 : 0;
		setFrameValue(48, 1, 11, value);
		setFrameValue(48, 2, 18, value);
		if (visible)
		{
			setText(48, 3, shapeArabicText(messageId));
			switch (Clock.pollKey())
			{
				case 5:
				case 11:
					selectItem(48, 6);
					break;
			}
		}
		setFrameValue(48, 3, 18, value);
		setFrameValue(48, 6, 9, value);
		if (cheatIndex == 3)
			initLevelMenu();
	}

	/**
	 * Positions frame 7 of entry 48 at x, y and offsets its animation number by 145, so animation
	 * 3 gives 148; the visible flag goes into field 11.
	 */
	private static void setAnimState(boolean visible, int animation, int x, int y)
	{
		int value = visible ? 1 : 0;
		setFrameValue(48, 7, 2, x);
		setFrameValue(48, 7, 3, y);
		setFrameValue(48, 7, 8, animation + 145);
		setFrameValue(48, 7, 11, value);
	}

	/**
	 * Pause screen on entry 11. It shows selectedSlot2 as text, and picking frame 9 restarts the
	 * level that gameState reports.
	 */
	private static void updatePauseMenu(int phase)
	{
		if (phase == 0)
		{
			// A one-item list, so the page range is 1 by 1.
			setPageRange(1, (menuIds = new int[] {7}).length);
			initEntry(11, true, true);
			entryStates[11] = 0;
			resetEntry(11);
			setFlag(11, true);
			entryStates[11] = 1;
			setText(11, 3, new StringBuffer().append("").append(selectedSlot2).toString());
		}
		if (phase == 1)
		{
			refreshTargets(11, !soundOn);
			switch (findSelectableFrame(11))
			{
				case 9:
					GameState.startLevel(gameState.getLevel());
					break;
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 5:
				case 11:
					selectItem(11, 7);
					break;
			}
			clearItemSlots(11);
		}
		if (phase == 2)
		{
			initLevelMenu();
			refreshEntry(11, false);
		}
		if (phase == 3)
		{
			entryStates[11] = 2;
			initEntry(11, false, false);
			setFlag(11, false);
			overlayActive = false;
		}
	}

	/**
	 * Stores a one-based slot for the pause screen text, e.g. slot 0 is shown as 1, and opens
	 * screen 33 with levelNumber 1.
	 */
	public static void selectLevel(int slot)
	{
		selectedSlot2 = slot + 1;
		levelNumber = 1;
		reset3(33);
	}

	/**
	 * Quit confirmation on entry 47; confirming with frame 9 plays effect 16 and moves to screen
	 * 23.
	 */
	private static void updateQuitMenu(int phase)
	{
		if (phase == 0)
		{
			setPageRange(1, (menuIds = new int[] {6}).length);
			initEntry(47, true, true);
			entryStates[47] = 0;
			resetEntry(47);
			setFlag(47, true);
			entryStates[47] = 1;
		}
		if (phase == 1)
		{
			refreshTargets(47, !soundOn);
			switch (findSelectableFrame(47))
			{
				case 9:
					startEffect(16, false);
					reset3(23);
					break;
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 5:
				case 11:
					selectItem(47, 3);
					break;
			}
			highlightItems(47, false);
		}
		if (phase == 2)
		{
			initLevelMenu();
			refreshEntry(47, false);
		}
		if (phase == 3)
		{
			entryStates[47] = 2;
			initEntry(47, false, false);
			setFlag(47, false);
			overlayActive = false;
		}
	}

	/**
	 * Result screen on entry 49, with two layouts picked by levelNumber. Layout 1 uses frames 2 to
	 * 6 and layout 2 uses frames 7 to 10. Field 11 or 18 is set to 0 on the frames of the other
	 * layout.
	 */
	private static void updateResultMenu(int phase)
	{
		if (phase == 0)
		{
			ensureSprite(19);
			initEntry(49, true, true);
			entryStates[49] = 0;
			resetEntry(49);
			setFlag(49, true);
			entryStates[49] = 1;
			int level = gameState.getLevel();
			int number = levelNumber;
			setFrameValue(49, 2, 11, (number == 2 ? 0 : 1));
			setFrameValue(49, 3, 11, (number == 2 ? 0 : 1));
			setFrameValue(49, 4, 18, (number == 2 ? 0 : 1));
			setFrameValue(49, 6, 18, (number == 2 ? 0 : 1));
			setFrameValue(49, 7, 11, (number == 1 ? 0 : 1));
			setFrameValue(49, 8, 18, (number == 1 ? 0 : 1));
			setFrameValue(49, 9, 18, (number == 1 ? 0 : 1));
			setFrameValue(49, 10, 18, (number == 1 ? 0 : 1));
			// Level 0 uses fixed text ids; later levels derive ids from the level number.
			if (level == 0)
			{
				if (levelNumber == 1)
				{
					setText(49, 4, new StringBuffer().append(shapeArabicText(507)).append(" ").append(level).toString());
					setText(49, 6, shapeArabicText(10268));
					setFrameValue(49, 3, 7, 2);
				}
				else if (levelNumber == 2)
				{
					setText(49, 8, new StringBuffer().append(shapeArabicText(507)).append(" ").append(level + 1).toString());
					setText(49, 9, shapeArabicText(10277));
					setText(49, 10, shapeArabicText(10267));
				}
			}
			else
			{
				int doubled = level << 1;
				if (levelNumber == 1)
				{
					int cleared = 0;
					if (gameState.levelCleared)
						cleared = 1;
					// Counts the level as passed when levelCleared is set. Shifting happens after
					// the addition, so level 2 cleared gives text 10268 + 6 - 2 = 10272 and a
					// field value of 4.
					setText(49, 4, new StringBuffer().append(shapeArabicText(507)).append(" ").append(level + cleared).toString());
					setText(49, 6, shapeArabicText(10268 + ((level + cleared << 1) - 2)));
					setFrameValue(49, 3, 7, 2 + (level + cleared - 1));
				}
				else if (levelNumber == 2)
				{
					// Layout 2 names the next level, e.g. level 2 uses text ids 10279 and 10271.
					setText(49, 8, new StringBuffer().append(shapeArabicText(507)).append(" ").append(level + 1).toString());
					setText(49, 9, shapeArabicText(level + 10277));
					setText(49, 10, shapeArabicText(doubled + 10267));
				}
			}
			arpOn = false;
			needsRedraw = true;
			menuTicks = 0;
		}
		if (phase == 3)
		{
			entryStates[49] = 2;
			initEntry(49, false, false);
			setFlag(49, false);
			removeSprite(19);
		}
		if (phase == 1)
		{
			refreshTargets(49, !soundOn);
			switch (findSelectableFrame(49))
			{
				// Frame 23 continues. Level 0 goes to screen 19 when epi is 2, or else back to
				// layout 1. An uncleared level steps from layout 1 to 2 and then restarts the
				// level. A cleared level sets hasItems and opens screen 11.
				case 23:
				{
					playEffect(16);
					int level = gameState.getLevel();
					if (level == 0)
					{
						if (epi == 2)
						{
							reset3(19);
							epi = 3;
						}
						else
						{
							levelNumber = 1;
							reset3(33);
						}
					}
					else if (!gameState.levelCleared)
					{
						if (levelNumber == 1)
						{
							levelNumber = 2;
							reset3(33);
						}
						else
						{
							levelNumber = 0;
							level = gameState.getLevel();
							GameState.startLevel(level);
						}
					}
					else
					{
						hasItems = true;
						reset3(11);
					}
					break;
				}
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 5:
				case 11:
					selectItem(49, 11);
					break;
			}
		}
		if (phase == 2)
		{
			refreshEntry(49, false);
			needsRedraw = false;
			short clipX;
			short clipY;
			short clipWidth;
			short clipHeight;
			// The clip rectangle is read from fields 2, 3, 6 and 7 of the text frame in the active
			// layout.
			if (levelNumber == 1)
			{
				clipX = getFrameValue(49, 6, 2);
				clipY = getFrameValue(49, 6, 3);
				clipWidth = getFrameValue(49, 6, 6);
				clipHeight = getFrameValue(49, 6, 7);
			}
			else
			{
				clipX = getFrameValue(49, 10, 2);
				clipY = getFrameValue(49, 10, 3);
				clipWidth = getFrameValue(49, 10, 6);
				clipHeight = getFrameValue(49, 10, 7);
			}
			// redraw only the text area, then restore the full-screen clip
			Clock.setClip(Clock.graphics, clipX, clipY, clipWidth, clipHeight, true);
			refreshEntry(49, false);
			Clock.setClip(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
		}
		if (phase == 4)
			refreshEntry(49, false);
	}

	/**
	 * Main menu on entry 16. Phase 0 needs activeMenu to be non-null, because it releases it
	 * before dropping the reference.
	 */
	private static void updateMainMenu(int phase)
	{
		if (phase == 0)
		{
			activeMenu.release();
			activeMenu = null;
			flags[1] = 1;
			animOn = false;
			effectReady = false;
			initEntry(16, true, true);
			entryStates[16] = 0;
			resetEntry(16);
			setFlag(16, true);
			entryStates[16] = 1;
			Clock.clearKeys();
			// Key mappings are set again here, after the keys are cleared.
			initKeyMappings();
			setPageRange((menuIds = new int[] {9, 10}).length, menuIds.length);
		}
		if (phase == 1)
		{
			refreshTargets(16, !soundOn);
			int selected = findSelectableFrame(16);
			// Frame 9 turns animation and effects on and frame 10 turns them off. Either choice
			// then installs the default key map and moves to screen 4.
			if (selected >= 0)
			{
				if (selected == 9)
				{
					animOn = true;
					effectReady = true;
					startEffect(16, false);
				}
				else if (selected == 10)
				{
					animOn = false;
					effectReady = false;
				}
				activeKeyMap = defaultKeyMap;
				otherState = 19;
				reset3(4);
			}
		}
		if (phase == 6)
		{
			switch (Clock.pollKey())
			{
				case 1:
				case 8:
					resetEntry(16);
					moveSelectionBack(1, false);
					break;
				case 2:
				case 14:
					resetEntry(16);
					moveSelection(1, false);
					break;
				case 5:
				case 11:
					// menuIndex2 plus selectedRow must stay inside menuIds, which here holds two
					// items.
					selectItem(16, menuIds[menuIndex2 + selectedRow]);
					break;
			}
			highlightItems(16, false);
		}
		if (phase == 2)
		{
			// Clears the whole screen to a solid colour before the animation and the two menu
			// frames are drawn on top.
			Clock.graphics.setColor(31443);
			Clock.fillRect(Clock.graphics, 0, 0, Clock.screenWidth, Clock.screenHeight, true);
			short animation;
			if ((animation = getFrameValue(16, 2, 17)) > 0)
				drawAnimation(animation, 16, 2, 0, 0, true);
			activateFrameAt(16, 9, 0, 0);
			activateFrameAt(16, 10, 0, 0);
		}
		if (phase == 3)
		{
			entryStates[16] = 2;
			initEntry(16, false, false);
			setFlag(16, false);
		}
		if (phase == 4)
			flags[1] = 1;
	}

	/**
	 * Installs the first group of key mappings, with the same calls on each run; the constructor
	 * and the main menu both use it.
	 */
	private static void initKeyMappings()
	{
		Clock.mapKey(true, -1, 1);
		Clock.mapKey(true, -3, 3);
		Clock.mapKey(true, -4, 4);
		Clock.mapKey(true, -2, 2);
		Clock.mapKey(true, -5, 5);
		Clock.mapKey(true, -6, 18);
		Clock.mapKey(true, -7, 19);
		Clock.mapKey(true, 114, 7);
		Clock.mapKey(true, 116, 8);
		Clock.mapKey(true, 121, 9);
		Clock.mapKey(true, 102, 10);
		Clock.mapKey(true, 103, 11);
		Clock.mapKey(true, 104, 12);
		Clock.mapKey(true, 118, 13);
		Clock.mapKey(true, 98, 14);
		Clock.mapKey(true, 110, 15);
		Clock.mapKey(true, 109, 6);
		Clock.mapKey(true, 117, 16);
		Clock.mapKey(true, 106, 17);
	}

	/**
	 * Marks the given slot as in use, then walks slots 1 to spriteCount-1. Slots marked -1 are
	 * kept only if the table for the current state lists them, and otherwise their data is freed.
	 * Every slot that is kept but empty is loaded.
	 */
	private static void refreshSpriteCache(int index)
	{
		spriteIndex[index] = index;
		for (int slot = 1; slot < spriteCount; slot++)
		{
			if (spriteIndex[slot] == -1)
			{
				// keep the slot only if the table for the current state still refers to it
				boolean needed = false;
				if (!cheatsOpen)
				{
					// With cheatsOpen clear, stages 1 and 2 both done switch from hudTable to
					// dialogTable.
					if (stageDone[1] && stageDone[2])
					{
						for (int k = 0; k < dialogTable.length; k++)
						{
							if (dialogTable[k] == slot)
							{
								needed = true;
								break;
							}
						}
					}
					else
					{
						for (int k = 0; k < hudTable.length; k++)
						{
							if (hudTable[k] == slot)
							{
								needed = true;
								break;
							}
						}
					}
				}
				else
				{
					for (int k = 0; k < inputTable.length; k++)
					{
						if (inputTable[k] == slot)
						{
							needed = true;
							break;
						}
					}
				}
				if (!needed)
				{
					if (spriteData[slot] != null)
					{
						spriteData[slot] = null;
						tileData[slot] = null;
						labels[slot] = null;
					}
					// A freed slot is skipped, so the load below cannot bring it straight back.
					continue;
				}
			}
			if (spriteData[slot] == null)
				loadFrames(slot, true);
		}
	}

	/**
	 * The first load depends on worldIndex, e.g. world 2 loads slot 3; the other three slots are
	 * fixed.
	 */
	private static void loadSprites()
	{
		loadFrames(1 + worldIndex, true);
		loadFrames(12, true);
		loadFrames(19, true);
		loadFrames(22, true);
	}

	/**
	 * Adds a second group of key mappings before the shared ones and sets the starting screen
	 * state; currentScreen and currentLayer start at -1.
	 */
	Game(Object first, Object second)
	{
		super(first, second);
		Clock.mapKey(false, 50, 8);
		Clock.mapKey(false, 52, 10);
		Clock.mapKey(false, 54, 12);
		Clock.mapKey(false, 56, 14);
		Clock.mapKey(false, 53, 11);
		initKeyMappings();
		screenId = 1;
		currentScreen = -1;
		currentLayer = -1;
		dirty = false;
		hintShown = true;
		animationTicks = 0;
		animationTimer = 0;
		cameraX3 = -100;
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Counts one more in savedValues for every active column, saves, and unloads the world unless
	 * it is screen 4 with an empty or default key map, or cheatsOpen is set, or no engine exists.
	 */
	public static void stopGame()
	{
		// The null check is part of the loop condition, so a missing activeSlots array skips the
		// counting.
		for (int slot = 0; activeSlots != null && slot < activeSlots.length; slot++)
		{
			if (columnActive[slot])
				savedValues[activeSlots[slot]]++;
		}
		saveData();
		if ((screenId != 4 || activeKeyMap != EMPTY_MENU && activeKeyMap != defaultKeyMap) && !cheatsOpen && canvasEngine != null)
			World.unload();
		Clock.lastKey = -1;
	}

	/**
	 * Stops sound, slows the frame loop to 200 and passes event 5 to handleEvent2.
	 */
	public final void pause()
	{
		stopAllChannels();
		Clock.frameDelay = 200;
		handleEvent2(5);
	}

	public final void resume()
	{
		stopAllChannels();
		Clock.frameDelay = 200;
		handleEvent2(4);
		// Music comes back only when no menu is open and a track was playing.
		if (!menuOpen && lastTrack != -1)
			applyEffect(lastTrack, true);
		paused = true;
	}

	public final void hideNotify()
	{
		createSprites = true;
		stopAllChannels();
		hidden = true;
		// Records whether sound was playing, so showNotify can restart pendingTrack.
		if (effectReady)
		{
			if (isAnyPlaying())
				fading = true;
			stopAllChannels();
		}
		super.hideNotify();
		Clock.frameDelay = 200;
		handleEvent2(5);
		// On screens after 4, field 12 is zeroed in every loaded frame whose field 0 is 6, and
		// touch state is reset.
		if (screenId > 4)
		{
			for (int entry = 0; entry < spriteData.length; entry++)
			{
				if (spriteData[entry] != null)
				{
					for (int frame = 0; frame < (spriteData[entry]).length; frame++)
					{
						if (spriteData[entry][frame] != null && (spriteData[entry][frame][0] == 6))
							spriteData[entry][frame][12] = (short) (0);
					}
				}
			}
			resetTouch();
		}
		needsRedraw = true;
		fullRedraw = true;
		needsRedraw = true;
	}

	public final void showNotify()
	{
		stopAllChannels();
		paused = true;
		hidden = false;
		// Restarts the pending track only if hideNotify saw sound playing, then clears the marker
		// so it fires once.
		if (effectReady && fading && pendingTrack != -1)
		{
			applyEffect(pendingTrack, false);
			fading = false;
		}
		super.showNotify();
		Clock.frameDelay = 200;
		handleEvent2(4);
		if (!menuOpen && lastTrack != -1)
			applyEffect(lastTrack, true);
		chordC = -1;
		chordD = -1;
		needsRedraw = true;
		needsRedraw = true;
		fullRedraw = true;
		repaintCount = 0;
		// Some screens are restored after the app is shown again: screen 12 is rebuilt, and
		// screens 3 and 10 set the list offset to 0 and 1.
		if (screenId == 12)
			reset3(12);
		if (screenId == 3)
			menuIndex2 = 0;
		if (screenId == 10)
			menuIndex2 = 1;
	}
}
