// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: a field of a
// data type, with the format its values take.
package com.google.android.gms.fitness.data;

public final class Field
{
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final int FORMAT_STRING = 3;

    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
    // an activity is kept as its name (FitnessActivities)
    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_STRING);
    public static final Field FIELD_SLEEP_SEGMENT_TYPE = new Field("sleep_segment_type", FORMAT_INT32);
    public static final Field FIELD_WEIGHT = new Field("weight", FORMAT_FLOAT);
    public static final Field FIELD_PERCENTAGE = new Field("percentage", FORMAT_FLOAT);
    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_MEAL_TYPE = new Field("meal_type", FORMAT_INT32);

    private final String mName;
    private final int mFormat;

    Field(String name, int format)
    {
        mName = name;
        mFormat = format;
    }

    public int getFormat()
    {
        return mFormat;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}
