package core;

import javax.microedition.midlet.MIDlet;

import unnamed.AssetLoader;
import unnamed.SoundPlayer;

/**
 * What the MIDlet shares with the rest of the program: the running MIDlet, the sound player and
 * the way out.
 */
public final class Platform {

	public static MIDlet app;

	public static final SoundPlayer sound = new SoundPlayer(new AssetLoader());

	public static void exit(int code) {
		app.notifyDestroyed();
	}
}
