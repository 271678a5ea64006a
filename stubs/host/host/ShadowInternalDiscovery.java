package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for InternalDiscovery: the phone's own devices found and the end of the discovery. */
@Implements(com.belsavex.internal.InternalDiscovery.class)
public class ShadowInternalDiscovery
{
    @Implementation
    protected static void onDeviceFound(long nNativeDiscovery, String deviceName, String deviceId, int dRssi)
    {
        Core.call("InternalDiscovery.onDeviceFound", null, nNativeDiscovery, deviceName, deviceId, dRssi);
    }

    @Implementation
    protected static void onDiscoveryFinished(long nNativeDiscovery)
    {
        Core.call("InternalDiscovery.onDiscoveryFinished", null, nNativeDiscovery);
    }
}
