/*
 * Checks TextRenderer.wrap against real font widths. Lines break at spaces within the width, each
 * newline starts a line, a word wider than the line is cut, and empty text gives null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TextRendererTest {

	TextRenderer font;

	@Before
	public void font() {
		Phone.start();
		font = new TextRenderer();
	}

	@Test
	public void wrapBreaksAtSpacesWithinTheWidthAndLosesNoWord() {
		String text = "Blasts break crates and reveal items under them before the time runs out";
		// Rejoining the lines with single spaces must give back the text, so each break drops only
		// the space it falls on.
		String[] lines = font.wrap(text, 75, 9);
		assertTrue(lines.length > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) < 75);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals(text, joined.toString());
	}

	@Test
	public void wrapStartsALineAtEachNewlineAndCutsAWordWiderThanTheLine() {
		assertArrayEquals(new String[] { "Episode", "Level" }, font.wrap("Episode\nLevel", 90, 1));
		// Two newlines in a row leave an empty line between them.
		assertArrayEquals(new String[] { "a", "", "b" }, font.wrap("a\n\nb", 90, 1));
		String[] cut = font.wrap("WWWWWWWWWWWWWWWWWWWW", 40, 1);
		assertTrue(cut.length > 1);
		// The pieces of the cut word join back to the whole word, with nothing lost or added.
		assertEquals("WWWWWWWWWWWWWWWWWWWW", String.join("", cut));
		assertNull(font.wrap("", 90, 1));
	}
}
