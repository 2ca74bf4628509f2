/*
 * Defines the three-step contract every animation format follows: writeHeader receives the stream
 * that all later writes go to, writeFrame is then called once per frame in play order, and
 * writeTrailer ends the file. Closing the stream is left to the caller.
 */
package app.screen.capture.media.encoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/** An animation writer: writeHeader once, writeFrame per frame, then writeTrailer, all to the header's stream. */
public interface Encoder {
	void writeHeader(OutputStream out) throws IOException;

	/** img holds iw * ih pixels placed at (ox, oy); palette holds its distinct colours; delay is in ms. */
	void writeFrame(Color[] img, HashMap<Color, Integer> palette, int ox, int oy, int iw, int ih, int delay, int maxColors) throws IOException;

	/** file is the output being written. */
	void writeTrailer(File file) throws IOException;
}
