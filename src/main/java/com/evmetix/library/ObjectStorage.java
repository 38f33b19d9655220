/*
 * Stores and reads the library's string settings in one private SharedPreferences file, with one
 * key per setting. Each public getter and setter only fixes the key passed to the private get and
 * set helpers, so every setting shares the same file and the same defaults.
 */
package com.evmetix.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent per-app strings of the library, kept in a preferences file of their own. Getters give
 * "" when nothing is stored; a null value removes the key.
 */
public class ObjectStorage {

	/**
	 * Name of the preferences file; changing it would leave every stored value behind in the old
	 * file.
	 */
	private static final String FILE = "evmetix_library";
	private static final String APP_PACKAGE = "app_package";
	private static final String APP_ID = "app_id";
	private static final String TERMINAL = "terminal";
	private static final String TOKEN = "token";
	private static final String USER_ID = "user_id";
	private static final String USER_UNIQUE = "user_unique";
	private static final String DN = "dn";

	private static String get(Context context, String key) {
		// The framework caches the SharedPreferences instance for each file name, so repeated
		// lookups read the same in-memory map.
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, "");
	}

	private static void set(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
		// commit writes synchronously, so the call blocks until the file is written, and a read
		// made right after it sees the new value.
		editor.putString(key, value).commit();
	}

	public static String getAppPackage(Context context) {
		return get(context, APP_PACKAGE);
	}

	public static void setAppPackage(Context context, String value) {
		set(context, APP_PACKAGE, value);
	}

	public static String getAppId(Context context) {
		return get(context, APP_ID);
	}

	public static void setAppId(Context context, String value) {
		set(context, APP_ID, value);
	}

	public static String getTerminal(Context context) {
		return get(context, TERMINAL);
	}

	public static void setTerminal(Context context, String value) {
		set(context, TERMINAL, value);
	}

	public static String getToken(Context context) {
		return get(context, TOKEN);
	}

	public static void setToken(Context context, String value) {
		set(context, TOKEN, value);
	}

	public static String getUserId(Context context) {
		return get(context, USER_ID);
	}

	public static void setUserId(Context context, String value) {
		set(context, USER_ID, value);
	}

	public static String getUserUnique(Context context) {
		return get(context, USER_UNIQUE);
	}

	public static void setUserUnique(Context context, String value) {
		set(context, USER_UNIQUE, value);
	}

	public static String getDN(Context context) {
		return get(context, DN);
	}

	public static void setDN(Context context, String value) {
		set(context, DN, value);
	}
}
