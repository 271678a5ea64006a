// Stand-in for the ANT+ plugin library (not served by any registry): the common pages of older ANT+ devices.
// Subscribing keeps the receiver, through which a run sends the device's pages.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc
{
    public interface ICumulativeOperatingTimeReceiver
    {
        void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
    }

    public interface IVersionAndModelReceiver
    {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                int softwareVersion, int modelNumber);
    }

    public interface IManufacturerAndSerialReceiver
    {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID,
                int serialNumber);
    }

    public ICumulativeOperatingTimeReceiver m_cumulativeOperatingTimeReceiver;
    public IVersionAndModelReceiver m_versionAndModelReceiver;
    public IManufacturerAndSerialReceiver m_manufacturerAndSerialReceiver;

    protected AntPlusLegacyCommonPcc(int deviceNumber, String deviceName)
    {
        super(deviceNumber, deviceName);
    }

    public void subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver receiver)
    {
        m_cumulativeOperatingTimeReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver)
    {
        m_versionAndModelReceiver = receiver;
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver)
    {
        m_manufacturerAndSerialReceiver = receiver;
    }
}
