// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the data types
// an app reads or writes, as the Google sign-in extension whose scopes GoogleSignIn (play-services-auth, as
// served) checks and requests.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.HealthDataTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FitnessOptions implements GoogleSignInOptionsExtension
{
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    // the scope (https://www.googleapis.com/auth/fitness.<name>.read|write) that covers each data type
    private static final Map<DataType, String> SCOPES = new HashMap<>();

    static
    {
        SCOPES.put(DataType.TYPE_STEP_COUNT_DELTA, "activity");
        SCOPES.put(DataType.TYPE_ACTIVITY_SEGMENT, "activity");
        SCOPES.put(DataType.TYPE_DISTANCE_DELTA, "location");
        SCOPES.put(DataType.TYPE_SLEEP_SEGMENT, "sleep");
        SCOPES.put(DataType.TYPE_WEIGHT, "body");
        SCOPES.put(DataType.TYPE_BODY_FAT_PERCENTAGE, "body");
        SCOPES.put(DataType.TYPE_HEART_RATE_BPM, "heart_rate");
        SCOPES.put(HealthDataTypes.TYPE_BLOOD_PRESSURE, "blood_pressure");
        SCOPES.put(HealthDataTypes.TYPE_BLOOD_GLUCOSE, "blood_glucose");
        SCOPES.put(HealthDataTypes.TYPE_OXYGEN_SATURATION, "oxygen_saturation");
        SCOPES.put(HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY, "oxygen_saturation");
        SCOPES.put(HealthDataTypes.TYPE_BODY_TEMPERATURE, "body_temperature");
    }

    private final Set<String> mScopes;

    private FitnessOptions(Set<String> scopes)
    {
        mScopes = scopes;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public int getExtensionType()
    {
        return GoogleSignInOptionsExtension.FITNESS;
    }

    @Override
    public List<Scope> getImpliedScopes()
    {
        List<Scope> scopes = new ArrayList<>();
        for (String scope : mScopes)
        {
            scopes.add(new Scope(scope));
        }
        return scopes;
    }

    @Override
    public Bundle toBundle()
    {
        return new Bundle();
    }

    public static final class Builder
    {
        private final Set<String> mScopes = new LinkedHashSet<>();

        public Builder addDataType(DataType dataType, int access)
        {
            String name = SCOPES.get(dataType);
            if (name == null || (access != ACCESS_READ && access != ACCESS_WRITE))
            {
                throw new IllegalArgumentException("No scope for " + dataType + " access " + access);
            }
            mScopes.add("https://www.googleapis.com/auth/fitness." + name + (access == ACCESS_READ ? ".read" : ".write"));
            return this;
        }

        public FitnessOptions build()
        {
            return new FitnessOptions(mScopes);
        }
    }
}
