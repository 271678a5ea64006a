package com.belsavex.medmtm.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.str("AlarmReceiver.onReceive()");

        // Starting HealthService as a foreground service: since API 26 a background app may not start a plain one.
        Intent serviceIntent = new Intent("com.belsavex.medmtm.diary.action.healthservice.START").setClass(context.getApplicationContext(), HealthService.class);
        if (Utils.areBackgroundOperationsEnabled())
            context.startForegroundService(serviceIntent);

        // Startin C++ alarm processing.
        OnAlarm();
    }

    static native void OnAlarm();
}
