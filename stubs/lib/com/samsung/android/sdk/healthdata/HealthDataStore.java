// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. The connection to Samsung Health:
// it connects when the Samsung Health app is installed and enabled. What Samsung Health keeps (records, devices)
// is kept here in the app's SharedPreferences, one file per data type ("shealth-" + type), one JSON record per key.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class HealthDataStore
{
    static final String SAMSUNG_HEALTH = "com.sec.android.app.shealth";

    public interface ConnectionListener
    {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private final Context mContext;
    private final ConnectionListener mListener;

    public HealthDataStore(Context context, ConnectionListener listener)
    {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public void connectService()
    {
        ApplicationInfo app;
        try
        {
            app = mContext.getPackageManager().getApplicationInfo(SAMSUNG_HEALTH, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            mListener.onConnectionFailed(new HealthConnectionErrorResult(2));
            return;
        }
        if (!app.enabled)
        {
            mListener.onConnectionFailed(new HealthConnectionErrorResult(6));
            return;
        }
        mListener.onConnected();
    }

    public void disconnectService()
    {
        // nothing is bound in this stand-in
    }

    SharedPreferences table(String name)
    {
        return mContext.getSharedPreferences("shealth-" + name, Context.MODE_PRIVATE);
    }
}
