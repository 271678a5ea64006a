// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. One record's values (a blob is kept
// as Base64 text).
package com.samsung.android.sdk.healthdata;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthData
{
    final JSONObject mValues = new JSONObject();

    public void setSourceDevice(String deviceUuid)
    {
        put("source_device", deviceUuid);
    }

    public void putInt(String key, int value)
    {
        put(key, value);
    }

    public void putLong(String key, long value)
    {
        put(key, value);
    }

    public void putFloat(String key, float value)
    {
        put(key, value);
    }

    public void putBlob(String key, byte[] value)
    {
        put(key, Base64.encodeToString(value, Base64.NO_WRAP));
    }

    private void put(String key, Object value)
    {
        try
        {
            mValues.put(key, value);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(key, e);
        }
    }
}
