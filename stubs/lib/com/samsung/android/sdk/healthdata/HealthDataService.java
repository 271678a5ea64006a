// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. The service's start-up.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService
{
    public void initialize(Context context)
    {
        // nothing to load: the stand-in needs no set-up before a HealthDataStore connects
    }
}
