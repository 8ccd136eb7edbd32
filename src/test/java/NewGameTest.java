import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J19: the game menu's New Game, answered Yes, starts over: the balances are reset, the city is
 * built again with the buildings it starts with, and the story and its tutorial begin anew.
 */
public class NewGameTest {
	@Test
	public void yesStartsOverOnAFreshlyBuiltCity() {
		MenuTest.toGameMenu("GloftPCMP.jad");
		Object city = Game.canvasEngine;
		int buildings = CityTest.count(-1);
		assertTrue(buildings > 0);
		MenuTest.set("bonusThousands", 500);

		// Up twice from Resume wraps to New Game; the dialog opens on No.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(10, 5000);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(5, 30000);
		assertNotSame(city, Game.canvasEngine);
		assertEquals(buildings, CityTest.count(-1));
		assertEquals(0, GameHarness.field("bonusThousands"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitScreen(19, 10000);
		assertTrue(Game.guideActive);
	}
}
