package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Native core stand-in for BtPinRequestReceiver (package-private): the core answers a PIN request with the device's PIN. */
@Implements(className = "com.belsavex.bluetooth.BtPinRequestReceiver")
public class ShadowBtPinRequestReceiver extends ShadowBroadcastReceiver
{
    @Implementation
    protected static String onPinRequest(String name, String address)
    {
        return Core.call("onPinRequest", null, name, address);
    }
}
