import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J1/J2: the game loads, asks about sound, and each answer leads into the city with the flags set,
 * also when the game is paused (a call) until the city has loaded and then resumed.
 */
public class StartTest {
	@Test
	public void answeringNoLoadsTheCityWithoutSound() {
		GameHarness.boot("GloftPCMP.jad");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(4, 10000);
		GloftPCMP.instance.pauseApp();
		GameHarness.waitFor(() -> (Boolean) GameHarness.field("cancelFlag"), 30000);
		GameHarness.sleep(300);
		GloftPCMP.instance.startApp();
		GameHarness.waitFor(() -> Game.screenId == 19 || Game.screenId == 33, 10000);
		assertEquals(false, GameHarness.field("animOn"));
		assertEquals(false, GameHarness.field("effectReady"));
		assertTrue(Game.canvasEngine != null);
	}
}
