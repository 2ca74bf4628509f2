/*
 * Owns the two overlay windows, the capture frame and the bar, through the WindowManager of the
 * service that created it. The constructor writes the real display size and density into ViewUtils
 * and installs the main-thread handler that ScreenRecorder reports to. move writes the position to
 * ViewUtils first, then places the frame there and the bar directly below it. The view and params
 * fields are set from outside, and move places only the windows whose view and params are both
 * set.
 */
package screen.overlay;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import screen.capture.ScreenRecorder;
import screen.capture.ViewUtils;

/** The overlay's two windows: the capture frame and the bar under it. */
public final class OverlayController {
	public WindowManager windowManager;
	public FloatingView floating;
	public SecondaryView secondary;
	public WindowManager.LayoutParams floatingParams;
	public WindowManager.LayoutParams secondaryParams;

	public OverlayController(Service service) {
		windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics includes the system bars, so it gives the full display size.
		windowManager.getDefaultDisplay().getRealMetrics(metrics);
		ViewUtils.screenWidth = metrics.widthPixels;
		ViewUtils.screenHeight = metrics.heightPixels;
		ViewUtils.screenDensity = metrics.densityDpi;
		// The recorder reports start (TRUE) and stop (FALSE) so the bar's button follows it.
		ScreenRecorder.INSTANCE.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == 102 && secondary != null) secondary.setRecording(Boolean.TRUE.equals(message.obj));
			}
		};
	}

	public final WindowManager.LayoutParams createLayoutParams(int x, int y, int width, int height, int flags, int gravity) {
		// From API 26, TYPE_APPLICATION_OVERLAY is the overlay window type apps may use; earlier
		// levels use TYPE_PHONE.
		final int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type, flags, PixelFormat.TRANSLUCENT);
		// x and y count from the edges that the gravity names.
		params.gravity = gravity;
		params.x = x;
		params.y = y;
		return params;
	}

	/** Moves the frame to x, y and the bar with it, and keeps the position for the next recording. */
	public final void move(int x, int y) {
		// The position is stored before the windowManager check, so it still applies next time
		// even when no windows exist.
		ViewUtils.overlayX = x;
		ViewUtils.overlayY = y;
		if (windowManager == null) return;
		if (floating != null && floatingParams != null) {
			floatingParams.x = x;
			floatingParams.y = y;
			windowManager.updateViewLayout(floating, floatingParams);
		}
		if (secondary != null && secondaryParams != null) {
			secondaryParams.x = x;
			// The bar's top is the frame's bottom: y 200 with height 360 puts it at 560, or at 248
			// when collapsed with the default height of 48.
			secondaryParams.y = y + (ViewUtils.collapsed ? ViewUtils.collapsedHeight : ViewUtils.overlayHeight);
			windowManager.updateViewLayout(secondary, secondaryParams);
		}
	}
}
