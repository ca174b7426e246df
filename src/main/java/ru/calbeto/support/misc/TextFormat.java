/*
 * String helpers for truncating decimals, formatting durations and times, filling a single {0}
 * placeholder and splitting text on delimiters.
 */
package ru.calbeto.support.misc;

import android.text.TextUtils;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

public final class TextFormat {
	public static String formatDecimal(double value, int maxDecimals) {
		String dbl = String.valueOf(value).replace(',', '.');

		// Truncates rather than rounds: 3.14159 with 2 decimals has 6 characters after the dot's
		// index, more than 3, so it becomes "3.14", while 2.0 stays "2.0".
		if ((dbl.length() - dbl.indexOf('.')) > maxDecimals + 1) {
			return dbl.substring(0, dbl.indexOf('.') + maxDecimals + 1);
		}

		return dbl;
	}

	private static String padTwoDigits(int value) {
		return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
	}

	private static String padTwoDigits(long value) {
		return value < 10 ? padTwoDigits((int) value) : String.valueOf(value);
	}

	public static String formatDuration(long diff, boolean hideSeconds) {
		boolean showSeconds=!hideSeconds;
		StringBuffer buf = new StringBuffer();

		if (diff < 0) {
			diff = -diff;
		}

		// The sign is dropped and hours are not wrapped or padded: 3,725,000 ms gives "1:02:05",
		// or "1:02" with hideSeconds.
		long hours = diff / 3600000L;
		long minutes = (diff - hours * 60 * 60 * 1000L) / 60000L;
		long seconds = (diff - hours * 60 * 60 * 1000L - minutes * 60 * 1000L) / 1000L;

		String sHours = String.valueOf(hours);
		String sMinutes = padTwoDigits(minutes);
		String sSeconds = padTwoDigits(seconds);

		buf.append(sHours).append(":").append(sMinutes);

		buf.append(showSeconds ? ":" : "").append(showSeconds ? sSeconds : "");

		return buf.toString();
	}

	public static String formatTemplate(String template, String parameter) {

		String currentChunk = "";
		String result = "";
		for (int tmpCursor = 0; tmpCursor < template.length(); tmpCursor++) {
			char ch = template.charAt(tmpCursor);
			// This test is true only while currentChunk is non-empty, meaning a brace group is
			// being collected; "Speed {0}" with "60" gives "Speed 60", while "{1}" and an unclosed
			// trailing "{0" are copied as written.
			if (!"".endsWith(currentChunk)) {
				currentChunk += ch;
				if (currentChunk.equals("{0}")) {
					result += parameter;
					currentChunk = "";
				} else if (ch == '}') {
					result += currentChunk;
					currentChunk = "";
				}
			} else if (ch == '{') {
				currentChunk += ch;
			} else {
				result += ch;
			}
		}

		if (!"".endsWith(currentChunk)) {
			result += currentChunk;
		}

		return result;
	}

	/**
	 * Prints elements 3, 4 and 5 of BinaryUtils.splitDateTime's array joined by dots, the last
	 * unpadded, then elements 2 and 1 as two-digit pairs joined by a colon.
	 */
	public static String formatTime(boolean justTime, long time) {
		if (time == 0) {
			return "***error***";
		}
		
		int[] dt =BinaryUtils.splitDateTime(time);
		
		StringBuffer result = new StringBuffer();
		
		if (!justTime) {
			result.append(padTwoDigits(dt[3])).append('.').append(padTwoDigits(dt[4])).append('.').append(dt[5]).append(' ');		
		}
		result.append(padTwoDigits(dt[2])).append(':').append(padTwoDigits(dt[1]));
		return result.toString();
	}

	public static Vector splitNonEmpty(String text, String delimiters,
			boolean removeEmpty) {
		Vector result = new Vector();

		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(delimiters)) {
			return result;
		}

		// delimiters is a regular expression for String.split, so characters such as "." or "|"
		// must be escaped; "a,,b" split on "," gives [a, b].
		for (String tmp : text.split(delimiters)) {
			if (!TextUtils.isEmpty(tmp)) {
				result.add(tmp);
			}
		}

		return result;
	}
	
	public static final boolean isNullOrEmpty(String s) {
		return s == null || s.equalsIgnoreCase("");
	}
}
