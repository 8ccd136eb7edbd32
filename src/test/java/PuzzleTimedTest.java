import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10/J11: a timed level (level 6) runs its clock down to the offer, which buys ten seconds. */
public class PuzzleTimedTest {
	@Test
	public void timedLevelRunsOutAndTheOfferAddsTime() throws Exception {
		PuzzleTest.openList();
		((boolean[]) GameHarness.field("floorVisited"))[5] = true;
		PuzzleTest.pick(5);
		PuzzleTest.play();
		assertEquals(5, ((Integer) GameHarness.field("stageInGroup")).intValue());
		assertTrue((Boolean) GameHarness.field("hardMode"));
		int seconds = (Integer) GameHarness.field("bonusTime");
		GameHarness.sleep(2500);
		assertTrue((Integer) GameHarness.field("bonusTime") < seconds);

		PuzzleRulesTest.set("bonusPoints", 1500);
		PuzzleRulesTest.set("bonusThousands", 1000);
		PuzzleTest.waitPhase(5, 20000);
		GameHarness.press(GameHarness.FIRE);
		PuzzleTest.waitPhase(2, 10000);
		assertTrue((Integer) GameHarness.field("bonusPoints") > 5000);
		assertEquals(0, ((Integer) GameHarness.field("bonusThousands")).intValue());
	}
}
