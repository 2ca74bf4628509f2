/*
 * Holds one immutable link of a chain: the exact channels looked up and the palette Color chosen
 * for them, with next pointing further down the chain and null ending it.
 */
package app.screen.capture.media.encoder;

/** A hash chain node mapping exact channel values to the palette colour chosen for them. */
public final class ColorNode {
	public final int red;
	public final int green;
	public final int blue;
	public final Color color;
	public final ColorNode next;

	public ColorNode(int red, int green, int blue, Color color, ColorNode next) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.color = color;
		this.next = next;
	}
}
