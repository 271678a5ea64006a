// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: a data type
// that the phone records locally (FitnessLocal), and its fields.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class LocalDataType
{
    public static final LocalDataType TYPE_STEP_COUNT_DELTA = new LocalDataType("com.google.step_count.delta", LocalField.FIELD_STEPS);

    private final String mName;
    private final List<LocalField> mFields;

    private LocalDataType(String name, LocalField field)
    {
        mName = name;
        mFields = Collections.singletonList(field);
    }

    public List<LocalField> getFields()
    {
        return mFields;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}
