import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Makes every file under src/main/resources from tools/strings.txt and tools/levels.txt. The art is
 * a placeholder: flat colours, one a kind of tile or sprite, cut to the sizes and frame counts that
 * the drawing code reads; only labels and digits are drawn as text. Run from the project root:
 * java tools/MakeResources.java
 */
public class MakeResources {

	static final String OUT = "src/main/resources/";
	static final Color CLEAR = new Color(0, 0, 0, 0);
	static List<String[]> tables = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		readStrings();
		png("pr1", block(96, 48, 0x2040A0));
		png("pr2", block(96, 48, 0xA02040));
		png("copy", block(84, 56, 0x404040));
		png("sp", block(128, 128, 0x603010));
		stringRes("t.res", tables);
		writeLevels();
		res("m.res", pngBytes(block(128, 17, 0x602010)), pngBytes(cursors()));
		res("b.res", pngBytes(hudStrip()), pngBytes(blastStrip()), pngBytes(itemStrip()),
				pngBytes(splash()), pngBytes(block(128, 24, 0x102040)), pngBytes(tiles()));
		res("s.res", pngBytes(optionStrip()));
		res("ti.res", pngBytes(scrollbar()), pngBytes(block(100, 122, 0xC8A060)));
		img("c.img", sprites(0x3060FF), sprites(0xE03030), sprites(0xC040C0));
		img("mc.img", panels(0, 6));
		img("pc.img", panels(9, 4));
		res("snd.res", wav(880, 80), wav(1320, 60), wav(220, 250), wav(660, 400));
		midi();
	}

	// --- text sources ---

	static void readStrings() throws IOException {
		List<String> table = null;
		for (String line : Files.readAllLines(Paths.get("tools/strings.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#"))
				continue;
			if (line.startsWith("[")) {
				if (table != null)
					tables.add(table.toArray(new String[0]));
				table = new ArrayList<>();
			} else {
				table.add(line.replace("\\n", "\n"));
			}
		}
		tables.add(table.toArray(new String[0]));
	}

	static void writeLevels() throws IOException {
		List<String[]> levels = new ArrayList<>();
		List<String> level = null;
		for (String line : Files.readAllLines(Paths.get("tools/levels.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#"))
				continue;
			if (line.isEmpty()) {
				if (level != null)
					levels.add(level.toArray(new String[0]));
				level = new ArrayList<>();
			} else {
				level.add(line);
			}
		}
		levels.add(level.toArray(new String[0]));
		stringRes("l.res", levels);
	}

	/** A .res file of string tables: a count byte, then per table an int count, type 0 and the UTF strings. */
	static void stringRes(String name, List<String[]> tables) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeByte(tables.size());
		for (String[] t : tables) {
			out.writeInt(t.length);
			out.writeByte(0);
			for (String s : t)
				out.writeUTF(s);
		}
		Files.write(Paths.get(OUT + name), buf.toByteArray());
	}

	/** A .res file of raw entries: a count byte, then per entry an int length, type 1 and the bytes. */
	static void res(String name, byte[]... entries) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeByte(entries.length);
		for (byte[] e : entries) {
			out.writeInt(e.length);
			out.writeByte(1);
			out.write(e);
		}
		Files.write(Paths.get(OUT + name), buf.toByteArray());
	}

	// --- pictures ---

	static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static BufferedImage block(int w, int h, int rgb) {
		BufferedImage im = image(w, h);
		fill(im, 0, 0, w, h, rgb);
		return im;
	}

	static void fill(BufferedImage im, int x, int y, int w, int h, int rgb) {
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
		g.dispose();
	}

	/** Draws text centred in a box, in the largest bold size up to 11 that fits its width. */
	static void text(BufferedImage im, String s, int x, int y, int w, int h, int rgb) {
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(rgb));
		FontMetrics fm;
		int size = 12;
		do {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, --size));
			fm = g.getFontMetrics();
		} while (size > 6 && fm.stringWidth(s) > w);
		g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
		g.dispose();
	}

	/** Left and right menu cursors, 11 px each. */
	static BufferedImage cursors() {
		BufferedImage im = image(22, 8);
		fill(im, 2, 1, 7, 6, 0xF6E62A);
		fill(im, 13, 1, 7, 6, 0xF6E62A);
		return im;
	}

	/**
	 * HUD strip: icons of lives, bombs, blast range, speed and boost at 0-49, the glyphs 0-9 and ':'
	 * at 50 + 6 * n, the key off and on at 116 and 126.
	 */
	static BufferedImage hudStrip() {
		BufferedImage im = image(136, 9);
		int[] icons = { 0x3060FF, 0x202020, 0xFF8000, 0x80FF40, 0xFF60C0 };
		for (int i = 0; i < icons.length; i++)
			fill(im, i * 10 + 1, 1, 7, 7, icons[i]);
		for (int d = 0; d <= 10; d++)
			text(im, d == 10 ? ":" : String.valueOf(d), 50 + 6 * d, 0, 6, 9, 0xFFFFFF);
		fill(im, 117, 1, 7, 7, 0x606060);
		fill(im, 127, 1, 7, 7, 0xFFE000);
		return im;
	}

	/** Bomb and blast frames: pods 0-2 (player) and 3-5 (rival), flames 6-29, centre 30-33. */
	static BufferedImage blastStrip() {
		BufferedImage im = image(34 * 16, 16);
		for (int f = 0; f < 34; f++) {
			int rgb = f < 3 ? 0x202020 : f < 6 ? 0x602080 : f < 30 ? 0xFF8000 : 0xFFE000;
			int inset = f < 6 ? 3 + f % 3 : 1;
			fill(im, f * 16 + inset, inset, 16 - 2 * inset, 16 - 2 * inset, rgb);
		}
		return im;
	}

	/** Item frames by kind: 0-2 points, 3 speed, 4 range, 5 bomb, 6 boost, 7 life, 8 time, 9-11 door, 13 key. */
	static BufferedImage itemStrip() {
		int[] colours = { 0xFFD700, 0xC0C0C0, 0x40E0E0, 0x80FF40, 0xFF8000, 0x202020, 0xFF60C0,
				0x3060FF, 0x80C0FF, 0x804000, 0xA05010, 0xC06020, 0, 0xFFE000 };
		BufferedImage im = image(14 * 16, 16);
		for (int f = 0; f < colours.length; f++)
			if (f != 12)
				fill(im, f * 16 + 3, 3, 10, 10, colours[f]);
		return im;
	}

	/** Level splash: a 25 px picture frame, then the background of the text. */
	static BufferedImage splash() {
		BufferedImage im = block(115, 40, 0x402010);
		fill(im, 0, 0, 25, 40, 0xC8A060);
		return im;
	}

	/** Floor tiles by code: wall 0, crate 1, floor 2. */
	static BufferedImage tiles() {
		BufferedImage im = image(48, 16);
		fill(im, 0, 0, 16, 16, 0x808080);
		fill(im, 16, 0, 16, 16, 0xA0642A);
		fill(im, 32, 0, 16, 16, 0x2E5A2E);
		return im;
	}

	/** Options: the six language frames of 15 px, then the switch on at 90 and off at 99. */
	static BufferedImage optionStrip() {
		String[] codes = { "EN", "DE", "FR", "ES", "IT", "PT" };
		BufferedImage im = image(108, 12);
		for (int i = 0; i < codes.length; i++)
			text(im, codes[i], i * 15, 0, 15, 12, 0x000000);
		fill(im, 90, 2, 9, 8, 0x20A020);
		fill(im, 99, 2, 9, 8, 0xC02020);
		return im;
	}

	/** Scroll bar: up button 0-10, handle 11-15, rail 16-110, down button 111-121. */
	static BufferedImage scrollbar() {
		BufferedImage im = block(11, 122, 0x806040);
		fill(im, 0, 0, 11, 11, 0x402010);
		fill(im, 0, 11, 11, 5, 0xF6E62A);
		fill(im, 0, 111, 11, 11, 0x402010);
		return im;
	}

	/** A sprite's 22 frames of 16 px: walking 0-11, hit 12-17, leaving 18-21. */
	static BufferedImage sprites(int rgb) {
		BufferedImage im = image(22 * 16, 16);
		for (int f = 0; f < 22; f++)
			fill(im, f * 16 + 2, 2, 12, 12, f < 12 ? rgb : f < 18 ? darker(rgb) : 0xFFFFFF);
		return im;
	}

	static int darker(int rgb) {
		return (rgb >> 1) & 0x7F7F7F;
	}

	/** One menu panel a language: count rows of 15 px labelled with the strings from first on. */
	static BufferedImage[] panels(int first, int count) {
		BufferedImage[] frames = new BufferedImage[tables.size()];
		for (int t = 0; t < frames.length; t++) {
			frames[t] = block(79, count * 15, 0xC8A060);
			for (int i = 0; i < count; i++)
				text(frames[t], tables.get(t)[first + i], 0, i * 15, 79, 15, 0x402010);
		}
		return frames;
	}

	static byte[] pngBytes(BufferedImage im) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	static void png(String name, BufferedImage im) throws IOException {
		ImageIO.write(im, "png", new File(OUT + name + ".png"));
	}

	/**
	 * The format PngLoader reads: a short palette length and the RGB palette, a frame count, then per
	 * frame the bit depth, the tRNS length and bytes, width, height, the zlib data length and data of
	 * 8-bit indexed rows. Index 0 is transparent.
	 */
	static void img(String name, BufferedImage... frames) throws IOException {
		List<Integer> palette = new ArrayList<>();
		palette.add(0);
		for (BufferedImage f : frames)
			for (int y = 0; y < f.getHeight(); y++)
				for (int x = 0; x < f.getWidth(); x++) {
					int argb = f.getRGB(x, y);
					if ((argb >>> 24) != 0 && !palette.contains(argb & 0xFFFFFF))
						palette.add(argb & 0xFFFFFF);
				}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeShort(palette.size() * 3);
		for (int rgb : palette) {
			out.writeByte(rgb >> 16);
			out.writeByte(rgb >> 8);
			out.writeByte(rgb);
		}
		out.writeByte(frames.length);
		for (BufferedImage f : frames) {
			ByteArrayOutputStream rows = new ByteArrayOutputStream();
			for (int y = 0; y < f.getHeight(); y++) {
				rows.write(0);
				for (int x = 0; x < f.getWidth(); x++) {
					int argb = f.getRGB(x, y);
					rows.write((argb >>> 24) == 0 ? 0 : palette.indexOf(argb & 0xFFFFFF));
				}
			}
			Deflater deflater = new Deflater(9);
			deflater.setInput(rows.toByteArray());
			deflater.finish();
			byte[] z = new byte[65535];
			int len = deflater.deflate(z);
			out.writeByte(8);
			out.writeByte(1);
			out.writeByte(0);
			out.writeShort(f.getWidth());
			out.writeShort(f.getHeight());
			out.writeShort(len);
			out.write(z, 0, len);
		}
		Files.write(Paths.get(OUT + name), buf.toByteArray());
	}

	// --- sound ---

	/** A short square-wave beep: 8 kHz, 8-bit mono WAV. */
	static byte[] wav(int hz, int ms) throws IOException {
		int n = 8 * ms;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write("RIFF".getBytes());
		le(buf, 36 + n, 4);
		buf.write("WAVEfmt ".getBytes());
		le(buf, 16, 4);
		le(buf, 1, 2);
		le(buf, 1, 2);
		le(buf, 8000, 4);
		le(buf, 8000, 4);
		le(buf, 1, 2);
		le(buf, 8, 2);
		buf.write("data".getBytes());
		le(buf, n, 4);
		for (int i = 0; i < n; i++)
			buf.write((i * hz * 2 / 8000) % 2 == 0 ? 0xA0 : 0x60);
		return buf.toByteArray();
	}

	static void le(ByteArrayOutputStream buf, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			buf.write(v >> (8 * i));
	}

	/** A short looping tune for the menus. */
	static void midi() throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 4);
		Track track = seq.createTrack();
		int[] notes = { 60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65 };
		for (int i = 0; i < notes.length; i++) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
		}
		MidiSystem.write(seq, 0, new FileOutputStream(OUT + "title.mid"));
	}
}
