package host;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.belsavex.usbserial.SerialTransport;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for SerialTransport: permission requests, connection and data reach the core. */
@Implements(SerialTransport.class)
public class ShadowSerialTransport
{
    @Implementation
    protected static void requestPermission(long listener, UsbManager manager, UsbDevice device)
    {
        Core.call("requestPermission", null, listener, device.getDeviceName());
    }

    @Implementation
    protected static void onConnected(long listener)
    {
        Core.call("onConnected", null, listener);
    }

    @Implementation
    protected static void onDisconnected(long listener)
    {
        Core.call("onDisconnected", null, listener);
    }

    @Implementation
    protected static void onPairResult(long listener, boolean success)
    {
        Core.call("onPairResult", null, listener, success);
    }

    @Implementation
    protected static void onRead(long listener, byte[] data, int size)
    {
        Core.call("onRead", null, listener, Arrays.copyOf(data, size), size);
    }
}
