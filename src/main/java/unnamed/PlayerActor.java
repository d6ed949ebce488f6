/*
 * Player-controlled Creature: steer sets desiredDir or fires, Sprite.tick moves it, and items met
 * on arrival come back through applyItem to change score, bombs, a timed power mode and the exit
 * flag. Each change ORs a bit into stage.dirtyFlags: 0x2 bombs, 0x4 score, 0x8 exit, 0x10 or 0x20
 * after a successful moveUp/moveDown or moveLeft, and 0x40 for power, landOnCell and fallIntoHole.
 * dropBomb and die set Sprite states 3 and 2, so animateFall and animateExit then run the frames
 * and end the level through the stage.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PlayerActor extends Creature {
  public int score;
  public byte bombCount;
  public boolean powerActive;
  public int powerTimer;
  public boolean exitOpen;

  public PlayerActor(Board stage, Image[] images) {
    super(stage, (byte) 1, images);
    resetState();
  }

  public final void resetState() {
    super.resetState();
    score = 0;
    bombCount = 1;
    exitOpen = false;
    ((Sprite) this).stage.dirtyFlags |= 8;
    resetPower();
  }

  /**
   * Clears desiredDir only while it still equals dir, so a stop for one direction does not cancel
   * a different, newer one.
   */
  public final void stopIfFacing(int dir) {
    if (dir == super.desiredDir) {
      super.desiredDir = 0;
    }
  }

  public final void steer(int dir) {
    if (state != 1) {
      return;
    }
    // 8, the value getGameAction uses for FIRE, goes to stage.trySpawnMonster instead of becoming
    // a direction.
    if (dir != 8) {
      super.desiredDir = dir;
      return;
    }
    ((Sprite) this).stage.trySpawnMonster(this);
  }

  public final void tick(int delta) {
    super.tick(delta);
    switch (state) {
      case 1:
        if (powerActive) {
          // powerTimer sums the deltas; once they reach 10000 the power mode ends.
          powerTimer += delta;
          if (powerTimer >= 10000) {
            resetPower();
          }
        }
        break;
    }
  }

  public final void advance() {
    super.advance();
    ((Sprite) this).stage.setViewCenter(pixelX + 12, super.pixelY + 12);
  }

  public final void setCell(byte cellX, byte cellY) {
    super.setCell(cellX, cellY);
    ((Sprite) this).stage.setViewCenter(pixelX + 12, super.pixelY + 12);
  }

  public final boolean canMove(int dir) {
    boolean result = false;
    // Tests the cell under the leading corner of the box moved one step: top-left for up (1) and
    // left (2), bottom-right for right (5) and down (6). Example: pixelX 48, speed 6, moving right
    // gives newX 54 and right cell (54+23)/24 = 3. With power active, that cell must also hold no
    // actor.
    int newX = shiftX(pixelX, dir);
    int newY = shiftY(super.pixelY, dir);
    byte left = (byte) (newX / 24);
    byte top = (byte) (newY / 24);
    byte right = (byte) ((newX + 24 - 1) / 24);
    byte bottom = (byte) ((newY + 24 - 1) / 24);
    switch (dir) {
      case 1:
        if ((result = ((Sprite) this).stage.canWalk(left, top) && !((Sprite) this).stage.bonusAt(left, top)) && powerActive) {
          result = !((Sprite) this).stage.actorAt(left, top, null);
        }
        break;

      case 2:
        if ((result = ((Sprite) this).stage.canWalk(left, top) && !((Sprite) this).stage.bonusAt(left, top)) && powerActive) {
          result = !((Sprite) this).stage.actorAt(left, top, null);
        }
        break;

      case 5:
        if ((result = ((Sprite) this).stage.canWalk(right, bottom) && !((Sprite) this).stage.bonusAt(right, bottom)) && powerActive) {
          result = !((Sprite) this).stage.actorAt(right, bottom, null);
        }
        break;

      case 6:
        if ((result = ((Sprite) this).stage.canWalk(right, bottom) && !((Sprite) this).stage.bonusAt(right, bottom)) && powerActive) {
          result = !((Sprite) this).stage.actorAt(right, bottom, null);
        }
        break;
    }
    return result;
  }

  public final void dropBomb() {
    if (state != 1) {
      return;
    }
    bombCount--;
    ((Sprite) this).stage.dirtyFlags |= 2;
    ((Sprite) this).stage.onHide();
    // State 3 makes Sprite.tick call animateFall, which steps exitImage frames up from 12.
    frame = 12;
    tickCount = 0;
    ((Sprite) this).stage.game.music.playSound2();
    state = 3;
  }

  private void die() {
    ((Sprite) this).stage.onShow();
    // State 2 makes Sprite.tick call animateExit, which steps deathImage frames from 19 to 24.
    frame = 19;
    tickCount = 0;
    ((Sprite) this).stage.game.music.playSound3();
    state = 2;
  }

  public final void animateFall() {
    // frame advances each time tickCount exceeds 150; from 12 it takes seven steps to reach 19,
    // where stage.finishLevel is called.
    if (tickCount > 150) {
      tickCount = 0;
      frame++;
      if (frame == 19) {
        ((Sprite) this).stage.finishLevel();
      }
    }
  }

  public final void animateExit() {
    // tickCount is reset only while frames advance, so after frame 24 it keeps accumulating until
    // it reaches 1000, when stage.abortLevel is called.
    if (tickCount > 150) {
      if (frame < 24) {
        tickCount = 0;
        frame++;
      } else if (tickCount >= 1000) {
        ((Sprite) this).stage.abortLevel();
      }
    }
  }

  public final void applyItem(Item item) {
    // Kinds without a case leave the item in place. Kind 9 is also kept and only acts once kind 13
    // has set exitOpen.
    switch (item.kind) {
      case 0:
        addScore(20);
        item.remove();
        break;

      case 1:
        addScore(50);
        item.remove();
        break;

      case 2:
        addScore(100);
        item.remove();
        break;

      case 3:
        addScore(5);
        landOnCell();
        item.remove();
        break;

      case 4:
        addScore(5);
        moveLeft();
        item.remove();
        break;

      case 5:
        addScore(5);
        moveUp();
        item.remove();
        break;

      case 6:
        addScore(5);
        powerTimer = 0;
        powerActive = true;
        ((Sprite) this).stage.dirtyFlags |= 0x40;
        item.remove();
        break;

      case 7:
        addScore(5);
        // The bomb count stops at 9, but the item is consumed even at the cap.
        if (bombCount != 9) {
          bombCount++;
          ((Sprite) this).stage.dirtyFlags |= 2;
        }
        item.remove();
        break;

      case 8:
        addScore(5);
        ((Sprite) this).stage.reduceTime(15000);
        item.remove();
        break;

      case 9:
        if (exitOpen) {
          addScore(5);
          die();
        }
        break;

      case 13:
        addScore(5);
        exitOpen = true;
        ((Sprite) this).stage.dirtyFlags |= 8;
        ((Sprite) this).stage.triggerExit();
        item.remove();
        break;
    }
  }

  public final void addScore(int points) {
    score += points;
    ((Sprite) this).stage.dirtyFlags |= 4;
  }

  private void resetPower() {
    powerActive = false;
    powerTimer = 0;
    ((Sprite) this).stage.dirtyFlags |= 0x40;
  }

  public final boolean moveUp() {
    if (super.moveUp()) {
      ((Sprite) this).stage.dirtyFlags |= 0x10;
      return true;
    }
    return false;
  }

  public final boolean moveDown() {
    if (super.moveDown()) {
      ((Sprite) this).stage.dirtyFlags |= 0x10;
      return true;
    }
    return false;
  }

  public final boolean moveLeft() {
    if (super.moveLeft()) {
      ((Sprite) this).stage.dirtyFlags |= 0x20;
      return true;
    }
    return false;
  }

  public final void landOnCell() {
    super.landOnCell();
    ((Sprite) this).stage.dirtyFlags |= 0x40;
  }

  public final void fallIntoHole() {
    super.fallIntoHole();
    ((Sprite) this).stage.dirtyFlags |= 0x40;
  }
}
