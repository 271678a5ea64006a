// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: where points
// come from (app, data type, raw or derived, stream, device). Two sources with the same parts are the same.
package com.google.android.gms.fitness.data;

import android.content.Context;

import java.util.Objects;

public final class DataSource
{
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final String mAppPackageName;
    private final DataType mDataType;
    private final int mType;
    private final String mStreamName;
    private final Device mDevice;

    private DataSource(Builder builder)
    {
        mAppPackageName = builder.mAppPackageName;
        mDataType = builder.mDataType;
        mType = builder.mType;
        mStreamName = builder.mStreamName;
        mDevice = builder.mDevice;
    }

    public String getAppPackageName()
    {
        return mAppPackageName;
    }

    public DataType getDataType()
    {
        return mDataType;
    }

    public Device getDevice()
    {
        return mDevice;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof DataSource))
        {
            return false;
        }
        DataSource other = (DataSource) o;
        return Objects.equals(mAppPackageName, other.mAppPackageName) && mDataType == other.mDataType
            && mType == other.mType && Objects.equals(mStreamName, other.mStreamName) && Objects.equals(mDevice, other.mDevice);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mAppPackageName, mDataType, mType, mStreamName, mDevice);
    }

    @Override
    public String toString()
    {
        return "DataSource{" + mDataType + ", " + mAppPackageName + ", " + mStreamName + "}";
    }

    public static final class Builder
    {
        private String mAppPackageName;
        private DataType mDataType;
        private int mType = TYPE_RAW;
        private String mStreamName = "";
        private Device mDevice;

        public Builder setAppPackageName(String packageName)
        {
            mAppPackageName = packageName;
            return this;
        }

        public Builder setAppPackageName(Context context)
        {
            return setAppPackageName(context.getPackageName());
        }

        public Builder setDataType(DataType dataType)
        {
            mDataType = dataType;
            return this;
        }

        public Builder setType(int type)
        {
            mType = type;
            return this;
        }

        public Builder setStreamName(String streamName)
        {
            mStreamName = streamName;
            return this;
        }

        public Builder setDevice(Device device)
        {
            mDevice = device;
            return this;
        }

        public DataSource build()
        {
            if (mDataType == null)
            {
                throw new IllegalStateException("Must set data type");
            }
            return new DataSource(this);
        }
    }
}
