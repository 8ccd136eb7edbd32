import javax.microedition.lcdui.Graphics;

public final class BattleBoard {

	// Sprites and interaction state:
	static int          mode;                   // current interaction mode
	static SpriteAnimator    cursorSprite;           // cursor sprite
	private static SpriteAnimator effectSprite;
	private static boolean effectPlayed = false;

	// Object tracking:
	static MapObject[] objects = new MapObject[500];
	public static boolean[] flags = new boolean[11];
	public static MapObject  dragged;
	public int         grabX;
	public int         grabY;
	public boolean   canMove;
	public MapObject  selected;
	public static boolean   blocked;

	// Footprint of the selected object:
	private int       footprintX; // footprint start X pixel
	private int       footprintY; // footprint start Y pixel
	public int        footprintWidth;     // footprint width in cells
	public int        footprintHeight;    // footprint height in cells

	// Coordinate helpers:
	private int             snapX, snapY;
	private int             cursorRow, prevRow;
	private int             cursorCol, prevCol;
	public static int       lastSlot         = 0;

	private static int[] tileTypes;
	private static int[][] zoneCells;
	/** Placement grid of 46 rows by 105 columns; see isCellBlocked for the values. */
	private static int[][] cells;
	/** While set, the constructor leaves the grid and sprites as they are. */
	static boolean boardLoaded;

	public static boolean effectActive        = false;
	public static int effectStep                 = 0;
	public static int       effectX                  = 0;
	public static int       effectY                  = 0;
	public static long      effectStartTime             = 0L;

	// ======================================================================
	public BattleBoard(int l) {
		// Skip setup when the board was already loaded
		if (boardLoaded) return;

		// Allocate empty cell grid
		cells = new int[46][105];

		// Build region columns for each zone
		initZones(l);

		// Load tile layout, open cells and locked zones
		loadLayout(Game.cityMapCols, Game.cityMapRows, Game.cityTiles);
		setupBlockedCells();
		markBlockedZones(Game.lastOpenDistrict);

		// Load selection cursor sprite (once)
		if (cursorSprite == null) {
			Clock.beginLoad("/2");
			SpriteSheet img = Game.createLayer(15, -1, true, true, false);
			cursorSprite = new SpriteAnimator(img, 0, 0);
			Clock.endLoad();
		}

		// Load effect sprite (once, until it has been played)
		if (effectSprite == null && !effectPlayed) {
			Clock.beginLoad("/13");
			SpriteSheet img = Game.createLayerFlagged(25, -1, false, false, false, false);
			Clock.endLoad();
			effectSprite = new SpriteAnimator();
			effectSprite.setSheet(img);
		}
	}

	final void setMode(int newMode) {
		mode = newMode;
		switch (newMode) {
		case 0:
			selected = null;
			break;
		default:
			break;
		}
	}

	// ======================================================================
	// UNIT MANAGEMENT
	// ======================================================================

	/**
	 * Returns the first vacant slot in the object table, or -1 if full.
	 */
	private static int findFreeSlot() {
		for (int i = 0; i < 500; i++)
			if (objects[i] == null) return i;
		return -1;
	}

	/**
	 * Returns one past the last occupied slot, or -1 if none is occupied.
	 */
	static int occupiedEnd() {
		int last = -1;
		for (int i = 0; i < 500; i++) if (objects[i] != null) last = i + 1;
		return last;
	}

	/**
	 * Places an object in the first available slot.
	 * Does nothing if the table is full.
	 */
	public final void addObject(MapObject unit) {
		int slot;
		if ((slot = findFreeSlot()) != -1) {
			objects[slot] = unit;
			unit.slot = slot;
			lastSlot = slot;
		}
	}

	// ======================================================================
	// COORDINATE CONVERSION
	// ======================================================================

	/**
	 * Converts absolute pixel coords to board column.
	 */
	static int pixelToCol(int worldX, int worldY) {
		worldX++;
		// Worked example: with the board origin at (0,0), pixel (35,18) becomes dx 36, dy 18, so a
		// = 324, b = 324, which gives column 2 and row 0. Java integer division truncates toward
		// zero, so sums from -323 to -1 give column 0 rather than -1.
		int a = 9 * (worldX - Game.originX);
		int b = 18 * (worldY - Game.originY);
		int col = (a + b) / 324;
		return col;
	}

	/**
	 * Converts absolute pixel coords to board row.
	 */
	static int pixelToRow(int worldX, int worldY) {
		worldX++;
		int a = 9 * (worldX - Game.originX);
		int b = 18 * (worldY - Game.originY);
		// This must use the same a and b as pixelToCol; only the sign of a differs. Pixel (35,18)
		// gives row (324-324)/324 = 0.
		int row = (b - a) / 324;
		return row;
	}

	/** Alias: pixel → column */
	static int columnAt(int worldX, int worldY) {
		int c = pixelToCol(worldX, worldY);
		return c;
	}

	/** Alias: pixel → row */
	static int rowAt(int worldX, int worldY) {
		int r = pixelToRow(worldX, worldY);
		return r;
	}

	// ---- Grid index helpers ----

	/**
	 * Converts absolute pixel coords to a flat cell index (row*105+col).
	 * Returns -1 if out of bounds.
	 */
	private static int cellIndex(int x, int y) {
		int col = columnAt(x, y);
		int row = rowAt(x, y);
		if (col < 0) return -1;
		if (row < 0) return -1;
		if (col >= 105) return -1;
		if (row >= 46) return -1;
		return row * 105 + col;
	}

	/**
	 * Converts a flat cell index to the matching X pixel.
	 */
	static int cellX(int idx) {
		int col = idx % 105;
		int row = idx / 105;
		// This is the inverse of pixelToCol/pixelToRow, using the same 18x9 half-tile steps. The
		// row+1 term shifts the point one row along, so moving one row changes X by -18 and Y by
		// +9.
		return Game.originX + (col * 18) - ((row + 1) * 18);
	}

	/**
	 * Converts a flat cell index to the matching Y pixel.
	 */
	static int cellY(int idx) {
		int col = idx % 105;
		int row = idx / 105;
		return Game.originY + (col * 9) + ((row + 1) * 9);
	}

	/**
	 * Writes value into every cell covered by a footprint of the given shape.
	 */
	public final void markFootprint(int worldX, int worldY, int value, int shape) {
		int idx = cellIndex(worldX, worldY);
		if (idx < 0) return;

		switch (shape) {
		case 1:
			setCell(neighbour(idx, 24), value);
			break;
		case 2:
			setCell(neighbour(idx, 24), value);
			setCell(neighbour(idx,  0), value);
			setCell(neighbour(idx,  3), value);
			setCell(neighbour(idx, 22), value);
			break;
		// Larger shapes walk diagonally with direction 22 and fill a band of cells around each
		// step. A -1 step skips that band, so a footprint at the edge is only partly written.
		case 3: {
			setCell(neighbour(idx, 24), value);
			setCell(neighbour(idx,  0), value);
			setCell(neighbour(idx,  3), value);
			setCell(neighbour(idx, 22), value);
			int idx2 = neighbour(idx, 22);
			if (idx2 != -1) {
				setCell(neighbour(idx2, 20), value);
				setCell(neighbour(idx2, 23), value);
				setCell(neighbour(idx2,  0), value);
				setCell(neighbour(idx2,  3), value);
				setCell(neighbour(idx2, 22), value);
			}
			break;
		}
		case 4: {
			setCell(neighbour(idx, 24), value);
			setCell(neighbour(idx,  0), value);
			setCell(neighbour(idx,  3), value);
			setCell(neighbour(idx, 22), value);
			setCell(neighbour(idx,  8), value);
			setCell(neighbour(idx, 11), value);
			int idx2 = neighbour(idx, 22);
			if (idx2 != -1) {
				setCell(neighbour(idx2, 20), value);
				setCell(neighbour(idx2, 23), value);
				setCell(neighbour(idx2,  0), value);
				setCell(neighbour(idx2,  3), value);
				setCell(neighbour(idx2, 22), value);
			}
			// neighbour returns -1 when given -1, so once one diagonal step leaves the grid, every
			// later step is skipped as well.
			int idx3 = neighbour(idx2, 22);
			if (idx3 != -1) {
				setCell(neighbour(idx3, 20), value);
				setCell(neighbour(idx3, 23), value);
				setCell(neighbour(idx3,  0), value);
				setCell(neighbour(idx3,  3), value);
				setCell(neighbour(idx3, 22), value);
			}
			break;
		}
		case 5: {
			setCell(neighbour(idx, 24), value);
			setCell(neighbour(idx,  0), value);
			setCell(neighbour(idx,  3), value);
			setCell(neighbour(idx, 22), value);
			setCell(neighbour(idx,  8), value);
			setCell(neighbour(idx, 11), value);
			setCell(neighbour(idx, 12), value);
			setCell(neighbour(idx, 15), value);
			int idx2 = neighbour(idx, 22);
			if (idx2 != -1) {
				setCell(neighbour(idx2, 20), value);
				setCell(neighbour(idx2, 23), value);
				setCell(neighbour(idx2,  0), value);
				setCell(neighbour(idx2,  3), value);
				setCell(neighbour(idx2, 22), value);
				setCell(neighbour(idx2,  8), value);
				setCell(neighbour(idx2, 11), value);
			}
			int idx3 = neighbour(idx2, 22);
			if (idx3 != -1) {
				setCell(neighbour(idx3, 20), value);
				setCell(neighbour(idx3, 23), value);
				setCell(neighbour(idx3,  0), value);
				setCell(neighbour(idx3,  3), value);
				setCell(neighbour(idx3, 22), value);
			}
			int idx4 = neighbour(idx3, 22);
			if (idx4 != -1) {
				setCell(neighbour(idx4, 20), value);
				setCell(neighbour(idx4, 23), value);
				setCell(neighbour(idx4,  0), value);
				setCell(neighbour(idx4,  3), value);
				setCell(neighbour(idx4, 22), value);
			}
			break;
		}
		case 6:
			setCell(neighbour(idx, 24), value);
			setCell(neighbour(idx,  3), value);
			break;
		case 7: {
			setCell(neighbour(idx, 24), value);
			setCell(neighbour(idx,  0), value);
			setCell(neighbour(idx,  3), value);
			setCell(neighbour(idx, 22), value);
			int idx2 = neighbour(idx, 22);
			if (idx2 != -1) {
				setCell(neighbour(idx2, 23), value);
				setCell(neighbour(idx2,  3), value);
			}
			break;
		}
		case 8:
			setCell(neighbour(idx, 24), value);
			setCell(neighbour(idx,  0), value);
			setCell(neighbour(idx,  4), value);
			break;
		case 9:
			setCell(neighbour(idx, 24), value);
			setCell(neighbour(idx,  3), value);
			setCell(neighbour(idx,  7), value);
			break;
		}
	}

	/**
	 * Stores a value into the grid at the given flat index.
	 */
	private static boolean setCell(int idx, int val) {
		// Negative indices, including the -1 that neighbour returns, are ignored. That lets
		// callers pass neighbour results straight through.
		if (idx < 0) return false;
		int row = idx / 105;
		int col = idx % 105;
		cells[row][col] = val;
		return true;
	}

	/**
	 * Returns the flat cell index of the neighbour in direction d.
	 * d: 0/1 = previous/next row, 2/3 = previous/next column,
	 * 4-19 the same at distances 2-5, 20-23 diagonals;
	 * any other d keeps the cell itself.
	 */
	private static int neighbour(int idx, int d) {
		// Guard: < 0 OR >= total cell count
		if (idx < 0) return -1;
		if (idx >= 105 * 46) return -1;

		int row = idx / 105;
		int col = idx % 105;

		switch (d) {
		case 0:
			idx -= 105;
			break;
		case 1:
			idx += 105;
			break;
		case 2:
			if (col <= 0) return -1;
			idx--;
			break;
		case 3:
			if (col >= 104) return -1;
			idx++;
			break;
		case 4:
			idx -= 2 * 105;
			break;
		case 5:
			idx += 2 * 105;
			break;
		case 6:
			if (col <= 1) return -1;
			idx -= 2;
			break;
		case 7:
			if (col >= 103) return -1;
			idx += 2;
			break;
		case 8:
			idx -= 3 * 105;
			break;
		case 9:
			idx += 3 * 105;
			break;
		case 10:
			if (col <= 2) return -1;
			idx -= 3;
			break;
		case 11:
			if (col >= 102) return -1;
			idx += 3;
			break;
		case 12:
			idx -= 4 * 105;
			break;
		case 13:
			idx += 4 * 105;
			break;
		case 14:
			if (col <= 3) return -1;
			idx -= 4;
			break;
		case 15:
			if (col >= 101) return -1;
			idx += 4;
			break;
		case 16:
			idx -= 5 * 105;
			break;
		case 17:
			idx += 5 * 105;
			break;
		case 18:
			if (col <= 4) return -1;
			idx -= 5;
			break;
		case 19:
			if (col >= 100) return -1;
			idx += 5;
			break;
		case 20:
			if (col == 0 || row == 0) return -1;
			// -106 is one row back and one column back. 22 (-104) is one row back and one column
			// forward; 21 and 23 are the matching forward-row steps.
			idx -= 106;
			break;
		case 21:
			if (col == 0 || row == 104) return -1;
			idx += 104;
			break;
		case 22:
			if (col == 104 || row == 0) return -1;
			idx -= 104;
			break;
		case 23:
			if (col == 104 || row == 104) return -1;
			idx += 106;
			break;
		}

		// Post-move bounds check
		if (idx < 0) return -1;
		if (idx >= 105 * 46) return -1;
		return idx;
	}

	// ======================================================================
	// TILE LAYOUT LOADING
	// ======================================================================

	/**
	 * Processes the raw tile byte array, converts each pair of bytes
	 * to a tile ID, then writes wall-type tiles into the cell grid.
	 * In level type 1 at stage 0 every cell is marked 99 instead.
	 */
	private static void loadLayout(int mapCols, int mapRows, byte[] rawTiles) {
		int rowStart = 0, rowStop = 0;

		// Convert byte pairs → tile IDs
		int mapStart = 0;
		tileTypes = new int[rawTiles.length];
		for (int i = 0; i < rawTiles.length; i++) {
			// The final & 0xFF keeps only the low byte, so the high byte read at mapStart+1 has no
			// effect on the tile id. Once mapStart+3 reaches the array length, mapStart stops
			// advancing, so the remaining entries repeat the last pair read.
			int tile = ((rawTiles[mapStart] & 0xFF)
					| (rawTiles[mapStart + 1] << 8)) & 0xFF;
			tileTypes[i] = tile;
			if (mapStart + 3 < rawTiles.length) mapStart += 2;
		}

		// Iterate isometric cells
		for (int r = 0; r < (mapRows << 1); r++) {
			int px = -((r % 2) * 18);
			for (int c = 0; c < mapCols; c++) {
				// One tile is 36 by 18 pixels, so these give the tile column and row in the raw
				// layout.
				int colSnap = px / 36;
				int rowSnap = rowStop / 18;
				int cellCol = pixelToCol(px, rowStop);
				int cellRow = pixelToRow(px, rowStop);

				// Tile positions that fall off the 105x46 cell grid are skipped. px must still
				// advance so the next tile lines up.
				if (cellCol < 0 || cellRow < 0 ||
						cellCol >= 105 || cellRow >= 46) {
					px += 36;
					continue;
				}

				int tileIdx   = (rowSnap * mapCols) + colSnap;
				int cellIdx   = cellIndex(px, rowStop);
				int tileType  = tileTypes[tileIdx];

				// In level type 1 at stage 0 this check comes before the wall test, so every
				// in-range cell is set to 99, walls included.
				if (Game.cityFloor == 1 && Game.lastOpenDistrict == 0) {
					// Region-based blocking (special mode)
					cells[cellRow][cellCol] = 99;
				} else if (tileType > 6) {
					// Border / special tile: permanently block
					cells[cellRow][cellCol] = 33;
				}

				px += 36;
			}
			rowStop += 9;
		}
	}

	// ======================================================================
	// TILE TYPE HELPERS
	// ======================================================================

	/**
	 * Computes the x,y offset needed to place an object of the given footprint
	 * type so it aligns correctly on the isometric board.
	 * Returns false if the type is invalid.
	 */
	private boolean computeSnap(int worldX, int worldY, int unitType) {
		int sx = MapObject.toScreenX(worldX, worldY);
		int sy = MapObject.toScreenY(worldX, worldY);
		int type;

		switch (unitType) {
		case 1: type = 0;  break;
		case 2: type = 2;  break;
		case 3: type = 4;  break;
		case 4: type = 8;  break;
		case 5: type = 12; break;
		case 6: type = 0;  break;
		case 7: type = 4;  break;
		case 8: type = 1;  break;
		case 9: type = 2;  break;
		default: return false;
		}

		snapX = sx;
		snapY = sy;

		switch (type) {
		case 1:
			snapX -= 18; snapY += 9; break;
		case 2:
			snapX -= 18; snapY -= 9; break;
		case 4:
			snapX -= 36; break;
		case 5:
			snapX -= 36; snapY -= 18; break;
		case 7:
			snapX -= 54; snapY += 9; break;
		case 8:
			snapX -= 54; snapY -= 9; break;
		case 12:
			snapX -= 72; break;
		case 0: // centre — no offset
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Stores the footprint origin and its width/height for the given shape.
	 * Used to size the selection overlay to the selected object.
	 */
	public final void setFootprint(int worldX, int worldY, int unitType) {
		this.footprintX = worldX;
		this.footprintY = worldY;
		// Any other shape leaves the previous width and height in place.
		switch (unitType) {
		case 1: case 2: case 3: case 4: case 5:
			this.footprintWidth = unitType;
			footprintHeight = unitType;
			break;
		case 6:
			this.footprintWidth = 2; footprintHeight = 1; break;
		case 7:
			this.footprintWidth = 3; footprintHeight = 2; break;
		case 8:
			this.footprintWidth = 1; footprintHeight = 3; break;
		case 9:
			this.footprintWidth = 3; footprintHeight = 1; break;
		}
	}

	/**
	 * Maps footprint shapes 6-9 to the matching width (6→2, 7→3, 8→1, 9→3).
	 * Other values pass through.
	 */
	public static int normalizeShape(int type) {
		switch (type) {
		case 7: type = 3; break;
		case 6: type = 2; break;
		case 8: type = 1; break;
		case 9: type = 3; break;
		}
		return type;
	}

	/**
	 * Checks whether any cell under the object's footprint is occupied
	 * and stores the result in {@link #blocked}.
	 */
	public final void checkPlacement(MapObject unit) {
		int x  = unit.posX;
		int y  = unit.posY;
		int cellIdx  = pixelToCol(x, y);
		int row  = pixelToRow(x, y);
		if (cellIdx < 0 || row < 0 || cellIdx >= 105 || row >= 46)
			cellIdx = -1;
		else
			cellIdx = (row * 105) + cellIdx;

		int dir     = unit.direction;

		boolean spotBlocked = false;
		// The original coordinates are replaced by a flat index, or by -1 when off the grid.
		if (cellIdx < 0 || cellIdx >= 105 * 46) {
			// Out-of-bounds treat as always blocked
			spotBlocked = true;
		} else {
			switch (dir) {
			case 1: // 1x1
				if (isCellBlocked(neighbour(cellIdx, 24))) spotBlocked = true;
				break;
			case 2: // 2x2
				if (isCellBlocked(neighbour(cellIdx, 24)) ||
						isCellBlocked(neighbour(cellIdx,  0)) ||
						isCellBlocked(neighbour(cellIdx,  3)) ||
						isCellBlocked(neighbour(cellIdx, 22))) spotBlocked = true;
				break;
			case 3: // 3x3
				if (isCellBlocked(neighbour(cellIdx, 24)) ||
						isCellBlocked(neighbour(cellIdx,  0)) ||
						isCellBlocked(neighbour(cellIdx,  3)) ||
						isCellBlocked(neighbour(cellIdx, 22))) spotBlocked = true;
				int second = neighbour(cellIdx, 22);
				if (second != -1 &&
						(isCellBlocked(neighbour(second, 20)) || isCellBlocked(neighbour(second, 23)) ||
								isCellBlocked(neighbour(second,  0)) || isCellBlocked(neighbour(second,  3)) ||
								isCellBlocked(neighbour(second, 22)))) spotBlocked = true;
				break;
			case 4: // 4x4
				if (isCellBlocked(neighbour(cellIdx, 24)) ||
						isCellBlocked(neighbour(cellIdx,  0)) ||
						isCellBlocked(neighbour(cellIdx,  3)) ||
						isCellBlocked(neighbour(cellIdx, 22)) ||
						isCellBlocked(neighbour(cellIdx,  8)) ||
						isCellBlocked(neighbour(cellIdx, 11))) spotBlocked = true;
				int second4 = neighbour(cellIdx, 22);
				if (second4 != -1 &&
						(isCellBlocked(neighbour(second4, 20)) || isCellBlocked(neighbour(second4, 23)) ||
								isCellBlocked(neighbour(second4,  0)) || isCellBlocked(neighbour(second4,  3)) ||
								isCellBlocked(neighbour(second4, 22)))) spotBlocked = true;
				int third4 = neighbour(second4, 22);
				if (third4 != -1 &&
						(isCellBlocked(neighbour(third4, 20)) || isCellBlocked(neighbour(third4, 23)) ||
								isCellBlocked(neighbour(third4,  0)) || isCellBlocked(neighbour(third4,  3)) ||
								isCellBlocked(neighbour(third4, 22)))) spotBlocked = true;
				break;
			case 5: // 5x5
			{
				if (isCellBlocked(neighbour(cellIdx, 24)) ||
						isCellBlocked(neighbour(cellIdx,  0)) ||
						isCellBlocked(neighbour(cellIdx,  3)) ||
						isCellBlocked(neighbour(cellIdx, 22)) ||
						isCellBlocked(neighbour(cellIdx,  8)) ||
						isCellBlocked(neighbour(cellIdx, 11)) ||
						isCellBlocked(neighbour(cellIdx, 12)) ||
						isCellBlocked(neighbour(cellIdx, 15))) spotBlocked = true;
				int p  = neighbour(cellIdx, 22);
				if (p != -1 &&
						(isCellBlocked(neighbour(p, 20)) || isCellBlocked(neighbour(p, 23)) ||
								isCellBlocked(neighbour(p,  0)) || isCellBlocked(neighbour(p,  3)) ||
								isCellBlocked(neighbour(p, 22)) || isCellBlocked(neighbour(p,  8)) ||
								isCellBlocked(neighbour(p, 11)))) spotBlocked = true;
				int p2 = neighbour(p, 22);
				if (p2 != -1 &&
						(isCellBlocked(neighbour(p2, 20)) || isCellBlocked(neighbour(p2, 23)) ||
								isCellBlocked(neighbour(p2,  0)) || isCellBlocked(neighbour(p2,  3)) ||
								isCellBlocked(neighbour(p2, 22)))) spotBlocked = true;
				int p3 = neighbour(p2, 22);
				if (p3 != -1 &&
						(isCellBlocked(neighbour(p3, 20)) || isCellBlocked(neighbour(p3, 23)) ||
								isCellBlocked(neighbour(p3,  0)) || isCellBlocked(neighbour(p3,  3)) ||
								isCellBlocked(neighbour(p3, 22)))) spotBlocked = true;
				break;
			}
			case 6: // 2x1
				if (isCellBlocked(neighbour(cellIdx, 24)) ||
						isCellBlocked(neighbour(cellIdx,  3))) spotBlocked = true;
				break;
			case 7: // 3x2
				if (isCellBlocked(neighbour(cellIdx, 24)) ||
						isCellBlocked(neighbour(cellIdx,  0)) ||
						isCellBlocked(neighbour(cellIdx,  3)) ||
						isCellBlocked(neighbour(cellIdx, 22))) spotBlocked = true;
				int second7 = neighbour(cellIdx, 22);
				if (second7 != -1 &&
						(isCellBlocked(neighbour(second7, 23)) || isCellBlocked(neighbour(second7, 3)))) spotBlocked = true;
				break;
			case 8: // 1x3
				if (isCellBlocked(neighbour(cellIdx, 24)) ||
						isCellBlocked(neighbour(cellIdx,  0)) ||
						isCellBlocked(neighbour(cellIdx,  4))) spotBlocked = true;
				break;
			case 9: // 3x1
				if (isCellBlocked(neighbour(cellIdx, 24)) ||
						isCellBlocked(neighbour(cellIdx,  3)) ||
						isCellBlocked(neighbour(cellIdx,  7))) spotBlocked = true;
				break;
			}
		}
		blocked = spotBlocked;
	}

	/**
	 * Returns true if the cell at flat idx should block placement:
	 * out of bounds, or holding a value other than 0 or 69.
	 */
	private boolean isCellBlocked(int idx) {
		int cell = cellValue(idx);
		if (cell == -1) return true;
		// Only the low byte is compared, so higher bits stored in a cell do not affect blocking.
		cell &= 0xFF;
		if (cell != 0 && cell != 69) return true;
		return false;
	}

	/**
	 * Reads a single cell value from the grid.
	 * Returns -1 if out of bounds.
	 */
	private static int cellValue(int idx) {
		if (idx >= 0 && idx < 105 * 46) {
			int val = cells[idx / 105][idx % 105];
			return val;
		}
		return -1;
	}

	// ======================================================================
	// OBJECT LOOKUP
	// ======================================================================

	/**
	 * Returns the first object that contains the given screen position.
	 */
	private static MapObject objectAt(int worldX, int worldY) {
		MapObject found = null;
		for (int i = 0; i < 500; i++) {
			found = objects[i];
			if (found != null && found.containsPoint(worldX, worldY))
				return found;
		}
		return null;
	}

	// ======================================================================
	// CURSOR TRACKING
	// ======================================================================

	/**
	 * Shifts the current cursor cell into the "previous" slot, then stores the new cell.
	 * Called at the top of every pointer event handler.
	 */
	private void trackCursor(int x, int y) {
		prevCol = cursorCol;
		prevRow = cursorRow;
		cursorCol = columnAt(x + Game.cameraX, y + Game.cameraY);
		cursorRow = rowAt(x + Game.cameraX, y + Game.cameraY);
	}

	/**
	 * Returns true if the cursor cell has changed since the last event.
	 */
	private boolean cursorMoved() {
		if (prevCol != cursorCol) return true;
		if (prevRow   != cursorRow)   return true;
		return false;
	}

	// ======================================================================
	// onPress() — pointer pressed on the board
	// ======================================================================

	/**
	 * Finds any object under the cursor and dispatches to the current
	 * mode's press handler.
	 */
	public final void onPress(int screenX, int screenY) {
		trackCursor(screenX, screenY);

		// Find object at press point if nothing is being dragged
		if (dragged == null)
			selected = objectAt(screenX, screenY);

		// Only handle if an object is actually under the press
		if (selected == null || dragged != null) return;

		// Kinds 3, 5, 6 and sheet row 25 cannot be picked up
		if (selected.kind == 3 || selected.typeId == 25 || selected.kind == 5) return;
		if (selected.kind == 6) return;

		switch (mode) {

		case 0: // neutral
		{
			// The grab waits until the cursor animation has finished, so a press during that
			// animation is ignored.
			if (cursorSprite.isFinished()) {
				boolean movable = false;
				if (selected != null) {
					movable = selected.hitTest(screenX, screenY)
							|| selected.containsPoint(screenX, screenY);
				}

				canMove = movable;
				dragged = selected;
				setMode(1);

				// Set footprint from the object's position/shape
				setFootprint(selected.posX, selected.posY, selected.direction);
				selected.setMode(3);
				Game.collectEntities();
				// The position at grab time is kept so cancelAction/cancelMove can put the object
				// back there or clear its cells.
				grabX = selected.posX;
				grabY = selected.posY;

				if (Game.guideActive && Game.gameMode == 2)
					Game.finishGuide(2);
			}
			break;
		}

		// In mode 2 the old cells are cleared only when the current spot is free. A blocked spot
		// never wrote its cells, so clearing it could erase cells owned by another object.
		case 2:
			if (blocked) {
				setFootprint(selected.posX, selected.posY, selected.direction);
			} else {
				// Free the cells under the current footprint
				clearFootprint(selected.posX, selected.posY, selected.direction);
				setFootprint(selected.posX, selected.posY, selected.direction);
			}
			break;
		}
	}

	// ======================================================================
	// onRelease() — pointer released
	// ======================================================================

	/**
	 * Depending on current mode:
	 *   mode 0 → if an object was tapped, call its click handler
	 *   mode 1 → move the dragged object when the cursor cell changed
	 *   mode 2 → move the selected object; return to mode 0 when it
	 *            aligns to zero offset on a free spot
	 */
	public final void onRelease(int screenX, int screenY) {
		int cx = Game.cameraX, cy = Game.cameraY;
		trackCursor(screenX, screenY);
		int wx = screenX + cx;
		int wy = screenY + cy;

		switch (mode) {

		case 0:
			// Tapped an object — fire its tap handler
			selected = objectAt(screenX, screenY);
			if (dragged == null && selected != null)
				selected.handleClick();
			selected = null;
			break;

		case 1:
			// Dragging — move to the current position
			if (cursorMoved() && dragged != null && canMove) {
				moveObject(dragged, wx, wy);
			}
			break;

		case 2: {
			// The alignment is taken from screen coordinates, not world ones. Mode 2 ends only
			// when both offsets are 0 and the spot is free; otherwise the object stays selected.
			int sx = MapObject.toScreenX(screenX, screenY);
			int sy = MapObject.toScreenY(screenX, screenY);

			dragObject(selected, wx, wy);

			if (selected != null && sx == 0 && sy == 0 && !blocked) {
				selected.setMode(2);
				setMode(0);
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Writes 0 into every cell covered by a footprint of the given shape.
	 */
	public final void clearFootprint(int worldX, int worldY, int shape) {
		markFootprint(worldX, worldY, 0, shape);
	}

	// ======================================================================
	// POSITION MOVEMENT HELPERS
	// ======================================================================

	/**
	 * Snaps the object to (worldX, worldY), updates the footprint and
	 * re-checks whether the spot is blocked.
	 */
	public final void moveObject(MapObject unit, int worldX, int worldY) {
		computeSnap(worldX, worldY, unit.direction);
		unit.posX = snapX;
		unit.posY = snapY;
		setFootprint(unit.posX, unit.posY, unit.direction);
		checkPlacement(unit);
	}

	/**
	 * Snaps the object to (worldX, worldY), updates the footprint and
	 * re-checks whether the spot is blocked.
	 */
	public final void dragObject(MapObject unit, int worldX, int worldY) {
		computeSnap(worldX, worldY, unit.direction);
		unit.posX = snapX;
		unit.posY = snapY;
		setFootprint(unit.posX, unit.posY, unit.direction);
		checkPlacement(unit);
	}

	/**
	 * Places the object exactly at (worldX, worldY) without snapping.
	 */
	public final void placeObject(MapObject unit, int worldX, int worldY) {
		computeSnap(worldX, worldY, unit.direction);
		unit.posX = worldX;
		unit.posY = worldY;
		setFootprint(unit.posX, unit.posY, unit.direction);
		checkPlacement(unit);
	}

	/**
	 * Frees the cells at the grab position, resets the selected object
	 * and returns to idle mode.
	 */
	public final void cancelMove() {
		// This clears the cells at the grab position using the current shape. It expects selected
		// to be non-null.
		clearFootprint(grabX, grabY, selected.direction);
		selected.reset();
		setMode(0);
	}

	// ======================================================================
	// RENDER / paint()
	// ======================================================================

	/**
	 * Master render pass.
	 * Mode 0: draw hover cursor, effect feedback, animate objects.
	 * Modes 1/2: draw footprint overlay for the selected object.
	 */
	public final void paint(Graphics g) {
		switch (mode) {

		case 0: // idle / default

			// ---- Hover glow ----
			if (Clock.tickCount > 7 && (!Game.guideActive || (Game.guideActive && Game.gameMode == 2))) {
				MapObject hovered = objectAt(Game.pressX, Game.pressY);
				if (hovered != null && hovered.kind == 2
						&& hovered.typeId != 25) {
					int fw = hovered.canvas.getFrameWidth(0);
					cursorSprite.setAnimation(0, 1);
					cursorSprite.x = hovered.posX - Game.cameraX + (fw >> 1);
					cursorSprite.y = hovered.posY - Game.cameraY;
					cursorSprite.setGraphics(Clock.graphics);
					cursorSprite.draw();
				}
			}

			// ---- Effect feedback ----
			if (effectActive) {
				// Step 7 plays the effect sprite once
				if (effectStep == 7) {
					if (effectSprite != null) {
						effectSprite.setAnimation(2, 1);
						effectSprite.x = effectX - Game.cameraX;
						effectSprite.y = effectY - Game.cameraY;
						effectSprite.setGraphics(Clock.graphics);
						effectSprite.draw();

						cursorSprite.setAnimation(13, 1);
						cursorSprite.x = effectX - Game.cameraX;
						cursorSprite.y = effectY - Game.cameraY;
						cursorSprite.setGraphics(Clock.graphics);
						cursorSprite.draw();

						if (effectSprite.isFinished()) {
							effectSprite = null;
							Game.blinkActive = true;
							effectStep      = 0;
							effectPlayed = true;
						}
					}
				} else {
					// Otherwise show the marker frame
					cursorSprite.setAnimation(8, 1);
					cursorSprite.x = effectX - Game.cameraX;
					cursorSprite.y = effectY - Game.cameraY;
					cursorSprite.setGraphics(Clock.graphics);
					cursorSprite.draw();

					// Auto-expire after 1 second
					if (effectStartTime + 1000L < System.currentTimeMillis()) {
						effectActive = false;
						effectStartTime = 0L;
						effectX  = 0;
						effectY  = 0;
						Game.blinkActive = true;
					}
				}
			}

			// ---- Animate all objects not in kind 2 ----
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null && objects[i].kind != 2)
					objects[i].advanceFrame();
			}
			break;

		case 1:
		case 2: // footprint overlay for the selected object

			if (selected != null) {
				// Pick draw colour & overlay frame based on blocked state
				int color = blocked ? 0xFF2222 : 0xAA00;
				int frame  = blocked ? 19 : 18;

				int col = footprintWidth, row = footprintHeight;

				// Diamond outline around the footprint
				if (!blocked) {
					drawOutline(g, footprintX, footprintY, color, footprintWidth, footprintHeight, 1, 3);
					frame = 18;
				} else {
					drawOutline(g, footprintX, footprintY, color, footprintWidth, footprintHeight, 1, 3);
					frame = 19;
				}

				// Draw tile icon per cell
				for (int rr = 0; rr < col; rr++) {
					for (int rc = 0; rc < row; rc++) {
						// Worked example: cell (rr=1, rc=0) is drawn 18 right and 9 down from the
						// footprint origin; (0,1) is 18 right and 9 up.
						int dx = Game.canvasEngine.footprintX - Game.cameraX
								+ ((rr + rc) * 18);
						int dy = Game.canvasEngine.footprintY - Game.cameraY
								+ ((rr - rc) * 9);
						Game.cachedSprites[15].paintFrame(Clock.graphics, frame, dx, dy, 0);
					}
				}

				// Corner overlays
				int cornerX = footprintX - Game.cameraX;
				int cornerY = footprintY - Game.cameraY;

				// Blocked footprints use the frames 5 further on
				int frameBase = blocked ? 5 : 0;

				cursorSprite.setAnimation(frameBase + 4, 1);
				// The corner markers sit at the midpoints of the four diamond edges. For a 2x1
				// footprint the first one is 9 right and 4 up of the origin, because the >> 1
				// rounds down.
				cursorSprite.x = cornerX + (row * 18 >> 1);
				cursorSprite.y = cornerY - (row * 9 >> 1);
				cursorSprite.setGraphics(Clock.graphics);
				cursorSprite.draw();

				cursorSprite.setAnimation(frameBase + 5, 1);
				cursorSprite.x = cornerX + row * 18 + (col * 18 >> 1);
				cursorSprite.y = cornerY - row * 9 + (col << 2);
				cursorSprite.setGraphics(Clock.graphics);
				cursorSprite.draw();

				cursorSprite.setAnimation(frameBase + 6, 1);
				cursorSprite.x = cornerX + col * 18 + (row * 18 >> 1);
				cursorSprite.y = cornerY + col * 9 - (row << 2);
				cursorSprite.setGraphics(Clock.graphics);
				cursorSprite.draw();

				cursorSprite.setAnimation(frameBase + 7, 1);
				cursorSprite.x = cornerX + (col * 18 >> 1);
				cursorSprite.y = cornerY + (col * 9 >> 1);
				cursorSprite.setGraphics(Clock.graphics);
				cursorSprite.draw();

				// The marker position matches the third corner sprite only when col equals row.
				Game.pendingX   = cornerX + (col * 18 >> 1);
				Game.pendingY   = cornerY + col * 9 - (row << 2);
				Game.updateButtons(canMove);
			}
			break;

		default:
			break;
		}
	}

	// ======================================================================
	// PRIVATE DRAW HELPERS
	// ======================================================================

	/**
	 * Draws the isometric diamond outline for the given footprint.
	 * @param g      graphics
	 * @param worldX pixel origin X
	 * @param worldY pixel origin Y
	 * @param color  0xRRGGBB stroke colour
	 * @param width  footprint width in cells
	 * @param height footprint height in cells
	 * @param stroke shifts the origin left by twice this value
	 * @param segs   bit 1 = upper edges, bit 2 = lower edges
	 */
	private static void drawOutline(Graphics g, int worldX, int worldY,
							int color, int width, int height,
							int stroke, int segs) {
		g.setColor(color);

		// Anchor at left vertex
		worldX -= (stroke << 1);
		// With width 2 and height 1: top vertex at (+18,-9), right vertex at (+54,+9), bottom
		// vertex at (+36,+18), all relative to the shifted left vertex.
		int h = width + height;
		int x = worldX - Game.cameraX;
		int y = worldY - Game.cameraY;

		if ((segs & 1) != 0) {
			// Draw two edges meeting at the top vertex
			Clock.drawLine(g, x - 1, y                                      , x + (height * 18), y - (height * 9), true);
			Clock.drawLine(g, x + (height * 18), y - (height * 9)          , x + (h      * 18), y + ((width - height) * 9), true);
		}

		if ((segs & 2) != 0) {
			// Draw two edges meeting at the bottom vertex
			Clock.drawLine(g, x - 1, y                                      , x + (width * 18), y + (width * 9), true);
			Clock.drawLine(g, x + (width * 18), y + (width * 9)            , x + (h     * 18), y + ((width - height) * 9), true);
		}
	}

	// ======================================================================
	// UPGRADES
	// ======================================================================

	/**
	 * Pays the cost listed for levelIndex and advances every matching
	 * object (type 600) by one phase; returns to screen 19 if unaffordable.
	 */
	public static void upgradeStructures(int levelIndex) {
		int levelId = -1;
		// If several rows match levelIndex, the last one wins. If none match, levelId stays -1 and
		// canAfford is asked about +1.
		for (int i = 0; i < Game.tableD.length; i++)
			if (Game.tableD[i][1] == levelIndex)
				levelId = Game.tableD[i][2];

		if (Game.spendCoins(-levelId)) {
			// Each matching object gets a new sprite before its phase moves on, and a sound plays
			// once per upgraded object.
			for (int i = 0; i < 500; i++) {
				if (objects[i] != null
						&& objects[i].itemGroup == 600
						&& objects[i].typeId == levelIndex) {
					objects[i].createSprite();
					MapObject unit = objects[i];
					unit.setPhase(unit.phase + 1, false);
					objects[i].frameId++;
					Game.queueEffect(24, false, 200);
				}
			}
			MenuState.upgradedBuilding = levelIndex;
			Game.collectEntities();
		} else {
			Game.switchScreen(19);
		}
	}

	// ======================================================================
	// OBJECT PLACEMENT HELPERS
	// ======================================================================

	/**
	 * Returns the low byte of the cell in the given direction from the cell
	 * at (worldX, worldY): 0 = the cell itself, 1 = left, 2 = right,
	 * 3 = previous row, 4 = next row. Returns -1 if out of bounds.
	 */
	public final int neighbourValue(int direction, int worldX, int worldY) {
		int idx = cellIndex(worldX, worldY);
		if (idx < 0) return -1;

		switch (direction) {
		case 0:  return maskedCell(neighbour(idx, 24));
		case 1:  return maskedCell(neighbour(idx,  2));
		case 2:  return maskedCell(neighbour(idx,  3));
		case 3:  return maskedCell(neighbour(idx,  0));
		case 4:  return maskedCell(neighbour(idx,  1));
		default: return -1;
		}
	}

	/**
	 * Reads and masks a cell from the grid.
	 * Returns -1 if out of bounds.
	 */
	private int maskedCell(int idx) {
		int val = cellValue(idx);
		if (val == -1) return -1;
		return val & 0xFF;
	}

	// ======================================================================
	// REGION / ZONE SYSTEM
	// ======================================================================

	/** Expands each zone's column range into a table of flat cell indices.
	 * zoneCells[z][i]: pre-computed cell for zone z, index i.
	 * Only runs when l <= 0. */
	static void initZones(int l) {
		// When l > 0, zoneCells keeps whatever it held before, or stays null on the first run.
		if (l > 0) return;
		zoneCells = new int[5][650];
		int[][] rows = ValueTable.thresholds;
		for (int z = 0; z < rows.length; z++) {
			int rowStart = rows[z][0];
			int rowStop  = rows[z][1];
			int step     = rows[z][2];
			int idx      = 0;

			for (int r = rowStart; r <= rowStop; r++) {
				// Walk down the column from r
				for (int i = r; i < step + 105; i += 105) {
					zoneCells[z][idx] = i;
					idx++;
				}
			}
		}
	}

	/** Marks cells of zones >= l as blocked (level type 0 only). */
	private static void markBlockedZones(int l) {
		int zX = 0, zY = 0;

		if (Game.cityFloor != 0) return;

		// Zones from l upward are locked with 99, so a higher stage leaves fewer zones blocked.
		for (int z = l; z < zoneCells.length; z++) {
			for (int i = 0; i < zoneCells[z].length; i++) {
				// Unfilled 0 entries are skipped, so cell index 0 is never marked through a zone.
				if (zoneCells[z][i] != 0) {
					zY = zoneCells[z][i] / 105;
					zX = zoneCells[z][i] % 105;
					cells[zY][zX] = 99;
				}
			}
		}
	}

	/** Re-applies the tile layout: walls become 33, and blocked floor cells
	 * outside still-locked zones are opened again. */
	public static void refreshLayout(int mapCols, int mapRows, boolean force) {
		int rowStop = 0;
		// Without zone tables nothing is refreshed, so loadLayout must have run through the
		// constructor first.
		if (zoneCells == null) return;

		for (int r = 0; r < (mapRows << 1); r++) {
			int px = -((r % 2) * 18);
			for (int c = 0; c < mapCols; c++) {
				int colSnap = px / 36;
				int rowSnap = rowStop / 18;
				int cellCol = pixelToCol(px, rowStop);
				int cellRow = pixelToRow(px, rowStop);
				if (cellCol < 0 || cellRow < 0 || cellCol >= 105 || cellRow >= 46) {
					px += 36; continue;
				}

				int idx = cellIndex(px, rowStop);

				int tileIdx = rowSnap * mapCols + colSnap;
				int value = cells[cellRow][cellCol];
				int tileType = tileTypes[tileIdx];

				if (tileType > 6) {
					if (value != 1) { cells[cellRow][cellCol] = 33; }
				} else {
					if (value == 33 || value == 99) {
						boolean stillLocked = false;
						// In level types above 0, a cell stays locked only at stage 0. In type 0
						// it stays locked while it belongs to any zone from the current stage up
						// to zone 4.
						if (Game.cityFloor > 0) {
							if (Game.lastOpenDistrict == 0) stillLocked = true;
						} else {
							for (int zone = 4; zone >= Game.lastOpenDistrict; zone--) {
								for (int k = 0; k < zoneCells[zone].length; k++) {
									if (idx == zoneCells[zone][k]) {
										stillLocked = true; break;
									}
								}
								if (stillLocked) break;
							}
						}
						if (!stillLocked) cells[cellRow][cellCol] = 0;
					}
				}
				px += 36;
			}
			rowStop += 9;
		}
	}

	/**
	 * Maps a tile code to its base shape:
	 * 6/14/15→6, 7/16/17→7, 3/23→3, 1/12/13/20→1, 0/11/18→0, 2/21→2.
	 * Unmapped codes pass through.
	 */
	public static int canonicalShape(int levelIndex) {
		if (levelIndex == 6 || levelIndex == 14 || levelIndex == 15)
			return 6;
		else if (levelIndex == 7 || levelIndex == 16 || levelIndex == 17)
			return 7;
		else if (levelIndex == 3 || levelIndex == 23)
			return 3;
		else if (levelIndex == 1 || levelIndex == 12 || levelIndex == 13 || levelIndex == 20)
			return 1;
		else if (levelIndex == 0 || levelIndex == 11 || levelIndex == 18)
			return 0;
		else if (levelIndex == 2 || levelIndex == 21)
			return 2;
		return levelIndex;
	}

	/**
	 * Resets every kind-6 object whose phase equals l.
	 */
	public static void resetLocked(int l) {
		for (int i = 0; i < objects.length; i++) {
			// Only kind-6 objects whose phase equals l are reset; the screen refreshes once per
			// object reset.
			if (objects[i] != null && objects[i] != null
					&& objects[i].kind == 6
					&& objects[i].phase == l) {
				objects[i].reset();
				Game.collectEntities();
			}
		}
	}

	/**
	 * Returns true if the selected object's cell lies inside the zone
	 * for the current stage of the current level type.
	 */
	public static boolean isSelectionValid() {
		int currentLevel = Game.gameState.getSide();
		if (currentLevel != Game.cityFloor) return false;

		// An off-grid selection gives idx -1, which matches no generated cell, so the result is
		// false.
		int idx = cellIndex(Game.canvasEngine.selected.posX, Game.canvasEngine.selected.posY);
		int stage = Game.gameState.getStage();

		// In level 1, stage 4 reads the stage range row at index 5, so stageRanges needs one more
		// row than the stage count.
		if (stage == 4 && currentLevel == 1)
			stage++;

		int rowStart = ValueTable.rows[stage][0];
		int rowStop = ValueTable.rows[stage][1];
		int step = ValueTable.rows[stage][2];

		for (int r = rowStart; r <= rowStop; r++) {
			for (int i = r; i < step + 105; i += 105) {
				if (idx == i) return true;
			}
		}
		return false;
	}

	/**
	 * Back key — cancel whatever mode is active.
	 * mode 1 → put the object back at its grab position and return to mode 0
	 * other non-zero modes → cancel the move
	 * mode 0 → no-op
	 */
	public static void cancelAction() {
		if (mode != 0) {
			if (mode == 1) {
				// Dragging an object — put it back at its grab position
				dragged = null;
				Game.canvasEngine.placeObject(Game.canvasEngine.selected,
						Game.canvasEngine.grabX, Game.canvasEngine.grabY);
				Game.canvasEngine.selected.setMode(2);
				Game.canvasEngine.setMode(0);
			} else {
				dragged = null;
				Game.canvasEngine.selected.setMode(4);
				Game.canvasEngine.setMode(3);
				Game.canvasEngine.cancelMove();
			}
		}
	}

	/**
	 * Opens specific cells once later stages are reached.
	 * Runs at construction time, after loadLayout.
	 */
	public static void setupBlockedCells() {
		// These cells are set to 0 after loadLayout has written them; the zone marking that
		// follows can still set them to 99 again.
		if (Game.cityFloor == 1 && Game.lastOpenDistrict > 0) {
			// Level type 1: every stage after the first reopens this fixed list of cells.
			cells[19][31] = 0;cells[20][31] = 0;cells[20][32] = 0;cells[20][35] = 0;cells[20][36] = 0;cells[20][39] = 0;cells[10][39] = 0;cells[12][39] = 0;cells[14][39] = 0;cells[16][39] = 0;cells[18][39] = 0;cells[19][43] = 0;cells[10][51] = 0;cells[12][51] = 0;cells[14][51] = 0;cells[16][51] = 0;cells[18][51] = 0;cells[20][51] = 0;cells[12][55] = 0;cells[12][56] = 0;cells[12][57] = 0;cells[12][58] = 0;cells[13][55] = 0;cells[13][56] = 0;cells[13][57] = 0;cells[13][68] = 0;cells[15][68] = 0;cells[17][68] = 0;cells[19][68] = 0;cells[21][68] = 0;cells[13][69] = 0;cells[14][69] = 0;cells[15][69] = 0;cells[16][69] = 0;cells[17][69] = 0;cells[18][69] = 0;cells[19][69] = 0;cells[20][69] = 0;cells[21][69] = 0;
		}
		// Level type 0: from stage 3 onward these five cells are reopened.
		if (Game.cityFloor == 0 && Game.lastOpenDistrict > 2) {
			cells[17][50] = 0;cells[20][49] = 0;cells[22][49] = 0;cells[30][49] = 0;cells[32][49] = 0;
		}
	}

    // ====================
	// SAVE / LOAD
	// ====================

	/** Serialises every active object to the RMS record keyed by the current level type. */
	public static void saveState() {
		if (!Game.isGuideDone()) return;

		int floor = Game.cityFloor;
		int offset = 0;
		int count = 0;

		for (int i = 0; i < 500; i++)
			if (objects[i] != null) count++;

		try {
			// Each saved object takes 6 ints (24 bytes) after a 4-byte count. For example, 10
			// objects use 4 + 240 = 244 bytes of the buffer, and all 500 use 12004.
			byte[] raw = new byte[12004];

			offset = Clock.writeInt(raw, offset,
					count);
			// The field order written here must match the read order in loadState: tableIndex,
			// frameId, posX, posY, kind, phase.
			for (int i = 0;
				 i < 500;
				 i++) {
				if (objects[i] != null) {
					offset = Clock.writeInt(raw, offset,
							objects[i].tableIndex);
					offset = Clock.writeInt(raw, offset,
							objects[i].frameId);
					offset = Clock.writeInt(raw, offset,
							objects[i].posX);
					offset = Clock.writeInt(raw, offset,
							objects[i].posY);
					offset = Clock.writeInt(raw, offset,
							objects[i].kind);
					offset = Clock.writeInt(raw, offset,
							objects[i].phase);
				}
			}
			// There is one record per level type, so the two level types keep separate layouts.
			Clock.writeRecord("RMS_cStructureManager"+floor, raw);
		} catch (Exception e) {
		}
	}

	/** Deletes both saved records and resets the object table. */
	public static void deleteSaved() {
		// The returned slot is not used.
		findFreeSlot();
		try {
			Clock.deleteRecord("RMS_cStructureManager0");
			Clock.deleteRecord("RMS_cStructureManager1");

			// Wipe in-memory object table and reset flag
			objects = null;
			// This also resets effectPlayed, so a later board will load the effect sprite again.
			objects = new MapObject[500];
			effectPlayed    = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Reloads all objects from the RMS record.
	 * Returns true if a record was found, false otherwise.
	 */
	public static boolean loadState() {
		int floor = Game.cityFloor;
		int offset = 0;
		MapObject x = null;
		int[] params = new int[3];
		byte[] raw = Clock.readRecord("RMS_cStructureManager"+floor);

		if (raw == null) return false;
		int unitCount = Clock.readInt(raw, 0);
		offset += 4;
		// The count comes from the record, and each entry is read as 6 ints at a time.
		for (int i = 0; i < unitCount; i++) {
			int tableIndex = Clock.readInt(raw, offset);
			offset += 4;
			int frame = Clock.readInt(raw, offset);
			offset += 4;
			int posX = Clock.readInt(raw, offset);
			offset += 4;
			int posY = Clock.readInt(raw, offset);
			offset += 4;
			int kind = Clock.readInt(raw, offset);
			offset += 4;
			int phase = Clock.readInt(raw, offset);
			offset += 4;

			boolean isBlocked = false;

			// Derive the first create parameter from the saved index by kind
			if (kind == 3) {
				params[0] = tableIndex - 26 ;
			} else if (kind == 2) {
				params[0] = tableIndex;
			}
			else if (kind == 5) {
				params[0] = tableIndex - 39;
			}
			else if (kind == 6) {
				params[0] = tableIndex - 40;
				// A kind-6 object whose phase is below the current stage is restored in mode 6
				// rather than mode 2.
				if (phase < Game.lastOpenDistrict) isBlocked = true;
			}

			params[1] = frame;
			params[2] = phase;
			x = MapObject.create(Game.canvasEngine, posX, posY, kind, params);

			if (isBlocked) x.setMode(6);
			else x.setMode(2);
		}

		return true;
	}

}
