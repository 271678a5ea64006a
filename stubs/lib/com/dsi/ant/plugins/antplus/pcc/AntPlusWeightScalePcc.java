// Stand-in for the ANT+ plugin library (not served by any registry): a weight scale. A run puts one in
// AntPluginPcc.s_devicesInRange and answers the app's requests, and sends its broadcasts and FIT files, through
// the receivers the app passed.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.common.AntFsCommon;
import com.dsi.ant.plugins.antplus.common.FitFileCommon;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsRequestStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusWeightScalePcc extends AntPluginPcc
{
    public enum Gender
    {
        FEMALE,
        MALE,
        UNASSIGNED
    }

    public enum BodyWeightStatus
    {
        VALID,
        INVALID
    }

    public enum WeightScaleRequestStatus
    {
        SUCCESS(0),
        FAIL_NOT_SUPPORTED(1);

        private final int m_value;

        WeightScaleRequestStatus(int value)
        {
            m_value = value;
        }

        public int getIntValue()
        {
            return m_value;
        }
    }

    public static class UserProfile
    {
        public int activityLevel;
        public int age;
        public Gender gender;
        public int height;
        public boolean lifetimeAthlete;
    }

    public static class AdvancedMeasurement
    {
        public BigDecimal bodyWeight;
        public BigDecimal activeMetabolicRate;
        public BigDecimal muscleMass;
        public BigDecimal basalMetabolicRate;
        public BigDecimal bodyFatPercentage;
        public BigDecimal boneMass;
        public BigDecimal hydrationPercentage;
    }

    public interface ICapabilitiesRequestFinishedReceiver
    {
        void onCapabilitiesRequestFinished(long estTimestamp, EnumSet<EventFlag> eventFlags,
                WeightScaleRequestStatus status, int userProfileID, boolean historySupport,
                boolean userProfileExchangeSupport, boolean userProfileSelectionSupport);
    }

    public interface IBasicMeasurementFinishedReceiver
    {
        void onBasicMeasurementFinished(long estTimestamp, EnumSet<EventFlag> eventFlags,
                WeightScaleRequestStatus status, BigDecimal bodyWeight);
    }

    public interface IAdvancedMeasurementFinishedReceiver
    {
        void onAdvancedMeasurementFinished(long estTimestamp, EnumSet<EventFlag> eventFlags,
                WeightScaleRequestStatus status, AdvancedMeasurement measurement);
    }

    public interface IDownloadAllHistoryFinishedReceiver
    {
        void onDownloadAllHistoryFinished(AntFsRequestStatus status);
    }

    public interface IBodyWeightBroadcastReceiver
    {
        void onNewBodyWeightBroadcast(long estTimestamp, EnumSet<EventFlag> eventFlags, BodyWeightStatus status,
                BigDecimal bodyWeight);
    }

    public IBodyWeightBroadcastReceiver m_broadcastReceiver;
    public ICapabilitiesRequestFinishedReceiver m_capabilitiesReceiver;
    public IBasicMeasurementFinishedReceiver m_basicReceiver;
    public IAdvancedMeasurementFinishedReceiver m_advancedReceiver;
    public UserProfile m_userProfile;
    public IDownloadAllHistoryFinishedReceiver m_historyReceiver;
    public FitFileCommon.IFitFileDownloadedReceiver m_fitFileReceiver;
    public AntFsCommon.IAntFsProgressUpdateReceiver m_progressReceiver;

    public AntPlusWeightScalePcc(int deviceNumber, String deviceName)
    {
        super(deviceNumber, deviceName);
    }

    public static void requestAccess(Context context, int deviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusWeightScalePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
    {
        requestAccess(AntPlusWeightScalePcc.class, deviceNumber, resultReceiver, stateReceiver);
    }

    public static AsyncScanController<AntPlusWeightScalePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver)
    {
        return requestAsyncScanController(AntPlusWeightScalePcc.class, receiver);
    }

    public void subscribeBodyWeightBroadcastEvent(IBodyWeightBroadcastReceiver receiver)
    {
        m_broadcastReceiver = receiver;
    }

    public boolean requestCapabilities(ICapabilitiesRequestFinishedReceiver receiver)
    {
        m_capabilitiesReceiver = receiver;
        return true;
    }

    public boolean requestBasicMeasurement(IBasicMeasurementFinishedReceiver receiver)
    {
        m_basicReceiver = receiver;
        return true;
    }

    public boolean requestAdvancedMeasurement(IAdvancedMeasurementFinishedReceiver receiver, UserProfile profile)
    {
        m_advancedReceiver = receiver;
        m_userProfile = profile;
        return true;
    }

    public boolean requestDownloadAllHistory(IDownloadAllHistoryFinishedReceiver historyReceiver,
            FitFileCommon.IFitFileDownloadedReceiver fitFileReceiver, AntFsCommon.IAntFsProgressUpdateReceiver progressReceiver)
    {
        m_historyReceiver = historyReceiver;
        m_fitFileReceiver = fitFileReceiver;
        m_progressReceiver = progressReceiver;
        return true;
    }
}
