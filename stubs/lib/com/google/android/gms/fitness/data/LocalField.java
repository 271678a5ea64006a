// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: a field of a
// data type that the phone records locally (FitnessLocal).
package com.google.android.gms.fitness.data;

public final class LocalField
{
    public static final LocalField FIELD_STEPS = new LocalField("steps");

    private final String mName;

    private LocalField(String name)
    {
        mName = name;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}
