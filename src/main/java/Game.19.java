/**
 * Keeps the game's screen-level state in static fields and drives per-frame drawing, the camera,
 * menu selection, board probing and key filtering. collectEntities gathers non-null units from
 * BattleBoard.units into entityList, refreshes their sort keys and orders them by depth.
 * renderEntities then draws them in layered passes and redraws where they overlap Unit.units.
 * Camera moves are clamped, recorded as a pending origin and applied to map layer 0 by
 * applyPendingScroll, while updateCameraTransition runs a phased glide. Menu methods track a
 * cursor inside a scrolling window, and the key handlers remember one held soft or directional key
 * and hold back its release.
 */
public final class Game extends Clock implements EmptyArrays {

	private static boolean loaded;
	public static Animation[] sprites;
	public static Animation[] sprites2;
	private static Bitmap background;
	public static MenuState gameState;
	private static boolean paused;
	private static int cellWidth2;
	private static short[][] linkTargets;
	private static String[][] labels;
	private static int[] rowCounts;
	private static String pendingMessage;
	private static long seedValue;
	private static int selRow;
	private static int selCol;
	private static int phase2;
	private static Actor[][] cells;
	private static int[][] cellTypes;
	private static int entityCount;
	/**
	 * Upper bound on how many units collectEntities copies into entityList, so entityList needs at
	 * least this many slots.
	 */
	private static int entityCap;
	private static MapObject[] entityList;
	private static int[] entityIds;
	private static boolean[] entityActive;
	private static int[] screenStates;
	private static int[][] entityOffsets;
	private static int[] entityFlags;
	/**
	 * The value 257 means no override; any other value is returned directly by getPressedKeyIndex
	 * and getHeldKeyIndex instead of scanning Clock.keyStates.
	 */
	private static int lastKeyIndex;
	private static int chordRoot;
	private static int chordType;
	private static int chordBass;
	private static int chordIndex;
	static int chordA;
	static int chordB;
	private static int chordC;
	private static int chordD;
	private static int chordE;
	private static int chordF;
	private static int chordCount;
	private static int dragIndexA;
	private static int dragIndexB;
	private static short[] bankIndices;
	private static short[] drumPatterns;
	private static short[] drumSteps;
	private static short[] drumFills;
	public static BattleBoard canvasEngine;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Pending scroll origin for map layer 0; -1 in both coordinates means nothing is pending and
	 * applyPendingScroll does nothing.
	 */
	private static int lastPlayerX;
	private static int lastPlayerY;
	private static boolean leadOn;
	private static boolean harmonyOn;
	/**
	 * Phase of the camera transition run by updateCameraTransition: 0 jumps to the start point, 1
	 * glides toward the target, 2 hands over to the help screen.
	 */
	private static int arpIndex;
	private static int arpStep;
	private static int cameraStartX;
	private static int cameraStartY;
	private static int mapCellW;
	private static int mapCellH;
	private static int mapTileSize;
	private static int mapStartX;
	private static int mapStartY;
	private static int bankVariantB;
	private static int bankVariantC;
	private static int bankVariantD;
	private static int panX;
	private static int panY;
	private static int[] menuIds;
	/**
	 * Cursor row inside the visible menu window of menuFrom rows; selectedRow holds the scroll
	 * offset, so the absolute item is menuIndex2 + selectedRow out of menuTo items.
	 */
	private static int menuIndex2;
	private static int selectedRow;
	private static int cursorCellX;
	private static int cursorCellY;
	private static int cursorDX;
	private static int cursorDY;
	private static int menuFlagB;
	private static int maxCol;
	private static int menuFrom;
	private static int menuTo;
	/**
	 * Countdown in the units of Clock.elapsed, wrapping back to 500, that picks the cursor
	 * animation frame.
	 */
	private static int cursorTimer;
	public static int gameMode;
	public static boolean debugMode2;
	private static boolean hasBonus;
	private static byte[] rawBytes;
	private static String titleText;
	private static int frameCount;
	private static long frameTicks;
	private static boolean ready;
	private static boolean started;
	private static boolean suspended;
	private static long lastTickTime;
	private static int heldKey;
	private static boolean keyHeld;
	private static boolean closing;
	private static int tickCount;
	private static int timerValue;
	private static int stepCount;
	private static int[][] grid;
	private static int frameIndex;
	private static int[] values;
	public static int screenId;
	static short[][][] spriteData;
	private static int[] indexTable;
	public static Animation[] cachedSprites;
	private static int[] orderTable;
	private static String captionText;
	private static boolean dirty;
	private static int barOffset;
	private static int barOffset2;
	static int cellHeight;
	static int cellWidth;
	private static int boardX;
	private static int boardY;
	private static int[][] cellStates;
	private static int[][] cellMarks;
	/**
	 * Scratch rectangle reused by renderEntities for the intersection of two bounds, laid out as
	 * left, top, right, bottom.
	 */
	private static int[] overlapRect;
	private static boolean drumOn;
	public static int cameraMode;
	public static Animation[] bigSprites;
	private static boolean arpOn;
	private static int bankIdB;
	private static int bankIdC;
	private static int bankIdD;
	private static int bankVariantA;
	private static boolean probeHit;
	private static int helpMode;

	private static void collectEntities() {
		// Rebuilt every frame; slots past entityCount keep whatever they held before and are
		// skipped by the counted loops in renderEntities.
		entityCount = 0;
		if (BattleBoard.units != null) {
			final MapObject[] units = BattleBoard.units;
			if (entityCount < entityCap) {
				for (int i = 0; i < units.length; ++i) {
					if (units[i] != null) {
						final MapObject mapObject = units[i];
						if (entityCount < entityCap) {
							// The sort key is refreshed before insertion so the sort below sees
							// this frame's depth.
							mapObject.updateSortKey();
							entityList[entityCount++] = mapObject;
						}
					}
				}
			}
		}
		if (entityCount > 0) {
			// Ascending sortKey order means lower keys are drawn first and higher keys end up on
			// top.
			sortByDepth(entityList, 0, entityCount - 1);
		}
	}

	/**
	 * Sorts array[lo..hi] by ascending sortKey with a Hoare-style quicksort: the middle element's
	 * key is the pivot, null slots are stepped over by both scans, the left part is sorted by
	 * recursion and the right part by looping again with lo moved to i. Example with keys 3,1,2:
	 * pivot 1 swaps the first two to give 1,3,2, then the pass over 3,2 with pivot 3 swaps them to
	 * give 1,2,3.
	 */
	private static void sortByDepth(final MapObject[] array, int lo, int hi) {
		while (true) {
			int i = lo;
			int j = hi;
			// The pivot key is read once before any swap, so moving that element does not change
			// the split value; collectEntities only passes packed non-null entries, so the pivot
			// slot is never null.
			final int sortKey = array[lo + hi >> 1].sortKey;

			while (true) {
				while (array[i] == null || (i < hi && array[i].sortKey < sortKey)) {
					++i;
				}

				while (array[j] == null || (j > lo && array[j].sortKey > sortKey)) {
					--j;
				}

				if (i <= j) {
					final MapObject mapObject = array[i];
					array[i] = array[j];
					array[j] = mapObject;
					++i;
					--j;
				}

				if (i >= j) {
					break;
				}
			}

			if (lo < j) {
				sortByDepth(array, lo, j);
			}

			if (hi <= i) {
				return;
			}

			lo = i;
		}
	}

	/**
	 * Sets or clears bit value 2 of entityFlags[n], leaving the other bits unchanged.
	 */
	private static void setFlag(final int n, final boolean b) {
		if (b) {
			final int[] array = entityFlags;
			final int n2 = n;
			array[n2] |= 2;
			return;
		}
		final int[] array2 = entityFlags;
		final int n3 = n;
		array2[n3] &= ~2;
	}

	private static void setPriority(final int n, final byte b) {
		screenStates[n] = b;
	}

	/**
	 * Rebuilds entry n: labels[n] gets one empty slot per spriteData[n] row and the flags are
	 * zeroed. entityActive[n] takes b, except when b is false and b2 is true, in which case it
	 * keeps its earlier value.
	 */
	private static void initState(final int n, final boolean b, final boolean b2) {
		refreshSpriteCache(n);
		labels[n] = new String[spriteData[n].length];
		entityFlags[n] = 0;
		if (b || (!b && !b2)) {
			entityActive[n] = b;
		}
		if (b) {
			refreshSpriteCache(n);
			final int n2 = entityIds[n];
		}
		if (b2) {
			final int n3 = entityIds[n];
		}
	}

	/**
	 * Restores the frames of entry n's sprite and moves it back to a zero offset.
	 */
	private static void resetEntry(final int n) {
		restoreFrames(entityIds[n]);
		entityOffsets[n][0] = 0;
		entityOffsets[n][1] = 0;
	}

	/**
	 * Draws entry n's layer at its stored offset only while the entry is active.
	 */
	private static void refreshEntry(final int n, final boolean b) {
		if (entityActive[n]) {
			drawLayer(entityIds[n], false, entityOffsets[n][0], entityOffsets[n][1]);
		}
	}

	/* ==================== Input handlers ================================= */
	protected final void pointerPressed(final int n, final int n2) {
		// Every pointer event, pressed, released or dragged, bumps chordCount before the platform
		// handler runs.
		++chordCount;
		super.pointerPressed(n, n2);
	}

	protected final void pointerReleased(final int n, final int n2) {
		++chordCount;
		super.pointerReleased(n, n2);
	}

	protected final void pointerDragged(final int n, final int n2) {
		// A drag cancels both drag indices and records the new point in chordC and chordD, which
		// are then passed on to the platform handler.
		dragIndexA = -1;
		dragIndexB = -1;
		++chordCount;
		final int[] array = {n, n2};
		final int[] array2 = {chordE, chordF};
		chordC = array[0];
		chordD = array[1];
		chordE = array2[0];
		chordF = array2[1];
		super.pointerDragged(chordC, chordD);
	}

	/**
	 * Inclusive hit test of the touch point chordRoot, chordType against a rectangle given as x,
	 * y, width, height; for 10, 20, 30, 40 it accepts x 10 to 40 and y 20 to 60. After resetTouch
	 * both coordinates are -1, so no rectangle with a non-negative origin matches.
	 */
	private static boolean isTouchInRect(final int n, final int n2, final int n3, final int n4) {
		return chordRoot >= n && chordRoot <= n + n3 && chordType >= n2 && chordType <= n2 + n4;
	}

	private static boolean isTouchInArea(final int n, final int n2, final int n3, final int n4) {
		return chordRoot >= n && chordRoot <= n + n3 && chordType >= n2 && chordType <= n2 + n4;
	}

	/**
	 * Returns the override in lastKeyIndex if set, else the lowest of the 20 key slots whose state
	 * is 1, else -1; it also returns -1 whenever canAcceptInput is false.
	 */
	public static int getPressedKeyIndex() {
		if (canAcceptInput()) {
			if (lastKeyIndex != 257) {
				return lastKeyIndex;
			}
			for (int i = 0; i < 20; ++i) {
				if (Clock.keyStates[i] == 1) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int getHeldKeyIndex() {
		if (!canAcceptInput()) {
			return -1;
		}
		if (lastKeyIndex != 257) {
			return lastKeyIndex;
		}
		for (int i = 0; i < 20; ++i) {
			// Held keys are marked by a negative state, unlike the value 1 tested for a fresh
			// press.
			if (Clock.keyStates[i] < 0) {
				return i;
			}
		}
		return -1;
	}

	private static boolean canAcceptInput() {
		// Input is refused while frameCount is -1 or 1, frameTicks is zero, either bar offset is
		// non-zero or drumOn is false.
		return frameCount != -1 && frameCount != 1 && frameTicks != 0L && barOffset == 0 && barOffset2 == 0 && drumOn;
	}

	private static void resetTouch() {
		chordA = (chordB = (chordC = (chordD = -1)));
		chordE = (chordF = -1);
		chordRoot = (chordType = -1);
		chordBass = (chordIndex = -1);
	}

	/**
	 * Draws the sorted list in passes, so collectEntities must run first in the same frame: all
	 * entities, then map layer 0, then every entity whose kind is not 2 unless screenId is 22,
	 * then overlap redraws against Unit.units, then the board, and last the entities in mode 3 on
	 * top.
	 */
	private static void renderEntities() {
		for (int i = 0; i < entityCount; ++i) {
			if (entityList[i] != null) {
				entityList[i].draw();
			}
		}
		MapLayer.paint(Clock.graphics, 0, 0, 0);
		if (screenId != 22) {
			for (int j = 0; j < entityCount; ++j) {
				if (entityList[j] != null && entityList[j].kind != 2) {
					entityList[j].draw();
				}
			}
		}
		Unit.animate();
		for (int k = 0; k < entityCount; ++k) {
			final MapObject mapObject;
			if ((mapObject = entityList[k]) != null) {
				final MapObject mapObject2 = mapObject;
				mapObject.layoutBounds();
				final MapObject[] units = Unit.units;
				for (int l = 0; l < units.length; ++l) {
					MapObject mapObject3;
					if ((mapObject3 = units[l]) == null) {
						// The scan stops at the first empty slot, so units placed after a gap are
						// never tested.
						break;
					}
					mapObject3.layoutBounds();
					boolean b3 = false;
					final int[] bounds = mapObject3.bounds;
					final int[] bounds2 = mapObject2.bounds;
					final int[] overlapRect = Game.overlapRect;
					// Bounds are left, top, right, bottom; two boxes miss when one lies wholly to
					// one side of the other.
					if (bounds[2] < bounds2[0]) {
						b3 = false;
					} else if (bounds[0] > bounds2[2]) {
						b3 = false;
					} else if (bounds[3] < bounds2[1]) {
						b3 = false;
					} else if (bounds[1] > bounds2[3]) {
						b3 = false;
					} else {
						// The intersection keeps the larger left and top and the smaller right and
						// bottom. Example: unit 10,10,50,50 against entity 30,0,80,40 gives
						// 30,10,50,40, a 20 by 30 area.
						if (bounds[0] < bounds2[0]) {
							overlapRect[0] = bounds2[0];
						} else {
							overlapRect[0] = bounds[0];
						}
						if (bounds[2] < bounds2[2]) {
							overlapRect[2] = bounds[2];
						} else {
							overlapRect[2] = bounds2[2];
						}
						if (bounds[1] < bounds2[1]) {
							overlapRect[1] = bounds2[1];
						} else {
							overlapRect[1] = bounds[1];
						}
						if (bounds[3] < bounds2[3]) {
							overlapRect[3] = bounds[3];
						} else {
							overlapRect[3] = bounds2[3];
						}
						b3 = true;
					}
					if (b3) {
						final int n6 = overlapRect[0];
						final int n7 = overlapRect[1];
						final int n8 = overlapRect[2];
						final int n9 = overlapRect[3];
						// Redraw the overlapping part of the entity that lies in front of the unit
						if (mapObject2.sortKey > mapObject3.sortKey) {
							Clock.fillRect(Clock.graphics, n6, n7, n8 - n6, n9 - n7, true);
							mapObject2.drawIcon();
							// The second call returns to the full 320 by 240 area after the icon
							// draw.
							Clock.fillRect(Clock.graphics, 0, 0, 320, 240, true);
						}
					}
				}
			}
		}
		canvasEngine.paint(Clock.graphics);
		for (int n10 = 0; n10 < entityCount; ++n10) {
			if (entityList[n10] != null && entityList[n10].mode == 3) {
				entityList[n10].draw();
			}
		}
		// The updated flags are cleared over the whole array, stale slots included, and over every
		// unit, so each object starts the next frame unmarked.
		for (int n11 = 0; n11 < entityList.length; ++n11) {
			if (entityList[n11] != null) {
				entityList[n11].updated = false;
			}
		}
		for (int n12 = 0; n12 < Unit.units.length; ++n12) {
			if (Unit.units[n12] != null) {
				Unit.units[n12].updated = false;
			}
		}
	}

	static void drawPanel() {
		// Only screen 19 syncs map layer 0 to the camera; the paint with null graphics comes
		// before the 320 by 240 viewport is set.
		if (screenId == 19) {
			MapLayer.setOrigin(0, cameraX, cameraY);
			MapLayer.paint(null, 0, 0, 0);
			MapLayer.setViewport(0, cameraX, cameraY, 320, 240);
		}
	}

	public static void applyPendingScroll() {
		// A pending origin is applied once, then both fields return to -1 so later calls do
		// nothing until moveCamera records a new one.
		if (lastPlayerX != -1 || lastPlayerY != -1) {
			MapLayer.setOrigin(0, lastPlayerX, lastPlayerY);
			// harmonyOn forces a one-time flush of layer 0 before the repaint;
			// updateCameraTransition raises it when snapping to the map start.
			if (harmonyOn) {
				MapLayer.flush(0);
				harmonyOn = false;
			}
			MapLayer.paint(null, 0, 0, 0);
			lastPlayerY = (lastPlayerX = -1);
		}
	}

	/* ==================== Camera management ============================== */
	private static void setCamera(final int x, final int y) {
		// Converts an absolute target into a delta so moveCamera applies the same clamping; an
		// unchanged position is ignored.
		if (cameraX != x || cameraY != y) {
			moveCamera(x - cameraX, y - cameraY);
		}
	}

	private static void moveCamera(final int n, final int n2) {
		// Camera motion is ignored entirely when debugMode2, hasBonus and gameMode 2 all hold.
		if (debugMode2 && hasBonus && gameMode == 2) {
			return;
		}
		leadOn = true;
		int n4 = 950;
		int n3 = 10;
		int n6;
		// In camera mode 1, x is clamped to 430..1223 and y to 50..657; otherwise x to 10..1672
		// and y to 50..950. Example: cameraX 1200 moved by 100 in mode 1 stops at 1223.
		if (cameraMode == 1) {
			n3 = 430;
			n6 = 1223;
			n4 = 657;
		} else {
			n6 = 1672;
		}
		int i = cameraX + n;
		int j = cameraY + n2;
		if (i < n3) {
			i = n3;
		} else if (i > n6) {
			i = n6;
		}
		if (j < 50) {
			j = 50;
		} else if (j > n4) {
			j = n4;
		}
		// A pending scroll is recorded only when the clamped position still differs from the
		// current one.
		if (cameraX != i || cameraY != j) {
			cameraX = i;
			cameraY = j;
			lastPlayerX = cameraX;
			lastPlayerY = cameraY;
		}
		applyPendingScroll();
	}

	/**
	 * Sets the camera directly, with no clamping and no pending scroll, and restarts the glide by
	 * zeroing arpStep and raising arpOn.
	 */
	private static void jumpCamera(final int cameraX, final int cameraY) {
		Game.cameraX = cameraX;
		Game.cameraY = cameraY;
		arpStep = 0;
		arpOn = true;
		refreshSpriteCache(21);
	}

	private static void updateCameraTransition() {
		switch (arpIndex) {
			case 0: {
				jumpCamera(cameraStartX, cameraStartY);
				++arpIndex;
				break;
			}
			case 1: {
				final int n2 = mapTileSize;
				// Each step covers the remaining distance divided by mapTileSize - arpStep + 1, so
				// moves shrink and, once arpStep reaches mapTileSize, one step takes the whole
				// rest. Example: mapTileSize 4, arpStep 0 and 100 pixels left gives a step of 20.
				final int n4 = (mapCellW - cameraX) / (n2 - arpStep + 1) + 0;
				final int n5 = (mapCellH - cameraY) / (n2 - arpStep + 1) + 0;
				// The camera moves only when both components are non-zero, and the glide ends only
				// when both are zero; moveCamera still clamps every step.
				if (n4 != 0 && n5 != 0) {
					moveCamera(n4, n5);
				}
				if (arpStep < n2) {
					++arpStep;
				}
				if (n4 == 0 && n5 == 0) {
					arpOn = false;
				}
				if (!arpOn) {
					jumpCamera(cameraX, cameraY);
					++arpIndex;
				}
				break;
			}
			case 2: {
				// This phase runs again on every call while arpIndex stays 2.
				helpMode = 2;
				reset3(33);
				break;
			}
			default:
				break;
		}
		// Until arpIndex reaches 3, a touch on the rectangle stored in frame 8 of sprite 21, or
		// key 18, skips the glide: the camera snaps to the map start, layer 0 is flushed and
		// repainted, and the next call enters phase 2.
		if (arpIndex != 3 && (isTouchInArea(getFrameValue(21, 8, 2), getFrameValue(21, 8, 3), getFrameValue(21, 8, 6), getFrameValue(21, 8, 7)) || Clock.pressedKey() == 18)) {
			startEffect(16, false);
			cameraX = mapStartX;
			cameraY = mapStartY;
			lastPlayerX = mapStartX;
			lastPlayerY = mapStartY;
			harmonyOn = true;
			applyPendingScroll();
			arpIndex = 2;
		}
	}

	/**
	 * Linear search; an empty array gives false.
	 */
	private static boolean containsShort(final short[] array, final int n) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == n) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bank 0 and bankIdB, bankIdC and bankIdD each pair one sprite array with one index list; the
	 * chosen bank is selected with its variant, then each listed sprite that exists is reset and
	 * bound to that bank slot. The tests run in order, so if two ids are equal the first wins, and
	 * an unknown n does nothing.
	 */
	private static void refreshBank(final int n) {
		if (n == 0) {
			Animation.selectBank(0);
			Animation.setVolume(0, bankVariantA);
			for (int i = 0; i < drumSteps.length; ++i) {
				if (sprites2[drumSteps[i]] != null) {
					sprites2[drumSteps[i]].reset();
					sprites2[drumSteps[i]].setSlot(0);
				}
			}
		} else if (n == bankIdB) {
			Animation.selectBank(bankIdB);
			Animation.setVolume(bankIdB, bankVariantB);
			for (int j = 0; j < bankIndices.length; ++j) {
				if (sprites[bankIndices[j]] != null) {
					sprites[bankIndices[j]].reset();
					sprites[bankIndices[j]].setSlot(bankIdB);
				}
			}
		} else if (n == bankIdC) {
			Animation.selectBank(bankIdC);
			Animation.setVolume(bankIdC, bankVariantC);
			for (int k = 0; k < drumPatterns.length; ++k) {
				if (cachedSprites[drumPatterns[k]] != null) {
					cachedSprites[drumPatterns[k]].reset();
					cachedSprites[drumPatterns[k]].setSlot(bankIdC);
				}
			}
		} else if (n == bankIdD) {
			Animation.selectBank(bankIdD);
			Animation.setVolume(bankIdD, bankVariantD);
			for (int l = 0; l < drumFills.length; ++l) {
				if (bigSprites[drumFills[l]] != null) {
					bigSprites[drumFills[l]].reset();
					bigSprites[drumFills[l]].setSlot(bankIdD);
				}
			}
		}
	}

	// ---- sprite slot management ----
	private static void removeSprite(final int n) {
		// Does nothing for an empty slot; otherwise the sprite is released, the slot cleared and
		// bank C selected again with its variant.
		if (cachedSprites[n] != null) {
			cachedSprites[n].release();
			cachedSprites[n] = null;
			Animation.selectBank(bankIdC);
			Animation.setVolume(bankIdC, bankVariantC);
		}
	}

	public static Animation createSprite(final int n) {
		// Builds a new sprite on every call inside a load bracket and stores it in no cache.
		Clock.beginLoad("/13");
		final Animation layer = createLayerFlagged(n, -1, false, false, false, false);
		Clock.endLoad();
		return layer;
	}

	private static void ensureSprite(final int n) {
		// Loads slot n once inside a load bracket; later calls reuse the cached sprite until
		// removeSprite clears it.
		if (cachedSprites[n] == null) {
			Clock.beginLoad("/2");
			cachedSprites[n] = createLayer(n, -1, false, false, false);
			Clock.endLoad();
		}
	}

	/* ==================== Menu selection ================================= */
	private static void setPanOffset(final int panX, final int panY) {
		Game.panX = panX;
		Game.panY = panY;
		// Setting a pan offset also sets Clock.frameDelay to 100.
		Clock.frameDelay = 100;
	}

	private static void setPageRange(final int menuFrom, final int menuTo) {
		// menuFrom is the number of visible rows and menuTo the total item count; cursor and
		// scroll offset both restart at 0.
		selectedRow = (menuIndex2 = 0);
		Game.menuFrom = menuFrom;
		Game.menuTo = menuTo;
	}

	private static boolean stepForward() {
		return moveSelection(1, false);
	}

	private static boolean stepForwardBy(final int n) {
		return moveSelection(n, false);
	}

	/**
	 * Moves down by n: the cursor walks the window until the bottom row, then the scroll offset
	 * grows while the absolute index is below the last item. Example: 4 visible rows of 10 items,
	 * the cursor goes 0 to 3, then the offset goes 1 to 6. With b set and the selection already on
	 * the last item it wraps to the top and returns true; stepForward and stepForwardBy never
	 * wrap.
	 */
	private static boolean moveSelection(final int n, final boolean b) {
		final int menuFrom = Game.menuFrom;
		final int n2 = menuTo - 1;
		final int n3 = menuIndex2 + selectedRow;
		if (menuIndex2 + selectedRow < n2 && menuIndex2 == menuFrom - 1) {
			selectedRow += n;
			startEffect(16, false);
		} else if (menuIndex2 < menuFrom - 1) {
			menuIndex2 += n;
			startEffect(16, false);
		}
		if (menuIndex2 > menuFrom - 1) {
			menuIndex2 = menuFrom - 1;
		}
		if (b && n3 == n2) {
			startEffect(16, false);
			menuIndex2 = 0;
			selectedRow = 0;
			return true;
		}
		return false;
	}

	private static boolean stepBackward() {
		return moveSelectionBack(1, false);
	}

	private static boolean stepBackwardBy(final int n) {
		return moveSelectionBack(n, false);
	}

	/**
	 * Mirror of moveSelection: the cursor rises to row 0, then the offset shrinks. With b set at
	 * item 0 it wraps to the end; for 4 visible rows of 10 items that is cursor 3, offset 6, item
	 * 9.
	 */
	private static boolean moveSelectionBack(final int n, final boolean b) {
		final int menuFrom = Game.menuFrom;
		final int menuTo = Game.menuTo;
		final int n2 = menuIndex2 + selectedRow;
		if (selectedRow > 0 && menuIndex2 == 0) {
			selectedRow -= n;
			startEffect(16, false);
		} else if (menuIndex2 > 0) {
			menuIndex2 -= n;
			startEffect(16, false);
		}
		if (menuIndex2 < 0) {
			menuIndex2 = 0;
		}
		if (b && n2 == 0) {
			startEffect(16, false);
			menuIndex2 = menuFrom - 1;
			selectedRow = menuTo - menuFrom;
			return true;
		}
		return false;
	}

	/** Highlight all items sharing the selected item's type. */
	private static void highlightAll(final int n) {
		highlightItems(n, false);
	}

	/**
	 * With b false it scans only the first menuFrom ids and matches the id at the cursor row
	 * alone; with b true it scans all menuTo ids and matches the absolute item. Each match sets
	 * frame value 12 to 1 on sprite n.
	 */
	private static void highlightItems(final int n, final boolean b) {
		final int n2 = b ? menuTo : menuFrom;
		for (int i = 0; i < n2; ++i) {
			if (b) {
				if (menuIds[i] == menuIds[menuIndex2 + selectedRow]) {
					setFrameValue(n, menuIds[i], 12, 1);
				}
			} else if (menuIds[i] == menuIds[menuIndex2]) {
				setFrameValue(n, menuIds[i], 12, 1);
			}
		}
	}

	private static void clearHighlights(final int n) {
		// Always clears value 12 on sprite 22, whatever n is; a null menuIds leaves nothing to
		// clear.
		if (menuIds != null) {
			for (int i = 0; i < menuIds.length; ++i) {
				setFrameValue(22, menuIds[i], 12, 0);
			}
		}
	}

	private static boolean isActionInRect(final int n, final int n2, final int n3, final int n4) {
		// Uses the cursor cell's top-left pixel, the board origin plus cell size times cell index,
		// and needs key 11 or key 5 down; the rectangle test is inclusive.
		final int n5 = boardX + cellWidth * cursorCellX;
		final int n6 = boardY + cellHeight * cursorCellY;
		int n7;
		if (!Clock.isKeyDown(11) && !Clock.isKeyDown(5)) {
			n7 = 0;
		} else {
			n7 = 1;
		}
		return n7 != 0 && n5 >= n && n5 <= n + n3 && n6 >= n2 && n6 <= n2 + n4;
	}

	private static boolean isCellOccupied(final int n, final int n2) {
		return probeCell(n, n2, false);
	}

	private static boolean probeCell(final int n, final int n2, final boolean b) {
		// Out-of-range cells count as empty and leave maxCol, menuFlagB and probeHit untouched.
		if (n < 0 || n2 < 0 || n >= cellTypes.length || n2 >= cellTypes[0].length) {
			return false;
		}
		// A cell is occupied when its type is zero or more.
		final boolean b2 = cellTypes[n][n2] >= 0;
		maxCol = -1;
		menuFlagB = -1;
		if (!b2 && (n < cellTypes.length || n2 < cellTypes[0].length)) {
			// For an empty cell the nearest occupied cell along the row index and along the column
			// index is found, forward when b is true and backward otherwise, and stored as
			// distance plus one. Example: probing row 2 forward with row 5 occupied in that column
			// gives menuFlagB 4. probeHit is only ever set here, never cleared.
			if (b) {
				for (int i = n; i < cellTypes.length; ++i) {
					if (cellTypes[i][n2] >= 0) {
						menuFlagB = i - n + 1;
						probeHit = true;
						break;
					}
				}
				for (int j = n2; j < cellTypes[0].length; ++j) {
					if (cellTypes[n][j] >= 0) {
						maxCol = j - n2 + 1;
						probeHit = true;
						break;
					}
				}
			} else {
				for (int k = n; k >= 0; --k) {
					if (cellTypes[k][n2] >= 0) {
						menuFlagB = n - k + 1;
						probeHit = true;
						break;
					}
				}
				for (int l = n2; l >= 0; --l) {
					if (cellTypes[n][l] >= 0) {
						maxCol = n2 - l + 1;
						probeHit = true;
						break;
					}
				}
			}
		}
		return b2;
	}

	/* ==================== Cursor rendering =============================== */
	private static void updateCursorSprite() {
		final int n = boardX + cellWidth * cursorCellX;
		final int n2 = boardY + cellHeight * cursorCellY;
		// The selection marker is drawn at cursorDX, cursorDY only when a selection exists and its
		// cell holds an actor.
		if (selRow != -1 && selCol != -1) {
			if (cells[selRow][selCol] != null) {
				cachedSprites[7].drawAt(Clock.graphics, 163, boardX + cellWidth * cursorDX, boardY + cellHeight * cursorDY, 0);
			}
		}
		// The timer counts down by the frame's elapsed time and restarts at 500 once that would
		// bring it to zero or below.
		if (cursorTimer > Clock.elapsed) {
			cursorTimer -= Clock.elapsed;
		} else {
			cursorTimer = 500;
		}
		if (phase2 != 7) {
			final Animation animation = cachedSprites[7];
			final int frames = animation.frameCount(157);
			// The frame index grows with the elapsed share of the 500 cycle. Example: 5 frames and
			// 200 left gives 300 * 5 / 500 = 3. While loaded is true the last frame is shown.
			int frame = (500 - cursorTimer) * frames / 500;
			if (frame > frames - 1 || loaded) {
				frame = frames - 1;
			}
			animation.drawFrame(Clock.graphics, 157, frame, n, n2, 0);
		}
	}

	/* ==================== Key handlers =================================== */
	protected final void keyPressed(final int n) {
		// Only soft keys -6, -7 and directional keys -1 to -4 are tracked as held; other codes
		// reach the platform handler alone.
		super.keyPressed(n);
		if (n != -6 && n != -7 && n != -1 && n != -2 && n != -3 && n != -4) {
			return;
		}
		if (n != -8) {
			lastTickTime = System.currentTimeMillis();
			if (keyHeld) {
				// keyHeld is cleared before the old key is released so keyReleased passes that
				// release through instead of holding it back.
				if (heldKey != n) {
					keyHeld = false;
					keyReleased(heldKey);
					heldKey = n;
					keyHeld = true;
				}
			} else {
				keyHeld = true;
				heldKey = n;
			}
		}
		closing = false;
	}

	protected final void keyReleased(final int n) {
		final boolean b = n == -6 || n == -7 || n == -5 || n == -1 || n == -2 || n == -3 || n == -4;
		// A release of the tracked held key is held back, so the platform handler never sees it;
		// -5 is never tracked by keyPressed and always passes.
		if (b && keyHeld && heldKey == n) {
			return;
		}
		super.keyReleased(n);
	}

}
