// Stand-in for the ANT+ plugin library (not served by any registry): a blood-pressure monitor (ANT-FS). A run puts
// one in AntPluginPcc.s_devicesInRange and sends its measurements and download states through the receivers the
// app passed with its requests.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.common.AntFsCommon;
import com.dsi.ant.plugins.antplus.pcc.defines.AntFsRequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.garmin.fit.BloodPressureMesg;
import com.garmin.fit.DateTime;

import java.util.Date;

public class AntPlusBloodPressurePcc extends AntPluginPcc
{
    public enum DownloadMeasurementsStatusCode
    {
        FINISHED,
        PROGRESS_MONITORING,
        PROGRESS_SYNCING_WITH_DEVICE,
        UNRECOGNIZED
    }

    public interface IDownloadMeasurementsStatusReceiver
    {
        void onDownloadMeasurementsStatus(DownloadMeasurementsStatusCode statusCode, AntFsRequestStatus finishedCode);
    }

    public interface IMeasurementDownloadedReceiver
    {
        void onMeasurementDownloaded(BloodPressureMeasurement measurement);
    }

    public interface IResetDataAndSetTimeFinishedReceiver
    {
        void onNewResetDataAndSetTimeFinished(AntFsRequestStatus status);
    }

    public interface IDownloadAllHistoryFinishedReceiver
    {
        void onDownloadAllHistoryFinished(AntFsRequestStatus status);
    }

    /** One stored measurement, as the monitor sends it. */
    public static class BloodPressureMeasurement
    {
        private final BloodPressureMesg m_mesg = new BloodPressureMesg();

        public BloodPressureMeasurement(int systolic, int diastolic, int meanArterial, int heartRate, Date time)
        {
            m_mesg.setSystolicPressure(systolic);
            m_mesg.setDiastolicPressure(diastolic);
            m_mesg.setMeanArterialPressure(meanArterial);
            m_mesg.setHeartRate((short) heartRate);
            m_mesg.setTimestamp(new DateTime(time));
        }

        public BloodPressureMesg asBloodPressureFitMesg()
        {
            return m_mesg;
        }
    }

    public int m_antFsManufacturerId = 0;
    public IDownloadMeasurementsStatusReceiver m_downloadStatusReceiver;
    public IMeasurementDownloadedReceiver m_measurementReceiver;
    public IResetDataAndSetTimeFinishedReceiver m_resetReceiver;
    public AntFsCommon.IAntFsProgressUpdateReceiver m_progressReceiver;

    public AntPlusBloodPressurePcc(int deviceNumber, String deviceName)
    {
        super(deviceNumber, deviceName);
    }

    public static void requestAccess(Context context, int deviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBloodPressurePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver)
    {
        requestAccess(AntPlusBloodPressurePcc.class, deviceNumber, resultReceiver, stateReceiver);
    }

    public static AsyncScanController<AntPlusBloodPressurePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver)
    {
        return requestAsyncScanController(AntPlusBloodPressurePcc.class, receiver);
    }

    public int getAntFsManufacturerID()
    {
        return m_antFsManufacturerId;
    }

    public boolean requestDownloadMeasurements(boolean downloadNewOnly, boolean monitorForNewMeasurements,
            IDownloadMeasurementsStatusReceiver statusReceiver, IMeasurementDownloadedReceiver measurementReceiver,
            AntFsCommon.IAntFsProgressUpdateReceiver progressReceiver)
    {
        m_downloadStatusReceiver = statusReceiver;
        m_measurementReceiver = measurementReceiver;
        m_progressReceiver = progressReceiver;
        return true;
    }

    public void cancelDownloadMeasurementsMonitor()
    {
        m_measurementReceiver = null;
    }

    public boolean requestResetDataAndSetTime(boolean doSetTime, IResetDataAndSetTimeFinishedReceiver resetReceiver,
            AntFsCommon.IAntFsProgressUpdateReceiver progressReceiver)
    {
        m_resetReceiver = resetReceiver;
        m_progressReceiver = progressReceiver;
        return true;
    }
}
