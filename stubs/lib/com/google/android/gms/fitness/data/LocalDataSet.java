// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the locally
// recorded points of one data type (FitnessLocal).
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class LocalDataSet
{
    private final List<LocalDataPoint> mDataPoints;

    /** Made by the LocalRecordingClient stand-in. */
    public LocalDataSet(List<LocalDataPoint> dataPoints)
    {
        mDataPoints = Collections.unmodifiableList(dataPoints);
    }

    public List<LocalDataPoint> getDataPoints()
    {
        return mDataPoints;
    }
}
