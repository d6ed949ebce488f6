package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ng.games.tutenstein.Tutenstein;

/**
 * The phone for the tests: MicroEmulator without a window, with a record store in memory, starts
 * the MIDlet once a JVM; keys and soft-key commands reach Game2 as the canvas hands them on.
 */
final class Phone {

	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

	static Game2 game;
	static GameView view;

	/** Starts the MIDlet and waits for the title screen. */
	static Game2 start() {
		if (game == null)
			launch();
		// the logos and the loading screen end at the title
		if (game.state <= 2)
			waitState(4);
		return game;
	}

	/** Starts the MIDlet and waits until it has made its game, which then shows its logos. */
	static void launch() {
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"ng.games.tutenstein.Tutenstein" })).start();
		// Platform is left alone until the MIDlet has made it
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Tutenstein && field(Tutenstein.class, null, "game") != null);
		game = (Game2) field(Tutenstein.class, null, "game");
		view = (GameView) get(game, "canvas");
	}

	/** Brings the game to the main menu from any screen, as a player would. */
	static void toMainMenu() {
		start();
		// result screens move on by themselves
		waitUntil(() -> game.state != 0 && (game.state < 13 || game.state > 16));
		if (game.state == 4 || game.state == 17)
			key(FIRE);
		else if (game.state == 11) {
			command("Pause");
			select(2);
		} else if (game.state == 12)
			select(2);
		if (game.state != 5) {
			waitUntil(() -> (Boolean) get(game, "menuReady"));
			if (game.state != 5)
				command("Back");
		}
		waitState(5);
	}

	/** Starts a new game from the main menu and waits for its first level to play. */
	static Board play() {
		toMainMenu();
		choose("New game");
		waitState(10);
		command("Start");
		waitState(11);
		return (Board) get(game, "scene");
	}

	/** A board of its own on the first level, with a new game's lives and score. */
	static Board levelOne() {
		start();
		HighScores.episode = 1;
		HighScores.level = 1;
		HighScores.lives = 3;
		HighScores.score = 0;
		Board board = new Board(game);
		board.loadLevel();
		return board;
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out in state " + (game == null ? -1 : game.state));
			pause(20);
		}
	}

	/** Waits until the state has set itself up and takes input. */
	static void waitState(int state) {
		waitUntil(() -> game.state == state && (Boolean) get(game, "menuReady"));
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses and releases a key, each once the game has taken the one before. */
	static void key(int code) {
		press(code);
		release(code);
	}

	static void press(int code) {
		view.keyPressed(code);
		waitUntil(() -> (Integer) get(game, "pressedKey") == 0);
	}

	static void release(int code) {
		view.keyReleased(code);
		waitUntil(() -> (Integer) get(game, "releasedKey") == 0);
	}

	/** Moves the cursor down to a menu row and fires it. */
	static void select(int row) {
		for (int i = 0; i < row; i++)
			key(DOWN);
		key(FIRE);
	}

	/** Moves the cursor to the menu entry with this label and fires it. */
	static void choose(String label) {
		select(java.util.Arrays.asList((String[]) get(game, "options")).indexOf(label));
	}

	/** The labels of the soft-key commands that the canvas shows. */
	static String labels() {
		StringBuffer sb = new StringBuffer();
		for (Object c : commands())
			sb.append(((Command) c).getLabel()).append(' ');
		return sb.toString().trim();
	}

	/** Fires the soft-key command with this label. */
	static void command(String label) {
		for (Object c : commands())
			if (((Command) c).getLabel().equals(label)) {
				game.commandAction((Command) c, view);
				waitUntil(() -> get(game, "pendingCommand") == null);
				return;
			}
		fail("no command " + label + " among " + labels());
	}

	private static Vector<?> commands() {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector<?>) m.invoke(view);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the game paints now. */
	static Image screen() {
		Image im = Image.createImage(128, 128);
		game.paint(im.getGraphics());
		return im;
	}

	static int rgb(Image im, int x, int y) {
		int[] px = new int[1];
		im.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xFFFFFF;
	}

	/** Reads a field that the class keeps to itself. */
	static Object get(Object o, String name) {
		return field(o.getClass(), o, name);
	}

	static Object field(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
