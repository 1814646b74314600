package com.ixrilor.fenxiao.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixrilor.fenxiao.application.CurrentApplication;
import com.ixrilor.fenxiao.service.GpsService_;

import app.shared.core.service.BaseService;


/**
 * Alarm callback that restarts location uploading by launching the GPS service each time it fires.
 */
public class AlarmUploadReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Sets the next alarm before the service start, so it is set even if starting the service throws.
        BaseService.scheduleAlarm(context);


        // Android O and later only allow the GPS service to be started in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The explicit intent targets the generated GpsService_ class; the service must call
            // startForeground promptly or the system stops it.
            Intent intentService = new Intent();
            intentService.setClass(CurrentApplication.getInstance(), GpsService_.class);
            CurrentApplication.getInstance().startForegroundService(intentService);
        }
        else
        {
            // Pre-O builds allow a plain background start through the generated intent builder.
            GpsService_.intent(CurrentApplication.getInstance().getApplicationContext()).start();
        }
    }
}
