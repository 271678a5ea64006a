/*
 * Application subclass that loads the native "health" library when the class loads, then in
 * onCreate sets up helpers and passes the screen size and app directories to native initApp. It
 * offers device and platform queries that return plain strings or JSON text. It also holds the
 * process-wide instance, a synchronized list of pending notification strings and two lazily
 * created wake locks. One wake lock turns the screen back on in kiosk always-on mode, and the
 * other is a partial CPU lock taken and dropped in pairs. It also checks permission groups and
 * pads the image cropper's content under the system bars.
 */
package com.belsavex.medmtm.diary;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.canhub.cropper.CropImageActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsavex.TextToSpeech.TextToSpeechService;
import com.belsavex.alarm.Alarm;
import com.belsavex.bluetooth.BtMan;
import com.belsavex.logger.ExceptionHandler;
import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;
import com.belsavex.network.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthApp extends Application
{
    /**
     * Assigned in onCreate; getInstance returns null until then, and restoreHealthApp uses that
     * null to decide whether to build an instance.
     */
    private static HealthApp instance = null;
    private PowerManager.WakeLock wakeupWakeLock = null;
    private PowerManager.WakeLock cpuWakeLock = null;

    /**
     * Guarded by synchronizing on the list itself; the getter hands out a copy, so callers never
     * iterate the shared list.
     */
    private static ArrayList<String> pendingGCMNotifications = new ArrayList<>();
    private OnScreenOffReceiver onScreenOffReceiver;
    static
    {
        Log.d("health", "com.belsavex.medmtm.diary.HealthApp.static");
        // The library is loaded in the static initializer, so the native methods are bound before
        // onCreate calls initApp.
        System.loadLibrary("health");
    }


    @Override
    public void onCreate()
    {
        Log.d("health", "com.belsavex.medmtm.diary.HealthApp.onCreate");

        super.onCreate();

        Logger.str("HealthApp.onCreate");

        // Package and activity class name the Alarm helper uses, set before any native
        // initialization runs.
        Alarm.m_strPackageName = "com.belsavex.medmtm.diary";
        Alarm.m_strActivityClassName = "HealthActivity";

        ApplicationInfo apinfo = this.getApplicationInfo();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // From here on getInstance returns this object; it is set before BtMan.init and initApp
        // are called.
        instance = this;

        BtMan.init(this);

        // Passes the display size in pixels, the APK paths, the private data directory and the
        // external storage directory.
        initApp(this, metrics.widthPixels, metrics.heightPixels, apinfo.publicSourceDir, apinfo.dataDir, apinfo.sourceDir, Utils.getExternalStorageDir(this));
        ExceptionHandler.installHandler();
        registerKioskModeScreenOffReceiver();

        Network.m_activityToOpen = HealthActivity.class;

        //  enable crashlytics reporting mechanism.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        TextToSpeechService.clearQueue(this);

        // A single callback is registered for all activities; it filters for the cropper itself.
        registerActivityLifecycleCallbacks(new CropperInsets());
    }

    /**
     * The cropper's screen at target 35 draws under the system bars and its action bar: the bars' insets (with the
     * action bar's height, as AppCompat hands them on) become its content frame's padding, so its view stays whole.
     */
    private static class CropperInsets implements ActivityLifecycleCallbacks
    {
        /**
         * Runs on every start of the cropper; setting the listener again replaces the earlier one
         * on the same content view.
         */
        @Override
        public void onActivityStarted(Activity activity)
        {
            if (!(activity instanceof CropImageActivity))
                return;

            View content = activity.findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) ->
            {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Returning CONSUMED keeps child views from applying the same bar insets a second
                // time on top of the padding.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    String GetDeviceID()
    {
        return "";
    }

    String GetDeviceModel()
    {
        return "";
    }

    /**
     * Joins versionName and versionCode with a dot, so name "3.5.1080" and code 59 give
     * "3.5.1080.59"; any exception is logged and yields an empty string.
     */
    String GetBuildVersion()
    {
        String packageName = this.getPackageName();
        PackageManager manager = getPackageManager();

        try
        {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);

            String name = packageInfo.versionName;
            int code = packageInfo.versionCode;

            return name + "." + code;
        }
        catch(Exception e)
        {
            Logger.err("GetBuildVersion()", e);
            return "";
        }
    }

    String GetPlatformVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns six Build string fields plus an "abis" array; on a JSONException it returns whatever
     * members were already put.
     */
    String GetPlatformInfoJSON()
    {
        JSONObject platformInfo = new JSONObject();
        try
        {
            platformInfo.put("board", Build.BOARD);
            platformInfo.put("brand", Build.BRAND);
            platformInfo.put("device", Build.DEVICE);
            platformInfo.put("manufacturer", Build.MANUFACTURER);
            platformInfo.put("model", Build.MODEL);
            platformInfo.put("product", Build.PRODUCT);

            // SUPPORTED_ABIS is ordered from most to least preferred, and the array keeps that
            // order.
            final JSONArray abisJson = new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS));

            platformInfo.put("abis", abisJson);
        }
        catch(JSONException e)
        {
            Logger.err("JSON error during GetPlatformInfoJSON()", e);
        }

        return platformInfo.toString();
    }

    int GetPlatformVersionNumber()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns {"IMEI":{...}} keyed by slot index as a string ("0", "1", ...). Below API 22 the
     * inner object stays empty. On a SecurityException the outer object has no "IMEI" key, because
     * that key is only put at the end.
     */
    String GetPlatformImei()
    {
        JSONObject deviceIds = new JSONObject();
        Map<String,String> imeiJSONMap = new HashMap<>();
        String imei;
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            int simsNumber;
            // From M the slot count comes from the phone count; on API 22 it is the number of
            // active subscriptions instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    simsNumber = telephonyManager.getPhoneCount();
                }
                else
                {
                    SubscriptionManager manager = SubscriptionManager.from(this);
                    List<SubscriptionInfo> subscriptions = manager.getActiveSubscriptionInfoList();
                    // A null subscription list counts as zero slots and falls through to the
                    // single-IMEI branch.
                    simsNumber = (subscriptions == null) ? 0 : subscriptions.size();
                }

                Logger.str("simsNumber = " + simsNumber);

                if (simsNumber > 0)
                {
                    for (int i = 0; i < simsNumber; ++i)
                    {
                        imei = telephonyManager.getDeviceId(i);

                        Logger.str("imei = " + imei);
                        imeiJSONMap.put(Integer.toString(i), imei);
                    }
                }
                else
                {
                    // With zero slots, from Q onward nothing is added and the result is
                    // {"IMEI":{}}.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    {
                        imei = telephonyManager.getDeviceId();
                        Logger.str("single imei = " + imei);
                        imeiJSONMap.put("0", imei);
                    }
                }
            }

            deviceIds.put("IMEI", new JSONObject(imeiJSONMap));
        }
        catch (JSONException | SecurityException e)
        {
            Logger.err("Error during GetPlatformImei()", e);
        }

        return deviceIds.toString();
    }

    /**
     * Pending GCM notifications store
     */
    public static ArrayList<String> getPendingGCMNotifications()
    {
        synchronized (pendingGCMNotifications)
        {
            return new ArrayList<>(pendingGCMNotifications);
        }
    }

    public static void addPendingGCMNotification(String message)
    {
        synchronized (pendingGCMNotifications)
        {
            pendingGCMNotifications.add(message);
        }
    }

    public static void clearPendingGCMNotification()
    {
        synchronized (pendingGCMNotifications)
        {
            pendingGCMNotifications.clear();
        }
    }

    /**
     * Screen-off broadcasts reach only receivers registered at runtime, so this is done in code
     * from onCreate.
     */
    private void registerKioskModeScreenOffReceiver()
    {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        onScreenOffReceiver = new OnScreenOffReceiver();
        registerReceiver(onScreenOffReceiver, filter);
    }

    private class OnScreenOffReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if(Intent.ACTION_SCREEN_OFF.equals(action))
            {
                // Wakes the screen only when both kiosk mode and its always-on variant are active;
                // otherwise a screen-off is left alone.
                if(HealthActivity.isKioskModeActive() && HealthActivity.isKioskAlwaysOnModeActive())
                {
                    Logger.str("KioskMode: OnScreenOffReceiver.onReceive(Intent.ACTION_SCREEN_OFF), waking device up...");
                    wakeUpDevice(HealthApp.getInstance());
                }
            }

        }

        /**
         * A held lock is released first so that the acquire below is a fresh one and turns the
         * screen on through ACQUIRE_CAUSES_WAKEUP. The immediate release then lets the screen time
         * out again as usual.
         */
        private void wakeUpDevice(HealthApp context)
        {
            PowerManager.WakeLock wakeLock = context.getWakeupWakeLock(); // get WakeLock reference via AppContext
            if (wakeLock.isHeld())
            { // wake lock is held, release it first
                wakeLock.release();
            }
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    /**
     * Created on first use and then reused; the FULL_WAKE_LOCK and ACQUIRE_CAUSES_WAKEUP flags
     * make each acquire turn the screen on.
     */
    public PowerManager.WakeLock getWakeupWakeLock()
    {
        if (wakeupWakeLock == null)
        {
            wakeupWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
        }
        return wakeupWakeLock;
    }

    /**
     * If no instance exists, builds one, attaches the given context as its base and runs onCreate,
     * which assigns instance. If an instance already exists, this does nothing.
     */
    public static void restoreHealthApp(Context applicationContext)
    {
        Log.d("health", "com.belsavex.medmtm.diary.HealthApp.restoreHealthApp");
        if (instance == null)
        {
            Log.d("health", "com.belsavex.medmtm.diary.HealthApp.onCreate: instance is null");
            HealthApp app = new HealthApp();
            app.attachBaseContext(applicationContext);
            app.onCreate();
        }
    }

    /**
     * On P and later, asks LocationManager directly. On M through O, it reads the LOCATION_MODE
     * setting and reports false if that setting is absent. Below M it always reports true.
     */
    private boolean areLocationServicesEnabled()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                return lm.isLocationEnabled();
            }
            else
            {
                try
                {
                    int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                    return locationMode != Settings.Secure.LOCATION_MODE_OFF;
                }
                catch(Settings.SettingNotFoundException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        else
            return true;
    }

    /**
     * For the reminders group this is true below S; on S and later it is true only if exact alarms
     * may be scheduled. For any other group, every listed permission must be granted, except that
     * background location is excused in the Bluetooth group. An empty list yields true.
     */
    public boolean hasPermission(int permissionGroupId)
    {
        boolean ok;

        if (permissionGroupId == Utils.REQUEST_REMINDERS_PERMISSIONS) // ALARMS
        {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            ok = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && alarmManager != null && alarmManager.canScheduleExactAlarms()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
        }
        else
        {
            String[] permissions = Utils.getPermissionsList(this, permissionGroupId);
            ok = true;
            for (String permission : permissions)
            {
                // Once one permission fails, ok stays false and the remaining permissions are not
                // checked.
                if (ok)
                    ok = (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) || (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && permissionGroupId == Utils.REQUEST_BLUETOOTH_PERMISSIONS); // EXTRA LOCATION
            }
        }

        return ok;
    }

    private static native void initApp(Object context, int displayWidth, int displayHeight, String publicSourceDir, String dataDir, String sourceDir, String externalStorageDir);

    static native boolean isRetail();


    /**
     * Acquired without a timeout and held until releaseCPUWakeLock. The isHeld check stops
     * repeated calls from stacking acquires, so a single release frees the lock.
     */
    public void acquireCPUWakeLock()
    {
        if (cpuWakeLock == null)
        {
            cpuWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MedM:cpuWakelock");
        }
        if (!cpuWakeLock.isHeld())
            cpuWakeLock.acquire();
    }

    /**
     * Does nothing if the lock was never created or is not held, so it may be called without a
     * matching acquire.
     */
    public void releaseCPUWakeLock()
    {
        if (cpuWakeLock != null)
        {
            if(cpuWakeLock.isHeld())
                cpuWakeLock.release();
        }
    }

    public static HealthApp getInstance() { return instance;}
}
