/*
 * Holds a mutable RGB colour whose packed field is kept in step with the channels by set. equals
 * compares the channels and hashCode returns packed, so equal colours always hash alike and the
 * class can serve as a HashMap key.
 */
package app.screen.capture.media.encoder;

/** A mutable RGB colour; equal channels make equal colours. */
public final class Color {
	// packed is 0xRRGGBB from the low 8 bits of each channel
	public int red, green, blue, packed;

	public Color(int red, int green, int blue) {
		set(red, green, blue);
	}

	/** Sets the channels as given, without clamping, and repacks them. */
	public void set(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		// Example: (255, 128, 0) packs to 0xFF8000; a channel outside 0..255 keeps its value but
		// only its low 8 bits reach packed.
		packed = (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Color)) return false;
		final Color c = (Color) o;
		return red == c.red && green == c.green && blue == c.blue;
	}

	@Override
	public int hashCode() {
		return packed;
	}
}
