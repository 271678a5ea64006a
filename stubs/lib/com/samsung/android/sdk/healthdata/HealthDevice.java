// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. A source device; its uuid is given
// when HealthDeviceManager registers it.
package com.samsung.android.sdk.healthdata;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthDevice
{
    final String mUuid;
    final String mSeed;
    final int mGroup;
    final String mManufacturer;
    final String mModel;
    final String mCustomName;

    HealthDevice(String uuid, String seed, int group, String manufacturer, String model, String customName)
    {
        mUuid = uuid;
        mSeed = seed;
        mGroup = group;
        mManufacturer = manufacturer;
        mModel = model;
        mCustomName = customName;
    }

    public String getUuid()
    {
        return mUuid;
    }

    String toJson(String uuid) throws JSONException
    {
        return new JSONObject().put("uuid", uuid).put("seed", mSeed).put("group", mGroup)
                .put("manufacturer", mManufacturer).put("model", mModel).put("custom_name", mCustomName).toString();
    }

    static HealthDevice fromJson(String text) throws JSONException
    {
        JSONObject json = new JSONObject(text);
        return new HealthDevice(json.getString("uuid"), json.optString("seed"), json.optInt("group"),
                json.optString("manufacturer"), json.optString("model"), json.optString("custom_name"));
    }

    public static class Builder
    {
        private String mSeed;
        private int mGroup;
        private String mManufacturer;
        private String mModel;
        private String mCustomName;

        public Builder setDeviceSeed(String seed)
        {
            mSeed = seed;
            return this;
        }

        public Builder setGroup(int group)
        {
            mGroup = group;
            return this;
        }

        public Builder setManufacturer(String manufacturer)
        {
            mManufacturer = manufacturer;
            return this;
        }

        public Builder setModel(String model)
        {
            mModel = model;
            return this;
        }

        public Builder setCustomName(String customName)
        {
            mCustomName = customName;
            return this;
        }

        public HealthDevice build()
        {
            return new HealthDevice(null, mSeed, mGroup, mManufacturer, mModel, mCustomName);
        }
    }
}
