import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J21: with LICIK=1 the secret code in the game menu unlocks the cheat menu, whose gifts pay out. */
public class CheatTest {
	@Test
	public void theSecretCodeOpensTheCheatMenu() {
		MenuTest.toGameMenu("src/test/resources/cheats.jad");
		for (int key : MenuTest.CHEAT_CODE)
			GameHarness.press(key);
		GameHarness.waitScreen(0, 5000);

		int coins = (Integer) GameHarness.field("bonusThousands");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(300);
		assertEquals(coins + 1000, GameHarness.field("bonusThousands"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(22, 5000);
	}
}
