/*
 * Paints frames onto a surface: draw(holder) locks the canvas, passes it to draw(canvas) and
 * always posts it back, while fit computes the centred, aspect-preserving target rectangle.
 * release nulls the paint, and every draw checks it under the same lock, so no drawing happens
 * once the renderer is released.
 */
package screen.capture.playback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.SurfaceHolder;

/** Draws a bitmap scaled to fit and centred on a background colour onto a SurfaceHolder. */
public final class FrameRenderer {
	public final int bgColor;
	/**
	 * Bitmap filtering smooths frames when they are scaled.
	 */
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();

	public FrameRenderer(int bgColor) {
		this.bgColor = bgColor;
	}

	/** Draws the bitmap (only the background when null); false when released or no canvas is given. */
	public synchronized boolean draw(SurfaceHolder holder, Bitmap bitmap) {
		if (holder == null || paint == null) return false;
		final Canvas canvas = holder.lockCanvas();
		// lockCanvas returns null when the surface is not ready, for example before it has been
		// created.
		if (canvas == null) return false;
		try {
			draw(canvas, bitmap);
		} finally {
			// Posting in finally unlocks the canvas even after a throw, so the surface stays
			// usable.
			holder.unlockCanvasAndPost(canvas);
		}
		return true;
	}

	/** Fills the canvas with the background and draws the bitmap fitted and centred on it. */
	public synchronized void draw(Canvas canvas, Bitmap bitmap) {
		if (paint == null) return;
		// SRC mode replaces pixels, so a transparent background clears the canvas rather than
		// blending over it.
		canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
		if (bitmap == null || bitmap.isRecycled()) return;
		fit(bitmap.getWidth(), bitmap.getHeight(), canvas.getWidth(), canvas.getHeight(), dst);
		canvas.drawBitmap(bitmap, null, dst, paint);
	}

	/** Sets out to the largest w x h rectangle that fits the width x height area, centred in it. */
	public static void fit(int w, int h, int width, int height, RectF out) {
		// 480 x 360 in 1080 x 1920 gives scale min(2.25, 5.33) = 2.25, so the bitmap is drawn 1080
		// x 810 with its top at 555; a zero size gives an empty rectangle at the centre.
		final float scale = w <= 0 || h <= 0 ? 0 : Math.min((float) width / w, (float) height / h);
		final float left = (width - w * scale) / 2, top = (height - h * scale) / 2;
		out.set(left, top, left + w * scale, top + h * scale);
	}

	/** Drops the paint; later draws do nothing. */
	public synchronized void release() {
		paint = null;
	}
}
