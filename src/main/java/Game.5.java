/**
 * Keeps each layer's frames as short arrays in two tables, a live one that is changed while
 * running and a pristine one parsed once by loadFrames and copied back by the restore methods.
 * Field 0 of a frame gives its type: 1 is a sprite, 2 is text, 3 is a rectangle, 4 is a tile, 5 is
 * a gradient and 6 is a touch target that refers to type-1 and type-2 frames by the id in their
 * field 1. updateSlots fills the 20-slot sprite cache, which refreshTargets and drawFrame then
 * read. refreshTargets updates touch state and animation timers in the live frames, and drawLayer
 * draws each frame by its type. A layer must be loaded before any of the frame accessors touch it.
 */
public final class Game extends Clock implements EmptyArrays {
	public static Canvas[] pieces;
	private static int frameCount;
	private static long frameTicks;
	private static boolean turnEnded;
	private static int baseTime;
	private static int frameCounter;
	private static int lineCounter;
	private static int hurtTicks;
	static short[][][] spriteData;            // live frame data [layer][frame][field]
	private static short[][][] tileData;      // pristine copy used to restore frames
	private static int[] lastUpdateFrame;     // frame stamp of each layer's last animation update
	public static Canvas[] cachedSprites;     // sprites of the 20 slots
	private static byte[] mapData;            // per-slot state flags (20 entries)
	private static int cameraY2;
	private static short[][] linkTargets;
	/**
	 * Holds up to four frame indices per layer, filled from the front, with -1 marking an empty
	 * entry; refreshTargets adds to it and resetTables clears it.
	 */
	private static short[][] branchTargets;
	private static byte[] dirtyFlags2;        // layer dirty flags
	private static boolean skipNext;          // skip findSelectableFrame on next call
	private static boolean allowSlots;
	private static int animStep;
	private static String[][] labels;         // text labels per layer/frame
	public static int[] activeKeyMap;
	private static boolean menuOpen;
	private static int pageIndex;
	private static int[] rowCounts;
	private static int[] defaultLayout;
	private static int[] columnOffsets;
	private static int[] rowOffsets2;
	private static int barOffset;
	private static int barOffset2;
	private static boolean exitFlag;
	public static Canvas[] bigSprites;        // sprites of slots 20 and above, for layers 37 and 39
	private static int panX;
	private static int panY;
	/**
	 * Sets a state for each of the 20 slots, releases sprites of freed slots (bit 1) and builds
	 * sprites for wanted slots (bit 2) that have none. The state pass runs only while pageIndex is
	 * 0. Each slot starts as freed if allowSlots is set and as wanted otherwise, and layer-12
	 * frame iid+i then refines it.
	 */
	private static void updateSlots() {
		int limit = 20;
		int i = 0;
		short[][][] frames = spriteData;
		int iid = 17;                // frame-id base in layer 12 for this layout
		// With the default layout slot 0 reads frame 1 of layer 12, and otherwise it reads frame
		// 17.
		if (activeKeyMap == defaultLayout) iid = 1;
		/* slot state assignment, only while pageIndex is 0 */
		if (pageIndex == 0) {
			for (i = 0; i < limit; i++) {
				if (allowSlots) {
					mapData[i] = (byte) 1;
				} else {
					mapData[i] = (byte) 2;
				}
			}
			for (i = 0; i < limit; i++) {
				// When allowSlots is set, every slot is 1 and lacks bit 2, so this pass changes
				// nothing and all slots end up freed.
				if ((mapData[i] & 2) == 0) continue;
				if (isFlagSet(12, iid + i, (int) 7)) {
					short value = getFrameValue(12, iid + i, (int) 8);
					if (value == 2) {
						// Value 2 replaces the whole state with 16, which drops bit 2 and leaves
						// bit 1 clear, so the slot neither gets a new sprite nor has its sprite
						// released.
						mapData[i] = (byte) 16;
					} else if (value == 1) {
						mapData[i] = (byte) (mapData[i] | 8);
					} else if (value == 0) {
						mapData[i] = (byte) (mapData[i] | 4);
					}
				} else {
					mapData[i] = (byte) 1;
					// Freeing the slot at animStep moves the wanted mark on by one. For example,
					// with animStep 3 and slot 3 unflagged, slot 3 becomes 1 and slot 4 becomes 2,
					// and slot 4 is examined later in the same pass. The bound keeps animStep+1
					// within the 20 entries.
					if (i == animStep && i < limit - 1) {
						++animStep;
						mapData[animStep] = (byte) 2;
					}
				}
			}
		}
		/* release the sprites of freed slots */
		boolean flag = false;
		for (i = 0; i < limit; i++) {
			if ((mapData[i] & 1) != 0) {
				if (cachedSprites[i] != null) cachedSprites[i].release();
				cachedSprites[i] = (Canvas) null;
			}
			// flag is set only when some wanted slot still lacks a sprite, so resource "/2" is
			// loaded only when a sprite must be built.
			if (cachedSprites[i] == null && (mapData[i] & 2) != 0) flag = true;
		}
		/* load the resource and build sprites for slots that need one */
		if (flag) {
			loadResource("/2");
			for (i = 0; i < limit; i++) {
				// Under the default layout, slots 2, 3, 5, 10 and 11 are never built and keep a
				// null sprite.
				if (activeKeyMap == defaultLayout && (i == 11 || i == 2 || i == 3 || i == 10 || i == 5)) continue;
				if (cachedSprites[i] == null && (mapData[i] & 2) != 0) {
					boolean flag1;
					int frameIndex = iid + i;
					short spriteId = getFrameValue(12, frameIndex, (int) 9);
					isFlagSet(12, frameIndex, (int) 10);
					isFlagSet(12, frameIndex, (int) 11);
					boolean posClockwise = isFlagSet(12, frameIndex, (int) 12);
					int k = i;
					int j;
					// Sets flag1 when slot i appears in empty, and leaves it false once the scan
					// reaches the end.
					label100: for (j = 0;; j++) {
						flag1 = false;
						if (j >= empty.length) break label100;
						if (k == empty[j]) {
							flag1 = true;
							break label100;
						}
					}
					cachedSprites[i] = createSprite(i, spriteId, flag1, false, false, posClockwise);
				}
			}
			flush();
		}
		// Setting pageIndex to 20 makes later calls skip the state pass and only release or build
		// sprites until pageIndex is 0 again.
		pageIndex = 20;
	}
	/*------------------------------------------------------------------
	 * releaseFrames — drops the live and pristine frames of one layer.
	 *------------------------------------------------------------------*/
	private static void releaseFrames(int layer, boolean flag) {
		if (spriteData == null && tileData == null) return;
		// Nulling the layer entry makes the next loadFrames parse the records again instead of
		// restoring them.
		if (spriteData[layer] != null) {
			for (int j = 0; j < spriteData[layer].length; j++) {
				spriteData[layer][j] = null;
			}
			spriteData[layer] = null;
		}
		if (tileData[layer] != null) {
			for (int j = 0; j < tileData[layer].length; j++) {
				tileData[layer][j] = null;
			}
			tileData[layer] = null;
		}
	}
	/*------------------------------------------------------------------
	 * loadFrames — parses a layer's frame records, or restores them when
	 * the layer is already loaded.
	 *------------------------------------------------------------------*/
	private static void loadFrames(int layer, boolean flag) {
		/* Each raw frame record is read as shorts into a short[] frame,
		 * and for type-1 frames some fields are patched. */
		if (spriteData[layer] != null) {
			restoreFrames(layer);
			return;
		}
		// When flag is set, the parse is wrapped in loadResource("/7") and flush, and the restore
		// path above skips both.
		if (flag) loadResource("/7");
		byte[] arr = readData(layer);
		int i = 0;
		// First pass counts records. Each record has a 10-byte header and then the short n at byte
		// 10, followed by (n+1)*2 more bytes, because + binds tighter than <<. For example, n=4
		// gives 10+10=20 bytes, which is 10 shorts.
		for (int j = 0; j < arr.length; ) {
			i++;
			j += 10;
			j += readShortAt(arr, j) + 1 << 1;
		}
		int j2 = 0;
		spriteData[layer] = new short[i][];
		tileData[layer] = new short[i][];
		for (int k2 = 0; k2 < i; k2++) {
			// A record holds 6+n shorts, matching the byte size counted above, and n lands in
			// field 5, which restoreFrames and restoreFrame read back as the length.
			int word_count = 6 + readShortAt(arr, j2 + 10);
			tileData[layer][k2] = new short[word_count];
			spriteData[layer][k2] = new short[word_count];
			short[] curtmp = tileData[layer][k2];
			for (int k3 = 0; k3 < word_count; k3++) {
				curtmp[k3] = readShortAt(arr, j2);
				j2 += 2;
			}
			// Type-1 records are patched in the pristine copy, so every restore keeps the patches.
			// A field-7 marker of -2 or -3 becomes bit 512 or 1024 in the animation of field 8,
			// and fields 18 and 19 gain bit 512. refreshTargets tests these bits with 1536, and
			// drawFrame clears them with -1537.
			if (curtmp[0] == 1) {
				short sub;
				if ((sub = curtmp[8]) >= 0) {
					switch (curtmp[7]) {
						default :
							break;
						case -2 :
							sub |= 512;
							break;
						case -3 :
							sub |= 1024;
							break;
					}
					curtmp[7] = 0;
					curtmp[8] = sub;
				}
				if ((sub = curtmp[18]) >= 0) {
					curtmp[18] = (short) (sub | 512);
				}
				if ((sub = curtmp[19]) >= 0) {
					curtmp[19] = (short) (sub | 512);
				}
				if (curtmp[20] >= 0) {
					curtmp[22] = 0;
				}
			}
		}
		restoreFrames(layer);
		if (flag) flush();
	}
	private static void restoreFrames(int layer) {
		/* Copies the pristine tile data back to the live spriteData. */
		for (int i = tileData[layer].length - 1; i >= 0; --i) {
			// 6 plus field 5 equals the array length set by loadFrames, so the whole frame is
			// copied.
			int word_count = 6 + tileData[layer][i][5];
			for (int j = word_count - 1; j >= 0; --j) {
				spriteData[layer][i][j] = tileData[layer][i][j];
			}
		}
		// A freshly restored layer is marked clean, as refreshTargets also does after animating.
		dirtyFlags2[layer] = 0;
	}
	/**
	 * Fields 14 and 15, which hold the animation time and the delay, are not restored here.
	 */
	private static void restoreRenderState(int layer) {
		/* Restores the sprite, frame and animation fields of type-1 frames. */
		for (int i = tileData[layer].length - 1; i >= 0; --i) {
			if (spriteData[layer][i][0] != 1) continue;
			spriteData[layer][i][6] = tileData[layer][i][6];
			spriteData[layer][i][7] = tileData[layer][i][7];
			spriteData[layer][i][8] = tileData[layer][i][8];
			spriteData[layer][i][18] = tileData[layer][i][18];
			spriteData[layer][i][19] = tileData[layer][i][19];
		}
	}
	/**
	 * Restores the delay field 15 of type-1 frames and field 14 of type-2 frames, and leaves every
	 * other field as it is.
	 */
	private static void restoreSelectedFields(int layer) {
		for (int i = tileData[layer].length - 1; i >= 0; --i) {
			if (spriteData[layer][i][0] == 1) {
				spriteData[layer][i][15] = tileData[layer][i][15];
			} else if (spriteData[layer][i][0] == 2) {
				spriteData[layer][i][14] = tileData[layer][i][14];
			}
		}
	}
	private static void restoreFrame(int layer, int index) {
		/* Restores a single frame from tileData onto spriteData. */
		int word_count = 6 + tileData[layer][index][5];
		for (int k = word_count - 1; k >= 0; k--) spriteData[layer][index][k] = tileData[layer][index][k];
	}
	/**
	 * Always works on layer 25, copying back only field 2 of the given frame.
	 */
	private static void resetFrameField(int layer, int index, int value) {
		spriteData[25][index][2] = tileData[25][index][2];
	}
	static short getFrameValue(int layer, int index, int value) {
		/* Read a frame field. */
		return spriteData[layer][index][value];
	}
	/**
	 * Always reads layer 12, and counts a field as set only when it is exactly 1, so 2 or -1 count
	 * as unset.
	 */
	private static boolean isFlagSet(int layer, int index, int field) {
		return spriteData[12][index][field] == 1 ? true : false;
	}
	private static void setLabel(int layer, int index, String value) {
		/* Set the label of a type-2 frame. */
		if (spriteData[layer][index][0] != 2) return;
		labels[layer][index] = value;
	}
	/**
	 * The value is narrowed to short, so 70000 would be stored as 4464.
	 */
	static void setFrameValue(int layer, int index, int field, int value) {
		/* Set a frame field. */
		spriteData[layer][index][field] = (short) value;
	}
	private static void addFrameValue(int layer, int index, int field, int value) {
		/* Add to field 2 of a layer-25 frame. */
		spriteData[25][index][2] += (short) value;
	}
	/**
	 * Returns the first match only, so if two frames share an id the later one is never found.
	 */
	private static int findFrameIndex(int layer, int searchVal) {
		/* Return the frame index where value[1]==searchVal, or -1 if not found. */
		for (int i = 0; i < spriteData[layer].length; i++) {
			if (searchVal == getFrameValue(layer, i, 1)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Returns field 13 of the first enabled type-6 frame (field 8 is 1 and fields 18 and 20 are 0)
	 * that is ready, or -1. Setting skipNext makes exactly one call return -1.
	 */
	private static int findSelectableFrame(int layer) {
		if (skipNext) {
			skipNext = false;
			return -1;
		}
		for (int i = 0; i < spriteData[layer].length; i++) {
			short[] arr;
			if ((arr = spriteData[layer][i])[0] != 6) continue;
			if (arr[13] < 0) continue;
			if (arr[0] != 6 || arr[8] != 1 || arr[18] != 0) continue;
			if (arr[20] != 0) continue;
			// A frame with field 15 set to 1 fires while its state is 1, and one with field 15 set
			// to 0 fires when it is touched (state 2).
			if (arr[15] == 1 && arr[12] == 1) return arr[13];
			if (arr[15] == 0 && arr[12] == 2) return arr[13];
			if (arr[15] != 0) continue;
			/* Consume a pending panX/panY selection of this frame. */
			boolean pending = panX == layer && panY == i;
			if (!pending) continue;
			panX = -1;
			panY = -1;
			return arr[13];
		}
		return -1;
	}
	/**
	 * Uses the same checks as findSelectableFrame but returns the frame index rather than field
	 * 13, and ignores skipNext and the pending pan selection.
	 */
	private static int findFirstSelectable(int layer) {
		for (int i = 0; i < spriteData[layer].length; i++) {
			short[] arr = spriteData[layer][i];
			if (arr[0] != 6) continue;
			if (arr[13] < 0) continue;
			if (arr[0] != 6 || arr[8] != 1) continue;
			if (arr[18] != 0) continue;
			if (arr[20] != 0) continue;
			if (arr[15] == 1 && arr[12] == 1) return i;
			if (arr[15] == 0 && arr[12] == 2) return i;
		}
		return -1;
	}
	/**
	 * Writes to every frame of the given type, narrowing the value to short.
	 */
	private static void setFieldForType(int layer, int type, int field, int value) {
		for (int i = 0; i < spriteData[layer].length; i++) {
			short[] arr;
			if ((arr = spriteData[layer][i])[0] != type) continue;
			arr[field] = (short) value;
		}
	}
	/*------------------------------------------------------------------
	 * refreshTargets — updates the touch state of type-6 frames, then
	 * advances the animations of type-1 frames once per frame stamp.
	 *------------------------------------------------------------------*/
	private static void refreshTargets(int layer, boolean flag) {
		for (int i = 0; i < spriteData[layer].length; i++) {
			short[] frame;
			if ((frame = spriteData[layer][i])[0] != 6) continue;
			if (frame[8] != 1 || frame[18] != 0) continue;
			// Without flag, or while either bar offset is nonzero, targets are reset to state 0
			// and no release is recorded.
			if (!flag || barOffset != 0 || barOffset2 != 0) {
				frame[12] = (short) 0;
				continue;
			}
			/* Recompute the touch state. */
			boolean wasTouched = frame[12] == 2;
			boolean wasActive = frame[12] == 1;
			frame[12] = (short) 0;
			// Fields 2, 3, 6 and 7 are passed as the touch area, and a hit sets state 2.
			if (isTouchInArea(frame[2], frame[3], frame[6], frame[7])) {
				turnEnded = false;
				frame[12] = (short) 2;
				exitFlag = true;
			} else if (wasTouched && frame[12] != 2 || wasActive && frame[12] == 0) {
				turnEnded = false;
				exitFlag = true;
			}
			if (!(wasTouched && frame[12] != 2 || wasActive && frame[12] == 0)) continue;
			/* Remember the released frame. */
			for (int k = 0; k < 4; k++) {
				if (branchTargets[layer][k] == -1) {
					branchTargets[layer][k] = (short) i;
					break;
				}
			}
		}
		/* Update real-time frame animation. */
		int layer2 = layer;
		short[][][] m = spriteData;
		int acc = 0;
		// The touch loop runs on every call, but animation advances at most once per frameStamp
		// for each layer.
		if (lastUpdateFrame[layer2] == frameStamp) return;
		lastUpdateFrame[layer2] = frameStamp;
		try {
			int j = 0;
			for (j = 0; j < spriteData[layer2].length; j++) {
				short[] aux;
				short anim;
				if ((aux = spriteData[layer2][j])[0] != 1) continue; /* only type-1 frames carry a sprite */
				// Field 6 is the sprite slot, and a negative value means the frame has no sprite.
				if ((anim = aux[6]) < 0) continue;
				Canvas layerCanvas = cachedSprites[anim];
				int fii = aux[7];
				short animWasType;
				// Field 18, when not negative, overrides the animation in field 8, and animWasType
				// remembers whether the override was used.
				anim = animWasType = aux[18];
				if (anim < 0) anim = aux[8];
				if (anim < 0 || layerCanvas == null) continue;
				int length;
				// Field 14 carries the time left over from the last update, and deltaTime is added
				// to it.
				acc = aux[14] + deltaTime;
				// Animations with bit 512 or 1024 stop at their last frame instead of wrapping.
				// For example, 515 & -1537 gives animation 3. Each frame lasts cameraY2 times the
				// canvas value for that frame.
				if ((anim & 1536) != 0) {
					int animType = anim & -1537;
					length = layerCanvas.getLength(animType);
					for (; fii < length - 1; fii = (fii + 1) % length) {
						int timeInterval = cameraY2 * layerCanvas.getValue(animType, fii);
						if (acc < timeInterval) break;
						acc -= timeInterval;
					}
					aux[7] = (short) fii;
					// At the last frame, an override in field 18 is dropped to -1 and the frame
					// and time restart, so field 8 plays next. Otherwise field 13 is set to 1,
					// which makes drawFrame skip a finished bit-1024 animation.
					if (fii >= length - 1) {
						if (animWasType >= 0) {
							aux[18] = -1;
							fii = 0;
							acc = 0;
							aux[7] = (short) 0;
						} else {
							aux[13] = (short) 1;
						}
					}
				} else {
					length = layerCanvas.getLength(anim);
					int timeInterval = cameraY2 * layerCanvas.getValue(anim, fii);
					// Looping animations wrap modulo length and advance at most 20 frames per
					// update, keeping any remaining time in acc.
					for (int k = 20; acc >= timeInterval; ) {
						acc -= timeInterval;
						fii = (fii + 1) % length;
						timeInterval = cameraY2 * layerCanvas.getValue(anim, fii);
						if (--k <= 0) break;
					}
					aux[7] = (short) fii;
				}
				aux[14] = (short) acc;
			}
			// The layer is marked clean only when every frame was processed without an exception.
			dirtyFlags2[layer2] = (byte) 0;
		} catch (Exception ex) {
			/* errors in the animation data are ignored */
		}
	}
	/**
	 * Skipped while menuOpen is set. Each row is cleared only up to its first -1, which works
	 * because entries are always filled from the front.
	 */
	private static void resetTables() {
		if (menuOpen) return;
		for (int num = 0; num < 65; num++) {
			for (int k = 0; k < 4; k++) {
				if (branchTargets[num][k] == -1) break;
				branchTargets[num][k] = -1;
			}
		}
		for (int num = 0; num < 65; num++) {
			for (int k = 0; k < 2; k++) {
				if (linkTargets[num][k] == -1) break;
				linkTargets[num][k] = -1;
			}
		}
	}
	private static void activateFrameOrigin(int j, int k) {
		activateFrameAt(j, k, 0, 0);
	}
	/*------------------------------------------------------------------
	 * activateFrameAt — draws a type-6 frame: the sprite frame for its
	 * current state and the text frame it refers to.
	 *------------------------------------------------------------------*/
	private static void activateFrameAt(int j, int k, int tx, int ty) {
		short[] arr;
		short textId;
		if ((arr = spriteData[j][k])[8] != 1) return;
		if (arr[18] == 1) {
			if (arr[17] > 0) drawFrame(j, findFrameIndex(j, (int) arr[17]), false, tx, ty);
		} else if (arr[12] == 1) {
			if (arr[11] > 0) drawFrame(j, findFrameIndex(j, (int) arr[11]), false, tx, ty);
		} else {
			if (arr[10] > 0) drawFrame(j, findFrameIndex(j, (int) arr[10]), false, tx, ty);
		}
		if (arr[14] <= 0) return;
		// The type-2 frame named by field 14 supplies a string id in field 17 when it is positive,
		// and its label otherwise.
		if ((textId = getFrameValue(j, findFrameIndex(j, (int) arr[14]), (int) 17)) > 0) {
			short override = -1;
			short offset = (short) 0;
			if (arr[12] == 1) {
				override = (short) arr[16];
				offset = (short) arr[19];
			}
			// In state 1, field 16 replaces field 9 of the text frame and field 19 shifts it down.
			// restoreFrame then copies back the whole text frame, so the change lasts only for
			// this draw.
			if (override >= 0) setFrameValue(j, findFrameIndex(j, (int) arr[14]), (int) 9, (int) override);
			drawStringByIdClipped(textId, j, findFrameIndex(j, (int) arr[14]), tx, ty + offset, true);
			if (override >= 0) restoreFrame(j, findFrameIndex(j, (int) arr[14]));
		} else {
			short override = -1;
			short offset = (short) 0;
			if (arr[12] == 1) {
				override = (short) arr[16];
				offset = (short) arr[19];
			}
			if (override >= 0) setFrameValue(j, findFrameIndex(j, (int) arr[14]), (int) 9, (int) override);
			drawTextBlock(labels[j][findFrameIndex(j, (int) arr[14])], j, findFrameIndex(j, (int) arr[14]), tx, ty + offset,
			              true);
			if (override >= 0) restoreFrame(j, findFrameIndex(j, (int) arr[14]));
		}
	}
	private static void drawLayerAtOrigin(int layer) {
		drawLayer(layer, false, 0, 0);
	}
	/*------------------------------------------------------------------
	 * drawLayer — draws every frame of a layer by its type.
	 *------------------------------------------------------------------*/
	private static void drawLayer(int j, boolean flag, int tx, int ty) {
		int k = -1;
		boolean flag1 = false;
		int l = 0;
		int s_t = 0 + tx;
		int _s_t = 0 + ty;
		l = spriteData[j].length;
		flag1 = false;
		for (int d = 0; d < l; d++) {
			switch (spriteData[j][d][0]) {
				default :
					break;
				case 1 :
					if (spriteData[j][d][11] == 0) break;
					drawFrame(j, d, flag1, s_t, _s_t);
					break;
				case 2 :
					if (spriteData[j][d][18] == 0) break;
					// Field 21 set to 1 draws the label string, and otherwise a non-negative
					// string id in field 17 is drawn.
					if (spriteData[j][d][21] == 1) {
						String s = labels[j][d];
						drawText(s, j, d, s_t, _s_t);
						break;
					}
					if (spriteData[j][d][17] >= 0) drawStringById(spriteData[j][d][17], j, d, s_t, _s_t);
					break;
				case 3 : {
					short[] arr = spriteData[j][d];
					applyRect(buffer, arr[2] + s_t, arr[3] + _s_t, arr[6], arr[7], true);
					break;
				}
				case 4 :
					if (spriteData[j][d][12] == 0) break;
					drawTile(j, d, s_t, _s_t);
					break;
				case 5 : {
					if (spriteData[j][d][8] == 0) break;
					short[] arr = spriteData[j][d];
					int x = arr[2] + s_t;
					int y = arr[3] + _s_t;
					int alpha1 = arr[10] & 255;
					// Each colour is packed from the low bytes of four fields into ARGB, so 255,
					// 16, 32 and 48 give 0xFF102030.
					int color1 = alpha1 << 24 | (arr[11] & 255) << 16 | (arr[12] & 255) << 8 | arr[13] & 255;
					int alpha2 = arr[14] & 255;
					int color2 = alpha2 << 24 | (arr[15] & 255) << 16 | (arr[16] & 255) << 8 | arr[17] & 255;
					/* direction of the fill */
					int anchor = 16;
					// Values of field 9 other than 0 to 3 keep the anchor at 16.
					switch (arr[9]) {
						case 0 :
							anchor = 16;
							break;
						case 1 :
							anchor = 32;
							break;
						case 2 :
							anchor = 4;
							break;
						case 3 :
							anchor = 8;
							break;
						default :
							break;
					}
					// The plain gradient fill is used only when both end colours are fully opaque.
					if (alpha1 == 255 && alpha2 == 255) {
						fillGradient(buffer, x, y, arr[6], arr[7], color1, color2, anchor);
						break;
					}
					fillGradientAlpha(buffer, x, y, arr[6], arr[7], color1, color2, anchor);
					break;
				}
				case 6 :
					if (spriteData[j][d][9] == 0) break;
					activateFrameAt(j, d, s_t, _s_t);
					break;
			}
		}
	}
	private static void clearScreen() {
		// Covers the whole 320 by 240 area starting at the origin.
		applyRect(buffer, 0, 0, 320, 240, true);
	}
	private static void activateFrame(int j, int k) {
		drawFrame(j, k, false, 0, 0);
	}
	/*------------------------------------------------------------------
	 * drawFrame — draws a type-1 frame's sprite, easing it in by its
	 * offset and waiting out its delay.
	 *------------------------------------------------------------------*/
	private static void drawFrame(int j, int index, boolean flag, int tx, int ty) {
		int e = 0 + tx;
		int _e = 0 + ty;
		int l = 0;
		short[] arr;
		short atlasIdx = (arr = spriteData[j][index])[6];
		short frameIdx = arr[7];
		if ((l = arr[18]) < 0) l = arr[8];
		int delay = arr[15];
		int offX = arr[16];
		int offY = arr[17];
		Canvas layerCanvas;
		// Only layers 37 and 39 use bigSprites, taking slot 20 as index 0.
		if ((j == 37 || j == 39) && atlasIdx >= 20) {
			layerCanvas = bigSprites[atlasIdx - 20];
		} else {
			layerCanvas = cachedSprites[atlasIdx];
		}
		if (layerCanvas == null) return;
		// The easing offset applies only when frameCount is -1 or 1 or frameTicks is 0.
		if (frameCount == -1 || frameCount == 1 || frameTicks == 0L) {
			int num = baseTime - lineCounter - (int) frameTicks;
			int startX = -(offX * hurtTicks) / 100;
			int startY = -(offY * hurtTicks) / 100;
			int step;
			// A non-negative step eases using triangular sums. For example, with frameLen1 of 4
			// the total len is 10, and step 3 gives done = 3+4 = 7, so the offset is startX plus
			// 3/10 of offX. Step 0 or 1 gives just startX.
			if ((step = (num - delay) * frameCounter / 1000) >= 0) {
				int frameLen1 = (baseTime - lineCounter) * frameCounter / 1000;
				int len = 0;
				int done = 0;
				for (int off = 1; off <= frameLen1; off++) {
					len += off;
					if (off >= step) done += off;
				}
				e += startX + offX * (len - done) / len;
				_e += startY + offY * (len - done) / len;
			} else {
				// A negative step scales startX by the share of 1..frameLen1 that is at least
				// -step.
				int frameLen1 = lineCounter * frameCounter / 1000;
				int k1 = 0;
				int done = 0;
				for (int l1 = 1; l1 <= frameLen1; l1++) {
					k1 += l1;
					if (l1 >= -step) done += l1;
				}
				e += startX * done / k1;
				_e += startY * done / k1;
			}
		}
		int startDelay = delay;
		// The delay in field 15 counts down by deltaTime, stopping at 0.
		if (delay != 0) {
			delay -= deltaTime;
			if (delay < 0) delay = 0;
			arr[15] = (short) delay;
		}
		// On the call where the delay runs out, the frame is restored from the pristine copy and
		// nothing is drawn. Because the restore copies back the original delay, field 15 is then
		// zeroed again.
		if (delay == 0 && startDelay > 0) {
			restoreFrame(j, index);
			arr[15] = (short) 0;
			return;
		}
		if (delay != 0) return;
		// The value from getPosition is given back to setAlpha at the end, so the alpha taken from
		// field 9 when field 10 is 1 affects only this draw.
		int _alpha = layerCanvas.getPosition();
		if (arr[10] == 1) layerCanvas.setAlpha(arr[9]);
		// A negative animation draws part frameIdx. Otherwise the frame is drawn with the
		// animation bits cleared and shifted by offX and offY, unless it is a bit-1024 animation
		// whose finished flag (field 13) is set.
		if (l < 0) layerCanvas.drawPart(buffer, frameIdx, e + arr[2], _e + arr[3], 0, 0);
		else if ((l & 1024) == 0 || arr[13] == 0)
			layerCanvas.drawFrameAt(buffer, l & -1537, frameIdx, e + offX + arr[2], _e + offY + arr[3], 0);
		layerCanvas.setAlpha(_alpha);
	}
}
