import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J20/J23: exit from the game menu saves and ends the MIDlet; the next load step reads the
 * balances, a cleared level and the sound flags back, and ignores a record of another version.
 */
public class SaveTest {
	@Test
	public void exitSavesWhatTheNextLoadReadsBack() {
		MenuTest.toGameMenu("GloftPCMP.jad");
		MenuTest.set("bonusThousands", 1234);
		MenuTest.set("bonusHundreds", 56);
		MenuTest.set("animOn", false);
		MenuTest.set("effectReady", true);
		Game.collectedItems[2] = true;

		// Up wraps to the last row, Exit; the dialog opens on No.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(10, 5000);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !Clock.running;
			}
		}, 5000);

		MenuTest.set("bonusThousands", 0);
		MenuTest.set("bonusHundreds", 0);
		MenuTest.set("animOn", true);
		MenuTest.set("effectReady", false);
		Game.collectedItems[2] = false;
		load();
		assertEquals(1234, GameHarness.field("bonusThousands"));
		assertEquals(56, GameHarness.field("bonusHundreds"));
		assertEquals(false, GameHarness.field("animOn"));
		assertEquals(true, GameHarness.field("effectReady"));
		assertTrue(Game.collectedItems[2]);

		byte[] record = Clock.readRecord("RMSHeader");
		Clock.writeInt(record, 0, Clock.readInt(record, 0) + 256);
		try {
			Clock.writeRecord("RMSHeader", record);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		load();
		assertEquals(0, GameHarness.field("bonusThousands"));
		assertFalse(Game.collectedItems[2]);
	}

	/** Runs the loader's step 5, which reads "RMSHeader". */
	private static void load() {
		Game.loadSteps = new int[] {5};
		MenuTest.set("cursor", 0);
		MenuTest.call("runStep");
	}
}
