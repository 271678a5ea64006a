// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the value of
// one field of a data point. A value never set reads as 0 (or null).
package com.google.android.gms.fitness.data;

public final class Value
{
    private final int mFormat;
    private boolean mSet;
    private int mInt;
    private float mFloat;
    private String mString;

    Value(int format)
    {
        mFormat = format;
    }

    public boolean isSet()
    {
        return mSet;
    }

    public int asInt()
    {
        check(Field.FORMAT_INT32);
        return mInt;
    }

    public float asFloat()
    {
        check(Field.FORMAT_FLOAT);
        return mFloat;
    }

    public String asActivity()
    {
        check(Field.FORMAT_STRING);
        return mString;
    }

    void setInt(int value)
    {
        check(Field.FORMAT_INT32);
        mInt = value;
        mSet = true;
    }

    void setFloat(float value)
    {
        check(Field.FORMAT_FLOAT);
        mFloat = value;
        mSet = true;
    }

    void setString(String value)
    {
        check(Field.FORMAT_STRING);
        mString = value;
        mSet = true;
    }

    private void check(int format)
    {
        if (mFormat != format)
        {
            throw new IllegalStateException("Value is not in format " + format + " but " + mFormat);
        }
    }

    @Override
    public String toString()
    {
        return !mSet ? "unset" : mFormat == Field.FORMAT_INT32 ? String.valueOf(mInt)
            : mFormat == Field.FORMAT_FLOAT ? String.valueOf(mFloat) : mString;
    }
}
