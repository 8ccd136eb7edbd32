import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10/J11: level 4, with floor tiles but no crates, opened after the cheat menu's Unlock All and
 * played as its row and map stand, runs its bomb tutorial: a match, the special set off (which
 * arms the bomb), OK, then the bomb; the goal is not met before the bomb, and the level plays on
 * to its results; level 81's crates then find every run of floor tiles.
 */
public class PuzzleBombTest {
	@Test
	public void levelFourTeachesTheBomb() throws Exception {
		openLevel(0, 3);
		assertEquals(3, ((Integer) GameHarness.field("stageInGroup")).intValue());
		assertEquals(0, ((Integer) GameHarness.field("levelNumber")).intValue());
		assertTrue((Integer) GameHarness.field("blockCellCount") > 0);
		assertEquals(3, ((Integer) GameHarness.field("currentPhase")).intValue());
		GameHarness.sleep(2500); // the pieces drop in
		swap(4, 2);
		assertEquals(1, option());
		swap(4, 4); // the gem above the special
		assertEquals(2, option());
		assertTrue((Boolean) GameHarness.field("bombArmed"));
		assertGoalOpen();
		GameHarness.press(GameHarness.FIRE); // OK
		GameHarness.sleep(600);
		assertEquals(3, option());
		for (int i = 0; i < 5 && (Boolean) GameHarness.field("autoPlay"); i++) {
			GameHarness.sleep(1000);
			GameHarness.press(GameHarness.FIRE); // fire pans to the bomb
		}
		assertFalse((Boolean) GameHarness.field("autoPlay"));
		// The level plays on to its results, which the bomb may bring at once.
		while (PuzzleTest.phase() == 2 && !(Boolean) GameHarness.field("gameOver2") && (Integer) GameHarness.field("bonusTime") > 0)
			PuzzleTest.swapAny();
		PuzzleTest.waitPhase(7, 60000);

		// Level 81 offers its crates every run of three floor tiles: its fifth row holds two.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(19, 30000);
		((boolean[]) GameHarness.field("collectedItems"))[76] = true; // the last group's gate, level 77
		PuzzleTest.showList();
		GameHarness.sleep(1000); // the list opens on the last group
		assertEquals(4, ((Integer) GameHarness.field("levelNumber")).intValue());
		PuzzleTest.pick(3);
		PuzzleTest.play();
		int runs = 0;
		for (int[] slot : (int[][]) GameHarness.field("blockSlots"))
			if (slot[1] == 4 && slot[2] > 0)
				runs++;
		assertEquals(2, runs);
	}

	/**
	 * Boots with the cheats JAD, unlocks every level with the cheat menu's first row, and plays
	 * the level of the given group and list row: through its boosters and goals into play.
	 */
	static void openLevel(int group, int row) throws Exception {
		MenuTest.toGameMenu("src/test/resources/cheats.jad");
		for (int key : MenuTest.CHEAT_CODE)
			GameHarness.press(key);
		GameHarness.waitScreen(0, 5000);
		GameHarness.press(GameHarness.FIRE); // Unlock All
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(22, 5000);
		GameHarness.press(GameHarness.FIRE); // Resume
		GameHarness.waitScreen(19, 10000);
		PuzzleTest.showList();
		GameHarness.sleep(1000); // the list picks its group as it opens
		while ((Integer) GameHarness.field("levelNumber") > group)
			GameHarness.press(GameHarness.LEFT);
		PuzzleTest.pick(row);
		PuzzleTest.play();
	}

	static void assertGoalOpen() {
		int[] goal = (int[]) GameHarness.field("abilitySlots");
		assertTrue(goal[2] + " of " + goal[1], goal[2] < goal[1]);
		assertFalse((Boolean) GameHarness.field("gameOver2"));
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

	static int option() {
		return (Integer) GameHarness.field("phaseOption");
	}
}
