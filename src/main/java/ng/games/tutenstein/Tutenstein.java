/*
 * MIDlet entry point: construction registers the instance in Platform.app, startApp plays a sound,
 * and startGame lazily creates one shared Game2 and runs it on its own thread. Pausing the
 * MIDlet forwards to the game's pause(). Destroying or shutting down stops its sound before
 * calling Platform.exit with code 4.
 */
package ng.games.tutenstein;

import core.Platform;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game2;

public class Tutenstein extends MIDlet {

    /**
     * Static, so a second startGame call finds the existing game and does not create another
     * screen or thread.
     */
    private static Game2 game;

    // ------------------------------------------------------------------
    // Lifecycle callbacks
    // ------------------------------------------------------------------

    public void startGame() throws MIDletStateChangeException {
        try {
            if (game == null) {
                game = new Game2(this);
                Thread gameThread = new Thread(game);
                gameThread.start();
            }
        } catch (Throwable t) {
            // Any failure while building or starting the game, errors included, ends the
            // application instead of leaving a half-started game.
            shutdown();
        }
    }

    public final void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            game.releaseSound();
        }
        Platform.exit(4);
    }

    public final void shutdown() {
        destroyApp(true);
        Platform.exit(4);
        game = null;
    }

    // ------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------

    public Tutenstein() {
        Platform.app = this;
    }

    public void startApp() throws MIDletStateChangeException {
        Platform.sound.playPickUp();
        startGame();
    }
}
