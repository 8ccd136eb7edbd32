import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J3/J4/J8: a new game glides over the city (skipped), shows the first chapter card and the
 * mayor's dialogue, and starts the guided tutorial, whose steps lead through the task list and
 * the first task's briefing to the puzzle list.
 */
public class StoryTest {
	private static void pressAndWait(int key, final int screen) {
		GameHarness.press(key);
		GameHarness.waitScreen(screen, 10000);
	}

	@Test
	public void aNewGameTellsTheIntroAndStartsTheTutorial() {
		GameHarness.bootToCity(false);
		// The camera glide; the left soft key skips it to the chapter card.
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitScreen(33, 10000);
		pressAndWait(GameHarness.FIRE, 5);
		assertEquals("Mayor Rosa", Clock.getString(509 + (Integer) GameHarness.field("textClass")));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		pressAndWait(GameHarness.FIRE, 19);
		assertTrue(Game.guideActive);
		assertEquals(1, Game.gameMode);
		// Tutorial steps: open the menu, tasks, the tip's OK, start the first task.
		GameHarness.press(GameHarness.SOFT_LEFT);
		pressAndWait(GameHarness.FIRE, 20);
		GameHarness.press(GameHarness.FIRE);
		pressAndWait(GameHarness.FIRE, 5);
		assertEquals(4, Game.guideStep);
		// The briefing ends in the cost check: the house costs more stars than the player has.
		pressAndWait(GameHarness.FIRE, 23);
		assertEquals(5, Game.guideStep);
	}
}
