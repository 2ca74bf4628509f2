/*
 * Pairs each page's theme with its ActivityTracker registration: apply sets the theme and
 * registers the page, and release unregisters it, so the two are called as a pair over the page's
 * life.
 */
package screen.capture;

import android.app.Activity;

/** Applies the pages' theme and tracks the page while it lives. */
public final class ThemeHelper {
	private ThemeHelper() {
	}

	/** Call before setContentView. */
	public static void apply(Activity activity) {
		// The theme must be set before any views are inflated, which is why apply has to come
		// before setContentView.
		activity.setTheme(android.R.style.Theme_Material_NoActionBar);
		ActivityTracker.register(activity);
	}

	public static void release(Activity activity) {
		ActivityTracker.unregister(activity);
	}
}
