// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the sleep
// stage value of FIELD_SLEEP_SEGMENT_TYPE that the app uses.
package com.google.android.gms.fitness.data;

public final class SleepStages
{
    public static final int SLEEP = 2;

    private SleepStages()
    {
    }
}
