/*
 * The frame window's view: it sizes itself from ViewUtils, draws its border with the shared margin
 * as stroke width, and turns drags into OverlayController.move calls. On touch down it records the
 * raw pointer and the overlay's position. Each move or up then places the overlay at that start
 * position plus the pointer's travel.
 */
package screen.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.selmevan.screentogiffree.R;

import screen.capture.ViewUtils;

/** The capture frame: a border margin px wide around a clear inside, dragged to move the overlay. */
public final class FloatingView extends View {
	private final Paint border = new Paint();
	private OverlayController controller;
	private float downX, downY;
	private int startX, startY;

	public FloatingView(Context context) {
		super(context);
		border.setColor(context.getResources().getColor(R.color.frame, null));
		border.setStyle(Paint.Style.STROKE);
	}

	public final void setOverlayController(OverlayController controller) {
		this.controller = controller;
	}

	@Override
	protected final void onMeasure(int widthSpec, int heightSpec) {
		// Ignores the measure specs: the size always comes from ViewUtils, using the collapsed
		// height when collapsed.
		setMeasuredDimension(ViewUtils.overlayWidth, ViewUtils.collapsed ? ViewUtils.collapsedHeight : ViewUtils.overlayHeight);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// A stroke is centred on its path, so insetting by half its width keeps the whole border
		// inside the view.
		final float half = ViewUtils.margin / 2f;
		border.setStrokeWidth(ViewUtils.margin);
		canvas.drawRect(half, half, getWidth() - half, getHeight() - half, border);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Raw coordinates are relative to the screen, so they do not shift as the window
				// itself moves.
				downX = event.getRawX();
				downY = event.getRawY();
				startX = ViewUtils.overlayX;
				startY = ViewUtils.overlayY;
				// Returning true on down is needed to receive the move and up events that follow.
				return true;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Starting at x 100 with the pointer down at raw x 500 and now at 560, the overlay
				// moves to x 160.
				if (controller != null) controller.move(startX + Math.round(event.getRawX() - downX), startY + Math.round(event.getRawY() - downY));
				return true;
		}
		return super.onTouchEvent(event);
	}
}
