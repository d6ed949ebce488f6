/*
 * Exercises a fresh Board from Phone.levelOne for each test. It covers blasts and the cells they
 * mark, monsters halting while the player is hit, reloading after release, the HUD key, where
 * items are revealed, each item kind, and the three ways the player dies. Player states as these
 * asserts read them: 1 while playing, 2 after passing the door and 3 when hit. Tests that need
 * actors moving call start first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The board's rules on the first level as shipped:
 *
 * <pre>
 * ***************
 * *P      -  - -*
 * * * * * * * *-*
 * *         -  -*
 * * * *-*M*-* *-*
 * </pre>
 */
public class BoardRulesTest {

	Board board;
	PlayerSprite player;

	@Before
	public void levelOne() {
		// levelOne resets episode, level, lives and score before loading, so every test starts
		// with 3 lives and score 0.
		board = Phone.levelOne();
		player = board.player;
	}

	/** Runs a bomb until its blast is over. */
	static void explode(Explosion bomb) {
		while (bomb.isActive())
			bomb.update();
	}

	@Test
	public void blastReachesItsRangeEndsOnTheFirstCrateAndStopsBeforeWalls() {
		player.setCell((byte) 7, (byte) 1);
		// The drop uses up the player's single bomb, so a second drop fails until the first has
		// gone off.
		assertTrue(board.dropBomb(player));
		assertFalse("one bomb at a time", board.dropBomb(player));
		Explosion bomb = board.findExplosion((byte) 7, (byte) 1);
		assertNotNull(bomb);

		// range 3 to the left and down, the crate on the right ends that arm, the wall above stops it
		assertTrue(board.isMarked((byte) 4, (byte) 1));
		assertFalse(board.isMarked((byte) 3, (byte) 1));
		assertTrue(board.isMarked((byte) 8, (byte) 1));
		assertFalse(board.isMarked((byte) 9, (byte) 1));
		assertTrue(board.isMarked((byte) 7, (byte) 4));
		// armIndexAt gives 0 on the horizontal arms and 1 on the vertical ones. It gives -1 both
		// on the wall above the bomb and past the crate that ended the right arm.
		assertEquals(1, bomb.armIndexAt((byte) 7, (byte) 3));
		assertEquals(0, bomb.armIndexAt((byte) 6, (byte) 1));
		assertEquals(0, bomb.armIndexAt((byte) 8, (byte) 1));
		assertEquals(-1, bomb.armIndexAt((byte) 7, (byte) 0));
		assertEquals(-1, bomb.armIndexAt((byte) 9, (byte) 1));

		explode(bomb);
		// The crate at (8,1) is now floor (code 2) and earned the one point. The crate at (11,1)
		// lies beyond the arm and stays a crate (code 1). The marks are cleared once the blast
		// ends.
		assertEquals(2, board.tileAt(8, 1));
		assertEquals(1, board.tileAt(11, 1));
		assertEquals(1, player.score);
		assertEquals("the bomb comes back", 1, player.bombs);
		assertFalse(board.isMarked((byte) 8, (byte) 1));
	}

	@Test
	public void monstersHaltWhileThePlayerIsHitAndWalkAgainAfter() {
		board.start();
		// The monsters array is private, so it is read by reflection through Phone.get.
		Player2 monster = ((Player2[]) Phone.get(board, "monsters"))[0];
		assertTrue(monster.isWalking());
		board.suspendActors();
		assertFalse(monster.isWalking());
		board.resumeActors();
		assertTrue(monster.isWalking());
	}

	@Test
	public void aReleasedBoardLoadsItsLevelAgainAfterAResume() {
		// After release and resume, the board can load and start again, and the player is placed
		// back on its start column.
		board.release();
		board.resume();
		board.loadLevel();
		board.start();
		assertEquals(1, board.player.cellX);
	}

	@Test
	public void theKeyLeavesTheHudWhenThePlayerLosesIt() {
		board.start();
		player.hasKey = true;
		// Drawing into a 128 by 128 image lets the test read pixels back. At (105,4) the HUD shows
		// the key in 0xFFE000 while hasKey is set, and reset takes the key away.
		Image screen = Image.createImage(128, 128);
		board.render(screen.getGraphics());
		assertEquals(0xFFE000, Phone.rgb(screen, 105, 4));
		player.reset();
		board.render(screen.getGraphics());
		assertNotEquals(0xFFE000, Phone.rgb(screen, 105, 4));
	}

	@Test
	public void everyItemShowsByTheTimeTheLastCrateBreaks() {
		int items = 0;
		// Breaks every crate on the 15 by 11 grid and counts the items that appear. The count must
		// equal the level's item count, 12 on this level, so no item is left outside a crate.
		for (byte c = 0; c < 15; c++)
			for (byte r = 0; r < 11; r++)
				if (board.tileAt(c, r) == 1) {
					board.clearTile(player, c, r);
					if (board.findItem(c, r) != null)
						items++;
				}
		assertEquals(Phone.game.resources.getItemCount((byte) 1, (byte) 1), items);
	}

	@Test
	public void itemsActOnThePlayer() {
		// Kinds 0 to 2 add 20, 50 and 100 points. Kinds 3 to 6 then turn on the timer with speed
		// 8, set range 4, add a second bomb and set the boost.
		int[] points = { 20, 50, 100 };
		for (byte kind = 0; kind < 3; kind++) {
			int before = player.score;
			player.interact(new Marker(board, null, kind));
			assertEquals(points[kind], player.score - before);
		}
		player.interact(new Marker(board, null, (byte) 3));
		assertTrue(player.timerActive);
		assertEquals(8, player.speed);
		player.interact(new Marker(board, null, (byte) 4));
		assertEquals(4, player.range);
		player.interact(new Marker(board, null, (byte) 5));
		assertEquals(2, player.bombs);
		player.interact(new Marker(board, null, (byte) 6));
		assertTrue(player.boosted);
		// Starting from 8 lives, two life items give 9, not 10.
		player.lives = 8;
		player.interact(new Marker(board, null, (byte) 7));
		player.interact(new Marker(board, null, (byte) 7));
		assertEquals("lives stop at 9", 9, player.lives);

		board.start();
		// After 20000 ms on the clock, the time item brings elapsedTime down to 5000.
		board.tick(20000);
		player.interact(new Marker(board, null, (byte) 8));
		assertEquals(5000, Phone.get(board, "elapsedTime"));

		// Kind 9 is the door and kind 13 the key. The same door is tried before and after the key
		// is taken.
		Marker door = new Marker(board, null, (byte) 9);
		player.interact(door);
		assertEquals("the door stays shut without the key", 1, player.state);
		player.interact(new Marker(board, null, (byte) 13));
		assertTrue(player.hasKey);
		player.interact(door);
		assertEquals(2, player.state);
	}

	@Test
	public void aBlastAMonsterOrTheClockKillsTheWalkingPlayer() {
		board.start();
		// Clearing the player's own cell counts as a blast hit: state 3, and lives fall from 3 to
		// 2.
		board.clearTile(player, (byte) 1, (byte) 1);
		assertEquals(3, player.state);
		assertEquals(2, player.lives);

		// Each case reloads and restarts the level, so the player is back in state 1 with a full
		// clock.
		board.loadLevel();
		board.start();
		Player2 monster = new Player2(board, new Image[3], (byte) 2);
		GridChaser rival = new GridChaser(board, new Image[3]);
		// The rival standing exactly on the player leaves it alive. A monster 15 px to the right
		// still overlaps the 16 px box and kills it.
		board.handleActorAt(rival, player.pixelX, player.pixelY);
		assertEquals("the rival kills by its bombs alone", 1, player.state);
		board.handleActorAt(monster, player.pixelX + 15, player.pixelY);
		assertEquals(3, player.state);

		board.loadLevel();
		board.start();
		// The first level allows 180000 ms. At 179999 the player still plays, and the next
		// millisecond kills it.
		board.tick(179999);
		assertEquals(1, player.state);
		board.tick(1);
		assertEquals(3, player.state);
	}
}
