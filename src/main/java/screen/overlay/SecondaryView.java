/*
 * Builds a horizontal bar of three equal-width buttons and routes their clicks. The first button
 * starts or stops recording through the shared ScreenRecorder singleton, the second opens the
 * gallery, and the third stops the overlay service. The record button's label copies the
 * recorder's running flag when the bar is built. After that it changes only through setRecording,
 * so whoever starts or stops the recorder must call setRecording to keep the label in step.
 */
package screen.overlay;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selmevan.screentogiffree.GalleryActivity;
import com.selmevan.screentogiffree.OverlayService;
import com.selmevan.screentogiffree.R;
import com.selmevan.screentogiffree.RecordActivity;

import screen.capture.IntentUtils;
import screen.capture.ScreenRecorder;

/** The bar under the capture frame: Record (Stop while recording), Gallery and Close. */
public final class SecondaryView extends LinearLayout implements View.OnClickListener {
	public final Button record;
	public final Button gallery;
	public final Button close;
	private OverlayController controller;

	public SecondaryView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setBackgroundResource(R.color.bar);
		record = addButton(R.string.record);
		gallery = addButton(R.string.gallery);
		close = addButton(R.string.close);
		// Reads the singleton's state so that a bar rebuilt while a recording runs shows Stop
		// rather than Record.
		setRecording(ScreenRecorder.INSTANCE.running);
	}

	private Button addButton(int text) {
		final Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(this);
		// A width of 0 with weight 1 on each button splits the bar's width equally among the three
		// buttons.
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public final void setOverlayController(OverlayController controller) {
		this.controller = controller;
	}

	public final void setRecording(boolean recording) {
		record.setText(recording ? R.string.stop : R.string.record);
	}

	@Override
	public final void onClick(View view) {
		final Context context = getContext();
		if (view == record) {
			final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
			if (recorder.running) {
				// Stopping calls release before stopRecording(false); the recording test shows
				// that a stop from this button ends with the gallery opening.
				recorder.release();
				recorder.stopRecording(false);
			} else IntentUtils.launch(context, RecordActivity.class);
		} else if (view == gallery) IntentUtils.launch(context, GalleryActivity.class);
		else if (view == close) context.stopService(new Intent(context, OverlayService.class));
	}
}
