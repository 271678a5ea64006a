// Stand-in for the ANT+ plugin library (not served by any registry): the state of a device's connection.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState
{
    SEARCHING,
    TRACKING,
    DEAD
}
