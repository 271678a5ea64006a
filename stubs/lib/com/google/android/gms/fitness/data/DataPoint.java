// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: one reading of
// a data source, at a time or over an interval, with a value per field of its data type.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint
{
    private final DataSource mDataSource;
    private final Map<Field, Value> mValues;
    private final long mStartMillis;
    private final long mEndMillis;

    private DataPoint(Builder builder)
    {
        mDataSource = builder.mDataSource;
        mValues = builder.mValues;
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
    }

    public static Builder builder(DataSource dataSource)
    {
        return new Builder(dataSource);
    }

    public DataSource getDataSource()
    {
        return mDataSource;
    }

    /** The source that recorded the point; this stand-in keeps it as the point's source, also in aggregates. */
    public DataSource getOriginalDataSource()
    {
        return mDataSource;
    }

    public DataType getDataType()
    {
        return mDataSource.getDataType();
    }

    public Value getValue(Field field)
    {
        Value value = mValues.get(field);
        if (value == null)
        {
            throw new IllegalArgumentException(field + " is not a field of " + getDataType());
        }
        return value;
    }

    public long getStartTime(TimeUnit unit)
    {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit)
    {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public long getTimestamp(TimeUnit unit)
    {
        return getEndTime(unit);
    }

    @Override
    public String toString()
    {
        return "DataPoint{" + getDataType() + " " + mValues + " @" + mStartMillis + "-" + mEndMillis + " " + mDataSource.getAppPackageName() + "}";
    }

    public static final class Builder
    {
        private final DataSource mDataSource;
        private final Map<Field, Value> mValues = new LinkedHashMap<>();
        private long mStartMillis = -1;
        private long mEndMillis = -1;

        private Builder(DataSource dataSource)
        {
            mDataSource = dataSource;
            for (Field field : dataSource.getDataType().getFields())
            {
                mValues.put(field, new Value(field.getFormat()));
            }
        }

        public Builder setTimestamp(long timestamp, TimeUnit unit)
        {
            mStartMillis = mEndMillis = unit.toMillis(timestamp);
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit)
        {
            mStartMillis = unit.toMillis(startTime);
            mEndMillis = unit.toMillis(endTime);
            return this;
        }

        public Builder setField(Field field, int value)
        {
            value(field).setInt(value);
            return this;
        }

        public Builder setField(Field field, float value)
        {
            value(field).setFloat(value);
            return this;
        }

        public Builder setActivityField(Field field, String activity)
        {
            value(field).setString(activity);
            return this;
        }

        /** Sets the float fields of the data type in their order. */
        public Builder setFloatValues(float... values)
        {
            int i = 0;
            for (Value value : mValues.values())
            {
                if (i < values.length)
                {
                    value.setFloat(values[i++]);
                }
            }
            if (i < values.length)
            {
                throw new IllegalArgumentException(values.length + " values for " + mDataSource.getDataType());
            }
            return this;
        }

        public DataPoint build()
        {
            if (mStartMillis < 0)
            {
                throw new IllegalStateException("DataPoint has no timestamp set");
            }
            return new DataPoint(this);
        }

        private Value value(Field field)
        {
            Value value = mValues.get(field);
            if (value == null)
            {
                throw new IllegalArgumentException(field + " is not a field of " + mDataSource.getDataType());
            }
            return value;
        }
    }
}
