/*
 * Shows a bitmap scaled to fit while keeping its aspect ratio, a scale type fixed at construction;
 * ForegroundTracker sets the bitmap on the main thread.
 */
package com.capture.app.util.ui;

import android.content.Context;
import android.widget.ImageView;

/** Shows the selected frame fitted into the gallery's content area. */
public final class PreviewView extends ImageView {
	public PreviewView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
