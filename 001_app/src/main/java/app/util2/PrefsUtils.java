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
		return PrefsUtils.getPrefs().edit().putInt(key, value).commit();
	}

	public static boolean putString2(String key, String value) {
		return PrefsUtils.getPrefs().edit().putString(key, value).commit();
	}

	public static boolean putBoolean2(String key, boolean value) {
		return PrefsUtils.getPrefs().edit().putBoolean(key, value).commit();
	}

	public static String getStringOrEmpty(String key) {
		return PrefsUtils.getPrefs().getString(key, "");
	}

}
