// Stand-in for play-services-fitness (no registry here serves it), written from the app's calls: the device a
// data source's points come from.
package com.google.android.gms.fitness.data;

import java.util.Objects;

public final class Device
{
    private final String mManufacturer;
    private final String mModel;
    private final String mUid;

    public Device(String manufacturer, String model, String uid)
    {
        mManufacturer = manufacturer;
        mModel = model;
        mUid = uid;
    }

    public String getManufacturer()
    {
        return mManufacturer;
    }

    public String getModel()
    {
        return mModel;
    }

    public String getUid()
    {
        return mUid;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Device && Objects.equals(mManufacturer, ((Device) o).mManufacturer)
            && Objects.equals(mModel, ((Device) o).mModel) && Objects.equals(mUid, ((Device) o).mUid);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mManufacturer, mModel, mUid);
    }
}
