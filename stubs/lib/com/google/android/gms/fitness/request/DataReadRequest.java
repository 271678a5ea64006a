// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: what to read
// from the history: data types or sources as they are, or aggregated into time buckets, over a time range.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest
{
    private final List<DataType> mDataTypes;
    private final List<DataSource> mDataSources;
    private final List<DataType> mAggregatedDataTypes;
    private final long mBucketMillis;
    private final long mStartMillis;
    private final long mEndMillis;

    private DataReadRequest(Builder builder)
    {
        mDataTypes = Collections.unmodifiableList(builder.mDataTypes);
        mDataSources = Collections.unmodifiableList(builder.mDataSources);
        mAggregatedDataTypes = Collections.unmodifiableList(builder.mAggregatedDataTypes);
        mBucketMillis = builder.mBucketMillis;
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
    }

    public List<DataType> getDataTypes()
    {
        return mDataTypes;
    }

    public List<DataSource> getDataSources()
    {
        return mDataSources;
    }

    public List<DataType> getAggregatedDataTypes()
    {
        return mAggregatedDataTypes;
    }

    /** 0 when not bucketed by time. */
    public long getBucketDuration(TimeUnit unit)
    {
        return unit.convert(mBucketMillis, TimeUnit.MILLISECONDS);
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
        private final List<DataType> mDataTypes = new ArrayList<>();
        private final List<DataSource> mDataSources = new ArrayList<>();
        private final List<DataType> mAggregatedDataTypes = new ArrayList<>();
        private long mBucketMillis;
        private long mStartMillis = -1;
        private long mEndMillis = -1;

        public Builder read(DataType dataType)
        {
            mDataTypes.add(dataType);
            return this;
        }

        public Builder read(DataSource dataSource)
        {
            mDataSources.add(dataSource);
            return this;
        }

        public Builder aggregate(DataType dataType)
        {
            mAggregatedDataTypes.add(dataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit)
        {
            mBucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit)
        {
            mStartMillis = unit.toMillis(start);
            mEndMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build()
        {
            if (mStartMillis < 0 || mEndMillis < mStartMillis)
            {
                throw new IllegalStateException("Invalid time range " + mStartMillis + ".." + mEndMillis);
            }
            if (mDataTypes.isEmpty() && mDataSources.isEmpty() && mAggregatedDataTypes.isEmpty())
            {
                throw new IllegalStateException("Must read or aggregate at least one data type or source");
            }
            if (!mAggregatedDataTypes.isEmpty() && mBucketMillis <= 0)
            {
                throw new IllegalStateException("Aggregated reads must be bucketed");
            }
            return new DataReadRequest(this);
        }
    }
}
