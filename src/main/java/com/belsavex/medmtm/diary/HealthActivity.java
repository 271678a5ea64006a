/*
 * Runs the app's single main screen and connects Android system events to a native library, loaded
 * when the class loads, that holds the app logic. Lifecycle callbacks start and stop the
 * background HealthService, resume and suspend BtMan, and turn NFC foreground dispatch on or off.
 * Incoming intents (notification taps, push messages, shared PDFs, JSON files and NFC tags) are
 * turned into native calls. Native code calls back into public methods to request permissions,
 * location settings, Bluetooth, USB access, updates or kiosk behaviour, and the answers come back
 * through the private native result methods. NFC scanning keeps a request count and a resumed
 * flag, and both change in the lifecycle callbacks.
 */
package com.belsavex.medmtm.diary;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belsavex.GoogleFit.GoogleFitController;
import com.belsavex.bluetooth.BtMan;
import com.belsavex.contactpicker.ContactPicker;
import com.belsavex.imagepicker.ImagePicker;
import com.belsavex.layoutengine.LayoutEngineActivity;
import com.belsavex.logger.ExceptionHandler;
import com.belsavex.logger.Logger;
import com.belsavex.logger.Utils;
import com.belsavex.network.Network;
import com.belsavex.nfc.NFCDiscovery;
import com.belsavex.nfc.NFCTransport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HealthActivity extends LayoutEngineActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback {

    static {
        // Static initializer, so the native library is loaded before any of the native methods
        // below can be called.
        Log.d("health", "com.belsavex.medmtm.diary.HealthActivity.static");
        System.loadLibrary("health");
    }

    static native void onExternalParam(String param);

    private static native void onNotificationAction(int action_id, String data);
    private static native boolean onPermissionResult(boolean bGranted);
    private static native boolean onLocationServicesResult(boolean bGranted);
    private static native boolean onBluetoothRequestResult(boolean bGranted);
    private static native boolean onUsbPermissionResult(boolean bGranted);
    private static native void onUriIntent(String data);
    public static native boolean isKioskModeActive();
    public static native boolean isKioskAlwaysOnModeActive();
    private static native void onFileShared(String file_path, String file_name);

    private static native boolean onVolumeKey(boolean volume_up);

    private static native String getTempDir();

    /**
     * Called once in onCreate, and the value is stored in the inherited m_nNativePtr.
     */
    private static native long GetNativeCallback();


    private static native boolean isDisabledGooglePlayServicesCheck();
    private static native void registerHealthConnectContracts(FragmentActivity activity);

    /**
     * Number of outstanding enableNFCScan calls not yet matched by disableNFCScan. While it is
     * above zero, onResume and onPause switch foreground dispatch on and off again, so scanning
     * survives the activity going to the background and back.
     */
    private AtomicInteger mNFCScanRequests = new AtomicInteger(0);
    /**
     * True only between onResume and onPause. NFC foreground dispatch may only be switched while
     * the activity is in the foreground, so both doEnableNFCScan and doDisableNFCScan check this
     * flag.
     */
    private boolean mResumed = false;

    /**
     * Action of the broadcast PendingIntent given to UsbManager.requestPermission. mUsbReceiver
     * matches on the same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.belsavex.medmtm.diary.USB_PERMISSION";
    /**
     * Request codes for startActivityForResult and resolution dialogs. onActivityResult compares
     * against these to pick the native callback.
     */
    private static final int BLUETOOTH_TURN_ON_REQUEST = 9002;
    private static final int LOCATION_SERVICES_RESOLUTION_REQUEST = 9001;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private PendingIntent mUsbPermissionIntent;

    /**
     * Milliseconds between retries when the process is not yet in the foreground.
     */
    private static final int START_SERVICES_FAILURE_DELAY = 1000;
    private static final int MAX_START_SERVICES_ATTEMPTS = 3;

    /**
     * Keys swallowed by dispatchKeyEvent while kiosk mode is active, so the device volume cannot
     * be changed.
     */
    private final List<Integer> blockedKeys = new ArrayList<>(Arrays.asList(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    private AppUpdater updater = null;

    /**
     * Retries run on this Timer's own background thread, not the UI thread.
     */
    private Timer mServicesStartDelayTimer = new Timer();
    private int m_nStartServicesAttempts = 0;

    /**
     * Timers are paused on deactivation only when BtMan reports no activity, so an ongoing
     * Bluetooth exchange keeps them running.
     */
    @Override
    protected boolean isPauseTimersOnDeactivate() {
        return !BtMan.isAnyActivity();
    }

    /**
     * Checks the grant against the application's own package, so the result does not depend on
     * which activity asks.
     */
    private boolean CheckPermission(String strPermission){
        int result = getApplicationContext().getPackageManager().checkPermission(strPermission, getApplicationContext().getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    // process Notification & File sharing
    void handleIntent(Intent in) {
        if (in == null) {
            return;
        }

        // Any data URI is handed to native code first, whatever the action, and the
        // action-specific handling below still runs afterwards.
        String uri = in.getDataString();
        if (uri != null)
        {
            Logger.str("HealthActivity::onExternalParam " + uri);

            onExternalParam(uri);
        }

        Logger.str("HealthActivity::handleIntent " + in.getAction() + " type=" + in.getType());
        // Notification button taps. The tray notification is removed only when an ID of zero or
        // more was supplied, because the default of -1 means none was given.
        if ("com.belsavex.health.extra.healthservice.NOTIFACTION_ACTION".equals(in.getAction())) {
            int actionId = in.getIntExtra("com.belsavex.health.extra.healthservice.ACTION_ID", 0);
            String data = in.getStringExtra("com.belsavex.health.extra.healthservice.NOTIFICATION_JSON");
            int trayNotificationId = in.getIntExtra("com.belsavex.health.extra.healthservice.NOTIFICATION_ID", -1);
            if (trayNotificationId >= 0) {
                Network.removeTrayNotification(this, trayNotificationId);
            }
            onNotificationAction(actionId, data);
        } else if (Intent.ACTION_MAIN.equals(in.getAction())) {
                 // A launcher intent that carries a "tag" extra comes from tapping a push message.
                 // Native code is told only when FcmListenerService accepts the extras.
                 if (in.getExtras() != null && in.getExtras().containsKey("tag")) {
                 if (FcmListenerService.onRemoteNotificationClicked(in.getExtras())) {
                    String data = in.getStringExtra("medical_record");
                    onNotificationAction(4, data);
                 }
            }
        } else if (Intent.ACTION_SEND.equals(in.getAction()) && "application/pdf".equals(in.getType())) {
            // A single shared file is accepted only when its type is PDF. Other single sends fall
            // through and are ignored.
            Uri extra = in.getParcelableExtra(Intent.EXTRA_STREAM);
            if (extra != null)
                processSharedFile(extra);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(in.getAction())) {
            // Multiple shares are accepted whatever their type. A list with one URI is copied as a
            // plain file, and larger lists are packed into a single zip.
            ArrayList<Uri> files = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (files == null || files.isEmpty())
                return;
            if (files.size() == 1)
                processSharedFile(files.get(0));
            else
                processSharedFiles(files);
        } else if (Intent.ACTION_VIEW.equals(in.getAction()) && "application/json".equals(in.getType())) {
            // JSON files opened with VIEW are read from EXTRA_STREAM rather than from the intent
            // data. The data string was already passed to onExternalParam above.
            Uri extra = in.getParcelableExtra(Intent.EXTRA_STREAM);
            Logger.str("HealthActivity::handleIntent extra:" + extra);
            if (extra != null) {
                processSharedFile(extra);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("health", "com.belsavex.medmtm.diary.HealthActivity.onCreate");
        // The theme must be set before super.onCreate so that the views created afterwards use it.
        setTheme(R.style.MainTheme);
        super.onCreate(savedInstanceState);

        if (!(getApplication() instanceof HealthApp)) {
            Log.d("health", "HealthActivity.onCreate: !(getApplication() instanceof HealthApp)");
            // The application object is not a HealthApp (e.g. after a restore from backup), so recreate it manually
            HealthApp.restoreHealthApp(getApplication());
            Toast.makeText(this, "Application was recently restored from backup. Restoring...", Toast.LENGTH_LONG).show();
        }

        // On Android 13 and later the screenshot in the recent-apps list is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false);
        }

        // Tells Network which activity class to open.
        Network.m_activityToOpen = this.getClass();

        setContentView(R.layout.main_screen);

        m_nNativePtr = GetNativeCallback(); // Get instance of NativeCallback

        setView(R.id.context, new HealthView(this));

        ContactPicker.init(this);
        ImagePicker.INSTANCE.init(this);

        ExceptionHandler.installHandler(this);

        HealthApp.clearPendingGCMNotification();

        if (isKioskModeActive()) {
            onKioskModeChanged(true, HealthActivity.isKioskAlwaysOnModeActive());
        }

        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // FLAG_MUTABLE is needed on API 31 and later because the system fills in the device and
        // EXTRA_PERMISSION_GRANTED; the package keeps the mutable intent explicit (API 34).
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), flags);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mUsbReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mUsbReceiver, filter);

        // Handles the intent that launched the activity. Later intents to this same instance come
        // through onNewIntent instead.
        handleIntent(getIntent());

        registerHealthConnectContracts(this);

        updater = new AppUpdater(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.str( "HealthActivity.onStart()");
        // The HealthView is created again on every start, not only in onCreate.
        setView(R.id.context, new HealthView(this));
        BtMan.resume();
        // Each start uses one of the limited service-start attempts.
        startServicesIfPossible();

        HealthApp.clearPendingGCMNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.str("HealthActivity.onResume()");
        mResumed = true;
        // Turns NFC dispatch back on after a pause if some caller still holds a scan request.
        if (mNFCScanRequests.get() > 0) {
            doEnableNFCScan();
        }
    }

    public boolean enableNFCScan() {
        // The count goes up even when dispatch cannot be enabled yet, so onResume enables it
        // later. The return value only tells whether it was enabled right now.
        mNFCScanRequests.incrementAndGet();
        return doEnableNFCScan();
    }

    private boolean doEnableNFCScan() {
        Logger.str( "HealthActivity.enableNFCScan()");
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Enables dispatch only with an NFC adapter present and switched on and the activity
        // resumed. Otherwise it returns false and leaves the count in place.
        if (nfcAdapter != null && mResumed && nfcAdapter.isEnabled()) {
            // From Android 12 the flag must be stated, and it is mutable because the system adds
            // the tag extras to this intent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // The intent targets this activity with SINGLE_TOP, so a tag reaches the running
            // instance through onNewIntent rather than starting a new activity.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
            // Switched on the UI thread, because enableNFCScan may be called from native code on
            // another thread.
            runOnUiThread(() -> nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null));
            return true;
        }
        return false;
    }

    // Starts the services once the app process is in the foreground, retrying with a delay a limited number of times
    private void startServicesIfPossible() {
        // The counter is never reset here, so one activity instance makes at most three attempts
        // in total, counting onStart calls and timer retries together. For example, two retries
        // after the first onStart use up all three, and later onStart calls return at once.
        if (m_nStartServicesAttempts >= MAX_START_SERVICES_ATTEMPTS)
            return;

        m_nStartServicesAttempts++;

        ActivityManager mngr = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
        if (mngr != null) {
            List<ActivityManager.RunningAppProcessInfo> list = mngr.getRunningAppProcesses();
            if (list != null) {
                // The first entry of the running-process list is read. Importance 100 or lower
                // means foreground or more important, and only then are services started.
                // Otherwise another try is scheduled one second later.
                ActivityManager.RunningAppProcessInfo info = list.get(0);
                if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    startServices();
                } else {
                    mServicesStartDelayTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startServicesIfPossible();
                        }
                    }, START_SERVICES_FAILURE_DELAY);
                }
            }
        }
    }

    private void startServices() {
        Logger.str("Activity.startServices()");
        // Starts HealthService with the START action each time this succeeds. Firebase and the
        // WorkManager job below run only when checkPlayServices allows it.
        startService(new Intent("com.belsavex.medmtm.diary.action.healthservice.START").setClass(this, HealthService.class));
        boolean hasGooglePlayServices = HealthActivity.this.checkPlayServices();
        Logger.str( "Activity.onCreate: Google Play Services available? " + hasGooglePlayServices);

        if (hasGooglePlayServices) {
            try {
                // The token arrives asynchronously. A failed task is only logged, and a token is
                // passed to FcmListenerService only on success.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Logger.str("Fetching FCM registration token failed: " + task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = null;
                    try {
                        // getResult throws RuntimeExecutionException if the task failed, and this
                        // catch keeps that from escaping the listener.
                        if (task.getResult() != null)
                            token = task.getResult();
                        Logger.str("FCM Registration Token: " + token);
                        FcmListenerService.setFCMRegistrationID(token);
                    } catch (RuntimeExecutionException e) {
                        e.printStackTrace();
                    }
                });

                // A one-time background job runs SecurityProviderUpdater once for each successful
                // service start.
                WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(SecurityProviderUpdater.class).build());
            } catch (RuntimeExecutionException e) {
                e.printStackTrace();
            }
        }
        Logger.str("HealthActivity::onResume: Setting HeathService timers check period to active frequency 1 sec");
        HealthService.setMinTimerIntervalInBG(1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Native code decides whether a volume key is consumed. When it returns false the key
            // goes on to the default handling.
            if (onVolumeKey(keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isInstalledFromAmazonStore() {

        // Returns null when the installer is unknown, for example for a sideloaded package, and
        // the null check covers that.
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());

        return installerPackageName != null && installerPackageName.equals("com.amazon.venezia");

    }

    private boolean checkPlayServices() {
        // Play services count as missing when native code turns the check off or a specific
        // installer is detected, even if they are installed.
        if (isDisabledGooglePlayServicesCheck() || isInstalledFromAmazonStore())
            return false;

        GoogleApiAvailability gAPI = GoogleApiAvailability.getInstance();
        int code = gAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS gives false. The two branches differ only in the logged
        // message, and no resolution dialog is shown.
        if (code != ConnectionResult.SUCCESS) {
            if (gAPI.isUserResolvableError(code) && code != ConnectionResult.SERVICE_INVALID){
                Logger.str( "HealthActivity::checkPlayServices: UserResolvableError. code = " + code);
                return false;
            } else {
                Logger.str( "HealthActivity::checkPlayServices: This device is not supported for GCM.");
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.str("HealthActivity::onPause()");
        // Turns dispatch off while requests remain, then clears the flag.
        // onResume turns it back on.
        if (mNFCScanRequests.get() > 0) {
            doDisableNFCScan();
        }
        mResumed = false;
    }

    public boolean disableNFCScan() {
        Logger.str("HealthActivity.disableNFCScan()");
        // Disables before decrementing so the count check in doDisableNFCScan still passes for the
        // last request. With a count of 1, dispatch is turned off first and then the count drops
        // to 0.
        final boolean bWasEnabled = doDisableNFCScan();
        mNFCScanRequests.decrementAndGet();
        return bWasEnabled;
    }

    private boolean doDisableNFCScan() {
        // Returns false with no requests or when paused. In the paused case onPause has already
        // turned dispatch off.
        if (mNFCScanRequests.get() <= 0 || !mResumed) {
            return false;
        }
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            runOnUiThread(() -> nfcAdapter.disableForegroundDispatch(this));
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.str("HealthActivity::onStop()");
        // Suspends BtMan, the counterpart of BtMan.resume in onStart.
        BtMan.suspend();

        Logger.str("HealthActivity::onStop: Setting HeathService timers check period to suspended frequency 1 sec");
        HealthService.setMinTimerIntervalInBG(1000);
    }

    @Override
    protected void onDestroy() {
        Logger.str("HealthActivity::onDestroy()");
        if(mUsbPermissionIntent != null) {
            mUsbPermissionIntent = null;
        }
        unregisterReceiver(mUsbReceiver);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.str("HealthActivity::onNewIntent " + intent.getAction());
        super.onNewIntent(intent);

        // Runs the normal intent handling before the NFC check, so an NFC intent with a data URI
        // is also passed to onExternalParam.
        handleIntent(intent);
        // The tag is passed to both NFC consumers, even when the intent has no tag extra.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            NFCDiscovery.onNFCTagReceived(tag);
            NFCTransport.onNFCTagReceived(tag);
            // Any NDEF records on the tag are only logged here.
            final Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                for (Parcelable p : rawMsgs) {
                    if (p instanceof NdefMessage) {
                        NdefMessage msg = (NdefMessage) p;
                        NdefRecord[] records = msg.getRecords();
                        for (NdefRecord record : records) {
                            Logger.str("Message: " + record.toString());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.str( "HealthActivity::onActivityResult() requestCode = " + requestCode + " resultCode = " + resultCode);
        // Every result is passed to these three handlers first, and each checks the request code
        // itself. Only the location and Bluetooth codes also go to native code.
        ContactPicker.onActivityResult(requestCode, resultCode, data);
        GoogleFitController.onActivityResult(requestCode, resultCode, data);
        Network.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOCATION_SERVICES_RESOLUTION_REQUEST) {
            Logger.str( "HealthActivity::OnActivityResult() for LOCATION_SERVICES_RESOLUTION_REQUEST with result code " + resultCode);
            onLocationServicesResult(resultCode == RESULT_OK);
        }
        else if (requestCode == BLUETOOTH_TURN_ON_REQUEST) {
            onBluetoothRequestResult(resultCode == RESULT_OK);
        }
    }

    void showToast (String text) {
        // A null or empty text shows nothing.
        if (text == null || text.isEmpty())
            return;
        // Posted to the UI thread, so callers on other threads, such as native code, can use it.
        runOnUiThread(new ToastShower(text));
    }

    void requestBluetoothTurnOn() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The answer arrives in onActivityResult with BLUETOOTH_TURN_ON_REQUEST and goes to native
        // code as RESULT_OK or not.
        startActivityForResult(intent, BLUETOOTH_TURN_ON_REQUEST);
    }

    /**
     * Runnable that shows one long toast with the text fixed at construction, tied to the
     * enclosing activity.
     */
    class ToastShower implements Runnable {
        final String m_strText;

        public ToastShower (String text) {
            m_strText = text;
        }

        @Override
        public void run () {
            Toast.makeText(HealthActivity.this, m_strText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void finish() {
        Logger.str("HealthActivity::finish()");
        super.finish();
    }

    @Override
    public void exit() {
        Logger.str("HealthActivity::exit()");
        // Stops HealthService with the STOP action before finishing. System.exit then ends the
        // whole process, not just this activity.
        stopService(new Intent("com.belsavex.medmtm.diary.action.healthservice.STOP").setClass(this, HealthService.class));
        finish();
        System.exit(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In kiosk mode, losing focus sends a broadcast asking the system to close its dialogs.
        if (isKioskModeActive()) {
            if (!hasFocus) {
                Logger.str("KioskMode: found lost focus, sending Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed here before onKeyDown sees them, so in kiosk mode onVolumeKey
        // is never called.
        if (isKioskModeActive() && blockedKeys.contains(event.getKeyCode())) {
            Logger.str("KioskMode: blocked forbidden key event (" + event.getKeyCode() + ")");
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public void onKioskModeChanged(boolean bActive, boolean bAlwaysOn) {
        if (bActive) {
            if (bAlwaysOn) {
                // Always-on kiosk lets the window turn the screen on, show over the lock screen
                // and keep the screen from sleeping.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        |  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                Logger.str("KioskMode: keep screen on");
            }
            else {
                Logger.str("KioskMode: get on notification");
            }
        }
        else {
            // Leaving kiosk mode clears all four flags, including the keep-screen-on flag that
            // setKeepScreenOn sets on its own.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            Logger.str("KioskMode: no longer keep screen on");
        }
    }

    public boolean requestLocationServices() {
        Logger.str( "requestLocationServices");

        // Without Play services the user is sent to the system location settings, and no result
        // reaches native code from that screen.
        if (!checkPlayServices()) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return true;
        }

        // High accuracy at 30 s intervals and no faster than 5 s. These values only describe the
        // check against the current settings.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow asks for the resolution dialog to be shown even when settings could
        // otherwise be left as they are.
        builder.setAlwaysShow(true);

        // The check is asynchronous. Native code gets true when settings already fit, false when
        // no resolution exists, or the dialog result later through onActivityResult.
        LocationServices.getSettingsClient(this).checkLocationSettings(builder.build()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // All location settings are satisfied.
                Logger.str( "requestLocationServices: success");
                HealthActivity.this.onLocationServicesResult(true);
            } else if (task.getException() instanceof ResolvableApiException) {
                // Location settings are not satisfied, but can be fixed by showing the user a dialog.
                Logger.str( "requestLocationServices: has resolution");
                try {
                    // Show the dialog; the result is checked in onActivityResult().
                    ((ResolvableApiException) task.getException()).startResolutionForResult(
                            HealthActivity.this,
                            LOCATION_SERVICES_RESOLUTION_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    HealthActivity.this.onLocationServicesResult(false);
                }
            } else {
                Logger.str( "requestLocationServices: no resolution");
                HealthActivity.this.onLocationServicesResult(false);
            }
        });
        // Always returns true. The real outcome only arrives through onLocationServicesResult.
        return true;
    }

    // Permissions

    public boolean requestPermission (int nCode) {
        Logger.str( "requestPermission");
        // Returns false when nothing needs asking: already granted, unsupported, or not declared
        // in the manifest.
        if (HealthApp.getInstance().hasPermission(nCode)) {
            return false;   // already granted
        }

        // Code 25 opens the exact-alarm settings page for this package instead of a dialog. That
        // page exists only on Android 12 and later, so older versions return false.
        if (nCode == Utils.REQUEST_REMINDERS_PERMISSIONS) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                return false;
            startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.fromParts("package", getPackageName(), null)));
            return true;
        }

        // For code 26, if an earlier request was refused for good, the app details page is opened
        // instead of a dialog.
        if (nCode == Utils.REQUEST_NOTIFICATIONS_PERMISSIONS) {
            if (isPermissionDenied (nCode)) {
                openAppPermissions();
                return true;
            }
        }

        String[] permissionsList = Utils.getPermissionsList(this, nCode);
        try {
            // Every permission in the list must also be declared in the manifest. If any is
            // missing, no request is made and false is returned.
            List<String> requestedPermissions = Arrays.asList(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            if (!requestedPermissions.containsAll(Arrays.asList(permissionsList))) {
                return false;
            }

            Logger.str( "requesting following permissions: " + Arrays.toString(permissionsList) + " for code " + nCode);
            ActivityCompat.requestPermissions(this, permissionsList, nCode);

            // store permission as asked
            SharedPreferences.Editor editor = getSharedPreferences(this.getPackageName(), MODE_PRIVATE).edit();
            for (String permission: permissionsList) {
                editor.putBoolean("Asked " + permission, true);
            }
            editor.apply();

        } catch (PackageManager.NameNotFoundException e) {
            // The package looks up its own info, and on failure the permission is treated as
            // unavailable.
            return false; // declared permissions cannot be checked => treat as not available
        }
        return true;
    }

    public boolean isPermissionDenied (int nCode) {
        String[] permissionsList = Utils.getPermissionsList(this, nCode);

        SharedPreferences preferences = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        // A permission counts as denied only when it was asked before and the system no longer
        // wants a rationale shown. Either condition alone returns false.
        for (String strPermission : permissionsList) {
            // asked before and no rationale to show => denied
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, strPermission)
                    && preferences.getBoolean("Asked " + strPermission, false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // All requested permissions need to be granted (background location is not required).
        boolean userGranted = grantResults.length > 0;
        // Background location may be refused without failing the result. For example, fine granted
        // plus background denied still gives true, while any other denial gives false.
        for (int i = 0; i < grantResults.length; i++) {
            userGranted = userGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED || permissions[i].equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        }

        // Code 10 always reports to native code without a list lookup.
        if (requestCode == Utils.REQUEST_BLUETOOTH_PERMISSIONS) {
            Logger.str( "onRequestPermissionsResult REQUEST_BLUETOOTH_PERMISSIONS: " + (userGranted ? "granted" : "rejected"));
            onPermissionResult(userGranted);
            return;
        }

        // Other codes report to native code only when Utils maps them to a non-empty permission
        // list. Unknown codes go to the superclass.
        String[] permissionsList = Utils.getPermissionsList(this, requestCode);
        if (permissionsList.length > 0) {
            Logger.str( "onRequestPermissionsResult " + Arrays.toString(permissionsList) + ": " + (userGranted ? "granted" : "rejected"));
            onPermissionResult(userGranted);
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void installUpdate () {
        // The updater is created at the end of onCreate, so calls before that do nothing.
        if (updater != null) {
            updater.install();
        }
    }

    public void checkUpdate (int days) {
        if (updater != null) {
            updater.checkUpdate(days);
        }
    }

    public void setKeepScreenOn () {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void clearKeepScreenOn () {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public boolean requestUsbPermission (UsbManager manager, UsbDevice device) {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        // A new PendingIntent is made for each request with the same action and request code 0.
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), flags);
        manager.requestPermission(device, mUsbPermissionIntent);
        return true;
    }

    /**
     * Handles the USB permission answer. A missing EXTRA_PERMISSION_GRANTED counts as denied. The
     * device extra is only used for logging.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.str("HealthActivity.mUsbReceiver(" + action + ")");

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Logger.str("permission granted for device " + device);
                        onUsbPermissionResult(true);
                    } else {
                        Logger.str("permission denied for device " + device);
                        onUsbPermissionResult(false);
                    }
                }
            }
        }
    };

    private void processSharedFile(Uri uri) {
        Logger.str("Shared file received. uri: " + uri.toString());
        try {
            // A null file name is not caught here and is simply appended to the path as text.
            String fileName = sharedFileName(uri);
            // The temp directory string is joined directly to the name, so it must end in a
            // separator for the file to land inside that directory.
            File file = new File(getTempDir() + fileName);
            InputStream inputStream = getContentResolver().openInputStream(uri);
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            // Copies 1 KB at a time until read returns -1. An exception at any step skips
            // onFileShared.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            inputStream.close();

            // Native code gets the copied path and the bare file name.
            onFileShared(file.getPath(), fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String sharedFileName(Uri uri) {
        // Returns null when the URI has no path segments.
        String name = uri.getLastPathSegment();
        if (name == null) {
            return null;
        }
        // Keeps only the last name, so "docs/report.pdf" becomes "report.pdf" and any directory
        // part is dropped.
        name = new File(name).getName();
        // Empty, "." and ".." names are rejected with an exception, which the callers' catch
        // blocks swallow.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid shared file name: " + uri);
        }
        return name;
    }

    private void processSharedFiles(ArrayList<Uri> uriList) {
        Logger.str("Shared files received");
        try {
            // All files go into one fixed name, "files.zip", which replaces the output of any
            // earlier multi-file share.
            File file = new File(getTempDir() + "files.zip");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            for (Uri uri : uriList) {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                // Each entry is named after the last segment of its URI. A null name from
                // sharedFileName makes the ZipEntry constructor throw, and two URIs with the same
                // name make putNextEntry throw, so the whole zip is dropped.
                ZipEntry zipEntry = new ZipEntry(sharedFileName(uri));
                zipOutputStream.putNextEntry(zipEntry);

                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, len);
                }
                inputStream.close();
            }

            zipOutputStream.close();

            // Native code gets the archive path and "files.zip" as the name.
            onFileShared(file.getPath(), file.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRateAppPopup () {
        Logger.str("showRateAppPopup()");
        // Asks Play for a review flow. If Play declines, the flow does nothing and the app gets no
        // feedback about it.
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // launchReviewFlow finishes the same way whether or not a review was actually shown,
            // so only completion is logged.
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(flowTask -> Logger.str("showRateAppPopup finished")); // The flow has finished.
            } else {
                // The exception may be null or of another type. The cast or the call then throws,
                // and this catch logs a fallback message instead.
                try {
                    Logger.str("showRateAppPopup error code " + ((ReviewException) task.getException()).getErrorCode());
                } catch (Exception e) {
                    Logger.str("showRateAppPopup null exception");
                }
            }
        });
    }

    /**
     * Opens the system app-details page for this package, where the user can change permissions by
     * hand.
     */
    public void openAppPermissions() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * Returns the installer package name, or null when none is recorded.
     */
    private String getInstallPackage () {
        return getPackageManager().getInstallerPackageName(HealthActivity.this.getPackageName());
    }

    /**
     * Returns true only if a launch intent exists and starting it does not throw.
     */
    private boolean launchApp (String packageName) {
        boolean bResult = false;
        final Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                startActivity(intent);
                bResult = true;
            }
            catch (ActivityNotFoundException e) {
                // reported as installed but cannot be launched
            }
        }
        return bResult;
    }

    /**
     * Opens the system chooser with the text as plain-text EXTRA_TEXT.
     */
    private void shareText (String text) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share"));
    }
}
