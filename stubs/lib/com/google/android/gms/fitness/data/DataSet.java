// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the points of
// one data source (or, in read results, of one data type).
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet
{
    private final DataSource mDataSource;
    private final List<DataPoint> mDataPoints;

    private DataSet(DataSource dataSource, List<DataPoint> dataPoints)
    {
        mDataSource = dataSource;
        mDataPoints = Collections.unmodifiableList(dataPoints);
    }

    public static Builder builder(DataSource dataSource)
    {
        return new Builder(dataSource);
    }

    public DataType getDataType()
    {
        return mDataSource.getDataType();
    }

    public List<DataPoint> getDataPoints()
    {
        return mDataPoints;
    }

    public static final class Builder
    {
        private final DataSource mDataSource;
        private final List<DataPoint> mDataPoints = new ArrayList<>();

        private Builder(DataSource dataSource)
        {
            mDataSource = dataSource;
        }

        public Builder add(DataPoint dataPoint)
        {
            if (dataPoint.getDataType() != mDataSource.getDataType())
            {
                throw new IllegalArgumentException(dataPoint.getDataType() + " point in a " + mDataSource.getDataType() + " set");
            }
            mDataPoints.add(dataPoint);
            return this;
        }

        public DataSet build()
        {
            return new DataSet(mDataSource, new ArrayList<>(mDataPoints));
        }
    }
}
