package host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * A made-up FTDI serial chip on the USB bus (Robolectric's connection ignores the direction of a bulk transfer):
 * a bulk IN transfer gets the next queued packet, its 2 modem status bytes first, or the status bytes alone when
 * the chip has no data within the timeout; a bulk OUT transfer is what the chip received.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowFtdiConnection extends ShadowUsbDeviceConnection
{
    public static final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
        {
            received.write(buffer, 0, length);
            return length;
        }
        byte[] packet = null;
        try
        {
            packet = packets.poll(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        if (packet == null)
        {
            packet = new byte[] {0x01, 0x60};
        }
        System.arraycopy(packet, 0, buffer, 0, packet.length);
        return packet.length;
    }
}
