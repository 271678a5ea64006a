package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for ANTTransport: connection events and the records read from the device reach the core. */
@Implements(com.belsavex.ant.ANTTransport.class)
public class ShadowANTTransport
{
    @Implementation
    protected static void onConnected(long listener)
    {
        Core.call("ANTTransport.onConnected", null, listener);
    }

    @Implementation
    protected static void onDisconnected(long listener)
    {
        Core.call("ANTTransport.onDisconnected", null, listener);
    }

    @Implementation
    protected static void onPairResult(long listener, boolean bPaired)
    {
        Core.call("ANTTransport.onPairResult", null, listener, bPaired);
    }

    @Implementation
    protected static void onRead(long listener, byte[] buffer, int length)
    {
        Core.call("ANTTransport.onRead", null, listener, buffer, length);
    }
}
