package host;

import android.bluetooth.BluetoothSocket;

import com.belsavex.bluetooth.BtServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Native core stand-in for BtServer: incoming connections reach the core, which answers whether it takes the socket. */
@Implements(BtServer.class)
public class ShadowBtServer extends ShadowBroadcastReceiver
{
    @Implementation
    protected static boolean onIncomingConnection(BluetoothSocket socket, String host, String connName)
    {
        return Core.call("onIncomingConnection", false, host, connName);
    }

    @Implementation
    protected static void onIncomingConnectionError()
    {
        Core.call("onIncomingConnectionError", null);
    }
}
