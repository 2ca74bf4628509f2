/*
 * Unit tests that encode ARGB frames with GifEncoder, decode them back through javax.imageio, and
 * compare size, per-frame delay and pixels. They also check a stable sort built from RunStack
 * primitives against Arrays.sort, and check the rounding and clamping of MenuItemTitles.diffuse.
 * The encode helper gives every frame a fresh colour map.
 */
package gif.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.screen.capture.media.RunStack;
import app.screen.capture.media.encoder.Color;
import com.capture.app.util.task.EncodeThread;
import com.common.util.menu.MenuItemTitles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.Test;

/** GifEncoder round trips through javax.imageio, plus the RunStack sort and the diffusion helper it uses. */
public class GifEncoderTest {
	private static final int W = 40, H = 30;

	/** Encodes the ARGB frames with the given delays and returns a reader over the GIF. */
	private static ImageReader encode(int[][] frames, int[] delays, int maxColors) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifEncoder gif = new GifEncoder(W, H, 0, new EncoderOptions());
		gif.writeHeader(out);
		// The calls run header, then each frame, then trailer, matching the GIF stream layout, and
		// the whole file stays in a byte array.
		for (int f = 0; f < frames.length; f++) {
			HashMap<Color, Integer> palette = new HashMap<>();
			// The empty map given to toColors is the same map passed to writeFrame, so whatever
			// toColors records there reaches the encoder. Each frame covers the full W x H canvas
			// at offset 0,0.
			gif.writeFrame(EncodeThread.toColors(frames[f], palette), palette, 0, 0, W, H, delays[f], maxColors);
		}
		gif.writeTrailer(null);
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
		return reader;
	}

	@Test
	public void framesKeepSizeDelayAndExactColours() throws Exception {
		Random rnd = new Random(1);
		int[][] frames = new int[2][W * H];
		// Because of operator precedence, this is a grey level 0..119 times 0x10101, XORed with
		// bit 20, which toggles 0x10 in red. For example, 5 gives 0x050505, or 0x150505 when the
		// bit is set. That makes at most 240 colours, which fit one 256-entry table, so pixels
		// must come back exact.
		for (int[] f : frames) for (int i = 0; i < f.length; i++) f[i] = 0xFF000000 | rnd.nextInt(120) * 0x10101 ^ rnd.nextInt(2) << 20;
		ImageReader reader = encode(frames, new int[] {120, 2500}, 256);
		assertEquals(2, reader.getNumImages(true));
		for (int f = 0; f < 2; f++) {
			BufferedImage img = reader.read(f);
			assertEquals(W, img.getWidth());
			assertEquals(H, img.getHeight());
			IIOMetadataNode gce = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(f).getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
			// GIF delays count hundredths of a second, so 120 becomes 12 and 2500 becomes 250.
			assertEquals(f == 0 ? "12" : "250", gce.getAttribute("delayTime"));
			for (int i = 0; i < W * H; i++) assertEquals(frames[f][i], img.getRGB(i % W, i / W));
		}
	}

	@Test
	public void manyColoursAreReducedCloseToTheSource() throws Exception {
		int[] frame = new int[W * H];
		// Builds a gradient with red x*6 (0..234), green y*8 (0..232) and blue (x+y)*3 (0..204).
		// That gives far more than 256 colours across 1200 pixels, so the encoder must reduce
		// them.
		for (int i = 0; i < frame.length; i++) frame[i] = 0xFF000000 | i % W * 6 << 16 | i / W * 8 << 8 | (i % W + i / W) * 3;
		BufferedImage img = encode(new int[][] {frame}, new int[] {100}, 256).read(0);
		long error = 0;
		for (int i = 0; i < frame.length; i++) {
			int a = img.getRGB(i % W, i / W);
			// Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared.
			for (int s = 0; s < 24; s += 8) error += Math.abs((a >> s & 255) - (frame[i] >> s & 255));
		}
		// The test passes while the mean error per channel stays below 6 levels, that is, a total
		// below 6*3*1200 = 21600.
		assertTrue("mean error " + error / (3.0 * frame.length), error < 6 * 3 * frame.length);
	}

	@Test
	public void maxColorsBelowThePowerOfTwoTableKeepsExactColours() throws Exception {
		// 150 colours fit 200 without reduction but need a 256-entry table
		int[] frame = new int[W * H];
		for (int i = 0; i < frame.length; i++) frame[i] = 0xFF000000 | i % 150 * 0x010101;
		BufferedImage img = encode(new int[][] {frame}, new int[] {100}, 200).read(0);
		for (int i = 0; i < frame.length; i++) assertEquals(frame[i], img.getRGB(i % W, i / W));
	}

	/** Sorts a by red the way GifEncoder drives RunStack. */
	private static void runStackSort(Color[] a) {
		// Below 32 elements, a single binary insertion sort runs after the leading run is counted.
		// Otherwise, runs are found, short ones are extended to a minimum length, and runs are
		// pushed onto the RunStack and merged as they arrive.
		int start = 0, range = a.length, minRun = 0, n = range, run;
		if (range < 32) {
			RunStack.binarySort(a, 0, range, RunStack.countRun(a, 0, range, ColorSorter.redOrder), ColorSorter.redOrder);
			return;
		}
		// Halves n until it is under 32, ORing in any 1 bit shifted out. For 1000: 1000, 500, 250,
		// 125 (odd), 62, 31, so minRun is 1 and the minimum run is 32.
		for (; n >= 32; n >>= 1) minRun |= n & 1;
		// a tiny scratch buffer makes mergeAt grow its own
		RunStack ts = new RunStack(a, ColorSorter.redOrder, new Color[4], 0, 4);
		for (; range > 0; start += run, range -= run) {
			run = RunStack.countRun(a, start, a.length, ColorSorter.redOrder);
			// A short run is extended to n + minRun elements, or to the rest of the array, by
			// binary insertion. binarySort is told that the first `run` elements are already
			// ordered.
			if (run < n + minRun) {
				int num = Math.min(range, n + minRun);
				RunStack.binarySort(a, start, start + num, start + run, ColorSorter.redOrder);
				run = num;
			}
			ts.runBase[ts.stackSize] = start;
			ts.runLen[ts.stackSize++] = run;
			// Merging continues while len[i-1] <= len[i] + len[i+1] or len[i] <= len[i+1]. When
			// the run below is shorter than the top run, the lower pair is merged instead, so the
			// lengths on the stack keep shrinking upward.
			for (int i; (i = ts.stackSize - 2) >= 0; ts.mergeAt(i)) {
				if (i > 0 && ts.runLen[i - 1] <= ts.runLen[i] + ts.runLen[i + 1]) {
					if (ts.runLen[i - 1] < ts.runLen[i + 1]) i--;
				} else if (ts.runLen[i] > ts.runLen[i + 1]) break;
			}
		}
		while (ts.stackSize > 1) ts.mergeAt(ts.stackSize > 2 && ts.runLen[ts.stackSize - 3] < ts.runLen[ts.stackSize - 1] ? ts.stackSize - 3 : ts.stackSize - 2);
	}

	@Test
	public void runStackSortIsStable() {
		Random rnd = new Random(2);
		// Lengths 2 and 31 take the insertion-sort path; 32 and above take the run and merge path.
		for (int len : new int[] {2, 31, 32, 1000, 5000}) {
			Color[] a = new Color[len];
			// few red values and descending stretches, so equal keys and reversed runs occur
			for (int i = 0; i < len; i++) a[i] = new Color(i % 100 < 50 ? 50 - i % 50 : rnd.nextInt(8), 0, i);
			Color[] expected = a.clone();
			// Arrays.sort on objects is stable, so expected fixes the one correct order among
			// equal reds. Because blue holds i, every element is distinct, and assertSame catches
			// any swap of equal keys.
			Arrays.sort(expected, ColorSorter.redOrder);
			runStackSort(a);
			for (int i = 0; i < len; i++) assertSame("len " + len + " at " + i, expected[i], a[i]);
		}
	}

	@Test
	public void diffuseRoundsHalfAwayFromZeroAndClamps() {
		// These cases expect value + error*weight/scale, rounded half away from zero and clamped
		// to 0..255. For example, 8*0.4375 = 3.5 gives 104 and -3.5 gives 96, 8.75 gives 109, 1.25
		// gives 11, 300 clamps to 255 and -50 to 0.
		assertEquals(104, MenuItemTitles.diffuse(8, 4375, 10000, 100));
		assertEquals(96, MenuItemTitles.diffuse(-8, 4375, 10000, 100));
		assertEquals(109, MenuItemTitles.diffuse(20, 4375, 10000, 100));
		assertEquals(11, MenuItemTitles.diffuse(4, 3125, 10000, 10));
		assertEquals(255, MenuItemTitles.diffuse(100, 10000, 10000, 200));
		assertEquals(0, MenuItemTitles.diffuse(-100, 10000, 10000, 50));
	}
}
