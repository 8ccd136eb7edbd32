import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10/J11: level 4, with floor tiles but no crates, played first in a session, starts its board
 * and runs its bomb tutorial: a match arms the bomb, a special is set off, OK, then the bomb.
 */
public class PuzzleBombTest {
	@Test
	public void levelFourTeachesTheBomb() throws Exception {
		PuzzleTest.openList();
		for (int i = 1; i < 4; i++)
			((boolean[]) GameHarness.field("floorVisited"))[i] = true;
		PuzzleTest.pick(3);
		PuzzleTest.play();
		assertEquals(3, ((Integer) GameHarness.field("accelX")).intValue());
		assertTrue((Integer) GameHarness.field("blockCellCount") > 0);
		assertEquals(3, ((Integer) GameHarness.field("currentPhase")).intValue());
		((int[]) GameHarness.field("abilitySlots"))[1] = 99; // no cascade may meet the goal meanwhile
		GameHarness.sleep(2500); // the pieces drop in
		swap(4, 2);
		assertEquals(1, option());
		assertTrue((Boolean) GameHarness.field("bombArmed"));
		swap(4, 4); // the gem above the special
		assertEquals(2, option());
		GameHarness.press(GameHarness.FIRE); // OK
		GameHarness.sleep(600);
		assertEquals(3, option());
		for (int i = 0; i < 5 && (Boolean) GameHarness.field("autoPlay"); i++) {
			GameHarness.sleep(1000);
			GameHarness.press(GameHarness.FIRE); // fire pans to the bomb
		}
		assertFalse((Boolean) GameHarness.field("autoPlay"));
	}

	/** Swaps a cell with the one below it; a selection left from a missed try is dropped by the next. */
	private static void swap(int x, int y) {
		int option = option();
		for (int i = 0; i < 3 && option() == option; i++) {
			PuzzleTest.moveCursor(x, y);
			GameHarness.press(GameHarness.FIRE);
			PuzzleTest.moveCursor(x, y + 1);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.sleep(2500);
		}
	}

	private static int option() {
		return (Integer) GameHarness.field("phaseOption");
	}
}
