/*
 * Plays frames from a FrameDecoder (a GIF or APNG file, or a copy of the gallery's items) onto a
 * SurfaceHolder via FrameRenderer. The constructor loads the source and its first frame;
 * surfaceCreated starts a thread running play, and surfaceDestroyed clears that thread field,
 * wakes it and joins it, so drawing stops before the surface goes. Frame index, stepping and
 * waiting all happen under lock; setPreviewing and surfaceDestroyed notify it to wake the thread.
 * A failed load leaves decoder null, so hasFrame is false and play ends at once.
 */
package screen.capture;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.capture.app.gallery.GalleryAdapter;
import com.capture.app.gallery.GalleryItem;

import java.util.ArrayList;

import screen.capture.playback.FrameDecoder;
import screen.capture.playback.FrameRenderer;
import screen.capture.playback.PlaybackCallback;

/** Loops a GIF, an animated PNG or the gallery's frames onto a SurfaceHolder while its surface exists. */
public final class AnimationPlayer implements SurfaceHolder.Callback {
	/** Shortest wait between two frames, in ms, so zero delays do not spin. */
	private static final int MIN_WAIT = 10;

	public PlaybackCallback callback;
	/**
	 * Set by the caller; the callbacks never store the holder they receive, and redraw draws
	 * through this field.
	 */
	public SurfaceHolder surfaceHolder;
	public FrameDecoder decoder;
	public FrameRenderer renderer;
	/** The frame on screen; null when nothing could be decoded. */
	public volatile Bitmap currentFrame;
	/** Frames played past since the start, across loops. */
	public volatile int frameCount;
	/** Sum of those frames' delays in ms. */
	public volatile int elapsedMs;
	/** True while playback is held on the current frame. */
	public volatile boolean previewing = true;

	private final Object lock = new Object();
	/**
	 * Index of the frame on screen; read and changed only under lock.
	 */
	private int index;
	/**
	 * The live playback thread; play runs only while this still refers to it, so clearing it is
	 * the stop signal.
	 */
	private Thread thread;

	/** Loads the source (a GIF or PNG file at path, or with frames the gallery's items) and its first frame. */
	public AnimationPlayer(PlaybackCallback callback, String path, int bgColor, boolean gif, boolean png, boolean frames) {
		this.callback = callback;
		renderer = new FrameRenderer(bgColor);
		try {
			if (frames) {
				// A copy, so gallery edits during playback cannot shift the indexes.
				final ArrayList<GalleryItem> items = GalleryAdapter.instance.items;
				// A null list gives an empty copy: no frames, so advance returns -1 and play ends
				// at once.
				decoder = FrameDecoder.frames(items == null ? new ArrayList<>() : new ArrayList<>(items));
			} else if (gif || png)
				decoder = FrameDecoder.file(path, gif);
			// Inside the try, so a first frame that throws also discards the decoder.
			if (decoder != null) currentFrame = decoder.getFrame(0);
		} catch (Throwable e) {
			decoder = null;
		}
	}

	public boolean hasFrame() {
		return currentFrame != null;
	}

	/** Holds playback on the current frame (true) or lets it run (false). */
	public void setPreviewing(boolean previewing) {
		synchronized (lock) {
			this.previewing = previewing;
			// Wakes play so pausing and resuming take effect without waiting out a delay.
			lock.notifyAll();
		}
	}

	/** Steps to the next frame (wrapping): adds the left frame's delay to elapsedMs, counts it, draws; returns the new frame's delay, or -1 with no frames. */
	public int advance() {
		synchronized (lock) {
			final FrameDecoder d = decoder;
			final int count = d == null ? 0 : d.getFrameCount();
			if (count < 1) return -1;
			// Example with delays 100 and 50: from index 0, elapsedMs gains 100, index becomes 1
			// and 50 is returned; the next call adds 50, wraps to 0 and returns 100. Negative
			// delays count as 0.
			elapsedMs += Math.max(0, d.getDelay(index));
			frameCount++;
			index = (index + 1) % count;
			// A frame that fails to decode leaves the previous one on screen.
			final Bitmap next = d.getFrame(index);
			if (next != null) currentFrame = next;
			redraw();
			return Math.max(0, d.getDelay(index));
		}
	}

	/** Draws the current frame, if the surface gives a canvas. */
	public void redraw() {
		final FrameRenderer r = renderer;
		if (r != null) r.draw(surfaceHolder, currentFrame);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (lock) {
			// A second surfaceCreated while playback runs is ignored.
			if (thread != null) return;
			thread = new Thread(this::play, "AnimationPlayer");
			thread.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		redraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		final Thread t;
		synchronized (lock) {
			t = thread;
			// Clearing the field is the stop signal, and notifyAll ends any wait; the join then
			// runs outside the lock, because play needs the lock to see the change and exit.
			thread = null;
			lock.notifyAll();
		}
		if (t == null) return;
		try {
			t.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	/** The playback thread: draws, then advances at each frame's delay unless previewing; ends when stopped or released. */
	private void play() {
		redraw();
		// due is the time in ms when the current frame has shown long enough; 0 means not yet
		// scheduled.
		long due = 0;
		try {
			synchronized (lock) {
				while (thread == Thread.currentThread() && decoder != null && decoder.getFrameCount() > 0) {
					if (previewing) {
						lock.wait();
						// After resuming, the current frame gets its full delay again.
						due = 0;
						continue;
					}
					final long now = System.nanoTime() / 1000000L;
					// Example: a 40 ms frame at now 1000 is due at 1040; a 0 ms delay waits
					// MIN_WAIT. The next due is measured from when advance runs, not from the
					// previous due, so lateness is not caught up.
					if (due == 0) due = now + Math.max(MIN_WAIT, decoder.getDelay(index));
					// wait releases the lock so setPreviewing, advance and surfaceDestroyed can
					// run; every wakeup loops and rechecks all conditions.
					if (now < due) lock.wait(due - now);
					else due = now + Math.max(MIN_WAIT, advance());
				}
			}
		} catch (InterruptedException ignored) {
		} catch (RuntimeException e) {
			// A failing frame ends playback but never the app.
		}
	}
}
