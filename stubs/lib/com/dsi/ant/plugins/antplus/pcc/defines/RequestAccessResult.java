// Stand-in for the ANT+ plugin library (not served by any registry): how a request for a device or a scan ended.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult
{
    SUCCESS,
    USER_CANCELLED,
    CHANNEL_NOT_AVAILABLE,
    OTHER_FAILURE,
    DEPENDENCY_NOT_INSTALLED,
    DEVICE_ALREADY_IN_USE,
    SEARCH_TIMEOUT,
    ALREADY_SUBSCRIBED,
    UNRECOGNIZED
}
