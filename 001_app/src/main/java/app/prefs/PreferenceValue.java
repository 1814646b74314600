package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.main.client.settings.PrinterHelper;

/**
 * One string setting, kept under its key in the app's preferences file (the file that
 * CurrentApplication.getAppComponent() reads). Reads give defaultValue while nothing is saved.
 */
public class PreferenceValue {
    public final SharedPreferences prefs;
    public final String key;
    public final String defaultValue;

    public PreferenceValue(Context context, String key, String defaultValue) {
        // Every setting shares the PrinterHelper.PREFS_NAME file, so keys must be unique across
        // all settings.
        this.prefs = context.getSharedPreferences(PrinterHelper.PREFS_NAME, Context.MODE_PRIVATE);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String get() {
        return prefs.getString(key, defaultValue);
    }

    public String getValue() {
        return get();
    }

    public void setValue(String value) {
        // apply writes to disk asynchronously. A get right after it already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public void saveValue(String value) {
        setValue(value);
    }
}
