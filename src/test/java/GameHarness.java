import java.lang.reflect.Field;

/**
 * Test helper: starts the game in MicroEmulator's headless host (a fresh in-memory record store
 * for every test class, since each runs in its own JVM) and plays it through its own key handler.
 */
final class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42, HASH = 35;

	private GameHarness() { }

	/** Starts the MIDlet with the given JAD once and waits for the sound question (screen 3). */
	static void boot(String jad) {
		if (Clock.instance == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "GloftPCMP"});
		}
		waitScreen(3, 30000);
	}

	/** Boots and answers the sound question, arriving in the city (screen 19) or its first card. */
	static void bootToCity(boolean sound) {
		boot("GloftPCMP.jad");
		if (!sound)
			press(DOWN);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return Game.screenId == 19 || Game.screenId == 33;
			}
		}, 30000);
	}

	/** Presses and releases one key, a few frames apart, after any input delay has run out. */
	static void press(int keyCode) {
		waitFor(new Condition() {
			public boolean holds() {
				return Clock.frameDelay == 0;
			}
		}, 5000);
		Clock.instance.keyPressed(keyCode);
		sleep(150);
		Clock.instance.keyReleased(keyCode);
		sleep(250);
	}

	/** Stops the frame loop and lets its last frame end, so a test runs the game's code alone. */
	static void stopLoop() {
		Clock.running = false;
		sleep(200);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on screen " + Game.screenId);
			sleep(50);
		}
	}

	/** Waits for the screen, then for the end of the frame that entered it (which builds it). */
	static void waitScreen(final int screen, long timeout) {
		waitFor(new Condition() {
			public boolean holds() {
				return Game.screenId == screen;
			}
		}, timeout);
		final int frame = Clock.tickCount;
		waitFor(new Condition() {
			public boolean holds() {
				return Clock.tickCount != frame;
			}
		}, timeout);
	}

	/** Reads a static field of Game, whatever its access. */
	static Object field(String name) {
		try {
			Field f = Game.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The colour of a pixel of the picture the game shows. */
	static int pixel(int x, int y) {
		try {
			Field f = Clock.class.getDeclaredField("screenImage");
			f.setAccessible(true);
			int[] rgb = new int[1];
			((javax.microedition.lcdui.Image) f.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
			return rgb[0];
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) { }
	}
}
