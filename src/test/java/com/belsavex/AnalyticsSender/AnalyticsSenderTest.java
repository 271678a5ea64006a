package com.belsavex.AnalyticsSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The core's events reach Firebase Analytics with their mapped names and typed parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.firebase.analytics", shadows = AnalyticsSenderTest.LoggedEvents.class)
public class AnalyticsSenderTest
{
    @Test
    public void eventsReachFirebaseAnalytics() throws Exception
    {
        AnalyticsSender.sendEvent("login", "{\"method\":\"pw\"}");
        AnalyticsSender.sendEvent("dialog_opened", "{\"dialog_name\":\"Home\",\"n\":2,\"d\":1.5}");
        assertEquals("login", LoggedEvents.names.get(0));
        assertEquals("pw", LoggedEvents.params.get(0).getString("method"));
        assertEquals("screen_view", LoggedEvents.names.get(1));
        Bundle screen = LoggedEvents.params.get(1);
        assertEquals("Home", screen.getString("screen_name"));
        assertEquals(2L, screen.get("n"));
        assertEquals(1.5, screen.get("d"));
        assertThrows(JSONException.class, () -> AnalyticsSender.sendEvent("login", "not json"));
    }

    /** Reads each event as Firebase Analytics receives it. */
    @Implements(FirebaseAnalytics.class)
    public static class LoggedEvents
    {
        static final List<String> names = new ArrayList<>();
        static final List<Bundle> params = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle bundle)
        {
            names.add(name);
            params.add(bundle);
        }
    }
}
