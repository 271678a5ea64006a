// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the answer to
// a local read (FitnessLocal): a data set per data type read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.LocalDataSet;

import java.util.Collections;
import java.util.List;

public final class LocalDataReadResponse
{
    private final List<LocalDataSet> mDataSets;

    /** Made by the LocalRecordingClient stand-in. */
    public LocalDataReadResponse(List<LocalDataSet> dataSets)
    {
        mDataSets = Collections.unmodifiableList(dataSets);
    }

    public List<LocalDataSet> getDataSets()
    {
        return mDataSets;
    }
}
