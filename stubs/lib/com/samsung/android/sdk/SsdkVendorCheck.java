// Stand-in for Samsung's base SDK (in no registry): whether the device is a Samsung one.
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck
{
    public static boolean isSamsungDevice()
    {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.BRAND);
    }
}
