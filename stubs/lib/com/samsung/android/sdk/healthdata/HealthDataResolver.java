// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. Inserts records into the store's
// table of their data type and deletes the records of a type that match the source devices and the filter.
package com.samsung.android.sdk.healthdata;

import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HealthDataResolver
{
    public static class InsertRequest
    {
        private final String mDataType;
        private final List<HealthData> mData = new ArrayList<>();

        private InsertRequest(String dataType)
        {
            mDataType = dataType;
        }

        public void addHealthData(HealthData data)
        {
            mData.add(data);
        }

        public static class Builder
        {
            private String mDataType;

            public Builder setDataType(String dataType)
            {
                mDataType = dataType;
                return this;
            }

            public InsertRequest build()
            {
                return new InsertRequest(mDataType);
            }
        }
    }

    public static class DeleteRequest
    {
        private final String mDataType;
        private final List<String> mSourceDevices;
        private final Filter mFilter;

        private DeleteRequest(String dataType, List<String> sourceDevices, Filter filter)
        {
            mDataType = dataType;
            mSourceDevices = sourceDevices;
            mFilter = filter;
        }

        public static class Builder
        {
            private String mDataType;
            private List<String> mSourceDevices;
            private Filter mFilter;

            public Builder setDataType(String dataType)
            {
                mDataType = dataType;
                return this;
            }

            public Builder setSourceDevices(List<String> deviceUuids)
            {
                mSourceDevices = deviceUuids;
                return this;
            }

            public Builder setFilter(Filter filter)
            {
                mFilter = filter;
                return this;
            }

            public DeleteRequest build()
            {
                return new DeleteRequest(mDataType, mSourceDevices, mFilter);
            }
        }
    }

    public static class Filter
    {
        private final String mProperty;
        private final Object mValue;

        private Filter(String property, Object value)
        {
            mProperty = property;
            mValue = value;
        }

        public static Filter eq(String property, Long value)
        {
            return new Filter(property, value);
        }

        boolean matches(JSONObject record)
        {
            return String.valueOf(mValue).equals(record.optString(mProperty, null));
        }
    }

    private final HealthDataStore mStore;

    public HealthDataResolver(HealthDataStore store, Handler handler)
    {
        mStore = store;
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request)
    {
        SharedPreferences.Editor table = mStore.table(request.mDataType).edit();
        for (HealthData data : request.mData)
        {
            table.putString(UUID.randomUUID().toString(), data.mValues.toString());
        }
        table.commit();
        return new HealthResultHolder<>(new HealthResultHolder.BaseResult(1));
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> delete(DeleteRequest request)
    {
        SharedPreferences table = mStore.table(request.mDataType);
        SharedPreferences.Editor editor = table.edit();
        for (Map.Entry<String, ?> entry : table.getAll().entrySet())
        {
            JSONObject record;
            try
            {
                record = new JSONObject((String) entry.getValue());
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
            if ((request.mSourceDevices == null || request.mSourceDevices.contains(record.optString("source_device")))
                    && (request.mFilter == null || request.mFilter.matches(record)))
            {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
        return new HealthResultHolder<>(new HealthResultHolder.BaseResult(1));
    }
}
