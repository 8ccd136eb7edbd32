/**
 * Runs two menu screens from event codes passed to processMenuEvent and processListEvent. Code 0
 * builds the screen, 3 tears it down, 1 acts on the selected frame, 6 handles one polled key, 2
 * repaints while blinkActive is set, and 4 renders entities. Both methods read and write numbered
 * fields of per-entry frame rows through getFrameValue and setFrameValue. They share static
 * selection, page and level state with the helper methods below. The list screen works out
 * levelNumber from floorVisited and collectedItems against the Floors ranges, then the helpers
 * fill that level's labels, item states, scroll bar and arrows.
 */
public final class Game extends Clock implements EmptyArrays {
	private static byte[] tileData2;
	private static boolean loaded;
	private static boolean musicEnabled;
	private static Bitmap background;
	private static String playerName;
	private static String labelText;
	private static int frameCount;
	private static int[][] historyBuffer;
	private static int[] buttonIds;
	private static int currentScreen;
	static short[][][] spriteData;
	private static short[][][] tileData;
	public static Canvas[] cachedSprites;
	private static boolean gameOver;
	private static int lastCursor;
	public static int[] activeKeyMap;
	public static int defaultOption;
	private static boolean gamePaused;
	private static boolean showHints;
	private static boolean moved;
	private static int[] rowOffsets;
	private static int[] spriteModes;
	private static int[] defaultLayout;
	private static int score;
	private static int lives;
	private static int highScore;
	private static int delay;
	private static int viewMode;
	private static boolean inputLocked;
	private static int viewState;
	private static boolean busy;
	private static boolean updating;
	private static long startTime;
	private static int selectedItem;
	private static int highestLevel;
	private static boolean bonusEnabled2;
	private static int[] channelIds;
	/**
	 * Next free slot in channelIds; it advances only when checkSequence accepts the value just
	 * written there.
	 */
	private static int channelIndex;
	private static int[] screenStates;
	private static int chordD;
	public static BattleBoard canvasEngine;
	private static int[] menuIds;
	/**
	 * The row index into menuIds and the page rows is always menuIndex2 + selectedRow, so both
	 * must change together.
	 */
	private static int menuIndex2;
	private static int selectedRow;
	private static int menuFlagB;
	private static int maxCol;
	private static boolean initialized;
	private static boolean cheatsOpen;
	private static boolean autoPlay2;
	private static boolean hasShownHint;
	private static boolean hasCode1;
	private static boolean hasCode2;
	private static int frameCounter2;
	public static int levelNumber;
	/**
	 * Repaints done since blinking last restarted; the list screen resets it on every key press.
	 */
	private static int repaintCount;
	private static int[][] pageRows;
	/**
	 * Holds two slots per group: the even slot is field 15 of frame 0 of entry i+1, and the odd
	 * slot counts how many of fields 16, 20 and 24 are positive.
	 */
	private static int[] groupCounts;
	public static boolean[] groupUnlocked;
	public static boolean[] floorVisited;
	public static boolean[] collectedItems;
	private static boolean finishedFlag;
	private static int lastRow;
	public static int gameMode;
	public static int cheatIndex;
	public static boolean debugMode2;
	private static boolean blinkActive;

	/**
	 * The event checks are separate ifs, not an else chain, so only the branch whose code equals
	 * delta runs.
	 */
	private void processMenuEvent(int delta) {
		if (delta == 0) {
			// screenStates[32] goes to 0 before resetEntry and setFlag, then to 1 once the entry
			// is prepared.
			initState(32, true, true);
			screenStates[32] = 0;
			resetEntry(32);
			setFlag(32, true);
			screenStates[32] = 1;
			// deltaR is the vertical gap between frames 22 and 18; it is used as the height of one
			// row that gets hidden.
			int deltaR = getFrameValue(32, 22, 3)
					- getFrameValue(32, 18, 3);
			int delta3 = 0;
			// A name that is null, empty or "0" counts as absent: its frames are hidden, hasCode1
			// becomes true, and deltaR is added to delta3 so later rows can close the gap.
			if (playerName != null && !playerName.equals("") && playerName.equals("0") == false) {
				setFrameValue(32, 21, 9, 1);
				setFrameValue(32, 21, 8, 1);
				setFrameValue(32, 25, 11, 1);
				hasCode1 = false;
			} else {
				setFrameValue(32, 21, 9, 0);
				setFrameValue(32, 25, 8, 0);
				setFrameValue(32, 25, 11, 0);
				delta3 += deltaR;
				hasCode1 = true;
			}
			if (labelText != null && !labelText.equals("") && labelText.equals("0") == false) {
				setFrameValue(32, 17, 9, 1);
				setFrameValue(32, 17, 8, 1);
				hasCode2 = false;
			} else {
				setFrameValue(32, 17, 9, 0);
				setFrameValue(32, 17, 8, 0);
				delta3 += deltaR;
				hasCode2 = true;
			}
			setFrameValue(32, 26, 9, 0);
			// Example with deltaR 20: if both texts are absent, delta3 is 40 and frames 30 to 45
			// rise by 40. If only labelText is absent (playerName present), frames 21 to 45 rise
			// by 20 instead.
			if (hasCode1 && hasCode2) {
				for (int i = 30; i < 46; i++) {
					setFrameValue(32, i, 3, tileData[32][i][3] - delta3);
				}
			} else if (hasCode1 && !hasCode2) {
				for (int i = 30; i < 46; i++) {
					setFrameValue(32, i, 3, tileData[32][i][3] - delta3);
				}
			} else if (!hasCode1 && hasCode2) {
				for (int i = 21; i < 46; i++) {
					setFrameValue(32, i, 3, tileData[32][i][3] - delta3);
				}
			}
			// delta4 adds one more row height to delta3. Example: with deltaR 20 and one text
			// absent, delta3 is 20, so frames 30 to 45 are written at their tileData value minus
			// 40.
			int delta4 = deltaR + delta3;
			for (int i = 30; i < 46; i++) {
				setFrameValue(32, i, 3, tileData[32][i][3] - delta4);
			}

			stopAllChannels();

			// Frame 17 stays in the row list only when labelText is present, and frame 21 only
			// when playerName is present, so the list matches the rows left visible above.
			if (hasCode1 && hasCode2) {
				menuIds = new int[] { 13, 30, 34, 38, 42 };
			} else if (hasCode1 && !hasCode2) {
				menuIds = new int[] { 13, 17, 30, 34, 38, 42 };
			} else if (!hasCode1 && hasCode2) {
				menuIds = new int[] { 13, 21, 30, 34, 38, 42 };
			} else {
				menuIds = new int[] { 13, 17, 21, 30, 34, 38, 42 };
			}

			setPageRange(3, menuIds.length);
			renderEntities();
			loaded = false;
			initialized = true;
			blinkActive = true;
		}
		if (delta == 3) {
			screenStates[32] = 2;
			initState(32, false, false);
			setFlag(32, false);
		}
		if (delta == 1) {
			refreshTargets(32, !inputLocked);
			// Each selectable frame id maps to an action; most actions play effect 16 before
			// acting.
			switch (findSelectableFrame(32)) {
			case 0:
				startEffect(16, false);
				switchScreen(19);
				break;
			case 7:
				startEffect(16, false);
				openDialog(0, shapeArabicText(26),
						shapeArabicText(532));
				break;
			case 8:
				startEffect(16, false);
				switchScreen(25);
				break;
			case 40:
				startEffect(16, false);
				openDialog(3, shapeArabicText(40),
						shapeArabicText(531));
				break;
			case 62:
				startEffect(16, false);
				clearMenuState();
				// The engine state is saved only when the cheat view is closed and an engine
				// exists, and always before openEntry receives playerName.
				if (!cheatsOpen && canvasEngine != null) {
					canvasEngine.saveState();
				}
				Clock.openEntry(playerName);
				break;
			case 66:
				startEffect(16, false);
				openDialog(5, shapeArabicText(53),
						shapeArabicText(574));
				break;
			case 68:
				startEffect(16, false);
				switchScreen(26);
				break;
			case 116:
				if (bonusEnabled2) {
					switchScreen(0);
				}

				break;
			
			// Frames 77 to 74 write 3 to 0 into channelIds while the bonus is off. A value that
			// checkSequence rejects stays in the same slot and is overwritten by the next press.
			case 77:
				if (!bonusEnabled2) {
					channelIds[channelIndex] = 3;
					if (checkSequence())
						channelIndex++;
				}
				break;
			case 76:
				if (!bonusEnabled2) {
					channelIds[channelIndex] = 2;
					if (checkSequence())
						channelIndex++;
				}
				break;
			case 75:
				if (!bonusEnabled2) {
					channelIds[channelIndex] = 1;
					if (checkSequence())
						channelIndex++;
				}
				break;
			case 74:
				if (!bonusEnabled2) {
					channelIds[channelIndex] = 0;
					if (checkSequence())
						channelIndex++;
				}
				break;
			default:
			}
		}
		if (delta == 6) {
			int key = Clock.pollKey();
			// delta2 is the row pitch, measured as the distance between frames 31 and 27 in
			// tileData.
			int delta2 = tileData[32][31][3] - tileData[32][27][3];
			int delta3 = 0;
			if (key != -1) {
				blinkActive = true;
			}
			int oldRow1 = selectedRow;
			switch (key) {
			case 1:
			case 8:
				// If moveSelectionBack reports true, the list jumps back by delta2 times (maxCol -
				// menuFlagB); otherwise it moves one pitch only when the row really changed.
				// Example: pitch 20, maxCol 7, menuFlagB 3 gives delta3 = -80.
				boolean justException1 = moveSelectionBack(1, true);
				if (justException1) {
					delta3 -= delta2 * (maxCol - menuFlagB);
				} else if (oldRow1 != selectedRow) {
					delta3 += delta2;
				}
				scrollItems(delta3);
				break;

			case 2:
			case 14:
				boolean justException2 = moveSelection(1, true);
				if (justException2) {
					delta3 += delta2 * (maxCol - menuFlagB);
				} else if (oldRow1 != selectedRow) {
					delta3 -= delta2;
				}
				scrollItems(delta3);
				break;

			case 5:
			case 11:
				// Confirm pans to the first frame of the currently selected row.
				int spriteId = menuIds[(menuIndex2 + selectedRow)];
				setPanOffset(32, spriteId);
				break;
			case 7:
				setPanOffset(32, 47);
				break;
			case 9:
				setPanOffset(32, 48);
				break;
			case 13:
				setPanOffset(32, 49);
				break;
			case 15:
				setPanOffset(32, 50);
				break;
			case 17:
				setPanOffset(32, 46);
				break;
			default:
			}
			highlightItems(32, true);
			setLabel(32, 2, "Press # to Open Cheat");
			if (bonusEnabled2) {
				setFrameValue(32, 2, 18, 1);
			} else {
				setFrameValue(32, 2, 18, 0);
			}
		}
		// Starting from 0, the count rises to 4, and blinking stops on the first repaint where it
		// is already above 3.
		if (delta == 2 && blinkActive) {
			refreshEntry(32, false);
			if (repaintCount > 3) {
				blinkActive = false;
			} else {
				repaintCount++;
			}
		}

		if (delta == 4) {
			renderEntities();
		}
	}

	/**
	 * Shifts field 3 of the 33 frames that start at menuIds[0] by delta. For frames whose field 0
	 * is 2, field 13 is switched by whether the new position lies inside frame 12's span, from its
	 * field 3 to field 3 plus field 7. A position exactly on either bound matches neither branch,
	 * so field 13 keeps its old value there.
	 */
	private static void scrollItems(int delta) {
		startEffect(16, false);
		short firstY = getFrameValue(32, 12, 3);
		int lastY = firstY + getFrameValue(32, 12, 7);
		for (int i = 0; i < 33; i++) {
			int uiScrellValue = getFrameValue(32, menuIds[0] + i, 3)
					+ delta;
			short flag = getFrameValue(32, menuIds[0] + i, 0);
			setFrameValue(32, menuIds[0] + i, 3, uiScrellValue);
			if (flag == 2) {
				short oldValue = getFrameValue(32, menuIds[0]
						+ i, 13);
				if (uiScrellValue < firstY || uiScrellValue > lastY) {
					if (oldValue == 1) {
						setFrameValue(32, menuIds[0] + i, 13, 0);
					}
				} else {
					if (uiScrellValue > firstY && uiScrellValue < lastY) {
						if (oldValue == 0) {
							setFrameValue(32, menuIds[0] + i, 13, 1);
						}
					}
				}
			}
		}
	}

	private void processListEvent(int delta) {

		if (delta == 0) {
			// Arriving from screen 20 or 5 queues the effect with a delay of 300 instead of
			// starting it at once.
			if (currentScreen == 20 || currentScreen == 5) {
				queueEffect(14, false, 300);
			} else {
				startEffect(14, false);
			}
			initState(38, true, true);
			screenStates[38] = 0;
			resetEntry(38);
			setFlag(38, true);
			screenStates[38] = 1;

			pageRows = new int[30][4];
			frameCounter2 = 0;
			if (groupCounts == null) {
				groupCounts = new int[10];
			}
			// The sprite caches for entries 1 to 5 are refreshed before their frame 0 fields are
			// read below.
			for (int i = 0; i < 5; i++) {
				refreshSpriteCache(i + 1);
			}
			for (int i = 0; i < 5; i++) {
				short j1 = getFrameValue(i + 1, 0, 15);
				int s = 0;
				if (getFrameValue(i + 1, 0, 16) > 0) {
					s++;
				}
				if (getFrameValue(i + 1, 0, 20) > 0) {
					s++;
				}
				if (getFrameValue(i + 1, 0, 24) > 0) {
					s++;
				}
				// Example: if field 15 is 12, fields 16 and 24 are positive and field 20 is 0, the
				// group stores 12 and then 2.
				groupCounts[i * 2] = j1;
				groupCounts[i * 2 + 1] = s;
			}
			finishedFlag = false;
			loadPageRows();
			int lastVisited;
			// Leaves lastVisited on the index just before the first unvisited floor. Example:
			// visited flags T, T, F give 1.
			for (lastVisited = 0; lastVisited < floorVisited.length; lastVisited++) {
				if (!floorVisited[lastVisited]) {
					lastVisited--;
					break;
				}
			}
			
			// Each range runs from floorBases[n] up to but not including floorEnds[n]; a value in
			// none of the first four ranges selects level 4.
			if (lastVisited >= Floors.floorBases[0] && lastVisited < Floors.floorEnds[0]) {
				levelNumber = 0;
			} else if (lastVisited >= Floors.floorBases[1] && lastVisited < Floors.floorEnds[1]) {
				levelNumber = 1;
			} else if (lastVisited >= Floors.floorBases[2] && lastVisited < Floors.floorEnds[2]) {
				levelNumber = 2;
			} else if (lastVisited >= Floors.floorBases[3] && lastVisited < Floors.floorEnds[3]) {
				levelNumber = 3;
			} else {
				levelNumber = 4;
			}
			if (levelNumber == -1) {
				levelNumber = 4;
			}
			// Drops back one level when this level is locked or the last item of the previous
			// level (floorEnds[n-1] - 1) has not been collected.
			if (levelNumber > 0) {
				if (groupUnlocked[levelNumber] == false
						|| collectedItems[Floors.floorEnds[levelNumber - 1] - 1] == false) {
					levelNumber--;
				}
			}
			lastRow = selectedItem = countUnlockedItems();
			initSliderRange();
			updateScrollBar();
			if (debugMode2) {
				setFrameValue(38, 30, 9, 3);
				setFrameValue(38, 27, 11, 1);
			}
			updateNavArrows();
			renderEntities();
			blinkActive = true;
		}
		if (delta == 3) {
			screenStates[38] = 2;
			initState(38, false, false);
			setFlag(38, false);
		}
		if (delta == 1) {
			selectedItem = menuIndex2 + selectedRow;
			setFrameValue(38, 3, 17, 397 + levelNumber);
			if (groupUnlocked[levelNumber]) {
				setFrameValue(38, 4, 18, 0);
				int itemId = Floors.floorBases[levelNumber] + selectedItem;
				// When the floor base plus the selection reaches 105, the lookup uses 104.
				if (itemId == 105) {
					itemId--;
				}
				setFrameValue(38, 8, 9, 0);
				setFrameValue(38, 9, 11, 0);
				setFrameValue(38, 22, 9, 1);
				setFrameValue(38, 22, 8, 1);
				setFrameValue(38, 20, 11, 1);
				setFrameValue(38, 21, 11, 1);
				setFrameValue(38, 16, 9, 1);
				// Visited items with a valid selection enable frames 17 to 19 and clear field 18
				// of frame 16; otherwise those frames get the other values and frame 16 is marked
				// with 1.
				if (floorVisited[itemId] && selectedItem != -1) {
					setFrameValue(38, 17, 9, 0);
					setFrameValue(38, 18, 9, 3);
					setFrameValue(38, 19, 9, 4);
					setFrameValue(38, 16, 18, 0);
				} else {
					setFrameValue(38, 17, 9, 2);
					setFrameValue(38, 18, 9, 2);
					setFrameValue(38, 19, 9, 6);
					setFrameValue(38, 16, 18, 1);
				}

				// Row i occupies frames 26+5i to 30+5i. Field 18 of frame 28+5i is cleared on an
				// unlocked level and set to 1 on a locked one.
				for (int i = 0; i < Floors.floorStarts[levelNumber]; i++) {
					setFrameValue(38, 28 + i * 5, 18, 0);
				}
				updateItemFlags(true);
			} else {
				setFrameValue(38, 4, 18, 1);
				setFrameValue(38, 8, 9, 1);
				setFrameValue(38, 16, 9, 0);
				for (int i = 0; i < Floors.floorStarts[levelNumber]; i++) {
					setFrameValue(38, 28 + i * 5, 18, 1);
				}
				updateItemFlags(true);
			}
			setFrameValue(38, 8, 7, levelNumber + 1);
			refreshTargets(38, !inputLocked);
			int k = findSelectableFrame(38);
			int j = findFirstSelectable(38) - 28;
			// stop at the first active slider sprite and record the cursor position
			for (int i = 0; i < spriteData[38].length; i++) {
				short[] d = spriteData[38][i];
				if (d != null) {
					// A frame only qualifies when field 0 is 6, field 13 is not negative, fields
					// 8, 20, 15 and 12 are 1, and field 18 is 0. For field 13 equal to 112, the
					// scan stops only when frame 21's position overlaps the cel from
					// cachedSprites[7]. lastCursor takes chordD, and a negative chordD keeps the
					// scan going.
					if (d[0] == 6 && d[13] >= 0) {
						if (d[0] == 6 && d[8] == 1 && d[18] == 0
								&& d[20] == 1 && d[15] == 1
								&& d[12] == 1) {

							gameOver = false;
							if (gameOver || d[13] <= 0
									|| d[13] == 112) {

								if (d[13] > 0 && d[13] == 112) {
									short frameX = getFrameValue(38, 21, 2);
									short frameY = getFrameValue(38, 21, 3);
									Canvas imgM = cachedSprites[7];
									int cel = imgM.findCel(129, 0);
									int celH = imgM.getCelHeight(cel);
									int celW = imgM.getCelWidth(cel);
									boolean textureOverlap1 = (frameX < -1 && frameX
											+ celW > -1);
									boolean textureOverlap2 = (frameY >= 0 && frameY - celH < -1);
									gameOver = textureOverlap1
											&& textureOverlap2;
								}
								if (gameOver == false) {
									continue;
								}
								gameOver = true;
								lastCursor = chordD;
								if (chordD < 0) {
									continue;
								}
								break;
							} else {
								lastCursor = chordD;
								if (chordD < 0) {
									continue;
								}
								break;
							}

						}
					}
				}
			}
			
			// In this debug mode, with gameMode 1 and cheatIndex 5, every selection except frame 9
			// returns without acting.
			if (debugMode2 && gameMode == 1 && cheatIndex == 5) {
				if (k != 9) {
					return;
				}
			}
			switch (k) {
			case 0:
				startEffect(16, false);
				switchScreen(19);
				break;
			case 3:
				if (!groupUnlocked[levelNumber]) {
					break;
				}
				// The effect plays only when the selected slot differs from the one recorded last
				// time.
				if (lastRow != j) {
					lastRow = j;
					startEffect(16, false);
				}

				selectedItem = j / 2;
				break;
			case 9:
				if (groupUnlocked[levelNumber]) {
					startEffect(16, false);

					if (debugMode2) {
						if (cheatIndex == 5) {
							tickTimer();
						}
					}
					// The key map and default option are set before switchScreen(4), and autoPlay2
					// is set after it.
					defaultOption = 14;
					activeKeyMap = defaultLayout;
					switchScreen(4);
					autoPlay2 = true;
				}
				break;
			// Switching level rebuilds pageRows before labels and states are refreshed. It moves
			// the page and row back to 0 before the scroll bar and arrows are redrawn.
			case 21:
				if (levelNumber <= 0) {
					break;
				}
				startEffect(16, false);
				levelNumber--;
				lastRow = selectedItem = countUnlockedItems();
				pageRows = new int[30][4];
				loadPageRows();
				updateItemLabels();
				updateItemStates();
				setFrameValue(38, 30 + menuIndex2 * 5, 9, 1);
				initSliderRange();
				menuIndex2 = 0;
				selectedRow = 0;
				updateScrollBar();
				updateNavArrows();
				break;
			case 22:
				if (levelNumber < 4) {
					startEffect(16, false);
					int maxLevel = levelNumber;
					if (levelNumber < 4) {
						maxLevel = levelNumber + 1;
					}
					// The next level opens when its group is unlocked and the last item of the
					// current level is collected. A highestLevel of 105 overrides this check.
					boolean unlocked = groupUnlocked[maxLevel]
							&& collectedItems[Floors.floorEnds[maxLevel - 1] - 1];
					if (highestLevel == 105) {
						unlocked = true;
					}
					if (unlocked == false) {
						switchScreen(32);
						break;
					}
					levelNumber++;
					lastRow = selectedItem = countUnlockedItems();
					pageRows = new int[30][4];
					loadPageRows();
					updateItemLabels();
					updateItemStates();
					setFrameValue(38, 30 + menuIndex2 * 5, 9, 1);
					initSliderRange();
					menuIndex2 = 0;
					selectedRow = 0;
					updateScrollBar();
					updateNavArrows();
				}
				break;
			default:
			}
		}

		if (delta == 6) {
			int key = -1;
			if ((key = Clock.pollKey()) != -1) {
				blinkActive = true;
				repaintCount = 0;
			}
			// The first row of the current page gets field 9 set to 1 while the key is handled,
			// then 3 afterwards.
			setFrameValue(38, 30 + menuIndex2 * 5, 9, 1);

			switch (key) {
			case 1:
			case 8:
				// Selection moves only outside debug mode and on an unlocked level.
				if (!debugMode2 && groupUnlocked[levelNumber]) {
					moveSelectionBack(1, false);
					updateScrollBar();
				}
				break;
			case 2:
			case 14:
				if (!debugMode2 && groupUnlocked[levelNumber]) {
					moveSelection(1, false);
					updateScrollBar();
				}
				break;
			case 3:
			case 10:
				setPanOffset(38, 13);
				updateScrollBar();
				break;
			case 4:
			case 12:
				setPanOffset(38, 10);
				updateScrollBar();
				break;
			case 5:
			case 11:
				int itemId = Floors.floorBases[levelNumber] + selectedItem;
				if (floorVisited[itemId] && selectedItem != -1) {
					setPanOffset(38, 16);
				}
				break;
			case 19:
				setPanOffset(38, 5);
				break;
			default:
			}
			highlightItems(38, false);
			setFrameValue(38, 30 + menuIndex2 * 5, 9, 3);
		}
		
		if (delta == 2) {
			if (blinkActive) {
				updateItemLabels();
				updateItemStates();
				// k1 and k2 swap between 0 and 1 with debugMode2, so the arrow frames get opposite
				// values in the two modes.
				int k1 = debugMode2 ? 0 : 1;
				int k2 = debugMode2 ? 1 : 0;
				setFrameValue(38, 13, 8, k1);
				setFrameValue(38, 10, 8, k1);
				if (levelNumber > 0) {
					setFrameValue(38, 14, 11, k2);
				}

				setFrameValue(38, 11, 11, k2);
				setFrameValue(38, 5, 8, k1);
				setFrameValue(38, 6, 11, k2);
				if (!hasShownHint) {
					hasShownHint = true;
				}

				refreshEntry(38, false);
				// This screen stops blinking only above 4, which allows one more repaint than the
				// menu screen.
				if (repaintCount > 4) {
					blinkActive = false;
				} else {
					repaintCount++;
				}
				if (debugMode2) {
					Clock.drawOverlay(
							Clock.graphics, 0, 0,
							Clock.screenWidth,
							Clock.screenHeight, true);
				}
			}
		}
		if (delta == 4) {
			renderEntities();
			if (!debugMode2) {
				startEffect(16, false);
			}
		}
	}

	/**
	 * Copies field 3 of frames 26+5i to 29+5i into pageRows[i] for each of
	 * floorStarts[levelNumber] rows.
	 */
	private static void loadPageRows() {
		for (int i = 0; i < Floors.floorStarts[levelNumber]; i++) {
			for (int j = 0; j < 4; j++) {
				pageRows[i][j] = tileData[38][26 + i * 5 + j][3];
			}
		}
	}

	private static void updateNavArrows() {
		// At level 4 or above, frames 11 and 10 get 2 and 1; at level 0 or below, frames 14 and 13
		// do; between those, all four are cleared.
		if (levelNumber >= 4) {
			setFrameValue(38, 14, 9, 0);
			setFrameValue(38, 13, 18, 0);
			setFrameValue(38, 11, 9, 2);
			setFrameValue(38, 10, 18, 1);
		} else if (levelNumber <= 0) {
			setFrameValue(38, 14, 9, 2);
			setFrameValue(38, 13, 18, 1);
			setFrameValue(38, 11, 9, 0);
			setFrameValue(38, 10, 18, 0);
		} else {
			setFrameValue(38, 14, 9, 0);
			setFrameValue(38, 13, 18, 0);
			setFrameValue(38, 11, 9, 0);
			setFrameValue(38, 10, 18, 0);
		}

		if (groupUnlocked[levelNumber]) {
			int[] bases = Floors.floorBases;
		}
	}

	/**
	 * All three flags are cleared first, then set again for rows on screen. A row from k5 to k5+k6
	 * counts as on screen if it overlaps frame 25's span with its bottom trimmed by 5. Example: k2
	 * 100 and k4 200 show a row starting at 290 but hide one starting at 296.
	 */
	private static void updateItemFlags(boolean flag) {
		for (int i = 0; i < Floors.floorStarts[levelNumber]; i++) {
			getFrameValue(38, 25, 2);
			int k2 = getFrameValue(38, 25, 3);
			getFrameValue(38, 25, 6);
			int k4 = getFrameValue(38, 25, 7);
			short k5 = getFrameValue(38, 28 + i * 5, 3);
			short k6 = getFrameValue(38, 28 + i * 5, 7);
			setFrameValue(38, 28 + i * 5, 9, 0);
			setFrameValue(38, 28 + i * 5, 8, 0);
			setFrameValue(38, 26 + i * 5, 11, 0);
			if (k5 + k6 > k2 && k5 < k2 + k4 - 5) {
				setFrameValue(38, 28 + i * 5, 9, 1);
				setFrameValue(38, 26 + i * 5, 11, 1);
				if (!debugMode2) {
					// Field 8 is turned on only outside debug mode.
					setFrameValue(38, 28 + i * 5, 8, 1);
				}
			}
		}
	}

	/**
	 * Example: with a floor base of 20 and selectedRow 0, the rows are labelled 21, 22 and so on,
	 * using format text 77.
	 */
	private static void updateItemLabels() {

		int baseId = Floors.floorBases[levelNumber];
		int itemId = baseId + selectedRow;
		for (int i = 0; i < Floors.floorStarts[levelNumber]; i++) {
			setLabel(38, 30 + i * 5, Clock.format(
					shapeArabicText(77), new StringBuffer()
							.append(itemId + i + 1).toString()));
		}
	}

	/**
	 * State 3 marks collected items and 4 marks everything else. Field 11 of frame 29+5i is 0 only
	 * for items that are visited but not collected. Indices of 105 and above are skipped.
	 */
	private static void updateItemStates() {
		int baseId = Floors.floorBases[levelNumber];
		int itemId = baseId + selectedRow;
		for (int i = 0; i < Floors.floorStarts[levelNumber]; i++) {
			if (itemId + i < 105) {
				int stateId = 4;
				if (!floorVisited[itemId + i]) {
					stateId = 4;
					setFrameValue(38, 29 + i * 5, 11, 1);
				} else {
					setFrameValue(38, 29 + i * 5, 11, 0);
					if (collectedItems[itemId + i]) {
						stateId = 3;
						setFrameValue(38, 29 + i * 5, 11, 1);
					}
				}
				setFrameValue(38, 29 + i * 5, 8, stateId);
			}
		}
	}

	/**
	 * Sums the even slots of groupCounts before the group, adds the odd slots through
	 * countItemsBefore, then adds delta. Example: counts 10,2,8,1 with group 2 and delta 3 give 18
	 * + 3 + 3 = 24.
	 */
	private static int rowOffset(int group, int delta) {
		int offset = 0;
		int offset2 = 0;
		for (int i = 0; i < group; i++) {
			offset = offset + groupCounts[i * 2];
		}
		offset2 = offset + countItemsBefore(group);
		offset2 += delta;
		return offset2;
	}

	private static int countItemsBefore(int fromOffset) {
		int offset = 0;

		for (int i = 0; i < fromOffset; i++) {
			offset = offset + groupCounts[i * 2 + 1];
		}

		return offset;
	}

	/**
	 * The thumb moves in proportion to idx / maxCol; multiplying by 1000 first keeps precision
	 * lost by integer division. Example: length 200, count 7 and idx 3 give 28571 * 3 / 1000 = 85.
	 * The last index of menuIds pins the thumb to the bottom.
	 */
	private static void updateScrollBar() {
		Canvas imgM = cachedSprites[7];
		int cel = imgM.findCel(129, 0);
		int celH = imgM.getCelHeight(cel);
		int scrollY = getFrameValue(38, 24, 3);
		int length = getFrameValue(38, 24, 7) - celH;
		int idx = menuIndex2 + selectedRow;
		int count = maxCol;

		int j1 = (length * 1000 / count * idx) / 1000;
		if (idx == menuIds.length - 1) {
			setFrameValue(38, 21, 3, scrollY + length - 1);
		} else {
			setFrameValue(38, 21, 3, scrollY + j1 + 1);
		}
	}

	/**
	 * Returns the number of collected items in the level's floor range, and 0 if there are none.
	 * When that number equals floorStarts, the result is one less, so it stays a valid row index.
	 * Example: with 10 rows, 3 collected gives 3, and all 10 collected gives 9.
	 */
	private static int countUnlockedItems() {
		int count = -1;

		for (int k = Floors.floorBases[levelNumber]; k < Floors.floorEnds[levelNumber]; k++) {
			if (collectedItems[k]) {
				count++;
			}
		}

		if (count == -1) {
			return 0;
		}
		if (count != Floors.floorStarts[levelNumber] - 1)
			count++;
		else
			return count;
		return count;
	}

}
