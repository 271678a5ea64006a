/*
 * Base activity that forwards lifecycle, back, menu and theme events to a native layout engine
 * through m_nNativePtr and hosts one LayoutEngineView in a FrameLayout container. onStart and
 * onStop bracket the native activation, and any open text edit is committed before deactivation.
 * setView places the view, on newer API levels inset from the system bars with four filler strips
 * over the bars. It then hands the view the native pointer and calls applyTheme, which colors the
 * bars and strips from native colors. Night-mode changes go to a separate static pointer
 * registered through InitTheme, and each configuration change is checked against the native
 * orientation setting.
 */
package com.belsavex.layoutengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.belsavex.logger.Logger;

public abstract class LayoutEngineActivity extends FragmentActivity
{
    /**
     * Orientation codes compared with GetUnitedOrientation() and mapped to platform values by
     * setScreenOrientation.
     */
    static final int ORF_ANY = 0;
    static final int ORF_PORTRAIT = 1;
    static final int ORF_LANDSCAPE = 2;

	/**
	 * Passed to every instance native call and to the view in setView; it starts at 0 and this
	 * class never assigns it.
	 */
	protected long m_nNativePtr = 0;
	protected LayoutEngineView m_view = null;
    protected View m_aboveView = null;
    protected View m_belowView = null;
    protected View m_rightView = null;
    protected View m_leftView = null;

	protected void onActivated()
	{
		OnActivated(m_nNativePtr, this);
	}

	protected void onDeactivated()
	{
		OnDeactivated(m_nNativePtr);
	}

	protected boolean onBack()
	{
		return OnBack(m_nNativePtr);
	}

	protected boolean onMenu()
	{
		return OnMenu(m_nNativePtr);
	}

	protected int getUnitedOrientation()
	{
		return GetUnitedOrientation();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.str("Activity.onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        Logger.str("Activity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        Logger.str("Activity.onResume");

        super.onResume();
    }

	@Override
	protected void onStart()
	{
		Logger.str("Activity.onStart, elapsedRealtime = " + SystemClock.elapsedRealtime());
		super.onStart();
		// Native activation follows super.onStart(), so the native side is told only once the
		// platform start has completed.
		onActivated();
	}

	@Override
	protected void onPause()
	{
        Logger.str("Activity.onPause");
		super.onPause();
	}

	@Override
	protected void onStop()
	{
        Logger.str("Activity.onStop, elapsedRealtime = " + SystemClock.elapsedRealtime());

        super.onStop();
        // The open edit is committed first, so its final text reaches native before OnDeactivated
        // runs.
        if (m_view != null)
        {
            m_view.FinishEditing(false);
        }
        onDeactivated();
    }

    public static void InitTheme(Context context, long nNativePtr)
    {
        // Static, so one theme receiver serves every activity instance, and a later call replaces
        // it.
        m_nThemeNativePtr = nNativePtr;

        if (context != null)
        {
            // Reports the current night-mode state at once instead of waiting for a configuration
            // change.
            CallbackTheme(context.getResources().getConfiguration());
        }
    }

    private static void CallbackTheme(Configuration newConfig)
    {
        // Nothing is sent until InitTheme has stored a non-zero pointer. Example: night bits equal
        // to UI_MODE_NIGHT_YES give bDarkMode true, while UI_MODE_NIGHT_NO or
        // UI_MODE_NIGHT_UNDEFINED give false.
        if (m_nThemeNativePtr != 0 && newConfig != null)
        {
            OnThemeChanged(m_nThemeNativePtr, (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

		int nScreenOrientation = getUnitedOrientation();
		// Re-requests the native orientation when the new configuration disagrees with it.
		// Example: native returns ORF_PORTRAIT and the device turns landscape, so portrait is
		// requested again. With ORF_ANY either orientation passes the test, and
		// SCREEN_ORIENTATION_UNSPECIFIED is re-applied, leaving rotation free.
		if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && nScreenOrientation != ORF_PORTRAIT) ||
			(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && nScreenOrientation != ORF_LANDSCAPE))
		{
			setScreenOrientation(nScreenOrientation);
		}

        CallbackTheme(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // The view gets the first chance (closing a text edit), then native OnBack; the activity
        // closes only when both return false or there is no view.
        if (m_view == null || (!m_view.onBack() && !onBack()))
        {
            Intent resultIntent = new Intent();

            Activity activity = getParent();
            if (activity == null)
            {
                activity = this;
            }

            // RESULT_OK with an empty intent goes to the parent activity when there is one,
            // otherwise to this one.
            activity.setResult(Activity.RESULT_OK, resultIntent);
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        onMenu();

        // Returning false keeps the platform from showing an options menu; native is only
        // notified.
        return false;
    }

    protected void setView(int nViewContainerResourceID, LayoutEngineView view)
    {
        FrameLayout viewContainer = findViewById(nViewContainerResourceID);
        if (viewContainer == null)
        {
            return;
        }

        // From API 35 the view is kept clear of the status and navigation bars by margins, and
        // filler views are laid over the bar areas so applyTheme can color them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );

            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            // Example: insets of left 0, top 63, right 0 and bottom 48 give the view margins
            // 0/63/0/48, a 63-pixel top strip, a 48-pixel bottom strip and zero-width side strips.
            Insets insets = windowMetrics.getWindowInsets().getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());

            layoutParams.setMargins(insets.left, insets.top, insets.right, insets.bottom);

            view.setLayoutParams(layoutParams);

            // Each strip is created once per activity with the insets of that first call; later
            // calls reuse it without resizing it.
            if (m_aboveView == null)
            {
                View aboveView = new View(view.getContext());
                viewContainer.addView(aboveView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.top, Gravity.TOP));
                m_aboveView = aboveView;
            }

            if (m_belowView == null)
            {
                View belowView = new View(view.getContext());
                viewContainer.addView(belowView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.bottom, Gravity.BOTTOM));
                m_belowView = belowView;
            }

            if (m_rightView == null)
            {
                View rightView = new View(view.getContext());
                viewContainer.addView(rightView, new FrameLayout.LayoutParams(insets.right, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
                m_rightView = rightView;
            }

            if (m_leftView == null)
            {
                View leftView = new View(view.getContext());
                viewContainer.addView(leftView, new FrameLayout.LayoutParams(insets.left, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
                m_leftView = leftView;
            }
        }

        if (m_view != null)
        {
            // Only one engine view is hosted at a time; the previous one is detached before the
            // new one is added.
            viewContainer.removeView(m_view);
            m_view = null;
        }

        m_view = view;
        // Index 0 puts the engine view beneath every child already in the container, including the
        // filler strips.
        viewContainer.addView(m_view, 0);
        if (m_view != null)
		{
			m_view.setNativeCallback(m_nNativePtr);
        }
        applyTheme();
    }

    void setFullscreen(boolean bFullscreen)
    {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (bFullscreen)
        {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        else
        {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // setAttributes is what makes the window apply the changed flag.
        getWindow().setAttributes(attrs);
    }

    void setScreenOrientation(int nFlag)
    {
        // Any other value leaves the requested orientation unchanged.
        switch (nFlag)
        {
        case ORF_ANY:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            break;
        case ORF_PORTRAIT:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case ORF_LANDSCAPE:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
    }

    public void applyTheme()
    {
        Window window = getWindow();
        // Needed for the window to draw the status- and navigation-bar colors set below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int toolbarColor = getToolbarColor();
        int navigationBarColor = getNavigationBarColor();

        WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, window.getDecorView());
        
        // A native color of 0 leaves that bar as it is. The top alpha bit carries the light/dark
        // choice: when it is clear the bars are light with dark icons, and the alpha is then
        // forced to opaque. Example: 0x00F5F5F5 turns light bars on and is set as 0xFFF5F5F5,
        // while 0x80202020 turns them off and becomes 0xFF202020.
        if (toolbarColor != 0)
        {
            windowInsetsControllerCompat.setAppearanceLightStatusBars((toolbarColor & 0x80000000) == 0);
            toolbarColor |= 0xFF000000;
            window.setStatusBarColor(toolbarColor);
            if (m_aboveView != null)
            {
                m_aboveView.setBackgroundColor(toolbarColor);
            }
        }
        // The navigation color also fills the bottom and side strips, because the navigation bar
        // may sit at the bottom or at either side.
        if (navigationBarColor != 0)
        {
            windowInsetsControllerCompat.setAppearanceLightNavigationBars((navigationBarColor & 0x80000000) == 0);
            navigationBarColor |= 0xFF000000;
            window.setNavigationBarColor(navigationBarColor);
            if (m_belowView != null)
            {
                m_belowView.setBackgroundColor(navigationBarColor);
            }
            if (m_rightView != null)
            {
                m_rightView.setBackgroundColor(navigationBarColor);
            }
            if (m_leftView != null)
            {
                m_leftView.setBackgroundColor(navigationBarColor);
            }
        }
    }

    public void exit()
	{
		finish();
	}

	private static native void	OnActivated(long nNativePtr, Object activity);
	private static native void	OnDeactivated(long nNativePtr);
	private static native boolean	OnBack(long nNativePtr);
	private static native boolean	OnMenu(long nNativePtr);
	private static native int	GetUnitedOrientation();
	private static native void	OnThemeChanged(long nNativePtr, boolean bDarkMode);

	/**
	 * Written only by InitTheme and read by CallbackTheme; 0 means no theme receiver is
	 * registered.
	 */
	private static long m_nThemeNativePtr = 0;

	public static native int	getToolbarColor();
	public static native int	getNavigationBarColor();

	protected boolean isPauseTimersOnDeactivate()
	{
		return true;
	}
}
