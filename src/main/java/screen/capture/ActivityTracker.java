/*
 * Tracks open activities in a static list whose methods synchronize on the class. Callers reading
 * the list must hold that same lock. refresh walks it to drop destroyed activities and close the
 * rest.
 */
package screen.capture;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The app's open pages, oldest first. Callers that read the list lock on this class. */
public final class ActivityTracker {
	public static final List<Activity> activities = new ArrayList<>();

	private ActivityTracker() {
	}

	public static synchronized void register(Activity activity) {
		// A duplicate register is ignored, so each activity appears once.
		if (!activities.contains(activity)) activities.add(activity);
	}

	public static synchronized void unregister(Activity activity) {
		activities.remove(activity);
	}

	/** Drops destroyed pages and closes the others, so that only the overlay stays on screen. */
	public static synchronized void refresh() {
		// Walks from the end so removing an entry does not skip the next one.
		for (int index = activities.size() - 1; index > -1; index--) {
			final Activity activity = activities.get(index);
			// Activities already finishing are left alone and stay listed until a later refresh
			// sees them destroyed.
			if (activity.isDestroyed()) activities.remove(index);
			else if (!activity.isFinishing()) IntentUtils.closeActivity(activity);
		}
	}
}
