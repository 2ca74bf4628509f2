/*
 * Checks the runtime permission to write storage and asks for it only when told to. The user's
 * answer arrives later in the page's permission callback with request code 1001, so callers act on
 * it there.
 */
package screen.capture;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/** The storage permission that recording and exporting need. */
public final class PermissionUtils {
	private PermissionUtils() {
	}

	/** True when storage may be written; otherwise, when asked to, requests it with code 1001. */
	public static boolean checkPermission(Activity activity, boolean request) {
		// Before API 23 permissions are granted at install time, so the runtime check is skipped.
		if (Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
		if (request) activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
		return false;
	}
}
