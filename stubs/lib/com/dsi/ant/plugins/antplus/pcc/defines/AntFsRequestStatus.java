// Stand-in for the ANT+ plugin library (not served by any registry): how an ANT-FS request (download, reset) ended.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum AntFsRequestStatus
{
    SUCCESS,
    FAIL_ALREADY_BUSY_EXTERNAL,
    FAIL_DEVICE_COMMUNICATION_FAILURE,
    FAIL_AUTHENTICATION_REJECTED,
    FAIL_DEVICE_TRANSMISSION_LOST,
    UNRECOGNIZED
}
