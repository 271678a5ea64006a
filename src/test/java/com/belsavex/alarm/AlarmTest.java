package com.belsavex.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import host.Core;

/** The core sets alarms; a fired alarm reaches the core through the Alarm receiver; cancelAll clears them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
    @Before
    public void setUp()
    {
        Core.reset();
    }

    @Test
    public void alarmFiresIntoTheCoreAndCancelAllClearsThem()
    {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long time = System.currentTimeMillis() / 1000 + 60;
        assertTrue(Alarm.set(context, "{\"id\":\"42\",\"time\":" + time + "}"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(time * 1000, alarm.getTriggerAtMs());
        assertTrue(alarm.isAllowWhileIdle());

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onAlarm(42)", Core.last("onAlarm"));

        Alarm.set(context, "{\"id\":\"43\",\"time\":" + (time + 60) + "}");
        Alarm.cancelAll(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
