package host;

import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.belsavex.HealthConnect.HealthConnectController;
import com.belsavex.medmtm.diary.HealthActivity;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native core stand-in for HealthActivity: the temp dir for shared files, the results that reach the core, and
 * the Health Connect contract registration that the core hands to HealthConnectController.
 */
@Implements(HealthActivity.class)
public class ShadowHealthActivity extends ShadowActivity
{
    @Implementation
    protected static String getTempDir()
    {
        File dir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "Temp");
        dir.mkdirs();
        return Core.call("getTempDir", dir.getAbsolutePath() + "/");
    }

    @Implementation
    protected static long GetNativeCallback()
    {
        return Core.call("GetNativeCallback", 0L);
    }

    @Implementation
    protected static void onExternalParam(String param)
    {
        Core.call("onExternalParam", null, param);
    }

    @Implementation
    protected static void onNotificationAction(int actionId, String data)
    {
        Core.call("onNotificationAction", null, actionId, data);
    }

    @Implementation
    protected static boolean onPermissionResult(boolean granted)
    {
        return Core.call("onPermissionResult", true, granted);
    }

    @Implementation
    protected static boolean onLocationServicesResult(boolean granted)
    {
        return Core.call("onLocationServicesResult", true, granted);
    }

    @Implementation
    protected static boolean onBluetoothRequestResult(boolean granted)
    {
        return Core.call("onBluetoothRequestResult", true, granted);
    }

    @Implementation
    protected static boolean onUsbPermissionResult(boolean granted)
    {
        return Core.call("onUsbPermissionResult", true, granted);
    }

    @Implementation
    protected static void onFileShared(String path, String name)
    {
        Core.call("onFileShared", null, path, name);
    }

    @Implementation
    protected static boolean onVolumeKey(boolean up)
    {
        return Core.call("onVolumeKey", false, up);
    }

    @Implementation
    protected static boolean isKioskModeActive()
    {
        return Core.call("isKioskModeActive", false);
    }

    @Implementation
    protected static boolean isKioskAlwaysOnModeActive()
    {
        return Core.call("isKioskAlwaysOnModeActive", false);
    }

    @Implementation
    protected static void registerHealthConnectContracts(FragmentActivity activity)
    {
        Core.call("registerHealthConnectContracts", null, activity);
        HealthConnectController.registerContracts(activity);
    }
}
