// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. Why a connection failed:
// 2 = Samsung Health is not installed, 6 = it is disabled; both are resolved on the app's store page.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class HealthConnectionErrorResult
{
    private final int mErrorCode;

    HealthConnectionErrorResult(int errorCode)
    {
        mErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public boolean hasResolution()
    {
        return true;
    }

    public void resolve(Activity activity)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HealthDataStore.SAMSUNG_HEALTH)));
    }
}
