/*
 * Loads four short effects from the "snd.res" archive and a looping MIDI title track, then plays
 * them on request while honouring the Settings flags. A loading failure is only printed, so any
 * Sound slot or the player may stay null, and every method checks for that. Starting an effect
 * first stops the previously requested one if it is still playing, so effects never overlap.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
  private final Sound[] sounds;
  private Player player;
  private int lastSound;

  public SoundManager(ResourceLoader resources) {
    sounds = new Sound[4];

    try {
      Object[] sources = resources.readArchive("snd.res");
      // The archive must yield at least four byte arrays: a shorter one throws on the first pass
      // (index 3), which abandons the whole try, so the music player is not created either.
      for (int i = 3; i >= 0; i--) {
        sounds[i] = new Sound((byte[]) sources[i], 5);
      }
      InputStream input = getClass().getResourceAsStream("/title.mid");
      player = Manager.createPlayer(input, "audio/midi");
      player.prefetch();
      player.setLoopCount(-1);
      input.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void playMusic() {
    if (player == null) {
      return;
    }
    if (Settings.musicEnabled) {
      try {
        player.start();
      } catch (Exception ignore) {
      }
    }
  }

  public final void stopMusic() {
    if (player == null) {
      return;
    }
    try {
      player.stop();
    } catch (Exception ignore) {
    }
  }

  public final void playSound0() {
    playSound(0);
  }

  public final void playSound1() {
    playSound(1);
  }

  public final void playSound2() {
    playSound(2);
  }

  public final void playSound3() {
    playSound(3);
  }

  public final void releaseMusic() {
    if (player == null) {
      return;
    }
    try {
      player.stop();
    } catch (Exception ignore) {
    }
    player.deallocate();
  }

  private void playSound(int id) {
    if (Settings.soundEnabled) {
      try {
        // state 0 is Sound.SOUND_PLAYING
        if (sounds[lastSound] != null && sounds[lastSound].getState() == 0) {
          sounds[lastSound].stop();
        }
        if (sounds[id] != null) {
          sounds[id].play(1);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Recorded even when sound is off or playback failed, so the next call tries to stop this
    // slot.
    lastSound = id;
  }
}
