// Stand-in for the ANT+ plugin library (not served by any registry): a scan for devices of one type. It reports
// each device of that type in AntPluginPcc.s_devicesInRange on the main looper, until it is closed.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class AsyncScanController<T extends AntPluginPcc>
{
    public interface IAsyncScanResultReceiver
    {
        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);

        void onSearchStopped(RequestAccessResult reasonStopped);
    }

    public static class AsyncScanResultDeviceInfo
    {
        private final int m_deviceNumber;
        private final String m_displayName;

        AsyncScanResultDeviceInfo(int deviceNumber, String displayName)
        {
            m_deviceNumber = deviceNumber;
            m_displayName = displayName;
        }

        public int getAntDeviceNumber()
        {
            return m_deviceNumber;
        }

        public String getDeviceDisplayName()
        {
            return m_displayName;
        }
    }

    private final IAsyncScanResultReceiver m_receiver;
    private volatile boolean m_closed = false;

    AsyncScanController(IAsyncScanResultReceiver receiver)
    {
        m_receiver = receiver;
    }

    void scan(final Class<T> type)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                for (AntPluginPcc device : AntPluginPcc.s_devicesInRange)
                {
                    if (!m_closed && type.isInstance(device))
                    {
                        m_receiver.onSearchResult(new AsyncScanResultDeviceInfo(device.m_deviceNumber, device.m_deviceName));
                    }
                }
            }
        });
    }

    public void closeScanController()
    {
        m_closed = true;
    }
}
