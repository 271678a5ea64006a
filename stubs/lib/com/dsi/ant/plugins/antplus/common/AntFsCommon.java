// Stand-in for the ANT+ plugin library (not served by any registry): the ANT-FS progress callback.
package com.dsi.ant.plugins.antplus.common;

import com.dsi.ant.plugins.antplus.pcc.defines.AntFsState;

public class AntFsCommon
{
    public interface IAntFsProgressUpdateReceiver
    {
        void onNewAntFsProgressUpdate(AntFsState state, long transferredBytes, long totalBytes);
    }
}
