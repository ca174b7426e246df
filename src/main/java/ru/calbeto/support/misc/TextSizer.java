/*
 * Sets text sizes in dip on buttons and text views, each size read on first use from a preference
 * and cached in a static field until resetCachedSizes clears it. The stored value is multiplied by
 * eight with a left shift by 3.
 */
package ru.calbeto.support.misc;

import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import ru.calbeto.app.BaseApplication;

public final class TextSizer {
	private static int smallTextSize = -1;

	private static int mainTextSize = -1;

	private static int titleTextSize = -1;

	private static int buttonSize = -1;

	public static final void initialize() {
	}

	public static void applyButtonTextSize(Button widget) {
		if (widget == null) {
			return;
		}

		if (buttonSize <= 0) {
			// With the default of 3 this gives 24 dip; a stored value of 0 or below gives a size
			// that is not positive, so the preference is read again on every call.
			buttonSize = (BaseApplication.getInstance().getPreferences()
					.getIntFromString(96, 3)) << 3;
		}

		widget.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonSize);
	}

	public static void applyMainTextSize(TextView widget) {
		if (widget == null) {
			return;
		}

		if (mainTextSize <= 0) {
			mainTextSize = (BaseApplication.getInstance().getPreferences()
					.getIntFromString(95, 3)) << 3;
		}

		widget.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainTextSize);
	}

	public static final void resetCachedSizes() {
		// Call after a size preference changes, or widgets keep the cached size.
		buttonSize = smallTextSize = mainTextSize = titleTextSize = -1;
	}

	public static void applySmallTextSize(TextView widget) {
		if (widget == null) {
			return;
		}

		if (smallTextSize <= 0) {
			smallTextSize = (BaseApplication.getInstance().getPreferences()
					.getIntFromString(97, 2)) << 3;
		}

		widget.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
	}

	public static void applyTitleTextSize(TextView widget) {
		if (widget == null) {
			return;
		}

		if (titleTextSize <= 0) {
			titleTextSize = (BaseApplication.getInstance().getPreferences()
					.getIntFromString(94, 3)) << 3;
		}

		widget.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
	}
}
