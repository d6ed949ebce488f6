/*
 * Decodes c.img, which MakeResources writes as three strips of 22 flat-coloured frames. The first
 * test checks sizes, colours and the clear index 0. The second loads a single strip on its own and
 * then with a palette supplied by the caller.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Decoding the packed sprite sheets of c.img: three strips of 22 frames, index 0 clear. */
public class PngLoaderTest {

	@Before
	public void phone() {
		Phone.start();
	}

	static int argb(Image im, int x, int y) {
		int[] px = new int[1];
		im.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0];
	}

	@Test
	public void everyFrameDecodesWithItsPaletteAndClearIndex() {
		// A null palette makes the loader use the one stored in the file.
		Image[] frames = new PngLoader().loadImages(getClass().getResourceAsStream("/c.img"), null);
		assertEquals(3, frames.length);
		assertEquals(352, frames[0].getWidth());
		assertEquals(16, frames[0].getHeight());
		assertEquals(0xFF3060FF, argb(frames[0], 2, 2));
		assertEquals(0xFFE03030, argb(frames[1], 2, 2));
		// Sprites leave a 2 px border unfilled, so the corner pixel holds index 0 and its alpha
		// must be 0.
		assertEquals(0, argb(frames[0], 0, 0) >>> 24);
	}

	@Test
	public void aTargetFrameComesAloneAndACallerPaletteReplacesTheStoredOne() {
		Image[] one = new PngLoader().loadImages(getClass().getResourceAsStream("/c.img"), null, 2);
		assertEquals(1, one.length);
		assertEquals(0xFFC040C0, argb(one[0], 2, 2));
		// Every byte of this palette is 0x80, so any palette index in the frame decodes to grey
		// 0x808080.
		byte[] grey = new byte[30];
		for (int i = 0; i < grey.length; i++)
			grey[i] = (byte) 0x80;
		Image[] recoloured = new PngLoader().loadImages(getClass().getResourceAsStream("/c.img"), grey, 0);
		assertEquals(0xFF808080, argb(recoloured[0], 2, 2));
	}
}
