package host;

import com.belsavex.SHealth.SHealthController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for SHealthController (Samsung Health export): the results that reach the core. */
@Implements(SHealthController.class)
public class ShadowSHealthController
{
    @Implementation
    protected static void onConnectResult(long listener, boolean connected, int errorCode)
    {
        Core.call("onConnectResult", null, listener, connected, errorCode);
    }

    @Implementation
    protected static void onServiceConnected(long listener)
    {
        Core.call("onServiceConnected", null, listener);
    }

    @Implementation
    protected static void onRequestPermissionResult(long listener, boolean allow)
    {
        Core.call("onRequestPermissionResult", null, listener, allow);
    }

    @Implementation
    protected static void onExportFinished(long listener, boolean success, String errorText)
    {
        Core.call("onExportFinished", null, listener, success, errorText);
    }
}
