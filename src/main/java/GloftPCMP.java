/*
 * Runs the game as a MIDlet: the first startApp builds and initializes the shared Game, each
 * startApp resumes it, pauseApp pauses it, and destroyApp stops game and Clock.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPCMP extends MIDlet {
	private static Game game;

	public static GloftPCMP instance;

	public GloftPCMP() {
		instance = this;
	}

	public final void startApp() {
		if (game == null) {
			game = new Game(this, Display.getDisplay(this));
			game.initialize();
		}
		game.resume();
	}

	public final void pauseApp() {
		game.pause();
	}

	public final void destroyApp(boolean flag) {
		if (game != null) {
			Game.stopGame();
			Clock.shutdown();
		}
	}
}
