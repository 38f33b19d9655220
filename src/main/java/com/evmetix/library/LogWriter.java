package com.evmetix.library;

import android.util.Log;

/**
 * Session log of the library. No Context reaches it, so it writes to the system log only and has
 * no file of its own to delete.
 */
class LogWriter {

	static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	static void delFile() {
	}
}
