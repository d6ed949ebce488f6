/*
 * Builds a tile-grid level from a text layout, then each frame updates and draws the player, an
 * optional rival, monsters, item markers and a fixed pool of explosions, with a HUD above and
 * below a scrolling viewport. The lifecycle runs in this order: the constructor loads images and
 * creates the player and explosion pool, loadLevel builds the grid and actors for the current
 * HighScores episode and level, and start switches to the playing state. After that, tick and
 * render do the per-frame work until loseLevel or winLevel saves lives and score back to
 * HighScores and returns to idle. Actors call back into the board to query tiles, drop bombs,
 * clear tiles, test overlaps and report kills. Images are held both here and inside each actor, so
 * release, resume and assignImages keep the two in step.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
  // --- constants ---
  private static final byte STATE_IDLE = 0;
  private static final byte STATE_PLAYING = 1;
  private static final int TILE_SIZE = 16;
  /**
   * Tile values double as frame indexes into the tile strip image: render shifts tileImage left by
   * value times TILE_SIZE, so wall, crate and floor are frames 0, 1 and 2.
   */
  private static final byte TILE_WALL = 0;
  private static final byte TILE_CRATE = 1;
  private static final byte TILE_FLOOR = 2;
  /**
   * The viewport is drawn 12 pixels down the screen, so it fills screen rows 12 to 115, between
   * the top HUD band (rows 0 to 11) and the bottom band that starts at row 116.
   */
  private static final int VIEW_W = 128;
  private static final int VIEW_H = 104;
  /**
   * Fixed explosion pool; dropBomb fails while every slot is active.
   */
  private static final int EXPLOSION_COUNT = 6;
  private static final int MONSTER_COUNT = 8;

  // HUD dirty bits
  private static final int DIRTY_ALL = 1;
  static final int DIRTY_LIVES = 2;
  static final int DIRTY_SCORE = 4;
  static final int DIRTY_KEY = 8;
  static final int DIRTY_BOMBS = 0x10;
  static final int DIRTY_RANGE = 0x20;
  static final int DIRTY_ITEMS = 0x40;

  public final Game2 game;
  private byte state;

  /**
   * Other code sets DIRTY_* bits here to ask for a HUD section to be redrawn. render clears each
   * bit by XOR only after testing that it is set, because a blind XOR would set a clear bit
   * instead.
   */
  public int dirtyFlags;

  /**
   * Indexed [column][row], the reverse of the level text, which is read as
   * layout[row].charAt(column).
   */
  private byte[][] tiles;
  /**
   * Per-cell counters with the same [column][row] indexing as tiles. markTile raises and lowers
   * them and isMarked tests for a value above zero.
   */
  private byte[][] markers;
  private int rows;
  private int cols;
  /**
   * Crate tiles still standing. clearTile uses it together with itemIndex to decide whether a
   * cleared crate reveals an item.
   */
  private int pendingCrates;
  /**
   * Compared with elapsedTime in tick, and render divides the remaining difference by 1000 to get
   * whole seconds.
   */
  private int timeLimit;

  public PlayerSprite player;
  private GridChaser rival;
  private Explosion[] explosions;
  private Marker[] items;
  /**
   * MONSTER_COUNT slots. A slot is null if no monster was placed there or if removeMonster has
   * cleared it.
   */
  private Player2[] monsters;

  private byte itemCount;
  /**
   * Next item to reveal. It counts down from itemCount - 1 and reaches -1 once every item has been
   * placed.
   */
  private byte itemIndex;
  /**
   * Slot of the type 9 item, chosen in loadLevel and armed by armDoor.
   */
  private byte doorIndex;
  private boolean paused;

  // viewport (pixels)
  private int viewX;
  private int viewY;
  private int minRow;
  private int minCol;
  private int maxRow;
  private int maxCol;
  private int elapsedTime;

  // assets
  private Image tileImage;
  /**
   * Glyph strip: a digit d is shown by placing the image at x - (50 + 6 * d) under a 6-pixel-wide
   * clip at x.
   */
  private Image digitImage;
  private Image hudBackground;
  private Image itemImage;
  private Image[] monsterImages;
  private Image[][] rivalImages;
  private Image[] explosionImages;
  private Image[] playerImages;

  private boolean loaded;
  private final Random random;

  /**
   * init loads the images and creates the player and explosion pool. No grid exists until
   * loadLevel runs.
   */
  public Board(Game2 game) {
    this.game = game;
    this.random = new Random();
    this.state = STATE_IDLE;
    this.loaded = false;
    init();
  }

  // --- public API ---

  public final void steerPlayer(int key) {
    if (this.state == STATE_PLAYING) {
      this.player.handleKey(key);
    }
  }

  public final void stopPlayer(int key) {
    if (this.state == STATE_PLAYING) {
      this.player.clearAim(key);
    }
  }

  /**
   * Does nothing while paused, so the clock stops too. Actors update in a fixed order: player,
   * rival, explosions, items, then monsters.
   */
  public final void tick(int dt) {
    if (this.paused) {
      return;
    }
    // The clock advances even in STATE_IDLE. start resets it to zero before play begins.
    this.elapsedTime += dt;

    switch (this.state) {
      case STATE_IDLE:
        return;

      case STATE_PLAYING:
        // The isWalking guard makes the time-out hit the player only while the player can
        // still be hit, not on every tick past the limit.
        if (this.player.isWalking() && this.elapsedTime >= this.timeLimit) {
          this.player.hit();
        }

        this.player.update(dt);
        if (this.rival != null) {
          this.rival.update(dt);
        }

        for (int i = 0; i < this.explosions.length; i++) {
          Explosion m = this.explosions[i];
          m.update();
        }

        for (int i = 0; i < this.items.length; i++) {
          Marker b = this.items[i];
          b.update(dt);
        }

        // Null slots are skipped, because killed or never-placed monsters leave holes in the
        // array.
        for (int i = 0; i < this.monsters.length; i++) {
          if (this.monsters[i] != null) {
            this.monsters[i].update(dt);
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * World tiles, actors and the clock are redrawn every call. The other HUD sections repaint only
   * when their bit or DIRTY_ALL is set. On a partial repaint, each section first redraws
   * hudBackground under its own clip to erase the old glyph.
   */
  public final void render(Graphics gfx) {
    switch (this.state) {
      case STATE_PLAYING:
        // HUD top background
        if ((this.dirtyFlags & DIRTY_ALL) != 0) {
          gfx.setClip(0, 0, 128, 12);
          gfx.drawImage(this.hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // lives digit
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_LIVES)) != 0) {
          if ((this.dirtyFlags & DIRTY_ALL) != 0) {
            gfx.setClip(14, 1, 10, 9);
            gfx.drawImage(this.digitImage, 14, 1, Graphics.LEFT | Graphics.TOP);
          }

          // Example: with 3 lives, glyphX is 50 + 18 = 68 and the strip is drawn at 26 - 68 = -42,
          // so the 6-pixel clip at x 26 shows strip pixels 68 to 73, which is glyph 3.
          int glyphX = 50 + (6 * this.player.lives);
          gfx.setClip(26, 1, 6, 9);
          // On a full repaint the whole background band was already drawn above, so it is not
          // drawn again here.
          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.drawImage(this.hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
          }
          gfx.drawImage(this.digitImage, 26 - glyphX, 1, Graphics.LEFT | Graphics.TOP);

          if ((this.dirtyFlags & DIRTY_LIVES) != 0) {
            this.dirtyFlags ^= DIRTY_LIVES;
          }
        }

        // score digits
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_SCORE)) != 0) {
          // Shows five places, from ten-thousands down, in 8-pixel steps. Example: score 1234
          // gives quotients 0, 1, 2, 3, 4, each followed by taking the remainder, so the HUD reads
          // 01234.
          int xx = 47;

          // Erases the 40-pixel span that holds all five digit cells at once.
          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.setClip(47, 1, 40, 9);
            gfx.drawImage(this.hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
          }

          int score = this.player.score;
          int place = 10000;

          for (int i = 0; i < 5; ) {
            int glyphX = 50 + (6 * (score / place));
            gfx.setClip(xx, 1, 6, 9);
            gfx.drawImage(this.digitImage, xx - glyphX, 1, Graphics.LEFT | Graphics.TOP);

            xx += 8;
            score %= place;
            place /= 10;

            i++;
          }

          if ((this.dirtyFlags & DIRTY_SCORE) != 0) {
            this.dirtyFlags ^= DIRTY_SCORE;
          }
        }

        // key indicator
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_KEY)) != 0) {
          // Always draws one strip region, and draws a second region on top of it only while
          // player.hasKey is set.
          gfx.setClip(102, 1, 10, 9);
          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.drawImage(this.hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
          }
          gfx.drawImage(this.digitImage, -14, 1, Graphics.LEFT | Graphics.TOP);
          if (this.player.hasKey) {
            gfx.drawImage(this.digitImage, -24, 1, Graphics.LEFT | Graphics.TOP);
          }
          if ((this.dirtyFlags & DIRTY_KEY) != 0) {
            this.dirtyFlags ^= DIRTY_KEY;
          }
        }

        // world tiles in viewport
        for (int r = this.minRow; r <= this.maxRow; r++) {
          for (int c = this.minCol; c <= this.maxCol; c++) {
            int wx = c * TILE_SIZE;
            int wy = r * TILE_SIZE;
            int sx = this.tiles[c][r] * TILE_SIZE;
            if (clipToView(wx, wy, TILE_SIZE, TILE_SIZE, gfx)) {
              drawInView(this.tileImage, wx - sx, wy, Graphics.LEFT | Graphics.TOP, gfx);
            }
          }
        }

        // actors
        if (this.items != null) {
          // Draw order sets layering: items, then explosions, then monsters, then the rival, then
          // the player on top.
          for (int i = 0; i < this.items.length; ) {
            Marker b = this.items[i++];
            b.draw(gfx);
          }
        }

        for (int i = 0; i < this.explosions.length; ) {
          Explosion m = this.explosions[i++];
          m.render(gfx);
        }

        for (int i = 0; i < this.monsters.length; i++) {
          if (this.monsters[i] != null) {
            this.monsters[i].draw(gfx);
          }
        }

        if (this.rival != null) {
          this.rival.draw(gfx);
        }

        // Drawn last, so the player is never hidden by items, explosions, monsters or the rival.
        this.player.draw(gfx);

        // HUD bottom (bombs / range / items / time)
        if ((this.dirtyFlags & DIRTY_ALL) != 0) {
          // hudBackground is drawn at y 104, so its rows from 12 onward land on the bottom band at
          // y 116. The top band uses rows 0 to 11 of the same image.
          gfx.setClip(0, 116, 128, 12);
          gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
        }

        // bombs
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_BOMBS)) != 0) {
          if ((this.dirtyFlags & DIRTY_ALL) != 0) {
            gfx.setClip(12, 118, 10, 9);
            gfx.drawImage(this.digitImage, 2, 118, Graphics.LEFT | Graphics.TOP);
          }

          // Same glyph arithmetic as the lives digit: with 2 bombs the strip goes to 24 - 62,
          // which exposes pixels 62 to 67.
          int xx = 50 + (6 * this.player.bombs);
          gfx.setClip(24, 118, 6, 9);

          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
          }
          gfx.drawImage(this.digitImage, 24 - xx, 118, Graphics.LEFT | Graphics.TOP);

          if ((this.dirtyFlags & DIRTY_BOMBS) != 0) {
            this.dirtyFlags ^= DIRTY_BOMBS;
          }
        }

        // blast range
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_RANGE)) != 0) {
          if ((this.dirtyFlags & DIRTY_ALL) != 0) {
            gfx.setClip(30, 118, 10, 9);
            gfx.drawImage(this.digitImage, 10, 118, Graphics.LEFT | Graphics.TOP);
          }

          int xx = 50 + (6 * this.player.range);
          gfx.setClip(42, 118, 6, 9);

          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
          }
          gfx.drawImage(this.digitImage, 42 - xx, 118, Graphics.LEFT | Graphics.TOP);

          if ((this.dirtyFlags & DIRTY_RANGE) != 0) {
            this.dirtyFlags ^= DIRTY_RANGE;
          }
        }

        // key ready / boost ready
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_ITEMS)) != 0) {
          // The 22-pixel erase covers both indicator cells, 59 to 81. Each indicator is then drawn
          // only while its player flag is true.
          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.setClip(59, 118, 22, 9);
            gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
          }

          if (this.player.timerActive) {
            gfx.setClip(59, 118, 10, 9);
            gfx.drawImage(this.digitImage, 29, 118, Graphics.LEFT | Graphics.TOP);
          }

          if (this.player.boosted) {
            gfx.setClip(71, 118, 10, 9);
            gfx.drawImage(this.digitImage, 31, 118, Graphics.LEFT | Graphics.TOP);
          }

          if ((this.dirtyFlags & DIRTY_ITEMS) != 0) {
            this.dirtyFlags ^= DIRTY_ITEMS;
          }
        }

        // time remaining: mm:ss
        int time = this.timeLimit - this.elapsedTime;
        time /= 1000;
        if (time < 0) {
          time = 0;
        }

        byte minutes = (byte) (time / 60);
        byte seconds = (byte) ((time % 60) / 10);
        byte s10 = (byte) ((time % 60) % 10);

        // The clock is repainted every frame, so its background is restored every frame too,
        // unless the full repaint already did it.
        if ((this.dirtyFlags & DIRTY_ALL) == 0) {
          gfx.setClip(93, 118, 30, 9);
          gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
        }

        int xx = 50 + (6 * minutes);
        gfx.setClip(93, 118, 6, 9);
        gfx.drawImage(this.digitImage, 93 - xx, 118, Graphics.LEFT | Graphics.TOP);

        // separator (symbol index 10)
        gfx.setClip(101, 118, 6, 9);
        gfx.drawImage(this.digitImage, -9, 118, Graphics.LEFT | Graphics.TOP);

        xx = 50 + (6 * seconds);
        gfx.setClip(109, 118, 6, 9);
        gfx.drawImage(this.digitImage, 109 - xx, 118, Graphics.LEFT | Graphics.TOP);

        xx = 50 + (6 * s10);
        gfx.setClip(117, 118, 6, 9);
        gfx.drawImage(this.digitImage, 117 - xx, 118, Graphics.LEFT | Graphics.TOP);

        break;

      default:
        break;
    }

    // This runs in every state, so a DIRTY_ALL request made while idle is used up without drawing
    // anything.
    if ((this.dirtyFlags & DIRTY_ALL) != 0) {
      this.dirtyFlags ^= DIRTY_ALL;
    }
  }

  /**
   * Builds the level for HighScores.episode and HighScores.level. Actors are reset before the grid is
   * rebuilt, and the saved score and lives are restored last.
   */
  public final void loadLevel() {
    // After release, player is null and loaded is false, so init reloads the images and creates a
    // new player and explosion pool.
    if (!this.loaded || this.player == null) {
      init();
    }

    this.player.reset();
    // The rival is cleared here so that only a layout containing 'S' creates one.
    this.rival = null;

    if (this.monsters != null) {
      for (int i = 0; i < this.monsters.length; ) {
        this.monsters[i++] = null;
      }
    }

    // Resetting the pool keeps bombs from the previous level from carrying over.
    for (int i = 0; i < this.explosions.length; ) {
      Explosion m = this.explosions[i++];
      m.reset();
    }

    final String[] layout = this.game.resources.getLayout(HighScores.episode, HighScores.level);

    this.pendingCrates = 0;
    // The width comes from the first row, so every row must be at least that long, or charAt
    // throws.
    this.cols = layout[0].length();
    this.rows = layout.length;

    this.tiles = new byte[this.cols][this.rows];
    this.markers = new byte[this.cols][this.rows];
    this.monsters = new Player2[MONSTER_COUNT];

    // Starts at -1 so the first 'M' increments it to slot 0.
    byte monsterIndex = -1;

    // Coordinates are byte counters, so a layout must stay within 127 columns and 127 rows.
    for (byte y = 0; y < this.rows; ) {
      for (byte x = 0; x < this.cols; ) {
        this.markers[x][y] = 0;

        char ch = layout[y].charAt(x);
        switch (ch) {
          case '*':
            // wall
            this.tiles[x][y] = TILE_WALL;
            break;

          case '-':
            // crate
            this.tiles[x][y] = TILE_CRATE;
            this.pendingCrates++;
            break;

          case ' ':
            // floor
            this.tiles[x][y] = TILE_FLOOR;
            break;

          case 'P':
            // player
            this.tiles[x][y] = TILE_FLOOR;
            this.player.setCell(x, y);
            break;

          case 'M':
            // monster
            this.tiles[x][y] = TILE_FLOOR;
            monsterIndex += 1;
            // Only the first MONSTER_COUNT 'M' cells get a monster. Extra ones stay plain floor.
            if (monsterIndex < MONSTER_COUNT) {
              Player2 t = new Player2(this, this.monsterImages, (byte) 2);
              t.setCell(x, y);
              this.monsters[monsterIndex] = t;
            }
            break;

          case 'S':
            // rival bomber
            {
              this.tiles[x][y] = TILE_FLOOR;
              int tier = game.resources.getTier(HighScores.episode, HighScores.level);
              // The level variant is 1-based. rivalImages holds one entry, so only variant 1
              // has images.
              this.rival = new GridChaser(this, this.rivalImages[tier - 1]);
              this.rival.setCell(x, y);
              break;
            }

          // Any other character leaves the zero the new array started with, which is TILE_WALL.
          default:
            break;
        }

        x++;
      }
      y++;
    }

    // items in world
    this.itemCount = game.resources.getItemCount(HighScores.episode, HighScores.level);
    this.items = new Marker[this.itemCount];

    // One crate gets type 13 and a different one gets type 9. The retry loop below never ends
    // unless itemCount is at least 2, and randomInt throws when itemCount is 0.
    byte keyIndex = (byte) randomInt(0, this.itemCount);
    this.doorIndex = keyIndex;

    while (this.doorIndex == keyIndex) {
      this.doorIndex = (byte) randomInt(0, this.itemCount);
    }

    // Example: with itemCount 4, keyIndex 2 and doorIndex 0, the types are 9, random, 13, random.
    for (int i = 0; i < this.itemCount; ) {
      byte type;
      if (i == keyIndex) {
        type = (byte) 13;
      } else if (i == this.doorIndex) {
        type = (byte) 9;
      } else {
        // random type 0..8
        type = (byte) randomInt(0, 9);
      }

      this.items[i] = new Marker(this, this.itemImage, type);
      i++;
    }

    // items are placed from the end of the list
    this.itemIndex = (byte) (this.itemCount - 1);

    // The clock starts at zero in start, so the full limit is available from the first tick.
    this.timeLimit = game.resources.getTimeLimit(HighScores.episode, HighScores.level);

    // carry over saved score/lives
    this.player.score = HighScores.score;
    this.player.lives = HighScores.lives;
  }

  /**
   * Must follow loadLevel, because the monsters array this reads is created there.
   */
  public final void start() {
    this.paused = false;
    this.elapsedTime = 0;

    this.player.startWalking();
    if (this.rival != null) {
      this.rival.startWalking();
    }

    for (int i = 0; i < this.monsters.length; ) {
      if (this.monsters[i] != null) {
        this.monsters[i].startWalking();
      }
      i++;
    }

    // Requests a full HUD paint for the first frame of play.
    this.dirtyFlags |= DIRTY_ALL;
    this.state = STATE_PLAYING;
  }

  /**
   * tick stops advancing, while render keeps drawing. The full HUD repaint redraws over whatever
   * was shown during the pause.
   */
  public final void pause() {
    this.paused = true;
    this.dirtyFlags |= DIRTY_ALL;
  }

  /**
   * If release has dropped the images, they are reloaded and handed to whichever actors still
   * exist, since each actor keeps its own image references.
   */
  public final void resume() {
    if (!this.loaded) {
      loadImages();
      assignImages();
    }

    this.paused = false;
    this.dirtyFlags |= DIRTY_ALL;
  }

  // --- internals ---

  private void init() {
    // Player and explosions are recreated every time. Images are loaded only when missing.
    if (!this.loaded) {
      loadImages();
    }

    // A new player is created each time, so any player reference held elsewhere becomes stale
    // after init.
    this.player = new PlayerSprite(this, this.playerImages);

    this.explosions = new Explosion[EXPLOSION_COUNT];
    for (int i = 0; i < this.explosions.length; ) {
      this.explosions[i] = new Explosion(this, this.explosionImages);
      i++;
    }
  }

  /**
   * Every image reference is read out of the resource cache before clear(false) runs, so the board
   * keeps what it needs in its own fields.
   */
  private void loadImages() {
    game.resources.load(2);

    this.tileImage = game.resources.getImages((byte) 5)[0];
    this.digitImage = game.resources.getImages((byte) 1)[0];
    this.hudBackground = game.resources.getImages((byte) 2)[0];

    this.itemImage = game.resources.getImages((byte) 4)[0];

    this.monsterImages = game.resources.getImages((byte) 0, (byte) 1);

    // Only one rival variant is loaded. Its index must match getTier - 1 as used in loadLevel and
    // assignImages.
    this.rivalImages = new Image[1][];
    for (int v = 0; v < 1; ) {
      this.rivalImages[v] = game.resources.getImages((byte) 0, (byte) (2 + v));
      v++;
    }

    this.playerImages = game.resources.getImages((byte) 0, (byte) 0);
    this.explosionImages = game.resources.getImages((byte) 3);

    game.resources.clear(false);
    this.loaded = true;
  }

  /**
   * Hands the loaded frames back to existing actors. Indexes 0, 1 and 2 of each frame array map to
   * walk, alt and idle images.
   */
  private void assignImages() {
    if (this.player != null) {
      this.player.walkImage = this.playerImages[0];
      this.player.altImage = this.playerImages[1];
      this.player.idleImage = this.playerImages[2];
    }

    if (this.rival != null) {
      int tier = game.resources.getTier(HighScores.episode, HighScores.level) - 1;
      this.rival.walkImage = this.rivalImages[tier][0];
      this.rival.altImage = this.rivalImages[tier][1];
      this.rival.idleImage = this.rivalImages[tier][2];
    }

    if (this.explosions != null) {
      for (int i = 0; i < this.explosions.length; ) {
        Explosion m = this.explosions[i++];
        m.imageCenter = this.explosionImages[0];
        m.imageArmH = this.explosionImages[1];
        m.imageArmV = this.explosionImages[2];
      }
    }

    if (this.items != null) {
      for (int i = 0; i < this.items.length; ) {
        this.items[i++].image = this.itemImage;
      }
    }

    if (this.monsters != null) {
      for (int i = 0; i < this.monsters.length; ) {
        if (this.monsters[i] != null) {
          this.monsters[i].walkImage = this.monsterImages[0];
          this.monsters[i].altImage = this.monsterImages[1];
          this.monsters[i].idleImage = this.monsterImages[2];
        }
        i++;
      }
    }
  }

  /**
   * unloadImages runs first, while the actors still exist, so their image fields are cleared
   * before the actor references are dropped. Afterwards loaded is false, so the next loadLevel
   * calls init.
   */
  public final void release() {
    unloadImages();

    this.tiles = null;
    this.markers = null;

    this.player = null;
    this.rival = null;
    this.explosions = null;
    this.items = null;
    this.monsters = null;
  }

  private void unloadImages() {
    this.tileImage = null;
    this.digitImage = null;
    this.hudBackground = null;
    this.itemImage = null;

    this.monsterImages = null;
    this.rivalImages = null;
    this.playerImages = null;
    this.explosionImages = null;

    if (this.player != null) {
      this.player.walkImage = null;
      this.player.idleImage = null;
      this.player.altImage = null;
    }

    if (this.rival != null) {
      this.rival.walkImage = null;
      this.rival.idleImage = null;
      this.rival.altImage = null;
    }

    if (this.explosions != null) {
      for (int i = 0; i < this.explosions.length; ) {
        Explosion m = this.explosions[i++];
        m.imageCenter = null;
        m.imageArmH = null;
        m.imageArmV = null;
      }
    }

    if (this.items != null) {
      for (int i = 0; i < this.items.length; ) {
        this.items[i++].image = null;
      }
    }

    if (this.monsters != null) {
      for (int i = 0; i < this.monsters.length; ) {
        if (this.monsters[i] != null) {
          this.monsters[i].walkImage = null;
          this.monsters[i].idleImage = null;
          this.monsters[i].altImage = null;
        }
        i++;
      }
    }

    this.loaded = false;

    // Only a hint to the VM to reclaim the dropped images.
    System.gc();
  }

  // --- viewport helpers ---

  public final void centerView(int x, int y) {
    this.viewX = x - (VIEW_W / 2);
    this.viewY = y - (VIEW_H / 2);

    if (this.viewX < 0) {
      this.viewX = 0;
    }
    if (this.viewY < 0) {
      this.viewY = 0;
    }

    if (this.viewX + VIEW_W >= this.cols * TILE_SIZE) {
      this.viewX = (this.cols * TILE_SIZE) - VIEW_W;
    }

    if (this.viewY + VIEW_H >= this.rows * TILE_SIZE) {
      this.viewY = (this.rows * TILE_SIZE) - VIEW_H;
    }

    this.minCol = this.viewX / TILE_SIZE;
    this.minRow = this.viewY / TILE_SIZE;
    this.maxCol = (this.viewX + VIEW_W - 1) / TILE_SIZE;
    this.maxRow = (this.viewY + VIEW_H - 1) / TILE_SIZE;
  }

  /**
   * A cell is free only if it is in bounds, is floor, and holds no active explosion.
   */
  public final boolean isFreeTile(byte c, byte r) {
    boolean ok = inBounds(c, r) && (this.tiles[c][r] == TILE_FLOOR);
    if (!ok) {
      return false;
    }

    for (int i = 0; i < this.explosions.length; ) {
      Explosion m = this.explosions[i++];
      if (m.isActive() && m.gridX == c && m.gridY == r) {
        return false;
      }
    }

    return ok;
  }

  /**
   * Returns -1 outside the grid, a value distinct from the three tile values.
   */
  public final byte tileAt(int c, int r) {
    if (c >= 0 && r >= 0 && c < this.cols && r < this.rows) {
      return this.tiles[c][r];
    }
    return -1;
  }

  /**
   * Places a bomb at the sprite's cell only if it has a bomb left, an explosion slot is idle,
   * and no active explosion already sits there. On success the sprite has one bomb less.
   */
  public final boolean dropBomb(TimedSprite from) {
    boolean spawned = false;

    if (from.bombs > 0) {
      int freeSlot = -1;
      // The first idle slot is reserved here. The second pass below must scan every slot, because
      // an active explosion can sit anywhere in the pool.
      for (int i = 0; i < this.explosions.length; ) {
        if (!this.explosions[i].isActive()) {
          freeSlot = i;
          break;
        }
        i++;
      }

      if (freeSlot >= 0) {
        byte c = from.cellX;
        byte r = from.cellY;

        spawned = true;

        for (int i = 0; i < this.explosions.length; ) {
          Explosion existing = this.explosions[i];
          if (existing.isActive() && existing.gridX == c && existing.gridY == r) {
            spawned = false;
            break;
          }
          i++;
        }

        if (spawned) {
          Explosion nm = this.explosions[freeSlot];
          // The blast takes the dropping sprite's range as it is at drop time.
          nm.place(from, from.range, c, r);
          from.takeBomb();
        }
      }
    }

    return spawned;
  }

  /**
   * Intersects a world rectangle with the view and, if any part remains, sets the clip in screen
   * coordinates, with y shifted by 12 for the top HUD. Example: with viewX 192, a tile at wx 184
   * becomes x 192 with width 8, so the clip starts at screen x 0 and is 8 wide. A tile at wx 176
   * ends up with width 0, so the method returns false.
   */
  public final boolean clipToView(int wx, int wy, int ww, int wh, Graphics gfx) {
    int ax = wx;
    int ay = wy;
    int aw = ww;
    int ah = wh;

    if (ax < this.viewX) {
      aw -= (this.viewX - ax);
      ax = this.viewX;
    }
    if (ay < this.viewY) {
      ah -= (this.viewY - ay);
      ay = this.viewY;
    }
    if (ax + aw > this.viewX + VIEW_W) {
      aw = (this.viewX + VIEW_W) - ax;
    }
    if (ay + ah > this.viewY + VIEW_H) {
      ah = (this.viewY + VIEW_H) - ay;
    }

    if (aw > 0 && ah > 0) {
      gfx.setClip(ax - this.viewX + 0, ay - this.viewY + 12, aw, ah);
      return true;
    }

    return false;
  }

  /**
   * Only translates world coordinates to screen coordinates. Clipping must already have been set
   * by clipToView.
   */
  public final void drawInView(Image img, int wx, int wy, int anchor, Graphics gfx) {
    int sx = wx - this.viewX + 0;
    int sy = wy - this.viewY + 12;
    gfx.drawImage(img, sx, sy, anchor);
  }

  /**
   * Turns a crate into floor and may reveal the next item, then applies the cleared tile's hits.
   */
  public final void clearTile(TimedSprite actor, byte c, byte r) {
    if (this.tiles[c][r] == TILE_CRATE) {
      this.tiles[c][r] = TILE_FLOOR;

      // The chance is items left over crates left. When both counts match, the roll always
      // succeeds, so every item appears before the last crate goes. Once itemIndex reaches -1,
      // yes is 0 and the roll always fails.
      if (rollChance(this.itemIndex + 1, this.pendingCrates)) {
        this.items[this.itemIndex].place(c, r);
        this.itemIndex--;
      }

      // Decremented after the roll, so the roll counts the crate being cleared. This keeps total
      // at least 1 and randomInt away from a zero span.
      this.pendingCrates--;

      if (actor == this.player) {
        this.player.addScore(1);
      }
    }

    // Damage is checked for every cleared cell, crate or not, against the cell's inclusive
    // 16-pixel box.
    int wx = c * TILE_SIZE;
    int wy = r * TILE_SIZE;
    int wx2 = wx + TILE_SIZE - 1;
    int wy2 = wy + TILE_SIZE - 1;

    if (this.player.isWalking() && this.player.overlaps(wx, wy, wx2, wy2)) {
      this.player.hit();
    }

    if (this.rival != null && this.rival.isWalking()) {
      if (this.rival.overlaps(wx, wy, wx2, wy2)) {
        this.rival.hit();
      }
    }

    // Only the player's blasts hit walking monsters.
    if (actor.type == 1) {
      for (int i = 0; i < this.monsters.length; ) {
        Player2 t = this.monsters[i++];
        if (t != null && t.isWalking() && t.overlaps(wx, wy, wx2, wy2)) {
          t.hit();
        }
      }
    }
  }

  /**
   * Saves lives and score so loadLevel can restore them on a retry. The idle state then stops tick
   * updates and all render drawing.
   */
  public final void loseLevel() {
    HighScores.lives = this.player.lives;
    HighScores.score = this.player.score;

    if (this.player.lives > 0) {
      this.game.showRetry();
    } else {
      this.game.showGameOver();
    }

    this.state = STATE_IDLE;
  }

  public final void winLevel() {
    this.state = STATE_IDLE;
    HighScores.lives = this.player.lives;
    HighScores.score = this.player.score;
    this.game.showLevelComplete();
  }

  /**
   * Calls refreshArms only on explosions that are currently active.
   */
  public final void refreshExplosions() {
    for (int i = 0; i < this.explosions.length; i++) {
      if (this.explosions[i].isActive()) {
        this.explosions[i].refreshArms();
      }
    }
  }

  /**
   * Result is in [min, max). abs is taken of the remainder, which is always smaller than the span,
   * so it can never be negative. A span of 0 throws ArithmeticException.
   */
  public final int randomInt(int min, int max) {
    return min + Math.abs(this.random.nextInt() % (max - min));
  }

  /**
   * Returns true with a chance of yes out of total. total must be positive.
   */
  private boolean rollChance(int yes, int total) {
    int r = randomInt(0, total);
    if (r < yes) {
      return true;
    }
    return false;
  }

  /**
   * Passes only the first active item at the cell to the mover.
   */
  public final void pickUpItem(GridSprite mover, byte c, byte r) {
    for (int i = 0; i < this.items.length; ) {
      Marker b = this.items[i++];
      if (b.isActive() && b.cellX == c && b.cellY == r) {
        mover.interact(b);
        return;
      }
    }
  }

  /**
   * Only actors of type 2 hurt the player, and only when the player overlaps the tile-sized box at
   * (wx, wy).
   */
  public final void handleActorAt(GridSprite actor, int wx, int wy) {
    if (actor.type == 2) {
      int wx2 = wx + TILE_SIZE - 1;
      int wy2 = wy + TILE_SIZE - 1;
      if (playerOverlaps(wx, wy, wx2, wy2)) {
        this.player.hit();
      }
    }
  }

  // --- pause/resume for actors ---

  public final void suspendActors() {
    haltActors();
  }

  /**
   * Only actors left in STATE_PAUSED are restarted. Any actor in another state stays as it is.
   */
  public final void resumeActors() {
    if (this.rival != null && this.rival.state == GridSprite.STATE_PAUSED) {
      this.rival.startWalking();
    }

    for (int i = 0; i < this.monsters.length; ) {
      GridSprite t = this.monsters[i++];
      if (t != null && t.state == GridSprite.STATE_PAUSED) {
        t.startWalking();
      }
    }
  }

  /**
   * Worth 50 points. Dropping the reference stops all further updates and drawing of the rival.
   */
  public final void removeRival() {
    this.player.addScore(50);
    this.rival = null;
  }

  /**
   * Matches by identity, clears the slot and awards 15 points.
   */
  public final void removeMonster(Player2 t) {
    for (int i = 0; i < this.monsters.length; ) {
      if (this.monsters[i] == t) {
        this.player.addScore(15);
        this.monsters[i] = null;
      }
      i++;
    }
  }

  /**
   * The rival is halted whatever its state, while monsters are halted only if they are walking.
   */
  private void haltActors() {
    if (this.rival != null) {
      this.rival.halt();
    }

    for (int i = 0; i < this.monsters.length; ) {
      GridSprite t = this.monsters[i++];
      if (t != null && t.isWalking()) {
        t.halt();
      }
    }
  }

  public final void armDoor() {
    this.items[this.doorIndex].arm();
  }

  /**
   * Moves the clock back, which adds time. The clamp keeps the remaining time at or below
   * timeLimit.
   */
  public final void reduceTime(int msec) {
    this.elapsedTime -= msec;
    if (this.elapsedTime < 0) {
      this.elapsedTime = 0;
    }
  }

  public final boolean rivalOverlaps(int wx, int wy, int wx2, int wy2) {
    if (this.rival != null) {
      if (this.rival.overlaps(wx, wy, wx2, wy2)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts only walking monsters other than exclude. The rival and player are not checked here.
   */
  public final boolean anyActorOverlaps(int wx, int wy, int wx2, int wy2, GridSprite exclude) {
    boolean blocked = false;

    final Player2[] list = this.monsters;
    if (list != null) {
      for (int i = 0; i < list.length; ) {
        GridSprite t = list[i++];
        if (t != null && t != exclude && t.isWalking() && t.overlaps(wx, wy, wx2, wy2)) {
          blocked = true;
          break;
        }
      }
    }

    return blocked;
  }

  public final boolean playerOverlaps(int wx, int wy, int wx2, int wy2) {
    if (this.player != null) {
      if (this.player.overlaps(wx, wy, wx2, wy2)) {
        return true;
      }
    }
    return false;
  }

  public final boolean playerAt(byte c, byte r) {
    if (this.player != null && this.player.isAtCell(c, r)) {
      return true;
    }
    return false;
  }

  public final boolean rivalAt(byte c, byte r) {
    if (this.rival != null && this.rival.isAtCell(c, r)) {
      return true;
    }
    return false;
  }

  /**
   * Cell-based counterpart of anyActorOverlaps, with the same rules on exclude, walking state and
   * monsters only.
   */
  public final boolean actorAt(byte c, byte r, GridSprite exclude) {
    boolean blocked = false;

    final Player2[] list = this.monsters;
    if (list != null) {
      for (int i = 0; i < list.length; ) {
        GridSprite t = list[i++];
        if (t != null && t != exclude && t.isWalking() && t.isAtCell(c, r)) {
          blocked = true;
          break;
        }
      }
    }

    return blocked;
  }

  /**
   * Marks stack as a count, so a cell stays marked until every mark has been cleared. Clearing
   * never drops the count below zero.
   */
  public final void markTile(byte c, byte r, boolean clear) {
    if (!clear) {
      this.markers[c][r]++;
    } else if (this.markers[c][r] > 0) {
      this.markers[c][r]--;
    }
  }

  public final boolean isMarked(byte c, byte r) {
    if (this.markers[c][r] > 0) {
      return true;
    }
    return false;
  }

  public final boolean inBounds(byte c, byte r) {
    if (c >= 0 && r >= 0 && c < this.cols && r < this.rows) {
      return true;
    }
    return false;
  }

  /**
   * Returns the first active item at the cell, or null if there is none.
   */
  public final Marker findItem(byte c, byte r) {
    for (int i = 0; i < this.items.length; ) {
      Marker b = this.items[i++];
      if (b.isActive() && b.cellX == c && b.cellY == r) {
        return b;
      }
    }
    return null;
  }

  /**
   * Returns the first active explosion at the cell, or null if there is none.
   */
  public final Explosion findExplosion(byte c, byte r) {
    for (int i = 0; i < this.explosions.length; ) {
      Explosion m = this.explosions[i++];
      if (m.isActive() && m.gridX == c && m.gridY == r) {
        return m;
      }
    }
    return null;
  }
}
