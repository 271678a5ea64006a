// Stand-in for Samsung's firmware location service (in no registry): receives the current location asked for
// with SLocationManager.requestCurrentLocation.
package com.samsung.location;

import android.location.Location;

public interface SCurrentLocListener
{
    void onCurrentLocation(Location location);
}
