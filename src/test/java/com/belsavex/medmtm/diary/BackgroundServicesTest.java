package com.belsavex.medmtm.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.belsavex.internal.InternalTest;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import host.Core;

/** HealthService, background step counting, receivers, push messages, security provider. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest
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
    public void healthServiceForegroundAndAlarm()
    {
        Core.answers.put("areBackgroundOperationsEnabled", true);
        ServiceController<HealthService> controller = Robolectric.buildService(HealthService.class,
                new Intent(HealthService.ACTION_START)).create().startCommand(0, 1);
        HealthService service = controller.get();
        assertEquals("initHealthService(HealthService)", Core.last("initHealthService"));
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Diary", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(Core.last("postForegroundServiceCheck"));
        assertEquals("setMinTimerIntervalInBG(1000)", Core.last("setMinTimerIntervalInBG"));

        service.AddForegroundActivity("{\"id\":7,\"title\":\"Measuring\",\"channelId\":\"measure\"}");
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(2, service.GetServiceState());
        service.RemoveForegroundActivity();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, service.GetServiceState());

        HealthService.postAlarm(5_000_000L);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(5_000_000L, alarm.getTriggerAtMs());
        shadowOf(alarms).fireAlarm(alarm);
        Intent wakeUp = shadowOf(app).getNextStartedService();
        assertEquals(HealthService.ACTION_ALARM, wakeUp.getAction());
        controller.withIntent(wakeUp).startCommand(0, 2);
        assertEquals("log(0, action = \"" + HealthService.ACTION_ALARM + "\")", Core.last("log"));

        controller.destroy();
        assertNotNull(Core.last("stopHealthService"));
    }

    @Test
    public void stepCountsReachTheCore() throws Exception
    {
        HealthService service = Robolectric.buildService(HealthService.class).create().get();
        SensorManager sensors = service.getSystemService(SensorManager.class);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        // in the foreground the phone's own counter reports through the service's listener
        service.RegisterSensor("AndroidStepCounter", true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[] {1234}).setTimestamp(5_000_000_000L).build());
        Core.await("onSensorData", 1);
        assertEquals("onSensorData(0050000004D20000000000001388, 14, false)", Core.last("onSensorData"));
        service.UnregisterSensors();

        service.RegisterSensor("GoogleFitStepCounter", false);
        service.startBackgroundStepCounterPolling("");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(60 * 60 * 1000, jobs.getPendingJob(3).getIntervalMillis());
        assertEquals(15 * 60 * 1000, jobs.getPendingJob(1).getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.getPendingJob(2).getNetworkType());
        service.stopBackgroundStepCounterPolling("");
        assertNull(jobs.getPendingJob(1));

        StepCounterBackgroundService job = Robolectric.buildService(StepCounterBackgroundService.class).create().get();
        Core.reset();
        job.onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[] {1240}).setTimestamp(6_000_000_000L).build());
        assertEquals("onSensorData(0050000004D80000000000001770, 14, true)", Core.calls("onSensorData").get(0));
        assertTrue(shadowOf(job).getIsJobFinished());

        job.onStartJob(new JobParameters(null, null, 2, null, null, null, 0, false, false, false, null, null, null));
        assertNotNull(Core.last("forceConnect"));
        HandlerThread thread = ReflectionHelpers.getField(job, "mHandlerThread");
        shadowOf(thread.getLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(Core.last("forceDisconnectAndSend"));
    }

    @Test
    public void systemEventsAndAlarmsReachTheCore()
    {
        Core.answers.put("areBackgroundOperationsEnabled", true);
        Core.answers.put("isKioskModeActive", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("OnSystemEvent(0)", Core.last("OnSystemEvent"));
        assertEquals(HealthService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals(HealthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        idle();
        assertEquals("OnAlarm()", Core.last("OnAlarm"));
        assertEquals(HealthService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // with the app in the background Android 8 and newer refuse a plain service start
        new AlarmReceiver().onReceive(new ContextWrapper(app)
        {
            @Override
            public ComponentName startService(Intent service)
            {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        }, new Intent(app, AlarmReceiver.class));
        assertEquals(2, Core.calls("OnAlarm").size());
        assertEquals(HealthService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // API 21 and newer: the pre-Lollipop alarm receiver only logs
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(app, BackgroundSensorAlarmReceiver.class));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Play services hands a high-priority push to the manifest's FirebaseInstanceIdReceiver, which has Firebase
     * start the MESSAGING_EVENT service, FcmListenerService; GcmListenerService takes the legacy payload.
     */
    @Test
    public void pushMessagesAndTokensReachTheCore() throws Exception
    {
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "1@fcm.googleapis.com")
                .putExtra("google.message_id", "0:1").putExtra("tag", "t"), null);
        idle();
        // the receiver's thread acks the message to Play services, then Firebase starts the app's service
        Intent started = Core.await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            return next == null || next.getComponent() == null ? null : next;
        });
        assertEquals(FcmListenerService.class.getName(), started.getComponent().getClassName());
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class, started).create().startCommand(0, 1).get();
        Core.await("onRemoteNotification", 1);
        assertEquals("onRemoteNotification(true, {\"tag\":\"t\"})", Core.last("onRemoteNotification"));
        fcm.onNewToken("fcm-token");
        assertEquals("setFCMRegistrationID(fcm-token)", Core.last("setFCMRegistrationID"));

        GcmListenerService gcm = Robolectric.buildService(GcmListenerService.class).create().get();
        gcm.onMessageReceived(new RemoteMessage.Builder("1@gcm.googleapis.com").addData("tag", "t").addData("message", "hi")
                .addData("protocol", "https://").addData("host", "h").addData("port", "8443").addData("observer", "o")
                .addData("medical_record", "m").addData("occurred_at", "2024").addData("state", "s").build());
        assertEquals("onGCMMessageReceived(t, hi, https://h:8443, o, m, 2024, s)", Core.last("onGCMMessageReceived"));
        gcm.onNewToken("gcm-token");
        assertEquals("setGCMRegistrationID(gcm-token)", Core.last("setGCMRegistrationID"));
    }

    /**
     * With Play services present the activity's service start enqueues the update on WorkManager, which runs it.
     * Only the availability check is shadowed, so ProviderInstaller finds no Play services package and the worker
     * ends on its "not available" path, which succeeds like the others. The shadow is InternalTest's: Robolectric keeps
     * the shadow of the GoogleApiAvailability singleton, so a second shadow class for it breaks the other test.
     */
    @Test
    @Config(shadows = InternalTest.PlayServices.class)
    public void securityProviderUpdater() throws Exception
    {
        Robolectric.buildActivity(HealthActivity.class).setup();
        WorkManager work = WorkManager.getInstance(app);
        List<WorkInfo> updates = Core.await(() -> {
            List<WorkInfo> infos = work.getWorkInfosByTag(SecurityProviderUpdater.class.getName()).get();
            return infos.isEmpty() || infos.get(0).getState() != WorkInfo.State.SUCCEEDED ? null : infos;
        });
        assertEquals(1, updates.size());
        assertEquals(WorkInfo.State.SUCCEEDED, updates.get(0).getState());
    }
}
