package host;

import com.belsavex.bluetooth.BtRCTransport;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for BtRCTransport: pairing, connection, read and unpair results reach the core. */
@Implements(BtRCTransport.class)
public class ShadowBtRCTransport
{
    @Implementation
    protected static void onPairResult(long listener, int result)
    {
        Core.call("onPairResult", null, listener, result);
    }

    @Implementation
    protected static void onConnected(long listener)
    {
        Core.call("onConnected", null, listener);
    }

    @Implementation
    protected static void onDisconnected(long listener, int result, String error)
    {
        Core.call("onDisconnected", null, listener, result, error);
    }

    /** The core reads the first size bytes of the buffer. */
    @Implementation
    protected static void onRead(long listener, byte[] buffer, int size)
    {
        Core.call("onRead", null, listener, Arrays.copyOf(buffer, size), size);
    }

    @Implementation
    protected static void onUnpair(long listener)
    {
        Core.call("onUnpair", null, listener);
    }
}
