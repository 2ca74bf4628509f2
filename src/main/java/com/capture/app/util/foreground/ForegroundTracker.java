/*
 * Decodes .raw frames for the gallery views on one worker thread and hands the bitmaps back on the
 * main thread. loadPreview first records which path each view should show, then queues a job that
 * decodes (through a 24-entry cache keyed by path and sample step) and posts the result, which is
 * applied only if the view still wants that path. While interacting is true, jobs wait in held and
 * reset submits them in order; unregister throws away held jobs, wanted paths and cached bitmaps.
 */
package com.capture.app.util.foreground;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.capture.app.gallery.GalleryItem;
import com.capture.app.util.ui.PreviewView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import screen.capture.ViewUtils;

/**
 * Loads frame images off the main thread for the gallery's preview, thumbnail and strip. While
 * interacting (the strip moving, the page paused) new work is held until reset.
 */
public final class ForegroundTracker {
	public static final ForegroundTracker instance = new ForegroundTracker();

	/**
	 * Set by callers; loadPreview reads it under held's lock, so a job lands either in held or on
	 * the worker and is never lost to a concurrent reset.
	 */
	public volatile boolean interacting;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so jobs run one at a time in submission order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final ArrayList<Runnable> held = new ArrayList<>();
	/** The path each view should show last, so a late result for a reused view is dropped. */
	private final Map<ImageView, String> wanted = new WeakHashMap<>();
	/**
	 * The default size counts entries, so at most 24 bitmaps are cached.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<>(24);

	/**
	 * Shows the .raw frame in the preview (every previewSample-th pixel) and the thumbnail (every
	 * thumbSample-th pixel); either view may be null. The frame size is read from its name.
	 */
	public final void loadPreview(PreviewView preview, ImageView thumbnail, String rawPath, int thumbSample, int previewSample) {
		// Recorded before queueing, so a later call for the same view makes this job's result
		// stale.
		if (preview != null) wanted.put(preview, rawPath);
		if (thumbnail != null) wanted.put(thumbnail, rawPath);
		final Runnable job = () -> {
			final Bitmap previewBitmap = preview != null ? decode(rawPath, previewSample) : null;
			final Bitmap thumbBitmap = thumbnail != null ? decode(rawPath, thumbSample) : null;
			// Views are touched only on the main thread; a null bitmap from a failed decode clears
			// the view.
			main.post(() -> {
				if (preview != null && rawPath.equals(wanted.get(preview))) preview.setImageBitmap(previewBitmap);
				if (thumbnail != null && rawPath.equals(wanted.get(thumbnail))) thumbnail.setImageBitmap(thumbBitmap);
			});
		};
		synchronized (held) {
			if (interacting) held.add(job);
			else worker.execute(job);
		}
	}

	private Bitmap decode(String rawPath, int sample) {
		// Preview and thumbnail of one frame use different steps, so they are cached separately.
		final String key = rawPath + '#' + sample;
		Bitmap bitmap = cache.get(key);
		if (bitmap != null) return bitmap;
		// The second and third underscore-separated parts of the name are parsed as width and
		// height; a missing or non-numeric part lands in the catch and yields null.
		final String[] parts = new File(rawPath).getName().split("_");
		try {
			final int width = Integer.parseInt(parts[1]);
			final int height = Integer.parseInt(parts[2]);
			final int[] pixels = GalleryItem.readPixels(new File(rawPath), width, height);
			// A step below 1 is treated as 1, which uses the pixels unsampled.
			final int step = Math.max(1, sample);
			final int w = Math.max(1, width / step);
			final int h = Math.max(1, height / step);
			final int[] sampled = step == 1 ? pixels : new int[w * h];
			if (step > 1) for (int y = 0; y < h; y++) {
				// Nearest sampling: a 320x240 frame at step 4 becomes 80x60, and pixel (x, y) is
				// taken from (4x, 4y).
				for (int x = 0; x < w; x++) sampled[y * w + x] = pixels[y * step * width + x * step];
			}
			bitmap = Bitmap.createBitmap(sampled, w, h, Bitmap.Config.ARGB_8888);
			cache.put(key, bitmap);
			return bitmap;
		} catch (Exception e) {
			Log.w(ViewUtils.tag, "Cannot load " + rawPath, e);
			return null;
		}
	}

	/** Ends the interaction and runs the held work. */
	public final void reset() {
		synchronized (held) {
			interacting = false;
			// Held jobs go to the worker in the order they were queued, under the same lock that
			// loadPreview checks.
			for (Runnable job : held) worker.execute(job);
			held.clear();
		}
	}

	/** Drops the held work and the cached images of a page that goes. */
	public final void unregister(Activity activity) {
		synchronized (held) {
			held.clear();
		}
		// Jobs already on the worker still run, but their views are no longer in wanted, so their
		// results are dropped.
		wanted.clear();
		cache.evictAll();
	}
}
