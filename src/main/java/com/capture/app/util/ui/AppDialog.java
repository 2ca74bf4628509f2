/*
 * Subclasses AlertDialog with no added behaviour; the app's dialogs extend it and set themselves
 * up in their constructors.
 */
package com.capture.app.util.ui;

import android.app.AlertDialog;
import android.content.Context;

/** Base of the app's dialogs. */
public class AppDialog extends AlertDialog {
	public AppDialog(Context context) {
		super(context);
	}
}
