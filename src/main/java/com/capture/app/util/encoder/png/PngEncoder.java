/*
 * Writes PNG chunks in order: each chunk's content is built into body through data, then chunk()
 * writes length, type, content and CRC to out and empties body. writeHeader must come first, since
 * it sets out and writes the signature, IHDR and acTL. Each writeFrame then adds an fcTL and the
 * row data deflated with no filter, as IDAT for the first frame, so readers without animation
 * support still show it, and as fdAT after. writeTrailer adds IEND and leaves closing the stream
 * to the caller.
 */
package com.capture.app.util.encoder.png;

import app.screen.capture.media.encoder.Color;
import app.screen.capture.media.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Writes an animated PNG (APNG); with one frame the output is a plain PNG. */
public final class PngEncoder implements Encoder {
	/**
	 * The fixed eight-byte PNG file signature.
	 */
	public static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
	private final int width;
	private final int height;
	private final int frames;
	private final int loops;
	// 4 writes RGBA, anything else RGB
	private final int bytesPerPixel;
	private final int level;
	// the body of the chunk being built
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final DataOutputStream data = new DataOutputStream(body);
	/**
	 * Null until writeHeader, so every other call needs writeHeader first.
	 */
	private DataOutputStream out;
	// shared by fcTL and fdAT; 0 until the first frame
	private int sequence;

	public PngEncoder(int width, int height, int frames, int loops, int bytesPerPixel, boolean aboveM) {
		this.width = width;
		this.height = height;
		this.frames = frames;
		this.loops = loops;
		// Any value other than 4 gives RGB.
		this.bytesPerPixel = bytesPerPixel == 4 ? 4 : 3;
		// newer (faster) devices compress harder
		this.level = aboveM ? Deflater.BEST_COMPRESSION : Deflater.DEFAULT_COMPRESSION;
	}

	@Override
	public void writeHeader(OutputStream out) throws IOException {
		this.out = new DataOutputStream(out);
		this.out.write(SIGNATURE);
		// IHDR content: width, height, bit depth 8, colour type 6 (RGBA) or 2 (RGB), then
		// compression, filter and interlace methods all 0.
		data.writeInt(width);
		data.writeInt(height);
		data.write(8);
		data.write(bytesPerPixel == 4 ? 6 : 2);
		data.write(0);
		data.write(0);
		data.write(0);
		chunk("IHDR");
		// acTL: the frame count and the loop count, where 0 loops forever.
		data.writeInt(frames);
		data.writeInt(loops);
		chunk("acTL");
	}

	/** The frame becomes IDAT when it is the first, fdAT after; palette and maxColors are unused. */
	@Override
	public void writeFrame(Color[] img, HashMap<Color, Integer> palette, int ox, int oy, int iw, int ih, int delay, int maxColors) throws IOException {
		// sequence is 0 only before any frame, so this marks the first.
		final boolean first = sequence == 0;
		data.writeInt(sequence++);
		data.writeInt(iw);
		data.writeInt(ih);
		data.writeInt(ox);
		data.writeInt(oy);
		// delay in ms, capped to the 16-bit field
		data.writeShort(Math.min(delay, 0xFFFF));
		// A denominator of 1000 makes the numerator milliseconds; a 70000 ms delay becomes
		// 65535/1000 s.
		data.writeShort(1000);
		// Dispose op 0 and blend op 0: the frame region is replaced outright.
		data.write(0);
		data.write(0);
		chunk("fcTL");
		// fdAT content starts with its own sequence number; IDAT has none.
		if (!first) data.writeInt(sequence++);
		final Deflater deflater = new Deflater(level);
		try {
			// Compressed bytes go into body after any sequence number, so they land in the frame's
			// data chunk.
			final DeflaterOutputStream z = new DeflaterOutputStream(body, deflater);
			// One filter byte and iw pixels: iw 10 in RGB gives 31 bytes.
			final byte[] row = new byte[1 + iw * bytesPerPixel];
			// row[0] stays 0: no filter
			for (int y = 0, p = 0; y < ih; y++) {
				for (int i = 1; i < row.length; i += bytesPerPixel) {
					// img must hold iw * ih colours row by row; p walks them without a gap between
					// rows.
					final Color c = img[p++];
					row[i] = (byte) c.red;
					row[i + 1] = (byte) c.green;
					row[i + 2] = (byte) c.blue;
					if (bytesPerPixel == 4) row[i + 3] = (byte) 255;
				}
				z.write(row);
			}
			// finish pushes the remaining compressed bytes into body; end frees the deflater even
			// when writing fails.
			z.finish();
		} finally {
			deflater.end();
		}
		chunk(first ? "IDAT" : "fdAT");
	}

	@Override
	public void writeTrailer(File file) throws IOException {
		// The file argument is unused here; the stream stays open for the caller to close.
		chunk("IEND");
	}

	/** Writes the gathered body as a chunk of the given type and empties it. */
	private void chunk(String type) throws IOException {
		final byte[] bytes = body.toByteArray();
		// Emptied before writing, so the next chunk starts from nothing.
		body.reset();
		writeChunk(out, type, bytes, 0, bytes.length);
	}

	/** Writes one chunk: length, type, the data and its CRC. */
	public static void writeChunk(OutputStream out, String type, byte[] data, int start, int length) throws IOException {
		// The wrapper is neither flushed nor closed; the CRC covers type and data but not the
		// length, as PNG requires.
		final DataOutputStream chunk = new DataOutputStream(out);
		final byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
		final CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data, start, length);
		chunk.writeInt(length);
		chunk.write(name);
		chunk.write(data, start, length);
		chunk.writeInt((int) crc.getValue());
	}
}
