package com.belsavex.medmtm.diary;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.belsavex.nfc.NFCDiscovery;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.Core;

/** What HealthApp and HealthActivity do for the core. */
@RunWith(RobolectricTestRunner.class)
public class ActivityServicesTest
{
    private HealthApp app;

    @Before
    public void setUp()
    {
        Core.reset();
        app = (HealthApp) RuntimeEnvironment.getApplication();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void platformInfo() throws Exception
    {
        assertEquals("3.5.1080.59", app.GetBuildVersion());
        assertEquals(35, app.GetPlatformVersionNumber());
        assertEquals(7, new JSONObject(app.GetPlatformInfoJSON()).length());
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(0, "351234");
        assertEquals("{\"IMEI\":{\"0\":\"351234\"}}", app.GetPlatformImei());
        // without phone-state permission the platform refuses the IMEI
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals("{}", app.GetPlatformImei());
    }

    @Test
    public void permissionResultReachesTheCore()
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        assertFalse(app.hasPermission(16));
        assertTrue(activity.requestPermission(16));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(16, request.requestCode);
        assertTrue(activity.getSharedPreferences(app.getPackageName(), 0).getBoolean("Asked " + ACCESS_FINE_LOCATION, false));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(16, request.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("onPermissionResult(true)", Core.last("onPermissionResult"));
        assertTrue(app.hasPermission(16));
        // a cancelled request comes back with empty arrays: not granted
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertEquals("onPermissionResult(false)", Core.last("onPermissionResult"));

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertTrue(activity.requestPermission(25));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.requestPermission(26));
        assertTrue(activity.requestPermission(26)); // asked before, no rationale: denied for good
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Play services are missing here, so the location settings screen opens. */
    @Test
    public void locationServicesPrompt()
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        assertTrue(activity.requestLocationServices());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothPromptResultReachesTheCore()
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        activity.requestBluetoothTurnOn();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("onBluetoothRequestResult(true)", Core.last("onBluetoothRequestResult"));
    }

    /** The system answers through the PendingIntent, filling in the grant. */
    @Test
    public void usbPermissionResultReachesTheCore() throws Exception
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        assertTrue(activity.requestUsbPermission(activity.getSystemService(UsbManager.class), Shadow.newInstanceOf(UsbDevice.class)));
        PendingIntent answer = ReflectionHelpers.getField(activity, "mUsbPermissionIntent");
        answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals("onUsbPermissionResult(true)", Core.last("onUsbPermissionResult"));
    }

    @Test
    public void incomingIntentsReachTheCore() throws Exception
    {
        String temp = new File(app.getApplicationInfo().dataDir, "Temp").getPath() + "/";
        Uri pdf = Uri.parse("content://docs/files/report.pdf");
        Uri a = Uri.parse("content://docs/files/a.txt");
        Uri b = Uri.parse("content://docs/files/b.txt");
        for (Uri uri : Arrays.asList(pdf, a, b))
        {
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(uri.getLastPathSegment().getBytes()));
        }
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class,
                new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf)).setup();
        assertEquals("onFileShared(" + temp + "report.pdf, report.pdf)", Core.last("onFileShared"));
        assertEquals("report.pdf", new String(Files.readAllBytes(new File(temp + "report.pdf").toPath())));

        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b))));
        assertEquals("onFileShared(" + temp + "files.zip, files.zip)", Core.last("onFileShared"));
        try (ZipFile zip = new ZipFile(temp + "files.zip"))
        {
            assertEquals(2, zip.size());
        }

        controller.newIntent(new Intent("com.belsavex.health.extra.healthservice.NOTIFACTION_ACTION")
                .putExtra("com.belsavex.health.extra.healthservice.ACTION_ID", 7)
                .putExtra("com.belsavex.health.extra.healthservice.NOTIFICATION_JSON", "{}"));
        assertEquals("onNotificationAction(7, {})", Core.last("onNotificationAction"));

        Core.answers.put("onRemoteNotification", true);
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("tag", "t").putExtra("medical_record", "m1"));
        assertEquals("onNotificationAction(4, m1)", Core.last("onNotificationAction"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("medm://open?id=5")));
        assertEquals("onExternalParam(medm://open?id=5)", Core.last("onExternalParam"));
    }

    @Test
    public void nfcForegroundDispatchFollowsResumeAndPause()
    {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class).setup();
        HealthActivity activity = controller.get();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(nfc).setEnabled(true);
        assertTrue(activity.enableNFCScan());
        assertSame(activity, shadowOf(nfc).getEnabledActivity());
        controller.pause();
        assertSame(activity, shadowOf(nfc).getDisabledActivity());
        controller.resume();

        NFCDiscovery discovery = new NFCDiscovery(activity);
        discovery.start(1);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        discovery.stop();
        assertTrue(Core.calls("log").contains("log(0, Notify device)"));

        assertTrue(activity.disableNFCScan());
    }

    @Test
    public void kioskModeKeepsTheAppInFront() throws Exception
    {
        Core.answers.put("isKioskModeActive", true);
        Core.answers.put("isKioskAlwaysOnModeActive", true);
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        PowerManager.WakeLock wakeup = ShadowPowerManager.getLatestWakeLock();
        assertEquals("wakeup", shadowOf(wakeup).getTag());
        assertEquals(1, shadowOf(wakeup).getTimesHeld());

        // the service's watchdog brings the activity back when the app is not in the foreground
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        ServiceController<HealthService> service = Robolectric.buildService(HealthService.class,
                new Intent(HealthService.ACTION_START)).create().startCommand(0, 1);
        Intent restored = Core.await(() -> shadowOf(app).getNextStartedActivity());
        service.destroy();
        assertEquals(HealthActivity.class.getName(), restored.getComponent().getClassName());
    }

    /** Play's own fake update manager stands in for the store. */
    @Test
    public void updateOfferReachesTheCore()
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "updater"), "appUpdateManager", store);
        store.setUpdateAvailable(60);
        store.setClientVersionStalenessDays(5);
        activity.checkUpdate(3);
        idle();
        assertEquals("askUserToUpdate(60)", Core.last("askUserToUpdate"));
        store.setUpdatePriority(4);
        activity.checkUpdate(3);
        idle();
        assertTrue(store.isImmediateFlowVisible());
    }

    /** The Play Store's review service: the review library's own fake. */
    @Implements(ReviewManagerFactory.class)
    public static class PlayReview
    {
        @Implementation
        protected static ReviewManager create(Context context)
        {
            return new FakeReviewManager(context);
        }
    }

    /** Play's own fake review manager stands in for the store; the flow is requested, launched and finishes. */
    @Test
    @Config(shadows = PlayReview.class)
    public void rateAppPopup()
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        activity.showRateAppPopup();
        idle();
        assertEquals("log(0, showRateAppPopup finished)", Core.last("log"));
    }

    @Test
    public void smallServices()
    {
        HealthApp.addPendingGCMNotification("m1");
        assertEquals(Collections.singletonList("m1"), HealthApp.getPendingGCMNotifications());
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        assertTrue(HealthApp.getPendingGCMNotifications().isEmpty());

        activity.showToast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        activity.setKeepScreenOn();
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        activity.clearKeepScreenOn();
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);

        ReflectionHelpers.callInstanceMethod(activity, "shareText", ClassParameter.from(String.class, "hi"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("hi", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(activity, "launchApp", ClassParameter.from(String.class, app.getPackageName())));
        assertEquals(HealthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", ReflectionHelpers.callInstanceMethod(activity, "getInstallPackage"));

        Core.answers.put("onVolumeKey", true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("onVolumeKey(false)", Core.last("onVolumeKey"));

        app.acquireCPUWakeLock();
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        app.releaseCPUWakeLock();
        assertFalse(cpu.isHeld());

        activity.finish();
        assertTrue(activity.isFinishing());
    }
}
