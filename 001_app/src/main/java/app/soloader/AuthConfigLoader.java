/*
 * Loads remote auth config once per process and applies it. It requests a result for a fixed key
 * list, copies the switch state into the shared SdkInfo, starts a dex download when full
 * parameters arrive, and updates statistics config. It also stores online TTS settings both in the
 * "tts_config" preferences and in TtsSettings. When offline voice is on, the "158" entry decides
 * whether the offline TTS package is fetched or cleared. The static flags set there then decide,
 * on this and every later call, whether the stream helper starts.
 */
package app.soloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.amap.api.navi.NaviSetting;

import org.json.JSONObject;

import d.t.JsonUtil;

public final class AuthConfigLoader {
    /**
     * These three flags are shared across calls and start false. They are written only while
     * parsing the "158" entry and read by the check at the end of load, so later calls reuse the
     * values from the last load that parsed it.
     */
    public static boolean onlineTtsEnabled;
    public static boolean offlineDownloadNeeded;
    public static boolean ttsAuthOk;

    /**
     * The config work runs only while NaviTextFormat.loaded is false, but the stream start check
     * at the end runs on every call. Every throwable is caught and logged, so callers never
     * receive an exception.
     */
    public static void load(Context context) {
        AuthConfigClient.ConfigResult authResult;
        try {
            if (!NaviTextFormat.loaded) {
                SdkInfo config = NaviTextFormat.getSdkInfo();
                // The configJson of the result is later read for the "14P", "14Q" and "158"
                // entries, all of which appear in this key list.
                authResult = AuthConfigClient.requestConfig(context, config, "11K;001;14P;14Q;14Z;158", null);
                if (authResult.switchConfig != null) {
                    // Maps the boolean to 1 or 0 in the SdkInfo that is later passed to
                    // onAuthLoaded.
                    config.switchState = authResult.switchConfig.enabled ? 1 : 0;
                }
                AuthConfigClient.ConfigResult.DexConfig downloadParams = authResult.dexConfig;
                if (downloadParams != null) {
                    String md5 = downloadParams.md5;
                    String url = downloadParams.url;
                    String version = downloadParams.version;
                    // A download starts only when url, version and md5 are all non-empty. The item
                    // is built with false as its third argument, while the offline path passes
                    // NaviSetting.isIsIgnoreWifi().
                    if (!(TextUtils.isEmpty(url) || TextUtils.isEmpty(version))) {
                        if (!TextUtils.isEmpty(md5)) {
                            JsonUtil.startDownload(context, new DexDownloadItem(url, md5, false), config);
                        }
                    }
                }
                AuthConfigClient.ConfigResult.StatisticsConfig statParams = authResult.statisticsConfig;
                if (statParams != null) {
                    ConfigUpdater.Holder.INSTANCE.update(context, JsonUtil.getLocalConfig(), statParams);
                }
                JSONObject jsonObject = authResult.configJson;
                if (jsonObject != null) {
                    // Errors while reading 14P or 14Q are caught here, so they do not stop the
                    // offline section or the setting of the loaded flag.
                    try {
                        if (jsonObject.has("14P")) {
                            JSONObject p = jsonObject.getJSONObject("14P");
                            int bc = p.getInt("bc");
                            boolean able = p.getBoolean("able");
                            // Mode 0 is Context.MODE_PRIVATE. The rate is stored for later runs
                            // and also copied into TtsSettings so the running process uses it at
                            // once.
                            SharedPreferences.Editor editor = context.getSharedPreferences("tts_config", 0).edit();
                            editor.putInt("tts_statistics_rate", bc);
                            editor.apply();
                            JsonUtil.putBoolean(context, "tts_statistics_able", able);
                            TtsSettings.statisticsRate = bc;
                            TtsSettings.statisticsAble = able;
                        }
                        if (jsonObject.has("14Q")) {
                            JSONObject ali = jsonObject.getJSONObject("14Q");
                            String sc = ali.getString("sc");
                            String ky = ali.getString("ky");
                            boolean ble = ali.getBoolean("able");
                            // Both values must be non-empty. Otherwise nothing from 14Q is stored,
                            // including its able flag.
                            if (!(TextUtils.isEmpty(ky) || TextUtils.isEmpty(sc))) {
                                String cid = SaveAgreementObserver.decode(ky);
                                String csc = SaveAgreementObserver.decode(sc);
                                TtsSettings.aliId = cid;
                                TtsSettings.aliSecret = csc;
                                SharedPreferences.Editor edit = context.getSharedPreferences("tts_config", 0).edit();
                                edit.putString("tts_ali_id", cid);
                                edit.apply();
                                SharedPreferences.Editor edit2 = context.getSharedPreferences("tts_config", 0).edit();
                                edit2.putString("tts_ali_secret", csc);
                                edit2.apply();
                                JsonUtil.putBoolean(context, "tts_ali_able", ble);
                            }
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                        SdkLogger.logException(th, "AuthUtils", "loadOnlineTtsConfig(Context context, JSONObject jsonObject)");
                    }
                }
                // Offline TTS handling runs only when offline voice is enabled and a config object
                // came back.
                if (NaviSetting.isUseOfflineVoice() && jsonObject != null) {
                    try {
                        if (jsonObject.has("158")) {
                            JSONObject ofl = jsonObject.getJSONObject("158");
                            String url2 = ofl.getString("u");
                            String version2 = ofl.getString("v");
                            String md52 = ofl.getString("m");
                            String able2 = ofl.getString("able");
                            boolean allow = false;
                            String online = ofl.getString("on");
                            // Both flags are parsed from string fields, and each call receives the
                            // flag's current value as its second argument.
                            ttsAuthOk = AuthConfigClient.parseBoolean(able2, ttsAuthOk);
                            onlineTtsEnabled = AuthConfigClient.parseBoolean(online, onlineTtsEnabled);
                            SdkInfo offlineInfo = NaviTextFormat.createSdkInfo("offtts", "1.0.0");
                            if (ttsAuthOk) {
                                if (!(TextUtils.isEmpty(url2) || TextUtils.isEmpty(version2))) {
                                    if (!TextUtils.isEmpty(md52)) {
                                        DexDownloadItem item = new DexDownloadItem(url2, md52, NaviSetting.isIsIgnoreWifi());
                                        boolean isIgnoreWifi = item.ignoreWifi;
                                        try {
                                            if (DownloadChecker.needsUpdate(offlineInfo, item)) {
                                                int nowApi = Build.VERSION.SDK_INT;
                                                boolean wrapVersionOk = false;
                                                // The running API level must fall within the item's
                                                // inclusive range. For example, SDK_INT 30 with
                                                // minSdk 21 and maxSdk 33 passes, while 34 fails.
                                                if (nowApi >= item.minSdk && nowApi <= item.maxSdk) {
                                                    wrapVersionOk = true;
                                                }
                                                // allow becomes true only when an update is
                                                // reported, the API range fits, the network check
                                                // passes for the item's Wi-Fi setting, and the
                                                // package is not already downloaded. prepareDownload
                                                // runs before the flag is set.
                                                if (wrapVersionOk && DownloadChecker.isNetworkAllowed(context, isIgnoreWifi)) {
                                                    if (!DownloadChecker.isDownloaded(context, item, offlineInfo)) {
                                                        DownloadChecker.prepareDownload(context, offlineInfo.getName());
                                                        allow = true;
                                                    }
                                                }
                                            }
                                        } catch (Throwable th2) {
                                            // A throw during these checks is reported and leaves
                                            // allow false, so no download starts.
                                            th2.printStackTrace();
                                            OrderItemHelper reporter = OrderItemHelper.instance;
                                            if (reporter != null) {
                                                reporter.reportError(th2, 1, "dDownLoad", "isNeedDownload()");
                                            }
                                        }
                                        // The flag is overwritten even when false, which replaces
                                        // any earlier true value.
                                        offlineDownloadNeeded = allow;
                                        // The download also requires the use_inner_voice
                                        // preference, which defaults to false. When it starts,
                                        // tts_so_unzip is reset to false.
                                        boolean ttsIsInner = context.getSharedPreferences("tts_config", 0).getBoolean("use_inner_voice", false);
                                        if (offlineDownloadNeeded && ttsIsInner) {
                                            JsonUtil.startDownload(context, item, offlineInfo);
                                            JsonUtil.putBoolean(context, "tts_so_unzip", false);
                                        }
                                    }
                                }
                            } else {
                                // When not authorized, the offline package is cleared and
                                // tts_so_unzip is reset, whatever the url fields hold.
                                JsonUtil.clearSdk(context, "offtts");
                                JsonUtil.putBoolean(context, "tts_so_unzip", false);
                            }
                        }
                    } catch (Throwable th3) {
                        th3.printStackTrace();
                        SdkLogger.logException(th3, "AuthUtils", "loadOfflineTtsConfig(Context context, JSONObject jsonObject)");
                    }
                }
                // This point is reached only if nothing threw past the inner catches. Setting
                // loaded afterwards makes later calls skip straight to the stream check, and a
                // throw before it leaves the load to be retried.
                SdkLogger.onAuthLoaded(context, config);
                NaviTextFormat.loaded = true;
            }
            // The helper starts only when all three conditions hold. For example, true, true and
            // offlineDownloadNeeded true skips it.
            if (ttsAuthOk && onlineTtsEnabled && !offlineDownloadNeeded) {
                TransStreamHelper.getInstance(context).start();
            }
        } catch (Throwable th4) {
            th4.printStackTrace();
            SdkLogger.logException(th4, "AuthUtils", "loadAuthConfig(Context context)");
        }
    }
}
