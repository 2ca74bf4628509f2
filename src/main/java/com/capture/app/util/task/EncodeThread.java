/*
 * Runs an encode on its own thread: it creates the parent folder, opens the output, writes the
 * header, then for each frame converts the pixels to Colors with a map of distinct colours, passes
 * them with the frame's delay to the encoder and reports progress. The trailer is written only
 * when not cancelled; on cancel or any Throwable the partial file is deleted. The handler can be
 * replaced while running, and messages sent while it is null are lost.
 */
package com.capture.app.util.task;

import android.os.Handler;

import app.screen.capture.media.encoder.Color;
import app.screen.capture.media.encoder.Encoder;
import com.capture.app.gallery.GalleryItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** Encodes the gallery frames into one file; reports what=1 per frame and what=2 with the File or the Throwable. */
public final class EncodeThread extends Thread {
	/**
	 * Read once per message in send, so it may be swapped or cleared from another thread.
	 */
	public volatile Handler handler;
	/**
	 * Checked before each frame; a cancelled run sends no what=2 message.
	 */
	public volatile boolean cancelled;
	// frames written so far, read by the UI thread
	public volatile int progress;
	public final int total;
	private final ArrayList<GalleryItem> frames;
	private final File output;
	private final Encoder job;
	private final int maxColors;
	private final int width;
	private final int height;

	public EncodeThread(ArrayList<GalleryItem> frames, File output, Encoder job, int maxColors, int width, int height) {
		// Copied so gallery edits during the encode do not change the frames or total.
		this.frames = new ArrayList<>(frames);
		this.total = this.frames.size();
		this.output = output;
		this.job = job;
		this.maxColors = maxColors;
		this.width = width;
		this.height = height;
	}

	/** One new Color per ARGB pixel (alpha dropped); the distinct colours go into palette unless it is null. */
	public static Color[] toColors(int[] argb, HashMap<Color, Integer> palette) {
		// Example: 0x80FF8000 becomes (255, 128, 0). Every palette value is 0; equal colours
		// collapse into one key through Color.equals.
		final Color[] img = new Color[argb.length];
		for (int i = 0; i < argb.length; i++) {
			final int p = argb[i];
			img[i] = new Color(p >> 16 & 0xFF, p >> 8 & 0xFF, p & 0xFF);
			if (palette != null) palette.put(img[i], 0);
		}
		return img;
	}

	@Override
	public void run() {
		// Stays output on success; any Throwable replaces it, so result != output means failure.
		Object result = output;
		OutputStream out = null;
		try {
			final File dir = output.getParentFile();
			if (dir != null) dir.mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(output));
			job.writeHeader(out);
			for (GalleryItem item : frames) {
				if (cancelled) break;
				final HashMap<Color, Integer> palette = new HashMap<>();
				final Color[] img = toColors(item.readPixels(), palette);
				// Every frame is written at (0, 0) with the constructor's width and height, not
				// the item's own size.
				job.writeFrame(img, palette, 0, 0, width, height, item.getDelay(), maxColors);
				progress++;
				send(1, null);
			}
			if (!cancelled) job.writeTrailer(output);
			// Closing flushes the buffer, so a failed final write still counts as a failure.
			out.close();
		} catch (Throwable t) {
			result = t;
		}
		// A failure can leave out open, so it is closed before deleting.
		if (cancelled || result != output) {
			// drop the partial file
			if (out != null) try {
				out.close();
			} catch (IOException ignored) {
			}
			output.delete();
		}
		// what=2 carries the output File on success or the Throwable on failure.
		if (!cancelled) send(2, result);
	}

	private void send(int what, Object obj) {
		final Handler h = handler;
		if (h != null) h.sendMessage(h.obtainMessage(what, obj));
	}
}
