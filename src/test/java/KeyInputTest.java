import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.Test;

/** Clock's key input, with the frame loop stopped so the test starts each frame itself. */
public class KeyInputTest {
	private static void frame() throws Exception {
		Method begin = Clock.class.getDeclaredMethod("beginKeyFrame");
		begin.setAccessible(true);
		begin.invoke(null);
	}

	/** A press is new in exactly one frame, the first to begin after it, and a tap is not lost. */
	@Test
	public void aPressIsNewInOneFrameOnly() throws Exception {
		GameHarness.boot("GloftPCMP.jad");
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Clock.frameDelay == 0;
			}
		}, 5000);
		GameHarness.stopLoop();
		frame();
		Clock.instance.keyPressed(GameHarness.FIRE);
		assertEquals(-1, Clock.pollKey());
		frame();
		assertEquals(5, Clock.pollKey());
		Clock.instance.keyReleased(GameHarness.FIRE);
		assertEquals(5, Clock.pollKey());
		frame();
		assertEquals(-1, Clock.pollKey());
		assertFalse(Clock.isKeyDown(5));
		Clock.instance.keyPressed(GameHarness.FIRE);
		Clock.instance.keyPressed(GameHarness.FIRE);
		frame();
		assertEquals(5, Clock.pollKey());
		frame();
		assertEquals(-1, Clock.pollKey());
		assertEquals(5, Clock.getHeldKey());
	}
}
