/*
 * Runs one bomb from placement to blast. place records the owner, range and cell, computes the
 * flame arms against the board and marks the cells they cover. update counts the fuse down,
 * applies damage on each blasting update, and then unmarks the cells, gives the bomb back to its
 * owner and resets. The arms array is shared by marking, damage, hit testing and drawing, and
 * frame is added to each cell's base frame when drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bomb blast with flame arms toward each open direction. */
public final class Explosion {

	public Image imageCenter;
	public Image imageArmH;
	public Image imageArmV;
	public byte gridX, gridY;
	/**
	 * Fuse steps left while armed. reset sets it to 14, and a step comes every second update, so
	 * the blast starts after 15 checks, or 30 updates.
	 */
	public byte fuse;

	private int pixelX, pixelY, timer, range;
	/**
	 * state is 0 for idle, 1 for armed and 2 for blasting. frame is the animation offset added to
	 * every drawn frame value, and frameBase selects the pod frames.
	 */
	private byte state, frame, frameBase;
	/**
	 * Holds four runs of six cells: left at 0-5, right at 6-11, up at 12-17 and down at 18-23.
	 * Entry r of a run is the cell r+1 away from the centre, and it holds the base frame to draw
	 * there, or -1 for no flame.
	 */
	private byte[] arms;
	private final Board board;
	private TimedSprite owner;

	public Explosion(Board board, Image[] images) {
		this.board = board;
		if (images != null) {
			imageCenter = images[0];
			imageArmH = images[1];
			imageArmV = images[2];
		}
		arms = new byte[24];
		reset();
	}

	public final void reset() {
		state = 0;
		timer = 0;
		frame = 0;
		fuse = 14;
		range = 0;
		gridX = 0;
		gridY = 0;
		owner = null;
		for (int i = 0; i < arms.length; ++i) {
			arms[i] = -1;
		}
	}

	public final void place(TimedSprite owner, int range, byte col, byte row) {
		this.owner = owner;
		this.range = range;
		gridX = col;
		gridY = row;
		// Cells are 16 pixels square, so cell (3,2) starts at pixel (48,32).
		pixelX = col * 16;
		pixelY = row * 16;
		// Arms are computed before marking because markCells reads them.
		computeArms();
		markCells(false);
		// Owner type 1 uses pod frames from 0, any other type from 3.
		frameBase = owner.type == 1 ? (byte) 0 : (byte) 3;
		frame = 0;
		state = 1; // armed
	}

	/**
	 * Walks outward up to six cells in each direction. A tile of kind 1 ends the arm on that cell.
	 * Kind 0 ends it on the previous cell, which is rewritten to the end frame. On passable tiles
	 * the arm ends when range is reached, and any other kind leaves a gap without stopping. For
	 * range 2 with two open cells to the left, arms[0] is 22 (middle), arms[1] is 6 (end) and
	 * arms[2..5] are -1.
	 */
	private void computeArms() {
		boolean left, right, up, down;
		byte frm;
		left = right = up = down = true;
		for (int r = 0; r < 6; ++r) {
			// left arm
			if (left) {
				switch (board.tileAt(gridX - r - 1, gridY)) {
				case 1: // arm ends on this cell
					frm = 6;
					left = false;
					break;
				case 0: // arm ends before this cell
					frm = -1;
					left = false;
					if (r > 0) {
						arms[r + 0 - 1] = 6;
					}
					break;
				case 2: // passable
					if (r + 1 == range) {
						frm = 6;
						left = false;
					} else {
						frm = 22;
					}
					break;
				default:
					frm = -1;
				}
			} else {
				frm = -1;
			}
			arms[r + 0] = frm;
			// right arm
			if (right) {
				switch (board.tileAt(gridX + r + 1, gridY)) {
				case 1:
					frm = 10;
					right = false;
					break;
				case 0:
					frm = -1;
					right = false;
					if (r > 0) {
						arms[r + 6 - 1] = 10;
					}
					break;
				case 2:
					if (r + 1 == range) {
						frm = 10;
						right = false;
					} else {
						frm = 22;
					}
					break;
				default:
					frm = -1;
				}
			} else {
				frm = -1;
			}
			arms[r + 6] = frm;
			// up arm
			if (up) {
				switch (board.tileAt(gridX, gridY - r - 1)) {
				case 1:
					frm = 14;
					up = false;
					break;
				case 0:
					frm = -1;
					up = false;
					if (r > 0) {
						arms[r + 12 - 1] = 14;
					}
					break;
				case 2:
					if (r + 1 == range) {
						frm = 14;
						up = false;
					} else {
						frm = 26;
					}
					break;
				default:
					frm = -1;
				}
			} else {
				frm = -1;
			}
			arms[r + 12] = frm;
			// down arm
			if (down) {
				switch (board.tileAt(gridX, gridY + r + 1)) {
				case 1:
					frm = 18;
					down = false;
					break;
				case 0:
					frm = -1;
					down = false;
					if (r > 0) {
						arms[r + 18 - 1] = 18;
					}
					break;
				case 2:
					if (r + 1 == range) {
						frm = 18;
						down = false;
					} else {
						frm = 26;
					}
					break;
				default:
					frm = -1;
				}
			} else {
				frm = -1;
			}
			arms[r + 18] = frm;
		}
	}

	/**
	 * Marks the centre and each live arm cell within range, or unmarks them when clear is true.
	 * place and the end of the blast call it with opposite flags.
	 */
	public final void markCells(boolean clear) {
		board.markTile(gridX, gridY, clear);
		for (byte i = 0; i < range; ++i) {
			if (arms[i + 0] != -1) {
				board.markTile((byte) (gridX - i - 1), gridY, clear);
			}
			if (arms[i + 6] != -1) {
				board.markTile((byte) (gridX + i + 1), gridY, clear);
			}
			if (arms[i + 12] != -1) {
				board.markTile(gridX, (byte) (gridY - i - 1), clear);
			}
			if (arms[i + 18] != -1) {
				board.markTile(gridX, (byte) (gridY + i + 1), clear);
			}
		}
	}

	/**
	 * Only an armed bomb recomputes, so a blasting flame keeps the shape it damages with.
	 */
	public final void refreshArms() {
		if (state == 1) { // armed
			computeArms();
		}
	}

	public final boolean isActive() {
		return state != 0;
	}

	/**
	 * While armed, the pod frame cycles 0, 1, 2 on each fuse step. While blasting, frame advances
	 * on every update, so frames 0 to 3 are shown after ignition and the blast ends on the fourth
	 * update.
	 */
	public final void update() {
		++timer;
		switch (state) {
		case 1: // ticking fuse
			if (timer >= 2) {
				timer = 0;
				if (fuse-- > 0) {
					frame = (byte) ((frame + 1) % 3);
				} else {
					board.game.sound.playBlast();
					state = 2; // blasting
					frame = 0;
				}
			}
			break;
		case 2: // blasting
			applyDamage();
			if (timer >= 1) {
				timer = 0;
				++frame;
				if (frame >= 4) {
					// Cleanup order: unmark cells, then reset, which clears owner, so addBomb
					// must run before reset.
					markCells(true);
					owner.addBomb();
					reset();
					// Called only after this blast's cells are unmarked and its state is idle.
					board.refreshExplosions();
				}
			}
			break;
		}
	}

	/**
	 * Runs on every blasting update, so the same cells are cleared for the owner each time.
	 */
	private void applyDamage() {
		board.clearTile(owner, gridX, gridY);
		for (byte i = 0; i < range; ++i) {
			if (arms[i + 0] != -1) {
				board.clearTile(owner, (byte) (gridX - i - 1), gridY);
			}
			if (arms[i + 6] != -1) {
				board.clearTile(owner, (byte) (gridX + i + 1), gridY);
			}
			if (arms[i + 12] != -1) {
				board.clearTile(owner, gridX, (byte) (gridY - i - 1));
			}
			if (arms[i + 18] != -1) {
				board.clearTile(owner, gridX, (byte) (gridY + i + 1));
			}
		}
	}

	/**
	 * Returns the distance minus one along a live arm at (col, row), or -1. Here dx holds the row
	 * difference and dy the column difference. For a bomb at (5,5) with range 3, querying (5,7)
	 * gives dx 2, checks arms[19] and returns 1 if that entry is live.
	 */
	public final int armIndexAt(byte col, byte row) {
		int index = -1;
		if (isActive()) {
			int dx = row - gridY;
			int dy;
			if ((dy = col - gridX) == 0 && Math.abs(dx) <= range) {
				if (dx > 0) {
					if (arms[18 + dx - 1] != -1) {
						index = Math.abs(dx) - 1;
					}
				} else if (arms[12 - dx - 1] != -1) {
					index = Math.abs(dx) - 1;
				}
			} else if (dx == 0 && Math.abs(dy) <= range) {
				if (dy > 0) {
					if (arms[6 + dy - 1] != -1) {
						index = Math.abs(dy) - 1;
					}
				} else if (arms[0 - dy - 1] != -1) {
					index = Math.abs(dy) - 1;
				}
			}
		}
		return index;
	}

	/**
	 * When armed it draws the pod at frameBase plus frame. When blasting it draws the centre at 30
	 * plus frame and each arm cell at its stored base plus frame; drawArm skips cells holding -1.
	 */
	public final void render(Graphics g) {
		int x;
		switch (state) {
		case 1: // center pod
			drawArm(imageCenter, pixelX, pixelY, frameBase, g);
			break;
		case 2: // blasting
			drawArm(imageCenter, pixelX, pixelY, (byte) 30, g);
			for (int i = 0; i < range; ++i) {
				x = (i + 1) * 16;
				drawArm(imageArmH, pixelX - x, pixelY, arms[i + 0], g);
				drawArm(imageArmH, pixelX + x, pixelY, arms[i + 6], g);
				drawArm(imageArmV, pixelX, pixelY - x, arms[i + 12], g);
				drawArm(imageArmV, pixelX, pixelY + x, arms[i + 18], g);
			}
			break;
		}
	}

	/**
	 * Images are horizontal strips of 16-pixel frames. After clipping to the cell, the strip is
	 * shifted left by (frm + frame) * 16 so only that frame shows; frm 22 with frame 2 shifts it
	 * 384 pixels.
	 */
	private void drawArm(Image img, int x, int y, byte frm, Graphics g) {
		if (frm != -1 && board.clipToView(x, y, 16, 16, g)) {
			x -= (frm + frame) * 16;
			board.drawInView(img, x, y, Graphics.TOP | Graphics.LEFT, g);
		}
	}
}
