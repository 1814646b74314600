/*
 * Service that, on creation, registers receivers for outgoing calls, airplane-mode changes and
 * phone-state changes, and unregisters them on destruction. Call activity is folded into the
 * shared static flag PhoneState.inCall, which the outgoing-call and phone-state receivers write
 * and other code can read. Airplane-mode changes are written to EventLog as one of two fixed
 * messages.
 */
package com.ixrilor.fenxiao.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import app.shared.core.service.BaseService;
import app.shared.core.util.EventLog;
import app.shared.core.util.PhoneState;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class GpsService_ extends BaseService {

    public final IntentFilter outgoingCallFilter = new IntentFilter();
    public final BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Any outgoing call marks the phone as busy; only the phone-state receiver clears the
            // flag again.
            PhoneState.inCall = true;
        }

    }

    ;
    public final IntentFilter airplaneModeFilter = new IntentFilter();
    public final BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // The boolean extra "state" picks between the two fixed messages; it is true when
            // airplane mode is on.
            EventLog.write("\u624b\u673a\u72b6\u6001",
                    intent.getExtras().getBoolean("state") ? "\u5904\u4e8e\u98de\u884c\u6a21\u5f0f\u3002"
                    : "\u5904\u4e8e\u6b63\u5e38\u6a21\u5f0f\u3002");
        }

    }

    ;
    public final IntentFilter phoneStateFilter = new IntentFilter();
    public final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(android.content.Context context, final Intent intent) {
            // 0: idle, 1: ringing, 2: off hook
            int callState = ((TelephonyManager) context.getSystemService("phone")).getCallState();
            // States 1 and 2 both set the flag and state 0 clears it; any other value leaves it
            // unchanged.
            if (callState != 0) {
                if (callState == 1 || callState == 2) {
                    PhoneState.inCall = true;
                }
            } else {
                PhoneState.inCall = false;
            }
        }

    }

    ;

    public static class GpsServiceBuilder extends ServiceIntentBuilder<GpsServiceBuilder> {

        public GpsServiceBuilder(Context context) {
            super(context, GpsService_.class);
        }

    }

    @Override
    public void onCreate() {
        outgoingCallFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        airplaneModeFilter.addAction("android.intent.action.AIRPLANE_MODE");
        phoneStateFilter.addAction("android.intent.action.PHONE_STATE");
        // Actions are added before super.onCreate and registration comes after it, so each filter
        // already holds its action when its receiver is registered.
        super.onCreate();
        registerReceiver(outgoingCallReceiver, outgoingCallFilter);
        registerReceiver(airplaneModeReceiver, airplaneModeFilter);
        registerReceiver(phoneStateReceiver, phoneStateFilter);
    }

    @Override
    public void onDestroy() {
        // Each receiver registered in onCreate is unregistered here, before the parent tears down.
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(airplaneModeReceiver);
        unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }

    public static GpsServiceBuilder intent(Context context) {
        return new GpsServiceBuilder(context);
    }

}
