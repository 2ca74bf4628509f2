/*
 * Takes a file name's extension from its last dot; a name without any dot gives an empty string.
 */
package screen.capture;

/** File name helpers. */
public final class FileUtils {
	private FileUtils() {
	}

	/** The text after the last dot of the name, with the dot when asked; empty when there is none. */
	public static String getExtension(String name, boolean withDot) {
		final int dot = name.lastIndexOf('.');
		if (dot < 0) return "";
		// For "clip.tar.gz" this returns "gz", or ".gz" when withDot is set; a name ending in a
		// dot gives "" or ".".
		return name.substring(withDot ? dot : dot + 1);
	}
}
