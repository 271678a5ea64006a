// Stand-in for the ANT+ plugin library (not served by any registry): a heart-rate monitor. A run puts one in
// AntPluginPcc.s_devicesInRange and sends its data through the receivers the app subscribed.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc
{
    public enum DataState
    {
        LIVE_DATA,
        UNRECOGNIZED
    }

    public enum RrFlag
    {
        DATA_SOURCE_PAGE_4,
        UNRECOGNIZED
    }

    public interface IHeartRateDataReceiver
    {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    public interface ICalculatedRrIntervalReceiver
    {
        void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal rrInterval,
                RrFlag flag);
    }

    public interface IPage4AddtDataReceiver
    {
        void onNewPage4AddtData(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerSpecificByte,
                BigDecimal timestampOfPreviousToLastHeartBeatEvent);
    }

    public IHeartRateDataReceiver m_heartRateDataReceiver;
    public ICalculatedRrIntervalReceiver m_rrIntervalReceiver;
    public IPage4AddtDataReceiver m_page4Receiver;

    public AntPlusHeartRatePcc(int deviceNumber, String deviceName)
    {
        super(deviceNumber, deviceName);
    }

    public static void requestAccess(Context context, int deviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
    {
        requestAccess(AntPlusHeartRatePcc.class, deviceNumber, resultReceiver, stateReceiver);
    }

    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver)
    {
        return requestAsyncScanController(AntPlusHeartRatePcc.class, receiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver)
    {
        m_heartRateDataReceiver = receiver;
    }

    public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver)
    {
        m_rrIntervalReceiver = receiver;
    }

    public void subscribePage4AddtDataEvent(IPage4AddtDataReceiver receiver)
    {
        m_page4Receiver = receiver;
    }
}
