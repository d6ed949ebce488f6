/*
 * Checks AssetLoader against the generated resources. readResource gives one entry per table: a
 * String array for text and a byte array for raw data. advance loads in steps and returns true
 * once loading is complete. The stage lookups are checked only after a full load, against l.res
 * read directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The resource format, the loading steps and the stage tables. */
public class AssetLoaderTest {

	AssetLoader loader;

	@Before
	public void loader() {
		// The shared emulated phone must be up before anything is loaded. Language 0 selects the
		// table whose string 0 reads "Continue".
		Phone.start();
		HighScores.language = 0;
		loader = new AssetLoader();
	}

	@Test
	public void resourcesHoldTablesOfStringsAndRawBytes() {
		Object[] strings = loader.readResource("t.res");
		assertEquals(6, strings.length);
		for (Object table : strings)
			assertEquals(30, ((String[]) table).length);
		Object[] pictures = loader.readResource("b.res");
		assertEquals(6, pictures.length);
		byte[] digits = (byte[]) pictures[0];
		// The first b.res entry is the HUD strip, which MakeResources draws 136 px wide.
		assertEquals(136, Image.createImage(digits, 0, digits.length).getWidth());
	}

	@Test(expected = IllegalStateException.class)
	public void aMissingResourceFailsUnchecked() {
		loader.readResource("none.res");
	}

	@Test
	public void loadingTakesThreeStepsThenStays() {
		// advance returns false twice and then true, and it keeps returning true with loadStep
		// held at 3.
		assertFalse(loader.advance());
		assertEquals("Continue", loader.getString((byte) 0));
		assertFalse(loader.advance());
		assertEquals(352, loader.getImages((byte) 0, (byte) 2)[0].getWidth());
		assertTrue(loader.advance());
		assertTrue(loader.advance());
		assertEquals(3, AssetLoader.loadStep);
	}

	@Test
	public void stagesAreFoundByEpisodeAndLevel() {
		while (!loader.advance())
			;
		Object[] layouts = loader.readResource("l.res");
		// These layouts fit five levels to an episode, counted from 0: (2-1)*5+(3-1) gives 7 and
		// (3-1)*5+(5-1) gives 14.
		assertArrayEquals((String[]) layouts[7], loader.getLayout((byte) 2, (byte) 3));
		assertArrayEquals((String[]) layouts[14], loader.getLayout((byte) 3, (byte) 5));
		assertEquals(180000, loader.getTimeLimit((byte) 3, (byte) 5));
		assertEquals(12, loader.getItemCount((byte) 1, (byte) 1));
		assertEquals("tiers above 1 count as 1", 1, loader.getTier((byte) 3, (byte) 2));
	}
}
