package com.belsavex.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.AudioManager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import host.Core;

/** The core drives the Bluetooth classes; a run sends the broadcasts the adapter would. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp()
    {
        Core.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // the user turns Bluetooth on: an outside change for BtMan
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF));
    }

    /** Discovery reports classic devices (not LE ones) and finishes once. */
    @Test
    public void discoveryReportsClassicDevicesAndFinishesOnce()
    {
        assertEquals("onOutsideBluetoothChange(true)", Core.last("onOutsideBluetoothChange"));

        BtDiscovery discovery = BtDiscovery.create(app);
        assertTrue(discovery.start(123L, false));
        Core.await(adapter::isDiscovering);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(found(device("00:11:22:33:44:55", "UA-767", BluetoothDevice.DEVICE_TYPE_CLASSIC), -60));
        broadcast(found(device("00:11:22:33:44:66", "Band", BluetoothDevice.DEVICE_TYPE_LE), -70));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        discovery.stop();

        assertEquals(List.of("onDeviceFound(123, UA-767, 00:11:22:33:44:55, -60)"), Core.calls("onDeviceFound"));
        assertEquals(List.of("onDiscoveryFinished(123)"), Core.calls("onDiscoveryFinished"));
    }

    /** A discovery whose finish never comes (the stack hangs) still times out and finishes. */
    @Test
    public void discoveryWithoutFinishTimesOut()
    {
        ScheduledThreadPoolExecutor timer = ReflectionHelpers.getStaticField(BtDiscovery.class, "executor");
        ReflectionHelpers.setStaticField(BtDiscovery.class, "executor", new ScheduledThreadPoolExecutor(1)
        {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit)
            {
                return super.schedule(command, 1, TimeUnit.SECONDS); // the minute's timeout, in a second
            }
        });
        try
        {
            BtDiscovery discovery = BtDiscovery.create(app);
            assertTrue(discovery.start(124L, false));
            Core.await(() -> ReflectionHelpers.getField(discovery, "m_discoveryTimeoutTaskFuture") != null);
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            broadcast(found(device("00:11:22:33:44:55", "UA-767", BluetoothDevice.DEVICE_TYPE_CLASSIC), -60));
            assertEquals(List.of("onDiscoveryFinished(124)"), Core.await("onDiscoveryFinished", 1));
        }
        finally
        {
            ReflectionHelpers.setStaticField(BtDiscovery.class, "executor", timer);
        }
    }

    /** Consent to pair is given to the device being bonded, not to another device nearby. */
    @Test
    public void consentIsGivenOnlyToTheDeviceBeingBonded()
    {
        BluetoothDevice stranger = device("00:11:22:33:44:AA", "Phone", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice meter = device("00:11:22:33:44:BB", "UA-651", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        enablePinReceiver();
        // BtRCTransport's bond loop runs out on Robolectric's clock at once: the test plays the transport bonding with the meter
        BtPinRequestReceiver.m_strBondingAddress = meter.getAddress();
        try
        {
            broadcast(consent(stranger));
            broadcast(consent(meter));
            Core.await(() -> shadowOf(meter).getPairingConfirmation());
            assertNull(shadowOf(stranger).getPairingConfirmation());
        }
        finally
        {
            BtPinRequestReceiver.m_strBondingAddress = null;
        }
    }

    /** Pairing with the core's PIN, connect, read, write, disconnect; a failed connect is no OK. */
    @Test
    public void transportPairsConnectsReadsAndWrites() throws Exception
    {
        BluetoothDevice device = device("00:11:22:33:44:55", "UA-651", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        enablePinReceiver();
        Core.answers.put("onPinRequest", "1234");
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        assertEquals("onPinRequest(UA-651, 00:11:22:33:44:55)", Core.last("onPinRequest"));
        assertArrayEquals("1234".getBytes("UTF-8"), shadowOf(device).getPin());

        BtRCTransport transport = BtRCTransport.create(app);
        transport.setListener(7);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        transport.pair(device.getAddress());
        Core.await(() -> Core.last("onPairResult") != null);
        assertEquals("onPairResult(7, 0)", Core.last("onPairResult"));

        transport.connect(device.getAddress());
        Core.await(() -> Core.last("onConnected") != null);
        BluetoothSocket socket = ReflectionHelpers.getField(transport, "m_socket");
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {0x41, 0x42});
        Core.await(() -> Core.last("onRead") != null);
        assertEquals("onRead(7, 4142, 2)", Core.last("onRead"));
        transport.write(new byte[] {0x10, 0x20});
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        assertArrayEquals(new byte[] {0x10, 0x20}, new byte[] {(byte) sink.read(), (byte) sink.read()});
        transport.disconnect(true);
        assertEquals("onDisconnected(7, 0, )", Core.last("onDisconnected"));

        // a device that does not bond: the core gives up, the connect fails
        shadowOf(device("00:11:22:33:44:99", "UA-651", BluetoothDevice.DEVICE_TYPE_CLASSIC)).setBondState(BluetoothDevice.BOND_NONE);
        transport.connect("00:11:22:33:44:99");
        transport.stopPairing();
        Core.await(() -> Core.calls("onDisconnected").size() == 2);
        assertEquals("onDisconnected(7, 4, )", Core.last("onDisconnected"));
    }

    /** An incoming RFCOMM connection reaches the core. */
    @Test
    public void serverHandsIncomingConnectionToCore()
    {
        BluetoothDevice device = device("00:11:22:33:44:77", "UA-767PBT", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        Core.answers.put("onIncomingConnection", true);
        BtServer.create(app);
        BluetoothServerSocket serverSocket = Core.await(() -> {
            Object acceptor = ReflectionHelpers.getField(BtServer.getInstance(), "namedAcceptor");
            return acceptor == null ? null : ReflectionHelpers.<BluetoothServerSocket>getField(acceptor, "m_serverSocket");
        });
        shadowOf(serverSocket).deviceConnected(device);
        Core.await(() -> Core.last("onIncomingConnection") != null);
        assertEquals("onIncomingConnection(UA-767PBT, 00:11:22:33:44:77)", Core.last("onIncomingConnection"));
        BtServer.terminate();
    }

    /** Recording starts when SCO audio is connected, not on the sticky state given on registering. */
    @Test
    public void audioConnectorDeliversRecordedFrames() throws Exception
    {
        BluetoothDevice device = device("00:11:22:33:44:88", "Stethoscope", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
            {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 7);
                try
                {
                    Thread.sleep(50); // a frame takes its time to record
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        app.sendStickyBroadcast(sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));

        AudioDeviceConnector connector = new AudioDeviceConnector(app, 5L);
        connector.connect(device.getAddress());
        Core.await(() -> !shadowOf(app).getReceiversForIntent(sco(AudioManager.SCO_AUDIO_STATE_CONNECTED)).isEmpty());
        Thread.sleep(300); // the sticky DISCONNECTED state, delivered on registering, starts nothing
        assertNull(Core.last("onConnected"));
        app.sendStickyBroadcast(sco(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        Core.await(() -> Core.last("onData") != null);
        assertEquals("onConnected(5)", Core.last("onConnected"));
        assertEquals("onData(5, 1024, 7)", Core.last("onData"));
        connector.disconnect();
        assertEquals("onDisconnected(5)", Core.last("onDisconnected"));
    }

    private BluetoothDevice device(String address, String name, int type)
    {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** BtMan.init registers the receiver in a new process; statics outlive a test in one sandbox. */
    private void enablePinReceiver()
    {
        if (shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)).isEmpty())
        {
            ReflectionHelpers.setStaticField(BtPinRequestReceiver.class, "instance", null);
            BtPinRequestReceiver.create(app);
        }
        BtPinRequestReceiver.ChangeState(true);
    }

    private static Intent consent(BluetoothDevice device)
    {
        return new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BtPinRequestReceiver.PAIRING_VARIANT_CONSENT);
    }

    private static Intent found(BluetoothDevice device, int rssi)
    {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
    }

    private static Intent sco(int state)
    {
        return new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state);
    }

    private void broadcast(Intent intent)
    {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }
}
