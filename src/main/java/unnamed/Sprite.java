/*
 * Base for actors that walk a grid of 24-pixel cells. tick dispatches on state: 1 walks, 2 and 3
 * hand over to the subclass's animateExit and animateFall, and 0 and 4 do nothing (4 is still
 * painted as walking). A step is chosen from desiredDir through the subclass's canMove, then
 * advanced speed pixels per tick until the position is back on the grid. There the cell
 * coordinates update and stage.interactItem runs. Direction codes 1, 2, 5, 6 mean up, left, right,
 * down, the Canvas game-action values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
  public int desiredDir;
  public int moveDir;
  public int pixelX;
  public int pixelY;
  public byte cellX;
  public byte cellY;
  public byte state;
  public final Board stage;
  public final byte type;
  public Image walkImage;
  public Image deathImage;
  public Image exitImage;
  public int frame;
  private int flipOffset;
  public int tickCount;
  private final int ticksPerFrame;
  public int speed;
  public int subTick;
  private boolean flipToggle;

  /**
   * images are taken in the order walk, exit, death; type 2 sprites take a movement step only
   * every second tick.
   */
  public Sprite(Board stage, byte type, Image[] images) {
    this.stage = stage;
    this.type = type;
    walkImage = images[0];
    exitImage = images[1];
    deathImage = images[2];
    ticksPerFrame = (type == 2) ? 2 : 1;
  }

  public void resetState() {
    state = 0;
    tickCount = 0;
    subTick = 0;
    moveDir = 0;
    desiredDir = 0;
    frame = 0;
    flipOffset = 0;
    // speed must divide 24 for onCellReached ever to see an aligned position; at 6 a cell takes
    // four steps.
    speed = 6;
  }

  public void setCell(byte cellX, byte cellY) {
    this.cellX = cellX;
    this.cellY = cellY;
    pixelX = cellX * 24;
    pixelY = cellY * 24;
    updateCellCoords();
  }

  public final void paint(Graphics g) {
    switch (state) {
      case 1:
      case 4:
        if (!stage.clipToView(pixelX, pixelY, 24, 24, g)) {
          return;
        }
        // The column is the facing base (0 down, 3 left, 6 right, 9 up) plus flipOffset 0-2.
        stage.drawTile(walkImage, pixelX - (frame + flipOffset) * 24, pixelY, 20, g);
        break;

      case 2:
        if (!stage.clipToView(pixelX, pixelY, 24, 24, g)) {
          return;
        }
        stage.drawTile(deathImage, pixelX - frame * 24, pixelY, 20, g);
        break;

      case 3:
        if (!stage.clipToView(pixelX, pixelY, 24, 24, g)) {
          return;
        }
        stage.drawTile(exitImage, pixelX - frame * 24, pixelY, 20, g);
        break;
    }
  }

  public void tick(int delta) {
    tickCount += delta;
    subTick++;

    switch (state) {
      case 0:
        return;

      case 1:
        if (subTick < ticksPerFrame) {
          return;
        }
        subTick = 0;
        // A move in progress always finishes before desiredDir is read again, so turns happen only
        // on cell boundaries.
        if (moveDir != 0) {
          onCellReached();
          return;
        }
        // The facing frame is set even when canMove refuses, so the sprite turns in place.
        switch (desiredDir) {
          case 1:
            frame = 9;
            if (canMove(desiredDir)) {
              moveDir = 1;
              onCellReached();
            }
            return;

          case 2:
            frame = 3;
            if (canMove(desiredDir)) {
              moveDir = 2;
              onCellReached();
            }
            return;

          case 5:
            frame = 6;
            if (canMove(desiredDir)) {
              moveDir = 5;
              onCellReached();
            }
            return;

          case 6:
            frame = 0;
            if (canMove(desiredDir)) {
              moveDir = 6;
              onCellReached();
            }
            return;
        }
        return;

      case 2:
        animateExit();
        return;

      case 3:
        animateFall();
        break;
    }
  }

  private void onCellReached() {
    advance();
    if (pixelX % 24 == 0 && pixelY % 24 == 0) {
      updateCellCoords();
      stage.interactItem(this, cellX, cellY);
      moveDir = 0;
      flipOffset = 0;
    } else {
      // alternate the two walking frames between cells
      if (flipOffset == 0) {
        // With speed 6 the offsets across one cell run 1 or 2, then 0, then the other value, then
        // 0 on arrival.
        flipOffset = flipToggle ? 1 : 2;
        flipToggle = !flipToggle;
      } else {
        flipOffset = 0;
      }
    }
    // Called on every step, aligned or not, with the new pixel position.
    stage.checkExit(this, pixelX, pixelY);
  }

  public void advance() {
    pixelX = shiftX(pixelX, moveDir);
    pixelY = shiftY(pixelY, moveDir);
  }

  private void updateCellCoords() {
    cellX = (byte) (pixelX / 24);
    cellY = (byte) (pixelY / 24);
  }

  public final int shiftX(int pos, int dir) {
    switch (dir) {
      case 2:
        pos -= speed;
        break;

      case 5:
        pos += speed;
        break;
    }
    return pos;
  }

  public final int shiftY(int pos, int dir) {
    switch (dir) {
      case 1:
        pos -= speed;
        break;

      case 6:
        pos += speed;
        break;
    }
    return pos;
  }

  /**
   * Quarter turn: up to left, left to down, down to right, right to up; unknown values give left.
   */
  public static int rotateDirection(int dir) {
    int result;
    switch (dir) {
      case 1:
        result = 2;
        break;

      case 2:
        result = 6;
        break;

      case 5:
        result = 1;
        break;

      case 6:
        result = 5;
        break;

      default:
        result = 2;
        break;
    }
    return result;
  }

  /**
   * Gives the opposite direction; unknown values give down.
   */
  public static int rotateBack(int dir) {
    int result;
    switch (dir) {
      case 1:
        result = 6;
        break;

      case 2:
        result = 5;
        break;

      case 5:
        result = 2;
        break;

      case 6:
        result = 1;
        break;

      default:
        result = 6;
        break;
    }
    return result;
  }

  public abstract boolean canMove(int dir);

  public final boolean isWalking() {
    return state == 1;
  }

  public abstract void animateFall();

  public abstract void animateExit();

  public final void setDead() {
    state = 4;
  }

  public abstract void applyItem(Item item);

  /**
   * Only the sprite's four corner pixels are tested against the inclusive rectangle.
   */
  public final boolean overlapsRect(int left, int top, int right, int bottom) {
    int l = pixelX;
    int t = pixelY;
    int r = pixelX + 24 - 1;
    int b = pixelY + 24 - 1;
    if ((l >= left && l <= right && t >= top && t <= bottom)
            || (r >= left && r <= right && t >= top && t <= bottom)
            || (l >= left && l <= right && b >= top && b <= bottom)
            || (r >= left && r <= right && b >= top && b <= bottom)) {
      return true;
    }
    return false;
  }

  /**
   * True when (x, y) is any of the up to four cells the 24x24 box covers; for example, pixelX 30
   * spans columns 1 and 2.
   */
  public final boolean isAtCell(byte x, byte y) {
    byte l = (byte) (pixelX / 24);
    byte t = (byte) (pixelY / 24);
    byte r = (byte) ((pixelX + 24 - 1) / 24);
    byte b = (byte) ((pixelY + 24 - 1) / 24);
    if ((l == x && t == y)
            || (l == x && b == y)
            || (r == x && t == y)
            || (r == x && b == y)) {
      return true;
    }
    return false;
  }

  public final void startWalking() {
    state = 1;
  }
}
