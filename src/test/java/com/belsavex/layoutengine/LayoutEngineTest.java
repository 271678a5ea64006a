package com.belsavex.layoutengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.List;

import com.belsavex.medmtm.diary.HealthActivity;
import com.belsavex.medmtm.diary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Core;
import host.ShadowLayoutEngineView;

/** The core drives HealthActivity / HealthView through the layout engine. */
@RunWith(RobolectricTestRunner.class)
public class LayoutEngineTest
{
    @Before
    public void setUp()
    {
        Core.reset();
        Core.answers.put("GetNativeCallback", 77L);
        Core.answers.put("getToolbarColor", 0x00336699);
        Core.answers.put("getNavigationBarColor", 0x80112233);
    }

    @Test
    public void coreDrivesTheScreenAndTextEditing()
    {
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class).setup();
        HealthActivity activity = controller.get();
        assertEquals("OnActivated(77, HealthActivity)", Core.last("OnActivated"));
        // SDK 35 draws edge to edge: the bar colours show on the backdrop views
        assertEquals(0xFF336699, ((ColorDrawable) activity.m_aboveView.getBackground()).getColor());
        assertEquals(0xFF112233, ((ColorDrawable) activity.m_belowView.getBackground()).getColor());

        LayoutEngineView view = activity.m_view;
        ((ShadowLayoutEngineView) shadowOf(view)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 300, 400);
        assertEquals("SetScreenSurface(77, HealthView, 1, 300, 400)", Core.last("SetScreenSurface"));
        assertTrue(Core.last("SetDisplayResolution").startsWith("SetDisplayResolution(77, "));

        // a starting text longer than the limit is cut to it (the cursor no longer goes past its end)
        EditText edit = activity.findViewById(R.id.edittext);
        assertTrue(view.StartEditing(5, 6, 105, 56, "abcdef", 0xFF000000, 30, LayoutEngineView.ECO_SECURE, 3, 4));
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("abcd", edit.getText().toString());
        view.ShowHidePassword(true);
        assertTrue(edit.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.onBackPressed();
        assertEquals("SetText(77, abcd, true)", Core.last("SetText"));
        assertEquals(View.GONE, edit.getVisibility());

        // after a stop/start the new HealthView's edits reach the core once each
        controller.pause().stop();
        assertEquals("OnDeactivated(77)", Core.last("OnDeactivated"));
        controller.restart().resume();
        view = activity.m_view;
        assertTrue(view.StartEditing(0, 0, 100, 50, "x", 0xFF000000, 30, 0, 0, 0));
        Core.reset();
        edit.append("y");
        assertEquals(List.of("SetText(77, xy, false)"), Core.calls("SetText"));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals(List.of("SetText(77, xy, false)", "SetText(77, xy, true)", "Mouse(77, 0, 10, 20)"), Core.calls);

        LayoutEngineActivity.InitTheme(activity, 77);
        assertEquals("OnThemeChanged(77, false)", Core.last("OnThemeChanged"));
        Core.answers.put("GetUnitedOrientation", LayoutEngineActivity.ORF_PORTRAIT);
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.orientation = Configuration.ORIENTATION_LANDSCAPE;
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("OnThemeChanged(77, true)", Core.last("OnThemeChanged"));
        ((LayoutEngineActivity) activity).setFullscreen(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        activity.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnMenu(77)", Core.last("OnMenu"));
        activity.onBackPressed();
        assertEquals("OnBack(77)", Core.last("OnBack"));
        assertTrue(activity.isFinishing());
    }
}
