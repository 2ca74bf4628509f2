/*
 * Serves as the single shared model and adapter for the gallery strip: it holds the frame list,
 * the current index and an optional marked range. Each bound row is a square ImageView whose tag
 * holds its position, whose background shows selection or marking, and whose pixels are loaded
 * asynchronously through ForegroundTracker. Callers set inflater, selectionDrawable and the
 * listeners before binding. After taking a row out of items they call onItemRemoved and
 * updateSelection, so the marks and the current frame follow the remaining rows.
 */
package com.capture.app.gallery;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.capture.app.util.foreground.ForegroundTracker;

import java.util.ArrayList;

/** The gallery's strip of frames: one thumbnail a row, the current frame and the marked range shown. */
public final class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.Holder> {
	/**
	 * The one shared instance; AnimationPlayer copies its items when playing the gallery.
	 */
	public static final GalleryAdapter instance = new GalleryAdapter();

	/**
	 * May be null; getCount and getItem then treat the list as empty.
	 */
	public ArrayList<GalleryItem> items = new ArrayList<>();
	/** The frame size shared by all frames, -1 before a load. */
	public int width = -1;
	public int height = -1;
	public int currentIndex;
	/**
	 * -1 means nothing is marked; markEnd -1 with markStart set marks that single row.
	 */
	public int markStart = -1;
	public int markEnd = -1;
	public LayoutInflater inflater;
	public Drawable selectionDrawable;
	public View.OnClickListener clickListener;
	public View.OnLongClickListener longClickListener;
	private final Drawable markedDrawable = new ColorDrawable(Color.GRAY);

	public static final class Holder extends RecyclerView.ViewHolder {
		public final ImageView image;

		public Holder(ImageView image) {
			super(image);
			this.image = image;
		}
	}

	public final int getCount() {
		return items == null ? 0 : items.size();
	}

	public final GalleryItem getItem(int index) {
		return index > -1 && index < getCount() ? items.get(index) : null;
	}

	@Override
	public final int getItemCount() {
		return getCount();
	}

	@Override
	public final Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ImageView image = new ImageView(parent.getContext());
		// A 64 dp square: at density 2 it is 128 px, with 8 px padding on each side.
		final int size = (int) (64 * parent.getResources().getDisplayMetrics().density);
		image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
		image.setPadding(size / 16, size / 16, size / 16, size / 16);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return new Holder(image);
	}

	@Override
	public final void onBindViewHolder(Holder holder, int position) {
		final ImageView image = holder.image;
		// The shared click listeners find the row through this tag.
		image.setTag(position);
		image.setOnClickListener(clickListener);
		image.setOnLongClickListener(longClickListener);
		// The current frame's background wins over the marked one.
		image.setBackground(position == currentIndex ? selectionDrawable : isMarked(position) ? markedDrawable : null);
		// Cleared first so a reused view does not show the previous row's frame while the new one
		// loads.
		image.setImageDrawable(null);
		final GalleryItem item = getItem(position);
		// Thumbnail only, sampling every 4th pixel; no preview view is passed.
		if (item != null) ForegroundTracker.instance.loadPreview(null, image, item.file.getPath(), 4, 1);
	}

	/** Whether the row lies between the start mark and the end mark (the start alone while no end is set). */
	public final boolean isMarked(int position) {
		if (markStart < 0) return false;
		final int end = markEnd < 0 ? markStart : markEnd;
		// The marks may be in either order: start 5 and end 2 mark rows 2 to 5.
		return position >= Math.min(markStart, end) && position <= Math.max(markStart, end);
	}

	/** Tells the list that the row at position is gone and moves the marks with the rows after it. */
	public final void onItemRemoved(int position) {
		notifyItemRemoved(position);
		markStart = shiftMark(markStart, position);
		markEnd = shiftMark(markEnd, position);
	}

	/**
	 * A mark after the removed row moves back one; a mark at or before it stays, then is clamped
	 * to the last row. Example: marks 3 and 7, remove 5, gives 3 and 6. With the list empty the
	 * mark becomes -1, which clears it.
	 */
	private int shiftMark(int mark, int removed) {
		if (mark < 0) return mark;
		if (mark > removed) mark--;
		return Math.min(mark, getCount() - 1);
	}

	/** Keeps the current index on the same frame, or on a valid one if it went; true when the index changed. */
	public final boolean updateSelection(int removed) {
		// Example: current 4, removed 2 gives 3; removing the current row keeps the index, now on
		// the next frame, or on the last one when it was at the end.
		final int old = currentIndex;
		if (currentIndex > removed) currentIndex--;
		if (currentIndex >= getCount()) currentIndex = getCount() - 1;
		if (currentIndex < 0) currentIndex = 0;
		return currentIndex != old;
	}

	/** Sets the speed in percent on the marked frames; 0 plays them as recorded again. */
	public final void applySpeed(int percent) {
		if (markStart < 0) return;
		final int end = markEnd < 0 ? markStart : markEnd;
		// The range is clamped to the list, so marks left beyond the end do not throw.
		for (int i = Math.max(0, Math.min(markStart, end)), last = Math.min(Math.max(markStart, end), getCount() - 1); i <= last; i++) {
			items.get(i).speed = percent;
		}
	}
}
