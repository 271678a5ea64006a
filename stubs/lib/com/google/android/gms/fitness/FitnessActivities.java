// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the activity
// names of sessions and activity segments that the app uses.
package com.google.android.gms.fitness;

public final class FitnessActivities
{
    public static final String SLEEP = "sleep";

    private FitnessActivities()
    {
    }
}
