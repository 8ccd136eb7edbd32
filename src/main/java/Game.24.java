/**
 * Holds the game's state in static fields shared by the whole class and drives the shop menu (menu
 * 41) on each update. updateShopMenu refreshes the menu and reads the selection. It then sets
 * playerSelectionOutcome from timed mode, moves left and a scan of the board's lower rows, and
 * writes each active objective's progress into the menu following objectiveLayout. Selection 9
 * changes state and adds moves and score when tryChangeCoins(-1000) succeeds; 10 and 117 set the
 * active script before opening screen 4. Other code acts on the redraw and change flags it sets.
 */
public final class Game extends Clock implements EmptyArrays {

	public static Sprite[] sprites;
	private static int animFrame;
	private static int[][] gemFrameAnimSpecs;
	private static int shopState;
	public static int[] activeScript;
	public static int activeScriptId;
	private static int[][] frameTable;
	private static int[] cellValues;
	private static int[] shopScript;
	private static int[] bonusScript;
	private static boolean menuLocked;
	// objectives as triples: {type or -1 when unused, target, progress}
	public static int[] objectives;
	private static boolean shopOpen;
	static boolean menuDirty;
	private static boolean hintShown;
	static boolean timedMode;
	static int score;
	private static int movesLeft;
	private static Tile[][] board;
	private static boolean redrawBoard;
	private static boolean redrawHud;
	private static boolean redrawMenu;
	private static boolean boardChanged;
	private static int messageTimer;
	private static int playerSelectionOutcome;
	private static int objectiveLayout;
	private static boolean shopClosing;
	private static int comboCount;
	private static boolean inputBlocked;

	/**
	 * Updates the shop menu: picks the message to show, draws the
	 * objective progress and handles the selected entry.
	 */
	private static void updateShopMenu() {
		refreshMenu(41, !menuLocked);
		int selection = pollMenuSelection(41);
		// Timed mode takes precedence over the low-moves case; playerSelectionOutcome is never
		// reset here, so it keeps its previous value when neither condition holds.
		if (timedMode) {
			playerSelectionOutcome = 1;
		} else if (movesLeft < 5) {
			playerSelectionOutcome = 2;
		}

		// look for a flagged tile with low strength in the lower half of the board
		boolean lowTileFound = false;
		// The board is indexed [col][row], and the scan covers rows 10 to 19 and columns 0 to 7;
		// the flag stops both loops at the first match.
		for (int row = 10; row < 20 && !lowTileFound; row++) {
			for (int col = 0; col < 8 && !lowTileFound; col++) {
				if (board[col][row] != null && board[col][row].hasFlag(512) && board[col][row].strength < 5) {
					lowTileFound = true;
				}
			}
		}
		// A low tile overrides the outcome chosen above, with 3 or 4 depending on timed mode.
		if (lowTileFound && timedMode) {
			playerSelectionOutcome = 3;
		} else if (lowTileFound) {
			playerSelectionOutcome = 4;
		}

		int lineIndex = 0;
		for (int k = 0; k < 3; k++) {
			// Slot k occupies indices 3k to 3k+2, so k = 1 reads objectives[3], [4] and [5].
			if (objectives[k * 3] != -1) {
				// Completion needs exact equality; progress above the target is still shown as
				// text.
				if (objectives[k * 3 + 2] == objectives[k * 3 + 1]) {
					// objective completed: show the check mark
					switch (objectiveLayout) {
						case 1:
							setMenuItemFrame(41, 20, 18, 0);
							setMenuItemFrame(41, 23, 11, 1);
							break;
						case 2:
							// lineIndex grows by 2 for each active objective only, so active
							// objectives use items 19, 21 and 23 with no gaps; layout 3 uses k, so
							// unused slots leave gaps, and layout 1 writes every objective to item
							// 20.
							setMenuItemFrame(41, lineIndex + 19, 18, 0);
							setMenuItemFrame(41, lineIndex + 22, 11, 1);
							lineIndex += 2;
							break;
						case 3:
							setMenuItemFrame(41, k + 19, 18, 0);
							setMenuItemFrame(41, k + 22, 11, 1);
							break;
						default:
							break;
					}
				} else {
					// Progress 3 of target 10 gives "3/10".
					String s = "" + objectives[k * 3 + 2] + "/" + objectives[k * 3 + 1];
					switch (objectiveLayout) {
						case 1:
							setMenuItemLabel(41, 20, s);
							break;
						case 2:
							setMenuItemLabel(41, lineIndex + 19, s);
							lineIndex += 2;
							break;
						case 3:
							setMenuItemLabel(41, k + 19, s);
							break;
						default:
							break;
					}
				}
			}
		}

		switch (playerSelectionOutcome) {
			case 2:
				setMenuItemFrame(41, 6, 17, 523);
				break;
			default:
				break;
		}

		switch (selection) {
			case 9:
				playSound(16);
				// On success the method returns early; on failure only the sound has played.
				if (tryChangeCoins(-1000)) {
					shopOpen = false;
					changeState(2, false, false);
					score += 10000;
					movesLeft += 5;
					boolean found = false;
					// Rescans the same rows and columns as above, and updateLowTiles runs only on
					// a match.
					for (int row = 10; row < 20 && !found; row++) {
						for (int col = 0; col < 8 && !found; col++) {
							if (board[col][row] != null && board[col][row].hasFlag(512) && board[col][row].strength < 5) {
								found = true;
							}
						}
					}
					if (found) {
						updateLowTiles();
					}
					comboCount = 0;
					hintShown = false;
					redrawHud = true;
					boardChanged = true;
					messageTimer = 2000;
					setMenuItemFrame(41, 10, 18, 1);
					setMenuItemFrame(41, 15, 18, 1);
					setMenuItemFrame(41, 10, 8, 0);
					setMenuItemFrame(41, 15, 8, 0);
					setMenuItemFrame(22, 7, 9, 1);
					redrawMenu = true;
					redrawBoard = true;
					return;
				}
				break;
			case 10:
				playSound(16);
				activeScriptId = 14;
				activeScript = shopScript;
				openScreen(4);
				shopClosing = true;
				inputBlocked = true;
				break;
			case 117:
				playSound(16);
				redrawHud = true;
				redrawMenu = true;
				activeScript = bonusScript;
				activeScriptId = 19;
				openScreen(4);
				return;
			default:
				break;
		}
	}
}
