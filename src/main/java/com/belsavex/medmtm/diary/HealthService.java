package com.belsavex.medmtm.diary;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;
import com.belsavex.network.Network;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HealthService extends Service
{
    static
    {
        Log.d("health", "com.belsavex.medmtm.diary.HealthService.static");
        System.loadLibrary("health");
    }

    private static boolean m_bCreated = false;

    public static final String ACTION_START = "com.belsavex.medmtm.diary.action.healthservice.START";
    public static final String ACTION_RESTART = "com.belsavex.medmtm.diary.action.healthservice.RESTART";
    public static final String ACTION_STOP = "com.belsavex.medmtm.diary.action.healthservice.STOP";
    public static final String ACTION_ALARM = "com.belsavex.medmtm.diary.EMPTY_ALARM";
    public static final String EXTRA_NOTIFICATION_JSON = "com.belsavex.medmtm.diary.extra.healthservice.NOTIFICATION_JSON";

    public static final int TICK_INTERVAL_MILLIS_ACTIVE = 1000;
    public static final int TICK_INTERVAL_MILLIS_SUSPENDED = 1000;

    private static final int NOTIFICATION_ID = 1;

    private static final int GOOGLE_FIT_STEP_COUNTER_BACKGROUND_UPDATE_RATE = 60 * 60 * 1000;
    private static final int GOOGLE_FIT_STEP_COUNTER_BACKGROUND_UPDATE_FLEX_TIME = 30 * 60 * 1000;
    static final int INNER_SENSOR_BACKGROUND_UPDATE_RATE = 15 * 60 * 1000;
    private static final int INNER_SENSOR_BACKGROUND_INTERNET_UPDATE_RATE = 60 * 60 * 1000;

    public class LocalBinder extends Binder
    {
        HealthService getService()
        {
            return HealthService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();

    private static native String getDefaultNotificationJSON();
    private static native void  initHealthService(Context context);
    private static native void  stopHealthService();
    private static native boolean shouldIgnoreBatteryOptimization();
    private static native void  onNotificationAction(int actionID, String params);
    static native void onSensorData(byte[] data, int count, boolean fromJob);
    static native void setMinTimerIntervalInBG(int millis);

    static final int JOB_ID_SENSOR = 1;
    static final int JOB_ID_INTERNET = 2;
    static final int JOB_ID_GOOGLE_FIT = 3;

    private boolean m_bInForeground = false;
    private Thread  m_kioskTimer = null;
    private boolean m_bRunning = false;
    private static final long KIOSK_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    private ExecutorService m_ServiceCallbackExecutor;

    private PowerManager.WakeLock m_wakeLock;

    public static volatile SensorManager m_SensorManager;
    class SensorListener implements SensorEventListener
    {
        private void send(final int steps, final long timestampMillis, final char sensorType)
        {
            if(m_ServiceCallbackExecutor != null) {
                m_ServiceCallbackExecutor.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                ByteBuffer buffer = ByteBuffer.allocate(2 + 4 + 8);
                                buffer.putChar(sensorType).putInt(steps).putLong(timestampMillis);
                                onSensorData(buffer.array(), 2 + 4 + 8, false);
                            }
                        }
                );
            }
        }
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            switch(sensorEvent.sensor.getType())
            {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    // ignored
                    break;
                case Sensor.TYPE_STEP_COUNTER:
                {
                    Logger.str("Sensor = " + sensorEvent.sensor +
                            "; value = " + sensorEvent.values[0] +
                            "; timestamp = " + sensorEvent.timestamp);

                    send((int)sensorEvent.values[0], sensorEvent.timestamp / 1000000, 'P');
                    break;
                }
                default:
                    Logger.str("Unknown sensor change");
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Logger.str("SensorListener::onAccuracyChanged");
        }
    }
    private SensorListener m_SensorListener = null;
    public void UnregisterSensors()
    {
        Logger.str("UnregisterSensors");
        if(m_SensorManager!=null)
            m_SensorManager.unregisterListener(m_SensorListener);
    }
    public void RegisterSensor(String device, boolean inner)
    {
        Logger.str("RegisterSensor: " + device + " " + inner);
        if(m_SensorManager == null)
            m_SensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if(m_SensorListener == null)
            m_SensorListener = new SensorListener();
        if(m_SensorManager == null)
            return;

        if(device.equals("GoogleFitStepCounter") || device.equals("AndroidStepCounter"))
        {
            JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(jobScheduler!=null)
            {
                if(!inner)
                {
                    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_GOOGLE_FIT,
                            new ComponentName(this, StepCounterBackgroundService.class));
                    builder.setPeriodic(GOOGLE_FIT_STEP_COUNTER_BACKGROUND_UPDATE_RATE,
                            GOOGLE_FIT_STEP_COUNTER_BACKGROUND_UPDATE_FLEX_TIME);
                    if (ActivityCompat.checkSelfPermission(this, "android.permission.RECEIVE_BOOT_COMPLETED") == PackageManager.PERMISSION_GRANTED)
                        builder.setPersisted(true);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        builder.setRequiresBatteryNotLow(true);
                    jobScheduler.schedule(builder.build());
                }
                else
                {
                    jobScheduler.cancel(JOB_ID_GOOGLE_FIT);
                    m_SensorManager.registerListener(m_SensorListener, m_SensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
        }
        else
            Logger.str("unknown device");
    }
    public void UnregisterSensor(String device)
    {
        Logger.str("UnregisterSensor:" + device);
        if(m_SensorManager == null)
            m_SensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    }
    public void stopBackgroundStepCounterPolling(String s)
    {
        Logger.str("HealthService::stopBackgroundStepCounterPolling");
        JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(jobScheduler!=null)
        {
                jobScheduler.cancel(JOB_ID_SENSOR);
                jobScheduler.cancel(JOB_ID_INTERNET);
        }
    }

    public void startBackgroundStepCounterPolling(String s)
    {
        Logger.str("HealthService::startBackgroundStepCounterPolling");
        JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(jobScheduler!=null)
        {
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_SENSOR,
                    new ComponentName(this, StepCounterBackgroundService.class));

            builder.setPeriodic(INNER_SENSOR_BACKGROUND_UPDATE_RATE);
            builder.setPersisted(true);
            jobScheduler.schedule(builder.build());

            JobInfo.Builder internetBuilder = new JobInfo.Builder(JOB_ID_INTERNET,
                    new ComponentName(this, StepCounterBackgroundService.class));

            internetBuilder.setPeriodic(INNER_SENSOR_BACKGROUND_INTERNET_UPDATE_RATE);
            internetBuilder.setPersisted(true);

            internetBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                internetBuilder.setRequiresBatteryNotLow(true);
            jobScheduler.schedule(internetBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.str("HealthService::onBind()");
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        Logger.str("HealthService::onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate()
    {
        if (!(getApplication() instanceof HealthApp)) {
            Log.d("health", "com.belsavex.medmtm.diary.onCreate: !(getApplication() instanceof HealthApp)");
        }
        Logger.str("HealthService::onCreate()");
        initHealthService(this);
        if(m_ServiceCallbackExecutor == null)
        {
            m_ServiceCallbackExecutor = Executors.newSingleThreadExecutor();
        }
        if (shouldIgnoreBatteryOptimization())
            ignoreBatteryOptimizations();
        m_bCreated = true;
    }
    private void ignoreBatteryOptimizations() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Logger.str("begin battery optimization code (android 6+)");

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                String packageName = getPackageName();

                Logger.str("package name = " + (packageName != null ? packageName : "<null>"));

                if (packageName != null) {
                    Intent intent = new Intent();

                    if (pm.isIgnoringBatteryOptimizations(packageName)) {
                        Logger.str("already ignoring battery optimizations");
                    } else {
                        Logger.str("REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }

            Logger.str("end battery optimization code (android 6+)");
        }
    }

    @Override
    public void onDestroy()
    {
        Logger.str("HealthService onDestroy");

        stopHealthService();
        stopForeground(true);
        if(m_ServiceCallbackExecutor != null)
        {
            m_ServiceCallbackExecutor.shutdownNow();
            m_ServiceCallbackExecutor = null;
        }
        if(m_wakeLock!=null && m_wakeLock.isHeld())
            m_wakeLock.release();
        m_bRunning = false;
        m_kioskTimer = null;
        m_bCreated = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.str("HealthService::onStartCommand()");
        String action = intent == null ? null : intent.getAction();
        Logger.str("action = \"" + action + "\"");

        if (action == null || ACTION_START.equals(action)) {
            // Start healthService
            if(Utils.areBackgroundOperationsEnabled())
            {
                doStartForegroundService(NOTIFICATION_ID, buildDefaultNotification());
                Utils.postForegroundServiceCheck();
            }
            restartTimer(TICK_INTERVAL_MILLIS_ACTIVE);
            startKioskWatchdog();
        }
        else if (ACTION_STOP.equals(action)) {
            // Stop healthService
            m_bRunning = false;
            m_kioskTimer = null;
        }
        else if (ACTION_RESTART.equals(action)) {
            // Restart healthService
            restartTimer(TICK_INTERVAL_MILLIS_ACTIVE);
            startKioskWatchdog();
        }
        return START_STICKY;
    }

    private Notification buildDefaultNotification() {

        return Network.buildNotification(this, getDefaultNotificationJSON());
    }

    public void restartTimer(int tickMillis)
    {
        setMinTimerIntervalInBG(tickMillis);
    }

    public int GetServiceState()
    {
        return m_bInForeground ? 2 : 1;
    }
    public void AddForegroundActivity(String json_notification)
    {
        Logger.str("HealthService::AddForegroundActivity()");
        Notification pendingNotification = Network.buildNotification(this, json_notification);
        doStartForegroundService(Network.getNotificationID(json_notification, NOTIFICATION_ID), pendingNotification);
        m_bInForeground = true;
    }
    public void RemoveForegroundActivity()
    {
        Logger.str("HealthService::RemoveForegroundActivity()");
        if(!Utils.shouldKeepForegroundService())
        {
            Logger.str("HealthService::actually remove");
            stopForeground(true);
            m_bInForeground = false;
        }
        else
        {
            doStartForegroundService(NOTIFICATION_ID, buildDefaultNotification());
        }
    }

    private void startKioskWatchdog() {
        m_bRunning = true;
        if (m_kioskTimer != null)
            return;
        m_kioskTimer = new Thread(new Runnable() {
            public void run() {
                do {
                    handleKioskMode();
                    try {
                        Thread.sleep(KIOSK_INTERVAL);
                    } catch (InterruptedException e) {
                        Logger.str("Kiosk Thread interrupted: 'HealthService'");
                    }
                } while (m_bRunning);
                m_kioskTimer = null;
            }
        }, "KioskWatchdogThread");
        m_kioskTimer.start();
    }

    private void handleKioskMode() {
        if (HealthActivity.isKioskModeActive() && isInBackground()) {
            Logger.str("KioskMode: detected background, restoring");
            restoreApp(); // restore!
        }
    };

    // Checks if the app is in background
    private boolean isInBackground() {
        return !getActivePackages().contains(getApplicationContext().getPackageName());
    };

    private List<String> getActivePackages() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<String> activePackages = new ArrayList<>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        for (final ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        };
        return activePackages;
    };

    // Restores the app
    private void restoreApp() {
        Intent intent = new Intent(this, HealthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    };


    public static void postAlarm(long timeInMillis)
    {
        Context ctx = HealthApp.getInstance();
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(ACTION_ALARM);
        intent.setClass(ctx, HealthService.class);
        PendingIntent pi = PendingIntent.getService(ctx, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0); // получаем PendingIntent
        try {
            am.cancel(pi);
        }
        catch (Exception e)
        {
            e.printStackTrace();//ignore
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms())
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
                else
                    am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
            else
                am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
        }
        catch (Exception e)
        {
            e.printStackTrace();//ignore
        }
    }
    private void doStartForegroundService(int notificationID, Notification notification)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            int serviceType = HealthApp.getInstance().hasPermission(Utils.REQUEST_BLUETOOTH_PERMISSIONS)
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            startForeground(notificationID, notification, serviceType);
        }
        else
            startForeground(notificationID, notification);
    }
}
