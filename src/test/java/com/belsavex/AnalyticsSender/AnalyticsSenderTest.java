package com.belsavex.AnalyticsSender;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.belsavex.medmtm.diary.HealthActivity;
import com.google.android.gms.measurement.AppMeasurementService;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J21: the core's events reach Firebase Analytics, which logs them offline (tag FA). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSenderTest
{
    @Test
    public void eventsAreLoggedByFirebaseAnalytics() throws Exception
    {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // Android binds the measurement service the manifest declares; Robolectric must be handed its binder
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, AppMeasurementService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.buildService(AppMeasurementService.class).create().get().onBind(new Intent("com.google.android.gms.measurement.START").setComponent(service)));
        Robolectric.buildActivity(HealthActivity.class).setup(); // screen views are logged only in the foreground

        AnalyticsSender.sendEvent("login", "{\"method\":\"pw\"}");
        AnalyticsSender.sendEvent("dialog_opened", "{\"dialog_name\":\"Home\",\"n\":2,\"d\":1.5}");
        awaitLog("origin=app,name=login,params=Bundle[{method=pw,");
        String screen = awaitLog("origin=app,name=screen_view(_vs)");
        assertTrue(screen, screen.contains("{d=1.5, n=2,") && screen.contains("ga_screen(_sn)=Home"));
        assertThrows(JSONException.class, () -> AnalyticsSender.sendEvent("login", "not json"));
    }

    private static String awaitLog(String part) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA"))
            {
                if (item.msg.contains(part))
                {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Firebase Analytics logged no " + part);
    }
}
