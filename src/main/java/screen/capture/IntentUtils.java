/*
 * Wraps the Android intent calls the app makes: finishing and launching pages, restarting a
 * service, building that service's ongoing notification, scanning and sharing files, and opening
 * links. From API 26 services are started as foreground services, and buildNotification then
 * creates the channel the notification needs. Every page launch goes through start, which adds a
 * new-task flag when the caller is not a page. openLink falls back to the newest page in
 * ActivityTracker's list, which it reads while holding the lock on the tracker's class.
 */
package screen.capture;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/** Starting pages and services, the notification, sharing and links. */
public final class IntentUtils {
	private IntentUtils() {
	}

	public static void closeActivity(Activity activity) {
		activity.finish();
	}

	/** Foreground services are started as such from API 26. */
	public static boolean supportsForeground() {
		return Build.VERSION.SDK_INT >= 26;
	}

	public static void restartService(Context context, Class<? extends Service> service) {
		final Intent intent = new Intent(context, service);
		// Stopping before starting means the service is created again, rather than only being
		// handed another start.
		context.stopService(intent);
		// From API 26 a start from the background must be a foreground start, and the service must
		// then call startForeground with a notification such as the one built below.
		if (supportsForeground()) context.startForegroundService(intent);
		else context.startService(intent);
	}

	/** The service's notification; tapping it opens the page with EXTRA_REQUEST_CODE 101. */
	public static Notification buildNotification(Service service, String channelId, Class<? extends Activity> page, int icon, String title, String text, String ticker) {
		final Notification.Builder builder;
		if (supportsForeground()) {
			final NotificationManager manager = service.getSystemService(NotificationManager.class);
			// Channels exist only from API 26; low importance keeps the ongoing notification
			// silent.
			manager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(service, channelId);
		} else builder = new Notification.Builder(service);
		// NEW_TASK is needed because the pending intent starts the page from outside any page; the
		// extra 101 lets the opened page tell this launch apart from others.
		final Intent intent = new Intent(service, page).putExtra(ViewUtils.EXTRA_REQUEST_CODE, 101).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT makes an earlier pending intent with request code 101 take this
		// intent's extras; the immutability flag must be given explicitly on newer API levels.
		final PendingIntent content = PendingIntent.getActivity(service, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setTicker(ticker).setContentIntent(content).setOngoing(true).build();
	}

	/** Starts a page, in a new task when the context is not a page. */
	public static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void launch(Context context, Class<? extends Activity> page) {
		start(context, new Intent(context, page));
	}

	/** Makes the file known to the media store. */
	public static void scanFile(Context context, String path, String mime, MediaScannerConnection.OnScanCompletedListener listener) {
		MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mime}, listener);
	}

	/** Offers the file to other apps through a chooser. */
	public static void shareFile(Activity activity, String path, String mime) {
		// The authority is the package name plus ".files". It must match a FileProvider whose
		// paths cover the file, or getUriForFile throws IllegalArgumentException.
		final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", new File(path));
		// The read grant lets the receiving app open the content URI without holding a storage
		// permission of its own.
		final Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// A null title gives the system's default chooser title.
		activity.startActivity(Intent.createChooser(send, null));
	}

	/**
	 * Opens a link from the given context, or from the newest tracked page when it is null; a null
	 * link is the app's own store page. Nothing opens when no page or no app can take it.
	 */
	public static void openLink(Context context, String link) {
		// The last entry of the tracker's list is taken as the newest page; an empty list leaves
		// context null, and the method returns below.
		if (context == null) synchronized (ActivityTracker.class) {
			if (!ActivityTracker.activities.isEmpty()) context = ActivityTracker.activities.get(ActivityTracker.activities.size() - 1);
		}
		if (context == null) return;
		if (link == null) link = "market://details?id=" + context.getPackageName();
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// resolveActivity gives null when no installed app handles the link, for example a store
		// link on a device with no store. In that case nothing is started, so no
		// ActivityNotFoundException arises.
		if (intent.resolveActivity(context.getPackageManager()) != null) start(context, intent);
	}
}
