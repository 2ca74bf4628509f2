/*
 * Describes one recorded frame file with its size and timing. getDelay scales the recorded
 * duration by the speed that GalleryAdapter sets, and readPixels loads the whole file and turns
 * its RGBA bytes into ARGB ints for the encoders and the preview loader.
 */
package com.capture.app.gallery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** One recorded frame: a .raw file of width * height RGBA pixels, rows top to bottom. */
public final class GalleryItem {
	/**
	 * Position in the recording; export file names use it.
	 */
	public final int index;
	public final File file;
	public final int width;
	public final int height;
	public final long timestamp;
	/** How long the frame shows, in ms, as recorded. */
	public final int duration;
	/** True for the reverse copies appended by the gallery. */
	public final boolean generated;
	/** Playback speed in percent set by GalleryAdapter.applySpeed; 0 plays as recorded. */
	public int speed;

	public GalleryItem(int index, File file, int width, int height, long timestamp, int duration, boolean generated) {
		this.index = index;
		this.file = file;
		this.width = width;
		this.height = height;
		this.timestamp = timestamp;
		this.duration = duration;
		this.generated = generated;
	}

	/** The frame's delay in ms at its speed: 200 percent halves it. */
	public final int getDelay() {
		// Example: duration 100 at speed 50 gives 200, at speed 300 gives 33 (truncated); the long
		// product avoids overflow.
		return speed > 0 ? (int) (duration * 100L / speed) : duration;
	}

	/** Reads the frame's pixels as ARGB ints, row by row. */
	public final int[] readPixels() throws IOException {
		return readPixels(file, width, height);
	}

	/** Reads a .raw frame of the given size as ARGB ints, row by row. */
	public static int[] readPixels(File file, int width, int height) throws IOException {
		// The whole frame is read into memory; width * height * 4 must fit in an int.
		final byte[] rgba = new byte[width * height * 4];
		try (InputStream in = new FileInputStream(file)) {
			int read = 0;
			// read may return fewer bytes than asked, so it loops; an early end of file throws,
			// and bytes past the frame size are never read.
			while (read < rgba.length) {
				final int count = in.read(rgba, read, rgba.length - read);
				if (count < 0) throw new IOException("Frame file too short: " + file);
				read += count;
			}
		}
		final int[] argb = new int[width * height];
		for (int i = 0, j = 0; i < argb.length; i++, j += 4) {
			// Bytes R, G, B, A become A<<24 | R<<16 | G<<8 | B: 0x10 0x20 0x30 0xFF gives
			// 0xFF102030.
			argb[i] = (rgba[j + 3] & 0xFF) << 24 | (rgba[j] & 0xFF) << 16 | (rgba[j + 1] & 0xFF) << 8 | (rgba[j + 2] & 0xFF);
		}
		return argb;
	}
}
