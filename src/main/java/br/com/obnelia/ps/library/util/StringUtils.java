/*
 * Static string helpers for the field checks: a value is not blank when a character is left after
 * trimming, lpad fills from the pad's own tail, and a null email is never valid.
 */
package br.com.obnelia.ps.library.util;

import android.util.Patterns;

public class StringUtils {

	public static boolean isNotBlank(String value) {
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Pads the value on the left with the pad's characters up to the pad's length:
	 * lpad("00", "3") is "03". A value as long as the pad, or longer, is returned as it is.
	 */
	public static String lpad(String pad, String value) {
		if (value.length() >= pad.length())
			return value;
		return pad.substring(value.length()) + value;
	}

	public static boolean isEmailValid(CharSequence email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
