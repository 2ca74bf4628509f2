/*
 * Covers the launcher, the overlay windows and recording to disk. The tests drive MainActivity,
 * OverlayService, RecordActivity and the ScreenRecorder singleton. Services and results that the
 * system would deliver are started or fed by hand from recorded intents. The overlay's position
 * and size live in static ViewUtils fields, which tests set before creating the service. Recording
 * is checked by feeding padded RGBA images to capture and reading back the cropped raw files and
 * their names.
 */
package com.selmevan.screentogiffree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Rect;
import android.media.Image;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import screen.capture.ActivityTracker;
import screen.capture.ScreenRecorder;
import screen.capture.ViewUtils;

/** Jobs 1 to 3: launch, the overlay, and recording frames to disk. */
@RunWith(RobolectricTestRunner.class)
public class OverlayRecordTest {
	private Application app;
	private final ScreenRecorder recorder = ScreenRecorder.INSTANCE;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The tracker's list is static; clearing it stops a gallery opened in another test from
		// making MainActivity finish.
		ActivityTracker.activities.clear();
	}

	@After
	public void tearDown() {
		// The recorder is process-wide, so each test stops it and drops its handler and context to
		// keep state from leaking into the next.
		recorder.stopRecording(true);
		recorder.handler = null;
		recorder.context = null;
	}

	private MainActivity launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private OverlayService startOverlay() {
		// MainActivity only asks for the service to start, so the test builds the service from the
		// recorded intent.
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(OverlayService.class, started).create().get();
	}

	@Test
	public void launchWithoutPermissionAsksAndRetriesOnReturn() {
		ShadowSettings.setCanDrawOverlays(false);
		final MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(main.permissionDialog.isShowing());
		// While the permission dialog is up, no service has been asked for.
		assertNull(shadowOf(app).getNextStartedService());
		main.permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.intent.getAction());
		// On return with the permission granted, the same request code leads to the overlay
		// starting.
		assertEquals(1001, request.requestCode);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertNotNull(startOverlay());
	}

	@Test
	public void launchWithPermissionBringsUpOverlayAndClosesThePage() {
		ShadowSettings.setCanDrawOverlays(true);
		final MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		final OverlayService service = startOverlay();
		assertTrue(main.isFinishing());
		final WindowManager.LayoutParams frame = service.overlayController.floatingParams;
		final WindowManager.LayoutParams bar = service.overlayController.secondaryParams;
		assertEquals(Arrays.asList(ViewUtils.overlayX, ViewUtils.overlayY), Arrays.asList(frame.x, frame.y));
		// The bar window sits right below the frame, lower by overlayHeight.
		assertEquals(ViewUtils.overlayY + ViewUtils.overlayHeight, bar.y);
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, bar.type);
		assertEquals(51, frame.gravity);
		assertSame(service.floatingView, service.overlayController.floating);
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("S2G_002", notification.getChannelId());
		assertEquals(R.drawable.tb, notification.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.u), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.ur), notification.tickerText);
		// Its tap reopens MainActivity as a restart.
		final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap's intent carries request code 101, which the restart test below launches with.
		assertEquals(101, tap.getIntExtra(ViewUtils.EXTRA_REQUEST_CODE, -1));
	}

	@Test
	public void launcherClosesItselfWhileTheGalleryIsOpen() {
		ShadowSettings.setCanDrawOverlays(true);
		Robolectric.buildActivity(GalleryActivity.class).setup();
		// Clears what the gallery's setup started, so the check below sees only what the launcher
		// does.
		shadowOf(app).clearStartedServices();
		assertTrue(launch(new Intent(Intent.ACTION_MAIN)).isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void notificationRestartsTheOverlay() {
		ShadowSettings.setCanDrawOverlays(true);
		launch(new Intent(app, MainActivity.class).putExtra(ViewUtils.EXTRA_REQUEST_CODE, 101));
		// With code 101 the launcher first stops the running service and then starts it again.
		assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNotNull(startOverlay());
	}

	@Test
	public void draggingTheFrameMovesBothWindowsAndCloseRemovesThem() {
		ViewUtils.overlayX = 100;
		ViewUtils.overlayY = 200;
		final ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class).create();
		final OverlayService service = controller.get();
		final long now = SystemClock.uptimeMillis();
		service.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		service.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
		assertEquals(150, ViewUtils.overlayX);
		// From (100, 200), a touch moved by (50, 30) puts the frame at (150, 230).
		assertEquals(230, ViewUtils.overlayY);
		assertEquals(150, service.overlayController.secondaryParams.x);
		// The bar follows with the same x and y + overlayHeight.
		assertEquals(230 + ViewUtils.overlayHeight, service.overlayController.secondaryParams.y);
		service.secondaryView.close.performClick();
		assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		final WindowManager windowManager = service.overlayController.windowManager;
		// Close only requests the stop; destroy runs the service's teardown, which removes both
		// windows and clears floating.
		controller.destroy();
		assertNull(service.overlayController.floating);
		assertTrue(((org.robolectric.shadows.ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().isEmpty());
	}

	/** An RGBA image whose pixel at (x, y) holds x, y, 7, 255, with padded rows. */
	static Image image(int width, int height) {
		// Eight padding bytes per row make the row stride differ from width * 4, so a reader that
		// ignores getRowStride would shift pixels.
		final int stride = width * 4 + 8;
		final ByteBuffer buffer = ByteBuffer.allocate(stride * height);
		for (int y = 0; y < height; y++) {
			// Red holds x and green holds y, as bytes, so a pixel read back from a file shows
			// where on the screen it came from.
			for (int x = 0; x < width; x++) buffer.put(y * stride + x * 4, (byte) x).put(y * stride + x * 4 + 1, (byte) y).put(y * stride + x * 4 + 2, (byte) 7).put(y * stride + x * 4 + 3, (byte) 255);
		}
		final Image.Plane plane = new Image.Plane() {
			public int getRowStride() { return stride; }
			public int getPixelStride() { return 4; }
			public ByteBuffer getBuffer() { return buffer; }
		};
		return new Image() {
			public int getFormat() { return 1; }
			public int getWidth() { return width; }
			public int getHeight() { return height; }
			public long getTimestamp() { return 0; }
			public int getTransform() { return 0; }
			public int getScalingMode() { return 0; }
			public Plane[] getPlanes() { return new Plane[]{plane}; }
			public void close() { }
		};
	}

	@Test
	public void recordWritesCroppedFramesAndStopOpensTheGallery() throws Exception {
		ViewUtils.overlayX = 20;
		ViewUtils.overlayY = 10;
		ViewUtils.overlayWidth = 48;
		ViewUtils.overlayHeight = 28;
		ViewUtils.margin = 4;
		// A high frame rate keeps either capture below from being skipped as not yet due.
		ViewUtils.frameRate = 1000;
		final OverlayService service = Robolectric.buildService(OverlayService.class).create().get();
		service.secondaryView.record.performClick();
		final Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), open.getComponent().getClassName());
		final RecordActivity page = Robolectric.buildActivity(RecordActivity.class, open).setup().get();
		// Storage first, then the screen capture request.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result handler is called by hand after the grant; the screen capture request follows
		// with code 1002.
		page.onRequestPermissionsResult(1001, new String[0], new int[0]);
		final ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(1002, request.requestCode);
		// Accepting the capture request starts the recorder, closes the page and switches the
		// button to Stop.
		shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		assertTrue(recorder.running);
		assertEquals(app.getString(R.string.stop), service.secondaryView.record.getText().toString());
		// The frame at (20, 10), 48 x 28, less a margin of 4 on each side gives (24, 14) to (64,
		// 34), 40 x 20.
		assertEquals(new Rect(24, 14, 64, 34), recorder.cropRect(200, 100));

		recorder.capture(image(200, 100));
		// The sleeps set the gaps: the first file's duration is at least 30 ms, the time to the
		// next capture, and the second's at least 20 ms, the time to the stop.
		Thread.sleep(30);
		recorder.capture(image(200, 100));
		Thread.sleep(20);
		service.secondaryView.record.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.record), service.secondaryView.record.getText().toString());
		assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		final String[] names = app.getExternalFilesDir("RAW").list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		// Splitting on _ and . gives timestamp, width 40, height 20, an eight-digit duration and
		// the raw extension.
		final String[] parts = names[0].split("[_.]");
		assertEquals(Arrays.asList("40", "20", "raw"), Arrays.asList(parts[1], parts[2], parts[4]));
		assertEquals(8, parts[3].length());
		assertTrue(Integer.parseInt(parts[3]) >= 30);
		assertTrue(Integer.parseInt(names[1].split("[_.]")[3]) >= 20);
		final byte[] bytes = java.nio.file.Files.readAllBytes(new File(app.getExternalFilesDir("RAW"), names[0]).toPath());
		// 40 * 20 * 4 = 3200 bytes, so the file holds 4 bytes per pixel with no row padding.
		assertEquals(40 * 20 * 4, bytes.length);
		// Pixel (0, 0) of the frame is pixel (24, 14) of the screen.
		assertArrayEquals(new byte[]{24, 14, 7, (byte) 255}, Arrays.copyOf(bytes, 4));
		// Byte 40 * 4 + 1 is green of the first pixel in the frame's second row, which is screen y
		// 15.
		assertEquals(15, bytes[40 * 4 + 1]);
	}

	@Test
	public void recorderRules() {
		recorder.running = true;
		recorder.cropping = true;
		recorder.scaling = true;
		recorder.scale = 2;
		recorder.cropX = 100;
		recorder.cropY = 50;
		recorder.cropWidth = 301;
		recorder.cropHeight = 1000;
		// Scaled down by 2, then clipped to the image.
		assertEquals(new Rect(50, 25, 200, 100), recorder.cropRect(400, 100));
		recorder.cropping = false;
		// Without cropping the rect is the whole image.
		assertEquals(new Rect(0, 0, 30, 20), recorder.cropRect(30, 20));
		// Images that come before the next frame is due are skipped.
		recorder.frames.clear();
		recorder.nextFrameNs = 0;
		// With nextFrameNs at 0, the first image is taken; a 60 s interval pushes the next due
		// time past the second capture.
		recorder.frameIntervalNs = 60_000_000_000L;
		recorder.capture(image(30, 20));
		recorder.capture(image(30, 20));
		assertEquals(1, recorder.frames.size());
		recorder.frames.clear();
	}
}
