/*
 * Turns a packed resource into Images. Each frame's header and compressed pixels are read from the
 * stream and wrapped in a new PNG byte stream of signature, IHDR, PLTE, optional tRNS, IDAT and
 * IEND. That stream is decoded with Image.createImage. The CRC table is built on the first load
 * and kept until release; writeChunk appends to chunkBuffer at bufferPos for the frame being
 * built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Builds PNG files in-memory and decodes them to Image objects. */
public final class PngLoader {

	private int[] crcTable;
	private byte[] chunkBuffer;
	private int bufferPos;

	public final void release() {
		chunkBuffer = null;
		crcTable = null;
	}

	/**
	 * Standard CRC-32 as PNG uses it: start with all bits set, fold in each byte through the
	 * table, then invert.
	 */
	private int crc32(byte[] data, int offset, int length) {
		int crc = -1;
		for (int n = length; n-- > 0;) {
			int b = data[offset++] & 0xFF;
			crc = crcTable[(crc ^ b) & 0xFF] ^ crc >>> 8;
		}
		return ~crc;
	}

	/**
	 * Writes length, type, payload, then a CRC over type and payload. chunkBuffer must have room
	 * for len + 12 more bytes.
	 */
	private void writeChunk(int type, byte[] payload, int len) {
		writeInt(chunkBuffer, bufferPos, len);
		bufferPos += 4;
		int crcOff = bufferPos;

		writeInt(chunkBuffer, bufferPos, type);
		bufferPos += 4;

		if (payload != null) {
			System.arraycopy(payload, 0, chunkBuffer, bufferPos, len);
			bufferPos += len;
		}

		int crc = crc32(chunkBuffer, crcOff, len + 4);
		writeInt(chunkBuffer, bufferPos, crc);
		bufferPos += 4;
	}

	/**
	 * Big-endian write of four bytes, the byte order PNG uses for lengths, sizes and CRCs.
	 */
	private static void writeInt(byte[] buf, int pos, int value) {
		buf[pos + 3] = (byte) (value & 0xFF);
		int tmp = value >>> 8;
		buf[pos + 2] = (byte) (tmp & 0xFF);
		tmp >>>= 8;
		buf[pos + 1] = (byte) (tmp & 0xFF);
		buf[pos] = (byte) (tmp >>> 8);
	}

	public final Image[] loadImages(InputStream stream, byte[] palette) {
		return loadImages(stream, palette, -1);
	}

	/** Loads image frames from resource stream. targetFrame=-1 loads all, >=0 loads single frame. */
	public final Image[] loadImages(InputStream stream, byte[] palette,
			int targetFrame) {
		DataInputStream dis = null;
		Image[] result = null;
		try {
			if (crcTable == null) {
				crcTable = new int[256];
				for (int n = 0; n < 256; ++n) {
					int c = n;
					for (int k = 0; k < 8; ++k) {
						c = (c & 1) == 1 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
					}
					crcTable[n] = c;
				}
			}

			dis = new DataInputStream(stream);
			// The stream holds a palette, a frame count, and then for each frame its bit depth,
			// transparency bytes, width, height and raw data length. The stream palette is always
			// read so later fields stay aligned, even when the caller's palette replaces it.
			short palLen = dis.readShort();
			byte[] pal = new byte[palLen];
			for (int n = 0; n < palLen; ++n) {
				pal[n] = dis.readByte();
			}

			if (palette != null) {
				palLen = (short) palette.length;
				pal = palette;
			}

			int frameCount = dis.readByte() & 0xFF;
			result = targetFrame == -1 ? new Image[frameCount] : new Image[1];

			for (int i = 0; i < frameCount; ++i) {
				int colorBits = dis.readByte();
				int trnsLen = dis.readByte() & 0xFF;
				byte[] trns = new byte[trnsLen];
				for (int k = 0; k < trnsLen; ++k) {
					trns[k] = dis.readByte();
				}

				int width = dis.readShort() & 0xFFFF;
				int height = dis.readShort() & 0xFFFF;
				int rawLen = dis.readShort() & 0xFFFF;

				// IHDR takes 25 bytes (length, type, 13 data, CRC); every other chunk adds 12
				// bytes to its payload.
				int estSize = 8 + 25; // signature + IHDR
				estSize += 8 + palLen + 4;
				if (trns.length > 0) {
					estSize += 8 + trnsLen + 4;
				}
				estSize += 8 + rawLen + 4;
				estSize += 12; // IEND

				chunkBuffer = new byte[estSize];
				bufferPos = 0;

				// PNG signature
				writeInt(chunkBuffer, bufferPos, -1991225785);
				bufferPos += 4;
				writeInt(chunkBuffer, bufferPos, 218765834);
				bufferPos += 4;

				// IHDR
				byte[] ihdr = new byte[13];
				writeInt(ihdr, 0, width);
				writeInt(ihdr, 4, height);
				ihdr[8] = (byte) colorBits;
				// Colour type 3 is indexed colour in PNG. Bytes 10 to 12 stay zero, which selects
				// the default compression, filter and interlace.
				ihdr[9] = 3;
				writeChunk((('I' << 0x18 | 'H' << 0x10) | 'D' << 0x8) | 'R',
						ihdr, 13);

				// PLTE
				int palIndex = 2 << colorBits;
				writeChunk((('P' << 0x18 | 'L' << 0x10) | 'T' << 0x8) | 'E',
						pal, Math.min(pal.length, palIndex * 3));

				// tRNS
				if (trns.length > 0) {
					writeChunk((('t' << 0x18 | 'R' << 0x10) | 'N' << 0x8)
							| 'S', trns, trns.length);
				}

				// IDAT
				byte[] pixelData = new byte[rawLen];
				for (int k = 0; k < rawLen; ++k) {
					pixelData[k] = dis.readByte();
				}
				writeChunk((('I' << 0x18 | 'D' << 0x10) | 'A' << 0x8) | 'T',
						pixelData, pixelData.length);

				// IEND
				writeChunk((('I' << 0x18 | 'E' << 0x10) | 'N' << 0x8) | 'D',
						null, 0);

				// With a target, earlier frames are built but not decoded and the loop stops after
				// the target. A target past the last frame leaves result[0] null.
				if (targetFrame == -1) {
					result[i] = Image.createImage(chunkBuffer, 0,
							chunkBuffer.length);
				} else if (targetFrame == i) {
					result[0] = Image.createImage(chunkBuffer, 0,
							chunkBuffer.length);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
			chunkBuffer = null;
		}
		return result;
	}
}
