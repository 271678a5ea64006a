// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: a count that
// the phone recorded locally over an interval (FitnessLocal).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class LocalDataPoint
{
    private final LocalDataType mDataType;
    private final long mStartMillis;
    private final long mEndMillis;
    private final LocalValue mValue;

    /** Made by the LocalRecordingClient stand-in as it records. */
    public LocalDataPoint(LocalDataType dataType, long startMillis, long endMillis, int value)
    {
        mDataType = dataType;
        mStartMillis = startMillis;
        mEndMillis = endMillis;
        mValue = new LocalValue(value);
    }

    public LocalDataType getDataType()
    {
        return mDataType;
    }

    public long getStartTime(TimeUnit unit)
    {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit)
    {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public LocalValue getValue(LocalField field)
    {
        if (!mDataType.getFields().contains(field))
        {
            throw new IllegalArgumentException(field + " is not a field of " + mDataType);
        }
        return mValue;
    }
}
