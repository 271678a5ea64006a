// Stand-in for Samsung's base SDK (in no registry): what every Samsung SDK package's entry class implements.
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface
{
    int getVersionCode();

    String getVersionName();

    void initialize(Context context) throws SsdkUnsupportedException;

    boolean isFeatureEnabled(int type);
}
