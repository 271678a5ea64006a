package host;

import com.belsavex.nfc.NFCDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for NFCDiscovery: the tags found and the end of a discovery reach the core. */
@Implements(NFCDiscovery.class)
public class ShadowNFCDiscovery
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
