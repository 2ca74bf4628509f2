/*
 * Test helpers that write raw frames of one solid colour into the app's external RAW folder and
 * run the Robolectric main looper until a condition holds. The frame files use the name pattern in
 * write's own comment.
 */
package com.selmevan.screentogiffree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes .raw frames as ScreenRecorder names them, and waits for background work. */
final class TestFrames {
	private TestFrames() {
	}

	/** A width x height frame filled with one RGB colour, named <time>_<w>_<h>_<duration>.raw. */
	static File write(Context context, long time, int width, int height, String duration, int rgb) throws IOException {
		final File dir = context.getExternalFilesDir("RAW");
		final File file = new File(dir, time + "_" + width + "_" + height + "_" + duration + ".raw");
		// Each pixel takes four bytes in R, G, B, 255 order. For example, rgb 0x336699 gives 0x33,
		// 0x66, 0x99, 0xFF.
		final byte[] bytes = new byte[width * height * 4];
		for (int i = 0; i < bytes.length; i += 4) {
			bytes[i] = (byte) (rgb >> 16);
			bytes[i + 1] = (byte) (rgb >> 8);
			bytes[i + 2] = (byte) rgb;
			bytes[i + 3] = (byte) 255;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times, sleeping 10 ms and then idling the main looper so that posted
		// callbacks run. If the condition already holds, the looper is never idled, and the check
		// after the loop decides whether the wait timed out.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}
}
