// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: which sessions
// to read (sleep and/or activity sessions, of this app or all apps) over a time interval, with which data types.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SessionReadRequest
{
    private final List<DataType> mDataTypes;
    private final boolean mAllApps;
    private final boolean mSleepSessions;
    private final boolean mActivitySessions;
    private final long mStartMillis;
    private final long mEndMillis;

    private SessionReadRequest(Builder builder)
    {
        mDataTypes = Collections.unmodifiableList(builder.mDataTypes);
        mAllApps = builder.mAllApps;
        // neither asked for: both kinds
        mSleepSessions = builder.mSleepSessions || !builder.mActivitySessions;
        mActivitySessions = builder.mActivitySessions || !builder.mSleepSessions;
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
    }

    public List<DataType> getDataTypes()
    {
        return mDataTypes;
    }

    public boolean includeSessionsFromAllApps()
    {
        return mAllApps;
    }

    public boolean includeSleepSessions()
    {
        return mSleepSessions;
    }

    public boolean includeActivitySessions()
    {
        return mActivitySessions;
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
        private boolean mAllApps;
        private boolean mSleepSessions;
        private boolean mActivitySessions;
        private long mStartMillis = -1;
        private long mEndMillis = -1;

        public Builder read(DataType dataType)
        {
            mDataTypes.add(dataType);
            return this;
        }

        public Builder readSessionsFromAllApps()
        {
            mAllApps = true;
            return this;
        }

        public Builder includeSleepSessions()
        {
            mSleepSessions = true;
            return this;
        }

        public Builder includeActivitySessions()
        {
            mActivitySessions = true;
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit)
        {
            mStartMillis = unit.toMillis(start);
            mEndMillis = unit.toMillis(end);
            return this;
        }

        public SessionReadRequest build()
        {
            if (mStartMillis < 0 || mEndMillis < mStartMillis)
            {
                throw new IllegalStateException("Invalid time interval " + mStartMillis + ".." + mEndMillis);
            }
            return new SessionReadRequest(this);
        }
    }
}
