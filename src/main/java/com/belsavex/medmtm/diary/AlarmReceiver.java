package com.belsavex.medmtm.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsavex.logger.Logger;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.str("AlarmReceiver.onReceive()");

        // Starting HealthService.
        Intent serviceIntent = new Intent("com.belsavex.medmtm.diary.action.healthservice.START").setClass(context.getApplicationContext(), HealthService.class);
        context.startService(serviceIntent);

        // Startin C++ alarm processing.
        OnAlarm();
    }

    static native void OnAlarm();
}
