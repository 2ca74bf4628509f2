/*
 * Null-safe checks and parsing for text taken from names and extras; parseInt never throws and
 * returns the caller's fallback instead.
 */
package screen.capture;

/** Parsing helpers for names and extras. */
public final class NumberUtils {
	private NumberUtils() {
	}

	/** True for null or empty text. */
	public static boolean isMissing(String text) {
		return text == null || text.isEmpty();
	}

	/** The decimal value of the text, or the fallback when it is not a number. */
	public static int parseInt(String text, int fallback) {
		try {
			// Integer.parseInt throws NumberFormatException for null as well, so null, "", "12a"
			// and values beyond int range all give the fallback.
			return Integer.parseInt(text, 10);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
