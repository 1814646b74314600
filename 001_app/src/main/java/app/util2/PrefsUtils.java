/*
 * Reads and writes the app's single SharedPreferences file, named after the package. getPrefs
 * opens it lazily, and the static initializer calls it at class load, so
 * CurrentApplication.getInstance() must already be available. Getters return the supplied default
 * for a missing key. Setters write one key with commit and return whether it was stored, and the
 * later methods forward to these under other names.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrilor.fenxiao.application.CurrentApplication;

/**
 * SharedPreferences操作工具类
 *
 */

public class PrefsUtils {

	// 保存全局属性值
	public static SharedPreferences prefs;

	static {
		getPrefs();
	}

	public static int getInt2(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static SharedPreferences getPrefs() {
		// The file is opened once and kept in prefs, and later calls reuse it.
		if (prefs == null) {
			Context context = CurrentApplication.getInstance();
			prefs = context.getSharedPreferences(context.getPackageName(),
					Context.MODE_APPEND);
		}
		return prefs;
	}

	public static String getString2(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	public static boolean hasKey(String key) {
		return getPrefs().contains(key);
	}

	public static boolean getBoolean2(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static boolean getBooleanOrFalse(String key) {
		return getPrefs().getBoolean(key, false);
	}

	public static boolean putInt2(String key, int value) {
		// commit writes synchronously on the calling thread and reports success, unlike apply.
		return PrefsUtils.getPrefs().edit().putInt(key, value).commit();
	}

	public static boolean putString2(String key, String value) {
		return PrefsUtils.getPrefs().edit().putString(key, value).commit();
	}

	public static boolean putBoolean2(String key, boolean value) {
		return PrefsUtils.getPrefs().edit().putBoolean(key, value).commit();
	}

	public static String getStringOrEmpty(String key) {
		// A missing key reads as the empty string; TicketHeadStore relies on this to detect that
		// no header was saved.
		return PrefsUtils.getPrefs().getString(key, "");
	}

    // ---- the same functions under the names other callers use ----

    /** Same as {@link PrefsUtils#getBoolean2}. */
    public static boolean getBoolean(String key, boolean defValue) {
        return getBoolean2(key, defValue);
    }

    /** Same as {@link PrefsUtils#getBooleanOrFalse}. */
    public static boolean getBoolean(String key) {
        return getBooleanOrFalse(key);
    }

    /** Same as {@link PrefsUtils#getInt2}. */
    public static int getInt(String key, int defValue) {
        return getInt2(key, defValue);
    }

    /** Same as {@link PrefsUtils#getString2}. */
    public static String getString(String key, String defValue) {
        return getString2(key, defValue);
    }

    /** Same as {@link PrefsUtils#putBoolean2}. */
    public static boolean putBoolean(String key, boolean value) {
        return putBoolean2(key, value);
    }

    /** Same as {@link PrefsUtils#putInt2}. */
    public static boolean putInt(String key, int value) {
        return putInt2(key, value);
    }

    /** Same as {@link PrefsUtils#putString2}. */
    public static boolean putString(String key, String value) {
        return putString2(key, value);
    }
}
