/*
 * A single shared recorder. requestProjection asks for capture, and the projection, size, reader
 * and display fields are set from outside. The image reader's callback crops at most one image per
 * frame interval into a Frame and queues it. A CaptureThread drains the queue, holding each frame
 * in pending until the next one arrives so its duration can go into the written file's name.
 * stopRecording clears running, halts and joins that thread, flushes the rest of the queue under
 * the same lock, writes the last frame up to the stop time and posts message 102 with FALSE.
 */
package screen.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.Log;

import com.selmevan.screentogiffree.GalleryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the screen through a media projection: each accepted image is cropped to the capture
 * frame and queued, and the capture thread writes the frames to RAW/<millis>_<w>_<h>_<ms>.raw.
 */
public final class ScreenRecorder implements ImageReader.OnImageAvailableListener {
	/**
	 * One recorder for the process; the overlay and the pages share its public fields.
	 */
	public static final ScreenRecorder INSTANCE = new ScreenRecorder();

	public MediaProjectionManager projectionManager;
	public MediaProjection projection;
	public int density;
	public int width;
	public int height;
	public int frameRate;
	/**
	 * When false, whole images are kept and the crop fields are ignored.
	 */
	public boolean cropping;
	/**
	 * Whether the crop coordinates, which are in screen pixels, are divided by scale to reach
	 * image pixels.
	 */
	public boolean scaling = true;
	/**
	 * The capture frame, in screen pixels, that cropRect maps into each image.
	 */
	public int cropX;
	public int cropY;
	public int cropWidth;
	public int cropHeight;
	/** Screen pixels per captured pixel. */
	public float scale = 1;
	public int frameTimeMs;
	/**
	 * The smallest gap between kept images; capture drops images that arrive sooner.
	 */
	public long frameIntervalNs;
	/**
	 * The System.nanoTime at which the next image may be kept.
	 */
	public long nextFrameNs;
	/**
	 * Set by stopRecording; the last frame's duration ends here.
	 */
	public long stopTimeNs;
	/**
	 * Counts queued frames; capture only ever increments it.
	 */
	public int frameCount;
	public ImageReader imageReader;
	public VirtualDisplay virtualDisplay;
	/** The overlay's handler: message 102 carries whether recording runs. */
	public Handler handler;
	public CaptureThread captureThread;
	/**
	 * Volatile because it is cleared by stopRecording and read on the image callback's thread.
	 */
	public volatile boolean running;
	/**
	 * Handed from the image callback to the capture thread. The queue is unbounded, so frames wait
	 * in memory until they are written.
	 */
	public final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
	/** Where frames are written and the gallery is opened from. */
	public Context context;
	/** The newest frame written by nobody yet: its duration is known only when the next one comes. */
	private Frame pending;

	/** One captured image: tightly packed RGBA rows, top to bottom. */
	public static final class Frame {
		/**
		 * timeNs is on the monotonic clock and gives durations; timeMs is wall-clock time and goes
		 * into the file name.
		 */
		public final long timeNs;
		public final long timeMs;
		public final int width;
		public final int height;
		public final byte[] rgba;

		public Frame(long timeNs, long timeMs, int width, int height, byte[] rgba) {
			this.timeNs = timeNs;
			this.timeMs = timeMs;
			this.width = width;
			this.height = height;
			this.rgba = rgba;
		}
	}

	/** Asks the user for screen capture; the page gets the answer in onActivityResult. */
	public final void requestProjection(Activity activity, int code) {
		// Keeps the application context rather than the page, so later writes and launches do not
		// depend on the page still existing.
		context = activity.getApplicationContext();
		projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), code);
	}

	@Override
	public final void onImageAvailable(ImageReader reader) {
		// acquireLatestImage discards older buffered images, so a slow callback skips to the
		// newest image.
		final Image image = reader.acquireLatestImage();
		if (image == null) return;
		try {
			capture(image);
		} finally {
			// Closing in finally returns the buffer to the reader even when capture throws; the
			// reader hands out no more images once its maximum are held open.
			image.close();
		}
	}

	/** Queues the image as a frame unless it comes before the next frame is due. */
	public final void capture(Image image) {
		final long now = System.nanoTime();
		if (!running || now < nextFrameNs) return;
		// Keeps the frame rate's cadence; after a pause with no images it starts over from now.
		nextFrameNs = nextFrameNs + frameIntervalNs > now ? nextFrameNs + frameIntervalNs : now + frameIntervalNs;
		final Rect crop = cropRect(image.getWidth(), image.getHeight());
		final Image.Plane plane = image.getPlanes()[0];
		final ByteBuffer buffer = plane.getBuffer();
		// Four bytes per pixel from plane 0. Rows are copied without the stride's padding, so the
		// frame is tightly packed.
		final int rowBytes = crop.width() * 4;
		final byte[] rgba = new byte[rowBytes * crop.height()];
		for (int y = 0; y < crop.height(); y++) {
			// Each row begins rowStride bytes per line down and pixelStride bytes per column
			// across; for example, crop.left 10 with pixel stride 4 skips 40 bytes of the row.
			buffer.position((crop.top + y) * plane.getRowStride() + crop.left * plane.getPixelStride());
			buffer.get(rgba, y * rowBytes, rowBytes);
		}
		// An empty crop still queues a 0 x 0 frame with no bytes.
		frames.add(new Frame(now, System.currentTimeMillis(), crop.width(), crop.height(), rgba));
		frameCount++;
	}

	/** The capture frame in the image's pixels: divided by scale when the reader was made smaller. */
	public final Rect cropRect(int imageWidth, int imageHeight) {
		if (!cropping) return new Rect(0, 0, imageWidth, imageHeight);
		final float divisor = scaling ? scale : 1;
		// With scale 2, cropX 101 and cropWidth 481, left rounds to 51 and right becomes 51 + 240
		// = 291.
		final Rect rect = new Rect(Math.round(cropX / divisor), Math.round(cropY / divisor), 0, 0);
		rect.right = rect.left + (int) (cropWidth / divisor);
		rect.bottom = rect.top + (int) (cropHeight / divisor);
		// intersect clips the rectangle to the image but leaves it unchanged when they do not
		// overlap, so it is emptied here instead.
		if (!rect.intersect(0, 0, imageWidth, imageHeight)) rect.setEmpty();
		return rect;
	}

	/** Writes the frame before this one, whose duration is now known, and holds this one. */
	private synchronized void take(Frame next) {
		// Called both from the capture thread and from stopRecording's flush; the lock keeps the
		// two from interleaving on pending.
		if (pending != null) write(pending, next.timeNs);
		pending = next;
	}

	private void write(Frame frame, long endNs) {
		final File dir = context.getExternalFilesDir("RAW");
		// Whole milliseconds until the next frame, never negative; for example, 1 000 000 000 ns
		// to 1 099 500 000 ns gives 99.
		final long durationMs = Math.max(0, (endNs - frame.timeNs) / 1000000L);
		// The duration is zero-padded to eight digits, so a 480 x 360 frame lasting 99 ms ends in
		// _480_360_00000099.raw.
		final String name = String.format(Locale.US, "%d_%d_%d_%08d.raw", frame.timeMs, frame.width, frame.height, durationMs);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(frame.rgba);
		} catch (IOException e) {
			// A failed write is only logged; that frame is missing from the output while recording
			// carries on.
			Log.e(ViewUtils.tag, "Cannot write " + name, e);
		}
	}

	/** Writes queued frames in the background for one recording. */
	public final class CaptureThread extends Thread {
		/**
		 * Volatile so that a halt from another thread is seen by the loop.
		 */
		private volatile boolean halted;

		public CaptureThread() {
			synchronized (ScreenRecorder.this) {
				// Each recording starts with no frame held.
				pending = null;
			}
		}

		@Override
		public final void run() {
			// Deletes earlier .raw files before writing, so an earlier recording's frames are not
			// mixed in with this one's.
			final File[] old = context != null ? context.getExternalFilesDir("RAW").listFiles() : null;
			if (old != null) for (File file : old) {
				if (file.getName().endsWith(".raw")) file.delete();
			}
			while (!halted) {
				try {
					// The 50 ms timeout lets the loop check halted even when no frames arrive.
					final Frame frame = frames.poll(50, TimeUnit.MILLISECONDS);
					if (frame != null) take(frame);
				} catch (InterruptedException e) {
					// halt interrupts the wait, which ends the thread; frames still queued are
					// left for stopRecording to flush.
					return;
				}
			}
		}

		public final void halt() {
			halted = true;
			// The interrupt wakes a thread blocked in poll at once, instead of after the timeout.
			interrupt();
		}
	}

	/** Stops the virtual display, the image reader and the projection. */
	public final void release() {
		if (virtualDisplay != null) virtualDisplay.release();
		if (imageReader != null) imageReader.close();
		if (projection != null) projection.stop();
		// Nulling the fields makes a second call do nothing.
		virtualDisplay = null;
		imageReader = null;
		projection = null;
	}

	/** Ends the recording and writes what is left; unless priming, the gallery opens on the frames. */
	public final void stopRecording(boolean priming) {
		// Clearing running first stops capture from accepting new images while the rest shuts
		// down.
		running = false;
		stopTimeNs = System.nanoTime();
		if (captureThread != null) {
			captureThread.halt();
			try {
				// join waits until the thread has stopped calling take, so the flush below does
				// not compete with it for frames.
				captureThread.join();
			} catch (InterruptedException ignored) {
			}
		}
		// Drains what the thread left behind, under the same lock that take uses.
		if (context != null) synchronized (this) {
			Frame frame;
			while ((frame = frames.poll()) != null) take(frame);
			// The last frame lasts until the stop.
			if (pending != null) write(pending, stopTimeNs);
			pending = null;
		}
		// FALSE tells the overlay's handler that recording has stopped.
		if (handler != null) handler.obtainMessage(102, Boolean.FALSE).sendToTarget();
		// The gallery opens from the application context, so start adds the new-task flag.
		if (!priming && context != null) IntentUtils.launch(context, GalleryActivity.class);
	}
}
