// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the value of a
// field of a locally recorded point (a count).
package com.google.android.gms.fitness.data;

public final class LocalValue
{
    private final int mValue;

    LocalValue(int value)
    {
        mValue = value;
    }

    public int asInt()
    {
        return mValue;
    }

    @Override
    public String toString()
    {
        return String.valueOf(mValue);
    }
}
