/*
 * Canvas that passes key presses and releases, painting, and a pause on hide to the Game2 it
 * holds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas {

	public final Game2 game;

	public GameView(Game2 game) {
		this.game = game;
	}

	public final void keyPressed(int code) {
		super.keyPressed(code);
		game.setPressedKey(code);
	}

	public final void keyReleased(int code) {
		super.keyReleased(code);
		game.setReleasedKey(code);
	}

	/**
	 * Also maps raw codes 50, 56, 52, 54 and 53, which are MIDP KEY_NUM2, KEY_NUM8, KEY_NUM4,
	 * KEY_NUM6 and KEY_NUM5, to up, down, left, right and fire. Other codes keep the platform
	 * action.
	 */
	public final int getGameAction(int code) {
		int action;
		if ((action = super.getGameAction(code)) == Canvas.UP || code == 50) {
			action = Canvas.UP;
		} else if (action == Canvas.DOWN || code == 56) {
			action = Canvas.DOWN;
		} else if (action == Canvas.LEFT || code == 52) {
			action = Canvas.LEFT;
		} else if (action == Canvas.RIGHT || code == 54) {
			action = Canvas.RIGHT;
		} else if (action == Canvas.FIRE || code == 53) {
			action = Canvas.FIRE;
		}
		return action;
	}

	public final void hideNotify() {
		super.hideNotify();
		game.pause();
	}

	public final void paint(Graphics g) {
		game.paint(g);
	}
}
