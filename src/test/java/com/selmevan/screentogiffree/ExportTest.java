/*
 * Drives exports from the gallery menu and checks the written files, both through ImageIO and by
 * walking PNG chunks directly. Each test writes raw frames, opens GalleryActivity and picks an
 * export item. It then joins the static encode thread and runs the main looper so that completion
 * work finishes before the asserts. Covers the storage permission round trip, per-frame delays
 * from speed marks, cancelling and cleanup after a failure.
 */
package com.selmevan.screentogiffree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.capture.app.gallery.GalleryAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/** Jobs 7 and 8: exporting the gallery's frames as a GIF or an animated PNG. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	private Application app;
	private GalleryActivity gallery;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (File file : app.getExternalFilesDir("RAW").listFiles()) file.delete();
		// encodeThread is static, so a thread from an earlier test would otherwise look like a
		// running export.
		GalleryActivity.encodeThread = null;
	}

	private void open(int frames, int size) throws Exception {
		// Each frame lasts 100 ms, and its colour is 0x30 plus 0x500000 per step of i % 3, so the
		// first three frames differ only in red.
		for (int i = 0; i < frames; i++) TestFrames.write(app, 1000 + i * 100, size, size, "00000100", 0x500000 * (i % 3) + 0x30);
		gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
	}

	/** Waits for the running export and answers the page it opened. */
	private Intent finish() throws Exception {
		// Join first, then idle: the worker's results reach the UI through the main looper, which
		// must run before the dialog is gone and the next page has started.
		GalleryActivity.encodeThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(gallery.progressDialog);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void gifAsksForStorageThenExportsAtTheFramesSpeedsAndReplays() throws Exception {
		open(3, 8);
		GalleryAdapter.instance.markStart = 1;
		// applySpeed(200) halves frame 1 from 100 to 50 ms; GIF delayTime counts hundredths of a
		// second, so frame 1 reads 5 and the others 10.
		GalleryAdapter.instance.applySpeed(200);
		gallery.toolbar.getMenu().performIdentifierAction(R.id.cy, 0);
		// Without storage permission the menu item only asks for it, with code 1001, and starts no
		// thread.
		assertEquals(1001, shadowOf(gallery).getLastRequestedPermission().requestCode);
		assertNull(GalleryActivity.encodeThread);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		gallery.onRequestPermissionsResult(1001, new String[0], new int[0]);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		assertNotNull(GalleryActivity.encodeThread);
		final Intent play = finish();
		assertEquals(AnimationActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("image/gif", play.getStringExtra("STATUS_ANIMATION_MIME"));
		final File gif = new File(play.getStringExtra("STATUS_ANIMATION_PATH"));
		assertEquals("Pictures", gif.getParentFile().getName());
		final ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gif));
		assertEquals(3, reader.getNumImages(true));
		for (int f = 0; f < 3; f++) {
			final IIOMetadataNode control = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(f).getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
			assertEquals(f == 1 ? "5" : "10", control.getAttribute("delayTime"));
			// getRGB adds full alpha, so frame f must read 0xFF000030 + 0x500000 * f.
			assertEquals(0xFF000030 + 0x500000 * f, reader.read(f).getRGB(4, 4));
		}
		gallery.toolbar.getMenu().performIdentifierAction(R.id.ta, 0);
		// This item replays the last export by its path.
		assertEquals(gif.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("STATUS_ANIMATION_PATH"));
	}

	@Test
	public void animatedPngHasAllFramesAndTheirDelays() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open(2, 8);
		gallery.toolbar.getMenu().performIdentifierAction(R.id.na, 0);
		final Intent play = finish();
		assertEquals("image/png", play.getStringExtra("STATUS_ANIMATION_MIME"));
		final File png = new File(play.getStringExtra("STATUS_ANIMATION_PATH"));
		assertEquals(0xFF000030, ImageIO.read(png).getRGB(3, 3));
		final ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(png.toPath()));
		int fcTL = 0;
		// Starts past the 8-byte signature; each step moves 12 bytes for length, type and CRC,
		// plus the chunk's data length.
		for (int at = 8; at < bytes.limit(); at += 12 + bytes.getInt(at)) {
			final String type = new String(bytes.array(), at + 4, 4, "US-ASCII");
			// acTL data: frame count 2, then play count 0.
			if (type.equals("acTL")) assertEquals(Arrays.asList(2, 0), Arrays.asList(bytes.getInt(at + 8), bytes.getInt(at + 12)));
			if (type.equals("fcTL")) {
				fcTL++;
				// From the chunk start, + 12 and + 16 hold width and height and + 28 and + 30 hold
				// the delay numerator and denominator, so 100/1000 is 100 ms.
				assertEquals(Arrays.asList(8, 8), Arrays.asList(bytes.getInt(at + 12), bytes.getInt(at + 16)));
				assertEquals(Arrays.asList((short) 100, (short) 1000), Arrays.asList(bytes.getShort(at + 28), bytes.getShort(at + 30)));
			}
		}
		assertEquals(2, fcTL);
	}

	@Test
	public void cancelStopsTheExportAndLeavesNoFile() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Forty 96 x 96 frames make the export long enough for cancel to land while it is still
		// running.
		open(40, 96);
		gallery.toolbar.getMenu().performIdentifierAction(R.id.cy, 0);
		// The thread is saved now because cancel clears the static field.
		final Thread thread = GalleryActivity.encodeThread;
		assertTrue(gallery.progressDialog.isShowing());
		gallery.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(GalleryActivity.encodeThread);
		// Joining the saved thread waits for the worker to exit before the file check.
		thread.join();
		assertFalse(gallery.outputFile.exists());
	}

	@Test
	public void aFailureShowsItsErrorAndForgetsTheOutput() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open(2, 8);
		// Deleting one frame's raw file makes the export fail partway through.
		GalleryAdapter.instance.getItem(1).file.delete();
		gallery.toolbar.getMenu().performIdentifierAction(R.id.cy, 0);
		final File output = gallery.outputFile;
		// On failure no page is started, so finish returns null.
		assertNull(finish());
		// Removing %s leaves the fixed text of the message, which the toast must start with; the
		// error detail after it is not checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.yn).replace("%s", "")));
		assertNull(gallery.outputFile);
		assertFalse(output.exists());
	}
}
