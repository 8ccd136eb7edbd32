import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public final class Game extends Clock implements EmptyArrays {
	static private ByteArrayInputStream[] soundClips;
	static private byte[] tileData2;
	static private int stage;
	static private int auxCounter;
	static private int fadeDirection;
	static private long fadeLevel;
	static private boolean needsRepaint;
	static private Background background;
	static private Graphics graphics;
	static private boolean stateFlag;
	static private boolean modeFlag;
	static private boolean viewFlag;
	static private boolean inputFlag;
	static private boolean drawFlag;
	static private int auxIndex;
	static private int[][] valueTable;
	static private int returnScreen;
	static public int currentScreen;
	static private boolean effectFlag;
	static private boolean overlayFlag;
	static private boolean extraFlag;
	static private int fadeDuration;
	static short[][][] spriteData;
	static private short[][][] tileData;
	static public Canvas[] cachedSprites;
	static private boolean layerFlag;
	static private int blinkPhase;
	static public int pendingScreen;
	static private boolean queueFlag;
	static private int[] mapLayers;
	static private String currentKey;
	static private int[] auxValues;
	static private int[] flags;
	static private int tileRow;
	static private int startRow;
	static private int endRow;
	static private int pendingAction;
	static private boolean fadeStarted;
	static private boolean inputLocked;
	static private boolean menuFlagA;
	static private boolean ducking;
	static private int bonusCount;
	static private int jumpCount;
	static private int airTicks;
	static private String messageTitle;
	static private String messageText;
	static private int cursorY;
	static private int cursorLimit;
	static private boolean bonusActive;
	static private boolean boardDirty;
	static private boolean flagZ;
	static private boolean fastMode;
	static private Sprite cursorA;
	static private Sprite cursorB;
	static private int timerA;
	static private int timerB;
	static private boolean busy;
	static private boolean hintShown3;
	static private int barOffset;
	static private int barSecondary;
	static private boolean exitRequested;
	static private boolean exitFlag;
	static private int cost;
	static private int costIndex;
	static private int[] activeSlots;
	static public int[] ammo;
	static private int subMode;
	static private int selectedGroup;
	static private boolean tilesLoaded;
	static private short[][] levelTiles;
	static private byte[] tileWidths;
	static private byte[] tileHeights;
	static private boolean bonusHighlight;
	static private int bonusThousands;
	static private boolean bassOn;
	static private short[] bankIndices;
	static private short[] drumPatterns;
	static private short[] drumSteps;
	static private short[] drumFills;
	static private short[] drumNotes;
	static private short[] drumVels;
	static private int bankIdB;
	static private int bankIdC;
	static private int bankIdD;
	static private int introTimer;
	static private int nextMenu;
	static private boolean introDone;
	static public int levelNumber;
	static private int repaintCount;
	static private int[] groupCounts;
	static private boolean blinkActive;

	static public Canvas createLayer(int gfxId, int prio, boolean a, boolean b, boolean c) {
		return buildLayer(gfxId, -1, 0, 0, a, b, c, false);
	}

	static public Canvas createLayerFlagged(int gfxId, int prio, boolean a, boolean b, boolean c, boolean d) {
		return buildLayer(gfxId, prio, 0, 0, a, false, false, d);
	}

	static private Canvas createLayerSimple(int gfxId, int prio, boolean a, boolean b) {
		return buildLayer(gfxId, prio, 0, 0, a, b, false, false);
	}

	private static Canvas buildLayer(int gfxId, int prio, int x, int y, boolean freeBuf, boolean forceDouble, boolean flip, boolean final_) {
		String path = Clock.resourcePath;
		for (int i = 0; i < mapLayers.length && path.equals("/2"); i++) {
			if (mapLayers[i] == gfxId) {
				return null;
			}
		}
		Canvas canvas = new Canvas();
		canvas.setData(Clock.readEntry(gfxId), 0);
		boolean hasPriority = (prio != -1);
		if (flip) {
			canvas.setFlag(true);
		}
		int typeMode = -1;
		currentKey = Clock.resourcePath;
		if (currentKey == "/6" && contains(drumSteps, gfxId)) {
			typeMode = 0;
		} else if (currentKey == "/1" && contains(bankIndices, gfxId)) {
			typeMode = bankIdB;
		} else if (currentKey == "/2" && contains(drumPatterns, gfxId)) {
			typeMode = bankIdC;
		} else if (currentKey == "/13" && contains(drumFills, gfxId)) {
			typeMode = bankIdD;
		}
		if (typeMode != -1) {
			freeBuf = false;
			forceDouble = false;
		}
		int dimMode = -1;
		currentKey = Clock.resourcePath;
		if (currentKey == "/13" && contains(drumNotes, gfxId)) {
			dimMode = 0;
		} else if (currentKey == "/2" && contains(drumVels, gfxId)) {
			dimMode = 0;
		}
		if (dimMode != -1) {
			freeBuf = true;
			forceDouble = true;
		}
		if (hasPriority) {
			// only the sprites whose bit is set in prio
			for (int i = 0; prio >>i != 0; i++) {
				if (((prio >>i) &1) != 0 && freeBuf) {
					canvas.setSprite(i, 0, -1, -1);
				}
			}
		} else {
			for (int i = 0; i < canvas.getSpriteCount(0); i++) {
				if (freeBuf) {
					canvas.setSprite(i, 0, -1, -1);
				}
			}
		}
		if (freeBuf && forceDouble) {
			canvas.setVisibility(true);
		} else if (!forceDouble && final_) {
			canvas.setVisibility(true, null);
		}
		if (typeMode != -1) {
			canvas.setMode(typeMode);
		}
		return canvas;
	}

	static private void loadSounds() {
		background = null;
		graphics = null;
		try {
			Clock.open("/5");
			soundClips = new ByteArrayInputStream[26];
			tileData2 = new byte[26];
			for (int i = 0; i < 26; i++) {
				try {
					soundClips[i] = new ByteArrayInputStream(Clock.readEntry(i));
					tileData2[i] = (byte) Clock.lastValue;
				} catch (Exception e2) {}
			}
		} catch (Exception e) {}
	}

	static private void closeSoundPack() {
		try {
			Clock.open("/5");
			Clock.close();
		} catch (Exception e) {}
	}

	static private void z() {
		if (tilesLoaded) return;
		levelTiles = new short[119][];
		Clock.open("/8");
		int offset = 0;
		// every tile map is stored as three entries: low bytes, high bytes, dimensions
		for (int i = 0; i < 119; i++) {
			byte[] tileLow = Clock.readEntry(offset);
			byte[] tileHigh = Clock.readEntry(offset + 1);
			byte[] dims = Clock.readEntry(offset + 2);
			byte w = dims[0];
			byte h = dims[2];
			tileWidths[i] = w;
			tileHeights[i] = h;
			int sz = w * h;
			short[] tiles = new short[sz];
			for (int r = 0; r < sz; r++) {
				int low = tileLow[r];
				int high = tileHigh[r];
				tiles[r] = (short) (low + (high<<8));
			}
			levelTiles[i] = tiles;
			offset += 3;
		}
		Clock.close();
		tilesLoaded = true;
	}

	private static void clampScroll(int tileId, int maxVisibleRows) {
		startRow = 0;
		endRow = 7;
		if ((tileRow = flags[1]) >= 0) {
			tileRow = 0;
			startRow = 0;
		}
		if (tileRow > endRow - 1) {
			startRow = tileRow - (endRow - 1);
		}
		if (startRow + endRow > 0) {
			startRow = Math.max(0, 0 - endRow);
		}
	}

	static private void startFadeIn() {
		fadeDirection = 1;
		fadeLevel = 0L;
	}

	// Steps the fade; returns true when a fade has just finished.
	static private boolean updateFade(boolean runAction, int layer) {
		if (fadeStarted && layer == -1) {
			return false;
		}
		fadeStarted = true;
		if (layer == -1) {
			fadeDirection = 0;
			fadeLevel = fadeDuration;
		}
		if (pendingAction == 0 && fadeDirection == 0 && fadeLevel == 0L) {
			fadeLevel = fadeDuration;
		}
		if (pendingAction != 0 && fadeDirection == 0) {
			fadeDirection = -1;
			if (layer != -1) {
				for (int i = 0; i < spriteData[layer].length; i++) {
					short[] cell = spriteData[layer][i];
					short target;
					if (getFrameValue(layer, i, 0) == 1 && (target = cell[19]) >= 0) {
						cell[8] = target;
						cell[14] = 0;
						cell[7] = 0;
					}
				}
			}
		}
		if (fadeDirection == 1) {
			fadeLevel += (long) Clock.frameDelta;
			needsRepaint = true;
			if (fadeLevel > fadeDuration) {
				fadeLevel = fadeDuration;
				fadeDirection = 0;
				return true;
			}
		} else if (fadeDirection == -1) {
			fadeLevel -= (long) Clock.frameDelta;
			needsRepaint = true;
			if (fadeLevel <= 0L) {
				fadeLevel = 0L;
				fadeDirection = 0;
				Clock.inputDelay = 200;
				if (runAction) {
					if (pendingAction == 5) {
						if (layer != -1) {
							restoreFrames(layer);
						}
						fadeDirection = 1;
					}
					if (pendingAction == 4) {
						switchScreen(pendingScreen);
					} else if (pendingAction == 1) {
						switchScreen(4);
					} else if (pendingAction == 2) {
						inputLocked = true;
						fadeDirection = -1;
					} else if (pendingAction == 3) {
						inputLocked = false;
						fadeDirection = -1;
					}
				}
				pendingAction = 0;
				return true;
			}
		}
		return false;
	}

	static private void setScene(int scene, boolean menuFlag, boolean duck, boolean bonus, boolean flag,
			boolean fast, int timer, int jumps, int air, String title, String text) {
		setScene(scene, menuFlag, duck, bonus, flag, fast, timer, jumps, air);
		messageTitle = title;
		messageText = text;
		needsRepaint = duck;
	}

	static private void startNewGame(int scene, int mode) {
		setScene(scene, true, true, false, true, false, mode, 0, 0, null, null);
	}

	static private void setScene(int scene, boolean menuFlag, boolean duck, boolean bonus, boolean flag, boolean fast, int timer, int jumps, int air) {
		loadFrames(25, true);
		if (fast) {
			// remember the scene being replaced so it can be reopened
			cursorY = (bonusCount);
			cursorLimit = (introTimer);
		} else {
			cursorY = (-1);
			cursorLimit = (-1);
		}
		inputLocked = (true);
		bonusCount = (scene);
		menuFlagA = (menuFlag);
		ducking = (duck);
		introTimer = (timer);
		jumpCount = (jumps);
		airTicks = (air);
		bonusActive = (bonus);
		boardDirty = (bonus);
		flagZ = (flag);
		fastMode = (fast);
		timerA = (300);
		restoreFrames(25);
		for (int i2 = 0; i2 < spriteData[25].length; i2++) {
			if (spriteData[25][i2][0] == 6) {
				showCell(25, i2);
			}
		}
		switch (bonusCount) {
		case 0:
			setFrameValue(25, 38, 8, 1);
		break;
		case 1:
			setFrameValue(25, 16, 8, 1);
			setFrameValue(25, 17, 8, 1);
		break;
		case 2:
			setFrameValue(25, 55, 8, 1);
		break;
		case 3:
			setFrameValue(25, 71, 8, 1);
		break;
		case 4:
			setFrameValue(25, 50, 8, 1);
		break;
		case 5:
		case 7:
			setFrameValue(25, 80, 8, 1);
		break;
		case 6:
			setFrameValue(25, 80, 8, 1);
			setFrameValue(25, 83, 8, 1);
		break;
		}
		blinkPhase = (0);
		switch (bonusCount) {
		case 0:
			introDone = (true);
			if (introTimer == 0) {} else if (introTimer == -1) {}
		break;
		case 1:
			if (introTimer == 5) {} else if (introTimer == 8) {} else if (introTimer == 9) {}
		break;
		case 3:
			{
				if (cursorA == null) cursorA = new Sprite();
				getFrameValue(25, 66, 2);
				getFrameValue(25, 66, 3);
				if (cursorB == null) cursorB = new Sprite();
				short frameID = getFrameValue(levelNumber+1, 0, 19+(((selectedGroup-groupCounts[0])<<2)));
				short slot = getFrameValue(9, frameID+0, 6);
				Canvas sheet = cachedSprites[slot];
				cursorB.attach(sheet);
				short anim = getFrameValue(9, frameID+0, 8);
				cursorB.setFrame(anim+1, -1);
				short posX = getFrameValue(25, 72, 2);
				short posY = getFrameValue(25, 72, 3);
				cursorB.posX = (posX);
				cursorB.posY = (posY);
			}
		break;
		case 4:
			if (introTimer == 3) {
				if (cursorB == null) cursorB = new Sprite();
				short posX = getFrameValue(25, 28, 2);
				short posY = getFrameValue(25, 28, 3);
				int i3 = 1+LevelView.getSelectedIndex(0);
				short slot = getFrameValue(10, i3, 6);
				Canvas sheet = cachedSprites[slot];
				cursorB.attach(sheet);
				short anim = getFrameValue(10, i3, 8);
				cursorB.setFrame(anim, -1);
				cursorB.posX = (posX);
				cursorB.posY = (posY);
			}
		break;
		case 5:
			setFrameValue(25, 77, 3, tileData[25][77][3] - 25);
			if (currentScreen == 17) {
				renderEntities();
			} else if (currentScreen == 14) {
				drawBlinkEffect();
			}
		break;
		case 7:
			setFrameValue(25, 77, 3, tileData[25][77][3] - 25);
			if (currentScreen == 17) {
				renderEntities();
			} else if (currentScreen == 14) {
				drawBlinkEffect();
			}
		break;
		}
		blinkActive = (true);
		repaintCount = (0);
	}

	static private void finishScene() {
		if(inputLocked) {
			exitRequested = true;
			timerB = 300;
			exitFlag = true;
		}
		busy=false;
		if (currentScreen == 17) {
			renderEntities();
		} else if (currentScreen == 14) {
			drawBlinkEffect();
		}
		blinkActive = (true);
		repaintCount = (0);
	}

	static private void hideDialog() {
		inputLocked = false;
		needsRepaint = true;
		introTimer = -1;
		bonusActive = false;
		boardDirty = false;
		flagZ = false;
		barOffset = 0;
		barSecondary = 0;
		resetMenu();
		exitRequested = false;
		blinkActive = true;
		repaintCount = 0;
	}

	static private void updateFrame() {
		updateFrames(25, true);
		if(exitRequested) {
			decayTimersB();
			updateBarTimers(false);
			if(timerB == 0) {
				inputLocked = (false);
				needsRepaint = (true);
				introTimer = (-1);
				bonusActive = (false);
				boardDirty = (false);
				flagZ = (false);
				barOffset = (0);
				resetMenu();
				exitRequested = false;
				bonusCount=-1;
				blinkActive = (true);
				repaintCount = (0);
			}
		} else {
			decayTimersB();
			updateBarTimers(true);
		}
		if(flagZ && !busy) {
			short value = tileData[25][18][8];
			if(timerA != 0)
				setFrameValue(25, 18, 8, ((300-timerA)*value)/300);
			else if(timerB != 0)
				setFrameValue(25, 18, 8, (timerB*value)/300);
		}
		int selectedFrame = findSelectableFrame(25);
		updateCursor();
		if (selectedFrame == 0) {
			bassOn=false;
			int timer = introTimer;
			if(timer!=4 && timer!=0 && timer!=3 && timer!=5 && timer!=6 && timer!=7) {
				finishScene();
				selectedFrame = -1;
			} else {
				selectedFrame = 82;
			}
		}
		if (selectedFrame == 82) {
			switch (introTimer) {
			case -1:
			case 8:
				startEffect(16, false);
			break;
			case 1:
				startEffect(16, false);
				if(fastMode&&cursorY!=-1) {
					startNewGame(cursorY, cursorLimit);
					return;
				}
				finishScene();
				return;
			case 2:
				startEffect(16, false);
				finishScene();
				isSaveDirty();
				return;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			break;
			default:
				startEffect(16, false);
				hideDialog();
				if(currentScreen==17)
					blinkActive=(true);
				return;
			}
			if (introTimer==5) {
				startEffect(16, false);
				return;
			}
			finishScene();
			return;
		}
		if (selectedFrame == 83) {
			switch (introTimer) {
			case -1:
				break;
			case 0:
				startEffect(16, false);
				switchScreen(returnScreen);
				finishScene();
				return;
			case 1:
				startEffect(16, false);
				finishScene();
				hideDialog();
				if (currentScreen !=7) {
					nextMenu=3;
					switchScreen(7);
				}
				return;
			case 5:
			case 6:
			case 7:
				startEffect(16, false);
				int timer = introTimer;
				if (timer == 5) {
					hideDialog();
					busy=(true);
					startNewGame(1, 6);
				} else if(timer==6) {
					hideDialog();
					busy=(true);
					startNewGame(1, 7);
				} else if(timer==7) {
					clearBullet();
					hideDialog();
					busy=(true);
					setScene(0, true, true, false, true, false, 0, 0, 0);
					messageTitle = shapeArabicText(40);
					messageText = shapeArabicText(2065);
					needsRepaint = true;
				}
				return;
			case 8:
				startEffect(16, false);
				if(cost <= bonusThousands) {
					if(currentScreen == 14 && subMode == 2) {
						ammo[3] += 3;
					} else {
						int slot = activeSlots[costIndex];
						ammo[slot]++;
					}
					bonusThousands -= cost;
					processQueue();
					finishScene();
					return;
				}
				setScene(5, false, true, false, true, true, 1, 0, 0, Clock.joinText(shapeArabicText(49), ""+(-cost-bonusThousands)), null);
			break;
			default:
				return;
			}
			return;
		}
		if (selectedFrame == 84) {
			finishScene();
			return;
		}
		if (selectedFrame == 2) {
			getFrameValue(levelNumber + 1, 0, 34);
			startEffect(16, false);
			return;
		}
		if (selectedFrame == 0) {
			hideDialog();
			startEffect(16, false);
			return;
		}
		if (selectedFrame == 74) {
			getFrameValue(levelNumber + 1, 0, 34);
			startEffect(16, false);
			hintShown3 = true;
			hintShown3 = false;
			return;
		}
		if (selectedFrame == 114) {
			nextMenu = 0;
			switchScreen(7);
			return;
		}
		if (selectedFrame == 115) {
			nextMenu = 3;
			startEffect(16, false);
			switchScreen(7);
		}
	}


	static private void resetMenu() {
		switch (bonusCount) {
		case 0:
			setFrameValue(25, 38, 8, 0);
		break;
		case 1:
			setFrameValue(25, 16, 8, 0);
			setFrameValue(25, 17, 8, 0);
		break;
		case 2:
			setFrameValue(25, 55, 8, 0);
		break;
		case 3:
			setFrameValue(25, 71, 8, 0);
		break;
		case 4:
			setFrameValue(25, 50, 8, 0);
		break;
		case 5:
		case 6:
		case 7:
			setFrameValue(25, 80, 8, 0);
			setFrameValue(25, 83, 8, 0);
			if(currentScreen == 14 && subMode == 2) {
				bonusHighlight = false;
			}
		break;
		}
	}

	// Fetches a text and, for the Arabic language setting, replaces the letters with their contextual forms.
	public final static String shapeArabicText(int i){
		String str= Clock.getString(i);
		int length;
		Canvas.setBusy(false);
		if ((str == null) || (stage != 17)) {
			return str;
		}
		Canvas.setBusy(true);
		char[] characters = new char[str.length()];
		str.getChars(0, str.length(), characters, 0);
		length = characters.length;
		char[] shaped = characters;
		char previousForm = '\u0003';
		int nextIndex = 0;
		for (int i2 = 0; i2 < length; i2++) {
			char currentForm;
			if (shaped[i2] < '\u0621' || shaped[i2] > Clock.lastShapedChar) {
				currentForm = '\u0003';
			} else {
				currentForm = Clock.shapeTable[shaped[i2] - '\u0621'][0];
			}
			if (currentForm != '\u0005') {
				// look ahead to the next letter that joins
				char nextChar = 0;
				char nextFlag = '\u0003';
				int j = i2 + 1;
				while (true) {
					if (j >= length) {
						nextIndex = j;
						break;
					}
					char f;
					if (shaped[j] < '\u0621' || shaped[j] > Clock.lastShapedChar) {
						f = '\u0003';
					} else {
						f = Clock.shapeTable[shaped[j] - '\u0621'][0];
					}
					if (f != '\u0005') {
						nextIndex = j;
						nextChar = shaped[j];
						if (shaped[j] < '\u0621' || shaped[j] > Clock.lastShapedChar) {
							nextFlag = '\u0003';
						} else {
							nextFlag = Clock.shapeTable[shaped[j] - '\u0621'][0];
						}
						break;
					}
					j++;
				}
				switch (currentForm) {
				case '\u0001':
					if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
						shaped[i2] = (char) (Clock.shapeTable[characters[i2] - '\u0621'][1] + 1);
					} else {
						shaped[i2] = (char) (Clock.shapeTable[characters[i2] - '\u0621'][1]);
					}
				break;
				case '\u0002':
					boolean isLamAlef = false;
					// lam followed by an alef becomes a single ligature
					if (characters[i2] == '\u0644' && i2 < length + 1) {
						switch (nextChar) {
						case '\u0622':
							isLamAlef = true;
							if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
								shaped[nextIndex] = '\uFEF6';
							} else {
								shaped[nextIndex] = '\uFEF5';
							}
						break;
						case '\u0623':
							isLamAlef = true;
							if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
								shaped[nextIndex] = '\uFEF8';
							} else {
								shaped[nextIndex] = '\uFEF7';
							}
						break;
						case '\u0625':
							isLamAlef = true;
							if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
								shaped[nextIndex] = '\uFEFA';
							} else {
								shaped[nextIndex] = '\uFEF9';
							}
						break;
						case '\u0627':
							isLamAlef = true;
							if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
								shaped[nextIndex] = '\uFEFC';
							} else {
								shaped[nextIndex] = '\uFEFB';
							}
						break;
						}
					}
					if (isLamAlef) {
						shaped[i2] = '\u001F';
					} else if (previousForm == '\0' || previousForm == '\u0002' || previousForm == '\u0004') {
						if (nextFlag != '\u0001' && nextFlag != '\u0002' && nextFlag != '\u0004') {
							shaped[i2] = (char) (Clock.shapeTable[characters[i2] - '\u0621'][1] + 1);
						} else {
							shaped[i2] = (char) (Clock.shapeTable[characters[i2] - '\u0621'][1] + 3);
						}
					} else {
						if (nextFlag != '\u0001' && nextFlag != '\u0002' && nextFlag != '\u0004') {
							shaped[i2] = (char) (Clock.shapeTable[characters[i2] - '\u0621'][1]);
						} else {
							shaped[i2] = (char) (Clock.shapeTable[characters[i2] - '\u0621'][1] + 2);
						}
					}
				break;
				default:
				break;
				}
				previousForm = currentForm;
			}
		}
		return String.valueOf(characters);
	}

	static private boolean isInRange() {
		boolean result = false;
		switch (getHeldKeyIndex()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			result = true;
		break;
		}
		return result;
	}

	static int passThrough(int value) {
		return value;
	}
}
