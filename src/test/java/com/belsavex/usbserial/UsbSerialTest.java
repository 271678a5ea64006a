package com.belsavex.usbserial;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.belsavex.medmtm.diary.HealthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.Core;
import host.ShadowFtdiConnection;

/** The FTDI serial device is found and, after permission, connects, reads and writes; host.ShadowFtdiConnection plays the chip. */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest
{
    @Test
    public void ftdiDeviceIsFoundConnectsReadsAndWrites() throws Exception
    {
        Core.reset();
        ShadowFtdiConnection.packets.clear();
        ShadowFtdiConnection.received.reset();
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        UsbDevice ftdi = ftdiDevice();
        shadowOf(usbManager).addOrUpdateUsbDevice(ftdi, false);

        SerialDiscovery.create(app).start(3);
        Core.await(() -> Core.last("onDiscoveryFinished") != null);
        assertEquals("onDeviceFound(3, Accutorr 3 Serial, tty1)", Core.last("onDeviceFound"));
        assertEquals("onDiscoveryFinished(3)", Core.last("onDiscoveryFinished"));

        // no permission yet: the core asks HealthActivity, the user grants it, the answer goes back through the core
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        SerialTransport transport = SerialTransport.create(app);
        transport.setListener(4);
        transport.connect("tty1");
        assertEquals("requestPermission(4, /dev/bus/usb/001/002)", Core.last("requestPermission"));
        activity.requestUsbPermission(usbManager, ftdi);
        usbManager.grantPermission(ftdi); // the user allows it
        PendingIntent permission = ReflectionHelpers.getField(activity, "mUsbPermissionIntent");
        permission.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, ftdi).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(getMainLooper()).idle();
        assertEquals("onUsbPermissionResult(true)", Core.last("onUsbPermissionResult"));
        transport.onPermissionResult(true);
        assertEquals("onConnected(4)", Core.last("onConnected"));

        ShadowFtdiConnection.packets.add(new byte[] {0x01, 0x60, 'A', 'B'});
        Core.await(() -> Core.last("onRead") != null);
        assertEquals("onRead(4, 4142, 2)", Core.last("onRead"));
        transport.write(new byte[] {0x10, 0x20});
        Core.await(() -> ShadowFtdiConnection.received.size() == 2);
        assertArrayEquals(new byte[] {0x10, 0x20}, ShadowFtdiConnection.received.toByteArray());
        transport.disconnect();
        assertEquals("onDisconnected(4)", Core.last("onDisconnected"));

        // a second connect on the same transport keeps its read/write thread running past one pass
        transport.connect("tty1");
        ShadowFtdiConnection.packets.add(new byte[] {0x01, 0x60, 'C'});
        Core.await(() -> Core.calls("onRead").size() == 2);
        ShadowFtdiConnection.packets.add(new byte[] {0x01, 0x60, 'D'});
        Core.await(() -> Core.calls("onRead").size() == 3);
        assertEquals("onRead(4, 44, 1)", Core.last("onRead"));
        transport.disconnect();
    }

    /** An FT232R with one interface: bulk IN endpoint 0, bulk OUT endpoint 1, 64-byte packets. */
    private static UsbDevice ftdiDevice()
    {
        UsbInterface serial = new UsbInterface(0, 0, "FT232R", 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 45);
        configuration.setInterfaces(new Parcelable[] {serial});
        return ReflectionHelpers.callConstructor(UsbDevice.class, from(String.class, "/dev/bus/usb/001/002"),
                from(int.class, 0x0403), from(int.class, 0x6001), from(int.class, 0), from(int.class, 0), from(int.class, 0),
                from(String.class, "FTDI"), from(String.class, "FT232R USB UART"), from(String.class, "6.00"),
                from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                from(IUsbSerialReader.class, new IUsbSerialReader.Default()), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false), from(boolean.class, false));
    }
}
