package com.belsavex.locale;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The locale and time answers the core asks for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class LocaleTest
{
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown()
    {
        TimeZone.setDefault(zone);
    }

    @Test
    public void answersFollowTheDeviceLocaleAndZone()
    {
        Context context = RuntimeEnvironment.getApplication();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        assertEquals("de-DE", Locale.GetCountryCode(context));
        assertEquals("Europe/Berlin", Locale.GetTimezoneName(context));
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals(1 | 2, Locale.GetLocaleInfo(context));

        assertEquals("01/01/1970", Locale.FormatDateTime(0, Locale.FMDT_SHORT, Locale.FMDT_NONE, true));
        assertEquals("01:00", Locale.FormatDateTime(0, Locale.FMDT_NONE, Locale.FMDT_SHORT, true));
        assertEquals("01.01.70, 01:00", Locale.FormatDateTime(0, Locale.FMDT_SHORT, Locale.FMDT_SHORT, false));
        assertEquals("", Locale.FormatDateTime(0, Locale.FMDT_NONE, Locale.FMDT_NONE, true));
        assertEquals("2020-01-01 03:00:00", Locale.ConvertToTimeZone("2020-01-01 00:00:00", "Europe/Moscow"));
        assertEquals("", Locale.ConvertToTimeZone("soon", "Europe/Moscow"));
    }
}
