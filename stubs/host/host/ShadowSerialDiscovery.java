package host;

import com.belsavex.usbserial.SerialDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for SerialDiscovery: the USB serial device found and the end of a discovery reach the core. */
@Implements(SerialDiscovery.class)
public class ShadowSerialDiscovery
{
    @Implementation
    protected static void onDeviceFound(long discovery, String name, String address)
    {
        Core.call("onDeviceFound", null, discovery, name, address);
    }

    @Implementation
    protected static void onDiscoveryFinished(long discovery)
    {
        Core.call("onDiscoveryFinished", null, discovery);
    }
}
