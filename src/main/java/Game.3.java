/**
 * Builds drawing commands as fixed-layout integer rows and replays them each frame, either onto
 * the canvas graphics or into an int pixel buffer. The enqueue methods fill the shared scratch row
 * rowOffsets and hand it to submit. The row holds the type in slot 0, the position in slots 1 and
 * 2, the size and variant in 16 and 17, the layer in 21 and the link in 22. renderCommands reads
 * rows from cellValues, with cursorIdle as their count, and branches on the low nibble of the type
 * word, while the 0x20, 0x40 and 0x80 bits add a shadow, a colour fade and buffer drawing. reset3
 * clears per-layer sprite state, and fixedSqrt gives an integer square root.
 */
public final class Game
        extends BaseCanvas implements EventSink {

    /**
     * Read by renderCommands: once loadingDone is set, commands are drawn only while this equals
     * 14.
     */
    public static int screenId;
    /**
     * Number of buffer rows, counted from the top, that a set dirty flag clears in renderCommands.
     */
    private static int menuIndex;
    private static boolean dirty;
    /**
     * Pointer animation in renderCommands runs only while this is zero or more.
     */
    private static int leftKey;
    private static boolean clipped;
    private static int currentLayer;
    
    /**
     * Row stride of attackParams: renderCommands starts buffer row j at index j * bufferWidth.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Pixel buffer handed to Renderer; shapes drawn into it always have their top alpha byte
     * forced to 0xff.
     */
    private static int[] attackParams;
    /**
     * Command rows indexed [command][slot]: slot 0 is the type, 1 and 2 are x and y with 8
     * fractional bits, 3 and 4 are the line end, 14 is the current colour, 15 the fade target, 16
     * and 17 the size and 21 the layer.
     */
    private static int cellValues[][];

    /**
     * Entries 0 to size - 1 are set to -1 by reset3.
     */
    private static int[] spriteIndex;
    private static int[] rowCounts;
    /**
     * Twenty pairs of flags: an even entry asks for the left band of the buffer to be cleared, the
     * odd entry after it the right band, and renderCommands zeroes each flag once its band is
     * cleared.
     */
    private static byte[] dirtyFlags;
    /**
     * Width of each cleared band: the left band covers columns 0 to cellWidth2 - 1, the right band
     * the next cellWidth2 columns.
     */
    private static int cellWidth2;

    private static int cellGrid[][];
    private static boolean loadingDone;
    private static boolean cheatOn;
    private static Effect pointerEffect;
    /**
     * Count of live rows in cellValues; renderCommands walks them from cursorIdle - 1 down to 0.
     */
    private static int cursorIdle;
    private static int size;
    /**
     * Scratch row of at least 23 ints that every enqueue method refills before calling submit, so
     * each call overwrites the values the previous call wrote.
     */
    private static int rowOffsets[];

    /**
     * Selects the active layer, marks state dirty, clears the clipped flag and sets the first size
     * sprite slots to -1; with size 0 the loop does nothing.
     */
    public static void reset3(int mode)
    {
        currentLayer = mode;
        dirty = true;
        clipped = false;
        for (int i = 0; i < size; i++)
        {    spriteIndex[i] = -1; }
    }

    /**
     * Queues a plain draw on layer 0 with lifetime 999999, rate 1, delay 0 and the flag off,
     * passing through the position, size, variant, end colour and phase.
     */
    static void enqueueQuickDraw(int x, int y, int size, int variant, int endColor,
                 int lifetime, int rate, int delay, int phase, boolean flag)
    {
         enqueueDrawTimed(x, y, size, variant, endColor, 999999, 1, 0, phase, false, 0);
    }
    // Enqueues a move command from (x, y) towards (targetX, targetY).
    static void enqueueMove(int x, int y, int targetX, int targetY,
                            int color, int size, int rate, int delay, int phase, int extra,
                            int layer, int link, boolean flag)
    {
        int endColor = 0;
        int fixedPhase = 0,
            fixedDelay = 99,
            duration = 5000;
        int fixedRate = 1;
        int lifetime = 1000,
            fixedFlag = 0;
        int variant = 55;

        // duration is fixed at 5000, so each step is the distance divided by 5, truncated toward
        // zero: from x = 100 to targetX = 600, moveX is 100. A negative target coordinate queues
        // nothing.
        if (duration > 0 && targetX >= 0 && targetY >= 0)
        {
            int moveX = (targetX - x) / (duration / 1000);
            int moveY = (targetY - y) / (duration / 1000);
            // Type 18 has low nibble 2, so renderCommands draws it through the renderer case. None
            // of its 0x20, 0x40 or 0x80 bits is set, so it gets no shadow, fade or buffer drawing.
            rowOffsets[0]=18;                     //type
            rowOffsets[1]=x;
            rowOffsets[2]=y;
            rowOffsets[3]=lifetime;
            rowOffsets[4]=moveX;                 //moveX
            rowOffsets[5]=moveY;                  //moveY
            rowOffsets[6]=50;
            rowOffsets[7]=0;
            rowOffsets[8]=10;
            rowOffsets[9]=0;
            rowOffsets[19]= (fixedFlag != 0 ? 1 : 0);
            // Layer 0 and link -1 are the same values enqueueQuickDraw ends up passing.
            rowOffsets[21]=0;                     //layer
            rowOffsets[22]= -1;
            rowOffsets[10]=2560;
            rowOffsets[11]=fixedPhase;
            rowOffsets[12]=fixedRate;
            rowOffsets[13]=targetX;
            rowOffsets[14]=targetY;
            rowOffsets[15]=endColor;
            rowOffsets[16]=size;
            rowOffsets[17]=variant;
            rowOffsets[18]=fixedDelay;
            submit(rowOffsets);
        }
    }
    // Fast approximate square root, result scaled by 16; 0 for non-positive input.
    private static int fixedSqrt(int in)
    {
        // This early return also protects the bracket search below, which assumes v is at least 1.
        if (in <= 0) return 0;
        int v = in;
        int shift =0;
        int magic_answer=0;
        // Binary search sets shift to the index of the highest set bit of in. For in = 1000 the
        // path is below 65536, not below 256, below 4096, below 1024 and not below 512, giving 9.
        // Every value from 2^30 up takes 30.
        if (v < 65536)
        {
            if (v < 256)
            {
                if (v < 16)
                {
                    if (v < 4)
                    {
                        if (v < 2) 
                        {
                            shift = 0;
                        }
                        else
                        {
                            shift = 1;
                        }
                    }
                    else
                    {
                        if (v < 8) 
                        {
                            shift = 2;
                        }
                        else
                        {
                            shift = 3;
                        }
                    }
                }
                else
                {
                    if (v < 64)
                    {
                        if (v < 32) 
                        {
                            shift = 4;
                        }
                        else
                        {
                           shift = 5;
                        }
                    }
                    else
                    {
                        if (v < 128) 
                        {
                            shift = 6;
                        }
                        else
                        {
                            shift = 7;
                        }
                    }
                }
            }
            else
            {
                if (v < 4096)
                {
                    if (v < 1024)
                    {
                        if (v < 512) 
                        {
                            shift = 8;
                        }
                        else
                        {
                            shift = 9;
                        }
                    }
                    else
                    {
                        if (v < 2048) 
                        {
                            shift = 10;
                        }
                        else
                        {
                            shift = 11;
                        }
                    }
                }
                else
                {
                    if (v < 16384)
                    {
                        if (v < 8192) 
                        {
                            shift = 12;
                        }
                        else
                        {
                            shift = 13;
                        }
                    }
                    else
                    {
                        if (v < 32768) 
                        {
                            shift = 14;
                        }
                        else
                        {
                           shift = 15;
                        }
                    }
                }
            }
        }
        else
        {
            if (v < 16777216)
            {
                if (v < 1048576)
                {
                    if (v < 262144)
                    {
                        if (v < 131072) 
                        {
                            shift = 16;
                        }
                        else
                        {
                            shift = 17;
                        }
                    }
                    else
                    {
                        if (v < 524288) 
                        {
                            shift = 18;
                        }
                        else
                        {
                            shift = 19;
                        }
                    }
                }
                else
                {
                    if (v < 4194304)
                    {
                        if (v < 2097152) 
                        {
                            shift = 20;
                        }
                        else
                        {
                            shift = 21;
                        }
                    }
                    else
                    {
                        if (v < 8388608) 
                        {
                            shift = 22;
                        }
                        else
                        {
                            shift = 23;
                        }
                    }
                }
            }
            else
            {
                if (v < 268435456)
                {
                    if (v < 67108864)
                    {
                        if (v < 33554432) 
                        {
                            shift = 24;
                        }
                        else
                        {
                            shift = 25;
                        }
                    }
                    else
                    {
                        if (v < 134217728) 
                        {
                            shift = 26;
                        }
                        else
                        {
                            shift = 27;
                        }
                    }
                }
                else
                {
                    if (v < 1073741824)
                    {
                        if (v < 536870912) 
                        {
                            shift = 28;
                        }
                        else
                        {
                            shift = 29;
                        }
                    }
                    else
                    {
                        shift = 30;
                    }
                }
            }
        }

        // Aligns the bits below the leading one into a 22-bit field and places 119 + shift above
        // it. For shift 23 or more, the unsigned right shift does the aligning instead and drops
        // the low bits. The result is subtracted from the constant.
        if (shift < 23)
        {
            magic_answer = 1597463174 - ((in << (22 - shift)) & 0x3fffff | ((119 + shift) << 22));
        }
        else
        {
            magic_answer = 1597463174 - ((in >>> (shift - 22)) & 0x3fffff | ((119 + shift) << 22));
        }

        // Restores the implied leading bit as bit 23 and turns the 8-bit exponent field into a
        // right shift, giving the fixed-point estimate that the return refines. The 103079215104
        // in that update is 3 << 35, and the update runs in long arithmetic before the final >>>
        // 32.
        int mantissa = (magic_answer & 0x7fffff) + 8388608;
        long estimate = mantissa >>> (132 - ((magic_answer & 0x7f800000) >>> 23));
        // one Newton step on the reciprocal root, then multiply by the input
        return (int) (in * (estimate * (103079215104L - (estimate * estimate >>> 9) * in >>> 18) >>> 4) >>> 32);
    }    
    /**
     * Clears the requested buffer bands, draws every row whose layer equals mode (or all rows when
     * mode is 3), advances colour fades, and then animates the pointer effect.
     */
    private static void renderCommands(int mode)
    {
        if (loadingDone && screenId != 14) return;
        for (int i = 0; i < 20; i++)
        {
            // A set even flag zeroes columns 0 to cellWidth2 - 1 in rows 0 to menuIndex - 1, then
            // is reset so the band is cleared once per request.
            if (dirtyFlags[i << 1] != 0)
            {
                for (int j = 0; j < menuIndex; j++)
                {
                    int k = j * bufferWidth;
                    for (int k0 = k; k0 < k + cellWidth2; k0++)
                        attackParams[k0] = 0;
                }
                dirtyFlags[i << 1] = 0;
            }
            // The odd flag does the same for columns cellWidth2 to 2 * cellWidth2 - 1.
            if (dirtyFlags[(i << 1) + 1] != 0)
            {
                for (int l = 0; l < menuIndex; l++)
                {
                    int start = l * bufferWidth + cellWidth2;
                    for (int ii = start; ii < start + cellWidth2; ii++)
                        attackParams[ii] = 0;
                }
                dirtyFlags[(i << 1) + 1] = 0;
            }
        }

        //iterate through each command
        for (int k2 = cursorIdle - 1; k2 >= 0; k2--)
        {
            // Rows run from last to first, so row 0 is drawn last and lands on top.
            if (cellValues[k2][21] == mode || mode == 3)
            {
                int type = cellValues[k2][0];
                // Current and target colour are read before drawing, so the fade below starts from
                // the colour used this frame.
                int arg4 = cellValues[k2][14];
                int arg5 = cellValues[k2][15];
                // The low nibble picks the shape: 0 is a square, 1 a line, 2 a renderer blit, and
                // 3 a cross shadow plus a colour set. Any other value draws nothing but can still
                // fade.
                switch (type & 0xf)
                {
                case 0: 
                    int xSize = cellValues[k2][16];
                    // Bit 0x20 first draws a shadow one pixel down and right at half brightness.
                    // Each channel is shifted right once and masked so no bit spills into the
                    // channel below, so 0xFF8040 becomes 0x7F4020.
                    if ((type & 0x20) != 0)
                    {
                        if ((type & 0x80) != 0)
                        {
                            Renderer.fillEllipse(attackParams, bufferWidth, bufferHeight, 2, (cellValues[k2][1] >> 8) + 1, (cellValues[k2][2] >> 8) + 1, xSize, xSize,
                                            ((arg4 & 0xff00) >> 1 & 0xff00) + ((arg4 & 0xff00ff) >> 1 & 0xff00ff) | 0xff000000);
                        }
                        else
                        {
                            BaseCanvas.graphics.setColor(((arg4 & 0xff00) >> 1 & 0xff00) + ((arg4 & 0xff00ff) >> 1 & 0xff00ff) | 0xff000000);                        
                            BaseCanvas.graphics.fillRect((cellValues[k2][1] >> 8) + 1, (cellValues[k2][2] >> 8) + 1, xSize, xSize);
                        }
                    }
                    // Bit 0x80 sends the shape into attackParams with opaque alpha; otherwise it
                    // is filled as a square on the canvas graphics.
                    if ((type & 0x80) != 0) //fill into buffer
                    {
                        Renderer.fillEllipse(attackParams, bufferWidth, bufferHeight, 2, cellValues[k2][1] >> 8, cellValues[k2][2] >> 8, xSize, xSize, cellValues[k2][14] | 0xff000000);
                    }
                    else                    //set color & fill rect
                    {
                        BaseCanvas.graphics.setColor(cellValues[k2][14]);
                        // Position slots hold 8 fractional bits, so a value of 0x1280 draws at
                        // pixel 18.
                        BaseCanvas.graphics.fillRect(cellValues[k2][1] >> 8, cellValues[k2][2] >> 8, xSize, xSize);
                    }
                    break;
                case 1:
                    if ((type & 0x80) != 0) //draw line (in buffer)
                                             Renderer.drawLine(attackParams, bufferWidth, bufferHeight, 2, cellValues[k2][1] >> 8, cellValues[k2][2] >> 8, cellValues[k2][3] >> 8, cellValues[k2][4] >> 8, cellValues[k2][14] | 0xff000000);
                    else                    //draw line (on canvas)
                    {
                        BaseCanvas.graphics.setColor(cellValues[k2][14]);
                        BaseCanvas.graphics.drawLine(cellValues[k2][1] >> 8, cellValues[k2][2] >> 8, cellValues[k2][3] >> 8, cellValues[k2][4] >> 8);
                    }
                    break;
                case 2:
                    // Slots 16 and 17 become the first two blit arguments, and the position is
                    // converted to whole pixels.
                    Renderer renderer = createRenderer(k2);                    
                    int i8 = cellValues[k2][16];
                    int j8 = cellValues[k2][17];
                    int k8 = cellValues[k2][1];
                    int l8 = cellValues[k2][2];
                    renderer.setColor(cellValues[k2][14]);
                    renderer.blit(BaseCanvas.graphics, i8, j8, k8 >> 8, l8 >> 8, 0);
                    break;
                case 3:
                    // The shadow cross is a 7-by-1 and a 1-by-7 rectangle crossing at (x + 2, y +
                    // 2), spanning x - 1 to x + 5 and y - 1 to y + 5.
                    if ((type & 0x20) != 0)
                    {
                        BaseCanvas.graphics.setColor(((arg4 & 0xff00) >> 1 & 0xff00) + ((arg4 & 0xff00ff) >> 1 & 0xff00ff));
                        BaseCanvas.graphics.fillRect((cellValues[k2][1] >> 8) - 1, (cellValues[k2][2] >> 8) + 2, 7, 1);
                        BaseCanvas.graphics.fillRect((cellValues[k2][1] >> 8) + 2, (cellValues[k2][2] >> 8) - 1, 1, 7);
                    }
                    BaseCanvas.graphics.setColor(cellValues[k2][14]);
                    BaseCanvas.applyColor(cellValues[k2][14]);
                    break;
                }
                // fade grows with frame time; a frameTime below 8 gives fade 0 and leaves the
                // colour unchanged.
                int fade = BaseCanvas.frameTime >> 3;

                    // Bit 0x40 moves each channel of slot 14 toward slot 15 by (current * 64 +
                    // target * fade) / (fade + 64), masked back into its byte. With fade 64, a
                    // blue of 0 heading toward 200 becomes 100 in one frame.
                    if ((type & 0x40) != 0) //fade the current colour towards the target colour
                    cellValues[k2][14] = (((arg4 & 0xff) << 6) + (arg5 & 0xff) * fade) / (fade + 64) + (((((arg4 & 0xff00) << 6) + (arg5 & 0xff00) * fade) / (fade + 64))
                                                      & 0xff00) + ((((arg4 & 0xff0000) << 6) + (arg5 & 0xff0000) * fade) / (fade + 64) & 0xff0000);
            }
        }

        // Runs only when a pointer effect exists, leftKey is not negative and cheatOn is set.
        if (pointerEffect != null && leftKey >= 0 && cheatOn)
        {    pointerEffect.animate(); }
    }




    /**
     * Fills the scratch row as a type 2 command with none of the shadow, fade or buffer bits set.
     * Slots 4 and 5, which carry the step in enqueueMove, are zero here, and slot 10 gets 2560.
     */
    private static void enqueueDraw(int x, int y, int size,
            int variant, int endColor, int lifetime, int rate,
            int delay, int phase, boolean flag, int layer, int link)
    {
        rowOffsets[0] = 2;
        rowOffsets[1] = x;
        rowOffsets[2] = y;
        rowOffsets[3] = lifetime;
        rowOffsets[4] = 0;
        rowOffsets[5] = 0;
        rowOffsets[6] = 0;
        rowOffsets[7] = 0;
        rowOffsets[8] = 0;
        rowOffsets[9] = 0;
        rowOffsets[10] = 2560;
        // Slot 11 is zeroed here and overwritten with phase below, so phase is the value submit
        // receives.
        rowOffsets[11] = 0;
        rowOffsets[12] = rate;
        rowOffsets[13] = 0;
        rowOffsets[14] = 0;
        rowOffsets[15] = endColor;
        rowOffsets[19] = (flag ? 1 : 0);
        rowOffsets[16] = size;
        rowOffsets[17] = variant;
        rowOffsets[11] = phase;
        rowOffsets[18] = delay;
        rowOffsets[21] = layer;
        rowOffsets[22] = link;
        submit(rowOffsets);
    }
    /**
     * Same as enqueueDraw, with the link fixed at -1.
     */
    private static void enqueueDrawTimed(int x, int y, int size,
            int variant, int endColor, int lifetime, int rate,
            int delay, int phase, boolean flag, int layer)
    {
        enqueueDraw(x, y, size, variant, endColor, lifetime, rate, delay, phase, flag, layer, -1);
    }



}
