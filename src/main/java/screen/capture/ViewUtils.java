/*
 * Holds process-wide static settings that the overlay views, OverlayController and ScreenRecorder
 * read and write, plus the log tag and a clipboard helper. The screen fields hold defaults until
 * OverlayController overwrites them from the real display. The overlay fields carry the frame's
 * position and size from one recording to the next.
 */
package screen.capture;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** The recording settings shared by the overlay and the recorder, and small view helpers. */
public final class ViewUtils {
	/** Intent extra that tells MainActivity why it was opened (101: restart the overlay). */
	public static final String EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE";
	/**
	 * Serves as the log tag and also as the clipboard label.
	 */
	public static final String tag = "ScreenCapture";

	/** Real display metrics, filled by OverlayController before use. */
	public static int screenWidth = 1080;
	public static int screenHeight = 1920;
	public static int screenDensity = 320;

	/** The capture frame's window position and size in px, and its border width. */
	public static int overlayX = 100;
	public static int overlayY = 200;
	public static int overlayWidth = 480;
	public static int overlayHeight = 360;
	public static int margin = 4;
	/**
	 * When true, the frame is drawn collapsedHeight tall and the bar sits below that height
	 * instead.
	 */
	public static boolean collapsed;
	public static int collapsedHeight = 48;

	public static int frameRate = 10;
	public static boolean cropping = true;

	private ViewUtils() {
	}

	/** Puts a text view's text on the clipboard. */
	public static void copyText(View view) {
		if (!(view instanceof TextView)) return;
		final ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// getSystemService may return null, in which case nothing is copied.
		if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(tag, ((TextView) view).getText()));
	}
}
