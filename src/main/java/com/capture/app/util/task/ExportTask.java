/*
 * Writes each chosen frame as its own one-frame RGBA PNG in the public Pictures folder, named with
 * a single time stamp and the frame's index. The first failure deletes that frame's file, stops
 * the loop and sends what=3 with the Throwable; what=1002 follows in every case, so the caller can
 * always close its wait state.
 */
package com.capture.app.util.task;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.capture.app.gallery.GalleryItem;
import com.capture.app.util.encoder.png.PngEncoder;
import screen.capture.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** Saves the frames up to pos, or from pos on, as single PNG images in Pictures; ends with what=1002 and pos. */
public final class ExportTask extends Thread {
	private final ArrayList<GalleryItem> frames;
	private final int pos;
	private final boolean after;
	private final Handler handler;

	public ExportTask(ArrayList<GalleryItem> frames, int pos, boolean after, Handler handler) {
		this.frames = new ArrayList<>(frames);
		this.pos = pos;
		this.after = after;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			// one time stamp for the whole set
			final String stamp = TextUtils.formatDate(System.currentTimeMillis(), '_', '_', '_');
			// pos is included either way: with 10 frames and pos 3, after covers 3 to 9, otherwise
			// 0 to 3.
			final int last = after ? frames.size() - 1 : pos;
			for (int i = after ? pos : 0; i <= last; i++) {
				final GalleryItem item = frames.get(i);
				final File file = new File(dir, stamp + "_" + item.index + ".png");
				try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
					// One frame, loops 0, four bytes per pixel; alpha is always written opaque.
					final PngEncoder png = new PngEncoder(item.width, item.height, 1, 0, 4, Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
					png.writeHeader(out);
					// A null palette skips collecting colours, which PngEncoder does not use.
					png.writeFrame(EncodeThread.toColors(item.readPixels(), null), null, 0, 0, item.width, item.height, item.getDelay(), -1);
					png.writeTrailer(file);
				} catch (Throwable t) {
					// Only the failing frame's file is removed; files already written stay.
					// Rethrowing stops the remaining frames.
					file.delete();
					throw t;
				}
			}
		} catch (Throwable t) {
			send(3, t);
		}
		// Sent after an error too, right after the what=3 message.
		send(1002, pos);
	}

	private void send(int what, Object obj) {
		if (handler != null) handler.sendMessage(handler.obtainMessage(what, obj));
	}
}
