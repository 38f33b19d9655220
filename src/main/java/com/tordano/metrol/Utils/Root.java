/*
 * Reports a device as rooted when a file named su exists in any of nine common binary directories,
 * stopping at the first hit; only the file's existence is checked, not whether it can run.
 */
package com.tordano.metrol.Utils;

import java.io.File;

public class Root {
	private static final String[] PATHS = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/",
			"/vendor/bin/", "/su/bin/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};

	public Root() {
	}

	/**
	 * @return 常见目录下是否有su
	 */
	public boolean isRoot() {
		for (String path : PATHS) {
			if (new File(path + "su").exists()) {
				return true;
			}
		}
		return false;
	}
}
