// Stand-in for the ANT+ plugin library (not served by any registry): a FIT file downloaded from a device, and its
// callback. A run makes the file's bytes with the served FIT SDK.
package com.dsi.ant.plugins.antplus.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FitFileCommon
{
    public interface IFitFileDownloadedReceiver
    {
        void onNewFitFileDownloaded(FitFile file);
    }

    public static class FitFile
    {
        private final byte[] m_bytes;

        public FitFile(byte[] bytes)
        {
            m_bytes = bytes;
        }

        public InputStream getInputStream()
        {
            return new ByteArrayInputStream(m_bytes);
        }
    }
}
