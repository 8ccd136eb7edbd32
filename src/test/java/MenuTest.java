import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * J14/J15/J22: coming back to the city opens the game menu, its list wraps both ways, and the
 * options screen flips the music; without LICIK the secret code opens nothing.
 */
public class MenuTest {
	/** The game menu's secret code: keypad 1 3 7 9 1 3, then '#'. */
	static final int[] CHEAT_CODE = {49, 51, 55, 57, 49, 51, GameHarness.HASH};

	@Test
	public void resumeOpensTheGameMenuWhoseOptionsToggleTheMusic() {
		toGameMenu("GloftPCMP.jad");
		// GloftPCMP.jad sets URL-SUPPORT and URL-OPERATOR, so their rows are listed.
		assertEquals(7, ((int[]) GameHarness.field("menuIds")).length);

		short resumeY = frameY(13);
		GameHarness.press(GameHarness.UP);
		assertEquals(6, row());
		GameHarness.press(GameHarness.DOWN);
		assertEquals(0, row());
		assertEquals(resumeY, frameY(13));

		for (int i = 0; i < 3; i++)
			GameHarness.press(GameHarness.DOWN);
		// The lit row's text keeps the y the scroll gave it (only its font is lit).
		assertEquals(frameY(30), frameY(33));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(25, 5000);
		boolean music = (Boolean) GameHarness.field("effectReady");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(300);
		assertEquals(!music, GameHarness.field("effectReady"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(22, 5000);

		for (int key : CHEAT_CODE)
			GameHarness.press(key);
		GameHarness.sleep(300);
		assertEquals(22, Game.screenId);
		assertFalse((Boolean) GameHarness.field("bonusEnabled2"));
	}

	/**
	 * Boots with the JAD, plays the intro to the city, ends the first tutorial the way the game
	 * does once it is played through, and pauses and resumes the MIDlet, which opens the game menu.
	 */
	static void toGameMenu(String jad) {
		GameHarness.boot(jad);
		GameHarness.press(GameHarness.FIRE);
		long end = System.currentTimeMillis() + 60000;
		while (Game.screenId != 19 || Game.guideActive || (Integer) GameHarness.field("arpIndex") != 3) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no city on screen " + Game.screenId);
			if (Game.screenId == 33)
				GameHarness.press(GameHarness.FIRE);
			else if (Game.screenId == 5)
				GameHarness.press(GameHarness.SOFT_LEFT);
			else if (Game.screenId == 19 && Game.guideActive)
				Game.finishGuide(1);
			GameHarness.sleep(100);
		}
		GloftPCMP.instance.pauseApp();
		GloftPCMP.instance.startApp();
		GameHarness.waitScreen(22, 5000);
	}

	static short frameY(int frame) {
		return ((short[][][]) GameHarness.field("spriteData"))[32][frame][3];
	}

	static int row() {
		return (Integer) GameHarness.field("menuIndex2") + (Integer) GameHarness.field("selectedRow");
	}

	static void set(String name, Object value) {
		try {
			Field f = Game.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a Game method that takes no arguments, on the running game. */
	static void call(String name) {
		try {
			Method m = Game.class.getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(Clock.instance);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
