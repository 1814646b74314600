package app.main.client.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

import app.prefs.PreferenceValue;

/**
 * 应用设置（默认 SharedPreferences）：服务器地址、站点、线路自动选择、
 * 后台服务是否在运行、上次运行的版本号。读用同名方法，写用 edit() 后同名方法再 apply()。
 */
public final class PrinterHelper extends SharedPreferencesHelper {
    /** 应用的默认设置文件（与设置页面 PreferenceActivity 写的是同一个） */
    public static final String PREFS_NAME = "com.ixrilor.fenxiao_preferences";

    public final Context context;
    /** 设置文件本身（与 getSharedPreferences() 相同） */
    public final SharedPreferences preferences;
    public final SharedPreferences sharedPrefs;

    public PrinterHelper(Context context) {
        super(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        this.context = context;
        this.preferences = getSharedPreferences();
        this.sharedPrefs = preferences;
    }

    public PrefsEditor edit() {
        return new PrefsEditor(context);
    }

    public PrefsEditor getPrefs() {
        return edit();
    }

    /** 车辆协议发货计划：上次选的品牌 */
    public PreferenceValue getProductStore() {
        return new PreferenceValue(context, "clxy_fhjh_ppid", "");
    }

    /** 车辆协议发货计划：上次选的费用科目 */
    public PreferenceValue getSubjectStore() {
        return new PreferenceValue(context, "clxy_fhjh_fykmid", "");
    }

    /** 服务器地址 */
    public StringPrefField serverUrl() {
        return stringField("serverUrl", "");
    }

    /** 站点域名后缀 */
    public StringPrefField webSite() {
        return stringField("webSite", "");
    }

    /** 自动选择线路 */
    public BooleanPrefField lineAutoChoose() {
        return booleanField("lineAutoChoose", true);
    }

    /** 后台服务正在运行 */
    public BooleanPrefField serviceRunning() {
        return booleanField("serviceRunning", false);
    }

    /** 上次运行的版本号 */
    public LongPrefField lastVersionCode() {
        return longField("lastVersionCode", 0L);
    }

    public static final class PrefsEditor extends EditorHelper<PrefsEditor> {
        PrefsEditor(Context context) {
            super(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        }

        public StringPrefEditorField<PrefsEditor> serverUrl() {
            return stringField("serverUrl");
        }

        public StringPrefEditorField<PrefsEditor> serverHost() {
            return serverUrl();
        }

        public StringPrefEditorField<PrefsEditor> getStore() {
            return serverUrl();
        }

        public StringPrefEditorField<PrefsEditor> webSite() {
            return stringField("webSite");
        }

        public BooleanPrefEditorField<PrefsEditor> lineAutoChoose() {
            return booleanField("lineAutoChoose");
        }

        public BooleanPrefEditorField<PrefsEditor> serviceRunning() {
            return booleanField("serviceRunning");
        }

        /** 极光推送的标签 */
        public StringPrefEditorField<PrefsEditor> userJPushTag() {
            return stringField("userJPushTag");
        }

        public LongPrefEditorField<PrefsEditor> lastVersionCode() {
            return longField("lastVersionCode");
        }
    }
}
