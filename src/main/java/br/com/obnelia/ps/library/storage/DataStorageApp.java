/*
 * Reads and writes values in one private preferences file. The getters return an empty string when
 * a key was never written.
 */
package br.com.obnelia.ps.library.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's values kept in the app's shared preferences.
 */
public class DataStorageApp {

	private static final String PREFERENCES = "br.com.obnelia.ps.library";

	private static final String DEVICE_ID = "deviceId";

	private static final String USER_NAME = "userName";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static String getDeviceID(Context context) {
		return preferences(context).getString(DEVICE_ID, "");
	}

	public static void setDeviceID(Context context, String deviceID) {
		// commit writes to disk before returning, unlike apply.
		preferences(context).edit().putString(DEVICE_ID, deviceID).commit();
	}

	/**
	 * @return the logged user's name, or an empty string when there is none
	 */
	public static String getUserName(Context context) {
		return preferences(context).getString(USER_NAME, "");
	}
}
