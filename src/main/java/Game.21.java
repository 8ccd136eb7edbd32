/**
 * Runs one menu-and-board screen, numbered 27, through a phase-driven lifecycle, plus a separate
 * intro screen, numbered 25, with a scrollable history list. runPhase expects phase 0 on entry,
 * then 1 for each update, 6 for each pressed key and 2 for each paint, with 3 on exit. All state
 * is static and shared across these calls. loadFlagC marks an open overlay menu. cameraX2 and
 * cameraY3 hold an on-screen cursor inside a 320 by 240 area, and the camera scrolls when the
 * cursor meets a bound. BattleBoard modes 1 and 2 count as unit placing, and they change which
 * selections, keys and bounds apply.
 */
public final class Game extends Clock implements EmptyArrays {
   private static byte[] tileData2;
   public static Canvas[] sprites2;
   private static Canvas activeMenu;
   private static int frameCount;
   private static long frameTicks;
   private static boolean inputLatched;
   private static Bitmap background;
   public static MenuState gameState;
   private static boolean fading;
   private static boolean keyHeld;
   private static int bufferWidth;
   private static int menuIndex;
   private static int cellWidth2;
   private static int[][] cellGrid;
   private static int focusIndex;
   private static int[] rowOffsets;
   private static int currentScreen;
   public static int screenId;
   private static int currentLayer;
   private static int animationTicks;
   private static int animationTimer;
   private static boolean isLoaded;
   private static boolean applyBonuses;
   private static long blinkStartTime;
   private static short[][][] tileData;
   private static int[] layerStamps;
   public static Canvas[] cachedSprites;
   public static int[] activeKeyMap;
   public static int defaultOption;
   private static int[][] cellValues2;
   private static int[] rowCounts;
   private static int[] buttonIds;
   private static int[] itemSlots;
   public static final int[] DEFAULT_KEY_MAP;
   private static int[] defaultLayout;
   private static int[] flags;
   private static int[] flags2;
   private static int historyHead;
   private static int historyBase;
   private static int historySize;
   private static int exitCode;
   private static boolean inputLocked;
   private static Sprite currentDialog;
   private static int[][] blockIds;
   private static int[][] blockSlots;
   private static int[][] blockOccupancy;
   private static int activeCount;
   private static int bonusThousands;
   private static int bonusHundreds;
   private static int[] screenStates;
   private static int noteLast;
   private static int noteNext;
   static int chordA;
   static int chordB;
   private static boolean chordOn;
   public static int cameraMode;
   public static BattleBoard canvasEngine;
   public static int cameraX;
   public static int cameraY;
   private static int lastPlayerX;
   private static int lastPlayerY;
   private static boolean leadOn;
   private static boolean harmonyOn;
   private static boolean arpOn;
   private static int arpIndex;
   private static int cameraX2;
   private static int cameraY3;
   private static int roomPadX;
   private static int roomPadY;
   private static int roomGap;
   private static int roomMargin;
   private static int cursorMarginY;
   private static int moveSpeed;
   private static int maxMoveSpeed;
   private static int[] menuIds;
   private static int menuIndex2;
   public static boolean isTouchMode;
   public static boolean autoRepeat;
   public static boolean loadFlagC;
   private static boolean exitRequested2;
   public static int loadProgress;
   private static int loadTarget;
   private static boolean[] buttonHeld;
   private static boolean isAnimating;
   private static boolean initialized;
   private static int introTimer;
   private static int introDelay;
   private static boolean hasPending;
   private static boolean levelStarted;
   private static boolean hasItems;
   private static boolean bonusDone;
   public static boolean isSelecting;
   public static boolean hasTarget;
   private static int focusX;
   private static int focusY;
   public static int mode;
   public static int levelNumber;
   public static boolean[] floorVisited;
   private static boolean pendingReset;
   public static int gameMode;
   public static int cheatIndex;
   public static boolean debugMode2;


   /**
    * The blocks are separate ifs keyed on phase, so one call runs only the block that matches.
    * Phase 0 builds screen 27, 1 updates it, 6 handles a pressed key, 2 paints, 4 may leave for
    * state 22, and 3 tears down. Phase 2 returns early when arpIndex is not 3.
    */
   private static void runPhase(int phase) {
      if(phase == 0) {
         // initialized is cleared only when entering from screen 4 with neither exitRequested2 nor
         // pendingReset set. That lets phase 1 queue effect 0 again, and only if sound 4 is not
         // already playing.
         if(currentScreen == 4 && !exitRequested2 && !pendingReset) {
            initialized = false;
         }

         // exitRequested2 is consumed here. Selection 21 sets it before changeState(4), so coming
         // back from that path keeps initialized true and skips the effect.
         exitRequested2 = false;
         if(activeMenu != null) {
            activeMenu.release();
            activeMenu = null;
         }

         // arpIndex 3 chooses the gameState refresh path in phase 1 and the full HUD paint in
         // phase 2.
         if(isStageDone()) {
            arpIndex = 3;
         }

         // screenStates[27] is 0 while the entry is reset and 1 once it is set up; phase 3 later
         // sets it to 2.
         initState(27, true, true);
         screenStates[27] = 0;
         resetEntry(27);
         setFlag(27, true);
         screenStates[27] = 1;
         // The cursor starts at the screen centre on every entry.
         cameraX2 = Clock.screenWidth / 2;
         cameraY3 = Clock.screenHeight / 2;
         loadFlagC = false;
         // pendingReset is cleared before handleSelection runs, so the reset selection happens
         // once per flag set.
         if(pendingReset) {
            pendingReset = false;
            handleSelection(levelNumber);
         }

         // activeCount counts the true entries of floorVisited and is shown as label 7. For
         // example, {true, false, true} shows "2".
         activeCount = 0;

         for(int floor = 0; floor < floorVisited.length; ++floor) {
            if(floorVisited[floor]) {
               ++activeCount;
            }
         }

         setResumeItem(MenuState.resumeOn);
         leadOn = false;
         setLabel(27, 7, "" + activeCount);
         bonusDone = false;
         currentDialog = null;
         drawPanel();
      }

      if(phase == 1) {
         // initialized also goes true in several selection cases below, which stops this effect
         // from being queued again during the same visit.
         if(!initialized && !isPlaying(4)) {
            initialized = true;
            queueEffect(0, false, 300);
         }

         // gameState.advance is called only while MenuState.loaded is false. Any other arpIndex
         // drives the camera transition instead.
         if(arpIndex == 3) {
            gameState.refreshMenu();
            if(!MenuState.loaded) {
               gameState.advance();
            }
         } else {
            updateCameraTransition();
         }

         // A pending jump copies ScrollTarget.position into both the camera and the last player
         // position and applies the scroll. It then clears both jump flags, so it runs once. It
         // fires only on screen 4 and only when both coordinates differ from the camera.
         if(MenuState.jumpPending && cameraX != ScrollTarget.position[0] && cameraY != ScrollTarget.position[1] && currentScreen == 4) {
            cameraX = ScrollTarget.position[0];
            cameraY = ScrollTarget.position[1];
            lastPlayerX = ScrollTarget.position[0];
            lastPlayerY = ScrollTarget.position[1];
            applyPendingScroll();
            Sprite.setFrame(0);
            MenuState.jumpPending = false;
            MenuState.jumpDone = false;
         }

         if(!leadOn) {
            refreshTargets(27, !inputLocked);
            int selected = findSelectableFrame(27);
            // In touch mode only selections 81 and 6 pass. In board modes 1 and 2 only 41 to 43
            // pass. For example, in mode 2 without touch, selecting 15 does nothing.
            if((!isTouchMode || selected == 81 || selected == 6) && (BattleBoard.mode != 2 && BattleBoard.mode != 1 || selected == 41 || selected == 42 || selected == 43)) {
               // After autoRepeat is set, by selection 21, the floor label stays up while
               // loadTarget counts to 20 on qualifying frames. Then the label is hidden, the
               // counter goes back to 0 and autoRepeat is cleared.
               if(autoRepeat && loadTarget < 20) {
                  ++loadTarget;
                  showFloorLabel(true);
               } else {
                  autoRepeat = false;
                  loadTarget = 0;
                  showFloorLabel(false);
               }

               // With debugMode2 on, only the selection allowed by gameMode and cheatIndex is handled.
               if(!debugMode2 || (gameMode == 1
                     ? (cheatIndex != 0 && cheatIndex != 7
                        ? (cheatIndex != 1 && cheatIndex != 8 ? cheatIndex != 10 : selected == 19)
                        : selected == 59)
                     : gameMode != 2)) {
                  // The filter works out as follows. In gameMode 1, cheatIndex 0 or 7 allows only
                  // 59, 1 or 8 allows only 19, 10 allows nothing, and any other value allows
                  // everything. gameMode 2 allows nothing, and other modes allow everything.
                  switch(selected) {
                  case 6:
                     restoreFrames();
                     playEffect(16);
                     changeState(22);
                     break;
                  case 15:
                     playEffect(16);
                     loadFlagC = false;
                     initialized = true;
                     changeState(30);
                     break;
                  case 16:
                     changeState(24);
                     break;
                  case 19:
                     playEffect(15);
                     initialized = true;
                     handleLevelEnd();
                     break;
                  case 21:
                     playEffect(16);
                     loadFlagC = false;
                     defaultOption = 19;
                     activeKeyMap = DEFAULT_KEY_MAP;
                     autoRepeat = true;
                     harmonyOn = true;
                     exitRequested2 = true;
                     initialized = true;
                     changeState(4);
                     break;
                  case 41:
                  case 42:
                  case 43: {
                     // Selections 41, 42 and 43 map to buttonHeld indexes 0, 1 and 2. The entry is
                     // cleared again at the end of the case, so the checks below see the button
                     // this selection stands for.
                     int button = selected - 41;
                     buttonHeld[button] = true;
                     if(buttonHeld[0]) {
                        // When the board is threatened, button 0 shows scene 7 with effect 18.
                        // Otherwise it drops the selected unit, sets the hover unit to mode 2 and
                        // the board to mode 0, and removes dead units.
                        if(BattleBoard.threatened) {
                           startScene(7, false, true, false, true, false, 10, 0, 0, Clock.getString(shapeArabicText(575), "0"), null);
                           playEffect(18);
                        } else {
                           BattleBoard.selectedUnit = null;
                           canvasEngine.hoverUnit.setMode(2);
                           // MenuState.selection is updated only on screen 17 in board mode 2,
                           // when the hover unit's sheetCol is not 600 and the board says the
                           // selection is valid. Effect 7 plays either way.
                           if(canvasEngine.hoverUnit.sheetCol != 600 && currentScreen == 17 && BattleBoard.mode == 2) {
                              playEffect(7);
                              if(BattleBoard.isSelectionValid()) {
                                 MenuState.selection = BattleBoard.toStandardKind(canvasEngine.hoverUnit.sheetRow);
                              }
                           } else {
                              playEffect(7);
                           }

                           canvasEngine.setMode(0);
                           Unit.removeDead();
                        }
                     } else if(buttonHeld[2]) {
                        playEffect(16);
                        // In board mode 1, button 2 puts the hover unit back at originX and
                        // originY. In any other mode it sets unit mode 4 and board mode 3 and
                        // cancels the move.
                        if(BattleBoard.mode == 1) {
                           BattleBoard.selectedUnit = null;
                           canvasEngine.placeUnit(canvasEngine.hoverUnit, canvasEngine.originX, canvasEngine.originY);
                           canvasEngine.hoverUnit.setMode(2);
                           canvasEngine.setMode(0);
                        } else {
                           BattleBoard.selectedUnit = null;
                           canvasEngine.hoverUnit.setMode(4);
                           canvasEngine.setMode(3);
                           canvasEngine.cancelMove();
                        }
                     } else if(BattleBoard.mode != 2) {
                        playEffect(16);
                        // Button 1 outside mode 2 reads selectedUnit.width, so a selected unit
                        // must exist when this runs. updateButtons also hides this button in mode
                        // 2.
                        int width = BattleBoard.selectedUnit.width;
                        showMessage(4, shapeArabicText(8), Clock.getString(shapeArabicText(533), "" + width));
                     }

                     buttonHeld[button] = false;
                     break;
                  }
                  case 59:
                     playEffect(16);
                     // Selection 59 toggles the overlay menu and resets mode to -1, which also
                     // affects the isSelecting test in phase 2.
                     mode = -1;
                     hasTarget = false;
                     loadFlagC = !loadFlagC;
                     if(debugMode2 && gameMode == 1 && (cheatIndex == 0 || cheatIndex == 7)) {
                        tickTimer();
                     }
                     break;
                  case 81:
                     defaultOption = 19;
                     // Selection 81 uses itemSlots as the key map, while selection 21 uses
                     // DEFAULT_KEY_MAP. Both set defaultOption to 19 before moving to state 4.
                     activeKeyMap = itemSlots;
                     changeState(4);
                     break;
                  case 126:
                     loadFlagC = false;
                     initialized = true;
                     changeState(16);
                     break;
                  case 128:
                     mode = -1;
                     hasTarget = false;
                     initialized = true;
                     changeState(23);
                     break;
                  default:
                     break;
                  }
               }
            }

            // While the menu is open, frames 18, 8, 35, 41 and 38 get field 8 set to 1, and frame
            // 0 gets field 11 set to 1. Four of these match the menuIds list that key 18 builds.
            // Closing the menu writes 0 back on the next update.
            int highlight = 0;
            if(loadFlagC) {
               highlight = 1;
            }

            setFrameValue(27, 18, 8, highlight);
            setFrameValue(27, 8, 8, highlight);
            setFrameValue(27, 35, 8, highlight);
            setFrameValue(27, 41, 8, highlight);
            setFrameValue(27, 38, 8, highlight);
            setFrameValue(27, 0, 11, highlight);
         }

         collectEntities();
         // Once applyBonuses is set, isAnimating is forced true every update, so the next chord
         // clears it instead of checking a hit.
         if(applyBonuses) {
            isAnimating = true;
         }

         boolean pointerPressed = false;
         // Holding key 11 or 5, with the menu closed and no unit being placed, makes the cursor
         // position the pointer in chordA and chordB.
         if(!loadFlagC && (Clock.isKeyDown(11) || Clock.isKeyDown(5))) {
            boolean placing = BattleBoard.mode == 1 || BattleBoard.mode == 2;
            if(!placing) {
               pointerPressed = true;
               chordA = cameraX2;
               chordB = cameraY3;
            }
         }

         chordOn = false;
         if(isActionTriggered()) {
            chordOn = true;
         }

         // loadProgress counts the frames the pointer is held. Frames 1 to 15 call onRelease, and
         // from frame 16 onPress is called. In debug mode onPress is reached only in gameMode 2. A
         // chord resets the count.
         if(chordA != -1 && chordB != -1 && !isTouchMode && !isAnimating && pointerPressed) {
            ++loadProgress;
            if(loadProgress > 15 && (!debugMode2 || debugMode2 && gameMode == 2)) {
               canvasEngine.onPress(chordA, chordB);
            } else {
               canvasEngine.onRelease(chordA, chordB);
            }
         }

         if(chordOn) {
            if(leadOn) {
               leadOn = false;
            }

            if(isAnimating) {
               isAnimating = false;
            } else {
               // The hit point comes from noteLast and noteNext, with y clamped to 50 to 120; for
               // example, noteNext 200 becomes 120. If key 11 or 5 is held outside placing, the
               // unclamped cursor position is used instead.
               int hitX = noteLast;
               int hitY = noteNext;
               if(hitY > 120) {
                  hitY = 120;
               }

               if(hitY < 50) {
                  hitY = 50;
               }

               if(Clock.getHeldKey() == 11 || Clock.getHeldKey() == 5) {
                  boolean placing = BattleBoard.mode == 1 || BattleBoard.mode == 2;
                  if(!placing) {
                     hitX = chordA;
                     hitY = chordB;
                  }
               }

               if(!loadFlagC) {
                  Unit.checkHit(hitX, hitY);
               }
            }

            loadProgress = 0;
         }

         if(!loadFlagC && !arpOn) {
            boolean placing = BattleBoard.mode == 1 || BattleBoard.mode == 2;
            // The bounds are 50 and 170 by default. While placing they move with the board size:
            // rows 4 and cols 4 give edgeX 50 + 72 = 122 and edgeY 170 - 36 = 134.
            int edgeX = 50;
            int edgeY = 170;
            if(placing) {
               edgeX = 50 + canvasEngine.rows * 36 / 2;
               edgeY = 170 - canvasEngine.cols * 18 / 2;
            }

            if(!Clock.isKeyDown(3) && !Clock.isKeyDown(4) && !Clock.isKeyDown(1) && !Clock.isKeyDown(2) && !Clock.isKeyDown(10) && !Clock.isKeyDown(12) && !Clock.isKeyDown(8) && !Clock.isKeyDown(14) && !Clock.isKeyDown(7) && !Clock.isKeyDown(9) && !Clock.isKeyDown(13) && !Clock.isKeyDown(15)) {
               // With no direction key held, speed drops back to 2. While keys are held it grows
               // by 2 each frame as long as it is below maxMoveSpeed.
               moveSpeed = 2;
            } else {
               int stepX = 0;
               int stepY = 0;
               if(moveSpeed < maxMoveSpeed) {
                  moveSpeed += 2;
               }

               boolean blocked;
               // The key groups are: 3, 10, 13 and 7 move left; 4, 12, 9 and 15 move right; 1, 8,
               // 9 and 7 move up; 2, 14, 13 and 15 move down. So 7, 9, 13 and 15 are diagonals
               // that trigger two groups.
               if(Clock.isKeyDown(3) || Clock.isKeyDown(10) || Clock.isKeyDown(13) || Clock.isKeyDown(7)) {
                  cameraX2 -= moveSpeed;
                  // The cursor stops at roomGap, or at edgeX + roomGap when it is below edgeY.
                  // Reaching the bound sets stepX to -1, so the camera scrolls left instead.
                  blocked = cameraX2 < edgeX + roomGap && cameraY3 > edgeY;
                  if(cameraX2 < roomGap || blocked) {
                     stepX = -1;
                     if(blocked) {
                        cameraX2 = edgeX + roomGap;
                     } else {
                        cameraX2 = roomGap;
                     }
                  }
               }

               if(Clock.isKeyDown(4) || Clock.isKeyDown(12) || Clock.isKeyDown(9) || Clock.isKeyDown(15)) {
                  cameraX2 += moveSpeed;
                  // The right bound is 320 - roomMargin, or 320 - edgeX - roomMargin when the
                  // cursor is below edgeY.
                  blocked = cameraX2 > 320 - edgeX - roomMargin && cameraY3 > edgeY;
                  if(cameraX2 > 320 - roomMargin || blocked) {
                     stepX = 1;
                     if(blocked) {
                        cameraX2 = 320 - edgeX - roomMargin;
                     } else {
                        cameraX2 = 320 - roomMargin;
                     }
                  }
               }

               if(Clock.isKeyDown(1) || Clock.isKeyDown(8) || Clock.isKeyDown(9) || Clock.isKeyDown(7)) {
                  cameraY3 -= moveSpeed;
                  // The top bound is roomPadY + cursorMarginY. It has no edge-zone case.
                  if(cameraY3 < roomPadY + cursorMarginY) {
                     stepY = -1;
                     cameraY3 = roomPadY + cursorMarginY;
                  }
               }

               if(Clock.isKeyDown(2) || Clock.isKeyDown(14) || Clock.isKeyDown(13) || Clock.isKeyDown(15)) {
                  cameraY3 += moveSpeed;
                  // The bottom bound is 240 - roomPadX. It drops to edgeY when the cursor is left
                  // of edgeX or right of 320 - edgeX.
                  blocked = cameraY3 > edgeY && (cameraX2 < edgeX || cameraX2 > 320 - edgeX);
                  if(cameraY3 > 240 - roomPadX || blocked) {
                     stepY = 1;
                     if(blocked) {
                        cameraY3 = edgeY;
                     } else {
                        cameraY3 = 240 - roomPadX;
                     }
                  }
               }

               // The camera moves only along an axis where the cursor met a bound. For example,
               // speed 6 at the left bound gives moveCamera(-6, 0).
               moveCamera(stepX * moveSpeed, stepY * moveSpeed);
               // On screen 19 the hover unit follows the cursor in world coordinates, camera plus
               // cursor. Touch mode doubles both values: cameraX 10 with cursor x 100 gives 110,
               // or 220 in touch mode. Mode 2 relocates the unit and mode 1 moves it.
               if(screenId == 19 && canvasEngine != null && canvasEngine.hoverUnit != null) {
                  if(BattleBoard.mode == 2) {
                     if(isTouchMode) {
                        canvasEngine.relocateUnit(canvasEngine.hoverUnit, (cameraX << 1) + (cameraX2 << 1), (cameraY << 1) + (cameraY3 << 1));
                     } else {
                        canvasEngine.relocateUnit(canvasEngine.hoverUnit, cameraX + cameraX2, cameraY + cameraY3);
                     }
                  } else if(BattleBoard.mode == 1) {
                     if(isTouchMode) {
                        canvasEngine.moveUnit(canvasEngine.hoverUnit, (cameraX << 1) + (cameraX2 << 1), (cameraY << 1) + (cameraY3 << 1));
                     } else {
                        canvasEngine.moveUnit(canvasEngine.hoverUnit, cameraX + cameraX2, cameraY + cameraY3);
                     }
                  }
               }
            }
         }

         if(!isTouchMode) {
            Unit.move();
         }
      }

      // key press
      if(phase == 6) {
         int key = Clock.getPressedKey();
         boolean placing = BattleBoard.mode == 1 || BattleBoard.mode == 2;
         switch(key) {
         case 1:
         case 8:
            // Keys 1/8 and 2/14 move the menu selection only while the menu is open and cheatIndex
            // is not 1 or 8.
            if(loadFlagC && cheatIndex != 1 && cheatIndex != 8) {
               moveSelection(1, false);
            }
            break;
         case 2:
         case 14:
            if(loadFlagC && cheatIndex != 1 && cheatIndex != 8) {
               moveSelectionBack(1, false);
            }
            break;
         case 5:
         case 11:
            // Confirm keys 5 and 11 pan to 24 while placing. Otherwise, with the menu open, they
            // pan to the chosen menuIds entry and close the menu.
            if(placing) {
               setPanOffset(27, 24);
            } else if(loadFlagC) {
               setPanOffset(27, menuIds[menuIndex2]);
               loadFlagC = false;
            }
            break;
         case 6:
            if(!debugMode2) {
               setPanOffset(27, 11);
               loadFlagC = false;
            }
            break;
         case 16:
            if(placing) {
               setPanOffset(27, 27);
            }
            break;
         case 18:
            if(placing) {
               setPanOffset(27, 24);
               break;
            }

            // This debug case returns before highlightAll runs.
            if(debugMode2 && gameMode == 1 && (cheatIndex == 1 || cheatIndex == 8)) {
               return;
            }

            setPanOffset(27, 1);
            // menuIds is rebuilt with four entries, and the page range set to 4, only when the
            // menu is not already open.
            if(!loadFlagC) {
               menuIds = new int[]{18, 8, 35, 38};
               setPageRange(menuIds.length, menuIds.length);
            }
            break;
         case 19:
            if(placing) {
               setPanOffset(27, 30);
            } else {
               setPanOffset(27, 4);
            }
            break;
         default:
            break;
         }

         // The highlight is applied after every key while the menu stays open.
         if(loadFlagC) {
            highlightAll(27);
         }
      }

      // paint
      if(phase == 2) {
         paintBoard();
         if(arpIndex != 3) {
            drawFrame(21, 11, false, 0, 0);
            return;
         }

         // The assignment stores whether cameraMode equals mode in isSelecting. When it does,
         // frame 31 is placed at the focus point relative to the camera; for example, focusX 150
         // with cameraX 100 gives 50.
         if(isSelecting = cameraMode == mode) {
            setFrameValue(27, 31, 2, focusX - cameraX);
            setFrameValue(27, 31, 3, focusY - cameraY);
            setFrameValue(27, 31, 11, 1);
         } else {
            setFrameValue(27, 31, 11, 0);
         }

         // Frame 21 is drawn 40 higher while the menu is open. The stored tileData value does not
         // change, so each paint starts again from it.
         if(loadFlagC) {
            setFrameValue(27, 21, 3, tileData[27][21][3] - 40);
         } else {
            setFrameValue(27, 21, 3, tileData[27][21][3]);
         }

         // The plain entry refresh is used only outside touch mode and placing. Otherwise frames
         // 16 and 14 are drawn, with 12 and 32 added in touch mode.
         if(!isTouchMode && BattleBoard.mode != 2 && BattleBoard.mode != 1) {
            setFrameValue(27, 4, 8, 1);
            refreshEntry(27, false);
         } else {
            activateFrame(27, 16);
            activateFrame(27, 14);
            if(isTouchMode) {
               activateFrame(27, 12);
               activateFrameOrigin(27, 32);
            }

            setFrameValue(27, 4, 8, 0);
         }

         drawText("" + bonusHundreds, 27, 17);
         drawText("" + bonusThousands, 27, 15);
         // The cursor sprite is drawn only while the menu is closed.
         if(!loadFlagC) {
            cachedSprites[15].drawAt(Clock.graphics, 14, cameraX2, cameraY3, 0);
         }
      }

      if(phase == 4) {
         // Board mode 3 also counts as busy here, so phase 4 does nothing during any board action.
         boolean busy = BattleBoard.mode == 1 || BattleBoard.mode == 2 || BattleBoard.mode == 3;
         if(!debugMode2 && arpIndex == 3 && !busy) {
            playEffect(16);
            changeState(22);
         }
      }

      if(phase == 3) {
         // Teardown marks the entry state 2 and clears the flag set in phase 0.
         screenStates[27] = 2;
         initState(27, false, false);
         setFlag(27, false);
      }

   }

   public static void updateButtons(boolean visible) {
      // Nothing is drawn on screen 10 or while input is locked. Button i uses frame 24 + 3i; for
      // example, button 2 uses frame 30.
      if(screenId != 10 && !inputLocked) {
         for(int i = 0; i < buttonHeld.length; ++i) {
            int frame = 24 + i * 3;
            if(BattleBoard.mode != 2 || i != 1) {
               setFrameValue(27, frame, 9, visible ? 1 : 0);
               activateFrameAt(27, frame, 0, 0);
            }
         }

      }
   }

   private static void setResumeItem(boolean visible) {
      if(visible) {
         setFrameValue(27, 21, 11, 1);
      } else {
         setFrameValue(27, 21, 11, 0);
      }

   }

   /**
    * The floor number shown is one-based: cameraMode 0 shows "Floor 1".
    */
   private static void showFloorLabel(boolean visible) {
      if(visible) {
         setFrameValue(27, 44, 11, 1);
         setFrameValue(27, 45, 18, 1);
         setLabel(27, 45, "Floor " + (cameraMode + 1));
      } else {
         setFrameValue(27, 44, 11, 0);
         setFrameValue(27, 45, 18, 0);
      }
   }

   /**
    * Repeats the HUD drawing from the paint phase for frames 14 and 16 and the two bonus values.
    */
   private static void refreshHud() {
      activateFrame(27, 14);
      activateFrame(27, 16);
      drawText("" + bonusHundreds, 27, 17);
      drawText("" + bonusThousands, 27, 15);
   }

   public static void handleLevelEnd() {
      // If MenuState is not loaded, it goes to state 11 with hasItems false. Otherwise it clears
      // the resume item and the menu, then selects any index that pollIndex returns. If there is
      // none and gameState failed, it goes to state 11 with hasItems true; if neither holds, it
      // stays.
      if(!MenuState.loaded) {
         hasItems = false;
         changeState(11);
      } else {
         MenuState.resumeOn = false;
         setResumeItem(false);
         loadFlagC = false;
         int index;
         if((index = gameState.pollIndex()) >= 0) {
            gameState.selectIndex(index);
         } else if(gameState.failed) {
            hasItems = true;
            changeState(11);
         }

         if(debugMode2 && gameMode == 1 && (cheatIndex == 1 || cheatIndex == 8)) {
            tickTimer();
         }

      }
   }

   private static void resetLevel() {
      // introDelay is counted down by updateFrame2 before screen 25 takes selections. hasPending
      // makes paintFrame draw frame 16.
      introDelay = 2000;
      levelStarted = false;
      setCameraFollow(false);
      flags[1] = 1;
      loadScreen(25);
      resetTimer();
      Clock.frameDelay = 200;
      hasPending = introTimer != 0;
   }

   /**
    * Frames 16 and 11 are shifted by half the field-2 gap between frames 17 and 16. For example,
    * left 20 and right 60 give (60 - 20) >> 1 = 20.
    */
   private void updateFrame2() {
      setFrameValue(25, 16, 8, 1);
      setFrameValue(25, 17, 8, 0);
      resetFrameField(25, 16, 2);
      resetFrameField(25, 11, 2);
      short left = getFrameValue(25, 16, 2);
      short right = getFrameValue(25, 17, 2);
      int shift = right - left >> 1;
      addFrameValue(25, 16, 2, shift);
      addFrameValue(25, 11, 2, shift);
      int key = getHeldKeyIndex();
      if(key == 3 || key == 10) {
         // step back, skipping entries whose top bit is set
         do {
            // When the head moves below the window base, the base follows, keeping the head inside
            // a window of historySize entries.
            --historyHead;
            if(historyHead < historyBase) {
               --historyBase;
            }

            if(historyHead < 0) {
               historyHead = -1;
               // The expression is max(0, -historySize), which is 0 for any non-negative size.
               historyBase = 0 > 0 - historySize ? 0 : 0 - historySize;
            }
         } while((flags2[historyHead] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         inputLatched = true;
      }

      if(key == 4 || key == 12) {
         // step forward, skipping entries whose top bit is set
         do {
            ++historyHead;
            // The base follows once the head passes base + historySize - 1. For example, base 0
            // and size 5 with the head at 5 gives base 1.
            if(historyHead > historyBase + historySize - 1) {
               ++historyBase;
            }

            if(historyHead == 0) {
               historyHead = 0;
               historyBase = 0;
            }
         } while((flags2[historyHead] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         inputLatched = true;
      }

      if(key == 19) {
         startEffect(16, false);
      }

      // Keys 19, 18, 5 and 11 all start the same effect, 16.
      if(key == 18 || key == 5 || key == 11) {
         startEffect(16, false);
      }

      refreshTargets(25, !inputLocked);
      // While introTimer is 0, each update subtracts Clock.delta, clamped at 0. For example, 2000
      // with a delta of 50 takes 40 updates before selection handling starts.
      if(introTimer == 0 && introDelay > 0) {
         introDelay -= Clock.delta;
         if(introDelay < 0) {
            introDelay = 0;
         }

      } else {
         findSelectableFrame(25);
         getHeldKeyIndex();
         if(introTimer == 0 && frameCount == 0) {
            // The animationTimer check runs before levelStarted is set, so exitCode 4 can be set
            // only on a later pass, never on the first.
            if(animationTimer > 500 && levelStarted) {
               exitCode = 4;
               defaultOption = 19;
            }

            if(!levelStarted) {
               levelStarted = true;
               updateSlots();
               updateSlots();
            }
         }

         updateTransition(true, 25);
      }
   }

   private static void paintFrame() {
      int width = Clock.screenWidth;
      int height = Clock.screenHeight;
      Clock.fillRect(Clock.graphics, 0, 0, width, height, true);
      if(introTimer != 1 && introTimer != 9) {
         activateFrame(25, 1);
      } else {
         // The clip is saved so it can be restored after being narrowed. With clipHeight 240, the
         // second draw is limited to rows clipY + 120 onward, 120 high.
         int clipX = Clock.graphics.getClipX();
         int clipY = Clock.graphics.getClipY();
         int clipWidth = Clock.graphics.getClipWidth();
         int clipHeight = Clock.graphics.getClipHeight();
         drawTile(25, 2, 0, 0);
         // draw the tile again, clipped to the lower half
         Clock.graphics.setClip(clipX, clipY + (clipHeight >> 1), clipWidth, clipHeight >> 1);
         drawTile(25, 2, 0, 0);
         Clock.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      activateFrame(25, 4);
      // Frame 16 is drawn only when resetLevel saw a non-zero introTimer.
      if(hasPending) {
         activateFrameAt(25, 16, 0, 0);
      }

   }
}
