// Stand-in for Samsung's base SDK (in no registry): thrown when a Samsung SDK cannot work on this device.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception
{
    public SsdkUnsupportedException(String message, int type)
    {
        super(message + " (type " + type + ")");
    }
}
