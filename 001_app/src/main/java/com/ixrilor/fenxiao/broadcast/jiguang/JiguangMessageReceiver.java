/*
 * Handles JPush SDK broadcasts by matching the intent action string. A custom message posts a
 * local notification whose tap opens FrmMaster_ with the title, text, notification id, command 2
 * and the raw JSON extra. It then sends the "action.ixrilor.myInformation" broadcast. If the
 * extra's messagetype is 1, it writes the extra's hcdid into the xs_ckzb row keyed by ckzbid. The
 * notification-received and opened branches only read extras; registration and connection also
 * log.
 */
package com.ixrilor.fenxiao.broadcast.jiguang;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.FrmMaster_;

import androidx.core.app.NotificationCompat;

import app.util2.ConvertUtils;
import app.util2.UiHelper;
import app.sales.query.SalesQueries;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class JiguangMessageReceiver extends BroadcastReceiver {
    
    public static  String tag=JiguangMessageReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An action that matches none of the branches falls through and nothing happens.
        if(action.equals("cn.jpush.android.intent.MESSAGE_RECEIVED")){
            Log.i(tag, "接收到用户自定义信息");
    
            Bundle bundle2 = intent.getExtras();
            String msginfo = bundle2.getString("cn.jpush.android.TITLE");
            String msgcontent = bundle2.getString("cn.jpush.android.MESSAGE");
            String msgid = bundle2.getString("cn.jpush.android.MSG_ID");
            String jsonstr = bundle2.getString("cn.jpush.android.EXTRA");
    
            // On Android 8.0 and later the notification shows only if a channel with this id has
            // been created.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "fenxiao_channel");
            mBuilder.setContentTitle( msginfo);
            mBuilder.setContentText( msgcontent);
            mBuilder.setTicker( "您有一条提示信息！！！！！" );
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            // Takes the shared counter's current value, then increments it; e.g. counter 5 gives
            // this message id 5 and the next 6. Using it for both the PendingIntent request code
            // and notify keeps earlier notifications and their extras from being replaced.
            int id = UiHelper.notificationId++;
            Intent intent1 = new Intent();
            intent1.setClass(context, FrmMaster_.class);
            intent1.putExtra("title", msginfo);
            intent1.putExtra("msg", msgcontent);
            intent1.putExtra("id", id);
            intent1.putExtra("command", 2);
            intent1.putExtra("json", jsonstr);
            mBuilder.setContentIntent(PendingIntent.getActivity(
                    context, id, intent1, PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = mBuilder.build();
            UiHelper.getNotificationManager(context).notify(id, notification);
            // Replaces the local intent variable. This broadcast goes out for every custom
            // message, whether or not a JSON extra exists or parses.
            intent=new Intent("action.ixrilor.myInformation");
            context.sendBroadcast(intent);
            // The notification and broadcast have already happened, so a message without an extra
            // stops here.
            if (jsonstr == null) {
                return;
            }
            try {
                // A malformed extra ends up in the catch, after the notification has
                // already been posted.
                JSONObject jo = new JSONObject(jsonstr);
                // A missing or non-numeric messagetype throws JSONException and ends in the catch;
                // any type other than 1 is ignored.
                int messagetype = jo.getInt("messagetype");
                if (messagetype==1)
                {
                    // Only the hcdid column is updated; the row is chosen by the ckzbid value
                    // converted to a UUID.
                    ContentValues cv=new ContentValues(1);
                    String hcdid=jo.getString("hcdid");
                    UUID ckzbid=ConvertUtils.toUuid(jo.getString("ckzbid"));
                    cv.put("hcdid",hcdid);
                    SalesQueries.updateRecordById("xs_ckzb",cv,ckzbid);
                }
        
            } catch (JSONException e) {
                // A parse failure is only printed; the update is not retried.
                e.printStackTrace();
            }
        
        } else if (action.equals("cn.jpush.android.intent.NOTIFICATION_RECEIVED")) {
            Log.i(tag, "接收到通知信息");
    
            Bundle bundle2 = intent.getExtras();
            String title = bundle2.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
            String content = bundle2.getString("cn.jpush.android.ALERT");
            String extra = bundle2.getString("cn.jpush.android.EXTRA");
            // Bundle.getInt returns 0 when the key is absent.
            int notifactionId = bundle2.getInt("cn.jpush.android.NOTIFICATION_ID");
            String msgid = bundle2.getString("cn.jpush.android.MSG_ID");
        
        } else if (action.equals("cn.jpush.android.intent.REGISTRATION")) {
            Log.i(tag, "接收到ID注册的通知信息");
    
            // The registration id is only logged here, not stored.
            String jpushId = intent.getExtras().getString("cn.jpush.android.REGISTRATION_ID");
            Log.i(tag, "您的JPushID："+jpushId);
        
        } else if(action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED")) {
            Bundle bundle2 = intent.getExtras();
            String title = bundle2.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
            String content = bundle2.getString("cn.jpush.android.ALERT");
            String extra = bundle2.getString("cn.jpush.android.EXTRA");
            int notifactionId = bundle2.getInt("cn.jpush.android.NOTIFICATION_ID");
            String msgid = bundle2.getString("cn.jpush.android.MSG_ID");
        } else if (action.equals("cn.jpush.android.intent.CONNECTION")) {
        
            Log.i(tag, "接收网络状态改变的通知");
    
            // Bundle.getBoolean returns false when the key is absent.
            boolean connected = intent.getExtras().getBoolean("cn.jpush.android.CONNECTION_CHANGE");
        
        } 
    }

}
