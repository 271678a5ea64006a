package com.belsavex.medmtm.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belsavex.logger.Logger;

/**
 * Alarm to start HealthService. This code is pre-Lollipop.
 */
public class BackgroundSensorAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.str("BackgroundSensorAlarmReceiver::onReceive()");

        // On API 21 and newer this receiver only logs; the service is started only on older
        // platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // API 21 and newer - ignore these intents
            return;

        // Start diary update service
        Intent intentService = new Intent("com.belsavex.medmtm.diary.action.healthservice.START").setClass(context, HealthService.class);
        // The explicit class targets HealthService directly; the action string travels with the
        // intent for the service to read.
        context.startService(intentService);
    }

}
