/*
 * Static wrappers over android.util.Log that write only while enabled is true, which defaults to
 * false; otherwise each returns 0. Methods without a tag argument use a fixed tag.
 */
package app.util;

import android.util.Log;

public final class Logger2 {
	public static boolean enabled;
	private static final String TAG = "ActiveAndroid";

	public static int error(String msg) {
		return enabled ? Log.e(TAG, msg) : 0;
	}

	public static int errorWithTag(String tag, String msg) {
		return enabled ? Log.e(tag, msg) : 0;
	}

	public static int errorWithCause(String msg, Throwable tr) {
		return enabled ? Log.e(TAG, msg, tr) : 0;
	}

	public static int verbose(String msg) {
		return enabled ? Log.v(TAG, msg) : 0;
	}
}
