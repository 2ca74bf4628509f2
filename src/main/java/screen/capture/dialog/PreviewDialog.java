/*
 * Builds an AlertDialog around an inflated layout, with the caller's theme and cancel behaviour,
 * all set in the constructor before the dialog is shown.
 */
package screen.capture.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

/** An alert dialog that shows a layout, such as the overlay permission explanation. */
public class PreviewDialog extends AlertDialog {
	public PreviewDialog(Context context, int theme, int layout, boolean cancelable) {
		super(context, theme);
		// With a null parent, the layout root's own layout parameters are dropped and the dialog
		// sizes the view.
		setView(LayoutInflater.from(context).inflate(layout, null));
		setCancelable(cancelable);
	}
}
