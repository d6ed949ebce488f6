/*
 * Runs the three tests in name order over one launched MIDlet: the first loads it, the second
 * pauses and resumes it, and the last exits it. Exit ends the MIDlet, which is why it has to come
 * last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import ng.games.tutenstein.Tutenstein;

/** Loading, pausing and resuming the MIDlet, then leaving it by the exit command; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

	@Test
	public void loadingScreenStaysThreeSecondsWithItsBarInItsTrack() {
		launch();
		// State 2 is the loading screen, and its timing starts from the moment it shows.
		waitUntil(() -> game.state == 2);
		long shown = System.currentTimeMillis();
		waitUntil(() -> (Integer) field(Game2.class, null, "initStep") == 9);
		// the full bar ends at the track's right end, x 106
		assertEquals(0, rgb(screen(), 110, 99));
		waitState(4);
		long took = System.currentTimeMillis() - shown;
		// The 2900 ms bound allows for timer grain on a screen meant to stay about 3 s.
		assertTrue(took + " ms", took >= 2900);
	}

	@Test
	public void pauseAndResumeKeepTheOneGame() throws Exception {
		play();
		Tutenstein app = (Tutenstein) MIDletBridge.getCurrentMIDlet();
		app.pauseApp();
		waitState(12);
		app.startApp();
		// startApp after pauseApp has to keep the same Game2 instead of making a new one. The
		// check is repeated 200 ms later in case a new one appears late.
		assertSame(game, field(Tutenstein.class, null, "game"));
		pause(200);
		assertSame(game, field(Tutenstein.class, null, "game"));
		waitState(12);
		key(FIRE);
		waitState(11);
	}

	@Test
	public void theExitCommandEndsTheMidlet() {
		toMainMenu();
		Object app = MIDletBridge.getCurrentMIDlet();
		command("Exit");
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != app && field(Tutenstein.class, null, "game") == null);
		assertNull(game.sound);
	}
}
