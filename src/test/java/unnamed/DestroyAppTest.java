/*
 * Plays into a level, calls destroyApp, and checks that the effect players are dropped and the
 * emulator lets the MIDlet go.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ng.games.tutenstein.Tutenstein;

public class DestroyAppTest {

	@Test
	public void destroyAppReleasesTheSoundAndEndsTheMidlet() {
		play();
		Tutenstein app = (Tutenstein) MIDletBridge.getCurrentMIDlet();
		app.destroyApp(true);
		assertNull(get(game.sound, "sfxPlayers"));
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != app);
	}
}
