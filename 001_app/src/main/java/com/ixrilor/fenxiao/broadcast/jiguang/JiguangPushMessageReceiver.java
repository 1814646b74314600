/*
 * Receives JPush result callbacks. A successful tag operation stores one returned tag in app
 * preferences. Error code 6002 reschedules UserSession.setJPushTags on the main handler after 2
 * seconds. Alias and check-tag results go only to the superclass.
 */
package com.ixrilor.fenxiao.broadcast.jiguang;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.UserSession;

import java.util.Set;

/**
 * 极光推送消息接收器
 */
public class JiguangPushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onTagOperatorResult(final Context context, JPushMessage jPushMessage) {
        int errorCode = jPushMessage.getErrorCode();
        if (0 == errorCode) {
            Set<String> tags = jPushMessage.getTags();
            // Only one tag is saved. With several tags, which one is saved depends on the set's
            // iteration order.
            if (tags != null && tags.size() > 0) {
                String tag = tags.iterator().next();
                CurrentApplication.getAppPrefs().edit().userJPushTag().put(tag).apply();
            }
        } else if (6002 == errorCode) {
            // retry setting the tags after a short delay
            CurrentApplication.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserSession.setJPushTags(context);
                }
            }, 2000L);
        }
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

}
