import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * J10, J11, J13: a swap that makes no match is taken back for free, pause and resume keep the board,
 * and running out of moves opens the offer, whose first row buys five moves for 1000 coins.
 */
public class PuzzleRulesTest {
	@Test
	public void swapWithoutMatchIsUndonePauseKeepsTheBoardAndOutOfMovesOffersFiveMore() throws Exception {
		PuzzleTest.openList();
		PuzzleTest.play();
		PuzzleTest.tutorial();
		int moves = (Integer) GameHarness.field("bonusTime");
		int[][] before = colours();
		int[] pair = noMatchPair(before);
		PuzzleTest.moveCursor(pair[0], pair[1]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(800);
		assertArrayEquals(before, colours());
		assertEquals(moves, ((Integer) GameHarness.field("bonusTime")).intValue());

		// J13: the pause button (key 'm', game key 6) opens the pause menu; its first row resumes
		// the same board.
		GameHarness.press('m');
		GameHarness.waitScreen(12, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(14, 10000);
		PuzzleTest.waitPhase(2, 10000);
		assertArrayEquals(before, colours());
		assertEquals(moves, ((Integer) GameHarness.field("bonusTime")).intValue());

		// The last move used up (a played one could meet the goal instead).
		set("bonusThousands", 1500);
		set("bonusTime", 0);
		PuzzleTest.waitPhase(5, 30000);
		GameHarness.press(GameHarness.FIRE);
		PuzzleTest.waitPhase(2, 10000);
		assertEquals(5, ((Integer) GameHarness.field("bonusTime")).intValue());
		assertEquals(500, ((Integer) GameHarness.field("bonusThousands")).intValue());
	}

	static int[][] colours() {
		Actor[][] cells = (Actor[][]) GameHarness.field("cells");
		int[][] c = new int[8][10];
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 10; y++)
				c[x][y] = cells[x][y + 10].colorIndex;
		return c;
	}

	/** A horizontal neighbour pair whose swap lines up nothing. */
	static int[] noMatchPair(int[][] c) {
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 7; x++) {
				int t = c[x][y];
				c[x][y] = c[x + 1][y];
				c[x + 1][y] = t;
				boolean match = PuzzleTest.lines(c, x, y) || PuzzleTest.lines(c, x + 1, y);
				c[x + 1][y] = c[x][y];
				c[x][y] = t;
				if (!match && c[x][y] != c[x + 1][y])
					return new int[] {x, y};
			}
		throw new AssertionError("every swap matches");
	}

	static void set(String name, int value) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}
}
