/*
 * Gives one frame interface over three sources: a GIF decoded by Glide, a PNG or APNG split into
 * standalone one-frame PNGs that BitmapFactory can decode, and a list of gallery items whose
 * pixels are read on demand. Exactly one of gif, pngs or items is set, by the factory that made
 * the decoder, and every query checks them in that order. release clears all three, after which
 * the frame count is zero. The public methods are synchronized because the GIF decoder keeps its
 * current frame as shared state.
 */
package screen.capture.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.capture.app.gallery.GalleryItem;
import com.capture.app.util.encoder.png.PngEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frames of a GIF, of an animated PNG or of the gallery's .raw files, with their delays in ms. */
public final class FrameDecoder {
	private StandardGifDecoder gif;
	/** Each PNG frame as a one-frame PNG file. */
	private List<byte[]> pngs;
	/**
	 * pngDelays.get(i) belongs to pngs.get(i); the two lists always grow together.
	 */
	private List<Integer> pngDelays;
	private List<GalleryItem> items;

	private FrameDecoder() {
	}

	/** Reads a GIF (gif) or PNG file. */
	public static FrameDecoder file(String path, boolean gif) throws IOException {
		final File file = new File(path);
		// Reads the whole file into memory at once.
		final byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		return gif ? gif(data) : png(data);
	}

	/** A GIF through Glide's decoder. */
	public static FrameDecoder gif(byte[] data) throws IOException {
		final FrameDecoder d = new FrameDecoder();
		d.gif = new StandardGifDecoder(new Bitmaps());
		try {
			d.gif.read(data);
			// A file that parses but has no frames also counts as not a GIF.
			if (d.gif.getFrameCount() > 0) return d;
		} catch (RuntimeException e) {
			// Glide's parser throws on some cut-off files.
		}
		// Frees whatever the decoder read before it failed.
		d.release();
		throw new IOException("Not a GIF");
	}

	/** A PNG: every fcTL frame when it has an acTL, else its one image. Frames are not composed. */
	public static FrameDecoder png(byte[] data) throws IOException {
		// Checks the 8-byte signature, then that the first chunk is IHDR with length 13. The 33
		// bytes are the signature, length, type, 13 data bytes and CRC.
		if (data.length < 33 || !Arrays.equals(Arrays.copyOf(data, 8), PngEncoder.SIGNATURE) || readInt(data, 8) != 13 || !type(data, 12).equals("IHDR"))
			throw new IOException("Not a PNG");
		final byte[] ihdr = Arrays.copyOfRange(data, 16, 29);
		// shared holds the chunks copied into every frame, idat the data of the open frame, and
		// still every IDAT, which is used when no animation frame closes.
		final ByteArrayOutputStream shared = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream(), still = new ByteArrayOutputStream();
		final List<byte[]> frames = new ArrayList<>();
		final List<Integer> delays = new ArrayList<>();
		// The open frame's fcTL data; null means no frame is open.
		byte[] fctl = null;
		boolean animated = false, seenData = false;
		// Each chunk is a length, a type, its data and a 4-byte CRC, so 12 bytes is the smallest;
		// the CRC is skipped, not checked.
		for (int pos = 33; pos + 12 <= data.length; ) {
			final int length = readInt(data, pos);
			final String type = type(data, pos + 4);
			final int start = pos + 8;
			// A negative or overrunning length stops parsing, keeping the frames already closed.
			if (length < 0 || start + length + 4 > data.length) break;
			pos = start + length + 4;
			switch (type) {
				case "acTL":
					animated = true;
					break;
				case "fcTL":
				case "IEND":
					// Closes the open frame.
					if (fctl != null && idat.size() > 0) {
						frames.add(frame(ihdr, fctl, shared, idat));
						final int num = readShort(fctl, 20), den = readShort(fctl, 22);
						// The delay is num/den seconds in ms, with den 0 meaning 100; num 1 with
						// den 0 gives 10 ms, and num 7 with den 100 gives 70 ms.
						delays.add(num * 1000 / (den == 0 ? 100 : den));
					}
					idat.reset();
					// An fcTL opens a frame only after an acTL has been seen and when it holds the
					// 26 bytes read from it; IEND leaves no frame open.
					fctl = animated && type.equals("fcTL") && length >= 26 ? Arrays.copyOfRange(data, start, start + length) : null;
					break;
				case "IDAT":
					// After the first IDAT, other chunks no longer go into shared.
					seenData = true;
					still.write(data, start, length);
					// IDAT joins a frame only when an fcTL came before it; otherwise it counts
					// only toward the still image.
					if (fctl != null) idat.write(data, start, length);
					break;
				case "fdAT":
					// fdAT starts with a 4-byte sequence number, which is dropped so the rest
					// reads as IDAT data.
					if (fctl != null && length > 4) idat.write(data, start + 4, length - 4);
					break;
				default:
					// Palette, transparency and colour chunks before the image go into every frame.
					if (!seenData) PngEncoder.writeChunk(shared, type, data, start, length);
			}
		}
		// When no frame closed, as with a plain PNG, the whole image becomes a single frame shown
		// for 100 ms.
		if (frames.isEmpty() && still.size() > 0) {
			frames.add(frame(ihdr, null, shared, still));
			delays.add(100);
		}
		final FrameDecoder d = new FrameDecoder();
		d.pngs = frames;
		d.pngDelays = delays;
		return d;
	}

	/** The gallery's frames, in the list's order. */
	public static FrameDecoder frames(List<GalleryItem> items) {
		final FrameDecoder d = new FrameDecoder();
		d.items = items;
		return d;
	}

	public synchronized int getFrameCount() {
		if (gif != null) return gif.getFrameCount();
		if (pngs != null) return pngs.size();
		// After release all sources are null, so the count is 0 and every index is out of range.
		return items != null ? items.size() : 0;
	}

	/** Delay of frame i in ms, or -1 when out of range. */
	public synchronized int getDelay(int i) {
		if (i < 0 || i >= getFrameCount()) return -1;
		if (gif != null) return gif.getDelay(i);
		if (pngs != null) return pngDelays.get(i);
		return items.get(i).getDelay();
	}

	/** Frame i as a new bitmap, or null when it cannot be decoded. GIF frames are quickest in order. */
	public synchronized Bitmap getFrame(int i) {
		if (i < 0 || i >= getFrameCount()) return null;
		try {
			if (gif != null) {
				// GIF frames build on the previous one, so the decoder only steps forward.
				while (gif.getCurrentFrameIndex() != i) gif.advance();
				return gif.getNextFrame();
			}
			if (pngs != null) return BitmapFactory.decodeByteArray(pngs.get(i), 0, pngs.get(i).length);
			final GalleryItem item = items.get(i);
			return Bitmap.createBitmap(item.readPixels(), item.width, item.height, Bitmap.Config.ARGB_8888);
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	/** Frees the decoder's buffers; afterwards there are no frames. */
	public synchronized void release() {
		if (gif != null) gif.clear();
		gif = null;
		pngs = null;
		items = null;
	}

	/** A one-frame PNG: IHDR with the fcTL's size (or as is), the shared chunks, one IDAT, IEND. */
	private static byte[] frame(byte[] ihdr, byte[] fctl, ByteArrayOutputStream shared, ByteArrayOutputStream idat) throws IOException {
		final byte[] header = ihdr.clone();
		// fcTL bytes 4 to 11 are the frame's width and height, which replace IHDR's first 8 bytes
		// so the standalone PNG has the frame's size.
		if (fctl != null) System.arraycopy(fctl, 4, header, 0, 8);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PngEncoder.SIGNATURE, 0, 8);
		PngEncoder.writeChunk(out, "IHDR", header, 0, header.length);
		out.write(shared.toByteArray(), 0, shared.size());
		PngEncoder.writeChunk(out, "IDAT", idat.toByteArray(), 0, idat.size());
		// IEND carries no data; header is passed only to fill the argument, with length 0.
		PngEncoder.writeChunk(out, "IEND", header, 0, 0);
		return out.toByteArray();
	}

	private static int readInt(byte[] b, int at) {
		// Big-endian, as PNG stores integers; a length with the top bit set comes out negative and
		// stops parsing.
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}

	private static String type(byte[] b, int at) {
		// ISO-8859-1 maps each byte to one char, so the four type bytes compare as text.
		return new String(b, at, 4, StandardCharsets.ISO_8859_1);
	}

	private static int readShort(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
	}

	/** Plain bitmaps and arrays for Glide's GIF decoder; released bitmaps are recycled. */
	private static final class Bitmaps implements GifDecoder.BitmapProvider {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
		}

		@Override
		public void release(Bitmap bitmap) {
			// Nothing is pooled, so bitmaps Glide gives back are recycled at once.
			bitmap.recycle();
		}

		@Override
		public byte[] obtainByteArray(int size) {
			// A new array every time; the matching release methods keep nothing.
			return new byte[size];
		}

		@Override
		public void release(byte[] bytes) {
		}

		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		@Override
		public void release(int[] array) {
		}
	}
}
