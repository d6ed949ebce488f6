package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** How monsters wander and how the rival bomber bombs and flees, on the first level as shipped. */
public class MoversTest {

	Board board;

	@Before
	public void levelOne() {
		board = Phone.levelOne();
	}

	@Test
	public void aMonsterWandersOnFloorOnly() {
		Player2 monster = new Player2(board, new Image[3], (byte) 2);
		monster.setCell((byte) 7, (byte) 3);
		monster.startWalking();
		int cells = 0;
		for (int i = 0; i < 2000; i++) {
			monster.update(50);
			for (int dx = 0; dx < 16; dx += 15)
				for (int dy = 0; dy < 16; dy += 15)
					assertEquals(2, board.tileAt((monster.pixelX + dx) / 16, (monster.pixelY + dy) / 16));
			if (monster.pixelX % 16 == 0 && monster.pixelY % 16 == 0)
				cells++;
		}
		assertTrue("it keeps moving", cells < 2000 && monster.direction != 0);
	}

	@Test
	public void aBlockedMonsterTurnsRightOrLeftOfItsRandomPick() throws Exception {
		Field random = Board.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(board, new Random() {
			public int nextInt() {
				return 0;
			}
		});
		// at (1, 1) the pick, left, and its right turn, up, are walls; its left turn, down, is floor
		Player2 monster = new Player2(board, new Image[3], (byte) 2);
		monster.setCell((byte) 1, (byte) 1);
		monster.startWalking();
		monster.update(50);
		assertEquals(6, monster.direction);
	}

	@Test
	public void theRivalBombsANextCrateAndLeavesTheBlast() {
		// row 3: floor from column 1 to 9, a crate at 10
		GridChaser rival = new GridChaser(board, new Image[3]);
		rival.setCell((byte) 9, (byte) 3);
		rival.startWalking();
		rival.update(50);
		Explosion bomb = board.findExplosion((byte) 9, (byte) 3);
		assertNotNull(bomb);
		assertEquals(0, rival.bombs);
		while (bomb.fuse >= 0) {
			rival.update(50);
			bomb.update();
		}
		// the blast has begun: every cell that the rival's box touches is out of its reach
		for (int dx = 0; dx < 16; dx += 15)
			for (int dy = 0; dy < 16; dy += 15)
				assertFalse(board.isMarked((byte) ((rival.pixelX + dx) / 16), (byte) ((rival.pixelY + dy) / 16)));
		while (bomb.isActive())
			bomb.update();
		assertEquals(2, board.tileAt(10, 3));
	}
}
