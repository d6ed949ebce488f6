/*
 * Adds player rules to TimedSprite. Key actions set the walking direction or drop a bomb. Markers
 * change score, lives, key, boost, bombs or range. Hits and the door start frozen or dying frame
 * runs that end the level. Each change to score, lives, key, items, bombs or range sets the
 * matching Board dirty flag, and each move recentres the view on the sprite.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** Player-controlled sprite with score, lives and a timed boost. */
public final class PlayerSprite extends TimedSprite {

	public int score;
	public byte lives;
	public boolean hasKey;
	public boolean boosted;
	public int boostTicks;

	public PlayerSprite(Board board, Image[] imgs) {
		super(board, (byte) 1, imgs);
		reset();
	}

	public final void reset() {
		super.reset();
		score = 0;
		lives = 1;
		hasKey = false;
		board.dirtyFlags |= Board.DIRTY_KEY;
		resetBoost();
	}

	/**
	 * Movement stops only if the released direction is the one currently held, so releasing an
	 * older key does not cancel a newer one.
	 */
	public final void clearAim(int dir) {
		if (dir == direction) {
			direction = 0;
		}
	}

	/**
	 * Does nothing unless walking. FIRE asks the board to drop a bomb, and any other action
	 * becomes the direction.
	 */
	public final void handleKey(int action) {
		if (state == STATE_WALKING) {
			if (action != Canvas.FIRE) {
				direction = action;
			} else {
				board.dropBomb(this);
			}
		}
	}

	/**
	 * Boost time is the sum of dt while walking and boosted, and the boost ends once the sum
	 * reaches 10000.
	 */
	public final void update(int dt) {
		super.update(dt);
		switch (state) {
		case STATE_WALKING:
			if (boosted) {
				boostTicks += dt;
				if (boostTicks >= 10000) {
					resetBoost();
				}
			}
			break;
		default:
			break;
		}
	}

	public final void step() { // override to add camera follow
		super.step();
		// Adding 8, half of a 16-pixel cell, centres the view on the sprite's middle.
		board.centerView(pixelX + 8, pixelY + 8);
	}

	public final void setCell(byte col, byte row) { // override to add camera
													// follow
		super.setCell(col, row);
		board.centerView(pixelX + 8, pixelY + 8);
	}

	/**
	 * Tests the position one shift in dir. Up and left check the top-left cell; right and down
	 * check the bottom-right cell, since 1, 2, 5 and 6 are MIDP UP, LEFT, RIGHT and DOWN. For px
	 * 20 those columns are 1 and (20+15)/16 = 2. A boosted player is also blocked by an actor, and
	 * any other dir returns false.
	 */
	public final boolean canTurn(int dir) {
		boolean can = false;
		int px = shiftX(pixelX, dir);
		int py = shiftY(pixelY, dir);
		byte x0 = (byte) (px / 16); // top-left cell
		byte y0 = (byte) (py / 16);
		byte x1 = (byte) ((px + 16 - 1) / 16); // bottom-right cell
		byte y1 = (byte) ((py + 16 - 1) / 16);
		switch (dir) {
		case 1: // up
		case 2: // left
			can = board.isFreeTile(x0, y0) && !board.rivalAt(x0, y0);
			if (can && boosted) {
				can = !board.actorAt(x0, y0, null);
			}
			break;
		case 5: // right
		case 6: // down
			can = board.isFreeTile(x1, y1) && !board.rivalAt(x1, y1);
			if (can && boosted) {
				can = !board.actorAt(x1, y1, null);
			}
			break;
		}
		return can;
	}

	/**
	 * Suspends actors and plays frames 12 to 17, one per 150 elapsed; updateFrozen loses the level
	 * when the frame reaches 18.
	 */
	public final void hit() {
		if (state == STATE_WALKING) {
			// No lower bound is checked here, so callers must ensure lives remain.
			--lives;
			board.dirtyFlags |= Board.DIRTY_LIVES;
			board.suspendActors();
			frame = 12;
			elapsed = 0;
			board.game.sound.playHit();
			state = STATE_FROZEN;
		}
	}

	/**
	 * Resumes actors and starts the door run at frame 18; updateDying steps it up to 21.
	 */
	private void enterDoor() {
		board.resumeActors();
		frame = 18;
		elapsed = 0;
		board.game.sound.playDoor();
		state = STATE_DYING;
	}

	public final void updateFrozen() {
		if (elapsed > 150) {
			elapsed = 0;
			++frame;
			if (frame == 18) {
				board.loseLevel();
			}
		}
	}

	public final void updateDying() {
		if (elapsed > 150) {
			if (frame < 21) {
				elapsed = 0;
				++frame;
			} else if (elapsed >= 1000) {
				board.winLevel();
			}
		}
	}

	/**
	 * Kinds 0 to 2 score 20, 50 or 100 and the other kinds score 5. Each consumed marker is
	 * released.
	 */
	public final void interact(Marker m) {
		switch (m.kind) {
		case 0:
			addScore(20);
			m.release();
			break;
		case 1:
			addScore(50);
			m.release();
			break;
		case 2:
			addScore(100);
			m.release();
			break;
		case 13:
			addScore(5);
			hasKey = true;
			board.dirtyFlags |= Board.DIRTY_KEY;
			board.armDoor();
			m.release();
			break;
		case 3:
			addScore(5);
			activateTimer();
			m.release();
			break;
		case 4:
			addScore(5);
			extendRange();
			m.release();
			break;
		case 6:
			addScore(5);
			boostTicks = 0;
			boosted = true;
			board.dirtyFlags |= Board.DIRTY_ITEMS;
			m.release();
			break;
		case 5:
			addScore(5);
			addBomb();
			m.release();
			break;
		case 7:
			addScore(5);
			// Lives are capped at 9.
			if (lives != 9) {
				++lives;
				board.dirtyFlags |= Board.DIRTY_LIVES;
			}
			m.release();
			break;
		case 8:
			addScore(5);
			board.reduceTime(15000);
			m.release();
			break;
		// Kind 9 is neither consumed nor scored until the player has the key.
		case 9: // the door, only with the key
			if (hasKey) {
				addScore(5);
				enterDoor();
			}
			break;
		}
	}

	public final void addScore(int value) {
		score += value;
		board.dirtyFlags |= Board.DIRTY_SCORE;
	}

	private void resetBoost() {
		boosted = false;
		boostTicks = 0;
		board.dirtyFlags |= Board.DIRTY_ITEMS;
	}

	/**
	 * Each capacity change goes to TimedSprite, and a dirty flag is set only when it returns true.
	 */
	public final boolean addBomb() {
		if (super.addBomb()) {
			board.dirtyFlags |= Board.DIRTY_BOMBS;
			return true;
		}
		return false;
	}

	public final boolean takeBomb() {
		if (super.takeBomb()) {
			board.dirtyFlags |= Board.DIRTY_BOMBS;
			return true;
		}
		return false;
	}

	public final boolean extendRange() {
		if (super.extendRange()) {
			board.dirtyFlags |= Board.DIRTY_RANGE;
			return true;
		}
		return false;
	}

	public final void activateTimer() {
		super.activateTimer();
		board.dirtyFlags |= Board.DIRTY_ITEMS;
	}

	public final void deactivateTimer() {
		super.deactivateTimer();
		board.dirtyFlags |= Board.DIRTY_ITEMS;
	}
}
