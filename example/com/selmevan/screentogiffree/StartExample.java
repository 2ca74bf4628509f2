/*
 * Launches MainActivity through Robolectric's full setup after granting the overlay permission,
 * then builds OverlayService by hand from the intent the activity started. It prints whether the
 * activity is finishing, each application-overlay window the service added and its position, and
 * the title and channel of the last foreground notification. The order matters: the permission is
 * set before the activity exists, and the service is only inspected after its create and start
 * command have run.
 */
package com.selmevan.screentogiffree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start example: launches MainActivity under Robolectric with the overlay permission granted and prints what comes up. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		final Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built, so any overlay permission check during setup sees it
		// granted.
		ShadowSettings.setCanDrawOverlays(true);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Robolectric records started services instead of running them, so the next recorded
		// intent is taken and used to build the service by hand.
		final Intent started = shadowOf(app).getNextStartedService();
		System.out.println("MainActivity started service: " + started.getComponent().getClassName());
		// Start command with flags 0 and start id 1, after create, which is the order a real start
		// goes through.
		final OverlayService service = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();
		System.out.println("MainActivity finishing: " + main.isFinishing());
		final WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
			final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
			// Other views added through the window manager are skipped; only overlay-type windows
			// are printed.
			if (params.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue;
			System.out.println("Overlay window: " + view.getClass().getSimpleName() + " at " + params.x + "," + params.y);
		}
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.getChannelId());
	}
}
