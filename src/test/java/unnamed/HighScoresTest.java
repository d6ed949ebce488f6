/*
 * Works on the static fields of HighScores and the in-memory record store: which scores qualify,
 * where they land in the table, and saving and loading settings, progress and the table. The
 * fields and the store are shared by the whole JVM, so one test's entries stay for the next.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The score table and the saved game, in the phone's record store. */
public class HighScoresTest {

	@Before
	public void phone() {
		Phone.start();
	}

	/**
	 * Sets the name and score that addScore files into the table.
	 */
	static void enter(String name, int score) {
		HighScores.playerName = name;
		HighScores.score = score;
		HighScores.addScore();
	}

	@Test
	public void scoresQualifyFromTheLowestEntryUpAndTakeTheirPlaceInOrder() {
		HighScores.score = 0;
		assertFalse("zero never qualifies", HighScores.isHighScore());
		// Ten entries of 100 to 1000 fill the table. 550 then lands at index 5, between 600 and
		// 500, and pushes 100 out, so 200 ends up last. Each row pads the name with underscores to
		// 11 characters, with the score at the right.
		for (int i = 1; i <= 10; i++)
			enter("p" + i, i * 100);
		enter("late", 550);
		String[] table = HighScores.getNames();
		assertEquals("p10____1000", table[0]);
		assertEquals("late____550", table[5]);
		assertEquals("p5______500", table[6]);
		assertEquals("p2______200", table[9]);
		HighScores.score = 200;
		assertTrue("equal to the lowest", HighScores.isHighScore());
		HighScores.score = 199;
		assertFalse(HighScores.isHighScore());
	}

	@Test
	public void saveAndLoadKeepSettingsProgressAndTable() {
		enter("keep", 4321);
		HighScores.soundOn = false;
		HighScores.musicOn = true;
		HighScores.language = 4;
		HighScores.episode = 2;
		HighScores.level = 5;
		HighScores.score = 777;
		HighScores.saveGame();
		String[] table = HighScores.getNames();

		// Every field is overwritten before load, so each assert sees a value that came back from
		// the store.
		HighScores.soundOn = true;
		HighScores.musicOn = false;
		HighScores.language = 0;
		HighScores.episode = 1;
		HighScores.level = 1;
		HighScores.score = 0;
		HighScores.playerName = "";
		HighScores.load();

		assertFalse(HighScores.soundOn);
		assertTrue(HighScores.musicOn);
		assertEquals(4, HighScores.language);
		assertEquals(2, HighScores.episode);
		assertEquals(5, HighScores.level);
		assertEquals(777, HighScores.score);
		assertEquals("keep", HighScores.playerName);
		assertTrue(HighScores.hasSave());
		assertArrayEquals(table, HighScores.getNames());

		// After clearGame, the next load shows no save, episode 1 and score 0.
		HighScores.clearGame();
		HighScores.load();
		assertFalse(HighScores.hasSave());
		assertEquals(1, HighScores.episode);
		assertEquals(0, HighScores.score);
	}
}
