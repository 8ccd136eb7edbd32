import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * J10/J11: level 12, the first with hammers, runs its hammer tutorial: fire takes a hammer, the
 * hammer breaks the flashing stone, and OK plays on; the goal is not met before OK.
 */
public class PuzzleHammerTest {
	@Test
	public void levelTwelveTeachesTheHammer() throws Exception {
		PuzzleBombTest.openLevel(1, 1);
		assertEquals(4, ((Integer) GameHarness.field("currentPhase")).intValue());
		GameHarness.sleep(2500); // the pieces drop in
		int[] ammo = (int[]) GameHarness.field("ammo");
		assertEquals(3, ammo[3]);
		GameHarness.press(GameHarness.FIRE); // takes a hammer
		GameHarness.sleep(600);
		assertEquals(1, PuzzleBombTest.option());
		assertEquals(2, ammo[3]);
		Actor[][] cells = (Actor[][]) GameHarness.field("cells");
		assertEquals(6, cells[0][12].kind); // the stone
		PuzzleTest.moveCursor(0, 2);
		GameHarness.press(GameHarness.FIRE); // the hammer on the stone
		GameHarness.sleep(2500);
		assertEquals(2, PuzzleBombTest.option());
		assertEquals(1, cells[0][12].kind); // the gem above it fell in
		PuzzleBombTest.assertGoalOpen();
		GameHarness.press(GameHarness.FIRE); // OK
		GameHarness.sleep(600);
		assertFalse((Boolean) GameHarness.field("autoPlay"));
		assertEquals(2, PuzzleTest.phase());
	}
}
