// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: one time slice
// of an aggregate read, with a data set per aggregated data type.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Bucket
{
    private final long mEndMillis;
    private final List<DataSet> mDataSets;

    /** Made by the HistoryClient stand-in. */
    public Bucket(long endMillis, List<DataSet> dataSets)
    {
        mEndMillis = endMillis;
        mDataSets = Collections.unmodifiableList(dataSets);
    }

    public long getEndTime(TimeUnit unit)
    {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public DataSet getDataSet(DataType dataType)
    {
        for (DataSet set : mDataSets)
        {
            if (set.getDataType() == dataType)
            {
                return set;
            }
        }
        return null;
    }
}
