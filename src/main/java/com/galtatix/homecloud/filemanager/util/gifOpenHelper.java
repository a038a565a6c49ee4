/*
 * read loads the whole stream, checks the header, then walks the blocks. A graphic control
 * extension sets the delay, transparency and disposal for the next image. Each image is
 * LZW-decoded and drawn onto a shared canvas, which is copied into one Bitmap per frame. Frames
 * and delays are kept in parallel lists. getImage and the cycling nextBitmap/nextDelay need read
 * to have run, and nextBitmap with no frames throws ArithmeticException.
 */
package com.galtatix.homecloud.filemanager.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the frames of a (possibly animated) GIF into Bitmaps and plays them
 * round and round.
 */
public class gifOpenHelper {

	private List<Bitmap> mFrames = new ArrayList<Bitmap>();
	private List<Integer> mDelays = new ArrayList<Integer>();
	private int mCurrent;

	private byte[] mData;
	private int mPos;

	public void read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		mData = bytes.toByteArray();
		// Skips the 6-byte signature and version. The 13-byte minimum also covers the 7-byte
		// screen descriptor read next.
		mPos = 6;
		if (mData.length < 13 || !new String(mData, 0, 3, "US-ASCII").equals("GIF")) {
			throw new IOException("not a GIF");
		}
		int width = u16(), height = u16(), flags = u8();
		mPos += 2; // background colour and aspect ratio
		int[] globalTable = (flags & 0x80) != 0 ? colorTable(flags) : null;

		// Bitmap.createBitmap copies the array, so later drawing on the canvas leaves earlier
		// frames as they were.
		int[] canvas = new int[width * height];
		int[] saved = null;
		int delay = 0, transparent = -1, disposal = 0;
		for (int block = u8(); block != 0x3B; block = u8()) {
			if (block == 0x21) {
				if (u8() == 0xF9) { // graphic control extension
					// Skips the block size byte. The delay is in hundredths, so 5 becomes 50 ms,
					// and skipBlocks then reads the zero terminator.
					mPos++;
					int packed = u8();
					disposal = (packed >> 2) & 7;
					delay = u16() * 10;
					int index = u8();
					transparent = (packed & 1) != 0 ? index : -1;
				}
				skipBlocks();
			} else if (block == 0x2C) {
				int ix = u16(), iy = u16(), iw = u16(), ih = u16(), packed = u8();
				int[] table = (packed & 0x80) != 0 ? colorTable(packed) : globalTable;
				int minCodeSize = u8();
				byte[] pixels = lzw(subBlocks(), minCodeSize, iw * ih);
				// Disposal 3 restores the canvas as it was before this frame, so the canvas is
				// saved first.
				if (disposal == 3) {
					saved = canvas.clone();
				}
				// Interlaced rows come in four passes. With ih 10 the order is
				// 0,8,4,2,6,1,3,5,7,9, and the while loop skips any pass whose start row is past
				// the image.
				int[] pass = {0, 4, 2, 1}, step = {8, 8, 4, 2};
				int p = 0, next = 0;
				for (int row = 0; row < ih; row++) {
					int line = row;
					if ((packed & 0x40) != 0) { // interlaced
						while (next >= ih) {
							next = pass[++p];
						}
						line = next;
						next += step[p];
					}
					for (int col = 0; col < iw; col++) {
						int index = pixels[row * iw + col] & 0xff;
						int x = ix + col, y = iy + line;
						if (index != transparent && table != null && index < table.length && x < width && y < height) {
							canvas[y * width + x] = table[index];
						}
					}
				}
				mFrames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
				mDelays.add(delay > 0 ? delay : 100);
				if (disposal == 2) {
					for (int y = iy; y < Math.min(iy + ih, height); y++) {
						for (int x = ix; x < Math.min(ix + iw, width); x++) {
							canvas[y * width + x] = 0;
						}
					}
				} else if (disposal == 3 && saved != null) {
					canvas = saved;
				}
				delay = 0;
				transparent = -1;
				disposal = 0;
			} else {
				break;
			}
		}
		mData = null;
	}

	/** The first frame, or null. */
	public Bitmap getImage() {
		return mFrames.isEmpty() ? null : mFrames.get(0);
	}

	/** Moves on to the next frame (after the last comes the first) and returns it. */
	public Bitmap nextBitmap() {
		mCurrent = (mCurrent + 1) % mFrames.size();
		return mFrames.get(mCurrent);
	}

	/** How long the frame now shown stays, in ms. */
	public int nextDelay() {
		// Call after nextBitmap to get the delay of the frame it returned.
		return mDelays.get(mCurrent);
	}

	private int u8() {
		return mData[mPos++] & 0xff;
	}

	private int u16() {
		return u8() | (u8() << 8);
	}

	private int[] colorTable(int flags) {
		// Reads 2 << n entries of 3 bytes each, so low bits of 7 give 256 colours and 0 gives 2.
		// Each entry becomes an opaque ARGB value.
		int[] table = new int[2 << (flags & 7)];
		for (int i = 0; i < table.length; i++) {
			table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
		}
		return table;
	}

	private void skipBlocks() {
		for (int size = u8(); size > 0; size = u8()) {
			mPos += size;
		}
	}

	private byte[] subBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int size = u8(); size > 0; size = u8()) {
			out.write(mData, mPos, size);
			mPos += size;
		}
		return out.toByteArray();
	}

	/**
	 * Variable-length-code LZW as GIF uses it: codes packed from the low bit up,
	 * a clear code, an end code, code size growing up to 12 bits.
	 */
	private static byte[] lzw(byte[] data, int minCodeSize, int count) {
		byte[] out = new byte[count];
		// With minCodeSize 2, clear is 4, end is 5 and the first new code is 6. Codes start at 3
		// bits and grow to 4 when next reaches 8.
		int clear = 1 << minCodeSize;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1, next = clear + 2, old = -1;
		int bits = 0, buffer = 0, pos = 0, n = 0;
		byte first = 0;
		while (n < count) {
			while (bits < codeSize) {
				if (pos >= data.length) {
					return out;
				}
				buffer |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			int code = buffer & ((1 << codeSize) - 1);
			buffer >>>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1) {
				break;
			}
			if (old == -1) {
				first = suffix[code];
				out[n++] = first;
				old = code;
				continue;
			}
			int sp = 0, c = code;
			if (code >= next) { // the code being defined: old's string and its first byte
				stack[sp++] = first;
				c = old;
			}
			// Codes above clear are table entries. Their suffixes are pushed in reverse until a
			// root code remains.
			while (c > clear) {
				stack[sp++] = suffix[c];
				c = prefix[c];
			}
			first = suffix[c];
			stack[sp++] = first;
			// Once 4096 entries exist, no more are added and codes stay 12 bits until a clear
			// code.
			if (next < 4096) {
				prefix[next] = old;
				suffix[next] = first;
				if (++next == 1 << codeSize && codeSize < 12) {
					codeSize++;
				}
			}
			while (sp > 0 && n < count) {
				out[n++] = stack[--sp];
			}
			old = code;
		}
		return out;
	}
}
