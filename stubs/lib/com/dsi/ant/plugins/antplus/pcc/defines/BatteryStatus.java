// Stand-in for the ANT+ plugin library (not served by any registry): a device's battery status, with the values
// the FIT device_info battery_status field carries.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum BatteryStatus
{
    NEW(1),
    GOOD(2),
    OK(3),
    LOW(4),
    CRITICAL(5),
    INVALID(7),
    UNRECOGNIZED(-1);

    private final int m_value;

    BatteryStatus(int value)
    {
        m_value = value;
    }

    public static BatteryStatus getValueFromInt(int value)
    {
        for (BatteryStatus status : values())
        {
            if (status.m_value == value)
            {
                return status;
            }
        }
        return UNRECOGNIZED;
    }
}
