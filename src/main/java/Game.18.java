/*
 * Keeps all game state in static fields and advances one frame per update() call. Each call
 * releases a held key, finishes a pending screen switch, and sends numbered events through
 * handleEvent2. It then moves particles and emitters, resets chord state on request, and runs a
 * debug panel and a modal overlay panel. Last, it draws an optional FPS counter. Particles are
 * rows of cellValues counted by cursorIdle; emitters are rows of cellGrid counted by cursorY3, and
 * emitters append new rows to cellValues. The steps run in a fixed order: the screen commit comes
 * before input, input before particles, and particles before playback and drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Game extends Clock implements EmptyArrays {
    private static Player musicPlayer;
    private static int animTick;
    /**
     * Only element 1 is read here: it draws the FPS text, and the counter is skipped while it or
     * its content is null.
     */
    public static Canvas[] sprites2;
    private static int cfgFlags;
    private static int frameCount;
    private static long frameTicks;
    private static boolean busy2;
    private static int frameCount2;
    /**
     * Frames per second over the last measured window of at least one second, never stored below
     * 7.
     */
    private static int fps;
    private static long elapsedTime;
    private static Bitmap background;
    private static Graphics graphics;
    public static long lastFrameTime;
    private static boolean dirty2;
    /**
     * Time base for the key-repeat timeout checked on screens 14 and 19.
     */
    private static long lastTickTime;
    private static int heldKey;
    private static boolean keyHeld;
    private static int bufferWidth;
    private static int menuIndex;
    private static int cellWidth2;
    /**
     * Particle rows as read by update(): [0] kind bits (negative rows are skipped), [1],[2]
     * position and [3],[4] last position in 8.8 fixed point, [6] remaining life in ms, [8],[9]
     * velocity, [12],[13] acceleration, [17] frame, [18] frame-time accumulator and [19] remaining
     * loops.
     */
    private static int[][] cellValues;
    /**
     * Emitter rows: [0] is -1 when free, [10] spawn rate, [11] start delay, [12] spawns left, [20]
     * carried time and [22] an effect id or -1; other columns are copied into each spawned
     * particle.
     */
    private static int[][] cellGrid;
    /**
     * Number of live rows at the front of cellValues; spawning writes at this index and stops at
     * 225.
     */
    private static int cursorIdle;
    /**
     * Number of live rows at the front of cellGrid; freed rows are swapped behind this count.
     */
    private static int cursorY3;
    private static int focusIndex;
    /**
     * Set to 1 for particles whose kind has bit 0x80; writes are limited to indices below 40.
     */
    private static byte[] dirtyFlags;
    /**
     * Screen that was active before the last committed switch; left unchanged when the switch
     * targets the same screen.
     */
    private static int currentScreen;
    public static int screenId;
    /**
     * Target of a pending screen switch; -1 once the switch is committed.
     */
    private static int currentLayer;
    /**
     * A screen switch is pending; it commits only when pauseFrames is 0.
     */
    private static boolean dirty;
    /**
     * One-shot flag set on commit; the next check resets the animation timers and sends event 0.
     */
    private static boolean hintShown;
    private static int animationTicks;
    private static int animationTimer;
    public static int cameraX3;
    private static int blinkTimer2;
    private static boolean isLoaded;
    private static boolean clipped;
    private static int baseTime;
    static short[][][] spriteData;
    private static short[][][] tileData;
    private static int blinkPhase;
    private static int[] rowCounts;
    private static int[] buttonIds;
    private static int[] columnOffsets;
    private static boolean bulletFired;
    /**
     * Overlay mode: while set, the panel chosen by bonusCount is drawn over the scene and input
     * goes through updateFrame.
     */
    private static boolean inputLocked;
    private static boolean menuFlagA;
    private static boolean ducking;
    /**
     * Chooses the overlay panel layout; any value outside 0 to 7 closes the overlay on the next
     * drawn frame.
     */
    private static int bonusCount;
    private static int jumpCount;
    private static int airTicks;
    private static String helpText;
    private static String subtitleText;
    private static boolean bonusActive;
    private static boolean boardDirty;
    private static boolean flagZ;
    private static Sprite cursorA;
    private static Sprite cursorB;
    private static long lastMoveTime;
    private static boolean hasSave;
    private static boolean demoMode;
    /**
     * A pending screen switch is held back while this is nonzero.
     */
    private static int pauseFrames;
    private static boolean exitRequested;
    private static boolean drawBorder;
    /**
     * Read with a stride of three for three slots; -1 marks an empty slot.
     */
    public static int[] abilitySlots;
    private static int timeLeftSec;
    private static int cost;
    private static int costIndex;
    private static int[] activeSlots;
    private static Sprite currentDialog;
    private static int pendingKind;
    static boolean hardMode;
    private static int phase2;
    /**
     * Indexed by ability minus one for abilities 1 to 7 to get the level shown in the overlay.
     */
    static int[] itemValues;
    private static boolean loadingDone;
    /**
     * Entry 9 turns on the FPS counter at the end of update().
     */
    private static boolean[] cheatFlags;
    private static int bonusThousands;
    private static int noteLast;
    private static int noteNext;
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
    private static boolean chordOn;
    private static boolean bassOn;
    private static int introTimer;
    private static boolean introDone;
    private static int activeCount2;
    private static boolean hasShownHint;
    private static int repaintCount;
    public static int gameMode;
    private static int messageId;
    public static int cheatIndex;
    public static boolean debugMode2;
    private static boolean blinkActive;

    // Per-frame update: key release, screen transitions, particles, overlays and the FPS counter
    public final void update() {
        Game self = this;

        // Outside screens 14 and 19 the held key is released at once; there it repeats until a timeout
        if (screenId != 14 && screenId != 19
                || keyHeld && (heldKey == -8 ? System.currentTimeMillis() - lastTickTime > 100L : System.currentTimeMillis() - lastTickTime > 200L)) {
            // Outside screens 14 and 19 this branch runs on every frame, so keyReleased is also
            // called with -1 when no key is held.
            keyHeld = false;
            keyReleased(heldKey);
            heldKey = -1;
        }

        // bulletFired is cleared here and tested after playback; if anything in between sets it,
        // updateTransition is skipped for this frame.
        isLoaded = false;
        bulletFired = false;
        // Counts down by the frame time and can end slightly below zero; it is set to 2500 on
        // screens 4 and 7 when key 19 is seen and forced to 0 on every other screen.
        if (blinkTimer2 > 0) {
            blinkTimer2 -= Clock.delta;
        }
        // clipped makes event 3 fire once per pending switch. Later frames only wait for
        // pauseFrames to reach 0 before the target becomes screenId.
        if (dirty) {
            if (!clipped) {
                self.handleEvent2(3);
                clipped = true;
            }
            if (pauseFrames == 0) {
                exitRequested = false;
                dirty = false;
                hintShown = true;
                if (currentLayer != screenId) {
                    currentScreen = screenId;
                }
                screenId = currentLayer;
                currentLayer = -1;
            }
        }
        // Runs on the same frame as the commit, so the new screen starts with zeroed animation
        // counters and cameraX3 at -100.
        if (hintShown) {
            hintShown = false;
            animationTicks = 0;
            animationTimer = 0;
            cameraX3 = -100;
            self.handleEvent2(0);
        }
        if (screenId == 4 || screenId == 7) {
            if (Clock.currentKey == 19 || Game.keyCode() == 19) {
                blinkTimer2 = 2500;
            }
        } else {
            blinkTimer2 = 0;
        }
        // Without the overlay, event 1 handles input; if that call turns the overlay on,
        // updateFrame runs in the same frame. With the overlay on, event 1 is sent only while
        // menuFlagA is set.
        if (!inputLocked) {
            self.handleEvent2(1);
            if (inputLocked) {
                updateFrame();
            }
        } else {
            if (menuFlagA) {
                self.handleEvent2(1);
            }
            updateFrame();
        }
        self.handleEvent2(6);
        animationTicks++;
        animationTimer += Clock.delta;
        // cameraX3 starts at -100 after a screen change and counts up in ms only while frameCount
        // is 0 and frameTicks equals baseTime.
        if (frameCount == 0 && frameTicks == baseTime) {
            cameraX3 += Clock.delta;
        }
        if (!loadingDone || screenId == 14) {
            // Frame time in seconds as 8.8 fixed point and its square. For example, 100 ms gives
            // physicsDt 25 and dragDt 625>>8 = 2, while 40 ms gives 10 and 0, so the acceleration
            // term of the position step drops out for short frames.
            int physicsDt = (Clock.delta << 8) / 1000;
            int dragDt = (physicsDt * physicsDt) >> 8;
            // Above 100 live particles, animation runs faster for some of them, picked by index:
            // with a 40 ms frame, the fast rate adds 80 and the slow rate adds (80+40)>>1 = 60.
            int fastDecay = cursorIdle > 100 ? Clock.delta << 1 : Clock.delta;
            int slowDecay = cursorIdle > 100 ? ((Clock.delta << 1) + Clock.delta) >> 1 : Clock.delta;

            // After removeSlot the index is stepped back, so the slot at p is handled again on the
            // next pass of the loop.
            for (int p = 0; p < cursorIdle; p++) {
                if (cellValues[p][0] < 0) continue;
                cellValues[p][6] -= Clock.delta;
                if (cellValues[p][6] <= 0) {
                    removeSlot(p);
                    p--;
                    continue;
                }
                // Position advances by velocity times delta plus acceleration times dragDt, all
                // shifted down by 8; velocity is updated after the position, using physicsDt.
                cellValues[p][3] = cellValues[p][1];
                cellValues[p][4] = cellValues[p][2];
                cellValues[p][1] += (cellValues[p][8] * Clock.delta + cellValues[p][12] * dragDt) >> 8;
                cellValues[p][2] += (cellValues[p][9] * Clock.delta + cellValues[p][13] * dragDt) >> 8;
                cellValues[p][8] += (cellValues[p][12] * physicsDt) >> 8;
                cellValues[p][9] += (cellValues[p][13] * physicsDt) >> 8;
                // Kind low nibble 2 marks an animated sprite particle. If findSprite returns null,
                // the rest of the row's work, including the 0x80 marking, is skipped for this
                // frame.
                if ((cellValues[p][0] & 0xF) == 2) {
                    Canvas sprite = findSprite(p);
                    if (sprite == null) continue;
                    switch (p & 3) {
                        case 0:
                            cellValues[p][18] += Clock.delta;
                            break;
                        case 1:
                            cellValues[p][18] += fastDecay;
                            break;
                        case 2:
                        case 3:
                            cellValues[p][18] += slowDecay;
                            break;
                    }
                    int animSeq = cellValues[p][16];
                    int animFrm = cellValues[p][17];
                    sprite.setSequence(cellValues[p][14]);
                    // Frame durations are multiplied by 40 to get ms, and the while loop below
                    // uses up as many frames as the accumulated time covers.
                    int durMs = sprite.frameDuration(animSeq, animFrm) * 40;
                    boolean killed = false;
                    while (cellValues[p][18] > durMs) {
                        cellValues[p][18] -= durMs;
                        if (cellValues[p][17] < sprite.frameCount(animSeq) - 1) {
                            cellValues[p][17]++;
                            durMs = sprite.frameDuration(animSeq, cellValues[p][17]) * 40;
                        } else if (cellValues[p][19] == 0) {
                            removeSlot(p);
                            p--;
                            killed = true;
                            break;
                        } else {
                            cellValues[p][17] = 0;
                            durMs = sprite.frameDuration(animSeq, 0) * 40;
                            if (cellValues[p][19] > 0) {
                                cellValues[p][19]--;
                            }
                        }
                    }
                    if (killed) continue;
                }
                if ((cellValues[p][0] & 0x80) != 0) {
                    int cx = cellValues[p][1] >> 8;
                    int cy = cellValues[p][2] >> 8;
                    int cell = (cy * bufferWidth + cx) / 0;
                    int idx = cell << 1;
                    if (cx >= cellWidth2) {
                        idx++;
                    }
                    // Only the first 40 entries of dirtyFlags are written.
                    if (idx < 40) {
                        dirtyFlags[idx] = 1;
                    }
                }
            }
            // A freed row is swapped with the last live row. Because p still advances, the row
            // moved into slot p is not processed until the next frame.
            for (int p = 0; p < cursorY3; p++) {
                if (cellGrid[p][0] == -1) {
                    int[] tmp = cellGrid[p];
                    cellGrid[p] = cellGrid[cursorY3 - 1];
                    cellGrid[cursorY3 - 1] = tmp;
                    cellGrid[cursorY3 - 1][0] = -1;
                    cursorY3--;
                    continue;
                }
                // An emitter does nothing until its start delay has counted down to zero or below.
                if (cellGrid[p][11] > 0) {
                    cellGrid[p][11] -= Clock.delta;
                }
                if (cellGrid[p][11] > 0) continue;
                // Spawns are rate times carried ms, shifted down by 8; the time not used is
                // carried over. For example, rate 64 with carry 40 gives 10 spawns and a remainder
                // of 40 - 2560/64 = 0. Rate 10 with carry 20 gives 0 spawns, so all 20 ms carry
                // forward. Rate 0 always gives 0, so the division is never reached.
                int carry = Clock.delta + cellGrid[p][20];
                int spawnCount;
                if ((spawnCount = (cellGrid[p][10] * carry) >> 8) == 0) {
                    cellGrid[p][20] = carry;
                } else {
                    cellGrid[p][20] = carry - (spawnCount << 8) / cellGrid[p][10];
                }
                for (int s = 0; s < spawnCount; s++) {
                    // An exhausted emitter is swapped out like a freed one, but p is stepped back
                    // so the row moved into its place is processed this frame.
                    if (cellGrid[p][12] <= 0) {
                        int[] tmp = cellGrid[p];
                        cellGrid[p] = cellGrid[cursorY3 - 1];
                        cellGrid[cursorY3 - 1] = tmp;
                        cellGrid[cursorY3 - 1][0] = -1;
                        cursorY3--;
                        p--;
                        break;
                    }
                    // Subtracting twice a random value from the spread centres the random offset
                    // near zero around the base velocity.
                    int vx = cellGrid[p][4];
                    if (cellGrid[p][6] > 0) {
                        vx += cellGrid[p][6] - (Clock.random(0, cellGrid[p][6]) << 1);
                    }
                    int vy = cellGrid[p][5];
                    if (cellGrid[p][7] > 0) {
                        vy += cellGrid[p][7] - (Clock.random(0, cellGrid[p][7]) << 1);
                    }
                    // The spawn is counted here even when the particle is dropped later because
                    // cellValues is full.
                    cellGrid[p][12]--;

                    int kind = cellGrid[p][0];
                    int posX = cellGrid[p][1];
                    int posY = cellGrid[p][2];
                    int maxVy = cellGrid[p][3];
                    int spd = cellGrid[p][15];
                    int symRot = cellGrid[p][16];
                    int targetX = cellGrid[p][13];
                    int targetY = cellGrid[p][14];
                    int nvx = cellGrid[p][8];
                    int nvy = cellGrid[p][9];
                    int spreadR = cellGrid[p][17];
                    int orbR = cellGrid[p][16];
                    int orbA = cellGrid[p][17];
                    int swirl = cellGrid[p][15];
                    int halo = cellGrid[p][19];
                    int haloL = cellGrid[p][18];
                    int orbS = cellGrid[p][21];

                    // Spawn one particle; when crowded, age random ones so they expire sooner
                    int idx2 = cursorIdle;
                    if (idx2 > 50) {
                        cellValues[Clock.random(0, idx2)][18] += Clock.random(0, 200);
                        cellValues[Clock.random(0, idx2)][18] += Clock.random(0, 200);
                        if (idx2 > 200) {
                            removeSlot(Clock.random(0, idx2));
                            idx2 = cursorIdle;
                        }
                    }
                    // When the row is complete, [14], [15] and [16] hold emitter columns 15, 16
                    // and 17. The later writes replace the earlier ones, so the random add to [16]
                    // does not remain. [19] holds column 18, [20] column 19 and [21] column 21.
                    if (idx2 < 225) {
                        // The stored kind drops bit 0x10, so homing is applied only here at spawn
                        // time.
                        cellValues[idx2][0] = kind & ~16;
                        cellValues[idx2][14] = spd;
                        cellValues[idx2][15] = symRot;
                        // Previous position equals the start position, so the first frame's
                        // movement starts from the spawn point.
                        cellValues[idx2][1] = posX << 8;
                        cellValues[idx2][2] = posY << 8;
                        cellValues[idx2][3] = cellValues[idx2][1];
                        cellValues[idx2][4] = cellValues[idx2][2];
                        cellValues[idx2][16] = spreadR + Clock.random(0, 2);
                        cellValues[idx2][15] = orbR;
                        cellValues[idx2][14] = swirl;
                        cellValues[idx2][16] = orbA;
                        cellValues[idx2][19] = haloL;
                        cellValues[idx2][20] = halo;
                        cellValues[idx2][17] = 0;
                        cellValues[idx2][18] = 0;
                        cellValues[idx2][21] = orbS;
                        if ((kind & 0x100) != 0) {
                            focusIndex++;
                        }
                        if ((kind & 0x10) != 0) {
                            // Homing particle: aim the acceleration at the target point
                            int dx = targetX - posX;
                            int dy = targetY - posY;
                            // (a ^ b) < 0 when the signs differ, so each velocity component is
                            // flipped to point the same way as the offset to the target.
                            if ((dx ^ vx) < 0) {
                                vx = -vx;
                            }
                            if ((dy ^ vy) < 0) {
                                vy = -vy;
                            }
                            int dist = inverseSqrt(((dx * dx + dy * dy) << 8) + Clock.sqrtBias);
                            // nx is built from the dot product and ny from the cross product of
                            // velocity and offset, both passed through Clock.scale with dist.
                            int nx = Clock.scale(vx * dx + vy * dy, dist);
                            int ny = Clock.scale(vy * dx - vx * dy, dist);
                            int v = Clock.scale((inverseSqrt(nx * nx + (nvx * dist >> 9)) >> 4) - nx, nvx) << 10;
                            // The sideways term is used only when v is positive; otherwise the
                            // acceleration points straight along the line to the target.
                            int bias;
                            if (v > 0) {
                                bias = Clock.scale(-(ny << 19), v);
                            } else {
                                bias = 0;
                            }
                            int accel = nvx << 8;
                            cellValues[idx2][6] = v >> 8;
                            // Acceleration is the along-line part accel plus bias along the
                            // perpendicular (-dy, dx); life comes from v instead of emitter column
                            // 3.
                            cellValues[idx2][12] = Clock.scale(dx * accel, dist) + Clock.scale(-dy * bias, dist);
                            cellValues[idx2][13] = Clock.scale(dy * accel, dist) + Clock.scale(dx * bias, dist);
                        } else {
                            // Non-homing particles take their life from emitter column 3 and a
                            // constant acceleration from columns 8 and 9, shifted into 8.8.
                            cellValues[idx2][6] = maxVy;
                            cellValues[idx2][12] = nvx << 8;
                            cellValues[idx2][13] = nvy << 8;
                        }
                        cellValues[idx2][8] = vx << 8;
                        cellValues[idx2][9] = vy << 8;
                        cursorIdle++;
                    }
                    // The effect starts once per spawn attempt, even when the particle itself was
                    // not added.
                    if (cellGrid[p][22] != -1) {
                        startEffect(cellGrid[p][22], false);
                    }
                }
            }
        }

        self.updatePlayback();
        // Timestamp taken after particles and playback but before any drawing of this frame.
        lastFrameTime = System.currentTimeMillis();
        if (!bulletFired) {
            self.updateTransition(false, -1);
        }
        bassOn = false;
        // chordBass and chordIndex are set to -1 first, so noteLast, noteNext, chordRoot and
        // chordType all become -1 as well. chordOn is true only during the pointerReleased(-1, -1)
        // call.
        if (dirty2) {
            chordBass = -1;
            chordIndex = -1;
            chordOn = true;
            noteLast = chordBass;
            noteNext = chordIndex;
            chordC = -1;
            chordD = -1;
            chordA = -1;
            chordB = -1;
            chordE = -1;
            chordF = -1;
            chordRoot = chordBass;
            chordType = chordIndex;
            chordBass = -1;
            chordIndex = -1;
            self.pointerReleased(-1, -1);
            chordOn = false;
            dirty2 = false;
        }
        // The label lets state 2 leave the whole panel early when frame value (48, 6, 9) is zero,
        // skipping the update at the end.
        debugPanel:
        if (debugMode2) {
            // Layer 48 is loaded on first use and kept afterwards.
            if (spriteData[48] == null) {
                refreshSpriteCache(48);
            }
            // For gameMode 1, cheatIndex picks the header variant and the item flag arguments.
            // Case 2 also sets messageId, which the later drawing pass compares.
            switch (gameMode) {
                case 1:
                    switch (cheatIndex) {
                        case 1:
                            drawHeader(false);
                            setItemFlags(true, 3, 25, 135);
                            break;
                        case 2:
                            setItemFlags(false, 0, 0, 0);
                            messageId = 6241;
                            drawHeader(true);
                            break;
                        case 3:
                            drawHeader(false);
                            setItemFlags(true, 3, 160, 170);
                            break;
                        case 4:
                            setItemFlags(false, 0, 0, 0);
                            drawHeader(false);
                            break;
                        case 5:
                            drawHeader(false);
                            setItemFlags(true, 3, 160, 160);
                            break;
                        case 6:
                            setItemFlags(false, 0, 0, 0);
                            drawHeader(false);
                            break;
                        case 7:
                            drawHeader(false);
                            setItemFlags(true, 3, 24, 175);
                            break;
                        case 8:
                            drawHeader(false);
                            setItemFlags(true, 3, 25, 135);
                            break;
                        case 9:
                            drawHeader(false);
                            setItemFlags(true, 3, 160, 170);
                            break;
                        case 10:
                            setItemFlags(false, 0, 0, 0);
                            drawHeader(false);
                            break;
                    }
                    break;
            }
            boolean showLabel = !inputLocked;
            self.refreshTargets(48, showLabel);
            int state;
            switch (state = self.findSelectableFrame(48)) {
                case 2:
                    blinkPhase = 0;
                    short hitFlag;
                    if ((hitFlag = self.getFrameValue(48, 6, 9)) != 0) {
                        self.tickTimer();
                        break;
                    }
                    break debugPanel;
            }
            short hitFlag;
            // Other states come here directly; state 2 comes here only after tickTimer, and the
            // frame value is set to one of two fixed values by the hit flag.
            if ((hitFlag = self.getFrameValue(48, 6, 9)) == 0) {
                setFrameValue(48, 3, 7, 56);
            } else {
                setFrameValue(48, 3, 7, 43);
            }
        }
        if (inputLocked) {
            // The scene is drawn once into a screen-sized bitmap, made on first need, by pointing
            // Clock at that bitmap's Graphics during event 2. Clock is then pointed back at
            // Clock.screen. Clearing boardDirty keeps later frames from drawing the scene again.
            if (boardDirty && bonusActive) {
                if (background == null) {
                    int iW = Clock.screenWidth;
                    int iH = Clock.screenHeight;
                    background = Bitmap.create(iW, iH);
                }
                if (graphics == null) {
                    graphics = background.image.getGraphics();
                }
                Clock.useGraphics(graphics);
                self.handleEvent2(2);
                Clock.useGraphics(Clock.screen);
                boardDirty = false;
            }
            // Ducking uses the saved background when it is current; otherwise the scene is drawn
            // live, but only when busy2 or a press is set.
            if (ducking) {
                if (bonusActive && !boardDirty) {
                    Clock.blit(Clock.buffer, background, 0, 0, 20, true);
                } else if (busy2 || Clock.pressed) {
                    self.startTransition(false, !exitRequested);
                    self.handleEvent2(2);
                }
            }
            self.startTransition(true, !exitRequested);
            if (screenId == 14) {
                self.drawBlinkEffect();
            } else {
                self.renderEntities();
            }
            int iW = Clock.screenWidth;
            int iH = Clock.screenHeight;
            Clock.clearArea(Clock.buffer, 0, 0, iW, iH, true);
            // With bonusActive the tile is drawn and flagZ cleared; otherwise it is drawn on every
            // frame off screen 14 and flagZ stays set.
            if (flagZ && bonusActive) {
                self.drawTile(25, 18, 0, 0);
                flagZ = false;
            } else if (flagZ && screenId != 14) {
                self.drawTile(25, 18, 0, 0);
            }
            // Every layout draws from layer 25, and the default branch closes the overlay instead
            // of drawing.
            switch (bonusCount) {
                case 0:
                    introDone = true;
                    self.activateFrame(25, 25);
                    self.drawTextBlock(helpText, 25, 29, jumpCount, airTicks, false);
                    int timer = introTimer;
                    self.drawTextBlock(subtitleText, 25, 31, jumpCount, airTicks, false);
                    self.activateFrameAt(25, 38, jumpCount, airTicks);
                    if (introTimer == 0 || introTimer == -1) {
                        self.drawSprite(cursorA);
                    }
                    break;
                case 1:
                    introDone = true;
                    self.activateFrameAt(25, 16, jumpCount, airTicks);
                    self.activateFrameAt(25, 17, jumpCount, airTicks);
                    if (introTimer == 5) {
                        self.drawMarker(25, 6, false, jumpCount, airTicks);
                        self.drawMarker(25, 7, false, jumpCount, airTicks);
                        self.drawSprite(cursorA);
                    } else if (introTimer == 6) {
                        self.drawMarker(25, 6, false, jumpCount, airTicks);
                        self.drawMarker(25, 8, false, jumpCount, airTicks);
                        self.drawSprite(cursorA);
                    } else if (introTimer == 7) {
                        self.drawMarker(25, 6, false, jumpCount, airTicks);
                        self.drawMarker(25, 9, false, jumpCount, airTicks);
                        self.drawSprite(cursorA);
                    }
                    break;
                case 2:
                    self.drawTile(25, 64, 0, 0);
                    // Icon 54 shows only while the accumulated animation time modulo 20 is below
                    // 10.
                    if (animationTimer % 20 < 10) {
                        self.drawIcon(25, 54);
                    }
                    self.activateFrame(25, 52);
                    self.drawIcon(25, 53);
                    int spacing = 0;
                    // With one active slot, half the gap between frames 57 and 59 shifts slot 0
                    // toward the centre. For example, column 3 values of 100 and 140 give spacing
                    // 40 and offset 120.
                    if (activeCount2 == 1) {
                        spacing = tileData[25][59][3] - tileData[25][57][3];
                    }
                    if (hardMode) {
                        self.activateFrame(25, 61);
                        self.activateFrame(25, 62);
                        String label = Clock.insertValue(shapeArabicText(496), "" + Clock.formatNumber((long) timeLeftSec, animTick));
                        self.drawText(label, 25, 60);
                    }
                    // Slots 0 to 2 use frames 57, 59 and 61 and text rows 56, 58 and 60. Ability 0
                    // shows level 0, abilities 1 to 7 show their item value plus one, and 17, 18,
                    // 20, 21 and 22 map to fixed levels. Any other ability shows level 1.
                    for (int sl = 0; sl < 3; sl++) {
                        int ability;
                        if ((ability = abilitySlots[sl * 3]) == -1) {
                            continue;
                        }
                        int level = 1;
                        switch (ability) {
                            case 0:
                                level = 0;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                level = itemValues[ability - 1] + 1;
                                break;
                            case 17:
                                level = 7;
                                break;
                            case 18:
                                level = 8;
                                break;
                            case 20:
                                level = 10;
                                break;
                            case 21:
                                level = 20;
                                break;
                            case 22:
                                level = 21;
                                break;
                        }
                        int spr = tileData[25][57][3];
                        int off = spr + spacing / 2;
                        if (activeCount2 == 1 && sl == 0) {
                            self.setFrameValue(25, 57, 3, off);
                        }
                        self.setFrameValue(25, 57 + (sl << 1), 7, level);
                        self.setFrameValue(25, 57 + (sl << 1), 11, 1);
                        self.activateFrame(25, 57 + (sl << 1));
                        int py = 56 + (sl << 1);
                        int pz = 25;
                        int pw = 86;
                        self.drawTextAligned(shapeArabicText(86), 25, py, 0, 0);
                    }
                    break;
                case 3:
                    self.activateFrame(25, 65);
                    if (isCellLocked(25, 65)) {
                        self.activateFrame(25, 73);
                        self.activateFrameOrigin(25, 71);
                        self.drawIcon(25, 67);
                        self.drawIcon(25, 68);
                        self.drawSprite(cursorA);
                        self.drawSprite(cursorB);
                    }
                    break;
                case 4:
                    introDone = true;
                    self.activateFrame(25, 44);
                    self.activateFrameOrigin(25, 50);
                    self.drawIcon(25, 46);
                    self.drawIcon(25, 47);
                    self.drawSprite(cursorB);
                    drawBorder = true;
                    break;
                case 5:
                    introDone = true;
                    self.activateFrame(25, 74);
                    self.drawIcon(25, 76);
                    switch (introTimer) {
                        case 1:
                            self.drawTextAligned(shapeArabicText(48), 25, 77, 0, 0);
                            break;
                        case 9:
                            self.drawTextAligned(shapeArabicText(550), 25, 77, 0, 0);
                            break;
                    }
                    self.activateFrameOrigin(25, 80);
                    break;
                case 6:
                    introDone = true;
                    self.activateFrame(25, 75);
                    self.activateFrame(25, 85);
                    // Text id is 542 plus pendingKind, and the dialog frame is the slot value plus
                    // 12. On screen 14 in phase2 2, fixed values replace both.
                    int kind = 542 + pendingKind;
                    if (screenId == 14 && phase2 == 2) {
                        kind = 563;
                    }
                    self.drawText(shapeArabicText(kind), 25, 77);
                    self.drawText(bonusThousands + "", 25, 86);
                    self.activateFrameOrigin(25, 83);
                    self.activateFrameOrigin(25, 80);
                    self.setLabel(25, 84, cost + "");
                    currentDialog.posX = 160;
                    currentDialog.posY = 75;
                    int frame = activeSlots[costIndex];
                    if (screenId == 14 && phase2 == 2) {
                        frame = 3;
                    }
                    currentDialog.setFrame(frame + 12, -1);
                    self.drawSprite(currentDialog);
                    break;
                case 7:
                    introDone = true;
                    self.activateFrame(25, 74);
                    self.drawText(shapeArabicText(576), 25, 76);
                    self.drawTextAligned(shapeArabicText(575), 25, 77, 0, -20);
                    self.activateFrameOrigin(25, 80);
                    break;
                default:
                    inputLocked = false;
                    blinkActive = true;
                    repaintCount = 0;
                    break;
            }
            // Key 19 pans to frame 80 in every open layout; layout 6 also pans to frame 83 for
            // keys 5 and 11. A closed overlay takes no keys here.
            int keyCode = Clock.keyCode();
            switch (bonusCount) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    if (keyCode == 19) {
                        self.setPanOffset(25, 80);
                    }
                    break;
                case 6:
                    if (keyCode == 5 || keyCode == 11) {
                        self.setPanOffset(25, 83);
                    }
                    if (keyCode == 19) {
                        self.setPanOffset(25, 80);
                    }
                    break;
            }
        } else {
            // Without the overlay, event 2 draws the scene straight to the screen.
            self.handleEvent2(2);
        }
        // Runs after the scene and overlay are drawn; tables are reset every frame whether or not
        // the commands ran.
        if (screenId != 14) {
            self.renderCommands(3);
        }
        self.resetTables();
        // The debug layer is drawn over everything except on screens 14 and 4, and some cases draw
        // only on one particular screen.
        if (debugMode2 && screenId != 14 && screenId != 4) {
            switch (gameMode) {
                case 1:
                    switch (cheatIndex) {
                        case 0:
                            if (screenId == 19) {
                                self.drawLayerAtOrigin(48);
                                self.activateFrameOrigin(27, 1);
                            }
                            break;
                        case 1:
                            self.drawLayerAtOrigin(48);
                            self.activateFrameOrigin(27, 18);
                            break;
                        case 2:
                            if (screenId == 20) {
                                self.drawLayerAtOrigin(48);
                                if (hasShownHint) {
                                    self.activateFrame(30, 27);
                                }
                            }
                            break;
                        case 3:
                            self.drawLayerAtOrigin(48);
                            self.activateFrameOrigin(30, 6);
                            break;
                        case 5:
                            if (screenId == 23) {
                                self.drawLayerAtOrigin(48);
                                if (hasShownHint) {
                                    self.activateFrameOrigin(38, 16);
                                }
                            }
                            break;
                        case 6:
                            self.drawLayerAtOrigin(48);
                            break;
                        case 7:
                            self.drawLayerAtOrigin(48);
                            self.activateFrameOrigin(27, 1);
                            break;
                        case 8:
                            self.drawLayerAtOrigin(48);
                            self.activateFrameOrigin(27, 18);
                            break;
                        case 9:
                            if (screenId == 20) {
                                self.drawLayerAtOrigin(48);
                                if (hasShownHint) {
                                    self.activateFrameOrigin(30, 6);
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    if (messageId == 6252) {
                        self.setFrameValue(27, 21, 11, 0);
                        self.setFrameValue(48, 3, 3, 179);
                    }
                    self.setFrameValue(48, 6, 8, 0);
                    self.drawLayerAtOrigin(48);
                    break;
            }
        }
        // fps is frames times 1000 divided by the elapsed ms: 30 frames in 1200 ms gives 25.
        // Because the counter is incremented just above, the frameCount2 > 0 test always holds, so
        // lastMoveTime is zeroed once per window.
        if (cheatFlags[9]) {
            frameCount2++;
            long time;
            if ((time = System.currentTimeMillis()) - elapsedTime > 1000L) {
                if (frameCount2 > 0) {
                    int fc = frameCount2;
                    lastMoveTime = 0L;
                }
                if ((fps = (1000 * frameCount2) / (int) (time - elapsedTime)) < 7) {
                    fps = 7;
                }
                frameCount2 = 0;
                elapsedTime = time;
            }
            // A 20-pixel bar is filled across the top of the buffer and the FPS text is drawn on
            // it with sequence 1 of sprites2[1].
            if (sprites2 != null && sprites2[1] != null && sprites2[1].content != null) {
                int iW = Clock.screenWidth;
                int iH = Clock.screenHeight;
                Clock.clearArea(Clock.buffer, 0, 0, iW, iH, true);
                Clock.buffer.setColor(-16777216);
                int oW = Clock.screenWidth;
                Clock.fillRect(Clock.buffer, 0, 0, oW, 20, true);
                sprites2[1].setSequence(1);
                sprites2[1].drawString(Clock.buffer, "FPS:" + fps, 5, 5, 20);
            }
        }
    }
}
