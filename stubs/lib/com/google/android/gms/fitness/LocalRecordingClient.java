// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: on-phone
// recording (FitnessLocal). While the step count is subscribed, the phone's step counter is recorded; reads
// answer from what was recorded.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.LocalDataPoint;
import com.google.android.gms.fitness.data.LocalDataSet;
import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.request.LocalDataReadRequest;
import com.google.android.gms.fitness.result.LocalDataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalRecordingClient
{
    private final Context mContext;

    LocalRecordingClient(Context context)
    {
        mContext = context;
    }

    public Task<Void> subscribe(LocalDataType dataType)
    {
        FitnessStore.of(mContext).subscribe(mContext, dataType, true);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(LocalDataType dataType)
    {
        FitnessStore.of(mContext).subscribe(mContext, dataType, false);
        return Tasks.forResult(null);
    }

    public Task<LocalDataReadResponse> readData(LocalDataReadRequest request)
    {
        List<LocalDataPoint> points = FitnessStore.of(mContext).localPoints(request.getStartTime(TimeUnit.MILLISECONDS),
            request.getEndTime(TimeUnit.MILLISECONDS));
        List<LocalDataSet> sets = new ArrayList<>();
        for (LocalDataType type : request.getDataTypes())
        {
            List<LocalDataPoint> ofType = new ArrayList<>();
            for (LocalDataPoint point : points)
            {
                if (point.getDataType() == type)
                {
                    ofType.add(point);
                }
            }
            sets.add(new LocalDataSet(ofType));
        }
        return Tasks.forResult(new LocalDataReadResponse(sets));
    }
}
