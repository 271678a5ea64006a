package host;

import com.belsavex.nfc.NFCTransport;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for NFCTransport: connection, tag answers and disconnection reach the core. */
@Implements(NFCTransport.class)
public class ShadowNFCTransport
{
    @Implementation
    protected static void onConnected(long listener)
    {
        Core.call("onConnected", null, listener);
    }

    @Implementation
    protected static void onRead(long listener, byte[] data, int size)
    {
        Core.call("onRead", null, listener, Arrays.copyOf(data, size), size);
    }

    @Implementation
    protected static void onDisconnected(long listener)
    {
        Core.call("onDisconnected", null, listener);
    }
}
