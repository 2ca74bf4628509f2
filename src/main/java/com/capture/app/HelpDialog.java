/*
 * Builds the help dialog by setting its title and message from string resources in the
 * constructor; it appears only when the caller shows it.
 */
package com.capture.app;

import android.app.Activity;

import com.capture.app.util.ui.AppDialog;
import com.selmevan.screentogiffree.R;

/** Explains recording, the gallery's gestures and exporting. */
public final class HelpDialog extends AppDialog {
	public HelpDialog(Activity activity) {
		super(activity);
		setTitle(R.string.help_title);
		setMessage(activity.getString(R.string.help));
	}
}
