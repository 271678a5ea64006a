package host;

import android.view.Surface;
import android.view.View;

import com.belsavex.layoutengine.LayoutEngineView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Native core stand-in for LayoutEngineView: what reaches the core from the surface, touch and text editing. */
@Implements(LayoutEngineView.class)
public class ShadowLayoutEngineView extends ShadowSurfaceView
{
    @Implementation
    protected static void SetDisplayResolution(long nativePtr, int width, int height)
    {
        Core.call("SetDisplayResolution", null, nativePtr, width, height);
    }

    @Implementation
    protected static void SetScreenSurface(long nativePtr, View view, Surface surface, int format, int width, int height)
    {
        Core.call("SetScreenSurface", null, nativePtr, view.getClass().getSimpleName(), format, width, height);
    }

    @Implementation
    protected static void Mouse(long nativePtr, int eventType, int x, int y)
    {
        Core.call("Mouse", null, nativePtr, eventType, x, y);
    }

    @Implementation
    protected static void SetText(long nativePtr, String text, boolean finished)
    {
        Core.call("SetText", null, nativePtr, text, finished);
    }
}
