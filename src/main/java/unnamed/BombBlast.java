/*
 * Runs one bomb on the Board's tile grid: a fuse, then a cross-shaped blast of up to six cells per
 * arm. ignite places it, computes the flame layout into reach and calls markCells(false). update
 * then counts the fuse down and switches to the blast, letting every flamed cell interact through
 * stage.interactItem each tick. At the end it calls markCells(true), owner.moveUp(), reset and
 * stage.wakeMonsters. state is 0 idle, 1 fuse, 2 blast; paint draws from the same reach values,
 * which double as columns in the arm image strips.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BombBlast {
  private final Board stage;
  private byte frame;
  public Image headImage;
  public Image horizontalImage;
  public Image verticalImage;
  private int timer;
  private int pixelX;
  private int pixelY;
  public byte remaining;
  private int length;
  public byte cellX;
  public byte cellY;
  // Arm frames: 0-5 left, 6-11 right, 12-17 up, 18-23 down; -1 means no flame.
  private byte[] reach;
  private Creature owner;
  private byte state;
  private byte direction;

  /**
   * images may be null, leaving the image fields null; otherwise it needs at least three entries:
   * head, horizontal arm, vertical arm.
   */
  public BombBlast(Board stage, Image[] images) {
    this.stage = stage;
    if (images != null) {
      headImage = images[0];
      horizontalImage = images[1];
      verticalImage = images[2];
    }
    reach = new byte[24];
    reset();
  }

  public final void reset() {
    state = 0;
    timer = 0;
    frame = 0;
    remaining = 14;
    length = 0;
    cellX = 0;
    cellY = 0;
    owner = null;
    for (int i = 0; i < reach.length; i++) {
      reach[i] = -1;
    }
  }

  public final void ignite(Creature owner, int length, byte x, byte y) {
    this.owner = owner;
    this.length = length;
    cellX = x;
    cellY = y;
    pixelX = x * 24;
    pixelY = y * 24;
    computeReach();
    markCells(false);
    // The fuse head shows column 0 for an owner whose Sprite type is 1 and column 3 otherwise;
    // paintArm adds the cycling fuse frame 0-2.
    direction = ((Sprite) owner).type == 1 ? (byte) 0 : (byte) 3;
    frame = 0;
    state = 1;
  }

  /**
   * Probes each arm one cell further per pass j (distance j+1), always six passes whatever length
   * is. Tile 0 stops the arm with no flame there and turns the previous cell, if any, into the
   * arm's end column. Tile 1 gets the end column and stops the arm. Tile 2 gets the middle column
   * (22 horizontal, 26 vertical) unless it lies at distance length, where it gets the end column
   * and stops. Any other tile leaves that cell unflamed, but the arm keeps going.
   */
  private void computeReach() {
    boolean clearLeft = true;
    boolean clearRight = true;
    boolean clearUp = true;
    boolean clearDown = true;
    byte value = -1;

    // Example, length 2, left tiles 2 then 0: pass 0 writes reach[0]=22; pass 1 hits tile 0,
    // rewrites reach[0]=6 and sets reach[1]=-1; passes 2-5 write -1 because clearLeft is now
    // false.
    for (int j = 0; j < 6; j++) {
      if (clearLeft) {
        byte tile = stage.tileAt(cellX - j - 1, cellY);
        switch (tile) {
          case 0:
            value = -1;
            clearLeft = false;
            if (j > 0) {
              reach[(j + 0) - 1] = 6;
            }
            break;
          case 1:
            value = 6;
            clearLeft = false;
            break;
          case 2:
            if (j + 1 == length) {
              value = 6;
              clearLeft = false;
            } else {
              value = 22;
            }
            break;
          default:
            value = -1;
            break;
        }
      } else {
        value = -1;
      }
      reach[(j + 0)] = value;
      if (clearRight) {
        byte tile = stage.tileAt(cellX + j + 1, cellY);
        switch (tile) {
          case 0:
            value = -1;
            clearRight = false;
            if (j > 0) {
              reach[(j + 6) - 1] = 10;
            }
            break;
          case 1:
            value = 10;
            clearRight = false;
            break;
          case 2:
            if (j + 1 == length) {
              value = 10;
              clearRight = false;
            } else {
              value = 22;
            }
            break;
          default:
            value = -1;
            break;
        }
      } else {
        value = -1;
      }
      reach[(j + 6)] = value;
      if (clearUp) {
        byte tile = stage.tileAt(cellX, cellY - j - 1);
        switch (tile) {
          case 0:
            value = -1;
            clearUp = false;
            if (j > 0) {
              reach[(j + 12) - 1] = 14;
            }
            break;
          case 1:
            value = 14;
            clearUp = false;
            break;
          case 2:
            if (j + 1 == length) {
              value = 14;
              clearUp = false;
            } else {
              value = 26;
            }
            break;
          default:
            value = -1;
            break;
        }
      } else {
        value = -1;
      }
      reach[(j + 12)] = value;
      if (clearDown) {
        byte tile = stage.tileAt(cellX, cellY + j + 1);
        switch (tile) {
          case 0:
            value = -1;
            clearDown = false;
            if (j > 0) {
              reach[(j + 18) - 1] = 18;
            }
            break;
          case 1:
            value = 18;
            clearDown = false;
            break;
          case 2:
            if (j + 1 == length) {
              value = 18;
              clearDown = false;
            } else {
              value = 26;
            }
            break;
          default:
            value = -1;
            break;
        }
      } else {
        value = -1;
      }
      reach[(j + 18)] = value;
    }
  }

  /**
   * Touches the centre plus every arm cell within length that has a flame, so it must run after
   * computeReach; ignite passes false and the end of the blast passes true.
   */
  public final void markCells(boolean mark) {
    stage.markCell(cellX, cellY, mark);
    for (byte i = 0; i < length; i++) {
      if (reach[(i + 0)] != -1) {
        stage.markCell((byte) (cellX - i - 1), cellY, mark);
      }
      if (reach[(i + 6)] != -1) {
        stage.markCell((byte) (cellX + i + 1), cellY, mark);
      }
      if (reach[(i + 12)] != -1) {
        stage.markCell(cellX, (byte) (cellY - i - 1), mark);
      }
      if (reach[(i + 18)] != -1) {
        stage.markCell(cellX, (byte) (cellY + i + 1), mark);
      }
    }
  }

  /**
   * Recomputes only during the fuse, so tile changes before the blast reshape the flames; once
   * blasting, the layout is fixed.
   */
  public final void refresh() {
    if (state != 1) {
      return;
    }
    computeReach();
  }

  public final boolean isActive() {
    return state != 0;
  }

  public final void update() {
    timer++;
    switch (state) {
      case 1:
        // timer resets every second update. With remaining starting at 14, the post-decrement test
        // passes 14 times (frame cycling 0, 1, 2), and the 15th step, after 30 updates, plays the
        // sound and starts the blast.
        if (timer >= 2) {
          timer = 0;
          if (remaining-- > 0) {
            frame = (byte) ((frame + 1) % 3);
          } else {
            stage.game.music.playSound0();
            state = 2;
            frame = 0;
          }
        }
        break;

      case 2:
        // Runs on every blast update, the last one included. timer is at least 1 after the
        // increment, so frame rises each update and the blast lasts four updates (frames 0-3 added
        // to the arm columns in paint).
        showCells();
        if (timer >= 1) {
          timer = 0;
          frame++;
          if (frame >= 4) {
            // Order matters: cells are marked and the owner called while cellX, cellY, length and
            // owner still hold this bomb's values, before reset clears them.
            markCells(true);
            owner.moveUp();
            reset();
            stage.wakeMonsters();
          }
        }
        break;
    }
  }

  private void showCells() {
    stage.interactItem(owner, cellX, cellY);
    for (byte i = 0; i < length; i++) {
      if (reach[(i + 0)] != -1) {
        stage.interactItem(owner, (byte) (cellX - i - 1), cellY);
      }
      if (reach[(i + 6)] != -1) {
        stage.interactItem(owner, (byte) (cellX + i + 1), cellY);
      }
      if (reach[(i + 12)] != -1) {
        stage.interactItem(owner, cellX, (byte) (cellY - i - 1));
      }
      if (reach[(i + 18)] != -1) {
        stage.interactItem(owner, cellX, (byte) (cellY + i + 1));
      }
    }
  }

  /**
   * Returns the distance from the centre minus one when the probed reach slot holds a flame. It
   * gives -1 when idle, off the arms, beyond length or unflamed; the centre itself also gives -1.
   */
  public final int reachIndexAt(byte x, byte y) {
    int index = -1;
    if (!isActive()) {
      return -1;
    }
    int dy = y - cellY;
    int dx = x - cellX;
    if (dx == 0 && Math.abs(dy) <= length) {
      if (dy > 0) {
        if (reach[(18 + dy - 1)] != -1) {
          index = Math.abs(dy) - 1;
        }
      } else {
        if (reach[(12 - dy - 1)] != -1) {
          index = Math.abs(dy) - 1;
        }
      }
    } else if (dy == 0 && Math.abs(dx) <= length) {
      if (dx > 0) {
        if (reach[(6 + dx - 1)] != -1) {
          index = Math.abs(dx) - 1;
        }
      } else {
        if (reach[0 - dx - 1] != -1) {
          index = Math.abs(dx) - 1;
        }
      }
    }
    return index;
  }

  public final void paint(Graphics g) {
    switch (state) {
      case 1:
        paintArm(headImage, pixelX, pixelY, direction, g);
        break;

      case 2:
        // The blast head uses column 30 plus frame; arm slots holding -1 draw nothing.
        paintArm(headImage, pixelX, pixelY, (byte) 30, g);
        for (int i = 0; i < length; i++) {
          int offset = 24 * (i + 1);
          paintArm(horizontalImage, pixelX - offset, pixelY, reach[(i + 0)], g);
          paintArm(horizontalImage, pixelX + offset, pixelY, reach[(i + 6)], g);
          paintArm(verticalImage, pixelX, pixelY - offset, reach[(i + 12)], g);
          paintArm(verticalImage, pixelX, pixelY + offset, reach[(i + 18)], g);
        }
        break;
    }
  }

  private void paintArm(Image sprite, int sx, int sy, byte type, Graphics g) {
    if (type == -1) {
      return;
    }
    if (!stage.clipToView(sx, sy, 24, 24, g)) {
      return;
    }
    // Anchor 20 is TOP|LEFT. The strip is shifted left by (type+frame)*24 so that this column
    // lands on the 24x24 cell the clip exposes; for example, type 6 with frame 2 puts column 8 at
    // sx.
    stage.drawTile(sprite, sx - (type + frame) * 24, sy, 20, g);
  }
}
