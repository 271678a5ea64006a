// Stand-in for the ANT+ plugin library (not served by any registry). The ANT radio and the ANT+ Plugins Service are
// a device: a run says whether the service is installed (s_installedPluginsVersion) and puts the devices in range
// in s_devicesInRange, each a Pcc made with its device number and name. Access requests and scans are answered
// from them on the main looper; a Pcc keeps the receivers the app gives it, through which a run sends the
// device's events and answers.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AntPluginPcc
{
    public static String s_installedPluginsVersion = null;
    public static final List<AntPluginPcc> s_devicesInRange = new CopyOnWriteArrayList<>();

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc>
    {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver
    {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public final int m_deviceNumber;
    public final String m_deviceName;
    public IDeviceStateChangeReceiver m_stateReceiver;

    protected AntPluginPcc(int deviceNumber, String deviceName)
    {
        m_deviceNumber = deviceNumber;
        m_deviceName = deviceName;
    }

    public static String getInstalledPluginsVersionString(Context context)
    {
        return s_installedPluginsVersion;
    }

    public static String getMissingDependencyName()
    {
        return s_installedPluginsVersion == null ? "ANT+ Plugins Service" : null;
    }

    public String getDeviceName()
    {
        return m_deviceName;
    }

    public void releaseAccess()
    {
        m_stateReceiver = null;
    }

    /** Finds the device of this type and number (0: any) in range; SEARCH_TIMEOUT when there is none. */
    @SuppressWarnings("unchecked")
    protected static <T extends AntPluginPcc> void requestAccess(final Class<T> type, final int deviceNumber,
            final IPluginAccessResultReceiver<T> resultReceiver, final IDeviceStateChangeReceiver stateReceiver)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (s_installedPluginsVersion == null)
                {
                    resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
                    return;
                }
                for (AntPluginPcc device : s_devicesInRange)
                {
                    if (type.isInstance(device) && (deviceNumber == 0 || device.m_deviceNumber == deviceNumber))
                    {
                        device.m_stateReceiver = stateReceiver;
                        resultReceiver.onResultReceived((T) device, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
                        return;
                    }
                }
                resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
            }
        });
    }

    protected static <T extends AntPluginPcc> AsyncScanController<T> requestAsyncScanController(Class<T> type,
            AsyncScanController.IAsyncScanResultReceiver receiver)
    {
        AsyncScanController<T> controller = new AsyncScanController<>(receiver);
        controller.scan(type);
        return controller;
    }
}
