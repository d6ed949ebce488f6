/*
 * Drives the main menu through Phone's keys and soft-key commands: the start screen, new game,
 * continue, the score table, options, help and about, and the music and effect switches. Each test
 * starts from state 5, the main menu. The other states waited on are 6 help, 7 about, 8 options, 9
 * scores, 10 the level splash and 11 play.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the main menu, from the start command's MIDlet on. */
public class MenuJobsTest {

	@Before
	public void mainMenu() {
		// toMainMenu leaves whatever screen earlier tests left the shared MIDlet on.
		toMainMenu();
	}

	@Test
	public void startReachesMainMenuWithoutSaveFromStringOne() {
		assertEquals("Select Exit", labels());
		assertArrayEquals(new String[] { "New game", "High scores", "Options", "Help", "About" },
				(String[]) get(game, "options"));
		// the panel's row of string 0 is hidden under the header
		assertEquals(0x602010, rgb(screen(), 60, 10));
	}

	@Test
	public void newGameShowsSplashThenPlaysLevelOne() {
		// A leftover score of 70 shows that New game resets the score to 0.
		HighScores.score = 70;
		choose("New game");
		waitState(10);
		assertEquals("Start Back", labels());
		String[] lines = (String[]) get(game, "lines");
		assertEquals("Episode 1", lines[0]);
		assertEquals("Level 1", lines[1]);
		assertEquals(0, HighScores.score);
		command("Start");
		waitState(11);
		Board board = (Board) get(game, "scene");
		assertEquals(1, board.player.cellX);
		assertEquals(1, board.player.cellY);
		// the player at cell (1, 1), 12 px below the HUD strip, in its colour
		assertEquals(0x3060FF, rgb(screen(), 16 + 8, 12 + 16 + 8));
	}

	@Test
	public void continueEntryComesBackWithASavedGame() {
		// Episode goes back to 1 after the save, so the splash can only read episode 2 from the
		// saved game. The round trip through the score table makes the menu build its options
		// again, now with Continue first.
		HighScores.episode = 2;
		HighScores.level = 3;
		HighScores.saveGame();
		HighScores.episode = 1;
		choose("High scores");
		waitState(9);
		command("Back");
		waitState(5);
		assertEquals("Continue", ((String[]) get(game, "options"))[0]);
		key(FIRE);
		waitState(10);
		String[] lines = (String[]) get(game, "lines");
		assertEquals("Episode 2", lines[0]);
		assertEquals("Level 3", lines[1]);
		// Removing the save keeps Continue out of the menu for later tests.
		HighScores.clearGame();
	}

	@Test
	public void highScoresListTheTableAndGoBack() {
		choose("High scores");
		waitState(9);
		assertArrayEquals(HighScores.getNames(), (String[]) get(game, "lines"));
		command("Back");
		waitState(5);
	}

	@Test
	public void optionsCycleLanguageAndSwitchesAndKeepThem() {
		choose("Options");
		waitState(8);
		// Fire on the first options row moves the language from 0 to 1, and the soft keys switch
		// to that table's labels. DOWN then reaches the sound switch and the music switch in turn.
		key(FIRE);
		waitState(8);
		assertEquals(1, HighScores.language);
		assertEquals("Ändern Zurück", labels());
		key(DOWN);
		boolean sound = HighScores.soundOn;
		key(FIRE);
		assertEquals(!sound, HighScores.soundOn);
		key(DOWN);
		boolean music = HighScores.musicOn;
		key(FIRE);
		assertEquals(!music, HighScores.musicOn);

		// The fields are reset and loaded back, which shows that each change was saved as soon as
		// it was made.
		HighScores.language = 0;
		HighScores.soundOn = sound;
		HighScores.musicOn = music;
		HighScores.load();
		assertEquals(1, HighScores.language);
		assertEquals(!sound, HighScores.soundOn);
		assertEquals(!music, HighScores.musicOn);

		// Back on the language row, five more steps take language 1 round to 0, which makes six
		// languages in the cycle.
		key(UP);
		key(UP);
		for (int i = 0; i < 5; i++) {
			key(FIRE);
			waitState(8);
		}
		assertEquals(0, HighScores.language);
		assertEquals("Change Back", labels());
	}

	@Test
	public void helpAndAboutScrollTheirTextAndGoBack() {
		choose("Help");
		waitState(6);
		String[] help = (String[]) get(game, "lines");
		// The help text is longer than six lines, so holding DOWN has something to scroll.
		assertTrue(help.length > 6);
		press(DOWN);
		waitUntil(() -> (Integer) get(game, "scrollPos") > 0);
		release(DOWN);
		command("Back");
		waitState(5);
		choose("About");
		waitState(7);
		assertNotEquals(help[0], ((String[]) get(game, "lines"))[0]);
		// text that fits leaves the scroll bar's handle at the top
		press(DOWN);
		waitUntil(() -> (Integer) get(game, "scrollPos") > 0);
		release(DOWN);
		assertEquals(0xF6E62A, rgb(screen(), 100, 34));
		command("Back");
		waitState(5);
	}

	@Test
	public void musicFollowsItsSwitchAndEffectsTheirs() {
		// musicPlayer is a MIDP Player, so its state shows whether music plays: the off switch
		// takes it out of STARTED and the on switch starts it again.
		Player music = (Player) get(game.sound, "musicPlayer");
		HighScores.musicOn = true;
		game.sound.playMusic();
		assertEquals(Player.STARTED, music.getState());
		choose("Options");
		waitState(8);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertFalse(HighScores.musicOn);
		assertNotEquals(Player.STARTED, music.getState());
		key(FIRE);
		assertEquals(Player.STARTED, music.getState());

		// the effect players' own state stays 0 here, so their clip tells whether one plays
		Clip clip = (Clip) get(((Player[]) get(game.sound, "sfxPlayers"))[2], "clip");
		// With sound off, playHit leaves the clip at frame 0 even after 300 ms. With sound on, the
		// frame position moves.
		HighScores.soundOn = false;
		game.sound.playHit();
		pause(300);
		assertEquals(0, clip.getFramePosition());
		HighScores.soundOn = true;
		game.sound.playHit();
		waitUntil(() -> clip.getFramePosition() > 0);
	}
}
