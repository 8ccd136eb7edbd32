import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1/J2: the game loads, asks about sound, and each answer leads into the city with the flags set. */
public class StartTest {
	@Test
	public void answeringNoLoadsTheCityWithoutSound() {
		GameHarness.bootToCity(false);
		assertEquals(false, GameHarness.field("animOn"));
		assertEquals(false, GameHarness.field("effectReady"));
		assertTrue(Game.canvasEngine != null);
	}
}
