import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10: a level with floor tiles but no crates (level 4), played first in a session, starts its board
 * and takes a move.
 */
public class PuzzleFloorTest {
	@Test
	public void floorLevelWithoutCratesStartsAndPlays() throws Exception {
		PuzzleTest.openList();
		((boolean[]) GameHarness.field("floorVisited"))[3] = true;
		PuzzleTest.pick(3);
		PuzzleTest.play();
		assertEquals(3, ((Integer) GameHarness.field("accelX")).intValue());
		assertTrue((Integer) GameHarness.field("blockCellCount") > 0);
		int moves = (Integer) GameHarness.field("bonusTime");
		PuzzleTest.swapAny();
		assertEquals(moves - 1, ((Integer) GameHarness.field("bonusTime")).intValue());
	}
}
