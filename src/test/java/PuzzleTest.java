import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * J9-J12: the level list opens on the first group, level 1 is picked, its tutorial is followed,
 * and it is played with the cursor and fire until its goal is met; the win unlocks level 2, pays
 * the first-clear reward and leads back to the city, and level 2 is drawn on its own board.
 */
public class PuzzleTest {
	@Test
	public void pickingLevelOneAndClearingItUnlocksLevelTwo() throws Exception {
		openList();
		boolean[] unlocked = (boolean[]) GameHarness.field("floorVisited");
		boolean[] cleared = (boolean[]) GameHarness.field("collectedItems");
		assertTrue(((boolean[]) GameHarness.field("groupUnlocked"))[0]);
		assertTrue(unlocked[0]);
		assertFalse(unlocked[1]);
		int stars = (Integer) GameHarness.field("bonusHundreds");

		play();
		tutorial();

		int moves = (Integer) GameHarness.field("bonusTime");
		int floor = GameHarness.pixel(63, 120); // the board's floor beside a gem
		swapAny();
		assertEquals(moves - 1, ((Integer) GameHarness.field("bonusTime")).intValue());
		// Once the goal is met (gameOver2) the leftover moves turn into bonuses by themselves.
		while (phase() == 2 && !(Boolean) GameHarness.field("gameOver2") && (Integer) GameHarness.field("bonusTime") > 0)
			swapAny();
		waitPhase(7, 60000);
		assertTrue(cleared[0]);
		assertTrue(unlocked[1]);
		assertTrue((Integer) GameHarness.field("bonusHundreds") > stars);
		// The result form's button takes the player back to the city.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(19, 30000);

		// The next level of the session composes its own board, not the pre-level card under it.
		showList();
		pick(1);
		play();
		GameHarness.sleep(1000);
		assertEquals(floor, GameHarness.pixel(63, 120));
	}

	/** Boots into the city and opens the level list. */
	static void openList() throws Exception {
		GameHarness.bootToCity(false);
		showList();
	}

	/** Opens the level list the way the city menu's action 128 does. */
	static void showList() throws Exception {
		Method open = Game.class.getDeclaredMethod("switchScreen", int.class);
		open.setAccessible(true);
		open.invoke(null, 23);
		GameHarness.waitScreen(23, 10000);
	}

	/** Moves the list's selection to the level row (a held key may step twice). */
	static void pick(int row) {
		while ((Integer) GameHarness.field("selectedItem") != row)
			GameHarness.press((Integer) GameHarness.field("selectedItem") < row ? GameHarness.DOWN : GameHarness.UP);
	}

	/** Plays the chosen level: through the boosters and the goals into play. */
	static void play() {
		for (int i = 0; i < 3 && Game.screenId == 23; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.sleep(500);
		}
		GameHarness.waitScreen(14, 30000);
		waitPhase(0, 20000);
		GameHarness.press(GameHarness.FIRE);
		waitPhase(1, 20000);
		GameHarness.press(GameHarness.FIRE);
		waitPhase(2, 20000);
	}

	/**
	 * Level 1's tutorial: only its two flashing gems may be swapped; the swap (whose fire press is
	 * no OK) brings the goal step, and OK hands the board over.
	 */
	static void tutorial() throws Exception {
		assertTrue((Boolean) GameHarness.field("autoPlay"));
		int moves = (Integer) GameHarness.field("bonusTime");
		GameHarness.sleep(2500);
		moveCursor(1, 0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(600);
		assertEquals(moves, ((Integer) GameHarness.field("bonusTime")).intValue());
		moveCursor(0, 1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(600);
		assertEquals(moves - 1, ((Integer) GameHarness.field("bonusTime")).intValue());
		assertEquals(1, ((Integer) GameHarness.field("phaseOption")).intValue());
		assertTrue((Boolean) GameHarness.field("autoPlay"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(300);
		assertFalse((Boolean) GameHarness.field("autoPlay"));
	}

	/** Waits for a settled board, then swaps the first pair of gems that lines up three. */
	static void swapAny() throws Exception {
		final Method idle = Game.class.getDeclaredMethod("isBoardEmpty");
		idle.setAccessible(true);
		GameHarness.Condition settled = new GameHarness.Condition() {
			public boolean holds() {
				try {
					return phase() != 2 || (Boolean) idle.invoke(null) && !(Boolean) GameHarness.field("animating");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		};
		GameHarness.waitFor(settled, 10000);
		GameHarness.sleep(300);
		if (phase() != 2)
			return;
		Actor[][] cells = (Actor[][]) GameHarness.field("cells");
		int[][] c = new int[8][10];
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 10; y++)
				c[x][y] = cells[x][y + 10] != null && cells[x][y + 10].kind == 1 ? cells[x][y + 10].colorIndex : -1 - x - 8 * y;
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 8; x++)
				for (int d = 0; d < 2; d++) {
					int x2 = x + 1 - d, y2 = y + d;
					if (x2 > 7 || y2 > 9 || c[x][y] < 0 || c[x2][y2] < 0)
						continue;
					int t = c[x][y];
					c[x][y] = c[x2][y2];
					c[x2][y2] = t;
					boolean match = lines(c, x, y) || lines(c, x2, y2);
					c[x2][y2] = c[x][y];
					c[x][y] = t;
					if (match) {
						// A selection left from an earlier try is dropped by the first press.
						int moves = (Integer) GameHarness.field("bonusTime");
						for (int i = 0; i < 2 && moves == (Integer) GameHarness.field("bonusTime"); i++) {
							moveCursor(x, y);
							GameHarness.press(GameHarness.FIRE);
							GameHarness.press(d == 0 ? GameHarness.RIGHT : GameHarness.DOWN);
							GameHarness.press(GameHarness.FIRE);
							GameHarness.sleep(600);
						}
						return;
					}
				}
		throw new AssertionError("no move on the board");
	}

	static boolean lines(int[][] c, int x, int y) {
		int h = 1, v = 1;
		for (int i = x - 1; i >= 0 && c[i][y] == c[x][y]; i--)
			h++;
		for (int i = x + 1; i < 8 && c[i][y] == c[x][y]; i++)
			h++;
		for (int i = y - 1; i >= 0 && c[x][i] == c[x][y]; i--)
			v++;
		for (int i = y + 1; i < 10 && c[x][i] == c[x][y]; i++)
			v++;
		return h >= 3 || v >= 3;
	}

	static void moveCursor(int x, int y) {
		while ((Integer) GameHarness.field("cursorCellX") < x)
			GameHarness.press(GameHarness.RIGHT);
		while ((Integer) GameHarness.field("cursorCellX") > x)
			GameHarness.press(GameHarness.LEFT);
		while ((Integer) GameHarness.field("cursorCellY") < y)
			GameHarness.press(GameHarness.DOWN);
		while ((Integer) GameHarness.field("cursorCellY") > y)
			GameHarness.press(GameHarness.UP);
	}

	static int phase() {
		return (Integer) GameHarness.field("phase2");
	}

	static void waitPhase(final int p, long timeout) {
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return phase() == p;
			}
		}, timeout);
	}
}
