/*
 * Encodes two 5 x 4 frames into an animated PNG and checks two things: an ordinary PNG reader
 * decodes the first frame exactly, and the raw chunk list carries the animation control chunks.
 * The chunk walk reads each chunk's length and type and prints the acTL and fcTL fields. It then
 * skips whatever is left of the chunk, plus its 4-byte CRC.
 */
package com.capture.app.util.encoder.png;

import static org.junit.Assert.assertEquals;

import com.capture.app.util.task.EncodeThread;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

/** PngEncoder output: a readable first frame and the APNG control chunks. */
public class PngEncoderTest {
	@Test
	public void twoFramesMakeAnApngWhoseFirstFrameIsThePng() throws Exception {
		int w = 5, h = 4;
		int[][] frames = new int[2][w * h];
		for (int i = 0; i < w * h; i++) {
			// Here i is at most 19, so no channel of i * 0x0C0B0A passes 19 * 0x0C = 228 and
			// nothing carries into the next channel; every pixel gets a distinct opaque colour.
			frames[0][i] = 0xFF000000 | i * 0x0C0B0A;
			frames[1][i] = 0xFFFFFFFF;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PngEncoder png = new PngEncoder(w, h, 2, 3, 4, true);
		png.writeHeader(out);
		for (int[] f : frames) png.writeFrame(EncodeThread.toColors(f, null), null, 0, 0, w, h, 70, -1);
		png.writeTrailer(null);
		byte[] bytes = out.toByteArray();

		BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		for (int i = 0; i < w * h; i++) assertEquals(frames[0][i], img.getRGB(i % w, i / w));

		// the chunk types in order, with the fields of acTL and fcTL
		StringBuilder chunks = new StringBuilder();
		// Offset 8 skips the PNG signature, so the first readInt is the first chunk's length.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 8, bytes.length - 8));
		while (in.available() > 0) {
			int length = in.readInt();
			byte[] type = new byte[4];
			in.readFully(type);
			chunks.append(new String(type, "US-ASCII"));
			// The && binds before the ||, so this matches acTL and fcTL but not fdAT, which starts
			// with f but has d second.
			if (type[0] == 'a' || type[0] == 'f' && type[1] == 'c') {
				chunks.append('(').append(in.readInt()).append(',').append(in.readInt());
				if (type[0] == 'f') chunks.append(',').append(in.readInt()).append(',').append(in.readInt()).append(',').append(in.readInt()).append(',').append(in.readShort()).append('/').append(in.readShort());
				chunks.append(')');
				// Leaves in length only the data not yet read: acTL's 8 bytes are fully consumed,
				// while fcTL reads 24 of its 26 bytes and leaves 2.
				length = type[0] == 'a' ? 0 : 2;
			}
			// The extra 4 skips the chunk's CRC.
			in.skipBytes(length + 4);
		}
		// The first frame's pixels go in IDAT, where a plain PNG reader finds them, and the second
		// frame's go in fdAT. Each fcTL holds sequence, width, height, x, y and the 70 ms delay as
		// 70/1000.
		assertEquals("IHDRacTL(2,3)fcTL(0,5,4,0,0,70/1000)IDATfcTL(1,5,4,0,0,70/1000)fdATIEND", chunks.toString());
	}
}
