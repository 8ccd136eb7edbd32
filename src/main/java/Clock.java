import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Engine base of Game: the frame loop, key input, resource packs, saved records, text and the
 * drawing helpers. Everything the game reaches as Clock.x is static; the instance is the canvas
 * on screen.
 */
public abstract class Clock extends javax.microedition.lcdui.Canvas {

	/* ==================== Lifecycle and frame loop ======================= */

	/** Milliseconds one frame aims to take (20 frames a second). */
	private static final int FRAME_TIME = 50;

	/** The screen is 320 by 240, landscape; the game hard-wires it. */
	public static final int screenWidth = 320;
	public static final int screenHeight = 240;
	/** Frames per second, so tickRate * 10 is ten seconds' worth of frames. */
	public static final int tickRate = 1000 / FRAME_TIME;

	/** Set by the game to the area it draws its views into. */
	public static int viewWidth;
	public static int viewHeight;

	public static Clock instance;
	public static MIDlet midlet;
	/** True from initialize() until shutdown(); the frame loop and TickThread stop when it goes false. */
	public static boolean running;
	/** Set by the game once the save, the game state and the tables are loaded. */
	public static boolean ready;
	/** Seconds spent hidden since the game reset it at load (counted by tick() once ready). */
	public static int hiddenSeconds;

	/** Milliseconds the last frame took. */
	public static int frameDelta;
	/** Frames run so far. */
	public static int tickCount;
	/** Milliseconds during which key presses are ignored; counts down by the frame time. */
	public static int frameDelay;

	private static long frameStart;
	private static boolean destroyed;
	/** Off-screen picture of the screen; Game draws into it and paint() shows it. */
	private static Image screenImage;

	protected Clock(Object midlet, Object display) {
		instance = this;
		Clock.midlet = (MIDlet) midlet;
		// Only a full-screen canvas gets the whole 320 x 240.
		setFullScreenMode(true);
		screenImage = Image.createImage(screenWidth, screenHeight);
		graphics = screenGraphics = screenImage.getGraphics();
		((Display) display).setCurrent(this);
	}

	/**
	 * Starts the frame loop and the once-a-second TickThread. Each frame measures frameDelta,
	 * counts tickCount, counts frameDelay down, runs update() (which draws into graphics), shows
	 * the picture, and sleeps out the rest of FRAME_TIME.
	 */
	public void initialize() {
		running = true;
		resetTimer();
		new Thread(new Runnable() {
			public void run() {
				while (running) {
					long start = System.currentTimeMillis();
					frameDelta = (int) (start - frameStart);
					frameStart = start;
					tickCount++;
					if (frameDelay > 0)
						frameDelay = frameDelta < frameDelay ? frameDelay - frameDelta : 0;
					beginKeyFrame();
					try {
						update();
					} catch (Exception e) {
						// A faulty frame is reported and the loop goes on with the next one.
						e.printStackTrace();
					}
					repaint();
					serviceRepaints();
					long rest = FRAME_TIME - (System.currentTimeMillis() - start);
					try {
						Thread.sleep(rest > 0 ? rest : 1);
					} catch (InterruptedException e) { }
				}
			}
		}).start();
		new Thread(new TickThread()).start();
	}

	/** Runs one frame of the game: input, timers and drawing into graphics. */
	public abstract void update();

	public abstract void pause();

	public abstract void resume();

	protected void paint(Graphics g) {
		g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Keys released while hidden never arrive, so every key counts as up. */
	protected void hideNotify() {
		releaseKeys();
	}

	/** The time spent hidden does not count as a frame. */
	protected void showNotify() {
		resetTimer();
		repaint();
	}

	/** Called once a second by TickThread: counts the seconds spent hidden once the game is ready. */
	public static void tick() {
		if (ready && !instance.isShown())
			hiddenSeconds++;
	}

	/** Restarts the frame timer, so the frame after a long load does not get a huge frameDelta. */
	public static void resetTimer() {
		frameStart = System.currentTimeMillis();
	}

	/** Stops the frame loop and TickThread and ends the MIDlet (notifyDestroyed only once). */
	public static void shutdown() {
		running = false;
		if (!destroyed) {
			destroyed = true;
			midlet.notifyDestroyed();
		}
	}

	/* ==================== Key input ====================================== */
	// A key code maps to a key index (1 up, 2 down, 3 left, 4 right, 5 fire, 18/19 soft keys...).
	// keyStates[index]: 1 = pressed this frame, -1 = held, 0 = up. Key events only note what
	// happened; keyStates changes once a frame, before update(), so a press is 1 in exactly one
	// frame and then held, and a release takes effect after that frame, so a short tap is never lost.

	public static final int[] keyStates = new int[20];
	/** Index of the key that went down last, while it is down; else -1. */
	public static int currentKey = -1;
	/** Index of the key that went down last. */
	public static int lastKey = -1;
	/** A key went down this frame. */
	public static boolean pressed;

	/** Per group (0 = false, 1 = true) pairs of key code and index; see mapKey. */
	private static final int[][] keyMap = new int[2][64];
	private static final int[] keyMapSize = new int[2];
	/** A press came since the last frame began. */
	private static final boolean[] newPress = new boolean[20];
	/** The key is down now, as its last event tells. */
	private static final boolean[] keyDown = new boolean[20];

	/**
	 * Maps keyCode to a key index; several codes may share one index. Group false holds the
	 * fixed mappings, which are looked up first; group true holds the shared set that clearKeys()
	 * drops and the game installs again. Mapping a code again in its group replaces its index.
	 */
	public static void mapKey(boolean group, int keyCode, int index) {
		synchronized (keyStates) {
			int g = group ? 1 : 0;
			int[] map = keyMap[g];
			int n = 0;
			while (n < keyMapSize[g] && map[n] != keyCode)
				n += 2;
			map[n] = keyCode;
			map[n + 1] = index;
			if (n == keyMapSize[g])
				keyMapSize[g] += 2;
		}
	}

	/** Drops the group-true key mappings and sets every key up. */
	public static void clearKeys() {
		synchronized (keyStates) {
			keyMapSize[1] = 0;
			releaseKeys();
		}
	}

	/** Index of a key newly pressed this frame (the lowest), or -1. */
	public static int pollKey() {
		for (int i = 0; i < keyStates.length; i++) {
			if (keyStates[i] == 1)
				return i;
		}
		return -1;
	}

	/** Index of the first held key, or -1. */
	public static int getHeldKey() {
		for (int i = 0; i < keyStates.length; i++) {
			if (keyStates[i] < 0)
				return i;
		}
		return -1;
	}

	/** True while the key index is down (pressed this frame or held). */
	public static boolean isKeyDown(int index) {
		return keyStates[index] != 0;
	}

	/** Ignored while frameDelay runs and for codes with no mapping. */
	protected void keyPressed(int keyCode) {
		synchronized (keyStates) {
			int i = keyIndex(keyCode);
			if (i < 0 || frameDelay > 0)
				return;
			newPress[i] = true;
			keyDown[i] = true;
			currentKey = i;
			lastKey = i;
		}
	}

	/** An unmapped code is left alone. */
	protected void keyReleased(int keyCode) {
		synchronized (keyStates) {
			int i = keyIndex(keyCode);
			if (i >= 0)
				keyDown[i] = false;
		}
	}

	private static int keyIndex(int keyCode) {
		for (int g = 0; g < 2; g++) {
			for (int n = 0; n < keyMapSize[g]; n += 2) {
				if (keyMap[g][n] == keyCode)
					return keyMap[g][n + 1];
			}
		}
		return -1;
	}

	private static void releaseKey(int i) {
		keyStates[i] = 0;
		newPress[i] = false;
		keyDown[i] = false;
		if (currentKey == i)
			currentKey = -1;
	}

	private static void releaseKeys() {
		synchronized (keyStates) {
			for (int i = 0; i < keyStates.length; i++)
				releaseKey(i);
			pressed = false;
		}
	}

	/** Sets the keys' states for this frame: new presses are 1, seen presses held, released keys up. */
	private static void beginKeyFrame() {
		synchronized (keyStates) {
			pressed = false;
			for (int i = 0; i < keyStates.length; i++) {
				if (newPress[i]) {
					keyStates[i] = 1;
					newPress[i] = false;
					pressed = true;
				} else if (!keyDown[i]) {
					releaseKey(i);
				} else if (keyStates[i] == 1) {
					keyStates[i] = -1;
				}
			}
		}
	}

	/* ==================== Resource packs ================================= */
	// Container layout of a pack ("/0".."/14", "/EN"; all numbers little-endian):
	//     s32 count
	//     count x { s32 length, length bytes of payload }     entries 0..count-1 in order
	//     count x u8 type                                     the type byte of each entry
	// The entries come first so a pack also reads as a plain stream of length-prefixed parts
	// (how openResource("/0") is read). readEntry(i) sets lastValue to entry i's type byte, and
	// readObject(i) decodes by it: 1 int[] (s32), 2 short[] (s16), 3 byte[], 4 String (UTF-8);
	// any other type gives the bytes. writePack builds this layout for PackBuilder.

	/** Path of the open pack: the very String the caller passed to beginLoad. */
	public static String resourcePath;
	/** Type byte of the entry last read by readEntry. */
	public static int lastValue;
	/** Charset of the text in packs. */
	public static String encoding = "UTF-8";
	/** The stream read by readInt() and readBytes(byte[], int, int). */
	public static InputStream dataStream;
	/** Loaded as int[] from "/9" entry 0 by the game. */
	public static int[] timeTable;

	private static byte[] pack;

	/** Opens a pack (closing any pack still open); a missing pack leaves nothing open. */
	public static void beginLoad(String path) {
		endLoad();
		resourcePath = path;
		try {
			InputStream in = Clock.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			in.close();
			pack = out.toByteArray();
		} catch (Exception e) { }
	}

	public static void endLoad() {
		pack = null;
	}

	/** Bytes of entry index of the open pack; sets lastValue to its type byte. */
	public static byte[] readEntry(int index) {
		byte[] p = pack;
		int count = readInt(p, 0);
		lastValue = p[p.length - count + index] & 0xFF;
		int off = 4;
		for (int i = 0; i < index; i++)
			off += 4 + readInt(p, off);
		byte[] data = new byte[readInt(p, off)];
		System.arraycopy(p, off + 4, data, 0, data.length);
		return data;
	}

	/** Entry index decoded by its type byte (see the layout above). */
	public static Object readObject(int index) {
		byte[] data = readEntry(index);
		switch (lastValue) {
			case 1: {
				int[] values = new int[data.length / 4];
				for (int i = 0; i < values.length; i++)
					values[i] = readInt(data, i * 4);
				return values;
			}
			case 2: {
				short[] values = new short[data.length / 2];
				for (int i = 0; i < values.length; i++)
					values[i] = readShort(data, i * 2);
				return values;
			}
			case 4:
				return text(data, 0, data.length);
			default:
				return data;
		}
	}

	/** Builds a pack from its entries and their type bytes (used by PackBuilder). */
	static byte[] writePack(byte[][] entries, byte[] types) {
		int size = 4 + entries.length;
		for (int i = 0; i < entries.length; i++)
			size += 4 + entries[i].length;
		byte[] p = new byte[size];
		int off = writeInt(p, 0, entries.length);
		for (int i = 0; i < entries.length; i++) {
			off = writeInt(p, off, entries[i].length);
			System.arraycopy(entries[i], 0, p, off, entries[i].length);
			off += entries[i].length;
		}
		System.arraycopy(types, 0, p, off, types.length);
		return p;
	}

	/** Opens a resource as a stream, also kept in dataStream. */
	public static InputStream openResource(String name) {
		return dataStream = Clock.class.getResourceAsStream(name);
	}

	/** Little-endian int from dataStream. */
	public static int readInt() throws IOException {
		byte[] b = new byte[4];
		readBytes(b, 0, 4);
		return readInt(b, 0);
	}

	/** Fills len bytes of b from dataStream. */
	public static void readBytes(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = dataStream.read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	public static short readShort(byte[] b, int off) {
		return (short) (b[off] & 0xFF | b[off + 1] << 8);
	}

	public static int readInt(byte[] b, int off) {
		return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
	}

	/** Writes v little-endian at off and returns the offset after it. */
	public static int writeInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
		return off + 4;
	}

	public static void putShort(byte[] b, int off, short v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	public static void putByte(byte[] b, int off, byte v) {
		b[off] = v;
	}

	/** MIME type of a sound entry's type byte. */
	public static String toMimeType(byte code) {
		switch (code) {
			case 1:
				return "audio/midi";
			case 2:
				return "audio/x-wav";
			case 3:
				return "audio/amr";
			case 4:
				return "audio/mpeg";
			default:
				return null;
		}
	}

	/* ==================== Saved records ================================== */
	// Each record store holds a single record (record id 1).

	/** The record of the store, or null when there is none; never throws. */
	public static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Creates or overwrites the record of the store. */
	public static void writeRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Deletes the store; a store that does not exist is fine. */
	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) { }
	}

	/* ==================== Text =========================================== */
	// Text id = block * 2048 + index; entry b of a text pack holds block b as
	// u16 count, then per string u16 byte length and the UTF-8 bytes.

	/** Blocks 0..7 of loaded text. */
	private static final String[][] strings = new String[8][];

	/** Loads text block block from entry block of pack (closing any pack still open). */
	public static void loadSection(String pack, int block) {
		beginLoad(pack);
		byte[] data = readEntry(block);
		endLoad();
		String[] texts = new String[readShort(data, 0) & 0xFFFF];
		int off = 2;
		for (int i = 0; i < texts.length; i++) {
			int len = readShort(data, off) & 0xFFFF;
			texts[i] = text(data, off + 2, len);
			off += 2 + len;
		}
		strings[block] = texts;
	}

	/** Text by id, or null when its block is not loaded or has no such index. */
	public static String getString(int id) {
		String[] texts = strings[id >> 11];
		int index = id & 2047;
		return texts == null || index >= texts.length ? null : texts[index];
	}

	/**
	 * Fills the first "{0}" of template with value; a template without "{0}" gets value
	 * appended. Numbers come in as strings.
	 */
	public static String formatText(String template, String value) {
		int i = template.indexOf("{0}");
		if (i < 0)
			return template + value;
		return template.substring(0, i) + value + template.substring(i + 3);
	}

	/** A time in seconds as minutes:seconds, e.g. 75 -> "1:15"; every language writes it alike. */
	public static String formatTime(long seconds, int language) {
		long s = seconds % 60;
		return seconds / 60 + (s < 10 ? ":0" : ":") + s;
	}

	private static String text(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, encoding);
		} catch (IOException e) {
			return new String(b, off, len);
		}
	}

	/**
	 * Arabic letters U+0621..lastShapedChar: [c - 0x621][0] = joining class (1 joins to the
	 * previous letter only, 2 both sides, 3 none, 4 joins both sides and keeps its form,
	 * 5 transparent), [1] = isolated presentation form; +1 is the final form, and for class 2
	 * +2 the initial and +3 the medial form. Letters with no presentation form keep their code.
	 * Alef maksura is listed as class 1: its initial and medial forms are not in the FExx block.
	 */
	public static final char[][] shapeTable = {
		{3, 0xFE80}, // 0621 hamza
		{1, 0xFE81}, // 0622 alef with madda above
		{1, 0xFE83}, // 0623 alef with hamza above
		{1, 0xFE85}, // 0624 waw with hamza above
		{1, 0xFE87}, // 0625 alef with hamza below
		{2, 0xFE89}, // 0626 yeh with hamza above
		{1, 0xFE8D}, // 0627 alef
		{2, 0xFE8F}, // 0628 beh
		{1, 0xFE93}, // 0629 teh marbuta
		{2, 0xFE95}, // 062A teh
		{2, 0xFE99}, // 062B theh
		{2, 0xFE9D}, // 062C jeem
		{2, 0xFEA1}, // 062D hah
		{2, 0xFEA5}, // 062E khah
		{1, 0xFEA9}, // 062F dal
		{1, 0xFEAB}, // 0630 thal
		{1, 0xFEAD}, // 0631 reh
		{1, 0xFEAF}, // 0632 zain
		{2, 0xFEB1}, // 0633 seen
		{2, 0xFEB5}, // 0634 sheen
		{2, 0xFEB9}, // 0635 sad
		{2, 0xFEBD}, // 0636 dad
		{2, 0xFEC1}, // 0637 tah
		{2, 0xFEC5}, // 0638 zah
		{2, 0xFEC9}, // 0639 ain
		{2, 0xFECD}, // 063A ghain
		{3, 0x063B}, // 063B..063F: no presentation forms
		{3, 0x063C},
		{3, 0x063D},
		{3, 0x063E},
		{3, 0x063F},
		{4, 0x0640}, // 0640 tatweel
		{2, 0xFED1}, // 0641 feh
		{2, 0xFED5}, // 0642 qaf
		{2, 0xFED9}, // 0643 kaf
		{2, 0xFEDD}, // 0644 lam
		{2, 0xFEE1}, // 0645 meem
		{2, 0xFEE5}, // 0646 noon
		{2, 0xFEE9}, // 0647 heh
		{1, 0xFEED}, // 0648 waw
		{1, 0xFEEF}, // 0649 alef maksura
		{2, 0xFEF1}, // 064A yeh
	};
	public static final char lastShapedChar = '\u064A';

	/* ==================== Drawing ======================================== */
	// The boolean last argument of the rectangle, line and clip helpers is kept for the callers,
	// which all pass true; coordinates are plain screen coordinates either way.

	/** Current draw target; setGraphics(null) points it back at screenGraphics. */
	public static Graphics graphics;
	/** Graphics of the off-screen picture that is shown each frame. */
	public static Graphics screenGraphics;

	/** Colour set by setColorArgb, and the Graphics it was set on. */
	private static int argbColor;
	private static Graphics argbTarget;
	/** The last ARGB block blend() made, kept while its colour and size repeat. */
	private static Image argbImage;
	private static int argbImageColor;

	public static void setGraphics(Graphics g) {
		graphics = g != null ? g : screenGraphics;
	}

	public static void setClip(Graphics g, int x, int y, int w, int h, boolean flag) {
		g.setClip(x, y, w, h);
	}

	/**
	 * Fills with g's colour; while that is still the colour setColorArgb gave g with an alpha
	 * between 1 and 254, the fill is blended with that alpha.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, boolean flag) {
		int alpha = argbColor >>> 24;
		if (g == argbTarget && alpha > 0 && alpha < 255 && (g.getColor() & 0xFFFFFF) == (argbColor & 0xFFFFFF))
			blend(g, x, y, w, h, argbColor);
		else
			g.fillRect(x, y, w, h);
	}

	/** Outline just inside the w by h rectangle. */
	public static void drawRect(Graphics g, int x, int y, int w, int h, boolean flag) {
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, boolean flag) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static int getClipX(Graphics g, boolean flag) {
		return g.getClipX();
	}

	public static int getClipY(Graphics g, boolean flag) {
		return g.getClipY();
	}

	public static int getClipWidth(Graphics g, boolean flag) {
		return g.getClipWidth();
	}

	public static int getClipHeight(Graphics g, boolean flag) {
		return g.getClipHeight();
	}

	public static void drawBitmap(Graphics g, Bitmap b, int x, int y, int anchor, boolean flag) {
		g.drawImage(b.image, x, y, anchor);
	}

	/** Sets a translucent colour on graphics for the next Clock.fillRect calls. */
	public static void setColorArgb(int argb) {
		argbColor = argb;
		argbTarget = graphics;
		graphics.setColor(argb & 0xFFFFFF);
	}

	/**
	 * Two-colour gradient over the rectangle; dir names the edge colour argb1 sits at:
	 * 16 top, 32 bottom, 4 left, 8 right. Alpha is ignored.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int argb1, int argb2, int dir) {
		gradient(g, x, y, w, h, argb1, argb2, dir, false);
	}

	/** As fillGradient, blending each line with its alpha. */
	public static void fillGradientAlpha(Graphics g, int x, int y, int w, int h, int argb1, int argb2, int dir) {
		gradient(g, x, y, w, h, argb1, argb2, dir, true);
	}

	private static void gradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int dir, boolean alpha) {
		boolean across = dir == Graphics.LEFT || dir == Graphics.RIGHT;
		if (dir == Graphics.BOTTOM || dir == Graphics.RIGHT) {
			int c = c1;
			c1 = c2;
			c2 = c;
		}
		int n = across ? w : h;
		int color = g.getColor();
		for (int k = 0; k < n; k++) {
			int c = 0;
			for (int s = 0; s < 32; s += 8) {
				int a = c1 >>> s & 255;
				int b = c2 >>> s & 255;
				c |= (n < 2 ? a : a + (b - a) * k / (n - 1)) << s;
			}
			int lx = across ? x + k : x;
			int ly = across ? y : y + k;
			if (alpha) {
				blend(g, lx, ly, across ? 1 : w, across ? h : 1, c);
			} else {
				g.setColor(c);
				g.fillRect(lx, ly, across ? 1 : w, across ? h : 1);
			}
		}
		g.setColor(color);
	}

	/**
	 * MIDP fills are opaque, so a translucent fill draws an ARGB image of the colour (drawRGB
	 * would not do: MicroEmulator copies its pixels without blending or clipping).
	 */
	private static void blend(Graphics g, int x, int y, int w, int h, int argb) {
		int x2 = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int y2 = Math.min(y + h, g.getClipY() + g.getClipHeight());
		x = Math.max(x, g.getClipX());
		y = Math.max(y, g.getClipY());
		w = x2 - x;
		h = y2 - y;
		if (w <= 0 || h <= 0)
			return;
		if (argbImage == null || argbImageColor != argb || argbImage.getWidth() != w || argbImage.getHeight() != h) {
			int[] pixels = new int[w * h];
			for (int i = pixels.length - 1; i >= 0; i--)
				pixels[i] = argb;
			argbImage = Image.createRGBImage(pixels, w, h, true);
			argbImageColor = argb;
		}
		g.drawImage(argbImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/* ==================== Effect tables ================================== */
	// Rows of per-effect parameters that the sprite drawing reads; slot 0 of a row is its
	// on/off switch (1/0). Row 18 = scaled drawing, slot 1 = the draw size.

	public static int[][] tables;

	/** Puts row i back to its defaults (all 0, switched off). */
	public static void initTable(int i) {
		int[] row = tables[i];
		for (int k = 0; k < row.length; k++)
			row[k] = 0;
	}

	/** Switches row i on for the draws that follow (the flag is unused; callers pass false). */
	public static void enable(int i, boolean flag) {
		tables[i][0] = 1;
	}

	public static void disable(int i, boolean flag) {
		tables[i][0] = 0;
	}

	/* ==================== Numbers and platform =========================== */

	/** Added before a fixed-point square root so the length is never 0. */
	public static final int sqrtBias = 1;

	private static final Random rng = new Random();

	/** Uniform in [lo, hi); lo when hi <= lo. */
	public static int random(int lo, int hi) {
		return hi <= lo ? lo : lo + rng.nextInt(hi - lo);
	}

	/** a / b with 8 fractional bits: (a << 8) / b. */
	public static int scale(int a, int b) {
		return (int) (((long) a << 8) / b);
	}

	/** Asks the platform to open url; failures are ignored. */
	public static void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) { }
	}
}
