package host;

import com.belsavex.bluetooth.BtDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Native core stand-in for BtDiscovery: the devices found and the end of a discovery reach the core. */
@Implements(BtDiscovery.class)
public class ShadowBtDiscovery extends ShadowBroadcastReceiver
{
    @Implementation
    protected static void onDeviceFound(long discovery, String name, String address, int rssi)
    {
        Core.call("onDeviceFound", null, discovery, name, address, rssi);
    }

    @Implementation
    protected static void onDiscoveryFinished(long discovery)
    {
        Core.call("onDiscoveryFinished", null, discovery);
    }
}
