package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for ANTDiscovery: the devices found and the end of the discovery reach the core. */
@Implements(com.belsavex.ant.ANTDiscovery.class)
public class ShadowANTDiscovery
{
    @Implementation
    protected static void onDeviceFound(long nNativePtr, String deviceName, String deviceId)
    {
        Core.call("ANTDiscovery.onDeviceFound", null, nNativePtr, deviceName, deviceId);
    }

    @Implementation
    protected static void onDiscoveryFinished(long nNativePtr)
    {
        Core.call("ANTDiscovery.onDiscoveryFinished", null, nNativePtr);
    }
}
