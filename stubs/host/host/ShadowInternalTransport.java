package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for InternalTransport: connection events and the records the phone's devices send. */
@Implements(com.belsavex.internal.InternalTransport.class)
public class ShadowInternalTransport
{
    @Implementation
    protected static void onRead(long listenerPtr, byte[] buffer, int length)
    {
        Core.call("InternalTransport.onRead", null, listenerPtr, buffer, length);
    }

    @Implementation
    protected static void onDisconnected(long listenerPtr)
    {
        Core.call("InternalTransport.onDisconnected", null, listenerPtr);
    }

    @Implementation
    protected static void onConnected(long listenerPtr)
    {
        Core.call("InternalTransport.onConnected", null, listenerPtr);
    }

    @Implementation
    protected static void onPairResult(long listenerPtr, boolean success)
    {
        Core.call("InternalTransport.onPairResult", null, listenerPtr, success);
    }
}
