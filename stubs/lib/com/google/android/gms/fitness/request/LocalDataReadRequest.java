// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: which locally
// recorded data types to read over a time range (FitnessLocal).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.LocalDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class LocalDataReadRequest
{
    private final List<LocalDataType> mDataTypes;
    private final long mStartMillis;
    private final long mEndMillis;

    private LocalDataReadRequest(Builder builder)
    {
        mDataTypes = Collections.unmodifiableList(builder.mDataTypes);
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
    }

    public List<LocalDataType> getDataTypes()
    {
        return mDataTypes;
    }

    public long getStartTime(TimeUnit unit)
    {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit)
    {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder
    {
        private final List<LocalDataType> mDataTypes = new ArrayList<>();
        private long mStartMillis = -1;
        private long mEndMillis = -1;

        public Builder read(LocalDataType dataType)
        {
            mDataTypes.add(dataType);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit)
        {
            mStartMillis = unit.toMillis(start);
            mEndMillis = unit.toMillis(end);
            return this;
        }

        public LocalDataReadRequest build()
        {
            if (mStartMillis < 0 || mEndMillis < mStartMillis || mDataTypes.isEmpty())
            {
                throw new IllegalStateException("Must read a data type over a valid time range");
            }
            return new LocalDataReadRequest(this);
        }
    }
}
