import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J5-J7: the city. Buying through the shop with the keys, placing (and a refused drop), moving a
 * building and putting it back, a purchase the balance can't pay, the key routes to the info
 * screen and the zoom, and the layout kept across a floor switch (saved and loaded again).
 */
public class CityTest {
	static final int KEY_U = 117; // key index 16 (the info key)

	/** Into the city past the chapter card and the first dialogue, with the tutorial ended. */
	@BeforeClass
	public static void enterCity() throws Exception {
		GameHarness.bootToCity(false);
		// Until the tutorial has started in the city, or the city has stayed on screen for 5 s.
		for (int i = 0, quiet = 0; i < 200 && quiet < 20 && !(quiet > 1 && Game.guideActive); i++) {
			quiet = Game.screenId == 19 ? quiet + 1 : 0;
			if (Game.screenId == 33)
				GameHarness.press(GameHarness.FIRE);
			else if (Game.screenId == 5)
				GameHarness.press(GameHarness.SOFT_LEFT);
			else
				GameHarness.sleep(250);
		}
		GameHarness.waitScreen(19, 5000);
		if (Game.guideActive)
			Game.finishGuide(Game.gameMode);
		GameHarness.sleep(500);
	}

	@Test
	public void buyPlaceRefuseCancelAndMoveABuilding() throws Exception {
		Game.bonusHundreds = 100;
		int before = count(0);
		openShopTab(0);
		GameHarness.press(GameHarness.FIRE); // Cottage, 20 stars
		GameHarness.waitScreen(19, 5000);
		assertEquals(2, BattleBoard.mode);
		assertEquals(80, Game.bonusHundreds);
		MapObject bought = Game.canvasEngine.selected;
		assertEquals(0, bought.tableIndex);

		// Up to the top edge: off the board, so the drop is refused and the popup opens.
		Clock.instance.keyPressed(GameHarness.UP);
		until(() -> BattleBoard.blocked);
		Clock.instance.keyReleased(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		until(() -> popup() == 7);
		assertEquals(2, BattleBoard.mode);
		GameHarness.press(GameHarness.SOFT_RIGHT); // closes the popup
		until(() -> popup() == 0);
		GameHarness.press(GameHarness.SOFT_RIGHT); // cancels: removed and paid back
		until(() -> BattleBoard.mode == 0);
		assertEquals(100, Game.bonusHundreds);
		assertEquals(before, count(0));

		openShopTab(0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(19, 5000);
		bought = Game.canvasEngine.selected;
		assertFalse(BattleBoard.blocked);
		GameHarness.press(GameHarness.FIRE); // placed where the shop put it
		until(() -> BattleBoard.mode == 0);
		assertEquals(before + 1, count(0));
		assertEquals(80, Game.bonusHundreds);
		assertEquals(0, Game.spriteData[27][24][9]); // the placing buttons are hidden again

		// A long press picks it up, the cursor moves it, the right soft key puts it back. The flag
		// that leaving the item catalogue (screen 7) raises swallows one press only.
		set("applyBonuses", Boolean.TRUE);
		int x = bought.posX, y = bought.posY;
		Clock.instance.keyPressed(GameHarness.FIRE);
		until(() -> BattleBoard.mode == 1);
		Clock.instance.keyReleased(GameHarness.FIRE);
		assertTrue(Game.canvasEngine.selected == bought);
		final MapObject moving = bought;
		Clock.instance.keyPressed(GameHarness.DOWN);
		until(() -> moving.posX != x || moving.posY != y);
		Clock.instance.keyReleased(GameHarness.DOWN);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		until(() -> BattleBoard.mode == 0);
		assertEquals(x, bought.posX);
		assertEquals(y, bought.posY);
	}

	@Test
	public void aPurchaseTheBalanceCannotPayChangesNothing() throws Exception {
		Game.bonusHundreds = 5;
		int before = count(0);
		openShopTab(0);
		GameHarness.press(GameHarness.FIRE); // Cottage, 20 stars
		until(() -> popup() == 5);
		assertEquals(17, Game.screenId);
		assertEquals(5, Game.bonusHundreds);
		assertEquals(0, BattleBoard.mode);
		GameHarness.press(GameHarness.SOFT_RIGHT); // the popup
		until(() -> popup() == 0);
		GameHarness.press(GameHarness.SOFT_RIGHT); // the tabs
		GameHarness.waitScreen(16, 3000);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(19, 3000);
		assertEquals(before, count(0));
	}

	@Test
	public void keysReachTheInfoScreenTheZoomAndTheWalkersRoam() throws Exception {
		GameHarness.press(KEY_U);
		GameHarness.waitScreen(24, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(19, 3000);

		menuRow(4); // Zoom
		waitLoaded();
		assertTrue(Game.halfSize);
		// The rebuilt map opens on the district's point, halved for the half-size view.
		assertEquals(Game.mapX, Game.cameraX);
		menuRow(4);
		waitLoaded();
		assertFalse(Game.halfSize);

		int[] xs = new int[5];
		for (int i = 0; i < 5; i++)
			xs[i] = Unit.units[i] == null ? 0 : Unit.units[i].posX;
		GameHarness.sleep(1000);
		boolean moved = false;
		for (int i = 0; i < 5; i++)
			moved |= Unit.units[i] != null && Unit.units[i].posX != xs[i];
		assertTrue(moved);
	}

	/** A floor switch saves the floor's layout and a switch back loads it, the new building too. */
	@Test
	public void theLayoutComesBackAfterAFloorSwitch() throws Exception {
		Game.bonusHundreds = 100;
		openShopTab(1);
		GameHarness.press(GameHarness.FIRE); // Kiosk, 15 stars
		GameHarness.waitScreen(19, 5000);
		MapObject kiosk = Game.canvasEngine.selected;
		GameHarness.press(GameHarness.FIRE);
		until(() -> BattleBoard.mode == 0);
		int x = kiosk.posX, y = kiosk.posY, total = count(-1);

		menuRow(3); // Floor
		waitLoaded();
		assertEquals(1, Game.cityFloor);
		menuRow(3);
		waitLoaded();
		assertEquals(0, Game.cityFloor);
		assertEquals(total, count(-1));
		boolean found = false;
		for (int i = 0; i < BattleBoard.objects.length; i++) {
			MapObject o = BattleBoard.objects[i];
			found |= o != null && o.tableIndex == 4 && o.posX == x && o.posY == y;
		}
		assertTrue(found);
	}

	/** Opens the in-map menu and chooses row n (0 Tasks, 1 Shop, 2 Puzzles, 3 Floor, 4 Zoom). */
	private static void menuRow(int n) {
		GameHarness.press(GameHarness.SOFT_LEFT);
		until(() -> Game.cityMenuOpen);
		for (int i = 0; i < n; i++)
			GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
	}

	private static void until(GameHarness.Condition c) {
		GameHarness.waitFor(c, 8000);
	}

	/** The open popup (bonusCount), 0 once none is open. */
	private static int popup() {
		try {
			return get("inputLocked") == Boolean.TRUE ? (Integer) get("bonusCount") : 0;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void openShopTab(int tab) {
		menuRow(1);
		GameHarness.waitScreen(16, 3000);
		for (int i = 0; i < tab; i++)
			GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(17, 3000);
	}

	/** Waits for the loader to run and the city to come back. */
	private static void waitLoaded() {
		GameHarness.waitScreen(4, 3000);
		GameHarness.waitScreen(19, 10000);
		GameHarness.sleep(500);
	}

	/** Objects on the board of the given itemTable row (-1: all). */
	static int count(int row) {
		int n = 0;
		for (int i = 0; i < BattleBoard.objects.length; i++) {
			MapObject o = BattleBoard.objects[i];
			if (o != null && (row < 0 || o.tableIndex == row))
				n++;
		}
		return n;
	}

	private static void set(String name, Object value) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object get(String name) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
