/**
 * The game's progress and quest record: the story of the city in five chapters, the quests the
 * quest screen lists, the prompts, results, dialogues and chapter cards the Game screens show for
 * it, the feature unlocks, and its own save record.
 *
 * Chapter c is worked in district c (stage c). Its intro dialogue opens its quests; when every
 * quest is paid, its outro dialogue ends in the expansion screen that opens district c + 1 and
 * puzzle group c + 1, and the chapter card then starts chapter c + 1. The last chapter ends on
 * the ending screen and the credits. District 1 and the second half of the last chapter lie on
 * the upper floor (camera mode 1), the others on the lower floor.
 *
 * One record exists at a time (Game.gameState); the static members work on that record.
 * Dialogues are runs of text ids shown from Game.pageStart, Game.pageTotal entries long; each
 * entry starts with its speaker class (name = text 509 + class).
 */
public final class MenuState
{
	/** RMS store of this record, written by store() right after "RMSHeader" and read by init(). */
	private static final String RECORD = "RMSQuest";

	// Quest kinds. The kind is also the quest's icon on the quest screen (frame 14 + kind).
	/** Buy item TARGET (itemTable column 1; it counts by its canonicalShape) in the shop and place it inside the chapter zone, COUNT times. */
	private static final int BUY = 0;
	/** Upgrade building TARGET (a type-600 object of that type) on screen 28. */
	private static final int UPGRADE = 1;
	/** Accept prompt TARGET (menuCode of screen 27) and pay FEE stars. */
	private static final int PROMPT = 2;
	/** Tap the map object whose type is TARGET. */
	private static final int FIND = 3;
	/** Clear puzzle level TARGET (0-based index of the 105 levels). */
	private static final int PUZZLE = 4;

	// Columns of QUESTS.
	private static final int KIND = 0;
	private static final int TARGET = 1;
	private static final int COUNT = 2;
	/** Stars paid on the result screen. */
	private static final int REWARD = 3;
	/** Stars a prompt costs when accepted. */
	private static final int FEE = 4;
	/** 1: the quest opens only once every earlier quest of its chapter is paid. */
	private static final int GATE = 5;
	/** TALKS row told before the quest's first start, or -1. */
	private static final int BRIEF = 6;
	/** TALKS row told after the quest's result, or -1. */
	private static final int DONE = 7;

	/** The quests; quest q is named by text QUEST_NAMES + q. */
	private static final int[][] QUESTS = {
		// Chapter 0, the old town (district 0, lower floor). Quest 0 is the tutorial's quest.
		{BUY, 2, 1, 10, 0, 0, 21, 10},
		{PUZZLE, 2, 1, 10, 0, 1, -1, -1},
		{PROMPT, 0, 1, 10, 10, 0, -1, -1},
		{BUY, 26, 2, 5, 0, 0, -1, -1},
		{FIND, 50, 1, 10, 0, 0, 11, 12},
		{UPGRADE, 100, 1, 15, 0, 0, -1, -1},
		{PROMPT, 12, 1, 5, 10, 0, -1, -1},
		{PROMPT, 13, 1, 10, 20, 1, -1, -1},
		// Chapter 1, the Hillside Terrace (district 1, upper floor).
		{BUY, 1, 2, 15, 0, 0, -1, -1},
		{FIND, 53, 1, 10, 0, 0, 13, 14},
		{UPGRADE, 102, 1, 20, 0, 0, -1, -1},
		{PROMPT, 14, 1, 10, 15, 0, -1, -1},
		{PUZZLE, 9, 1, 15, 0, 0, -1, -1},
		{PROMPT, 15, 1, 10, 15, 0, -1, -1},
		{PROMPT, 16, 1, 15, 25, 1, -1, -1},
		// Chapter 2, the Market Quarter (district 2, lower floor).
		{BUY, 11, 1, 10, 0, 0, -1, -1},
		{BUY, 19, 2, 20, 0, 0, -1, -1},
		{UPGRADE, 104, 1, 25, 0, 0, -1, -1},
		{FIND, 56, 1, 10, 0, 0, 15, 16},
		{PUZZLE, 14, 1, 15, 0, 0, -1, -1},
		{PROMPT, 17, 1, 10, 20, 0, -1, -1},
		{PROMPT, 18, 1, 10, 15, 0, -1, -1},
		{PROMPT, 9, 1, 15, 30, 1, -1, -1},
		// Chapter 3, Garden Park (district 3, lower floor).
		{BUY, 22, 3, 10, 0, 0, -1, -1},
		{BUY, 27, 1, 15, 0, 0, -1, -1},
		{UPGRADE, 107, 1, 30, 0, 0, -1, -1},
		{FIND, 54, 1, 10, 0, 0, 17, 18},
		{PUZZLE, 30, 1, 20, 0, 0, -1, -1},
		{PROMPT, 19, 1, 10, 20, 0, -1, -1},
		{PROMPT, 20, 1, 10, 25, 0, -1, -1},
		{PROMPT, 21, 1, 15, 30, 1, -1, -1},
		// Chapter 4, the Harbour (district 4): five quests on the lower floor, then, gated, five
		// on the upper quay. Paying the first five passes UPPER_PART, which moves the chapter
		// zone to the upper floor (getSide), so no lower-floor purchase is left open by then.
		{BUY, 14, 1, 25, 0, 0, -1, -1},
		{UPGRADE, 109, 1, 35, 0, 0, -1, -1},
		{PROMPT, 22, 1, 10, 25, 0, -1, -1},
		{PUZZLE, 52, 1, 25, 0, 0, -1, -1},
		{BUY, 33, 1, 15, 0, 0, -1, -1},
		{FIND, 58, 1, 15, 0, 1, 19, 20},
		{UPGRADE, 110, 1, 40, 0, 1, -1, -1},
		{PROMPT, 23, 1, 15, 30, 0, -1, -1},
		{PROMPT, 24, 1, 15, 30, 0, -1, -1},
		{PROMPT, 25, 1, 50, 50, 1, -1, -1},
	};

	/** Per chapter: first quest, intro TALKS row, outro TALKS row. */
	private static final int[][] CHAPTERS = {
		{0, 0, 1},
		{8, 2, 3},
		{15, 4, 5},
		{23, 6, 7},
		{31, 8, 9},
	};

	private static final int LAST_CHAPTER = 4;

	/** Dialogues: first text id and number of entries. */
	private static final int[][] TALKS = {
		{12288, 3}, {12291, 2},     // chapter 0 intro, outro
		{12293, 2}, {12295, 2},     // chapter 1
		{12297, 2}, {12299, 2},     // chapter 2
		{12301, 2}, {12303, 2},     // chapter 3
		{12305, 2}, {12307, 3},     // chapter 4 intro, the ending
		{12310, 2},                 // quest 0 done (ends the tutorial)
		{12312, 1}, {12313, 1},     // quest 4 brief, done
		{12314, 1}, {12315, 1},     // quest 9
		{12316, 1}, {12317, 1},     // quest 18
		{12318, 1}, {12319, 1},     // quest 26
		{12320, 1}, {12321, 1},     // quest 36
		{12322, 1},                 // quest 0 brief (the tutorial's fourth step)
	};

	/** Text id of the name of quest 0. */
	private static final int QUEST_NAMES = 8192;

	/**
	 * First chapter in which each feature is open: 0 shop, 1 puzzles, 2 quests, 3 city life
	 * (walkers and animated decorations, which come with the first new district).
	 */
	private static final int[] UNLOCK_CHAPTER = {0, 0, 0, 1};

	/** Rows of the quest screen; getData holds three entries per field. */
	private static final int SLOTS = 3;

	/** Percent of the last chapter paid after which its work moves to the upper floor. */
	private static final int UPPER_PART = 45;

	// Phases of the current chapter.
	/** The chapter's intro is due. */
	private static final int OPENING = 0;
	/** Its quests run. */
	private static final int RUNNING = 1;
	/** All quests are paid; the outro is due. */
	private static final int CLOSING = 2;
	/** The outro was told; the expansion of the next district is awaited. */
	private static final int EXPANDING = 3;
	/** The next district is open; its chapter card is due. */
	private static final int CARD = 4;
	/** The story is over. */
	private static final int FINISHED = 5;

	// Bits of marks[].
	private static final byte TOLD = 1;
	private static final byte PAID = 2;

	private static MenuState current;

	/** The quest log can be opened: quests run, a district waits to open, or the story is over. */
	public static boolean loaded;
	/** The city should jump its camera after the next load (the expansion needs the other floor). */
	public static boolean jumpPending;
	/** Set and cleared together with jumpPending. */
	public static boolean jumpDone;
	/** Shows the quest button's news mark; the quest button clears it. */
	public static boolean questNews;
	/** The ending screen goes on to the credits; set by the last outro, cleared back in the city. */
	public static boolean gameStarted;
	/** The open dialogue ends in the chapter flow (chapter card, expansion or city). */
	public static boolean menuOpen;
	/** The open dialogue ends with applyAction (a quest briefing). */
	public static boolean dialogueToBriefing;
	/** 1 when the prompt on screen 27 was accepted. */
	public static int promptResult;
	/** The story has begun (startChapter or a restored record); a new session clears it. */
	public static boolean ready;
	/** Reward shown on the result screen. */
	public static int points;
	/** Type of the map object last tapped (MapObject.handleClick), -1 once used. */
	public static int selected = -1;
	/** Frame of the linked object last tapped, -1 once used. */
	public static int selectedSub = -1;
	/** Type of the linked object last tapped, -1 once used. */
	public static int hover = -1;
	/** BattleBoard.canonicalShape of the itemTable id of the shop item last placed inside the chapter zone, -1 once used. */
	public static int selection = -1;
	/** Building last upgraded (BattleBoard.upgradeStructures), -1 once used. */
	public static int upgradedBuilding = -1;

	/** Prompt code screen 27 shows next; screen 27 sets it back to -1. */
	public int menuCode = -1;
	/** The open menuOpen dialogue leads to the chapter card instead of the city. */
	public boolean resumable;
	/** The last chapter is finished; the chapter card then leads to the ending. */
	public boolean levelCleared;
	/** The story is over; the quest button then shows the ending screen. */
	public boolean failed;

	private int chapter;
	private int phase;
	private final int[] progress = new int[QUESTS.length];
	private final byte[] marks = new byte[QUESTS.length];
	/** Quest shown on the result screen. */
	private int result = -1;
	/** Quest whose closing talk is on screen 5. */
	private int state = -1;
	/** Quest whose prompt was opened. */
	private int goQuest = -1;
	/** A restored record whose chapter runs: the city first shows the chapter restart card (screen 31). */
	private boolean greet;

	public MenuState()
	{
		current = this;
	}

	/** Restores the record saved by store(); without a usable one the story starts anew. */
	public void init()
	{
		byte[] b = Clock.readRecord(RECORD);
		if (b == null || b.length != 8 + 2 * QUESTS.length) {
			reset();
			return;
		}
		chapter = Clock.readInt(b, 0);
		phase = Clock.readInt(b, 4);
		int off = 8;
		for (int q = 0; q < QUESTS.length; q++) {
			progress[q] = b[off++];
			marks[q] = b[off++];
		}
		levelCleared = phase == FINISHED;
		failed = levelCleared;
		ready = true;
		greet = phase == RUNNING;
		if (chapter == 0 && phase == OPENING)
			Game.levelNumber = 2;
	}

	/**
	 * Empties the record for a new story. A new story also opens puzzle group 0 and its first
	 * level, and its first chapter card shows page 2 (title and intro of the first chapter).
	 */
	public void reset()
	{
		chapter = 0;
		phase = OPENING;
		for (int q = 0; q < QUESTS.length; q++) {
			progress[q] = 0;
			marks[q] = 0;
		}
		levelCleared = false;
		failed = false;
		resumable = false;
		menuCode = -1;
		result = -1;
		state = -1;
		goQuest = -1;
		greet = false;
		Game.groupUnlocked[0] = true;
		Game.floorVisited[0] = true;
		Game.levelNumber = 2;
	}

	/** Puts the record before the intro of chapter stage. */
	public void setStage(int stage)
	{
		chapter = stage;
		phase = OPENING;
	}

	public void release()
	{
		current = null;
		loaded = false;
	}

	/**
	 * Writes the record: 0 chapter (int), 4 phase (int), then per quest its progress byte and its
	 * marks byte (bit 0 briefing told, bit 1 reward paid).
	 */
	public void store()
	{
		byte[] b = new byte[8 + 2 * QUESTS.length];
		int off = Clock.writeInt(b, 0, chapter);
		off = Clock.writeInt(b, off, phase);
		for (int q = 0; q < QUESTS.length; q++) {
			b[off++] = (byte) progress[q];
			b[off++] = marks[q];
		}
		try {
			Clock.writeRecord(RECORD, b);
		} catch (Exception e) {
		}
	}

	/** District (and chapter) being worked: 0..4. Picks the camera start, the zone and the walkers. */
	public int getStage()
	{
		return chapter;
	}

	/** Chapter shown on the chapter card, 0-based (the card shows it plus one). */
	public int getLevel()
	{
		return chapter;
	}

	/**
	 * Floor of the chapter zone in which shop items count: district 1 and the second half of the
	 * last chapter are upper (1); once the story is over, the floor in view.
	 */
	public int getSide()
	{
		if (phase == FINISHED)
			return Game.cityFloor;
		return chapter == 1 || chapter == LAST_CHAPTER && getProgress() >= UPPER_PART ? 1 : 0;
	}

	public boolean isUnlocked(int feature)
	{
		return chapter >= UNLOCK_CHAPTER[feature];
	}

	/** Chapter of the result screen, 0-based. */
	public int getIndex()
	{
		return chapter;
	}

	/** Percent of the current chapter's quests paid. */
	public static int getProgress()
	{
		MenuState s = current;
		int first = CHAPTERS[s.chapter][0];
		int end = end(s.chapter);
		int paid = 0;
		for (int q = first; q < end; q++)
			if ((s.marks[q] & PAID) != 0)
				paid++;
		return paid * 100 / (end - first);
	}

	/**
	 * Value column of the quest screen: with mode 0 the value itself (a prompt's fee), otherwise
	 * the price of itemTable id value (an item or an upgrade), which the screen multiplies by
	 * the count still to go.
	 */
	public static int questScreenValue(int mode, int value)
	{
		if (mode == 0)
			return value;
		for (int i = 0; i < Game.itemTable.length; i++)
			if (Game.itemTable[i][1] == value)
				return Game.itemTable[i][2];
		return 0;
	}

	/** Reward of the listed quest aimed at target, 0 if none. */
	public static int questReward(int target)
	{
		MenuState s = current;
		int[] ids = new int[SLOTS];
		int n = s.list(ids);
		for (int i = 0; i < n; i++)
			if (QUESTS[ids[i]][TARGET] == target)
				return QUESTS[ids[i]][REWARD];
		return 0;
	}

	/** Number of rows on the quest screen. */
	public int getCount()
	{
		return list(new int[SLOTS]);
	}

	/**
	 * Rows of the quest screen, three entries per field, row i at field + i: 0 row count,
	 * 1 chapter, 2 kind (plus 5 when the row cannot be started: gated or already done),
	 * 5 progress, 8 reward, 11 value mode, 14 count, 17 value (see questScreenValue), 20 icon.
	 */
	public int[] getData()
	{
		int[] d = new int[2 + 7 * SLOTS];
		int[] ids = new int[SLOTS];
		int n = list(ids);
		d[0] = n;
		d[1] = chapter;
		for (int i = 0; i < n; i++) {
			int q = ids[i];
			int[] r = QUESTS[q];
			boolean priced = r[KIND] == BUY || r[KIND] == UPGRADE;
			d[2 + i] = available(q) && !complete(q) ? r[KIND] : r[KIND] + 5;
			d[5 + i] = progress[q];
			d[8 + i] = r[REWARD];
			d[11 + i] = priced ? 1 : 0;
			d[14 + i] = r[COUNT];
			d[17 + i] = priced ? r[TARGET] : r[FEE];
			d[20 + i] = r[KIND];
		}
		return d;
	}

	public String[] getNames()
	{
		int[] ids = new int[SLOTS];
		int n = list(ids);
		String[] names = new String[n];
		for (int i = 0; i < n; i++)
			names[i] = Clock.getString(QUEST_NAMES + ids[i]);
		return names;
	}

	/** Target of row i: the itemTable id that Game.startBuyQuest prices. */
	public int getItemId(int row)
	{
		int q = slot(row);
		return q < 0 ? -1 : QUESTS[q][TARGET];
	}

	/** Starts the quest of row i: its result if done, else its briefing once, else its action. */
	public void select(int row)
	{
		int q = slot(row);
		if (q < 0)
			return;
		if (complete(q)) {
			showResult(q);
			return;
		}
		if (!available(q))
			return;
		int t = QUESTS[q][BRIEF];
		if (t >= 0 && (marks[q] & TOLD) == 0) {
			marks[q] |= TOLD;
			talk(t, false, true);
			return;
		}
		go(q);
	}

	/** Cheat ("Quest : on", frame 10 of the quest screen): completes row i, or undoes it. */
	public void toggle(int row)
	{
		int q = slot(row);
		if (q >= 0)
			progress[q] = complete(q) ? 0 : QUESTS[q][COUNT];
	}

	/** Result screen confirmed: pays the reward, then tells the quest's closing talk or returns to the city. */
	public void confirm()
	{
		int q = result;
		// Screen 21 may still get a frame after its switch is queued.
		if (q < 0)
			return;
		result = -1;
		marks[q] |= PAID;
		Game.bonusHundreds += QUESTS[q][REWARD];
		questNews = true;
		int t = QUESTS[q][DONE];
		// The tutorial's quest: after its talk the second tutorial (Game.startGuide(2)) shows
		// how to pick up the house just placed.
		if (q == 0)
			Game.autoSave = true;
		if (t >= 0) {
			state = q;
			talk(t, false, false);
		} else {
			Game.switchScreen(19);
		}
	}

	/** End of a briefing: runs the action of the quest on row i. */
	public void applyAction(int row)
	{
		int q = slot(row);
		if (q >= 0)
			go(q);
	}

	/** Story step on screen 5: the quest whose closing talk is told, or -1. */
	public int getState()
	{
		return state;
	}

	/** Ends story step id. */
	public void setState(int id)
	{
		if (state == id)
			state = -1;
	}

	/** After an upgrade on screen 28: takes the upgrade into the quests and forgets the prompt quest. */
	public void clearState()
	{
		refresh();
		goQuest = -1;
	}

	/**
	 * Leaves screen 28 for the result of the quest just done, or for the city; a nonzero (x, y)
	 * first sets the camera there.
	 */
	public void moveTo(int x, int y)
	{
		refresh();
		if (x != 0 || y != 0) {
			Game.cameraX = x;
			Game.cameraY = y;
		}
		int q = firstDone();
		if (q >= 0)
			showResult(q);
		else
			Game.switchScreen(19);
	}

	/**
	 * Takes what the player did since the last call into the quests: items placed in the zone,
	 * upgrades, taps, cleared puzzle levels and a paid prompt. The markers are used up either way.
	 */
	public static void refresh()
	{
		MenuState s = current;
		int[] ids = new int[SLOTS];
		int n = s.list(ids);
		for (int i = 0; i < n; i++) {
			int q = ids[i];
			int[] r = QUESTS[q];
			if (!s.available(q) || s.complete(q))
				continue;
			switch (r[KIND]) {
				case BUY:
					if (selection == BattleBoard.canonicalShape(r[TARGET])) {
						s.progress[q]++;
						selection = -1;
					}
					break;
				case UPGRADE:
					if (upgradedBuilding == r[TARGET])
						s.progress[q] = 1;
					break;
				case FIND:
					if (selected == r[TARGET])
						s.progress[q] = 1;
					break;
				case PUZZLE:
					if (Game.collectedItems[r[TARGET]])
						s.progress[q] = 1;
					break;
				case PROMPT:
					if (promptResult == 1 && q == s.goQuest && Game.bonusHundreds >= r[FEE]) {
						Game.bonusHundreds -= r[FEE];
						s.progress[q] = 1;
						promptResult = 0;
						s.goQuest = -1;
					}
					break;
			}
		}
		selection = -1;
		selected = -1;
		selectedSub = -1;
		hover = -1;
		upgradedBuilding = -1;
	}

	/**
	 * Called on every city frame: updates the quests and the flags the city reads, shows the
	 * result of a finished quest while the city is idle, and moves the chapter on.
	 */
	public void refreshMenu()
	{
		gameStarted = false;
		refresh();
		if (promptResult == 1) {
			promptResult = 0;
			// An accepted prompt that cannot be paid yet sends the player to earn stars.
			if (goQuest >= 0) {
				goQuest = -1;
				Game.switchScreen(23);
				return;
			}
		}
		switch (phase) {
			case RUNNING:
				if (paidAll()) {
					phase = CLOSING;
					loaded = false;
					return;
				}
				loaded = true;
				if (greet) {
					// Screen 31 shows the number openChapterCard sets; its start button retells the
					// chapter's intro (startChapter), the quests keep their progress.
					greet = false;
					Game.openChapterCard(chapter);
					Game.switchScreen(31);
					return;
				}
				int q = firstDone();
				if (q >= 0 && BattleBoard.mode == 0 && !Game.cityMenuOpen)
					showResult(q);
				break;
			case EXPANDING:
				if (Game.groupUnlocked[chapter + 1]) {
					chapter++;
					phase = CARD;
					loaded = false;
					jumpPending = false;
					jumpDone = false;
				} else {
					loaded = true;
				}
				break;
			case FINISHED:
				loaded = true;
				failed = true;
				break;
			default:
				loaded = false;
				break;
		}
	}

	/** Called on city frames while loaded is false: opens the next story screen. */
	public void advance()
	{
		if (!ready) {
			startChapter(0);
			return;
		}
		int[] c = CHAPTERS[chapter];
		switch (phase) {
			case OPENING:
				phase = RUNNING;
				resumable = false;
				questNews = true;
				Game.levelNumber = 0;
				talk(c[1], true, false);
				break;
			case CLOSING:
				if (chapter < LAST_CHAPTER) {
					// The outro ends in Game.showNewDistrict(levelNumber): the expansion screen.
					phase = EXPANDING;
					resumable = false;
					questNews = true;
					Game.levelNumber = chapter + 1;
					jumpPending = Game.cityFloor != floorOf(chapter + 1);
					jumpDone = jumpPending;
				} else {
					// The last outro ends on the chapter card, which leads to the ending.
					phase = FINISHED;
					resumable = true;
					levelCleared = true;
					failed = true;
					gameStarted = true;
					Game.levelNumber = 1;
				}
				talk(c[2], true, false);
				break;
			case CARD:
				Game.openChapterCard(chapter);
				break;
		}
	}

	/** Row the quest button opens: a finished quest first, then the first startable one; -1 once the story is over. */
	public int pollIndex()
	{
		if (phase == EXPANDING)
			return 0;
		int[] ids = new int[SLOTS];
		int n = list(ids);
		for (int i = 0; i < n; i++)
			if (complete(ids[i]))
				return i;
		for (int i = 0; i < n; i++)
			if (available(ids[i]))
				return i;
		return n > 0 ? 0 : -1;
	}

	/** Opens what pollIndex found: the result, the quest screen, or again the waiting expansion. */
	public void selectIndex(int row)
	{
		if (phase == EXPANDING) {
			Game.levelNumber = chapter + 1;
			jumpPending = Game.cityFloor != floorOf(chapter + 1);
			jumpDone = jumpPending;
			Game.showNewDistrict(chapter + 1);
			return;
		}
		int q = slot(row);
		if (complete(q))
			showResult(q);
		else
			Game.switchScreen(20);
	}

	/**
	 * Starts chapter c (from the chapter card): back to the city, where advance() tells its intro.
	 * Chapter 0 also ends the intro stage (Game stage 0), which lets the city run its loop; once a
	 * tutorial has begun it is over, and a replay of the chapter leaves the tutorial's state alone.
	 */
	public static void startChapter(int c)
	{
		MenuState s = current;
		s.chapter = c;
		s.phase = OPENING;
		s.levelCleared = false;
		ready = true;
		loaded = false;
		if (c == 0 && Game.gameMode == 0)
			Game.finishGuide(0);
		Game.switchScreen(19);
	}

	private void go(int q)
	{
		int[] r = QUESTS[q];
		switch (r[KIND]) {
			case BUY:
				// A placed item counts only in the chapter zone, which lies on one floor.
				if (Game.cityFloor != getSide())
					Game.switchScreen(9);
				else
					Game.startBuyQuest();
				break;
			case UPGRADE:
				Game.startUpgradeQuest(r[TARGET]);
				break;
			case PROMPT:
				goQuest = q;
				menuCode = r[TARGET];
				Game.startPromptQuest();
				break;
			case FIND:
				Game.startFindQuest(r[TARGET]);
				break;
			case PUZZLE:
				Game.switchScreen(23);
				break;
		}
	}

	private void showResult(int q)
	{
		result = q;
		points = QUESTS[q][REWARD];
		Game.switchScreen(21);
	}

	/** Opens dialogue t on screen 5; open and closing choose where screen 5 goes at its end. */
	private static void talk(int t, boolean open, boolean closing)
	{
		menuOpen = open;
		dialogueToBriefing = closing;
		Game.pageStart = TALKS[t][0];
		Game.pageTotal = TALKS[t][1];
		Game.switchScreen(5);
	}

	/** Fills ids with the listed quests (the chapter's first unpaid ones, while it runs); returns how many. */
	private int list(int[] ids)
	{
		int n = 0;
		if (phase != RUNNING)
			return 0;
		for (int q = CHAPTERS[chapter][0]; q < end(chapter) && n < SLOTS; q++)
			if ((marks[q] & PAID) == 0)
				ids[n++] = q;
		return n;
	}

	private int slot(int row)
	{
		int[] ids = new int[SLOTS];
		return row >= 0 && row < list(ids) ? ids[row] : -1;
	}

	private boolean available(int q)
	{
		if (QUESTS[q][GATE] == 0)
			return true;
		for (int p = CHAPTERS[chapter][0]; p < q; p++)
			if ((marks[p] & PAID) == 0)
				return false;
		return true;
	}

	private boolean complete(int q)
	{
		return progress[q] >= QUESTS[q][COUNT];
	}

	/** First listed quest that is done but not paid, or -1. */
	private int firstDone()
	{
		int[] ids = new int[SLOTS];
		int n = list(ids);
		for (int i = 0; i < n; i++)
			if (complete(ids[i]))
				return ids[i];
		return -1;
	}

	private boolean paidAll()
	{
		for (int q = CHAPTERS[chapter][0]; q < end(chapter); q++)
			if ((marks[q] & PAID) == 0)
				return false;
		return true;
	}

	private static int end(int c)
	{
		return c < LAST_CHAPTER ? CHAPTERS[c + 1][0] : QUESTS.length;
	}

	/** Floor of district n, as Game.showNewDistrict expects it. */
	private static int floorOf(int n)
	{
		return n == 1 ? 1 : 0;
	}
}
