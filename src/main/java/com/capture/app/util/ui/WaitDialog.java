/*
 * Builds a spinner dialog that back and outside touches cannot dismiss, so the caller must dismiss
 * it when the work ends.
 */
package com.capture.app.util.ui;

import android.content.Context;
import android.widget.ProgressBar;

import com.selmevan.screentogiffree.R;

/** An indeterminate "please wait" while frames are exported. */
public final class WaitDialog extends AppDialog {
	public WaitDialog(Context context) {
		super(context);
		setCancelable(false);
		setMessage(context.getString(R.string.wait));
		setView(new ProgressBar(context));
	}
}
