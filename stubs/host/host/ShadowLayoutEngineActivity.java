package host;

import com.belsavex.layoutengine.LayoutEngineActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Native core stand-in for LayoutEngineActivity: lifecycle, back/menu, orientation, theme and bar colours. */
@Implements(LayoutEngineActivity.class)
public class ShadowLayoutEngineActivity extends ShadowActivity
{
    @Implementation
    protected static void OnActivated(long nativePtr, Object activity)
    {
        Core.call("OnActivated", null, nativePtr, activity.getClass().getSimpleName());
    }

    @Implementation
    protected static void OnDeactivated(long nativePtr)
    {
        Core.call("OnDeactivated", null, nativePtr);
    }

    @Implementation
    protected static boolean OnBack(long nativePtr)
    {
        return Core.call("OnBack", false, nativePtr);
    }

    @Implementation
    protected static boolean OnMenu(long nativePtr)
    {
        return Core.call("OnMenu", false, nativePtr);
    }

    @Implementation
    protected static int GetUnitedOrientation()
    {
        return Core.call("GetUnitedOrientation", 0);
    }

    @Implementation
    protected static void OnThemeChanged(long nativePtr, boolean darkMode)
    {
        Core.call("OnThemeChanged", null, nativePtr, darkMode);
    }

    @Implementation
    protected static int getToolbarColor()
    {
        return Core.call("getToolbarColor", 0);
    }

    @Implementation
    protected static int getNavigationBarColor()
    {
        return Core.call("getNavigationBarColor", 0);
    }
}
