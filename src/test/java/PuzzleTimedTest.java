import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10/J11: a timed level (level 6) runs its clock down to the offer, which buys ten seconds; when
 * they run out too, Retry starts the level over and leaves the saved city as it was.
 */
public class PuzzleTimedTest {
	@Test
	public void timedLevelRunsOutAndTheOfferAddsTime() throws Exception {
		// With the first tutorial over, a level's start saves the city.
		MenuTest.toGameMenu("GloftPCMP.jad");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(19, 10000);
		PuzzleTest.showList();
		((boolean[]) GameHarness.field("floorVisited"))[5] = true;
		PuzzleTest.pick(5);
		PuzzleTest.play();
		byte[] city = Clock.readRecord("RMS_cStructureManager0");
		assertTrue(Clock.readInt(city, 0) > 0);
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

		PuzzleTest.waitPhase(5, 20000);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(4, 5000);
		GameHarness.waitScreen(14, 30000);
		PuzzleTest.waitPhase(0, 20000);
		assertArrayEquals(city, Clock.readRecord("RMS_cStructureManager0"));
	}
}
