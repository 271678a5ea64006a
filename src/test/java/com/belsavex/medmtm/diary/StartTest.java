package com.belsavex.medmtm.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import com.belsavex.logger.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Core;

/** Android creates the real HealthApp from the manifest and launches HealthActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void appStartsAndShowsHealthViewInContext()
    {
        HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();
        assertSame(app, HealthApp.getInstance());
        assertTrue(Core.last("initApp").endsWith(app.getApplicationInfo().dataDir + ")"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        assertEquals(R.style.MainTheme, (int) shadowOf(activity).callGetThemeResId());
        FrameLayout context = activity.findViewById(R.id.context);
        assertTrue(context.getChildAt(0) instanceof HealthView);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HealthService.class.getName(), service.getComponent().getClassName());
    }
}
