import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the story record on a record of its own, with the game loaded into the city and its
 * frame loop stopped (so screen switches are only recorded and the game's record is left alone).
 */
public class MenuStateTest {
	@BeforeClass
	public static void loadTheCity() {
		GameHarness.bootToCity(false);
		GameHarness.stopLoop();
	}

	/** A record in chapter 0 with its quests running: the tutorial's house, puzzle 3, the party. */
	private static MenuState runningChapter() {
		MenuState s = new MenuState();
		s.reset();
		MenuState.startChapter(0);
		s.advance();
		return s;
	}

	@Test
	public void aQuestPaysItsRewardOnce() {
		MenuState s = runningChapter();
		MenuState.selection = BattleBoard.canonicalShape(2);
		s.refreshMenu();
		assertEquals(21, GameHarness.field("currentLayer"));
		int stars = Game.bonusHundreds;
		s.confirm();
		s.confirm();
		assertEquals(stars + 10, Game.bonusHundreds);
		assertEquals(Clock.getString(8193), s.getNames()[0]);
	}

	@Test
	public void everyShopItemCountsAsItsOwnShape() {
		Set<Integer> shapes = new HashSet<Integer>();
		for (int i = 0; i < Game.itemTable.length; i++) {
			int group = Game.itemTable[i][5];
			if (group >= 100 && group <= 400)
				assertTrue("row " + i, shapes.add(BattleBoard.canonicalShape(Game.itemTable[i][1])));
		}
	}

	@Test
	public void theStoryPositionSurvivesStoreAndInit() {
		MenuState s = runningChapter();
		MenuState.selection = BattleBoard.canonicalShape(2);
		s.refreshMenu();
		s.confirm();
		int[] data = s.getData();
		s.store();
		MenuState restored = new MenuState();
		restored.init();
		assertArrayEquals(data, restored.getData());
		// Back in the city, the restored chapter first shows its restart card.
		restored.refreshMenu();
		assertEquals(31, GameHarness.field("currentLayer"));
	}
}
