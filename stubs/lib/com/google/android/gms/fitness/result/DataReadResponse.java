// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the answer to
// a history read: a data set per data type or source read, or the buckets of an aggregate read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.Collections;
import java.util.List;

public final class DataReadResponse
{
    private final List<DataSet> mDataSets;
    private final List<Bucket> mBuckets;

    /** Made by the HistoryClient stand-in. */
    public DataReadResponse(List<DataSet> dataSets, List<Bucket> buckets)
    {
        mDataSets = Collections.unmodifiableList(dataSets);
        mBuckets = Collections.unmodifiableList(buckets);
    }

    public List<DataSet> getDataSets()
    {
        return mDataSets;
    }

    public List<Bucket> getBuckets()
    {
        return mBuckets;
    }
}
