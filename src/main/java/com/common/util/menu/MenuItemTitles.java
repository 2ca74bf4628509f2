/*
 * Groups two unrelated static helpers: appending a suffix to a menu item's title, and adding a
 * rounded share of a diffusion error to one colour channel.
 */
package com.common.util.menu;

import android.view.MenuItem;

/** Small helpers: menu item titles with a suffix, and error diffusion for one colour channel. */
public final class MenuItemTitles {
	private MenuItemTitles() {
	}

	/** Sets the item's title to title + suffix, e.g. "Speed" and " 0.50X". */
	public static void appendTitle(String title, String suffix, MenuItem item) {
		item.setTitle(title + suffix);
	}

	/**
	 * value + error * weight / scale, rounded to nearest with halves away from zero (3.5 gives 4,
	 * -3.5 gives -4), then clamped to 0..255. scale must be positive.
	 */
	public static int diffuse(int error, int weight, int scale, int value) {
		// Computed in long so a large error times weight cannot overflow.
		final long scaled = (long) error * weight;
		// Example: error 7, weight 7, scale 16 gives 49/16 = 3.06, rounded to 3; error -8 gives
		// -56/16 = -3.5, rounded to -4.
		final long share = (Math.abs(scaled) * 2 + scale) / (2L * scale);
		final long result = value + (scaled < 0 ? -share : share);
		return (int) Math.max(0, Math.min(255, result));
	}
}
