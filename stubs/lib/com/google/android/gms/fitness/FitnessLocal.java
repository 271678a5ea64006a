// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the client of
// the data that the phone records locally, without an account.
package com.google.android.gms.fitness;

import android.content.Context;

public final class FitnessLocal
{
    private FitnessLocal()
    {
    }

    public static LocalRecordingClient getLocalRecordingClient(Context context)
    {
        return new LocalRecordingClient(context);
    }
}
