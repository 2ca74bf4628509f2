/*
 * Writes three-frame animations with the real encoders and opens them in AnimationActivity to
 * check playback order, delays, tap-to-pause, info, sharing, copying and back handling. It also
 * checks that the player survives rotation and is released on finish. The player sits in
 * AnimationActivity's static sharedAnimation, so each test reads it there after setup. The last
 * test plays the gallery's raw frames and drives its help and store menu items.
 */
package com.selmevan.screentogiffree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.screen.capture.media.encoder.Color;
import app.screen.capture.media.encoder.Encoder;

import com.capture.app.util.encoder.png.PngEncoder;
import com.capture.app.util.task.EncodeThread;

import gif.encoder.EncoderOptions;
import gif.encoder.GifEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import screen.capture.AnimationPlayer;

/** Jobs 9 to 11: AnimationActivity playing frames, a GIF and an animated PNG; help and the store link. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
	/**
	 * Frame f is filled with COLOURS[f], so one sampled pixel tells which frame the player is
	 * showing.
	 */
	private static final int[] COLOURS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// As on a device, Pictures lies in external storage, where the app shares from.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		// Clears raw frames left by earlier tests so that each test starts from an empty RAW
		// folder.
		for (File file : app.getExternalFilesDir("RAW").listFiles()) file.delete();
	}

	/** Three 8 x 6 frames, red, green and blue, shown for 100, 200 and 300 ms. */
	private File write(String name, Encoder encoder) throws Exception {
		final File file = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			encoder.writeHeader(out);
			for (int f = 0; f < 3; f++) {
				final int[] argb = new int[48];
				Arrays.fill(argb, COLOURS[f]);
				final HashMap<Color, Integer> palette = new HashMap<>();
				// A fresh palette map per frame is filled by toColors and passed to the encoder
				// together with the colours.
				encoder.writeFrame(EncodeThread.toColors(argb, palette), palette, 0, 0, 8, 6, 100 * (f + 1), 256);
			}
			encoder.writeTrailer(file);
		}
		return file;
	}

	private ActivityController<AnimationActivity> open(File file, String mime) {
		// The page takes the file and its MIME type only from these two string extras.
		final Intent intent = new Intent(app, AnimationActivity.class).putExtra("STATUS_ANIMATION_PATH", file.getPath()).putExtra("STATUS_ANIMATION_MIME", mime);
		return Robolectric.buildActivity(AnimationActivity.class, intent).setup();
	}

	/** Steps through a loop and a bit: colours and delays in order, then back to the first. */
	private static void assertPlaysInOrder(AnimationPlayer player) {
		// Since each frame is one colour, (4, 3) inside the 8 x 6 frame is enough to identify it.
		assertEquals(COLOURS[0], player.currentFrame.getPixel(4, 3));
		for (int step = 1; step <= 4; step++) {
			// advance returns the delay of the frame it moves to: step 1 gives frame 1 and 200,
			// step 2 frame 2 and 300, step 3 wraps to frame 0 and 100, step 4 frame 1 and 200.
			assertEquals(100 * (step % 3 + 1), player.advance());
			assertEquals(COLOURS[step % 3], player.currentFrame.getPixel(4, 3));
		}
		assertEquals(4, player.frameCount);
		// 700 is 100 + 200 + 300 + 100, the delays of the four frames stepped past.
		assertEquals(700, player.elapsedMs);
	}

	@Test
	public void gifPlaysLoopsShowsInfoSharesAndCopies() throws Exception {
		final File gif = write("a.gif", new GifEncoder(8, 6, 0, new EncoderOptions()));
		final ActivityController<AnimationActivity> controller = open(gif, "image/gif");
		final AnimationActivity page = controller.get();
		final AnimationPlayer player = AnimationActivity.sharedAnimation;
		assertEquals("a.gif", page.toolbar.getTitle().toString());
		// Opening the page passes the file's path to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gif.getPath()));
		// Held on the first frame with the play mark until the tap.
		assertNotNull(page.previewImage.getDrawable());
		page.previewImage.performClick();
		assertFalse(player.previewing);
		assertNull(page.previewImage.getDrawable());
		assertPlaysInOrder(player);
		// Running the main looper for 40 ms lets the page refresh its count and duration texts
		// from the player.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40));
		assertEquals("4", page.frameCountText.getText().toString());
		assertEquals("700", page.durationText.getText().toString());
		// The playback thread runs while the surface exists.
		player.surfaceCreated(player.surfaceHolder);
		// Polls until the playback thread has gone past the four manual steps on its own.
		TestFrames.await(() -> player.frameCount > 6);
		player.surfaceDestroyed(player.surfaceHolder);
		// A second tap holds playback on the current frame and shows the mark again.
		page.previewImage.performClick();
		assertTrue(player.previewing);
		assertNotNull(page.previewImage.getDrawable());

		page.toolbar.getMenu().performIdentifierAction(R.id.sv, 0);
		assertEquals("8 x 6", page.resolutionText.getText().toString());
		// The path field shows the folder that holds the file, not the file itself.
		assertEquals(gif.getParent(), page.pathText.getText().toString());
		page.toolbar.getMenu().performIdentifierAction(R.id.jv, 0);
		// The started activity carries the send intent inside EXTRA_INTENT, as a chooser does; its
		// stream is a content URI rather than a file path.
		final Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/gif", send.getType());
		assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		page.nameText.performLongClick();
		assertEquals("a.gif", ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());
		// A tap closes the info and hides the bars; back closes the info before leaving.
		page.contentFrame.performClick();
		// All three visibilities are compared as one list so that a failure shows every value at
		// once.
		assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), Arrays.asList(page.infoPanel.getVisibility(), page.toolbar.getVisibility(), page.bottomBar.getVisibility()));
		page.setInfoVisible(true);
		page.onBackPressed();
		assertFalse(page.isInfoVisible() || page.isFinishing());
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	@Test
	public void animatedPngPlaysItsFramesAtTheirDelays() throws Exception {
		// Going by acTL in PngEncoderTest, this asks for 3 frames and 0 plays, which APNG reads as
		// endless looping; an animated PNG must step exactly like the GIF.
		open(write("a.png", new PngEncoder(8, 6, 3, 0, 4, true)), "image/png");
		assertPlaysInOrder(AnimationActivity.sharedAnimation);
	}

	@Test
	public void playerSurvivesRotationAndIsReleasedOnFinish() throws Exception {
		final ActivityController<AnimationActivity> controller = open(write("b.gif", new GifEncoder(8, 6, 0, new EncoderOptions())), "image/gif");
		final AnimationPlayer player = AnimationActivity.sharedAnimation;
		// recreate rebuilds the activity; the same player object must come back and the title must
		// be restored.
		controller.recreate();
		assertSame(player, AnimationActivity.sharedAnimation);
		assertEquals("b.gif", controller.get().toolbar.getTitle().toString());
		controller.get().finish();
		// finish comes before destroy, so this is a real exit; the static player is cleared and
		// its decoder dropped.
		controller.pause().stop().destroy();
		assertNull(AnimationActivity.sharedAnimation);
		assertNull(player.decoder);
	}

	@Test
	public void aMissingPathClosesThePage() {
		final Intent intent = new Intent(app, AnimationActivity.class).putExtra("STATUS_ANIMATION_MIME", "image/gif");
		// Without STATUS_ANIMATION_PATH the page finishes during setup.
		assertTrue(Robolectric.buildActivity(AnimationActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void galleryPlaysItsFramesAndOpensHelpAndTheStoreLink() throws Exception {
		// Eight-digit duration fields count in milliseconds, so these frames last 100, 101 and 102
		// ms.
		for (int f = 0; f < 3; f++) TestFrames.write(app, 1000 + f, 8, 6, "0000010" + f, COLOURS[f]);
		final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		gallery.toolbar.getMenu().performIdentifierAction(R.id.uy, 0);
		final Intent play = shadowOf(app).getNextStartedActivity();
		// Unlike an export's intent, this one has no path or MIME extras, and the page takes its
		// title from a string resource.
		assertNull(play.getExtras());
		final AnimationActivity page = Robolectric.buildActivity(AnimationActivity.class, play).setup().get();
		assertEquals(app.getString(R.string.l), page.toolbar.getTitle().toString());
		final AnimationPlayer player = AnimationActivity.sharedAnimation;
		assertEquals(COLOURS[0], player.currentFrame.getPixel(0, 0));
		// advance returns frame 1's 101 ms.
		assertEquals(101, player.advance());
		assertEquals(COLOURS[1], player.currentFrame.getPixel(0, 0));

		gallery.toolbar.getMenu().performIdentifierAction(R.id.da, 0);
		assertTrue(gallery.helpDialog.isShowing());
		assertEquals(app.getString(R.string.oq), gallery.helpDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());
		final Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		final android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "store";
		info.activityInfo.name = "Store";
		// The market URI resolves only once an activity is registered for it, so the menu item can
		// start it and the test can compare the URI.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);
		gallery.toolbar.getMenu().performIdentifierAction(R.id.ya, 0);
		assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());
	}
}
