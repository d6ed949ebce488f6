package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns one level: the tile grid, all actors, the HUD and the viewport. The world is drawn 12 px
 * below the screen top, between a 12 px top HUD strip and a bottom HUD strip that starts at y 116.
 */
public final class Board {
  // --- constants ---
  private static final byte STATE_IDLE = 0;
  private static final byte STATE_PLAYING = 1;
  /**
   * Tile codes double as frame indices into the tile image strip. render picks frame t at x offset
   * t * TILE_SIZE.
   */
  private static final int TILE_SIZE = 16;
  private static final byte TILE_WALL = 0;
  private static final byte TILE_CRATE = 1;
  private static final byte TILE_FLOOR = 2;
  /**
   * VIEW_H 104 plus the 12 px top strip ends at y 116, exactly where the bottom HUD strip begins.
   */
  private static final int VIEW_W = 128;
  private static final int VIEW_H = 104;
  private static final int GUARD_COUNT = 6;
  private static final int TURRET_COUNT = 8;

  // HUD dirty bits
  private static final int DIRTY_ALL = 1;
  /**
   * Each bit repaints one HUD field and is cleared once drawn. DIRTY_ALL repaints every field plus
   * both background strips.
   */
  static final int DIRTY_BOMBS = 2;
  static final int DIRTY_SCORE = 4;
  static final int DIRTY_ARMED = 8;
  static final int DIRTY_LEVEL = 0x10;
  static final int DIRTY_STAGE = 0x20;
  static final int DIRTY_ITEMS = 0x40;

  public final Game2 game;
  private byte state;

  public int dirtyFlags;

  /**
   * Indexed [column][row], the reverse of the level text, which is read as
   * layout[row].charAt(column).
   */
  private byte[][] tiles;
  /**
   * Per-cell counters, not flags. markTile increments and decrements them, and isMarked tests for
   * a count above zero.
   */
  private byte[][] markers;
  private int rows;
  private int cols;
  /**
   * Crate tiles still standing. clearTile uses it together with crateIndex to decide whether a
   * cleared crate reveals an item.
   */
  private int pendingCrates;
  private int timeLimit;

  public PlayerSprite player;
  private GridChaser companion;
  private Explosion[] guards;
  private Marker[] crates;
  private Player2[] turrets;

  private byte crateCount;
  private byte crateIndex;
  private byte specialCrateIndex;
  private boolean paused;

  // viewport (pixels)
  private int viewX;
  private int viewY;
  private int minRow;
  private int minCol;
  private int maxRow;
  private int maxCol;
  /**
   * Grows only while not paused. reduceTime can lower it, but never below zero, so the time shown
   * never exceeds timeLimit.
   */
  private int elapsedTime;

  // assets
  private Image tileImage;
  private Image digitImage;
  private Image hudBackground;
  private Image crateImage;
  private Image[] turretImages;
  private Image[][] companionImages;
  private Image[] guardImages;
  private Image[] playerImages;

  private boolean loaded;
  private final Random random;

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

  public final void jumpPlayer(int key) {
    if (this.state == STATE_PLAYING) {
      this.player.clearAim(key);
    }
  }

  /**
   * Does nothing while paused, so the clock stops too. Actors update in a fixed order: player,
   * companion, guards, crates, then turrets.
   */
  public final void tick(int dt) {
    if (this.paused) {
      return;
    }
    this.elapsedTime += dt;

    switch (this.state) {
      case STATE_IDLE:
        return;

      case STATE_PLAYING:
        // The isWalking guard makes the time-out fire dropBomb only while the player can still
        // drop, not on every tick past the limit.
        if (this.player.isWalking() && this.elapsedTime >= this.timeLimit) {
          this.player.dropBomb();
        }

        this.player.update(dt);
        if (this.companion != null) {
          this.companion.update(dt);
        }

        for (int i = 0; i < this.guards.length; i++) {
          Explosion m = this.guards[i];
          m.update();
        }

        for (int i = 0; i < this.crates.length; i++) {
          Marker b = this.crates[i];
          b.update(dt);
        }

        for (int i = 0; i < this.turrets.length; i++) {
          if (this.turrets[i] != null) {
            this.turrets[i].update(dt);
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * Frames are partial. HUD fields repaint only when their dirty bit or DIRTY_ALL is set, while
   * the world, actors and clock redraw every frame.
   */
  public final void render(Graphics gfx) {
    switch (this.state) {
      case STATE_PLAYING:
        // HUD top background
        if ((this.dirtyFlags & DIRTY_ALL) != 0) {
          gfx.setClip(0, 0, 128, 12);
          gfx.drawImage(this.hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // bombs digit
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_BOMBS)) != 0) {
          if ((this.dirtyFlags & DIRTY_ALL) != 0) {
            gfx.setClip(14, 1, 10, 9);
            gfx.drawImage(this.digitImage, 14, 1, Graphics.LEFT | Graphics.TOP);
          }

          // The glyph for digit d starts at x 50 + 6 * d in the digit strip. For example, d = 3
          // starts at 68, so drawing at 26 - 68 = -42 under a 6 px clip at x 26 shows exactly that
          // glyph.
          int glyphX = 50 + (6 * this.player.bombs);
          gfx.setClip(26, 1, 6, 9);
          // Without a full repaint, the old digit must first be covered with the background under
          // the same clip, because glyphs are not opaque over each other.
          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.drawImage(this.hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
          }
          gfx.drawImage(this.digitImage, 26 - glyphX, 1, Graphics.LEFT | Graphics.TOP);

          // XOR clears the bit only because the bit is known to be set here. Without the check,
          // XOR would set it instead.
          if ((this.dirtyFlags & DIRTY_BOMBS) != 0) {
            this.dirtyFlags ^= DIRTY_BOMBS;
          }
        }

        // score digits
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_SCORE)) != 0) {
          int xx = 47;

          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.setClip(47, 1, 40, 9);
            gfx.drawImage(this.hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
          }

          int score = this.player.score;
          int place = 10000;

          // Prints five digits with leading zeros, most significant first, one every 8 px. For
          // example, 1234 gives 0,1,2,3,4 from x 47 to x 79.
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

        // armed indicator
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_ARMED)) != 0) {
          gfx.setClip(102, 1, 10, 9);
          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.drawImage(this.hudBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
          }
          gfx.drawImage(this.digitImage, -14, 1, Graphics.LEFT | Graphics.TOP);
          if (this.player.armed) {
            gfx.drawImage(this.digitImage, -24, 1, Graphics.LEFT | Graphics.TOP);
          }
          if ((this.dirtyFlags & DIRTY_ARMED) != 0) {
            this.dirtyFlags ^= DIRTY_ARMED;
          }
        }

        // world tiles in viewport
        for (int r = this.minRow; r <= this.maxRow; r++) {
          for (int c = this.minCol; c <= this.maxCol; c++) {
            int wx = c * TILE_SIZE;
            int wy = r * TILE_SIZE;
            // The tile code selects the frame: wall, crate and floor sit at offsets 0, 16 and 32
            // of the strip.
            int sx = this.tiles[c][r] * TILE_SIZE;
            if (clipToView(wx, wy, TILE_SIZE, TILE_SIZE, gfx)) {
              drawInView(this.tileImage, wx - sx, wy, Graphics.LEFT | Graphics.TOP, gfx);
            }
          }
        }

        // actors
        if (this.crates != null) {
          for (int i = 0; i < this.crates.length; ) {
            Marker b = this.crates[i++];
            b.draw(gfx);
          }
        }

        for (int i = 0; i < this.guards.length; ) {
          Explosion m = this.guards[i++];
          m.render(gfx);
        }

        for (int i = 0; i < this.turrets.length; i++) {
          if (this.turrets[i] != null) {
            this.turrets[i].draw(gfx);
          }
        }

        if (this.companion != null) {
          this.companion.draw(gfx);
        }

        // Drawn last, so the player is never hidden by crates, guards, turrets or the companion.
        this.player.draw(gfx);

        // HUD bottom (level / stage / items / time)
        if ((this.dirtyFlags & DIRTY_ALL) != 0) {
          // Rows 12 to 23 of the background image land on screen rows 116 to 127, because the
          // image is drawn at y 104.
          gfx.setClip(0, 116, 128, 12);
          gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
        }

        // player level
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_LEVEL)) != 0) {
          if ((this.dirtyFlags & DIRTY_ALL) != 0) {
            gfx.setClip(12, 118, 10, 9);
            gfx.drawImage(this.digitImage, 2, 118, Graphics.LEFT | Graphics.TOP);
          }

          int xx = 50 + (6 * this.player.level);
          gfx.setClip(24, 118, 6, 9);

          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
          }
          gfx.drawImage(this.digitImage, 24 - xx, 118, Graphics.LEFT | Graphics.TOP);

          if ((this.dirtyFlags & DIRTY_LEVEL) != 0) {
            this.dirtyFlags ^= DIRTY_LEVEL;
          }
        }

        // stage
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_STAGE)) != 0) {
          if ((this.dirtyFlags & DIRTY_ALL) != 0) {
            gfx.setClip(30, 118, 10, 9);
            gfx.drawImage(this.digitImage, 10, 118, Graphics.LEFT | Graphics.TOP);
          }

          int xx = 50 + (6 * this.player.stage);
          gfx.setClip(42, 118, 6, 9);

          if ((this.dirtyFlags & DIRTY_ALL) == 0) {
            gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
          }
          gfx.drawImage(this.digitImage, 42 - xx, 118, Graphics.LEFT | Graphics.TOP);

          if ((this.dirtyFlags & DIRTY_STAGE) != 0) {
            this.dirtyFlags ^= DIRTY_STAGE;
          }
        }

        // key ready / boost ready
        if ((this.dirtyFlags & (DIRTY_ALL | DIRTY_ITEMS)) != 0) {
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
        // Whole seconds left, clamped at 0 once elapsed time passes the limit.
        time /= 1000;
        if (time < 0) {
          time = 0;
        }

        byte minutes = (byte) (time / 60);
        // Despite its name, seconds holds the tens digit of the seconds and s10 holds the units
        // digit. For example, 125 s shows as 2:05.
        byte seconds = (byte) ((time % 60) / 10);
        byte s10 = (byte) ((time % 60) % 10);

        if ((this.dirtyFlags & DIRTY_ALL) == 0) {
          gfx.setClip(93, 118, 30, 9);
          gfx.drawImage(this.hudBackground, 0, 104, Graphics.LEFT | Graphics.TOP);
        }

        // Minutes get a single glyph, so the display assumes fewer than 10 minutes remain.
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

    // Outside the switch, so a full-repaint request is consumed even when the board is idle.
    if ((this.dirtyFlags & DIRTY_ALL) != 0) {
      this.dirtyFlags ^= DIRTY_ALL;
    }
  }

  /**
   * Builds the level for HighScores.episode and HighScores.difficulty. Actors are reset before the grid is
   * rebuilt, and the saved score and bombs are restored last.
   */
  public final void loadLevel() {
    if (!this.loaded || this.player == null) {
      init();
    }

    this.player.reset();
    this.companion = null;

    if (this.turrets != null) {
      for (int i = 0; i < this.turrets.length; ) {
        this.turrets[i++] = null;
      }
    }

    for (int i = 0; i < this.guards.length; ) {
      Explosion m = this.guards[i++];
      m.reset();
    }

    final String[] layout = this.game.resources.getLayout(HighScores.episode, HighScores.difficulty);

    this.pendingCrates = 0;
    // The width comes from the first row, so every row must be at least that long or charAt
    // throws.
    this.cols = layout[0].length();
    this.rows = layout.length;

    this.tiles = new byte[this.cols][this.rows];
    this.markers = new byte[this.cols][this.rows];
    this.turrets = new Player2[TURRET_COUNT];

    byte turretIndex = -1;

    // The byte counters and cell coordinates limit a level to 127 columns and 127 rows.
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
            // turret
            this.tiles[x][y] = TILE_FLOOR;
            turretIndex += 1;
            // Only the first TURRET_COUNT 'M' cells get a turret. Extra ones stay plain floor.
            if (turretIndex < TURRET_COUNT) {
              Player2 t = new Player2(this, this.turretImages, (byte) 2);
              t.setCell(x, y);
              this.turrets[turretIndex] = t;
            }
            break;

          case 'S':
            // chaser companion
            {
              this.tiles[x][y] = TILE_FLOOR;
              int tier = game.resources.getTier(HighScores.episode, HighScores.difficulty);
              // The level variant is 1-based. companionImages holds one entry, so only variant 1
              // has images.
              this.companion = new GridChaser(this, this.companionImages[tier - 1]);
              this.companion.setCell(x, y);
              break;
            }

          default:
            break;
        }

        x++;
      }
      y++;
    }

    // crates in world
    this.crateCount = game.resources.getGridSize(HighScores.episode, HighScores.difficulty);
    this.crates = new Marker[this.crateCount];

    // One crate gets type 13 and a different one gets type 9. The retry loop below never ends
    // unless crateCount is at least 2, and randomInt throws when crateCount is 0.
    byte solidIndex = (byte) randomInt(0, this.crateCount);
    this.specialCrateIndex = solidIndex;

    while (this.specialCrateIndex == solidIndex) {
      this.specialCrateIndex = (byte) randomInt(0, this.crateCount);
    }

    for (int i = 0; i < this.crateCount; ) {
      byte type;
      if (i == solidIndex) {
        type = (byte) 13;
      } else if (i == this.specialCrateIndex) {
        type = (byte) 9;
      } else {
        // random type 0..8
        type = (byte) randomInt(0, 9);
      }

      this.crates[i] = new Marker(this, this.crateImage, type);
      i++;
    }

    // crates are placed from the end of the list
    this.crateIndex = (byte) (this.crateCount - 1);

    this.timeLimit = game.resources.getTimeLimit(HighScores.episode, HighScores.difficulty);

    // carry over saved score/bombs
    this.player.score = HighScores.score;
    this.player.bombs = HighScores.lives;
  }

  /**
   * Restarts the clock and forces a full HUD repaint. Walking starts before the state becomes
   * STATE_PLAYING.
   */
  public final void start() {
    this.paused = false;
    this.elapsedTime = 0;

    this.player.startWalking();
    if (this.companion != null) {
      this.companion.startWalking();
    }

    for (int i = 0; i < this.turrets.length; ) {
      if (this.turrets[i] != null) {
        this.turrets[i].startWalking();
      }
      i++;
    }

    this.dirtyFlags |= DIRTY_ALL;
    this.state = STATE_PLAYING;
  }

  public final void pause() {
    this.paused = true;
    this.dirtyFlags |= DIRTY_ALL;
  }

  /**
   * After release the images are gone, so they are reloaded and reattached to any actors that
   * still exist.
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
    // Player and guards are recreated every time. Images are loaded only when missing.
    if (!this.loaded) {
      loadImages();
    }

    this.player = new PlayerSprite(this, this.playerImages);

    this.guards = new Explosion[GUARD_COUNT];
    for (int i = 0; i < this.guards.length; ) {
      this.guards[i] = new Explosion(this, this.guardImages);
      i++;
    }
  }

  private void loadImages() {
    game.resources.load(2);

    this.tileImage = game.resources.getImages((byte) 5)[0];
    this.digitImage = game.resources.getImages((byte) 1)[0];
    this.hudBackground = game.resources.getImages((byte) 2)[0];

    this.crateImage = game.resources.getImages((byte) 4)[0];

    this.turretImages = game.resources.getImages((byte) 0, (byte) 1);

    this.companionImages = new Image[1][];
    for (int v = 0; v < 1; ) {
      this.companionImages[v] = game.resources.getImages((byte) 0, (byte) (2 + v));
      v++;
    }

    this.playerImages = game.resources.getImages((byte) 0, (byte) 0);
    this.guardImages = game.resources.getImages((byte) 3);

    game.resources.clear(false);
    this.loaded = true;
  }

  private void assignImages() {
    if (this.player != null) {
      this.player.walkImage = this.playerImages[0];
      this.player.altImage = this.playerImages[1];
      this.player.idleImage = this.playerImages[2];
    }

    if (this.companion != null) {
      int tier = game.resources.getTier(HighScores.episode, HighScores.difficulty) - 1;
      this.companion.walkImage = this.companionImages[tier][0];
      this.companion.altImage = this.companionImages[tier][1];
      this.companion.idleImage = this.companionImages[tier][2];
    }

    if (this.guards != null) {
      for (int i = 0; i < this.guards.length; ) {
        Explosion m = this.guards[i++];
        m.imageCenter = this.guardImages[0];
        m.imageArmH = this.guardImages[1];
        m.imageArmV = this.guardImages[2];
      }
    }

    if (this.crates != null) {
      for (int i = 0; i < this.crates.length; ) {
        this.crates[i++].image = this.crateImage;
      }
    }

    if (this.turrets != null) {
      for (int i = 0; i < this.turrets.length; ) {
        if (this.turrets[i] != null) {
          this.turrets[i].walkImage = this.turretImages[0];
          this.turrets[i].altImage = this.turretImages[1];
          this.turrets[i].idleImage = this.turretImages[2];
        }
        i++;
      }
    }
  }

  /**
   * Drops images and all level data. loadLevel must run again before the next tick or render in
   * STATE_PLAYING.
   */
  public final void release() {
    unloadImages();

    this.tiles = null;
    this.markers = null;

    this.player = null;
    this.companion = null;
    this.guards = null;
    this.crates = null;
    this.turrets = null;
  }

  private void unloadImages() {
    this.tileImage = null;
    this.digitImage = null;
    this.hudBackground = null;
    this.crateImage = null;

    this.turretImages = null;
    this.companionImages = null;
    this.playerImages = null;
    this.guardImages = null;

    if (this.player != null) {
      this.player.walkImage = null;
      this.player.idleImage = null;
      this.player.altImage = null;
    }

    if (this.companion != null) {
      this.companion.walkImage = null;
      this.companion.idleImage = null;
      this.companion.altImage = null;
    }

    if (this.guards != null) {
      for (int i = 0; i < this.guards.length; ) {
        Explosion m = this.guards[i++];
        m.imageCenter = null;
        m.imageArmH = null;
        m.imageArmV = null;
      }
    }

    if (this.crates != null) {
      for (int i = 0; i < this.crates.length; ) {
        this.crates[i++].image = null;
      }
    }

    if (this.turrets != null) {
      for (int i = 0; i < this.turrets.length; ) {
        if (this.turrets[i] != null) {
          this.turrets[i].walkImage = null;
          this.turrets[i].idleImage = null;
          this.turrets[i].altImage = null;
        }
        i++;
      }
    }

    this.loaded = false;

    // Asks for collection right after dropping the image references, so the memory is reclaimed
    // before the next load.
    System.gc();
  }

  // --- viewport helpers ---

  public final void centerView(int x, int y) {
    // Centres the view on a world pixel, then clamps it to the map edges. The upper clamp runs
    // last, so it wins on a map narrower than the view.
    this.viewX = x - (VIEW_W / 2);
    this.viewY = y - (VIEW_H / 2);

    if (this.viewX < 0) {
      this.viewX = 0;
    }
    if (this.viewY < 0) {
      this.viewY = 0;
    }

    // For example, with 20 columns (320 px) and x 300, viewX becomes 236, then clamps to 320 - 128
    // = 192.
    if (this.viewX + VIEW_W >= this.cols * TILE_SIZE) {
      this.viewX = (this.cols * TILE_SIZE) - VIEW_W;
    }

    if (this.viewY + VIEW_H >= this.rows * TILE_SIZE) {
      this.viewY = (this.rows * TILE_SIZE) - VIEW_H;
    }

    // Inclusive tile range covering the view. Continuing the example: minCol 12, maxCol (192 +
    // 127) / 16 = 19.
    this.minCol = this.viewX / TILE_SIZE;
    this.minRow = this.viewY / TILE_SIZE;
    this.maxCol = (this.viewX + VIEW_W - 1) / TILE_SIZE;
    this.maxRow = (this.viewY + VIEW_H - 1) / TILE_SIZE;
  }

  /**
   * A cell is free only if it is in bounds, is floor, and holds no active guard.
   */
  public final boolean isFreeTile(byte c, byte r) {
    boolean ok = inBounds(c, r) && (this.tiles[c][r] == TILE_FLOOR);
    if (!ok) {
      return false;
    }

    for (int i = 0; i < this.guards.length; ) {
      Explosion m = this.guards[i++];
      if (m.isActive() && m.gridX == c && m.gridY == r) {
        return false;
      }
    }

    return ok;
  }

  /**
   * Returns -1 outside the grid, so callers can test walls without checking bounds first.
   */
  public final byte tileAt(int c, int r) {
    if (c >= 0 && r >= 0 && c < this.cols && r < this.rows) {
      return this.tiles[c][r];
    }
    return -1;
  }

  /**
   * Places a guard at the sprite's cell only if its level is above 0, a guard slot is idle, and no
   * active guard already sits there. On success the sprite takes its step.
   */
  public final boolean spawnGuard(TimedSprite from) {
    boolean spawned = false;

    if (from.level > 0) {
      int freeSlot = -1;
      for (int i = 0; i < this.guards.length; ) {
        if (!this.guards[i].isActive()) {
          freeSlot = i;
          break;
        }
        i++;
      }

      if (freeSlot >= 0) {
        byte c = from.cellX;
        byte r = from.cellY;

        spawned = true;

        for (int i = 0; i < this.guards.length; ) {
          Explosion existing = this.guards[i];
          if (existing.isActive() && existing.gridX == c && existing.gridY == r) {
            spawned = false;
            break;
          }
          i++;
        }

        if (spawned) {
          Explosion nm = this.guards[freeSlot];
          nm.place(from, from.stage, c, r);
          from.lowerLevel();
        }
      }
    }

    return spawned;
  }

  /**
   * Intersects a world rectangle with the view and sets the clip in screen space, 12 px down.
   * Returns false when nothing is visible, leaving the clip unchanged.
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
   * Same world-to-screen mapping as clipToView, with no clipping.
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
      // succeeds, so every item appears before the last crate goes. Once crateIndex reaches -1,
      // yes is 0 and the roll always fails.
      if (rollChance(this.crateIndex + 1, this.pendingCrates)) {
        this.crates[this.crateIndex].place(c, r);
        this.crateIndex--;
      }

      this.pendingCrates--;

      if (actor == this.player) {
        this.player.addScore(1);
      }
    }

    int wx = c * TILE_SIZE;
    int wy = r * TILE_SIZE;
    int wx2 = wx + TILE_SIZE - 1;
    int wy2 = wy + TILE_SIZE - 1;

    if (this.player.isWalking() && this.player.overlaps(wx, wy, wx2, wy2)) {
      this.player.dropBomb();
    }

    if (this.companion != null && this.companion.isWalking()) {
      if (this.companion.overlaps(wx, wy, wx2, wy2)) {
        this.companion.finishRound();
      }
    }

    // Only type 1 actors push overlapping walking turrets back a step.
    if (actor.type == 1) {
      for (int i = 0; i < this.turrets.length; ) {
        Player2 t = this.turrets[i++];
        if (t != null && t.isWalking() && t.overlaps(wx, wy, wx2, wy2)) {
          t.moveStep();
        }
      }
    }
  }

  /**
   * The level counts as won only if the player still has bombs. Score and bombs are saved either
   * way.
   */
  public final void finishLevelState() {
    HighScores.lives = this.player.bombs;
    HighScores.score = this.player.score;

    if (this.player.bombs > 0) {
      this.game.showLevelStart();
    } else {
      this.game.showStats();
    }

    this.state = STATE_IDLE;
  }

  public final void abortLevel() {
    this.state = STATE_IDLE;
    HighScores.lives = this.player.bombs;
    HighScores.score = this.player.score;
    this.game.showLevelResult();
  }

  public final void triggerGuards() {
    for (int i = 0; i < this.guards.length; i++) {
      if (this.guards[i].isActive()) {
        this.guards[i].refreshArms();
      }
    }
  }

  /**
   * Returns a value in [min, max). Math.abs folds negative remainders back into range. Passing max
   * equal to min divides by zero.
   */
  public final int randomInt(int min, int max) {
    return min + Math.abs(this.random.nextInt() % (max - min));
  }

  /**
   * Succeeds with probability yes / total. If yes is at least total, it always succeeds.
   */
  private boolean rollChance(int yes, int total) {
    int r = randomInt(0, total);
    if (r < yes) {
      return true;
    }
    return false;
  }

  public final void activateCrate(GridSprite mover, byte c, byte r) {
    for (int i = 0; i < this.crates.length; ) {
      Marker b = this.crates[i++];
      if (b.isActive() && b.cellX == c && b.cellY == r) {
        mover.interact(b);
        return;
      }
    }
  }

  public final void handleActorAt(GridSprite actor, int wx, int wy) {
    if (actor.type == 2) {
      int wx2 = wx + TILE_SIZE - 1;
      int wy2 = wy + TILE_SIZE - 1;
      if (playerOverlaps(wx, wy, wx2, wy2)) {
        this.player.dropBomb();
      }
    }
  }

  // --- pause/resume for actors ---

  public final void suspendActors() {
    updateActors();
  }

  public final void resumeActors() {
    if (this.companion != null && this.companion.state == GridSprite.STATE_PAUSED) {
      this.companion.startWalking();
    }

    for (int i = 0; i < this.turrets.length; ) {
      GridSprite t = this.turrets[i++];
      if (t != null && t.state == GridSprite.STATE_PAUSED) {
        t.startWalking();
      }
    }
  }

  public final void killCompanion() {
    this.player.addScore(50);
    this.companion = null;
  }

  /**
   * Compares by reference. Each slot holding t scores 15 and is emptied.
   */
  public final void removeTurret(Player2 t) {
    for (int i = 0; i < this.turrets.length; ) {
      if (this.turrets[i] == t) {
        this.player.addScore(15);
        this.turrets[i] = null;
      }
      i++;
    }
  }

  private void updateActors() {
    if (this.companion != null) {
      this.companion.halt();
    }

    for (int i = 0; i < this.turrets.length; ) {
      GridSprite t = this.turrets[i++];
      if (t != null && t.isWalking()) {
        t.halt();
      }
    }
  }

  public final void triggerSpecialCrate() {
    this.crates[this.specialCrateIndex].arm();
  }

  /**
   * Gives time back. Elapsed time is floored at 0.
   */
  public final void reduceTime(int msec) {
    this.elapsedTime -= msec;
    if (this.elapsedTime < 0) {
      this.elapsedTime = 0;
    }
  }

  public final boolean companionOverlaps(int wx, int wy, int wx2, int wy2) {
    if (this.companion != null) {
      if (this.companion.overlaps(wx, wy, wx2, wy2)) {
        return true;
      }
    }
    return false;
  }

  public final boolean anyActorOverlaps(int wx, int wy, int wx2, int wy2, GridSprite exclude) {
    boolean blocked = false;

    final Player2[] list = this.turrets;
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

  public final boolean companionAt(byte c, byte r) {
    if (this.companion != null && this.companion.isAtCell(c, r)) {
      return true;
    }
    return false;
  }

  public final boolean actorAt(byte c, byte r, GridSprite exclude) {
    boolean blocked = false;

    final Player2[] list = this.turrets;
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
   * Marks stack: each call without clear adds one, and clear removes one but never goes below
   * zero.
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

  public final Marker findCrate(byte c, byte r) {
    for (int i = 0; i < this.crates.length; ) {
      Marker b = this.crates[i++];
      if (b.isActive() && b.cellX == c && b.cellY == r) {
        return b;
      }
    }
    return null;
  }

  public final Explosion findGuard(byte c, byte r) {
    for (int i = 0; i < this.guards.length; ) {
      Explosion m = this.guards[i++];
      if (m.isActive() && m.gridX == c && m.gridY == r) {
        return m;
      }
    }
    return null;
  }
}
