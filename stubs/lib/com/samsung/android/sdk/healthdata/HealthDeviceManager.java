// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. Registered devices are kept in the
// store's "devices" table by seed; the phone itself is the device with the empty seed.
package com.samsung.android.sdk.healthdata;

import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;

import java.util.UUID;

public class HealthDeviceManager
{
    private final HealthDataStore mStore;

    public HealthDeviceManager(HealthDataStore store)
    {
        mStore = store;
    }

    public HealthDevice getLocalDevice()
    {
        registerDevice(new HealthDevice(null, "", 0, Build.MANUFACTURER, Build.MODEL, Build.MODEL));
        return getDeviceBySeed("");
    }

    public String registerDevice(HealthDevice device)
    {
        SharedPreferences devices = mStore.table("devices");
        HealthDevice known = getDeviceBySeed(device.mSeed);
        if (known != null)
        {
            return known.mUuid;
        }
        String uuid = UUID.randomUUID().toString();
        try
        {
            devices.edit().putString(device.mSeed, device.toJson(uuid)).commit();
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
        return uuid;
    }

    public HealthDevice getDeviceBySeed(String seed)
    {
        String json = mStore.table("devices").getString(seed, null);
        try
        {
            return json == null ? null : HealthDevice.fromJson(json);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
