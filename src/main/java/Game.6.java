/*
 * Draws screen elements described by spriteData entries: filled rectangles in an ARGB colour, and
 * text boxes whose fields give position, size, alignment, font size and a display mode. Every text
 * path ends in drawTextBlock, which first counts down a per-entry delay, then clips to the box and
 * picks horizontal scrolling (mode 1) or paused vertical scrolling (mode 3). drawTextAt then turns
 * the alignment codes into anchor flags for the shared fonts[1] renderer. The static fields
 * scrollTime, blinkPhase, paused, blinkStartTime and textOverflow keep scroll progress between
 * frames. resetLayout clears the per-entry arrays, which have length size, whenever a key map
 * becomes active.
 */
import javax.microedition.media.Player;

public final class Game extends Clock implements Constants {
   private static Player musicPlayer;
   private static boolean statusFlag;
   /**
    * Only index 1 is ever read here, and getFont maps every supported size to it.
    */
   public static ScrollingText[] fonts;
   private static int frameCount;
   private static long frameTicks;
   /**
    * Elapsed milliseconds that drive mode-1 scrolling; a negative value counts as 0.
    */
   public static int scrollTime;
   private static long blinkStartTime;
   private static boolean paused;
   private static boolean textOverflow;
   /**
    * Indexed as [group][slot][field]; each text or tile routine reads fixed field positions from
    * the short[] entry.
    */
   static short[][][] spriteData;
   /**
    * Pixel amount that mode-3 text is shifted up; it grows by one per draw after a pause and wraps
    * at the text height.
    */
   private static int blinkPhase;
   public static int[] activeKeyMap;
   private static int pageIndex;
   private static int pageCount;
   private static boolean active;
   private static boolean finished;
   private static boolean menuOpen;
   private static int cursor;
   private static int[] rowCounts;
   private static int[] defaultLayout;
   private static int size;
   private static boolean[] entityActive;
   private static int[] screenStates;
   private static int[][] entityOffsets;
   private static int[] entityFlags;

   /**
    * Fields 2 and 3 plus dx/dy give the corner, 6 and 7 the size, and 8 to 11 the alpha, red,
    * green and blue bytes. Alpha 0 draws nothing. Alpha 255 fills the rectangle. Any other alpha
    * only hands the colour to setColorArgb and draws no rectangle here. For example, alpha 128
    * with red 255 gives 0x80FF0000.
    */
   private static void drawTile(int x, int y, int dx, int dy) {
      short[] var8;
      int mapWidth = (var8 = spriteData[x][y])[2] + dx;
      int mapHeight = var8[3] + dy;
      short width = var8[6];
      short height = var8[7];
      int alpha = var8[8] & 255;
      int red = var8[9] & 255;
      int green = var8[10] & 255;
      int blue = var8[11] & 255;
      int color = alpha << 24 | red << 16 | green << 8 | blue;
      if (alpha != 0) {
         if (alpha == 255) {
            graphics.setColor(color);
            drawFilled(graphics, mapWidth, mapHeight, width, height, true);
         } else {
            setColorArgb(color);
         }
      }
   }

   private static void drawIcon(int x, int y) {
      short frame;
      // Field 17 holds a string id; zero or a negative value means the slot has no text.
      if ((frame = getFrameValue(x, y, 17)) > 0) {
         drawStringById(frame, x, y, 0, 0);
      }
   }

   private static void drawMarker(int x, int y, boolean on, int oldX, int oldY) {
      // The entry is always taken from group 25 whatever x is; oldX and oldY become draw offsets.
      short frame = getFrameValue(25, y, 17);
      if (frame > 0) {
         drawStringByIdClipped(frame, 25, y, oldX, oldY, false);
      }
   }

   private static void drawStringById(int stringId, int group, int slot, int offsetX, int offsetY) {
      String str = shapeArabicText(stringId);
      drawTextBlock(str, group, slot, offsetX, offsetY, false);
   }

   private static void drawStringByIdClipped(int stringId, int group, int slot, int offsetX, int offsetY, boolean force) {
      String str = shapeArabicText(stringId);
      drawTextBlock(str, group, slot, offsetX, offsetY, force);
   }

   private static void drawText(String text, int group, int slot) {
      drawTextBlock(text, group, slot, 0, 0, false);
   }

   private static void drawTextAligned(String text, int group, int slot, int offsetX, int offsetY) {
      drawTextBlock(text, group, slot, offsetX, offsetY, false);
   }

   /**
    * Field 14 is a countdown that delays drawing. While force is false, the countdown advances
    * only if frameCount is neither -1 nor 1 and frameTicks is nonzero.
    */
   private static void drawTextBlock(String text, int group, int slot, int offsetX, int offsetY, boolean force) {
      short[] spriteEntry = spriteData[group][slot];
      int animFrame = spriteEntry[14];
      short animOffsetX = spriteEntry[15];
      short animOffsetY = spriteEntry[16];
      if (force || frameCount != -1 && frameCount != 1 && frameTicks != 0L) {
         int oldFrame = animFrame;
         if (animFrame != 0) {
            // For example, a countdown of 30 with frameDelta 20 becomes 10; on the next frame it
            // is clamped to 0, which triggers restoreFrame and draws the text in that same frame.
            animFrame -= frameDelta;
            if (animFrame < 0) {
               animFrame = 0;
            }

            spriteEntry[14] = (short)animFrame;
         }

         if (animFrame == 0 && oldFrame > 0) {
            restoreFrame(group, slot);
            spriteEntry[14] = 0;
         }

         if (animFrame == 0) {
            short horizontalAlign = spriteEntry[10];
            // The clip is saved so it can be handed back to drawOutline after drawing, since the
            // box rectangle replaces it first.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if (spriteEntry[13] == 1) {
               ScrollingText scroller = fonts[1];
               scroller.setText(text, null);
               drawOutline(graphics, spriteEntry[2] + offsetX, spriteEntry[3] + offsetY,
                       spriteEntry[6], spriteEntry[7], true);
               int textWidth = ScrollingText.textWidth;
               if (textWidth > spriteEntry[6]) {
                  // Both branches centre the text, so scrolling works on the text's centre point.
                  horizontalAlign = 1;
                  int elapsed = scrollTime;
                  if (elapsed < 0) {
                     elapsed = 0;
                  }

                  // text wider than its box scrolls at 50 pixels per second and wraps around
                  int scrollAmount = elapsed * 50 / 1000;
                  // The cycle length is textWidth + box width + 50. For example, with textWidth
                  // 200 and box width 100: at scrollTime 0, (0+100)%350 = 100, so offsetX = 100;
                  // at 2000 ms the scroll amount is 100, (200)%350 = 200, so offsetX = 0.
                  offsetX = offsetX - (scrollAmount + (textWidth >> 1)) % (textWidth + spriteEntry[6] + 50) + textWidth;
               } else {
                  horizontalAlign = 1;
               }
            } else if (spriteEntry[13] == 3) {
               drawOutline(graphics, spriteEntry[2] + offsetX, spriteEntry[3] + offsetY,
                       spriteEntry[6], spriteEntry[7], true);
               // The clip is read after drawOutline, so the text wraps to the box's clipped size.
               int textClipWidth = graphics.getClipWidth();
               int textClipHeight = graphics.getClipHeight();
               ScrollingText scroller = fonts[1];
               short[] wrappedLines = scroller.wrap(text, textClipWidth, false);
               int lineHeight = scroller.getLineHeight() + scroller.getSpacing();
               // wrappedLines[0] holds the line count, so this is the total pixel height of the
               // wrapped text.
               int totalTextHeight = wrappedLines[0] * lineHeight;
               if (totalTextHeight > textClipHeight) {
                  textOverflow = true;
                  // On first overflow the text waits 1500 ms at offset 0. After that it moves up
                  // one pixel per call. Once blinkPhase reaches the full height it returns to 0,
                  // and because paused is false again the next call starts a new pause.
                  if (blinkPhase > 0 || paused) {
                     if (System.currentTimeMillis() - blinkStartTime > 1500L) {
                        paused = false;
                        ++blinkPhase;
                     }
                  } else {
                     blinkPhase = 0;
                     paused = true;
                     blinkStartTime = System.currentTimeMillis();
                  }

                  if (blinkPhase >= totalTextHeight) {
                     blinkPhase = 0;
                  }
               }
            }

            drawTextAt(text, spriteEntry[2] + animOffsetX + offsetX,
                    spriteEntry[3] + animOffsetY + offsetY, spriteEntry[6],
                    spriteEntry[7], spriteEntry[11], horizontalAlign,
                    spriteEntry[9], spriteEntry[13] == 2 || spriteEntry[13] == 3,
                    spriteEntry[13]);
            // Passing the saved values back restores the clip that was in effect before this box.
            drawOutline(graphics, clipX, clipY, clipWidth, clipHeight, true);
         }
      }
   }

   static void drawTextSpan(String text, int x, int y, int width, int height,
                            int verticalAlign, int horizontalAlign, int extra, int fontSize, boolean wrap) {
      // Calls with animStyle 0, so neither the mode-3 top offset nor blinkPhase applies.
      drawTextAt(text, x, y, width, height, verticalAlign,
              horizontalAlign, fontSize, wrap, 0);
   }

   private static void drawTextAt(String str, int x, int y, int width, int height,
                                  int verticalAlign, int horizontalAlign, int fontSize,
                                  boolean forceWrap, int animStyle) {
      boolean hasScrollText = fonts != null;
      ScrollingText scroller = null;
      if (hasScrollText) {
         scroller = fonts[1];
      }

      if (str != null) {
         int textX = 0;
         int textY = 0;
         int anchor = 0;
         // The anchor values are the MIDP Graphics constants TOP 16, VCENTER 2 and BOTTOM 32,
         // combined below with LEFT 4, HCENTER 1 or RIGHT 8. Mode 3 instead anchors at the top, 5
         // pixels down, so text can scroll upward from there.
         switch (verticalAlign) {
            case 0:
               anchor = 16;
               textY = y;
               if (animStyle == 3) {
                  anchor = 16;
                  textY = y + 5;
               }
               break;
            case 1:
               anchor = 2;
               textY = y + (height >> 1);
               // textOverflow is set by the mode-3 branch of drawTextBlock and is used up here:
               // only an overflowing centred block moves to the top.
               if (animStyle == 3 && textOverflow) {
                  textOverflow = false;
                  anchor = 16;
                  textY = y + 5;
               }
               break;
            case 2:
               anchor = 32;
               textY = y + height;
               if (animStyle == 3) {
                  anchor = 16;
               }
         }

         switch (horizontalAlign) {
            case 0:
               anchor |= 4;
               textX = x;
               break;
            case 1:
               anchor |= 1;
               textX = x + (width >> 1);
               break;
            case 2:
               anchor |= 8;
               textX = x + width;
         }

         int oldFontSize = scroller.getFontSize();
         // A negative size keeps the current font size; the old size is restored after painting
         // either way.
         if (fontSize >= 0) {
            scroller.setFontSize(fontSize);
         }

         if (forceWrap) {
            // turn escaped "\n" sequences into real line breaks
            String newline = "\n";
            String escaped = "\\n";
            // After each replacement the search resumes past the inserted newline, so "a\\nb"
            // becomes "a", a line break, then "b".
            for (int index = str.indexOf(escaped); index != -1; index = str.indexOf(escaped, index + newline.length())) {
               str = new StringBuffer().append(str.substring(0, index)).append(newline)
                       .append(str.substring(index + escaped.length())).toString();
            }

            short[] wrappedLines = scroller.wrap(str, width, false);
            if (animStyle == 3) {
               scroller.paintWrapped(graphics, str, wrappedLines, textX,
                       textY - blinkPhase, 0, -1, anchor, -1);
            } else {
               scroller.paintWrapped(graphics, str, wrappedLines, textX,
                       textY, 0, -1, anchor, -1);
            }
         } else {
            scroller.paintText(graphics, str, textX, textY, anchor);
         }

         scroller.setFontSize(oldFontSize);
      }
   }

   private static boolean isLevelComplete(int level) {
      // True when every cell whose field 0 equals 1 is locked; a group with no cells counts as
      // complete.
      for(int i = 0; i < spriteData[level].length; ++i) {
         if (getFrameValue(level, i, 0) == 1 && !isCellLocked(level, i)) {
            return false;
         }
      }

      return true;
   }

   private static boolean isCellLocked(int level, int cell) {
      getFrameValue(level, cell, 0);
      // Only field 18 decides the result; the value read from field 0 above is thrown away.
      short keyType = getFrameValue(level, cell, 18);
      return keyType == -1;
   }

   private static void showCell(int level, int cell) {
      setFrameValue(level, cell, 8, 0);
   }

   private static ScrollingText getFont(int fontSize) {
      // Sizes 0 to 2 all map to the same font; any other size gives null.
      switch(fontSize) {
      case 0:
      case 1:
         return fonts[1];
      case 2:
         return fonts[1];
      default:
         return null;
      }
   }

   // Clears the per-entry state for the active key layout.
   private static void resetLayout() {
      finished = false;
      active = true;
      pageIndex = 0;
      cursor = 0;
      // There is one page for each entry of the active key map.
      pageCount = activeKeyMap.length;
      if (entityActive == null) {
         // Each array is created only while it is null, so it keeps the length size had when it
         // was first created.
         entityActive = new boolean[size];
      }

      if (entityFlags == null) {
         entityFlags = new int[size];
      }

      if (screenStates == null) {
         screenStates = new int[size];
      }

      if (entityOffsets == null) {
         entityOffsets = new int[size][3];
      }

      int i;
      for(i = 0; i < size; ++i) {
         entityActive[i] = false;
         entityFlags[i] = 0;
         screenStates[i] = 0;
         // Only the first two offset columns are reset; the third keeps its value.
         entityOffsets[i][0] = 0;
         entityOffsets[i][1] = 0;
      }

      for(i = 0; i < size; ++i) {
         entityActive[i] = false;
      }

      // This compares references, so menuOpen is true only when the active map is the
      // defaultLayout array itself, not a copy with the same contents.
      if (activeKeyMap == defaultLayout) {
         menuOpen = true;
      } else {
         menuOpen = false;
      }

   }

}
