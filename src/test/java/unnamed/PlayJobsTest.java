/*
 * Plays the first level from the main menu through Phone: moving, bombing and the clock, the step
 * rate, the in-game menu, and what follows losing, winning a level and finishing the game.
 * enterDoor gives the player the key and sends it into the door. It pauses the board around that
 * change and resumes it afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/** The jobs of a game in play, from the main menu's new game on. */
public class PlayJobsTest {

	@Test
	public void playingMovesDropsBombsAndRunsTheClock() {
		Board board = play();
		PlayerSprite player = board.player;
		press(RIGHT);
		// Holding RIGHT moves the player from x 16 to at least 32. After release it finishes its
		// step and stops on a 16 px cell boundary.
		waitUntil(() -> player.pixelX >= 32);
		release(RIGHT);
		waitUntil(() -> player.nextDirection == 0);
		assertEquals(0, player.pixelX % 16);
		// Fire drops a bomb on the player's cell and uses its one bomb.
		key(FIRE);
		assertNotNull(board.findExplosion(player.cellX, player.cellY));
		assertEquals(0, player.bombs);
		assertTrue((Integer) get(board, "elapsedTime") > 0);
		// the clock's strip of the HUD is drawn on every frame
		assertEquals(0x102040, rgb(screen(), 100, 125));
	}

	@Test
	public void theGameTakesAStepEvery50Milliseconds() {
		PlayerSprite player = play().player;
		long start = System.currentTimeMillis();
		press(RIGHT);
		// 20 steps of 4 px
		waitUntil(() -> player.pixelX >= 96);
		long took = System.currentTimeMillis() - start;
		release(RIGHT);
		// The move from x 16 to 96 is 80 px, which is 20 steps of 4 px. At 50 ms a step that takes
		// about 1000 ms, and 900 leaves room for timing slack.
		assertTrue(took + " ms", took >= 900);
	}

	@Test
	public void inGameMenuResumesRestartsAndGoesToMainMenu() {
		Board board = play();
		command("Pause");
		waitState(12);
		// Pause sets the board's paused flag and opens state 12. Row 0 resumes play, row 1
		// restarts through the splash, and row 2 returns to the main menu.
		assertTrue((Boolean) get(board, "paused"));
		assertArrayEquals(new String[] { "Resume", "Restart", "Main menu", "Exit" }, (String[]) get(game, "options"));
		key(FIRE);
		waitState(11);
		assertFalse((Boolean) get(board, "paused"));
		command("Pause");
		waitState(12);
		select(1);
		waitState(10);
		command("Start");
		waitState(11);
		command("Pause");
		waitState(12);
		select(2);
		waitState(5);
	}

	@Test
	public void levelLostRestartsItThenGameOverShowsTheTable() {
		Board board = play();
		// standing on its own bomb
		key(FIRE);
		// State 15 is the lost screen. Lives drop from 3 to 2, and the splash then offers the same
		// level again.
		waitUntil(() -> game.state == 15);
		assertEquals(2, HighScores.lives);
		assertEquals("Caught! Try the", ((String[]) get(game, "lines"))[0]);
		waitState(10);
		// With one life left, the next death ends the game. State 16 shows score 0, then the score
		// table, with lives back at 3 and the save removed.
		board.player.lives = 1;
		command("Start");
		waitState(11);
		key(FIRE);
		waitUntil(() -> game.state == 16);
		assertEquals("Score 0", ((String[]) get(game, "lines"))[1]);
		waitState(9);
		assertEquals(3, HighScores.lives);
		assertFalse(HighScores.hasSave());
	}

	@Test
	public void levelWonGoesToTheNextLevel() {
		Board board = play();
		enterDoor(board);
		waitUntil(() -> game.state == 13);
		assertEquals("Level complete!", ((String[]) get(game, "lines"))[0]);
		waitState(10);
		// Winning level 1 moves on to level 2 and saves that progress.
		assertEquals(2, HighScores.level);
		assertEquals("Level 2", ((String[]) get(game, "lines"))[1]);
		assertTrue(HighScores.hasSave());
	}

	@Test
	public void gameCompletedTakesTheNameIntoTheTable() {
		Board board = play();
		// With episode 3 level 5 set, the door finishes the game. State 14 shows the score, and
		// state 17 takes the name.
		HighScores.episode = 3;
		HighScores.level = 5;
		board.player.score = 500;
		enterDoor(board);
		waitUntil(() -> game.state == 14);
		assertEquals("Score 505", ((String[]) get(game, "lines"))[1]);
		waitState(17);
		// UP, RIGHT, UP, UP spell "ab" in the name entry, and FIRE files it.
		key(UP);
		key(RIGHT);
		key(UP);
		key(UP);
		key(FIRE);
		waitState(9);
		String entry = ((String[]) get(game, "lines"))[0];
		assertTrue(entry, entry.startsWith("ab___") && entry.endsWith("505"));
		// Loading from the store shows the entry was written there, at the top of the table.
		HighScores.load();
		assertEquals(entry, HighScores.getNames()[0]);
	}

	/** With the key, walks into the door. */
	private static void enterDoor(Board board) {
		board.pause();
		board.player.hasKey = true;
		board.player.interact(new Marker(board, null, (byte) 9));
		board.resume();
	}
}
