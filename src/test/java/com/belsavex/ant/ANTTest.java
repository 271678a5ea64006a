package com.belsavex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.common.FitFileCommon;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc.BodyWeightStatus;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc.WeightScaleRequestStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.garmin.fit.BufferEncoder;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.File;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.WeightScaleMesg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;

import host.Core;

/** ANT+ discovery, and the heart-rate, blood-pressure and weight-scale transports, with made-up devices. */
@RunWith(RobolectricTestRunner.class)
public class ANTTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final AntPlusHeartRatePcc hrm = new AntPlusHeartRatePcc(12345, "HRM1");
    private final AntPlusBloodPressurePcc bpm = new AntPlusBloodPressurePcc(222, "BP");
    private final AntPlusWeightScalePcc scale = new AntPlusWeightScalePcc(333, "Scale");
    private final EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
    // 15:30:05 on 6 May 2024: the records carry the 24-hour clock
    private final Calendar at = new GregorianCalendar(2024, 4, 6, 15, 30, 5);

    @Before
    public void setUp()
    {
        Core.reset();
        AntPluginPcc.s_installedPluginsVersion = "3.9.0";
        AntPluginPcc.s_devicesInRange.clear();
        AntPluginPcc.s_devicesInRange.addAll(Arrays.asList(bpm, hrm, scale));
    }

    @Test
    public void discoveryReportsDevicesAndFinishes() throws Exception
    {
        AntPluginPcc.s_installedPluginsVersion = null;
        assertNull(ANTDiscovery.create(context));
        AntPluginPcc.s_installedPluginsVersion = "3.9.0";

        assertTrue(ANTDiscovery.create(context).start(13, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ANTDiscovery.onDeviceFound(13, BPBPM, 222:BPM)",
                "ANTDiscovery.onDeviceFound(13, HRM1HRM, 12345:HRM)",
                "ANTDiscovery.onDeviceFound(13, ScaleWEIGHT, 333:WEIGHT)"), Core.calls("ANTDiscovery.onDeviceFound"));
        assertEquals(Arrays.asList("ANTDiscovery.onDiscoveryFinished(13)"), Core.await("ANTDiscovery.onDiscoveryFinished", 1));
    }

    @Test
    public void measurementsReachOnReadInRecordLayouts()
    {
        ANTTransport hr = transport();
        hr.pair("12345:HRM");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ANTTransport.onPairResult(7, true)", Core.last("ANTTransport.onPairResult"));
        hr.connect("12345:HRM");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ANTTransport.onConnected(7)", Core.last("ANTTransport.onConnected"));
        hrm.m_heartRateDataReceiver.onNewHeartRateData(0, flags, 72, 100, BigDecimal.ONE, AntPlusHeartRatePcc.DataState.LIVE_DATA);
        assertEquals(read(ByteBuffer.allocate(18).putChar('D').putInt(72).putLong(100).putInt(0)), lastRead());
        hrm.m_rrIntervalReceiver.onNewCalculatedRrInterval(0, flags, new BigDecimal("812.5"), AntPlusHeartRatePcc.RrFlag.DATA_SOURCE_PAGE_4);
        assertEquals(read(ByteBuffer.allocate(14).putChar('R').putLong(812).putInt(0)), lastRead());

        ANTTransport bp = transport();
        bp.connect("222:BPM");
        shadowOf(Looper.getMainLooper()).idle();
        bpm.m_measurementReceiver.onMeasurementDownloaded(
                new AntPlusBloodPressurePcc.BloodPressureMeasurement(121, 79, 93, 64, at.getTime()));
        assertEquals(read(date(ByteBuffer.allocate(32).putChar('M').putInt(121).putInt(79).putInt(64).putInt(93))), lastRead());
        bp.disconnect();
        assertNull(bpm.m_measurementReceiver);
        assertEquals("ANTTransport.onDisconnected(7)", Core.last("ANTTransport.onDisconnected"));

        ANTTransport ws = transport();
        ws.connect("333:WEIGHT");
        shadowOf(Looper.getMainLooper()).idle();
        scale.m_capabilitiesReceiver.onCapabilitiesRequestFinished(0, flags, WeightScaleRequestStatus.SUCCESS, 0, true, false, false);
        assertEquals(read(ByteBuffer.allocate(6).putChar('C').putShort((short) 1).putShort((short) 0)), lastRead());
        ws.write(new byte[] {0, 1});
        scale.m_basicReceiver.onBasicMeasurementFinished(at.getTimeInMillis(), flags, WeightScaleRequestStatus.SUCCESS, new BigDecimal("70.3"));
        assertEquals(read(date(ByteBuffer.allocate(20).putChar('M').putInt(703))), lastRead());
        ws.write(new byte[] {0, 2, 3, 40, 1, (byte) 180, 0});
        assertEquals(180, scale.m_userProfile.height);
        assertEquals(AntPlusWeightScalePcc.Gender.MALE, scale.m_userProfile.gender);
        AntPlusWeightScalePcc.AdvancedMeasurement advanced = new AntPlusWeightScalePcc.AdvancedMeasurement();
        advanced.bodyWeight = new BigDecimal("70.3");
        advanced.activeMetabolicRate = new BigDecimal("2100");
        advanced.muscleMass = new BigDecimal("-1");
        advanced.basalMetabolicRate = new BigDecimal("1600");
        advanced.bodyFatPercentage = new BigDecimal("21.5");
        advanced.boneMass = new BigDecimal("3.1");
        advanced.hydrationPercentage = new BigDecimal("55.2");
        scale.m_advancedReceiver.onAdvancedMeasurementFinished(at.getTimeInMillis(), flags, WeightScaleRequestStatus.SUCCESS, advanced);
        assertEquals(read(date(ByteBuffer.allocate(44).putChar('A').putInt(703))
                .putInt(21000).putInt(0).putInt(16000).putInt(215).putInt(31).putInt(552)), lastRead());

        // the broadcast reports each change of the tenths it carries, and no repeat
        scale.m_broadcastReceiver.onNewBodyWeightBroadcast(0, flags, BodyWeightStatus.VALID, new BigDecimal("70.3"));
        scale.m_broadcastReceiver.onNewBodyWeightBroadcast(0, flags, BodyWeightStatus.VALID, new BigDecimal("70.8"));
        scale.m_broadcastReceiver.onNewBodyWeightBroadcast(0, flags, BodyWeightStatus.VALID, new BigDecimal("70.8"));
        assertEquals(Arrays.asList(read(ByteBuffer.allocate(10).putChar('E').putLong(703)),
                read(ByteBuffer.allocate(10).putChar('E').putLong(708))), Core.calls("ANTTransport.onRead").subList(6, 8));

        ws.write(new byte[] {0, 3});
        byte[] fit = fitFile();
        int reads = Core.calls("ANTTransport.onRead").size();
        byte[] broken = fit.clone();
        broken[broken.length - 1] ^= 1;
        scale.m_fitFileReceiver.onNewFitFileDownloaded(new FitFileCommon.FitFile(broken));
        assertEquals(reads, Core.calls("ANTTransport.onRead").size());
        scale.m_fitFileReceiver.onNewFitFileDownloaded(new FitFileCommon.FitFile(fit));
        assertEquals(Arrays.asList(read(date(ByteBuffer.allocate(20).putChar('M').putInt(708))),
                read(ByteBuffer.allocate(24).putChar('I').putShort((short) 3).putShort((short) 119).putShort((short) 2)
                        .putInt(255).putInt(4).putLong(987654))), Core.calls("ANTTransport.onRead").subList(reads, reads + 2));
    }

    /** A pairing whose device is not found reports false; the next connect is a connect and subscribes. */
    @Test
    public void failedPairingIsReportedAndNextConnectSubscribes()
    {
        ANTTransport hr = transport();
        hr.pair("999:HRM");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ANTTransport.onPairResult(7, false)", Core.last("ANTTransport.onPairResult"));
        hr.connect("12345:HRM");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ANTTransport.onConnected(7)", Core.last("ANTTransport.onConnected"));
        assertNotNull(hrm.m_heartRateDataReceiver);
    }

    private ANTTransport transport()
    {
        ANTTransport transport = ANTTransport.create(context);
        transport.setListener(7);
        return transport;
    }

    private ByteBuffer date(ByteBuffer buffer)
    {
        return buffer.putInt(2024).putShort((short) 4).putShort((short) 6).putShort((short) 15).putShort((short) 30).putShort((short) 5);
    }

    private static String read(ByteBuffer buffer)
    {
        byte[] bytes = buffer.array();
        return "ANTTransport.onRead(7, " + String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes)) + ", " + bytes.length + ")";
    }

    private static String lastRead()
    {
        return Core.last("ANTTransport.onRead");
    }

    // a weight scale's history file, made with the served FIT SDK
    private byte[] fitFile()
    {
        BufferEncoder encoder = new BufferEncoder();
        FileIdMesg id = new FileIdMesg();
        id.setType(File.WEIGHT);
        encoder.write(id);
        WeightScaleMesg weight = new WeightScaleMesg();
        weight.setTimestamp(new DateTime(at.getTime()));
        weight.setWeight(70.8f);
        encoder.write(weight);
        DeviceInfoMesg info = new DeviceInfoMesg();
        info.setBatteryStatus((short) 3);
        info.setDeviceType((short) 119);
        info.setHardwareVersion((short) 2);
        info.setManufacturer(255);
        info.setSoftwareVersion(4.2f);
        info.setSerialNumber(987654L);
        encoder.write(info);
        return encoder.close();
    }
}
