/*
 * Broadcast receiver that registers the app through the MainActivity's wxApi on each broadcast it
 * receives, and stores in AppConfig whether that succeeded.
 */
package app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.AppConfig;

public class WxRegisterReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public WxRegisterReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 将该app注册到微信
        AppConfig.setWxApiRegistered(activity.wxApi.registerApp("YOUR_WECHAT_APP_ID"));
    }
}
