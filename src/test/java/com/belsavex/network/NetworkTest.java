package com.belsavex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belsavex.medmtm.diary.HealthActivity;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import host.Core;

/** The core calls Network; Android shows the notification, starts the browser or share target, binds the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
    private static final String URL = "https://diary.example/help";
    private Application app;

    @Before
    public void setUp()
    {
        Core.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void notificationButtonsReachTheCore() throws Exception
    {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        int id = Network.m_nNotificationID;
        assertTrue(Network.showTrayNotification(app, "{\"title\":\"Call\",\"text\":\"Dr A\",\"channelId\":\"CallsChannel\",\"channelName\":\"Calls\","
                + "\"actionId\":2,\"actionExtra\":\"open\",\"buttons\":[{\"actionId\":4,\"title\":\"Answer\",\"actionExtra\":\"yes\"},"
                + "{\"actionId\":5,\"title\":\"Decline\",\"actionExtra\":\"no\"},{\"actionId\":6,\"title\":\"Web\",\"actionExtra\":\"" + URL + "\"}]}"));
        assertTrue(Network.showTrayNotification(app, "{\"title\":\"Pills\",\"channelId\":\"RemindersChannel\",\"channelName\":\"R\",\"actionId\":3}"));
        Notification call = shadowOf(nm).getNotification(id);
        assertEquals("Call", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("CallsChannel").getImportance());
        assertEquals(Notification.CATEGORY_REMINDER, shadowOf(nm).getNotification(id + 1).category);
        assertTrue(Network.showTrayNotification(app, "{\"text\":\"Time to measure\",\"channelId\":\"c\"}"));
        assertEquals("Time to measure", shadowOf(nm).getNotification(id + 2).extras.getString(Notification.EXTRA_TEXT));
        // the older notification's tap keeps its own action
        Intent tap = shadowOf(call.contentIntent).getSavedIntent();
        assertEquals(2, tap.getIntExtra(Network.EXTRA_NOTIFICATION_ACTION_ID, 0));
        assertEquals(URL, shadowOf(call.actions[2].actionIntent).getSavedIntent().getDataString());

        // the second button delivers its own action and dismisses its own notification
        call.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onNotificationAction(5, no)", Core.last("onNotificationAction"));
        Core.await(() -> shadowOf(nm).getNotification(id) == null);
        assertNull(shadowOf(nm).getNotification(id));
        assertNotNull(shadowOf(nm).getNotification(id + 1));
    }

    @Test
    public void browserReturnReachesTheCore()
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(app).checkActivities(true);
        assertFalse(Network.OpenURL(activity, URL, false, false));
        assertFalse(Network.OpenURL(activity, URL, false, true));

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Chrome is not there: the fallback still reports the return
        assertTrue(Network.OpenURL(activity, URL, false, true));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Network.OPEN_URL_ID, started.requestCode);
        assertEquals(URL, started.intent.getDataString());
        assertNull(started.intent.getPackage());
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("onBrowserClosed()", Core.last("onBrowserClosed"));

        assertTrue(Network.OpenURLWebView(activity, URL));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sharedFilesGoThroughTheFileProvider() throws Exception
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        File report = new File(app.getApplicationInfo().dataDir, "Temp/report.txt");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "BP 120/80".getBytes());
        File memo = new File(app.getExternalFilesDir(null), "x.wav");
        Files.write(memo.toPath(), new byte[]{1});

        Network.shareFile(activity, report.getPath());
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belsavex.medmtm.diary.provider", shared.getAuthority());
        try (Cursor c = app.getContentResolver().query(shared, null, null, null, null))
        {
            assertTrue(c.moveToFirst());
            assertEquals(report.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        Network.openFile(activity, memo.getPath());
        Intent view = shadow.getNextStartedActivity();
        assertEquals("audio/vnd.wave", view.getType());
        assertEquals("com.belsavex.medmtm.diary.provider", view.getData().getAuthority());

        assertTrue(Network.createEMail(activity, "{\"addresses\":[\"dr@example.org\"],\"subject\":\"S\",\"body\":\"B\","
                + "\"attachments\":[{\"filename\":\"" + report.getPath() + "\"}]}"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(shared, attached.get(0));

        assertTrue(Network.makePhoneCall(activity, "5550100"));
        assertEquals("tel:5550100", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void installReferrerReachesTheCore()
    {
        // no Play Store: the client reports FEATURE_NOT_SUPPORTED and nothing reaches the core
        Network.requestInstallReferrerId(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Core.last("log").contains("FEATURE_NOT_SUPPORTED"));
        assertNull(Core.last("onReferrerId"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ServiceInfo service = new ServiceInfo();
        service.packageName = store.packageName;
        service.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        ComponentName referrer = new ComponentName(store.packageName, service.name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(referrer, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(referrer,
                new IGetInstallReferrerService.Stub()
                {
                    @Override
                    public Bundle c(Bundle request)
                    {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", "utm_source=" + request.getString("package_name"));
                        return answer;
                    }
                });
        Network.requestInstallReferrerId(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onReferrerId(utm_source=com.belsavex.medmtm.diary)", Core.last("onReferrerId"));
    }
}
