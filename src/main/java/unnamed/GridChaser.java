/*
 * Drives a computer-controlled rival on a grid of 16-pixel tiles, switching between pursuing the
 * player and fleeing marked cells. While walking, update runs pursue in mode 1: it steers toward
 * the player with updateDirection, detours to adjacent pickups, and drops a bomb when threatScore
 * finds the player or blocks in line and canEscape finds a way out. A successful drop switches to
 * mode 2, where flee picks headings until the rival stands on an open unmarked cell. The ray scans
 * in scoreAdjacent and scorePath add into the shared scores array, which bestDirection reads and
 * zeroes, so each scan must end with bestDirection. Direction codes are 1 up, 2 left, 5 right and
 * 6 down, with 0 meaning none.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GridChaser extends TimedSprite {
   /**
    * Behaviour selector: 1 pursues, 2 flees. Only setMode writes it, and it clears the heading at
    * the same time.
    */
   private byte mode;
   /**
    * Threat score from the previous pursue decision. A bomb for blocks alone is tried only when
    * the new threat is higher, and setMode resets this to 0.
    */
   private int lastThreat;
   /**
    * Per-ray accumulators indexed 0 left, 1 up, 2 right, 3 down. The scanners add with += and rely
    * on bestDirection to zero them afterwards.
    */
   private final int[] scores;
   /**
    * Built with a null second argument; canEscape places it at the rival's own cell before
    * scorePath judges whether a way out exists.
    */
   private final Explosion planner;

   /**
    * The byte 3 goes to the TimedSprite constructor. The planner must exist before reset runs,
    * because reset calls planner.reset.
    */
   public GridChaser(Board board, Image[] images) {
      super(board, (byte)3, images);
      this.planner = new Explosion(board, null);
      this.scores = new int[4];
      this.reset();
   }

   /**
    * Returns to pursuit with no heading, no pending turn and no remembered threat, and resets the
    * planner too.
    */
   public final void reset() {
      super.reset();
      this.setMode((byte)1);
      this.planner.reset();
   }

   /**
    * Converts the pixel position after a step (from shiftX/shiftY) into cells of 16 pixels. Up and
    * left test the cell under the top-left corner; right and down test the cell under the
    * bottom-right corner, found by rounding up. For example, nextX 33 gives cellX 2 and cellX2
    * (33+15)/16 = 3, so moving right probes column 3. Any other direction code returns false.
    */
   public final boolean canTurn(int direction) {
      boolean result = false;
      int nextX = this.shiftX(this.pixelX, direction);
      int nextY = this.shiftY(this.pixelY, direction);
      byte cellX = (byte)(nextX / 16);
      byte cellY = (byte)(nextY / 16);
      byte cellX2 = (byte)((nextX + 16 - 1) / 16);
      byte cellY2 = (byte)((nextY + 16 - 1) / 16);
      switch(direction) {
      case 1:
         result = this.isOpenCell(cellX, cellY);
         break;
      case 2:
         result = this.isOpenCell(cellX, cellY);
         break;
      case 5:
         result = this.isOpenCell(cellX2, cellY2);
         break;
      case 6:
         result = this.isOpenCell(cellX2, cellY2);
      }

      return result;
   }

   /**
    * A cell is open only when its tile is free and neither the player nor another actor stands on
    * it; actorAt is also given this sprite.
    */
   private boolean isOpenCell(byte cellX, byte cellY) {
      return this.board.isFreeTile(cellX, cellY) && !this.board.playerAt(cellX, cellY) && !this.board.actorAt(cellX, cellY, this);
   }

   /**
    * Decisions are made only while walking and only when no turn is pending (nextDirection 0).
    * super.update runs on every call, whatever the state or mode.
    */
   public final void update(int timeSlice) {
      if(this.state == STATE_WALKING) {
         switch(this.mode) {
         case 1:
            if(this.nextDirection == 0) {
               this.pursue();
            }
            break;
         case 2:
            if(this.nextDirection != 0) {
               break;
            }

            // Fleeing ends once the rival's own cell is open and unmarked (raw score 2000);
            // otherwise it keeps choosing a way out.
            if(this.rawCellScore(this.cellX, this.cellY) == 2000) {
               this.setMode((byte)1);
            } else {
               this.flee();
            }
         }
      }

      super.update(timeSlice);
   }

   /**
    * Only a walking sprite starts the hit animation, and it does so at frame 12.
    */
   public final void hit() {
      // Resetting elapsed makes updateFrozen count its first 150-unit step from zero. Leaving the
      // walking state also stops update from making decisions.
      if(this.state == STATE_WALKING) {
         this.frame = 12;
         this.elapsed = 0;
         this.board.game.sound.playHit();
         this.state = STATE_FROZEN;
      }

   }

   /**
    * Combines three reads of the board: the player-chasing heading from updateDirection, the
    * pickup heading from scoreAdjacent, and threatScore. A threat of 1000 or more (the player in
    * line) always leads to a bomb attempt. Otherwise a pickup wins, and failing that a bomb is
    * tried only if the threat rose above lastThreat: 0 then 100 tries a bomb, while 100 then 100
    * just walks.
    */
   private void pursue() {
      this.updateDirection();
      int adjacentDirection = this.scoreAdjacent();
      int threat = this.threatScore();
      boolean shouldChase = false;
      if(threat >= 1000) {
         shouldChase = true;
      } else if(adjacentDirection != 0) {
         this.direction = adjacentDirection;
         this.tryStep();
      } else if(threat > this.lastThreat) {
         shouldChase = true;
      } else {
         this.tryStep();
      }

      // Stored for the next call. setMode resets it, so after fleeing, the first block seen counts
      // as a rise.
      this.lastThreat = threat;
      if(shouldChase) {
         // The bomb goes down only if one is available and scorePath sees a positive ray from the
         // rival's cell. If dropBomb refuses, nothing else happens this call.
         if(this.bombs > 0 && this.canEscape()) {
            if(this.board.dropBomb(this)) {
               // setMode clears the heading, so flee starts from direction 0 and takes a full
               // scorePath choice.
               this.setMode((byte)2);
               this.flee();
            }
         } else {
            // Without a bomb or a way out, the rival keeps the updateDirection heading, subject to
            // tryStep's check.
            this.tryStep();
         }
      }

   }

   /**
    * Advances the hit animation one frame each time elapsed passes 150, restarting the count. From
    * frame 12 it takes six such steps to reach 18, where board.removeRival is called; the test is
    * for equality, so that call is made at frame 18 only.
    */
   public final void updateFrozen() {
      if(this.elapsed > 150) {
         this.elapsed = 0;
         ++this.frame;
         if(this.frame == 18) {
            this.board.removeRival();
         }
      }

   }

   public final void updateDying() {
   }

   /**
    * Only marker kinds 3, 4 and 5 are consumed: each grants its effect and is then released, while
    * any other kind is left in place. These are the same kinds cellValue rates at 100, so
    * scoreAdjacent leads the rival onto markers it can take.
    */
   public final void interact(Marker marker) {
      switch(marker.kind) {
      case 3:
         this.activateTimer();
         marker.release();
         break;
      case 4:
         this.extendRange();
         marker.release();
         break;
      case 5:
         this.addBomb();
         marker.release();
      }

   }

   /**
    * The planner is placed at the rival's own cell before scoring, and markCells(true) is called
    * afterwards. The scorePath result is a direction code from bestDirection, so a nonzero result
    * means at least one ray summed above zero. The scores are zeroed on the way out.
    */
   private boolean canEscape() {
      this.planner.place(this, this.type, this.cellX, this.cellY);
      int currentScore = this.scorePath();
      this.planner.markCells(true);
      return currentScore != 0;
   }

   /**
    * Chooses a heading from the current one and the pixel offset to the player. When moving
    * vertically it first tries to turn along x toward the player; when moving horizontally, along
    * y. With no offset on that axis it tries to keep going straight. Reversing is always the last
    * choice, and if all four headings are closed, both direction and nextDirection become 0.
    * Example: heading 1 with the player 40 pixels to the right tries 5, then 1, 2 and 6.
    */
   private void updateDirection() {
      int deltaX = this.board.player.pixelX - this.pixelX;
      int deltaY = this.board.player.pixelY - this.pixelY;
      switch(this.direction) {
      // From a standstill it takes the first open heading in the order up, down, left, right. The
      // missing break falls into the default branch, which only exits.
      case 0:
         if(this.canTurn(1)) {
            this.direction = 1;
         } else if(this.canTurn(6)) {
            this.direction = 6;
         } else if(this.canTurn(2)) {
            this.direction = 2;
         } else if(this.canTurn(5)) {
            this.direction = 5;
         } else {
            this.direction = 0;
            this.nextDirection = 0;
         }
      case 3:
      case 4:
      default:
         break;
      case 1:
         if(deltaX > 0) {
            if(this.canTurn(5)) {
               this.direction = 5;
            } else if(this.canTurn(1)) {
               this.direction = 1;
            } else if(this.canTurn(2)) {
               this.direction = 2;
            } else if(this.canTurn(6)) {
               this.direction = 6;
            } else {
               this.direction = 0;
               this.nextDirection = 0;
            }
         } else if(deltaX < 0) {
            if(this.canTurn(2)) {
               this.direction = 2;
            } else if(this.canTurn(1)) {
               this.direction = 1;
            } else if(this.canTurn(5)) {
               this.direction = 5;
            } else if(this.canTurn(6)) {
               this.direction = 6;
            } else {
               this.direction = 0;
               this.nextDirection = 0;
            }
         } else if(this.canTurn(1)) {
            this.direction = 1;
         } else if(this.canTurn(2)) {
            this.direction = 2;
         } else if(this.canTurn(5)) {
            this.direction = 5;
         } else if(this.canTurn(6)) {
            this.direction = 6;
         } else {
            this.direction = 0;
            this.nextDirection = 0;
         }
         break;
      case 2:
         // The player being below (positive deltaY) makes down the first try; above makes up the
         // first try.
         if(deltaY > 0) {
            if(this.canTurn(6)) {
               this.direction = 6;
            } else if(this.canTurn(2)) {
               this.direction = 2;
            } else if(this.canTurn(1)) {
               this.direction = 1;
            } else if(this.canTurn(5)) {
               this.direction = 5;
            } else {
               this.direction = 0;
               this.nextDirection = 0;
            }
         } else if(deltaY < 0) {
            if(this.canTurn(1)) {
               this.direction = 1;
            } else if(this.canTurn(2)) {
               this.direction = 2;
            } else if(this.canTurn(6)) {
               this.direction = 6;
            } else if(this.canTurn(5)) {
               this.direction = 5;
            } else {
               this.direction = 0;
               this.nextDirection = 0;
            }
         } else if(this.canTurn(2)) {
            this.direction = 2;
         } else if(this.canTurn(1)) {
            this.direction = 1;
         } else if(this.canTurn(6)) {
            this.direction = 6;
         } else if(this.canTurn(5)) {
            this.direction = 5;
         } else {
            this.direction = 0;
            this.nextDirection = 0;
         }
         break;
      case 5:
         if(deltaY > 0) {
            if(this.canTurn(6)) {
               this.direction = 6;
            } else if(this.canTurn(5)) {
               this.direction = 5;
            } else if(this.canTurn(1)) {
               this.direction = 1;
            } else if(this.canTurn(2)) {
               this.direction = 2;
            } else {
               this.direction = 0;
               this.nextDirection = 0;
            }
         } else if(deltaY < 0) {
            if(this.canTurn(1)) {
               this.direction = 1;
            } else if(this.canTurn(5)) {
               this.direction = 5;
            } else if(this.canTurn(6)) {
               this.direction = 6;
            } else if(this.canTurn(2)) {
               this.direction = 2;
            } else {
               this.direction = 0;
               this.nextDirection = 0;
            }
         } else if(this.canTurn(5)) {
            this.direction = 5;
         } else if(this.canTurn(1)) {
            this.direction = 1;
         } else if(this.canTurn(6)) {
            this.direction = 6;
         } else if(this.canTurn(2)) {
            this.direction = 2;
         } else {
            this.direction = 0;
            this.nextDirection = 0;
         }
         break;
      case 6:
         if(deltaX > 0) {
            if(this.canTurn(5)) {
               this.direction = 5;
            } else if(this.canTurn(6)) {
               this.direction = 6;
            } else if(this.canTurn(2)) {
               this.direction = 2;
            } else if(this.canTurn(1)) {
               this.direction = 1;
            } else {
               this.direction = 0;
               this.nextDirection = 0;
            }
         } else if(deltaX < 0) {
            if(this.canTurn(2)) {
               this.direction = 2;
            } else if(this.canTurn(6)) {
               this.direction = 6;
            } else if(this.canTurn(5)) {
               this.direction = 5;
            } else if(this.canTurn(1)) {
               this.direction = 1;
            } else {
               this.direction = 0;
               this.nextDirection = 0;
            }
         } else if(this.canTurn(6)) {
            this.direction = 6;
         } else if(this.canTurn(2)) {
            this.direction = 2;
         } else if(this.canTurn(5)) {
            this.direction = 5;
         } else if(this.canTurn(1)) {
            this.direction = 1;
         } else {
            this.direction = 0;
            this.nextDirection = 0;
         }
      }

   }

   /**
    * Does not move the sprite; it cancels the heading when the neighbouring cell that way is
    * marked. If that happens while the rival's own cell is also marked, it switches to flee, so a
    * stopped rival does not wait on a marked cell. Heading 0 has nothing to check.
    */
   private void tryStep() {
      boolean blocked = false;
      switch(this.direction) {
      case 1:
         if(this.board.isMarked(this.cellX, (byte)(this.cellY - 1))) {
            blocked = true;
            this.direction = 0;
         }
         break;
      case 2:
         if(this.board.isMarked((byte)(this.cellX - 1), this.cellY)) {
            blocked = true;
            this.direction = 0;
         }
         break;
      case 5:
         if(this.board.isMarked((byte)(this.cellX + 1), this.cellY)) {
            blocked = true;
            this.direction = 0;
         }
         break;
      case 6:
         if(this.board.isMarked(this.cellX, (byte)(this.cellY + 1))) {
            blocked = true;
            this.direction = 0;
         }
      }

      if(blocked && this.board.isMarked(this.cellX, this.cellY)) {
         this.setMode((byte)2);
      }

   }

   /**
    * Casts four rays up to three cells from the rival's cell. A ray stops at the first
    * out-of-bounds cell or tile value 0, or at tile value 1 (adding 100) or the player (adding
    * 1000); other tiles let it continue. Example: a tile 1 two cells to the left and the player
    * one cell above give 1100.
    */
   private int threatScore() {
      boolean rayLeft = true;
      boolean rayRight = true;
      boolean rayUp = true;
      boolean rayDown = true;
      int score = 0;

      // Steps 2, 1, 0 give distances 1, 2, 3, so nearer cells on each ray are checked first.
      for(int step = 2; step >= 0; --step) {
         int distance = 3 - step;
         byte blockX;
         byte blockY;
         byte tileState;
         if(rayLeft) {
            blockX = (byte)(this.cellX - distance);
            blockY = this.cellY;
            if(this.board.inBounds(blockX, blockY)) {
               tileState = this.board.tileAt(blockX, blockY);
               if(tileState == 0) {
                  rayLeft = false;
               } else if(tileState == 1) {
                  rayLeft = false;
                  score += 100;
               } else if(this.board.playerAt(blockX, blockY)) {
                  rayLeft = false;
                  score += 1000;
               }
            } else {
               rayLeft = false;
            }
         }

         if(rayRight) {
            blockX = (byte)(this.cellX + distance);
            blockY = this.cellY;
            if(this.board.inBounds(blockX, blockY)) {
               tileState = this.board.tileAt(blockX, blockY);
               if(tileState == 0) {
                  rayRight = false;
               } else if(tileState == 1) {
                  rayRight = false;
                  score += 100;
               } else if(this.board.playerAt(blockX, blockY)) {
                  rayRight = false;
                  score += 1000;
               }
            } else {
               rayRight = false;
            }
         }

         if(rayUp) {
            blockX = this.cellX;
            blockY = (byte)(this.cellY - distance);
            if(this.board.inBounds(blockX, blockY)) {
               tileState = this.board.tileAt(blockX, blockY);
               if(tileState == 0) {
                  rayUp = false;
               } else if(tileState == 1) {
                  rayUp = false;
                  score += 100;
               } else if(this.board.playerAt(blockX, blockY)) {
                  rayUp = false;
                  score += 1000;
               }
            } else {
               rayUp = false;
            }
         }

         if(rayDown) {
            blockX = this.cellX;
            blockY = (byte)(this.cellY + distance);
            if(this.board.inBounds(blockX, blockY)) {
               tileState = this.board.tileAt(blockX, blockY);
               if(tileState == 0) {
                  rayDown = false;
               } else if(tileState == 1) {
                  rayDown = false;
                  score += 100;
               } else if(this.board.playerAt(blockX, blockY)) {
                  rayDown = false;
                  score += 1000;
               }
            } else {
               rayDown = false;
            }
         }
      }

      // A score made only of tile-1 hits (1 to 999) is kept only when at least one of the four
      // direct neighbours is tile 1. For example, a single tile 1 two cells away with none
      // adjacent drops 100 to 0. Any score containing a player hit skips this check.
      if(score > 0 && score < 1000) {
         boolean existLeft = false;
         boolean existRight = false;
         boolean existUp = false;
         boolean existDown = false;
         if(this.board.inBounds((byte)(this.cellX - 1), this.cellY)) {
            existLeft = this.board.tileAt((byte)(this.cellX - 1), this.cellY) == 1;
         }

         if(this.board.inBounds((byte)(this.cellX + 1), this.cellY)) {
            existRight = this.board.tileAt((byte)(this.cellX + 1), this.cellY) == 1;
         }

         if(this.board.inBounds(this.cellX, (byte)(this.cellY - 1))) {
            existUp = this.board.tileAt(this.cellX, (byte)(this.cellY - 1)) == 1;
         }

         if(this.board.inBounds(this.cellX, (byte)(this.cellY + 1))) {
            existDown = this.board.tileAt(this.cellX, (byte)(this.cellY + 1)) == 1;
         }

         if(!(existLeft | existRight | existUp | existDown)) {
            score = 0;
         }
      }

      return score;
   }

   /**
    * Scores each ray up to three cells with cellValue, ending it at the first -1. Because
    * cellValue returns -1 for any cell without a kind 3–5 marker, only runs of such markers
    * starting at the next cell count: a marker at distance 2 behind an empty cell adds nothing.
    * The result is bestDirection of the sums, or 0 when none.
    */
   private int scoreAdjacent() {
      boolean rayLeft = true;
      boolean rayRight = true;
      boolean rayUp = true;
      boolean rayDown = true;

      for(int step = 2; step >= 0; --step) {
         int distance = 3 - step;
         if(rayLeft) {
            int tileScore = this.cellValue((byte)(this.cellX - distance), this.cellY);
            if(tileScore == -1) {
               rayLeft = false;
            } else {
               this.scores[0] += tileScore;
            }
         }

         if(rayRight) {
            int tileScore = this.cellValue((byte)(this.cellX + distance), this.cellY);
            if(tileScore == -1) {
               rayRight = false;
            } else {
               this.scores[2] += tileScore;
            }
         }

         if(rayUp) {
            int tileScore = this.cellValue(this.cellX, (byte)(this.cellY - distance));
            if(tileScore == -1) {
               rayUp = false;
            } else {
               this.scores[1] += tileScore;
            }
         }

         if(rayDown) {
            int tileScore = this.cellValue(this.cellX, (byte)(this.cellY + distance));
            if(tileScore == -1) {
               rayDown = false;
            } else {
               this.scores[3] += tileScore;
            }
         }
      }

      return this.bestDirection();
   }

   /**
    * Picks the index with the largest strictly positive sum, keeping the lower index on ties, and
    * zeroes every entry while scanning. Indexes 0, 1, 2, 3 map to directions 2, 1, 5, 6, and if no
    * sum exceeds 0 the result is 0. Example: {100, 0, 200, 0} selects index 2 and returns 5.
    */
   private int bestDirection() {
      int index = -1;
      int best = 0;

      for(int i = 0; i < this.scores.length; ++i) {
         if(this.scores[i] > best) {
            best = this.scores[i];
            index = i;
         }

         this.scores[i] = 0;
      }

      int direction = 0;
      switch(index) {
      case 0:
         direction = 2;
         break;
      case 1:
         direction = 1;
         break;
      case 2:
         direction = 5;
         break;
      case 3:
         direction = 6;
      }

      return direction;
   }

   /**
    * Returns 100 for an in-bounds unmarked cell holding a kind 3, 4 or 5 marker, and -1 for
    * everything else, including empty cells.
    */
   private int cellValue(byte cellX, byte cellY) {
      if(this.board.inBounds(cellX, cellY) && !this.board.isMarked(cellX, cellY)) {
         Marker m = this.board.findItem(cellX, cellY);
         if(m != null) {
            switch(m.kind) {
            case 3:
            case 4:
            case 5:
               return 100;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Turns a raw score into a non-negative side bonus: marked cells (-100) count 100, closed cells
    * (Integer.MIN_VALUE) count 0, and open unmarked cells keep 2000. Mapping MIN_VALUE to 0
    * matters because callers add this value to -100, which would otherwise wrap around to a huge
    * positive int.
    */
   private int cellScore(byte cellX, byte cellY) {
      int score = this.rawCellScore(cellX, cellY);
      if(score == -100) {
         score = 100;
      } else if(score == Integer.MIN_VALUE) {
         score = 0;
      }

      return score;
   }

   /**
    * Sentinel scale shared by flee and the path scorers: Integer.MIN_VALUE means the cell is
    * outside, blocked or refused by canEnter; -100 means open but occupied; 2000 means open and
    * free. Callers compare against these exact values, so changing one means changing every ==
    * 2000 and != Integer.MIN_VALUE test below.
    */
   private int rawCellScore(byte cellX, byte cellY) {
      if(!this.isOpenCell(cellX, cellY)) {
         return Integer.MIN_VALUE;
      } else if(this.board.isMarked(cellX, cellY)) {
         return -100;
      } else {
         return 2000;
      }
   }

   /**
    * Every mode change drops the current and pending heading and lastThreat, so the next decision
    * starts from scratch.
    */
   private void setMode(byte mode) {
      this.mode = mode;
      this.nextDirection = 0;
      this.direction = 0;
      this.lastThreat = 0;
   }

   /**
    * With no heading it takes scorePath's choice. Otherwise it keeps going if the cell ahead is
    * open and unmarked, or else turns to the first such side cell, checking left before right and
    * up before down. If neither side is free but one is marked rather than closed, a full
    * scorePath decides. Failing that it presses on into a marked cell ahead, and if everything
    * around is closed the heading stays unchanged. Reversing is reached only through scorePath.
    */
   private void flee() {
      int ahead;
      int side;
      int otherSide;
      switch(this.direction) {
      case 0:
         this.direction = this.scorePath();
         break;
      case 1:
         ahead = this.rawCellScore(this.cellX, (byte)(this.cellY - 1));
         side = this.rawCellScore((byte)(this.cellX - 1), this.cellY);
         otherSide = this.rawCellScore((byte)(this.cellX + 1), this.cellY);
         if(ahead == 2000) {
            this.direction = 1;
         } else if(side == 2000) {
            this.direction = 2;
         } else if(otherSide == 2000) {
            this.direction = 5;
         } else if(side != Integer.MIN_VALUE || otherSide != Integer.MIN_VALUE) {
            this.direction = this.scorePath();
         } else if(ahead != Integer.MIN_VALUE) {
            this.direction = 1;
         }
         break;
      case 2:
         ahead = this.rawCellScore((byte)(this.cellX - 1), this.cellY);
         side = this.rawCellScore(this.cellX, (byte)(this.cellY - 1));
         otherSide = this.rawCellScore(this.cellX, (byte)(this.cellY + 1));
         if(ahead == 2000) {
            this.direction = 2;
         } else if(side == 2000) {
            this.direction = 1;
         } else if(otherSide == 2000) {
            this.direction = 6;
         } else if(side != Integer.MIN_VALUE || otherSide != Integer.MIN_VALUE) {
            this.direction = this.scorePath();
         } else if(ahead != Integer.MIN_VALUE) {
            this.direction = 2;
         }
         break;
      case 3:
      case 4:
      default:
         break;
      case 5:
         ahead = this.rawCellScore((byte)(this.cellX + 1), this.cellY);
         side = this.rawCellScore(this.cellX, (byte)(this.cellY - 1));
         otherSide = this.rawCellScore(this.cellX, (byte)(this.cellY + 1));
         if(ahead == 2000) {
            this.direction = 5;
         } else if(side == 2000) {
            this.direction = 1;
         } else if(otherSide == 2000) {
            this.direction = 6;
         } else if(side != Integer.MIN_VALUE || otherSide != Integer.MIN_VALUE) {
            this.direction = this.scorePath();
         } else if(ahead != Integer.MIN_VALUE) {
            this.direction = 5;
         }
         break;
      case 6:
         ahead = this.rawCellScore(this.cellX, (byte)(this.cellY + 1));
         side = this.rawCellScore((byte)(this.cellX - 1), this.cellY);
         otherSide = this.rawCellScore((byte)(this.cellX + 1), this.cellY);
         if(ahead == 2000) {
            this.direction = 6;
         } else if(side == 2000) {
            this.direction = 2;
         } else if(otherSide == 2000) {
            this.direction = 5;
         } else if(side != Integer.MIN_VALUE || otherSide != Integer.MIN_VALUE) {
            this.direction = this.scorePath();
         } else if(ahead != Integer.MIN_VALUE) {
            this.direction = 6;
         }
      }

   }

   /**
    * Looks up to six cells along each ray. It adds scoreVertical for the left and right rays and
    * scoreHorizontal for up and down, so a marked cell is credited with its better perpendicular
    * exit. Once a ray reaches an open unmarked cell it stops adding cell scores, but it keeps
    * going until a closed in-bounds cell ends it; there an explosion adds weighTile and the player
    * subtracts 10. Example: a marked cell whose upper neighbour is free, then a free cell, gives
    * (-100+2000)+2000 = 3900 in scores[0].
    */
   private int scorePath() {
      boolean rayLeft = true;
      boolean rayRight = true;
      boolean rayUp = true;
      boolean rayDown = true;
      boolean freezeLeft = false;
      boolean freezeRight = false;
      boolean freezeUp = false;
      boolean freezeDown = false;

      // Steps 5 down to 0 give distances 1 to 6.
      for(int step = 5; step >= 0; --step) {
         int distance = 6 - step;
         Explosion tileExplosion;
         byte blockX;
         byte blockY;
         int tileScore;
         if(rayLeft) {
            blockX = (byte)(this.cellX - distance);
            blockY = this.cellY;
            tileScore = this.scoreVertical(blockX, blockY);
            if(tileScore != Integer.MIN_VALUE) {
               if(!freezeLeft) {
                  this.scores[0] += tileScore;
                  freezeLeft = tileScore == 2000;
               }
            } else if(this.board.inBounds(blockX, blockY)) {
               rayLeft = false;
               tileExplosion = this.board.findExplosion(blockX, blockY);
               if(tileExplosion != null) {
                  this.scores[0] += this.weighTile(tileExplosion);
               } else if(this.board.playerAt(blockX, blockY)) {
                  this.scores[0] += -10;
               }
            }
         }

         if(rayRight) {
            blockX = (byte)(this.cellX + distance);
            blockY = this.cellY;
            tileScore = this.scoreVertical(blockX, blockY);
            if(tileScore != Integer.MIN_VALUE) {
               if(!freezeRight) {
                  this.scores[2] += tileScore;
                  freezeRight = tileScore == 2000;
               }
            } else if(this.board.inBounds(blockX, blockY)) {
               rayRight = false;
               tileExplosion = this.board.findExplosion(blockX, blockY);
               if(tileExplosion != null) {
                  this.scores[2] += this.weighTile(tileExplosion);
               } else if(this.board.playerAt(blockX, blockY)) {
                  this.scores[2] += -10;
               }
            }
         }

         if(rayUp) {
            blockX = this.cellX;
            blockY = (byte)(this.cellY - distance);
            tileScore = this.scoreHorizontal(blockX, blockY);
            if(tileScore != Integer.MIN_VALUE) {
               if(!freezeUp) {
                  this.scores[1] += tileScore;
                  freezeUp = tileScore == 2000;
               }
            } else if(blockY >= 0) {
               rayUp = false;
               tileExplosion = this.board.findExplosion(blockX, blockY);
               if(tileExplosion != null) {
                  this.scores[1] += this.weighTile(tileExplosion);
               } else if(this.board.playerAt(blockX, blockY)) {
                  this.scores[1] += -10;
               }
            }
         }

         if(rayDown) {
            blockX = this.cellX;
            blockY = (byte)(this.cellY + distance);
            tileScore = this.scoreHorizontal(blockX, blockY);
            if(tileScore != Integer.MIN_VALUE) {
               if(!freezeDown) {
                  this.scores[3] += tileScore;
                  freezeDown = tileScore == 2000;
               }
            } else if(this.board.inBounds(blockX, blockY)) {
               rayDown = false;
               tileExplosion = this.board.findExplosion(blockX, blockY);
               if(tileExplosion != null) {
                  this.scores[3] += this.weighTile(tileExplosion);
               } else if(this.board.playerAt(blockX, blockY)) {
                  this.scores[3] += -10;
               }
            }
         }
      }

      return this.bestDirection();
   }

   /**
    * Multiplies the explosion's armIndexAt value for the rival's own cell (not the ray cell) by
    * its fuse and by 10: armIndexAt 2 and fuse 3 give 60. A null explosion weighs 0.
    */
   private int weighTile(Explosion explosion) {
      return explosion != null?explosion.armIndexAt(this.cellX, this.cellY) * explosion.fuse * 10:0;
   }

   /**
    * Used for cells on vertical rays. A marked cell (-100) gets the larger cellScore of its left
    * and right neighbours added, with ties going to the right, while open or closed cells return
    * their raw score unchanged. Example: a marked cell with its left neighbour free and its right
    * neighbour marked gives -100 + 2000 = 1900.
    */
   private int scoreHorizontal(byte x, byte y) {
      int score = this.rawCellScore(x, y);
      if(score != Integer.MIN_VALUE && score != 2000) {
         int left = this.cellScore((byte)(x - 1), y);
         int right = this.cellScore((byte)(x + 1), y);
         if(right >= left) {
            score += right;
         } else {
            score += left;
         }
      }

      return score;
   }

   /**
    * Used for cells on horizontal rays. It works the same way with the neighbours above and below,
    * ties going to the one below.
    */
   private int scoreVertical(byte x, byte y) {
      int score = this.rawCellScore(x, y);
      if(score != Integer.MIN_VALUE && score != 2000) {
         int up = this.cellScore(x, (byte)(y - 1));
         int down = this.cellScore(x, (byte)(y + 1));
         if(down >= up) {
            score += down;
         } else {
            score += up;
         }
      }

      return score;
   }
}
