/*
 * Plays four WAV effects read through AssetLoader and a looping MIDI title tune. Only one effect
 * is kept prefetched at a time, tracked by currentSfx, and starting music stops the effects first.
 * HighScores.musicOn and soundOn gate playback.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	private Player musicPlayer;
	private Player[] sfxPlayers;
	private int currentSfx;

	public SoundPlayer(AssetLoader loader) {
		try {
			Object[] sounds = loader.readResource("snd.res");
			sfxPlayers = new Player[4];
			for (int i = 3; i >= 0; --i) {
				sfxPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(
						(byte[]) sounds[i]), "audio/x-wav");
				sfxPlayers[i].realize();
			}
			InputStream stm = getClass().getResourceAsStream("/title.mid");
			musicPlayer = Manager.createPlayer(stm, "audio/midi");
			musicPlayer.prefetch();
			// A loop count of -1 repeats the tune until it is stopped.
			musicPlayer.setLoopCount(-1);
			stm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void playMusic() {
		try {
			if (musicPlayer != null && HighScores.musicOn) {
				stopSfx();
				// stopMusic deallocates the player, so it has to be prefetched again before start.
				if (musicPlayer.getState() != Player.PREFETCHED)
					musicPlayer.prefetch();
				musicPlayer.start();
			}
		} catch (Exception e) {
		}
	}

	public final void stopMusic() {
		try {
			musicPlayer.stop();
			musicPlayer.deallocate();
		} catch (Exception e) {
		}
	}

	public final void playBlast() {
		playSfx(0);
	}

	public final void playPickUp() {
		playSfx(1);
	}

	public final void playHit() {
		playSfx(2);
	}

	public final void playDoor() {
		playSfx(3);
	}

	/**
	 * Switching effects stops and deallocates the previous one before prefetching the new one.
	 * Replaying the same effect stops it before start.
	 */
	private void playSfx(int i) {
		if (HighScores.soundOn) {
			try {
				if (currentSfx >= 0 && currentSfx != i) {
					sfxPlayers[currentSfx].stop();
					sfxPlayers[currentSfx].deallocate();
				}
				if (currentSfx != i) {
					sfxPlayers[i].prefetch();
					currentSfx = i;
				} else {
					sfxPlayers[i].stop();
				}
				sfxPlayers[i].start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void stopSfx() {
		int state;
		for (int i = 0; i < sfxPlayers.length; ++i) {
			if (sfxPlayers[i] != null && ((state = sfxPlayers[i].getState())
					== Player.STARTED || state == Player.PREFETCHED)) {
				sfxPlayers[i].deallocate();
			}
		}
		// With no effect current, the next playSfx prefetches whichever effect it plays.
		currentSfx = -1;
	}

	public final void release() {
		stopSfx();
		for (int i = 0; i < sfxPlayers.length; ++i) {
			if (sfxPlayers[i] != null)
				sfxPlayers[i].close();
		}
		if (musicPlayer != null)
			musicPlayer.close();
		sfxPlayers = null;
	}
}
