// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. Samsung Health's permission screen
// is not rebuilt: it is played plainly by userAllows, the user's answer on it ("allow" unless a test refuses). The keys
// allowed are kept with the store's other data ("shealth-permissions").
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager
{
    public enum PermissionType
    {
        READ,
        WRITE
    }

    public static class PermissionKey
    {
        private final String mDataType;
        private final PermissionType mPermissionType;

        public PermissionKey(String dataType, PermissionType permissionType)
        {
            mDataType = dataType;
            mPermissionType = permissionType;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof PermissionKey && ((PermissionKey) o).mDataType.equals(mDataType)
                    && ((PermissionKey) o).mPermissionType == mPermissionType;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(mDataType, mPermissionType);
        }
    }

    public static class PermissionResult extends HealthResultHolder.BaseResult
    {
        private final Map<PermissionKey, Boolean> mResultMap;

        PermissionResult(int status, Map<PermissionKey, Boolean> resultMap)
        {
            super(status);
            mResultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap()
        {
            return mResultMap;
        }
    }

    public static boolean userAllows = true;

    private final SharedPreferences mAcquired;

    public HealthPermissionManager(HealthDataStore store)
    {
        mAcquired = store.table("permissions");
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys)
    {
        Map<PermissionKey, Boolean> acquired = new HashMap<>();
        for (PermissionKey key : keys)
        {
            acquired.put(key, mAcquired.getBoolean(key.mDataType + " " + key.mPermissionType, false));
        }
        return acquired;
    }

    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity)
    {
        if (userAllows)
        {
            SharedPreferences.Editor editor = mAcquired.edit();
            for (PermissionKey key : keys)
            {
                editor.putBoolean(key.mDataType + " " + key.mPermissionType, true);
            }
            editor.commit();
        }
        return new HealthResultHolder<>(new PermissionResult(1, isPermissionAcquired(keys)));
    }
}
