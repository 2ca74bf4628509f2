/*
 * Shows a horizontal progress bar inside an AppDialog; the caller feeds it done and total counts
 * through setProgress.
 */
package com.capture.app.util.ui;

import android.content.Context;
import android.widget.ProgressBar;

/** Shows how many frames an export has done. */
public final class ProgressDialog extends AppDialog {
	public final ProgressBar bar;

	public ProgressDialog(Context context, boolean cancelable) {
		super(context);
		setCancelable(cancelable);
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// 24 dp of side padding: at density 2 that is 48 px.
		final int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
		bar.setPadding(padding, 0, padding, 0);
		setView(bar);
	}

	public final void setProgress(int done, int total) {
		// Max is set before progress, since a ProgressBar clamps progress to its current max.
		bar.setMax(total);
		bar.setProgress(done);
	}
}
