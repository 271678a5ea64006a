// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: recording
// subscriptions. While the step count is subscribed, the phone's step counter is recorded into the history
// (the com.google.android.gms "estimated_steps" stream).
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecordingClient
{
    private final Context mContext;

    RecordingClient(Context context)
    {
        mContext = context;
    }

    public Task<Void> subscribe(DataType dataType)
    {
        FitnessStore.of(mContext).subscribe(mContext, dataType, true);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(DataType dataType)
    {
        FitnessStore.of(mContext).subscribe(mContext, dataType, false);
        return Tasks.forResult(null);
    }
}
