package com.zenvitro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts tracking after the phone boots, when auto start is on.
 *
 */
public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigData configData = ConfigData.getInstance(
                context.getSharedPreferences(ATConstants.ATPREF, Context.MODE_PRIVATE));
        configData.load();
        if (configData.isAutoStart) {
            Utils.isServiceInvokedByAutoStartReceiver = true;
            ContextCompat.startForegroundService(context, new Intent(context, TrackingService.class));
        }
    }
}
