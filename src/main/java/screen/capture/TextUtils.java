/*
 * Formats text for info panels and file names with Locale.US, so digits and decimal points do not
 * change with the device's language. Sizes are scaled by 1024 per unit, and dates go through
 * SimpleDateFormat with separators the caller chooses.
 */
package screen.capture;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Text formatting for the pages' info panels and file names. */
public final class TextUtils {
	private TextUtils() {
	}

	/** Fills the pattern's one %s with the argument. */
	public static String format(CharSequence pattern, Object arg) {
		// String.valueOf turns a null pattern into "null"; a pattern without %s simply ignores the
		// argument.
		return String.format(Locale.US, String.valueOf(pattern), arg);
	}

	/** A byte count as B, KB, MB or GB with one decimal above bytes, e.g. 1536 gives "1.5 KB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024) return bytes + " B";
		final String[] units = {"KB", "MB", "GB"};
		double value = bytes / 1024.0;
		int unit = 0;
		// The loop stops at GB, so 2^41 bytes prints as "2048.0 GB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/** Local time as yyyy?MM?dd?HH?mm?ss with the date separator, the middle and the time separator. */
	public static String formatDate(long millis, char dateSep, char middle, char timeSep) {
		// Each separator is quoted so that it is taken literally; '-', '_' and '-' give the shape
		// yyyy-MM-dd_HH-mm-ss.
		final String pattern = "yyyy'" + dateSep + "'MM'" + dateSep + "'dd'" + middle + "'HH'" + timeSep + "'mm'" + timeSep + "'ss";
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	/** "640 x 480" with the given separator, appended to the builder when one is given. */
	public static String formatDimensions(StringBuilder builder, int width, int height, String separator) {
		// With a builder given, the text is appended and the builder's whole contents are
		// returned, not only the new part.
		final StringBuilder out = builder != null ? builder : new StringBuilder();
		return out.append(width).append(separator).append(height).toString();
	}
}
