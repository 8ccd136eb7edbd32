import org.junit.Test;

/**
 * J8: after both city tutorials (game mode 2, their overlay layout 48 released), the chapter
 * restart card (screen 31) still starts the chapter, which opens with its dialogue.
 */
public class RestartCardTest {
	@Test
	public void restartCardAfterTheTutorialsStartsTheChapter() {
		GameHarness.bootToCity(false);
		MenuTest.set("gameMode", 2);
		boolean[] done = (boolean[]) GameHarness.field("stageDone");
		done[1] = done[2] = true;
		Game.switchScreen(31);
		GameHarness.waitScreen(31, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(5, 10000); // the chapter opens with its dialogue
	}
}
