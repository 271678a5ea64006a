package com.belsavex.medmtm.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;

public class SystemEventReceiver extends BroadcastReceiver {
    static final int SYSEVT_BOOT                    = 0;
    static final int SYSEVT_TIME_ZONE               = 1;
    static final int SYSEVT_MY_PACKAGE_REPLACED     = 2;

    static native void OnSystemEvent(int eventType);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || action.equals(""))
            return;
        if (!(context.getApplicationContext() instanceof HealthApp)) {
            Log.d("health", "HealthActivity.onCreate: !(getApplication() instanceof HealthApp)");
            HealthApp.restoreHealthApp(context.getApplicationContext());
        }
        int eventType = -1;
        if (action.equals("android.intent.action.BOOT_COMPLETED"))
            eventType = SYSEVT_BOOT;
        else if (action.equals("android.intent.action.TIMEZONE_CHANGED"))
            eventType = SYSEVT_TIME_ZONE;
        else if (action.equals("android.intent.action.MY_PACKAGE_REPLACED"))
            eventType = SYSEVT_MY_PACKAGE_REPLACED;
        Logger.str("SystemEventReceiver.onReceive(" + eventType +")");
        if (eventType >= 0) {
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
                context.startService(new Intent(HealthService.ACTION_START).setClass(context.getApplicationContext(), HealthService.class));
            else if(Utils.areBackgroundOperationsEnabled())
                context.startForegroundService(new Intent(HealthService.ACTION_START).setClass(context.getApplicationContext(), HealthService.class));
            OnSystemEvent(eventType);
            if (eventType == SYSEVT_BOOT && HealthActivity.isKioskModeActive()) {
                Logger.str("KioskMode: starting service and activity");
                context.startService(new Intent(HealthService.ACTION_START).setClass(context.getApplicationContext(), HealthService.class));
                Intent activityIntent = new Intent(context, HealthActivity.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
        }
    }
}
